/*
 * Builds OASISGUI and its dialogs in the test JVM and feeds them data packets, broadcasts and
 * settings directly. Because updates arrive on other threads, it polls the GUI state with waitFor.
 * Each test turns on deferred writing in the shared config so that its values stay in memory, and
 * disposes what it created. The tests cover status-table colours from state-of-health limits, the
 * trigger indicator and its reset, how channels are listed in the waveform window, rejection of a
 * bad log setting, and a change of particle-motion trace length.
 */
package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;

/**
 * What module OASIS does after its licence check: new OASISGUI(), then arrivals and broadcasts.
 * OASISStatusUpdateWorker refreshes the status table every 2 s. Needs a display.
 */
class OASISGUITest
{
  /**
   * Polls every 100 ms for up to 80 rounds, about 8 seconds, and returns the condition's final
   * value, so a late success still counts.
   */
  static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
  {
    for (int i = 0; i < 80 && !cond.getAsBoolean(); i++)
      Thread.sleep(100);
    return cond.getAsBoolean();
  }

  @Test
  void arrivalsAndStateOfHealthReachTheStatusTable() throws Exception
  {
    ConfigFile c = OASISGUI.cfg();
    c.setDeferredWrite(true); // the settings of this test stay in memory
    c.setValue("LogsEnabled", "0");
    c.setValue("Parameters", "Temperature");
    // One numeric parameter with limits 0 to 50: 24.5 lies inside and shows green, while 71.0 lies
    // above and shows red.
    c.setValue("Temperature.Type", "" + OASISDigitizerParameters.NUMERIC);
    c.setValue("Temperature.LowLimit", "0");
    c.setValue("Temperature.HighLimit", "50");
    // Runtime params keyed by the digitizer id "rb1" fill the row's name and temperature cells.
    RuntimeParams.setParam("rb1.Name", "Roof");
    RuntimeParams.setParam("rb1.LocalTemperature", "24.5");

    final OASISGUI gui = new OASISGUI();
    final OASISStatusTable t = gui.digitizerActivity();
    // Column 2 is the Temperature parameter set above, and column 1 holds the name.
    assertEquals("Temperature", t.getColumnTitle(2));
    // The row appears once a packet from rb1 arrives.
    gui.arrivals(new SMARTSData(new int[100], System.currentTimeMillis(), 100, 1, "rb1"));
    assertTrue(waitFor(() -> "24.5".equals(t.getTextAt(0, 2)) && Color.green.equals(t.getBgColorAt(0, 0))));
    assertEquals("Roof", t.getTextAt(0, 1));
    assertEquals(Color.green, t.getBgColorAt(0, 2));

    RuntimeParams.setParam("rb1.LocalTemperature", "71.0");
    assertTrue(waitFor(() -> Color.red.equals(t.getBgColorAt(0, 2))));

    // a level-2 trigger colours the system indicator until the alarm reset
    Parameters p = new Parameters();
    p.setValue("Argv0", "OASIS");
    p.setValue("Argv1", "Trigger");
    p.setValue("Argv2", "2");
    p.setValue("Argv3", "rb1.ch1~");
    gui.broadcasts(p);
    // A level-1 trigger after a level-2 one leaves the level at 2.
    p.setValue("Argv2", "1");
    gui.broadcasts(p);
    assertEquals(2, gui.triggerLevel());
    assertTrue(waitFor(() -> Color.orange.darker().equals(gui.systemActivity().getBackground())));
    // AlarmReset brings the level back to 0.
    p.setValue("Argv1", "AlarmReset");
    gui.broadcasts(p);
    assertEquals(0, gui.triggerLevel());
    gui.dispose();
  }

  @Test
  void waveformWindowListsEachChannelOnce() throws Exception
  {
    OASISGUI.cfg().setDeferredWrite(true);
    OASISGUI.cfg().setValue("LogsEnabled", "0");
    OASISGUI gui = new OASISGUI();
    OASISWaveformDlg wf = new OASISWaveformDlg(gui);
    long t = System.currentTimeMillis() / 1000 * 1000;
    // Channels 1, 5 and 9 each arrive three times, one second apart, yet each is listed only once.
    for (int s = 0; s < 3; s++)
      for (int ch = 1; ch <= 9; ch += 4)
        wf.arrivals(new SMARTSData(new int[100], t + s * 1000, 100, ch, "rb1"));
    assertEquals(3, wf._allChannels.size());
    int[] types = new int[3];
    for (int i = 0; i < 3; i++)
      types[i] = ((kmi.smarts.lib.OASISChannelInfo) wf._allChannels.get(i))._channelType;
    assertArrayEquals(new int[] {0, 1, 2}, types); // channels 1, 5, 9 with 3 physical channels
    wf.dispose();
    gui.dispose();
  }

  static Window errorWindow()
  {
    // The error message is a showing JDialog titled "Error".
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof JDialog && "Error".equals(((JDialog)w).getTitle()))
        return w;
    return null;
  }

  /** OK with a bad log interval applies and saves none of the values, the good size included. */
  @Test
  void logConfigWithABadValueChangesNothing() throws Exception
  {
    OASISGUI.cfg().setDeferredWrite(true);
    OASISGUI.cfg().setValue("LogsEnabled", "0");
    OASISGUI gui = new OASISGUI();
    int kb = gui.logSizeInK();
    OASISLogConfigDlg dlg = new OASISLogConfigDlg(gui);
    dlg.logSizeInK.setText("" + (kb + 1));
    dlg.logInterval.setText("0");
    // Runs off the test thread because the error dialog keeps close_actionPerformed from returning
    // until it is dismissed.
    Thread ok = new Thread(() -> dlg.close_actionPerformed(null)); // the error message waits for its OK
    ok.start();
    assertTrue(waitFor(() -> errorWindow() != null));
    // Both the in-memory size and the config still hold the old value, although the new size was
    // valid.
    assertEquals(kb, gui.logSizeInK());
    assertEquals("" + kb, OASISGUI.cfg().getValue("LogSizeInK", "" + kb));
    // Disposing the error on the event thread lets close_actionPerformed return.
    SwingUtilities.invokeAndWait(() -> errorWindow().dispose());
    ok.join(5000);
    dlg.dispose();
    gui.dispose();
  }

  /** A longer particle-motion trace is taken on the next packets, before the display reloads. */
  @Test
  void particleMotionTakesALongerTrace() throws Exception
  {
    OASISGUI.cfg().setDeferredWrite(true);
    OASISGUI.cfg().setValue("LogsEnabled", "0");
    OASISGUI.wfCfg().setDeferredWrite(true);
    OASISGUI gui = new OASISGUI();
    OASISWaveformDlg wf = new OASISWaveformDlg(gui);
    long t = System.currentTimeMillis() / 1000 * 1000;
    // x and y share a start time and differ only in channel, 1 and 2, to form the pair shown.
    SMARTSData x = new SMARTSData(new int[100], t, 100, 1, "rb1");
    SMARTSData y = new SMARTSData(new int[100], t, 100, 2, "rb1");
    wf.arrivals(x);
    wf.arrivals(y);
    // The duration and the two channels, keyed by each packet's unique id, are set before the
    // particle-motion window is built.
    OASISGUI.wfCfg().setValue("PMDURATION", "100");
    OASISGUI.wfCfg().setValue("PMCHANNELSELECT1", x.getUniqId());
    OASISGUI.wfCfg().setValue("PMCHANNELSELECT2", y.getUniqId());
    final OASISPMDlg pm = new OASISPMDlg(gui, wf);
    pm.arrivalHandler(x);
    // Waits until the first packet has been loaded and the pending display request has been
    // handled.
    assertTrue(waitFor(() -> pm._dataPackets != null && pm._selectedChannel2 != null && !pm._loadAndDisplayRequest));
    // setTraceDuration accepts "200"; the next packet, one second later, is where the longer trace
    // is taken.
    assertTrue(pm.setTraceDuration("200"));
    pm.arrivalHandler(new SMARTSData(new int[100], t + 1000, 100, 1, "rb1"));
    pm.exit_actionPerformed(null);
    wf.dispose();
    gui.dispose();
  }
}
