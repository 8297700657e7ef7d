/*
 * Feeds 16 seconds of two-channel data into one layout that records both on trigger and
 * continuously. Pre- and post-event lengths, channel count and full scale are set in memory only,
 * before the modules start. The data carries a single spike, in second 8 on channel 1. The tests
 * then read the event file named by the first NewFile broadcast and the blocks that the continuous
 * recorder passes to CTap. Both tests share the data published once in station().
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kmi.tools.ConfigFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DataIntegrator feeding a triggered recording (ThresholdTrigger, Voter, EventRecorder,
 * TextSampleArchiver) and a continuous one (ContinuousRecorder) at once, 2 s pre- and post-event.
 */
class RecordingTest
{
  /**
   * The archiver's output folder, shared by both tests.
   */
  static File dir;

  @BeforeAll
  static void station(@TempDir Path tmp) throws Exception
  {
    dir = tmp.toFile();
    TestStation.set((ConfigFile)SMARTSModule.getSMARTSConfig(), "PreEventSec", "2", "PostEventSec", "2");
    TestStation.set(SMARTSModule.getPersistentConfig());
    RuntimeParams.setParam("NChannels", "2");
    TestStation.set(SMARTSModule.getHardwareConfig(), "t.ch1.FullScaleADCCounts", "8388608", "t.ch2.FullScaleADCCounts", "8388608");
    // Src has no subscription, so data enters the chain only through the publishOutput calls
    // below; CTap collects both the continuous output and the broadcasts.
    TestStation.start(dir, "Class=kmi.smarts.lib.TestStation$Collect\nName=Src\n\n"
      + "Type=DataIntegrator\nName=DI\nSubscribe=Src\n\n"
      + "Type=ThresholdTrigger\nName=Trig\nSubscribe=DI\nTriggerThreshold=10\n\n"
      + "Type=Voter\nName=Voter\nSubscribe=Trig\n\n"
      + "Type=EventRecorder\nName=Rec\nSubscribe=Voter\nEventEndDelay=0\n\n"
      + "Type=TextSampleArchiver\nName=Arch\nSubscribe=Rec\nOutputDir=" + dir.getPath() + File.separator + "\n\n"
      + "Type=ContinuousRecorder\nName=Cont\nSubscribe=DI\nFileDurationSec=3\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=CTap\nSubscribe=Cont\n");
    SMARTSModule src = SMARTSModule.findModule("Src");
    // Second s gives one 50-sample block per channel starting at s*1000 ms; every sample is 0
    // except index 10, which is 7, or 900000 in second 8 on channel 1.
    for (long s = 1; s <= 16; s++)
    {
      for (int ch = 1; ch <= 2; ch++)
      {
        int[] a = new int[50];
        a[10] = (s == 8 && ch == 1) ? 900000 : 7;
        src.publishOutput(new SMARTSData(a, s * 1000, 50, ch, "t"));
      }
      // 100 ms between seconds lets the modules process each second before the next one arrives.
      Thread.sleep(100);
    }
  }

  @Test
  void eventFileHoldsPreEventSecondsFromTheBufferToPostEventAfterTheDetrigger() throws Exception
  {
    String path = null;
    // Skips other broadcasts until a NewFile arrives; its Argv1 is the event file's path.
    while (path == null)
    {
      SMARTSData b = TestStation.queue("CTap:bc").poll(20, TimeUnit.SECONDS);
      assertNotNull(b, "no NewFile");
      if (b.getParams().getValue("Argv0").equals("NewFile"))
        path = b.getParams().getValue("Argv1");
    }
    List<String> starts = new ArrayList<String>();
    List<String> lines = Files.readAllLines(new File(path).toPath());
    // Block headers have the form "#TSA|digitizer|channel|samples|start|…"; dropping the last
    // field keeps the part up to the start time.
    for (String l : lines)
      if (l.startsWith("#TSA|"))
        starts.add(l.substring(0, l.lastIndexOf('|')));
    // trigger in second 8, detrigger in second 9: seconds 8-2 .. 9+2, both channels
    assertEquals(12, starts.size(), starts.toString());
    // Second 8 minus 2 gives the first block, channel 1 at 6000 ms; second 9 plus 2 gives the
    // last, channel 2 at 11000 ms.
    assertEquals("#TSA|t|1|50|6000", starts.get(0));
    assertEquals("#TSA|t|2|50|11000", starts.get(11));
    // 12 header lines plus 50 sample lines for each of the 12 blocks: 612 lines.
    assertEquals(12 + 12 * 50, lines.size());
  }

  @Test
  void continuousRecorderCutsAFileEveryFileDurationSec() throws Exception
  {
    SMARTSData d = TestStation.queue("CTap").poll(10, TimeUnit.SECONDS);
    assertEquals(0, d.getNSamples(), "continuous marker first");
    // With FileDurationSec=3 the files hold seconds 1–3, 4–6 and 7–9, that is 6 blocks each in
    // time and channel order, then an EOF marker.
    for (long first = 1; first <= 7; first += 3)
    {
      for (long s = first; s < first + 3; s++)
        for (int ch = 1; ch <= 2; ch++)
        {
          d = TestStation.queue("CTap").poll(10, TimeUnit.SECONDS);
          assertEquals(s * 1000, d.getStartTime());
          assertEquals(ch, d.getChNumber());
        }
      assertTrue(SDManipulator.isEOFMarker(TestStation.queue("CTap").poll(10, TimeUnit.SECONDS)), "file cut after " + (first + 2));
    }
  }
}
