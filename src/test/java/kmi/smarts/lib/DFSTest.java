package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

/** DFS frames from DFSTelemetry read back by DFSFrontEnd, and DFSFrontEnd's line rules. */
class DFSTest
{
  /** Sample i of second s on channel c; no byte of its upper 16 bits is a CR. */
  static int value(int c, int s, int i)
  {
    return (((0x20 + c + 4 * s) << 8) | (0x20 + i)) << 8;
  }

  /** Publishes 10 s of 100 sps on channels 1-3 of digitizer "ramp" at once. */
  public static class Ramp extends SMARTSModule
  {
    protected void onEnable()
    {
      for (int s = 0; s < 10; s++)
        for (int c = 1; c <= 3; c++)
        {
          int[] d = new int[100];
          for (int i = 0; i < 100; i++)
            d[i] = value(c, s, i);
          publishOutput(new SMARTSData(d, 1765929600000L + s * 1000L, 100, c, "ramp"));
        }
    }
  }

  /** One channel's samples in arrival order, after n records of it. */
  static Vector<Integer> samples(String sink, int nch, int nrec) throws Exception
  {
    Vector<Integer> v = new Vector<Integer>();
    for (int k = 0; k < nch * nrec; k++)
    {
      SMARTSData d = TestStation.queue(sink).poll(30, TimeUnit.SECONDS);
      assertNotNull(d, "record " + k);
      assertEquals(k % nch + 1, d.getChNumber());
      if (d.getChNumber() == 1)
        for (int i = 0; i < d.getNSamples(); i++)
          v.add(d.getSamples()[i]);
    }
    return v;
  }

  /**
   * DFSTelemetry sends the ramp's channels over a pty pair to DFSFrontEnd (module names end in n);
   * channel 1 comes back whole from second 2 on.
   */
  static void telemetryRoundTrip(Path dir, String n, String channels) throws Exception
  {
    File a = new File(dir.toFile(), "a"), b = new File(dir.toFile(), "b");
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
    try
    {
      for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++)
        Thread.sleep(100);
      TestStation.start(dir.toFile(), "Class=kmi.smarts.lib.DFSTest$Ramp\nName=DFSRamp" + n + "\n\n"
        + "Type=DFSTelemetry\nName=DFSOut" + n + "\nSubscribe=DFSRamp" + n + "\nPortName=" + a.getCanonicalPath()
        + "\nPortParams=8N1N\nChannels=" + channels + "\n\n"
        + "Type=DFSFrontEnd\nName=DFSIn" + n + "\nPortName=" + b.getCanonicalPath() + "\nBaudRate=19200\nNDigitizerChannels=3\n\n"
        + "Class=kmi.smarts.lib.TestStation$Collect\nName=DFSSink" + n + "\nSubscribe=DFSIn" + n + "\n");
      Vector<Integer> ch1 = samples("DFSSink" + n, 3, 6);
      int k = ch1.indexOf(value(1, 2, 0));
      assertTrue(k >= 0, "second 2 of channel 1 arrived");
      for (int i = 0; i < 300 && k + i < ch1.size(); i++)
        assertEquals(value(1, 2 + i / 100, i % 100), (int)ch1.get(k + i), "sample " + i);
    }
    finally
    {
      TestStation.quit("DFSOut" + n, "DFSIn" + n);
      socat.destroy();
    }
  }

  @Test
  void telemetryFramesComeBackAsSamples(@TempDir Path dir) throws Exception
  {
    telemetryRoundTrip(dir, "", "ramp:1,ramp:2,ramp:3");
  }

  @Test
  void twoChannelTelemetryComesBack(@TempDir Path dir) throws Exception
  {
    telemetryRoundTrip(dir, "2", "ramp:1,ramp:2");
  }

  /** Whether the port at f opens (want true) or stays held by another user (want false) within 5 s. */
  static boolean opens(File f, boolean want) throws Exception
  {
    for (int i = 0; i < 50; i++)
    {
      SerialPort p = SerialPort.getCommPort(f.getCanonicalPath());
      boolean open = p.openPort();
      p.closePort();
      if (open == want)
        return true;
      Thread.sleep(100);
    }
    return false;
  }

  @Test
  void telemetryQuitReleasesPort(@TempDir Path dir) throws Exception
  {
    File a = new File(dir.toFile(), "a");
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0").start();
    try
    {
      for (int i = 0; i < 50 && !a.exists(); i++)
        Thread.sleep(100);
      TestStation.start(dir.toFile(), "Type=DFSTelemetry\nName=DFSOutQ\nPortName=" + a.getCanonicalPath()
        + "\nPortParams=8N1N\nChannels=ramp:1\n");
      assertTrue(opens(a, false), "port held while running");
      TestStation.quit("DFSOutQ");
      assertTrue(opens(a, true), "port free after quit");
    }
    finally
    {
      TestStation.quit("DFSOutQ");
      socat.destroy();
    }
  }

  @Test
  void wrongLengthLineGivesZeroSample(@TempDir Path dir) throws Exception
  {
    ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    try
    {
      TestStation.start(dir.toFile(), "Type=DFSTCPFrontEnd\nName=DFSTcpIn\nHost=127.0.0.1\nPort=" + ss.getLocalPort()
        + "\nSPS=4\nNDigitizerChannels=1\n\n"
        + "Class=kmi.smarts.lib.TestStation$Collect\nName=DFSTcpSink\nSubscribe=DFSTcpIn\n");
      Socket s = ss.accept();
      OutputStream o = s.getOutputStream();
      // 2-byte sample lines; the second is one byte long and one is three bytes long
      o.write(new byte[] {0x01, 0x02, '\n', '\r', 0x03, '\n', '\r', 0x7f, 0x00, '\n', '\r', 0x01, 0x02, 0x03, '\n', '\r'});
      o.flush();
      Vector<Integer> v = samples("DFSTcpSink", 1, 1);
      assertEquals(4, v.size());
      assertEquals(0x0102 << 8, (int)v.get(0));
      assertEquals(0, (int)v.get(1));
      assertEquals(0x7f00 << 8, (int)v.get(2));
      assertEquals(0, (int)v.get(3));
      s.close();
    }
    finally
    {
      TestStation.quit("DFSTcpIn");
      ss.close();
    }
  }
}
