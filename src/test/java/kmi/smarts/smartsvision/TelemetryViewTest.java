package kmi.smarts.smartsvision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.guilib.ScopePanel;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.EventMgr;
import kmi.tools.Parameters;

/**
 * A station with a two-channel generator and the TelemetryTee; the live view connects to the port
 * the tee advertises in HostServices and shows one scope per channel. Needs a display (xvfb-run).
 */
class TelemetryViewTest
{
  @TempDir
  Path dir;

  static int scopes(Container c)
  {
    int n = 0;
    for (Component k : c.getComponents())
      n += k instanceof ScopePanel ? 1 : k instanceof Container ? scopes((Container)k) : 0;
    return n;
  }

  /** Writes the layout, creates its modules and enables them. */
  void start(String layout) throws Exception
  {
    File lo = dir.resolve("layout.cfg").toFile();
    FileWriter w = new FileWriter(lo);
    w.write(layout);
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
  }

  @Test
  void twoChannelsFromTheTee() throws Exception
  {
    start("Type=PseudoSampleGenerator\nName=VisGen\nDigitizerId=dig7\nNDigitizerChannels=2\nSPS=50\nMode=0\n\n"
      + "Type=TelemetryTee\nName=VisTee\nSubscribe=VisGen\nPort=0\n");
    SMARTSVisionContainer c = null;
    try
    {
      String port = "0";
      String[] services = RuntimeParams.getParam("HostServices", "").split("~");
      for (int i = 0; i < services.length; i++)
        if (services[i].startsWith("TelemetryTee:"))
          port = services[i].substring("TelemetryTee:".length());
      c = new SMARTSVisionContainer("127.0.0.1", port, false, false, 15, 24, new Parameters(), new Parameters(), "", true);
      c.init();
      c.connect();
      for (int i = 0; i < 100 && scopes(c) < 2; i++)
        Thread.sleep(100);
      Thread.sleep(1500);
      assertEquals(2, scopes(c));
    }
    finally
    {
      if (c != null)
        c.cleanup();
      EventMgr.Global.publish("VisGen_Disable");
    }
  }

  /**
   * Client A never reads; B still gets five seconds of data, and A is dropped (end of stream).
   * A stalled B, or an A left connected, fails with a read timeout.
   */
  @Test
  void aClientThatStopsReadingIsDroppedNotWaitedFor() throws Exception
  {
    start("Type=PseudoSampleGenerator\nName=FastGen\nDigitizerId=dig8\nNDigitizerChannels=4\nSPS=100000\nMode=0\n\n"
      + "Type=TelemetryTee\nName=FastTee\nSubscribe=FastGen\nPort=0\n");
    Socket a = new Socket();
    Socket b = null;
    try
    {
      String services = RuntimeParams.getParam("HostServices", "");
      int port = Integer.parseInt(services.replaceAll(".*TelemetryTee:(\\d+).*", "$1"));
      a.setReceiveBufferSize(1024);
      a.connect(new InetSocketAddress("127.0.0.1", port));
      b = new Socket("127.0.0.1", port);
      b.setSoTimeout(10000);
      ObjectInputStream in = new ObjectInputStream(b.getInputStream());
      long first = 0;
      long last = 0;
      while (first == 0 || last < first + 5000)
      {
        SMARTSData d = (SMARTSData)in.readObject();
        if (d.getNSamples() > 0)
        {
          last = d.getStartTime();
          first = first == 0 ? last : first;
        }
      }
      a.setSoTimeout(10000);
      InputStream ain = a.getInputStream();
      while (ain.read(new byte[65536]) >= 0)
        ;
    }
    finally
    {
      a.close();
      if (b != null)
        b.close();
      EventMgr.Global.publish("FastGen_Disable");
    }
  }
}
