package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import kmi.smarts.lib.RelayBoardStandIn;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RockGPIO (not on a Rock unit) follows the NOTIFY broadcasts on the relay board stand-in
 * (TCP) and sets its always-on output through `owgpio` (stand-in in stubs/), off for 10 s, then on;
 * the alarm output drops after Duration.
 */
class RockGPIOTest
{
  /**
   * Broadcasts "NOTIFY what [arg]", with Argc 2 or 3 to match whether Argv2 is set.
   */
  static void notify(String what, String arg)
  {
    Parameters p = new Parameters();
    p.setValue("Argc", arg == null ? "2" : "3");
    p.setValue("Argv0", "NOTIFY");
    p.setValue("Argv1", what);
    if (arg != null)
      p.setValue("Argv2", arg);
    SMARTSModule.broadcast(p);
  }

  /**
   * Polls for up to 6 s until the masked relay bits equal bits, then returns whether they do.
   */
  static boolean waitFor(RelayBoardStandIn b, int mask, int bits) throws Exception
  {
    long end = System.currentTimeMillis() + 6000;
    while ((b.getRelays() & mask) != bits && System.currentTimeMillis() < end)
      Thread.sleep(100);
    return (b.getRelays() & mask) == bits;
  }

  @Test
  void notifiesDriveTheRelaysAndOwgpio(@TempDir Path dir) throws Exception
  {
    final RelayBoardStandIn board = new RelayBoardStandIn();
    final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // Serves a single connection; after that the thread ends.
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          Socket s = ss.accept();
          board.serve(s.getInputStream(), s.getOutputStream());
        }
        catch (Exception e)
        {
        }
      }
    };
    t.setDaemon(true);
    t.start();
    File state = new File("owgpio.state");
    try
    {
      File lo = new File(dir.toFile(), "layout.cfg");
      FileWriter w = new FileWriter(lo);
      w.write("Type=RockGPIO\nName=RockT\nHost=127.0.0.1\nPort=" + ss.getLocalPort()
        + "\nAlways1GPIO=5\nAlarmGPIO=7\nTriggerGPIO=8\nEventGPIO=9\nDuration=3\n");
      w.close();
      SMARTSModuleFactory f = new SMARTSModuleFactory();
      f.produce("kmi.smarts.module.", lo.getPath(), 0);
      f.enableAll();
      // Gives the module time to write its startup OFF states, so the relay checks below see only
      // the effects of the notifies.
      Thread.sleep(4000); // the startup OFF states
      notify("EventStart", null);
      notify("Alarm", "ON");
      assertTrue(waitFor(board, 0x03, 0x03), "alarm and trigger relays");
      assertTrue(new String(Files.readAllBytes(state.toPath())).contains("5=0"), "always-on output held off first");
      notify("EventEnd", null);
      assertTrue(waitFor(board, 0x02, 0x00), "trigger relay off at the event end");
      // Bit 0x02 (trigger) drops at EventEnd, while bit 0x01 (alarm) drops only after Duration.
      assertTrue(waitFor(board, 0x01, 0x00), "alarm relay off after Duration");
      long end = System.currentTimeMillis() + 8000;
      while (!new String(Files.readAllBytes(state.toPath())).contains("5=1") && System.currentTimeMillis() < end)
        Thread.sleep(200);
      assertTrue(new String(Files.readAllBytes(state.toPath())).contains("5=1"), "always-on output on after 10 s");
    }
    finally
    {
      // The state and log files land in the working directory, outside the temp dir, so they are
      // removed here even when an assertion fails.
      state.delete();
      new File("owgpio.log").delete();
    }
  }
}
