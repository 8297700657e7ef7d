package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import kmi.smarts.lib.RelayBoardStandIn;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PGAGPIO on the relay board stand-in (TCP): an event raises the alarms by % of full scale,
 * pulses the audible output and writes the message file; the SOH voltage limit and the 15-minute
 * rate limit of its messages.
 */
class PGAGPIOTest
{
  static final Vector<Parameters> broadcasts = new Vector<Parameters>();
  static final RelayBoardStandIn board = new RelayBoardStandIn();
  static File msgDir;
  static Src src;

  /** Publishes the event records of the test and keeps every broadcast. */
  public static class Src extends SMARTSModule
  {
    protected void onCreate()
    {
      src = this;
    }

    protected void onBroadcast(Parameters p)
    {
      broadcasts.add(p);
    }
  }

  @BeforeAll
  static void station() throws Exception
  {
    final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          while (true)
          {
            Socket s = ss.accept();
            board.serve(s.getInputStream(), s.getOutputStream());
            s.close();
          }
        }
        catch (Exception e)
        {
        }
      }
    };
    t.setDaemon(true);
    t.start();
    File dir = Files.createTempDirectory("pgagpio").toFile();
    msgDir = new File(dir, "msg");
    File tmpl = new File(dir, "msg.txt");
    FileWriter w = new FileWriter(tmpl);
    w.write("PGA ^PGAT.PGA^ ^PGAT.UNITS^, ^PGAT.PGAFS^ % full scale\n");
    w.close();
    // Starts above SOHLimitVoltage, so no voltage fault exists until the second test lowers it.
    RuntimeParams.setParam("dig1.LocalVoltage", "12.5");
    File lo = new File(dir, "layout.cfg");
    w = new FileWriter(lo);
    w.write("Class=kmi.smarts.module.PGAGPIOTest$Src\nName=PGASrc\n\n"
      + "Type=PGAGPIO\nName=PGAT\nSubscribe=PGASrc\nHost=127.0.0.1\nPort=" + ss.getLocalPort() + "\n"
      + "Alarm1GPIO=7\nAlarm2GPIO=8\nAlarm3GPIO=9\nAudibleGPIO=10\nSOHGPIO=13\nAlarm2Trigger=10\nAlarm3Trigger=20\n"
      + "Audible=1\nPulsed=true\nSOHLimitVoltage=12\nMessage=" + tmpl + "\nMSGDir=" + msgDir + "\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
  }

  @Test
  void eventRaisesAlarmRelaysByFullScaleAndWritesTheMessage() throws Exception
  {
    SMARTSData info = new SMARTSData();
    SDManipulator.setSysTriggerInfo(info, new Parameters());
    src.publishOutput(info);
    // Three seconds of 50-sample sines on channels 1 to 3, with amplitude 2097152 counts divided
    // by the channel number; channel 1, the largest, must come out as 25.0 % of full scale, above
    // Alarm3Trigger=20 and Alarm2Trigger=10, so all three alarms are raised.
    long t0 = 1765929600000L;
    for (int s = 0; s < 3; s++)
      for (int ch = 1; ch <= 3; ch++)
      {
        int[] x = new int[50];
        for (int i = 0; i < 50; i++)
          x[i] = (int)(2097152 / ch * Math.sin(2 * Math.PI * 2 * i / 50.0 + 0.3));
        src.publishOutput(new SMARTSData(x, t0 + 1000L * s, 50, ch, "dig1"));
      }
    SMARTSData eof = new SMARTSData();
    SDManipulator.setEOFMarker(eof);
    src.publishOutput(eof);

    // The audible bit is judged only while all three alarm bits are set, and a pulsed output must
    // be seen both on and off in that time.
    boolean audibleOn = false, audibleOff = false;
    long end = System.currentTimeMillis() + 15000;
    while (!((board.getRelays() & 7) == 7 && audibleOn && audibleOff) && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
      if ((board.getRelays() & 7) == 7)
      {
        audibleOn |= (board.getRelays() & 8) != 0;
        audibleOff |= (board.getRelays() & 8) == 0;
      }
    }
    assertEquals(7, board.getRelays() & 7, "alarms 1..3 on relay bits 0..2");
    assertTrue(audibleOn && audibleOff, "pulsed audible on relay bit 3");
    assertEquals("25.0", RuntimeParams.getParams().getValue("PGAT.PGAFS"));
    File[] msg = msgDir.listFiles();
    assertEquals(1, msg.length);
    String text = new String(Files.readAllBytes(msg[0].toPath()));
    assertTrue(text.contains("g, 25.0 % full scale"), text);
  }

  /**
   * Counts PGA MSG broadcasts whose Argv4 is "3", split by whether Argv6 is present (fault) or
   * absent (cleared); it loops over an array snapshot because the module keeps appending to the
   * shared vector.
   */
  static int voltageMessages(boolean fault)
  {
    int n = 0;
    for (Parameters p : broadcasts.toArray(new Parameters[0]))
      if (p.getValue("Argv0", "").equals("PGA") && p.getValue("Argv1", "").equals("MSG")
        && p.getValue("Argv4", "").equals("3") && (p.getValue("Argv6") != null) == fault)
        n++;
    return n;
  }

  @Test
  void sohVoltageLimitAndMessageRateLimit() throws Exception
  {
    // 11.9 is under the limit; after 7 s exactly one fault message must exist, since repeats are
    // held back for 15 minutes, and the SOH relay bit 0x40 must be set.
    RuntimeParams.setParam("dig1.LocalVoltage", "11.9");
    Thread.sleep(7000);
    assertEquals(1, voltageMessages(true), "one message while the fault lasts (15 min limit)");
    assertTrue((board.getRelays() & 0x40) != 0, "SOH relay");
    // 12.0 equals the limit and counts as cleared; after that clear, the drop to 11.0 must give a
    // second fault message within 3 s.
    RuntimeParams.setParam("dig1.LocalVoltage", "12.0");
    Thread.sleep(3000);
    assertEquals(1, voltageMessages(false), "cleared at the limit");
    RuntimeParams.setParam("dig1.LocalVoltage", "11.0");
    Thread.sleep(3000);
    assertEquals(2, voltageMessages(true), "a new fault is reported at once");
  }
}
