/*
 * Checks the status exchange between MonitorWidget and a station's status service. One test runs
 * the real StatusServ module in-process and polls it; the other uses a hand-made server thread
 * that sends its reply in two writes. Both send an empty StatusPkt_0 with doRequest, after which
 * updateDisplay turns the reply into the widget's text and a return code.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.StatusPkt_0;
import kmi.smarts.smartsmonitor.MonitorWidget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor's poll of a station's StatusServ, as SMARTSMonitorApp makes it. */
class StatusServTest
{
  @Test
  void statusServAnswersTheMonitorsPacket(@TempDir Path dir) throws Exception
  {
    int port;
    // Binding to port 0 and closing finds a free port, on which StatusServ then listens.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Type=StatusServ\nName=SS\nPort=" + port + "\n");
    w.close();
    new SMARTSModuleFactory().produce("kmi.smarts.module.", lo.getPath(), 0);

    MonitorWidget mw = new MonitorWidget("?", "127.0.0.1", port);
    // The module may not be listening yet: up to 51 tries 100 ms apart, after which the last
    // IOException is rethrown.
    for (int i = 0; ; i++)
    {
      try
      {
        mw.doRequest(new StatusPkt_0());
        break;
      }
      catch (IOException e)
      {
        if (i == 50)
          throw e;
        Thread.sleep(100);
      }
    }
    // With no errors reported, updateDisplay returns 0, and the text starts with the station's
    // SMARTSId.
    assertEquals(0, mw.updateDisplay());
    String id = SMARTSModule.getHardwareConfig().getValue("SMARTSId", "Unk");
    assertTrue(mw.getText().startsWith(id + " "), mw.getText());

    // After ErrorCount is raised to 2, the next reply makes updateDisplay return 1, so the server
    // reads the parameter on each request.
    RuntimeParams.setParam("ErrorCount", "2");
    mw.doRequest(new StatusPkt_0());
    assertEquals(1, mw.updateDisplay());
  }

  @Test
  void replyArrivingInTwoPiecesIsReadWhole() throws Exception
  {
    final ServerSocket s = new ServerSocket(0);
    Thread station = new Thread()
    {
      public void run()
      {
        try (Socket c = s.accept())
        {
          StatusPkt_0 p = new StatusPkt_0();
          // Reads exactly one packet buffer's worth of request before replying with a packet of
          // the same size.
          new DataInputStream(c.getInputStream()).readFully(p.getBuf());
          p.setStationId("STA7");
          OutputStream out = c.getOutputStream();
          // Sends 16 bytes, pauses 300 ms, then sends the rest, so the client's first read gets a
          // partial packet and it must keep reading to reach the station id.
          out.write(p.getBuf(), 0, 16);
          out.flush();
          Thread.sleep(300);
          out.write(p.getBuf(), 16, p.getBuf().length - 16);
          out.flush();
        }
        catch (Exception e)
        {
        }
      }
    };
    station.start();
    MonitorWidget mw = new MonitorWidget("?", "127.0.0.1", s.getLocalPort());
    mw.doRequest(new StatusPkt_0());
    station.join();
    s.close();
    mw.updateDisplay();
    assertTrue(mw.getText().startsWith("STA7 "), mw.getText());
  }
}
