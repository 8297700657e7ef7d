package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A "settemp" broadcast sets the chamber (stand-ins readtemp/settemp of stubs/, on the PATH
 * the build gives the tests); when the chamber then drifts away, the set point is sent again.
 */
class TempControllerTest
{
  static String log() throws Exception
  {
    File f = new File("chamber.log");
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  @Test
  void setPointIsSentAndSentAgainWhenTheChamberDrifts(@TempDir Path dir) throws Exception
  {
    new File("chamber.state").delete();
    new File("chamber.log").delete();
    try
    {
      File lo = new File(dir.toFile(), "layout.cfg");
      FileWriter w = new FileWriter(lo);
      w.write("Type=TempController\nName=TCChamber\nTempPoll=1\nFudgeFactor=0.5\n");
      w.close();
      SMARTSModuleFactory f = new SMARTSModuleFactory();
      f.produce("kmi.smarts.module.", lo.getPath(), 0);
      f.enableAll();
      Thread.sleep(2000); // the worker starts its loop once the module is enabled
      Parameters p = new Parameters();
      p.setValue("Argc", "2");
      p.setValue("Argv0", "settemp");
      p.setValue("Argv1", "40");
      SMARTSModule.broadcast(p);
      long end = System.currentTimeMillis() + 10000;
      while (!log().contains("settemp 40.0") && System.currentTimeMillis() < end)
        Thread.sleep(200);
      assertTrue(log().contains("settemp 40.0"), log());
      Thread.sleep(8000);
      assertEquals(0, new ProcessBuilder("sh", "-c", "settemp off").inheritIO().start().waitFor());
      end = System.currentTimeMillis() + 15000;
      while (!log().matches("(?s).*settemp off.*settemp 40\\.0.*") && System.currentTimeMillis() < end)
        Thread.sleep(200);
      assertTrue(log().matches("(?s).*settemp off.*settemp 40\\.0.*"), log());
    }
    finally
    {
      new File("chamber.state").delete();
      new File("chamber.state.lock").delete();
      new File("chamber.log").delete();
    }
  }

  @Test
  void settempOffAfterOnSwitchesTheChamberOff(@TempDir Path dir) throws Exception
  {
    new File("chamber.state").delete();
    new File("chamber.log").delete();
    try
    {
      File lo = new File(dir.toFile(), "layout.cfg");
      FileWriter w = new FileWriter(lo);
      w.write("Type=TempController\nName=TCOnOff\n");
      w.close();
      SMARTSModuleFactory f = new SMARTSModuleFactory();
      f.produce("kmi.smarts.module.", lo.getPath(), 0);
      f.enableAll();
      Thread.sleep(2000); // the worker starts its loop once the module is enabled
      Parameters p = new Parameters();
      p.setValue("Argc", "2");
      p.setValue("Argv0", "settemp");
      p.setValue("Argv1", "on");
      SMARTSModule.broadcast(p);
      long end = System.currentTimeMillis() + 10000;
      while (!log().contains("settemp on") && System.currentTimeMillis() < end)
        Thread.sleep(200);
      assertTrue(log().contains("settemp on"), log());
      p.setValue("Argv1", "off");
      SMARTSModule.broadcast(p);
      end = System.currentTimeMillis() + 10000;
      while (!log().matches("(?s).*settemp on.*settemp off.*") && System.currentTimeMillis() < end)
        Thread.sleep(200);
      assertTrue(log().matches("(?s).*settemp on.*settemp off.*"), log());
    }
    finally
    {
      new File("chamber.state").delete();
      new File("chamber.state.lock").delete();
      new File("chamber.log").delete();
    }
  }
}
