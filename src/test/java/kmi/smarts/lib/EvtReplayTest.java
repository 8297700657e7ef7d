/*
 * Writes event files through GenericEvent into EvtFileFrontEnd's input folder and checks that the
 * front end publishes each second as one record per channel, with the station id, sample rate,
 * start times and samples of the file. After publishing, a good file is moved to DoneDir and an
 * unreadable one is renamed with a .bad suffix. A file that ends partway through a second yields a
 * shorter last record.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import kmi.altus.GenericEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An .evt file dropped in EvtFileFrontEnd's folder comes out as per-channel one-second records. */
class EvtReplayTest
{
  /** Two channels, 10 sps, 2 s: channel c sample i is (c+1) * (i*1000 - 5000). */
  static void writeEvt(String path, long start) throws Exception
  {
    // Example: channel index 1, sample 13 gives 2 * (13000 - 5000) = 16000.
    int[][] counts = new int[2][20];
    for (int c = 0; c < 2; c++)
      for (int i = 0; i < 20; i++)
        counts[c][i] = (c + 1) * (i * 1000 - 5000);
    GenericEvent g = new GenericEvent();
    g.create("STA1", 2, 10, 150);
    g.setFullScale(0, 2.5);
    g.setFullScale(1, 2.5);
    g.setTimeSeries(counts, start);
    g.saveToFile(path);
  }

  @Test
  void replaysFileAsSecondRecords(@TempDir Path dir) throws Exception
  {
    File in = new File(dir.toFile(), "in");
    File done = new File(dir.toFile(), "done");
    in.mkdirs();
    long start = 1765929600000L;
    writeEvt(new File(dir.toFile(), "a.evt").getPath(), start);
    // The file is written outside the input folder and then renamed in, so the front end never
    // sees it half written.
    new File(dir.toFile(), "a.evt").renameTo(new File(in, "a.evt"));
    // A text file with an .evt name tests the path for files that fail to load.
    new FileWriter(new File(in, "bad.evt")).append("not an event").close();

    TestStation.start(dir.toFile(), "Type=EvtFileFrontEnd\nName=EvtReplay\nInputDir=" + in + "\nDoneDir=" + done
      + "\nPollSec=1\n\nClass=kmi.smarts.lib.TestStation$Collect\nName=EvtReplaySink\nSubscribe=EvtReplay\n");
    try
    {
      for (int k = 0; k < 4; k++)
      {
        SMARTSData d = TestStation.queue("EvtReplaySink").poll(20, TimeUnit.SECONDS);
        assertNotNull(d, "record " + k);
        // Records arrive second by second, channel 1 before channel 2, so k = 3 is second 1,
        // channel 2; its sample 4 is 2 * (14000 - 5000) = 18000.
        int sec = k / 2, ch = k % 2 + 1;
        assertEquals(ch, d.getChNumber());
        assertEquals("STA1", d.getDigitizerId());
        assertEquals(10, d.getSPS());
        assertEquals(start + 1000L * sec, d.getStartTime());
        int[] s = d.getSamples();
        for (int i = 0; i < 10; i++)
          assertEquals(ch * ((sec * 10 + i) * 1000 - 5000), s[i], "ch" + ch + " sample " + i);
      }
      // the file is moved, and the bad one renamed, after the records go out
      for (int t = 0; t < 100 && !(new File(done, "a.evt").exists() && new File(in, "bad.evt.bad").exists()); t++)
        Thread.sleep(100);
      assertTrue(new File(done, "a.evt").exists());
      assertTrue(new File(in, "bad.evt.bad").exists());
      // The state-of-health runtime parameter is keyed by station id and begins with that id.
      assertTrue(RuntimeParams.getParams().getValue("STA1.SOH", "").startsWith("STA1; "));
    }
    finally
    {
      TestStation.quit("EvtReplay");
      // The module writes its SOH log into the working directory under its own name, so the test
      // removes it.
      new File("EvtReplay_SOHLog.txt").delete();
    }
  }

  /** 25 scans at 10 sps: the third second goes out with its 5 samples. */
  @Test
  void replaysAShortLastSecond(@TempDir Path dir) throws Exception
  {
    File in = new File(dir.toFile(), "in");
    in.mkdirs();
    int[][] counts = new int[1][25];
    // 25 scans at 10 sps split into seconds of 10, 10 and 5 samples.
    for (int i = 0; i < 25; i++)
      counts[0][i] = i * 1000;
    GenericEvent g = new GenericEvent();
    g.create("STA2", 1, 10, 150);
    g.setFullScale(0, 2.5);
    g.setTimeSeries(counts, 1765929600000L);
    g.saveToFile(new File(dir.toFile(), "b.evt").getPath());
    new File(dir.toFile(), "b.evt").renameTo(new File(in, "b.evt"));

    TestStation.start(dir.toFile(), "Type=EvtFileFrontEnd\nName=EvtShort\nInputDir=" + in
      + "\nPollSec=1\n\nClass=kmi.smarts.lib.TestStation$Collect\nName=EvtShortSink\nSubscribe=EvtShort\n");
    try
    {
      SMARTSData d = null;
      for (int sec = 0; sec < 3; sec++)
      {
        d = TestStation.queue("EvtShortSink").poll(20, TimeUnit.SECONDS);
        assertNotNull(d, "second " + sec);
      }
      assertEquals(5, d.getSamples().length);
      // The last sample is scan 24, which is 24 * 1000.
      assertEquals(24000, d.getSamples()[4]);
    }
    finally
    {
      TestStation.quit("EvtShort");
      // The SOH log here follows the module name EvtShort.
      new File("EvtShort_SOHLog.txt").delete();
    }
  }
}
