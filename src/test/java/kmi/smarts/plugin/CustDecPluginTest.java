/*
 * Builds a CustDecPlugin from a one-line .plg file through PluginBase.createPlugin, feeds it one
 * 200-sample packet at 100 sps, and checks the rate, the sample count and the last value of the
 * output.
 */
package kmi.smarts.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

class CustDecPluginTest
{
  /** A two-second packet at 100 sps comes out at 50 sps, every other sample. */
  @Test
  void halvesTheRateOfALongerPacket(@TempDir Path dir) throws Exception
  {
    File plg = new File(dir.toFile(), "decimate.plg");
    FileWriter w = new FileWriter(plg);
    w.write("Type=CustDecPlugin\n");
    w.close();
    // Each sample equals its index, so the last output sample, index 99 of the 100 kept from every
    // other input sample, must be input 198.
    int[] in = new int[200];
    for (int i = 0; i < in.length; i++)
      in[i] = i;
    SMARTSData out = PluginBase.createPlugin("kmi.smarts.plugin.", plg.getPath(), new Parameters())
      .process(new SMARTSData(in, 1765929600000L, 100, 1, "dig1"));
    assertEquals(50, out.getSPS());
    assertEquals(100, out.getNSamples());
    assertEquals(198, out.getSamples()[99]);
  }
}
