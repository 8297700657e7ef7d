/*
 * Builds a chain of three modules from a layout file: a test source, PGAGPIO and PGASOH. It pushes
 * a trigger, one waveform packet and an end marker through the chain. It then polls the PGASOH
 * window, reading its alarm state on the event thread, until alarm 1 is on, presses Alarm Reset,
 * and polls again until the alarm is off.
 */
package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;

/** An event through PGAGPIO raises alarm 1 on the PGASOH window; Alarm Reset clears it. */
class PGAGUITest
{
  /**
   * Set when the factory creates Src, so that the test can publish into the chain.
   */
  static Src src;

  public static class Src extends SMARTSModule
  {
    protected void onCreate()
    {
      src = this;
    }
  }

  static boolean alarmShown(final PGAGUI gui) throws Exception
  {
    final boolean[] on = new boolean[1];
    // Reads Swing state on the event thread; the alarm counts as shown only when its flag is set
    // and its component has the ALARM colour, compared by reference.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        on[0] = gui._alarmOn[0] && gui._alarm[0].getBackground() == PGAGUI.ALARM;
      }
    });
    return on[0];
  }

  @Test
  void eventRaisesAlarmAndResetClearsIt() throws Exception
  {
    File lo = File.createTempFile("pgagui", ".cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Class=kmi.smarts.guilib.PGAGUITest$Src\nName=PGASrc\n\n"
      + "Type=PGAGPIO\nName=PGAT\nSubscribe=PGASrc\nMSGDir=" + Files.createTempDirectory("msg") + "\n\n"
      + "Type=PGASOH\nName=PGAView\nSubscribe=PGAT\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    // Type entries are looked up under the "kmi.smarts.module." prefix, while Src is given by its
    // full class name.
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
    PGAGUI gui = null;
    // Takes the PGAGUI frame that PGASOH opened while the modules were created; if several exist,
    // the last one found is used.
    for (Frame fr : Frame.getFrames())
      if (fr instanceof PGAGUI)
        gui = (PGAGUI)fr;
    assertNotNull(gui, "PGASOH opened its window");
    assertFalse(alarmShown(gui));

    SMARTSData info = new SMARTSData();
    SDManipulator.setSysTriggerInfo(info, new Parameters());
    src.publishOutput(info);
    // Two cycles of a sine with an amplitude of 1,000,000 counts, 25 samples per cycle, sent at 50
    // samples per second.
    int[] x = new int[50];
    for (int i = 0; i < 50; i++)
      x[i] = (int)(1000000 * Math.sin(2 * Math.PI * i / 25.0));
    src.publishOutput(new SMARTSData(x, 1765929600000L, 50, 1, "dig1"));
    SMARTSData eof = new SMARTSData();
    SDManipulator.setEOFMarker(eof);
    src.publishOutput(eof);
    // Polls every 100 ms for up to 10 seconds.
    long end = System.currentTimeMillis() + 10000;
    while (!alarmShown(gui) && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertTrue(alarmShown(gui), "alarm 1 shown");

    gui.alarmReset_actionPerformed(null);
    end = System.currentTimeMillis() + 10000;
    while (alarmShown(gui) && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertFalse(alarmShown(gui), "alarm 1 cleared by Alarm Reset");
    // Stops every module before the window is disposed.
    SMARTSModule.quitAll();
    gui.dispose();
  }
}
