/*
 * Sends three seconds of samples through a GencFormatter plug-in into RBServer's ring buffer and
 * checks that RBFrontEnd, reading that buffer over TCP, publishes the same samples in order. The
 * plug-in and the sample array are static because Src, built by the factory, uses them in
 * onEnable, so both must be ready before enableAll. RBFrontEnd finds the server through the rbt
 * entries of the hardware config, and Sink collects the channel 1 samples into a static list.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Vector;

import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.PluginInterface;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Ring buffer job: GencFormatter packets through RBServer's ring buffer, reaped by RBFrontEnd. */
class RBFrontEndTest
{
  /**
   * Prefix for the nested test classes, which the layout names by binary name with $.
   */
  static final String T = "kmi.smarts.module.RBFrontEndTest$";
  static final long START = 1700000000000L;
  static int[] written = new int[300];
  static PluginInterface genc;
  static final Vector<Integer> reaped = new Vector<Integer>();

  /** Publishes three seconds of 100 sps samples of rbt.ch1, formatted by the GENC plug-in. */
  public static class Src extends SMARTSModule
  {
    protected void onEnable()
    {
      for (int s = 0; s < 3; s++)
      {
        int[] x = new int[100];
        System.arraycopy(written, 100 * s, x, 0, 100);
        // Second s carries written[100 s] through written[100 s + 99], so all 300 values enter the
        // ring in order.
        publishOutput(genc.process(new SMARTSData(x, START + 1000L * s, 100, 1, "rbt")));
      }
    }
  }

  public static class Sink extends SMARTSModule
  {
    protected void onArrival(String src, SMARTSData d)
    {
      // Records without samples are skipped, so only channel 1 sample data is counted.
      if (d.getChNumber() == 1 && d.getSamples() != null)
      {
        for (int i = 0; i < d.getNSamples(); i++)
          reaped.add(d.getSamples()[i]);
      }
    }
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void rbFrontEndPublishesTheSamplesAGencFormatterWrote(@TempDir Path dir) throws Exception
  {
    // A sine plus a step of (i % 5) thousands, so neighbouring samples differ and a shifted or
    // reordered sample fails the comparison below.
    for (int i = 0; i < written.length; i++)
      written[i] = (int)(30000 * Math.sin(i / 7.0)) + (i % 5) * 1000;
    File plg = new File(dir.toFile(), "genc.plg");
    FileWriter w = new FileWriter(plg);
    w.write("Type=GencFormatter\n");
    w.close();
    genc = PluginBase.createPlugin("kmi.smarts.plugin.", plg.getPath(), new kmi.tools.Parameters());

    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    ConfigFile hw = SMARTSModule.getHardwareConfig();
    hw.setDeferredWrite(true);
    hw.setValue("rbt.RBServer", "127.0.0.1");
    hw.setValue("rbt.Port", "" + port);
    hw.setValue("rbt.ch1.Source", "XX_T_HHZ");

    File lo = new File(dir.toFile(), "layout.cfg");
    w = new FileWriter(lo);
    w.write("Class=" + T + "Src\nName=RBTSrc\n\n"
      + "Type=RBServer\nName=RBTServer\nSubscribe=RBTSrc\nPort=" + port + "\nRingSize=100000\n\n"
      + "Type=RBFrontEnd\nName=RBT\nDigitizerId=rbt\nNDigitizerChannels=1\nFlushOnConnect=false\n\n"
      + "Class=" + T + "Sink\nName=RBTSink\nSubscribe=RBT\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    // produce returns the number of modules built; 4 means Src, RBTServer, RBT and Sink were all
    // made.
    assertEquals(4, f.produce("kmi.smarts.module.", lo.getPath(), 0));
    f.enableAll();

    // The aligner publishes whole seconds, 100 samples at a time.
    for (int i = 0; i < 400 && reaped.size() < 300; i++)
      Thread.sleep(100);
    assertEquals(300, reaped.size());
    for (int i = 0; i < 300; i++)
      assertEquals(written[i], reaped.get(i).intValue(), "sample " + i);
  }
}
