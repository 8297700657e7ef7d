package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A "settemp" broadcast sets the chamber (stand-ins readtemp/settemp of stubs/, on the PATH
 * the build gives the tests); when the chamber then drifts away, the set point is sent again.
 */
class TempControllerTest
{
  static String log()
  {
    try
    {
      File f = new File("chamber.log");
      return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
    catch (IOException e)
    {
      return "";
    }
  }

  /** Starts the TempController of this layout block and waits for its worker's loop. */
  static void start(Path dir, String layout) throws Exception
  {
    File lo = new File(dir.toFile(), "layout.cfg");
    StationRun.write(lo, layout);
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
    Thread.sleep(2000); // the worker starts its loop once the module is enabled
  }

  static void settemp(String arg)
  {
    Parameters p = new Parameters();
    p.setValue("Argc", "2");
    p.setValue("Argv0", "settemp");
    p.setValue("Argv1", arg);
    SMARTSModule.broadcast(p);
  }

  @BeforeEach
  @AfterEach
  void removeChamber()
  {
    new File("chamber.state").delete();
    new File("chamber.state.lock").delete();
    new File("chamber.log").delete();
  }

  @Test
  void setPointIsSentAndSentAgainWhenTheChamberDrifts(@TempDir Path dir) throws Exception
  {
    start(dir, "Type=TempController\nName=TCChamber\nTempPoll=1\nFudgeFactor=0.5\n");
    settemp("40");
    StationRun.waitFor(() -> log().contains("settemp 40.0"), 10);
    assertTrue(log().contains("settemp 40.0"), log());
    Thread.sleep(8000);
    assertEquals(0, new ProcessBuilder("sh", "-c", "settemp off").inheritIO().start().waitFor());
    StationRun.waitFor(() -> log().matches("(?s).*settemp off.*settemp 40\\.0.*"), 15);
    assertTrue(log().matches("(?s).*settemp off.*settemp 40\\.0.*"), log());
  }

  @Test
  void settempOffAfterOnSwitchesTheChamberOff(@TempDir Path dir) throws Exception
  {
    start(dir, "Type=TempController\nName=TCOnOff\n");
    settemp("on");
    StationRun.waitFor(() -> log().contains("settemp on"), 10);
    assertTrue(log().contains("settemp on"), log());
    settemp("off");
    StationRun.waitFor(() -> log().matches("(?s).*settemp on.*settemp off.*"), 10);
    assertTrue(log().matches("(?s).*settemp on.*settemp off.*"), log());
  }
}
