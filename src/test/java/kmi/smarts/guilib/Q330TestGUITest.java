package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The merged Q330TestGUI's arrival state machine: a test step arms "all channels above the
 * limit" (waitAbove, as doTest2/3 do) and returns once every channel has sent a packet wholly
 * above it. Channels of the second digitizer fold onto the first; other rates are dropped.
 * Needs a display.
 */
class Q330TestGUITest
{
  private static SMARTSData packet(int ch, int sps, int value)
  {
    int[] s = new int[sps];
    for (int i = 0; i < sps; i++)
      s[i] = (i % 2 == 0) ? value : -value;
    return new SMARTSData(s, System.currentTimeMillis(), sps, ch, "dig1");
  }

  @Test
  void waitAboveReturnsOnceEveryChannelIsAboveTheLimit(@TempDir Path home) throws Exception
  {
    FileWriter w = new FileWriter(new File(home.toFile(), "Q330CfgDB.cfg"));
    w.write("Q330CfgDB=" + new File(home.toFile(), "Q330Test.cfg").getPath() + "\n");
    w.close();
    w = new FileWriter(new File(home.toFile(), "Q330Test.cfg"));
    w.write("SampleRate=100\nDBDir=" + home + File.separator + "\n");
    w.close();
    System.setProperty("user.home", home.toString());

    final Q330TestGUI gui = new Q330TestGUI();
    gui.onInit();
    int nChannels = SMARTSModule.getHardwareConfig().getInt("NChannels", 3) / 2;
    assertTrue(nChannels >= 2);
    // the rate a test step sets with setSPS(100), without its 30 s wait for the unit
    java.lang.reflect.Field sps = Q330TestGUI.class.getDeclaredField("_expectedSPS");
    sps.setAccessible(true);
    sps.setInt(gui, 100);

    final boolean[] result = new boolean[1];
    Thread step = new Thread()
    {
      public void run()
      {
        result[0] = gui.waitAbove(0.1, 30); // 0.1 V of 2.5 V full scale: 335544 counts
      }
    };
    step.start();
    Thread.sleep(300);
    for (int ch = 1; ch <= nChannels; ch++)
      gui.arrivals(packet(ch, 100, ch == 1 ? 400000 : 1000));
    gui.arrivals(packet(1 + nChannels + 1, 200, 400000)); // other rate: dropped
    step.join(2500);
    assertTrue(step.isAlive(), "returned before every channel was above the limit");

    for (int ch = 2; ch <= nChannels; ch++)
      gui.arrivals(packet(ch + nChannels, 100, 400000)); // second digitizer, folds onto ch
    step.join(5000);
    assertFalse(step.isAlive());
    assertTrue(result[0]);
    gui.dispose();
  }
}
