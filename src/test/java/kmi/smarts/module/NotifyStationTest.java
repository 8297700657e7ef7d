package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A station run as SMARTSApp: EventAlarmClock broadcasts its Reason every N minutes and at a time
 * of day, PPPDialer runs the pppdial stand-in on each NOTIFY EventStart/EventEnd, HTTPServ serves its
 * pages to any loopback client but 127.0.0.1.
 */
class NotifyStationTest
{
  private static String get(String client, int port, String path) throws Exception
  {
    Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(client), 0);
    OutputStream out = s.getOutputStream();
    out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
    out.flush();
    InputStream in = s.getInputStream();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; )
      page.write(b);
    s.close();
    return page.toString("ISO-8859-1");
  }

  /** The file's text, or "" while it can't be read. */
  private static String read(File f)
  {
    try
    {
      return new String(Files.readAllBytes(f.toPath()));
    }
    catch (Exception e)
    {
      return "";
    }
  }

  @Test
  @Timeout(150)
  void alarmsDialAndTheStatusPageIsServed(@TempDir Path tmp) throws Exception
  {
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    // The every-2-minutes clock fires 10 s after start, then on even minutes from the start
    // minute; the time-of-day clock at the next minute.
    int sec = Calendar.getInstance().get(Calendar.SECOND);
    if (sec > 40)
      Thread.sleep((61 - sec) * 1000L);
    Calendar at = Calendar.getInstance();
    at.add(Calendar.MINUTE, 1);
    String tod = new SimpleDateFormat("HH:mm").format(at.getTime());
    File dir = tmp.toFile();
    Process p = StationRun.start(dir, "Type=EventAlarmClock\nName=Every\nEveryXMinutes=2\nReason=NOTIFY EventStart\n\n"
      + "Type=EventAlarmClock\nName=AtTime\nTimeOfDay=" + tod + "\nReason=NOTIFY EventEnd\n\n"
      + "Type=PPPDialer\nName=PPP\nOnEvent=true\nMaxRetry=1\n\n"
      + "Type=HTTPServ\nName=Web\nTCPPort=" + port + "\nEnableFTPLink=false\n");
    try
    {
      File dials = new File(dir, "pppdial.log");
      assertTrue(StationRun.waitFor(() -> dials.exists(), 30), "no dial on the EveryXMinutes alarm");
      assertEquals("", get("127.0.0.1", port, "/"));
      assertTrue(get("127.0.0.2", port, "/").contains("Welcome To Station </font><font color=red>T16</font>"));
      assertTrue(get("127.0.0.2", port, "/rtlog").contains("Request PPP dial at Event Start"));

      File log = new File(dir, "SMARTSLog.txt");
      assertTrue(StationRun.waitFor(() -> read(log).contains("Request PPP dial at Event End"), 100),
        "no TimeOfDay alarm at " + tod);
      assertTrue(StationRun.waitFor(() -> read(dials).split("\n").length >= 2, 10), "no dial on the TimeOfDay alarm");
    }
    finally
    {
      StationRun.stop(p);
    }
  }
}
