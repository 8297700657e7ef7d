/*
 * Checks that the configuration tool's layout wizard writes a layout that the module factory turns
 * into the same modules, subscriptions and settings. It also checks that restoring an archive in
 * mode 'M' keeps the target unit's hardware.cfg, mode 'F' replaces it, and an unknown mode fails.
 * user.home is pointed at a temp folder before any test so that the tool's per-user files stay out
 * of the real home.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

import kmi.smarts.smartstalk.SMARTSConfig;
import kmi.tools.Misc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration tool's layouts and archives, as the station reads them. */
class ConfigToolLayoutTest
{
  /** A module that only sits in the layout. */
  public static class Node extends SMARTSModule
  {
  }

  @TempDir
  static Path home;

  @BeforeAll
  static void toolHome()
  {
    // Set once for the class, before any SMARTSConfig is built.
    System.setProperty("user.home", home.toString());
  }

  static File write(File dir, String name, String text) throws Exception
  {
    // Creates missing parent folders so callers can write into a new folder in one call.
    dir.mkdirs();
    File f = new File(dir, name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  @Test
  void wizardLayoutIsWhatTheFactoryProduces(@TempDir Path dir) throws Exception
  {
    File cfgDir = dir.resolve("cfg").toFile();
    String node = "Class=" + Node.class.getName() + "\n";
    // canned.cfg holds two canned layouts; choosing "Chain" must produce A, B and C and leave X,
    // from "Other", out.
    write(cfgDir, "canned.cfg", ".category=Test\n.cannedlayout=Other\n" + node + "Name=X\n\n"
      + ".cannedlayout=Chain\n.description=three nodes\n" + node + "Name=A\nRate=5\n\n"
      + node + "Name=B\nSubscribe=A\n\n" + node + "Name=C\nSubscribe=A, B\nDebugMask=0x2\n");
    SMARTSConfig cfg = new SMARTSConfig(false);
    cfg.setConfigPath(cfgDir.getPath());
    // layoutWizard returns how many modules the chosen layout holds, here 3.
    assertEquals(3, cfg.layoutWizard("Select Layout", ".cannedlayout=", false, "Chain"), SMARTSCfgSupport.getError());
    assertTrue(cfg.writeLayout(true), SMARTSCfgSupport.getError());

    assertEquals(3, new SMARTSModuleFactory().produce("kmi.smarts.module.", new File(cfgDir, "layout.cfg").getPath(), 0));
    // The subscriptions are read through reflection from the private _subscriptions field.
    Field subs = SMARTSModule.class.getDeclaredField("_subscriptions");
    subs.setAccessible(true);
    assertEquals("[]", Arrays.toString((String[])subs.get(SMARTSModule.findModule("A"))));
    assertEquals("[A]", Arrays.toString((String[])subs.get(SMARTSModule.findModule("B"))));
    // The list "A, B" is split into two names, with the space after the comma dropped.
    assertEquals("[A, B]", Arrays.toString((String[])subs.get(SMARTSModule.findModule("C"))));
    assertEquals("5", SMARTSModule.findModule("A").getConfig().getValue("Rate"));
    // DebugMask is given in hex; 0x2 is 2, so isDebugMask(2) holds.
    assertTrue(SMARTSModule.findModule("C").isDebugMask(2));
    assertNull(SMARTSModule.findModule("X"));
  }

  @Test
  void modelRestoreKeepsTheUnitsHardwareFullRestoreTakesIt(@TempDir Path dir) throws Exception
  {
    File src = dir.resolve("src").toFile();
    write(src, "layout.cfg", "Type=StatusServ\nName=SS\nPort=9007\n");
    write(src, "hardware.cfg", "SMARTSId=SRC\n");
    write(new File(src, "plugins"), "scale.plg", "Type=SignalScaler\n");
    SMARTSConfigNonGUI cfg = new SMARTSConfigNonGUI(false);
    // The path needs its trailing separator, because files are named by appending to it.
    cfg._configPath = src.getPath() + File.separator;
    assertTrue(cfg.readLayout(), SMARTSCfgSupport.getError());
    String jar = dir.resolve("unit.jar").toString();
    assertTrue(cfg.writeArchive(cfg._configPath, jar), SMARTSCfgSupport.getError());

    File dst = dir.resolve("dst").toFile();
    write(dst, "hardware.cfg", "SMARTSId=DST\n");
    assertTrue(cfg.readArchive(jar, dst.getPath(), 'M'), SMARTSCfgSupport.getError());
    // Line endings are normalised so the comparison holds on any platform.
    assertEquals("[Type=StatusServ\nName=SS\nPort=9007]", SMARTSCfgSupport.readBlocks(new File(dst, "layout.cfg").getPath()).toString().replace(Misc.EOL, "\n"));
    assertTrue(new File(dst, "plugins/scale.plg").exists());
    // In mode 'M' the destination's own SMARTSId survives the restore.
    assertEquals("SMARTSId=DST", new String(java.nio.file.Files.readAllBytes(new File(dst, "hardware.cfg").toPath())).trim());

    assertTrue(cfg.readArchive(jar, dst.getPath(), 'F'), SMARTSCfgSupport.getError());
    assertEquals("SMARTSId=SRC", new String(java.nio.file.Files.readAllBytes(new File(dst, "hardware.cfg").toPath())).trim());
    // 'X' is neither mode, so readArchive must report failure.
    assertFalse(cfg.readArchive(jar, dst.getPath(), 'X'));
  }
}
