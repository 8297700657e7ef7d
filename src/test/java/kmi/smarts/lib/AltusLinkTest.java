/*
 * Builds a station over loopback TCP in which a Ticker publishes two-channel records, the Altus
 * emulator serves them, an Altus TCP front end acquires them, and a collecting sink receives what
 * the front end publishes. The first test then broadcasts event start and end notices and waits
 * for the front end to fetch the event file into its local folder. The second test plays the
 * recorder itself on a ServerSocket that hangs up after one packet, twice, so the front end must
 * reconnect to get the second record. Both tests quit their modules in finally.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import kmi.altus.AltusPKR;
import kmi.altus.AltusPacket;
import kmi.altus.GenericEvent;
import kmi.altus.SDSDataPacket;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An Altus front end acquiring from the Altus emulator over loopback TCP, and the link rules. */
class AltusLinkTest
{
  /**
   * Base epoch in milliseconds; every start time below is T0 plus a whole number of seconds.
   */
  static final long T0 = 1765929600000L;

  /** Sample i of second s on channel c (even: the stream drops the lowest bit). */
  static int value(int c, int s, int i)
  {
    // Example: value(2, 3, 4) = 2 * (200000 + 3000 + 148 - 900) = 404496. Using s % 50 keeps the
    // values bounded however long the ticker runs.
    return 2 * (c * 100000 + (s % 50) * 1000 + i * 37 - 900);
  }

  /** Two channels of 10 sps, one second of data every 200 ms. */
  public static class Ticker extends SMARTSModule
  {
    protected void onEnable()
    {
      Thread t = new Thread()
      {
        public void run()
        {
          // s keeps counting until the module quits, so each pass publishes the next second for
          // both channels.
          for (int s = 0; !isQuit(); s++)
          {
            for (int c = 1; c <= 2; c++)
            {
              int[] d = new int[10];
              for (int i = 0; i < 10; i++)
                d[i] = value(c, s, i);
              publishOutput(new SMARTSData(d, T0 + s * 1000L, 10, c, "tick"));
            }
            // Sleeping 200 ms per simulated second feeds data five times faster than real time; an
            // interrupt ends the thread.
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
          }
        }
      };
      // As a daemon, a ticker left running does not keep the JVM alive after the tests.
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * Argc counts the two argv entries: the NOTIFY verb and the notice itself.
   */
  static void broadcast(String what)
  {
    Parameters p = new Parameters();
    p.setValue("Argc", "2");
    p.setValue("Argv0", "NOTIFY");
    p.setValue("Argv1", what);
    SMARTSModule.broadcast(p);
  }

  @Test
  void frontEndAcquiresAndFetchesEventFromEmulator(@TempDir Path dir) throws Exception
  {
    int port;
    // Binding port 0 makes the OS choose a free port; its number is kept and the socket closed so
    // that the emulator can bind it.
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    File evt = new File(dir.toFile(), "evt"), local = new File(dir.toFile(), "local");
    TestStation.start(dir.toFile(), "Class=kmi.smarts.lib.AltusLinkTest$Ticker\nName=AltusTick\n\n"
      + "Type=AltusTCPEmulator\nName=AltusEmu\nSubscribe=AltusTick\nHost=127.0.0.1\nPort=" + port + "\nEventDir=" + evt + "\nStationId=REC\nNChannels=2\nSPS=10\n\n"
      + "Type=AltusTCPFrontEnd\nName=AltusFE\nHost=127.0.0.1\nPort=" + port + "\nDigitizerId=alt1\nDirPollSec=1\nLocalDir=" + local + "\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=AltusSink\nSubscribe=AltusFE\n");
    try
    {
      for (int k = 0; k < 6; k++)
      {
        SMARTSData d = TestStation.queue("AltusSink").poll(20, TimeUnit.SECONDS);
        assertNotNull(d, "record " + k);
        assertEquals("alt1", d.getDigitizerId());
        assertEquals(10, d.getSPS());
        // The second index comes from the record's own start time; the next line checks that the
        // start falls on a whole second after T0.
        int s = (int)((d.getStartTime() - T0) / 1000L);
        assertEquals(T0 + s * 1000L, d.getStartTime());
        for (int i = 0; i < 10; i++)
          assertEquals(value(d.getChNumber(), s, i), d.getSamples()[i]);
      }
      // The event spans roughly the 1.5 s between the start and end notices.
      broadcast("EventStart");
      Thread.sleep(1500);
      broadcast("EventEnd");
      File got = new File(local, "EV000001.EVT");
      // Polls for up to 10 s (100 tries of 100 ms) because the fetch runs asynchronously.
      for (int i = 0; i < 100 && !got.exists(); i++)
        Thread.sleep(100);
      assertTrue(got.exists(), "event file fetched");
      GenericEvent g = new GenericEvent();
      assertTrue(g.loadFromFile(got.getPath()));
      assertTrue(g.readTimeSeriesFromFile(got.getPath(), new StringBuffer()));
      assertEquals(2, g.getUsedChannels());
      assertTrue(g.getScanCount() >= 10);
      int s = (int)((g.getStartTime() - T0) / 1000L);
      // The scaling by 8388608 / 2.5 and by 1000 must return the integer count stored for sample 3
      // of channel 2, which is index 1 in the event file.
      assertEquals(value(2, s, 3), Math.round(g.getEvtData(1, 3) * 8388608 / 2.5 / 1000));
      // The runtime parameter is keyed by the digitizer id configured for the front end.
      assertEquals("" + 0, RuntimeParams.getParams().getValue("alt1.LocalTemperature"));
      // the sample event file shipped in stations/evt
      java.nio.file.Files.copy(got.toPath(), new File("target", got.getName()).toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    finally
    {
      // Only the modules with threads or sockets are quit; the sink is left as it is.
      TestStation.quit("AltusTick", "AltusFE", "AltusEmu");
    }
  }

  /** A recorder that, once the host has set binary mode, sends one stream packet of second s and hangs up. */
  static void sendOnce(ServerSocket ss, int s) throws Exception
  {
    // Reads byte by byte until the host has sent "bloc\r" twice, which this recorder takes as the
    // switch to binary mode.
    Socket sock = ss.accept();
    String got = "";
    while (got.indexOf("bloc\rbloc\r") < 0)
      got += (char)sock.getInputStream().read();
    int[] d = new int[10];
    for (int i = 0; i < 10; i++)
      d[i] = value(1, s, i);
    SDSDataPacket sds = new SDSDataPacket(16 + 30 + 4);
    sds.setStreamAndSeq(0, s);
    sds.setCompression(true);
    sds.setDataAndTime(T0 + s * 1000L, d, 10);
    sds.setCRC();
    OutputStream o = sock.getOutputStream();
    o.write(new AltusPacket((byte)AltusPKR.STRDATA, (byte)0, 0, 1, sds.getDataLen(), sds.getBuf()).prepForTx());
    o.flush();
    // Waiting before closing gives the front end time to read the packet before the hangup.
    Thread.sleep(500);
    sock.close();
  }

  @Test
  void reconnectsAfterRecorderHangsUp(@TempDir Path dir) throws Exception
  {
    // Listens on loopback only with a backlog of 1, so each sendOnce serves exactly one
    // connection.
    ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    try
    {
      TestStation.start(dir.toFile(), "Type=AltusTCPFrontEnd\nName=AltusFE2\nHost=127.0.0.1\nPort=" + ss.getLocalPort()
        + "\nDirPollSec=0\n\nClass=kmi.smarts.lib.TestStation$Collect\nName=AltusSink2\nSubscribe=AltusFE2\n");
      // The second call blocks in accept until the front end reconnects after the first hangup.
      sendOnce(ss, 1);
      sendOnce(ss, 2);
      for (int s = 1; s <= 2; s++)
      {
        SMARTSData d = TestStation.queue("AltusSink2").poll(20, TimeUnit.SECONDS);
        assertNotNull(d, "second " + s);
        assertEquals(T0 + s * 1000L, d.getStartTime());
        // Sample 9 is the last of the ten in each second, so checking it catches a truncated
        // packet.
        assertEquals(value(1, s, 9), d.getSamples()[9]);
      }
    }
    finally
    {
      TestStation.quit("AltusFE2");
      ss.close();
    }
  }
}
