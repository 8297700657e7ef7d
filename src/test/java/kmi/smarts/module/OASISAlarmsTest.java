package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import kmi.smarts.lib.RelayBoardStandIn;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.trimble.PtyPair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two alarm lamp boards (relay board stand-ins on pty pairs), one with a pulsed and one with
 * a steady buzzer, follow "OASIS Trigger 2" and "OASIS AlarmReset"; the External program gets the
 * level.
 */
class OASISAlarmsTest
{
  static RelayBoardStandIn board(String port) throws Exception
  {
    final SimpleSerialPort sp = new SimpleSerialPort(port, 9600, "8N1N");
    sp.connect();
    final RelayBoardStandIn b = new RelayBoardStandIn();
    PtyPair.startStandIn(new PtyPair.Main()
    {
      public void run(String[] args) throws Exception
      {
        b.serve(sp.getInputStream(), sp.getOutputStream());
      }
    });
    return b;
  }

  /**
   * Broadcasts "OASIS what [level]" as a parameter set; Argc is 2 without a level and 3 with one,
   * so Argv2 is only set when Argc counts it.
   */
  static void oasis(String what, String level)
  {
    Parameters p = new Parameters();
    p.setValue("Argc", level == null ? "2" : "3");
    p.setValue("Argv0", "OASIS");
    p.setValue("Argv1", what);
    if (level != null)
      p.setValue("Argv2", level);
    SMARTSModule.broadcast(p);
  }

  @Test
  void lampsFollowTheLevelWithPulsedAndSteadyBuzzer(@TempDir Path dir) throws Exception
  {
    try (PtyPair pulsedPty = new PtyPair(); PtyPair steadyPty = new PtyPair())
    {
      RelayBoardStandIn pulsed = board(pulsedPty.b), steady = board(steadyPty.b);
      File ext = new File(dir.toFile(), "lamp.sh"), extLog = new File(dir.toFile(), "lamp.log");
      FileWriter w = new FileWriter(ext);
      w.write("#!/bin/sh\necho \"level $1\" >> " + extLog + "\n");
      w.close();
      ext.setExecutable(true);
      File lo = new File(dir.toFile(), "layout.cfg");
      w = new FileWriter(lo);
      w.write("Type=OASISAlarms\nName=LampsPulsed\nPortName=" + pulsedPty.a + "\nPortParams=8N1N\nAudible=2\nExternal=" + ext
        + "\n\nType=OASISAlarms\nName=LampsSteady\nPortName=" + steadyPty.a + "\nPortParams=8N1N\nAudible=2\nPulsed=false\n");
      w.close();
      SMARTSModuleFactory f = new SMARTSModuleFactory();
      f.produce("kmi.smarts.module.", lo.getPath(), 0);
      f.enableAll();

      // Both boards must settle at 0x01 (green) within 10 s, so the trigger checks start from a
      // known state.
      long end = System.currentTimeMillis() + 10000;
      while ((pulsed.getRelays() != 0x01 || steady.getRelays() != 0x01) && System.currentTimeMillis() < end)
        Thread.sleep(100);
      assertEquals(0x01, pulsed.getRelays(), "green");
      assertEquals(0x01, steady.getRelays(), "green");

      // For 8 s the pulsed board is judged only while its lamp bits read 0x04 (orange), and the
      // buzzer bit 0x10 must be seen both set and clear there; the steady board may differ from
      // 0x14 only during the first 2 s.
      oasis("Trigger", "2");
      boolean on = false, off = false, steadyOff = false;
      end = System.currentTimeMillis() + 8000;
      while (System.currentTimeMillis() < end)
      {
        Thread.sleep(100);
        int r = pulsed.getRelays();
        if ((r & 0x0F) == 0x04)
        {
          on |= (r & 0x10) != 0;
          off |= (r & 0x10) == 0;
        }
        if (steady.getRelays() != 0x14 && System.currentTimeMillis() > end - 6000)
          steadyOff = true;
      }
      assertTrue(on && off, "pulsed buzzer with the orange lamp");
      assertFalse(steadyOff, "steady buzzer with the orange lamp");
      // The script appends one line per run, so exactly "level 2" means it ran once, with the
      // trigger level as its argument.
      assertEquals("level 2", new String(Files.readAllBytes(extLog.toPath())).trim());

      oasis("AlarmReset", null);
      end = System.currentTimeMillis() + 6000;
      while ((pulsed.getRelays() != 0x01 || steady.getRelays() != 0x01) && System.currentTimeMillis() < end)
        Thread.sleep(100);
      assertEquals(0x01, pulsed.getRelays());
      assertEquals(0x01, steady.getRelays());
    }
  }
}
