/*
 * Builds three folders and runs three sweepers of one station over them: one deletes by age, one
 * by total size oldest first, and one removes the event file with the smallest peak. The test
 * waits until each sweeper's expected deletion has happened, then waits 2.5 s more and checks that
 * nothing else was removed.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Path;

import kmi.altus.GenericEvent;
import kmi.smarts.lib.SMARTSModuleFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three sweepers of one station, each over its own folder, after their first sweep. */
class FileDeleteTest
{
  /**
   * Writes a file of bytes zero bytes, creating parent folders, then backdates its modification
   * time by ageMs.
   */
  static File file(File dir, String name, int bytes, long ageMs) throws Exception
  {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    FileOutputStream o = new FileOutputStream(f);
    o.write(new byte[bytes]);
    o.close();
    f.setLastModified(System.currentTimeMillis() - ageMs);
    return f;
  }

  /**
   * Writes a two-channel event of 1000 samples per channel, sines with amplitude amp and a phase
   * shift per channel, so amp sets the peak; the file is made 2 h old.
   */
  static File evt(File dir, String name, int amp) throws Exception
  {
    int[][] c = new int[2][1000];
    for (int ch = 0; ch < 2; ch++)
      for (int i = 0; i < 1000; i++)
        c[ch][i] = (int)(amp * Math.sin(i / 10.0 + ch));
    GenericEvent g = new GenericEvent();
    g.create("STA1", 2, 100, 150);
    g.setFullScale(0, 2.5);
    g.setFullScale(1, 2.5);
    g.setTimeSeries(c, 1765929600000L);
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    g.saveToFile(f.getPath());
    f.setLastModified(System.currentTimeMillis() - 7200000L);
    return f;
  }

  @Test
  void sweepersDeleteByAgeBySizeAndSmallestPeakFirst(@TempDir Path tmp) throws Exception
  {
    File d = tmp.toFile();
    long day = 86400000L;
    File age = new File(d, "age"), size = new File(d, "size"), ev = new File(d, "evt");
    // old.TXT is 40 days old, in a subfolder and in upper case; new.txt is new; old.dat is old but
    // its extension is not listed.
    File oldTxt = file(age, "a/old.TXT", 10, 40 * day), newTxt = file(age, "new.txt", 10, 0),
      oldDat = file(age, "old.dat", 10, 40 * day);
    // Set after the file inside it is written, because writing the file updates the folder's time.
    new File(age, "a").setLastModified(System.currentTimeMillis() - 3 * day);
    // Three 400000-byte files, 1.2 MB in all, aged 4, 3 and 2 hours.
    File s1 = file(size, "s1.bin", 400000, 4 * 3600000L), s2 = file(size, "s2.bin", 400000, 3 * 3600000L),
      s3 = file(size, "s3.bin", 400000, 2 * 3600000L);
    File big = evt(ev, "big.evt", 9000), small = evt(ev, "small.evt", 500), mid = evt(ev, "mid.evt", 3000);
    long evtBytes = big.length();

    File lo = new File(d, "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Type=AutoFileDelete\nName=FDAge\nSweepPath=" + age + "\nFileExtensions=txt;evt\nMaxDaysOld=30\n\n"
      + "Type=OldestFileDelete\nName=FDSize\nSweepPath=" + size + "\nFileExtensions=bin\nStorageMax=1\nStorageMin=0.5\n\n"
      + "Type=EvtPeakFileDelete\nName=FDPeak\nSweepPath=" + ev + "\nStorageMax=" + (2.5 * evtBytes / 1e6) + "\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();

    long end = System.currentTimeMillis() + 40000;
    // Waits up to 40 s for the three expected deletions.
    while ((new File(age, "a").exists() || s2.exists() || small.exists()) && System.currentTimeMillis() < end)
      Thread.sleep(500);
    Thread.sleep(2500);
    assertFalse(oldTxt.exists());
    assertTrue(newTxt.exists() && oldDat.exists());
    assertFalse(new File(age, "a").exists(), "empty folder older than a day");
    assertFalse(s1.exists() || s2.exists());
    assertTrue(s3.exists());
    assertFalse(small.exists());
    assertTrue(big.exists() && mid.exists());
  }
}
