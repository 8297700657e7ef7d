/*
 * Checks that OASISDataBridge, started through BehindCheck under the name Bridge, republishes an
 * arriving record under its DigitizerId and copies the source digitizer's runtime parameters to
 * that id. A Sink built by the factory subscribes to Bridge and hands each record to a static
 * queue, which the test polls.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.smarts.lib.BehindCheck;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OASISDataBridge requires registration, so the station refuses it; behind the check it
 * republishes the data under its DigitizerId and copies the source's sensor offsets (per physical
 * sensor) and story offsets to that id.
 */
class OASISDataBridgeTest
{
  /**
   * Static because the factory builds Sink from its class name in the layout, so the test never
   * holds the instance.
   */
  static final LinkedBlockingQueue<SMARTSData> out = new LinkedBlockingQueue<SMARTSData>();

  public static class Sink extends SMARTSModule
  {
    protected void onArrival(String from, SMARTSData sd)
    {
      out.add(sd);
    }
  }

  @Test
  void republishesUnderTheBridgedIdWithItsParameters(@TempDir Path dir) throws Exception
  {
    RuntimeParams.setParam("src1.ch1.OffsetEast", "0.5");
    RuntimeParams.setParam("src1.ch4.InterStoryOffset", "300");
    OASISDataBridge b = BehindCheck.start(new OASISDataBridge(), "Bridge",
      "DigitizerId=oasis1\nNPhysicalChannels=1\nNDigitizerChannels=4\n");
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Class=kmi.smarts.module.OASISDataBridgeTest$Sink\nName=BridgeSink\nSubscribe=Bridge\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();

    // A record from src1 on channel 2 must come out as oasis1 channel 2 with the same samples; the
    // src1 parameters set above are the ones the bridge must copy.
    b.onArrival("Gen", new SMARTSData(new int[] {1, 2, 3}, 1765929600000L, 3, 2, "src1"));
    SMARTSData d = out.poll(5, TimeUnit.SECONDS);
    assertNotNull(d);
    assertEquals("oasis1", d.getDigitizerId());
    assertEquals(2, d.getChNumber());
    assertArrayEquals(new int[] {1, 2, 3}, d.getSamples());
    assertEquals("4", RuntimeParams.getParam("oasis1.FirstDriftChannel", null));
    // With NPhysicalChannels=1 and NDigitizerChannels=4, the ch1 east offset is expected on
    // channels 1 to 3 and not on channel 4, which FirstDriftChannel points to and which takes the
    // inter-story offset.
    for (int ch = 1; ch <= 3; ch++)
      assertEquals("0.5", RuntimeParams.getParam("oasis1.ch" + ch + ".OffsetEast", null));
    assertNull(RuntimeParams.getParam("oasis1.ch4.OffsetEast", null));
    assertEquals("300", RuntimeParams.getParam("oasis1.ch4.InterStoryOffset", null));
  }
}
