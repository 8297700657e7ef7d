/*
 * Round-trips the shipped config folder through the archive writer and reader, then compares the
 * layout blocks and a plugin file and checks that persistent.cfg is not unpacked. A second test
 * builds a jar whose second entry points outside the target folder and expects the reader to
 * refuse the whole archive, writing not even the valid first entry.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config archive a unit makes of its config folder (UpdateMonitor) and unpacks again. */
class ConfigArchiveTest
{
  @Test
  void archiveOfTheShippedConfigUnpacksToTheSameLayout(@TempDir Path dir) throws Exception
  {
    SMARTSConfigNonGUI c = new SMARTSConfigNonGUI(false);
    // The module descriptions and layout must be read before writeArchive; any failure message
    // comes from SMARTSCfgSupport.getError.
    assertTrue(c.readModuleDescr(""), SMARTSCfgSupport.getError());
    assertTrue(c.readLayout(), SMARTSCfgSupport.getError());
    String jar = dir.resolve("newconfig.jar").toString();
    assertTrue(c.writeArchive("config" + File.separator, jar), SMARTSCfgSupport.getError());

    File out = dir.resolve("unpacked").toFile();
    assertTrue(new SMARTSCfgSupport().readArchive(jar, out.getPath(), 'F'), SMARTSCfgSupport.getError());
    Vector<Parameters> a = SMARTSCfgSupport.readBlocks("config/layout.cfg");
    Vector<Parameters> b = SMARTSCfgSupport.readBlocks(new File(out, "layout.cfg").getPath());
    // Comparing the parsed blocks as strings checks keys, values and block order while ignoring
    // how the file text is formatted.
    assertEquals(a.toString(), b.toString());
    assertArrayEquals(Files.readAllBytes(new File("config/plugins/scale.plg").toPath()),
      Files.readAllBytes(new File(out, "plugins/scale.plg").toPath()));
    // persistent.cfg must not come out of the archive, even though it may exist in the shipped
    // folder.
    assertFalse(new File(out, "persistent.cfg").exists());
  }

  @Test
  void archiveWithAPathOutOfTheFolderIsRefusedWhole(@TempDir Path dir) throws Exception
  {
    File jar = dir.resolve("bad.jar").toFile();
    JarOutputStream j = new JarOutputStream(new FileOutputStream(jar));
    j.putNextEntry(new JarEntry("debug.cfg"));
    j.write("Gen=1\n".getBytes());
    // This "../" entry would land beside out, in dir itself, if it were extracted.
    j.putNextEntry(new JarEntry("../evil.cfg"));
    j.write("x=1\n".getBytes());
    j.close();
    File out = dir.resolve("out").toFile();
    assertFalse(new SMARTSCfgSupport().readArchive(jar.getPath(), out.getPath(), 'F'));
    // Even debug.cfg, a valid entry that precedes the bad one, must be absent, so no entry may be
    // written before all entries pass the check.
    assertFalse(new File(out, "debug.cfg").exists());
    assertFalse(dir.resolve("evil.cfg").toFile().exists());
  }
}
