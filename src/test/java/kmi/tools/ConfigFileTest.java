/*
 * Checks that ConfigFile persists values with each setValue unless writes are deferred. Values
 * with backslashes, spaces, '=' and ':' must read back unchanged. The tests also cover how
 * Parameters treats empty, null and non-numeric values.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest
{
  @TempDir
  Path dir;

  @Test
  void setValueWritesThroughAndReadsBack() throws Exception
  {
    String name = new File(dir.toFile(), "persist.cfg").getPath();
    // No write() is called in this test, so each setValue must reach the file by itself for the
    // second instance to read it back.
    ConfigFile cfg = new ConfigFile(name);
    cfg.setValue("SWWatchdog.Resets", "2");
    // Adds 1 to the stored "2", so the value read back is 3.
    cfg.incIntParam("SWWatchdog.Resets", 1);
    // The value and the key on the next line carry the separator and escape characters that a
    // key=value file could take apart.
    cfg.setValue("Path", "C:\\Temp\\a b=c:d");
    cfg.setValue("Erase Utilities?", "yes");

    ConfigFile back = new ConfigFile(name);
    back.read();
    assertEquals(3, back.getInt("SWWatchdog.Resets", 0));
    assertEquals("C:\\Temp\\a b=c:d", back.getValue("Path"));
    assertEquals("yes", back.getValue("Erase Utilities?"));
  }

  @Test
  void deferredWriteWaitsForWrite() throws Exception
  {
    String name = new File(dir.toFile(), "out.cfg").getPath();
    ConfigFile cfg = new ConfigFile(name);
    // With deferred write on, the file does not appear until write() is called.
    cfg.setDeferredWrite(true);
    cfg.setValue("a", "1");
    assertFalse(new File(name).exists());
    cfg.write();
    ConfigFile back = new ConfigFile(name);
    back.read();
    assertEquals("1", back.getValue("a"));
  }

  @Test
  void missingFileThrowsFileNotFound()
  {
    // read() on a file that does not exist throws FileNotFoundException rather than leaving an
    // empty set.
    assertThrows(FileNotFoundException.class,
      () -> new ConfigFile(new File(dir.toFile(), "none.cfg").getPath()).read());
  }

  @Test
  void emptyReadsAsAbsentAndNullRemoves()
  {
    Parameters p = new Parameters();
    // An empty value reads as absent: getValue returns null, and the two-argument form returns its
    // default.
    p.setValue("u", "");
    assertNull(p.getValue("u"));
    assertEquals("d", p.getValue("u", "d"));
    p.setValue("n", "x");
    p.setValue("n", null);
    // The null removed "n", so the count of 1 is the empty "u", which is still held.
    assertEquals(1, p.size());
    p.setValue("i", " 12 ");
    // Surrounding spaces are trimmed before parsing. Text that is not a number falls back to the
    // default.
    assertEquals(12, p.getInt("i", -1));
    p.setValue("i", "twelve");
    assertEquals(-1, p.getInt("i", -1));
  }
}
