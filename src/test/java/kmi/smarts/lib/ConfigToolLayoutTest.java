package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import kmi.tools.Misc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration tool's layouts and archives, as the station reads them. */
class ConfigToolLayoutTest
{
  static File write(File dir, String name, String text) throws Exception
  {
    dir.mkdirs();
    File f = new File(dir, name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  @Test
  void modelRestoreKeepsTheUnitsHardwareFullRestoreTakesIt(@TempDir Path dir) throws Exception
  {
    File src = dir.resolve("src").toFile();
    write(src, "layout.cfg", "Type=StatusServ\nName=SS\nPort=9007\n");
    write(src, "hardware.cfg", "SMARTSId=SRC\n");
    write(new File(src, "plugins"), "scale.plg", "Type=SignalScaler\n");
    SMARTSConfigNonGUI cfg = new SMARTSConfigNonGUI(false);
    cfg._configPath = src.getPath() + File.separator;
    assertTrue(cfg.readLayout(), SMARTSCfgSupport.getError());
    String jar = dir.resolve("unit.jar").toString();
    assertTrue(cfg.writeArchive(cfg._configPath, jar), SMARTSCfgSupport.getError());

    File dst = dir.resolve("dst").toFile();
    write(dst, "hardware.cfg", "SMARTSId=DST\n");
    assertTrue(cfg.readArchive(jar, dst.getPath(), 'M'), SMARTSCfgSupport.getError());
    assertEquals("[Type=StatusServ\nName=SS\nPort=9007]", SMARTSCfgSupport.readBlocks(new File(dst, "layout.cfg").getPath()).toString().replace(Misc.EOL, "\n"));
    assertTrue(new File(dst, "plugins/scale.plg").exists());
    assertEquals("SMARTSId=DST", new String(java.nio.file.Files.readAllBytes(new File(dst, "hardware.cfg").toPath())).trim());

    assertTrue(cfg.readArchive(jar, dst.getPath(), 'F'), SMARTSCfgSupport.getError());
    assertEquals("SMARTSId=SRC", new String(java.nio.file.Files.readAllBytes(new File(dst, "hardware.cfg").toPath())).trim());
    assertFalse(cfg.readArchive(jar, dst.getPath(), 'X'));
  }
}
