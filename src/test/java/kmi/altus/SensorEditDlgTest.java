/*
 * Drives the sensor dialog through its real Swing windows. Each test starts from an event file
 * that readFile writes and loads through the From File button, then clicks buttons and fills
 * parameter fields found by searching every showing window. click, choose and type post their work
 * to the event thread, while the test thread polls with short sleeps until windows, fields or
 * results appear. close shuts the dialog and deletes ParamEditorWinMetrics.cfg from the working
 * directory unless it was there before the test.
 */
package kmi.altus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import kmi.parameditor.ParamWidget;

/**
 * Needs a display (run under xvfb-run): the sensor dialog, its file choosers and the parameter
 * editor are driven as a user would, by their buttons.
 */
class SensorEditDlgTest
{
  /**
   * JUnit gives each test a fresh temporary directory, and both the input and the output event
   * file are kept there.
   */
  @TempDir
  Path dir;
  File in;
  SensorEditDlg dlg;
  File metrics = new File("ParamEditorWinMetrics.cfg");
  /**
   * Each test runs on a new instance, so this records whether the metrics file existed just before
   * that test; close deletes it only when it did not.
   */
  boolean hadMetrics = metrics.exists();

  /** A two-channel event, gain 1, and the dialog with its parameters read from it. */
  @BeforeEach
  void readFile() throws Exception
  {
    GenericEvent g = new GenericEvent();
    g.create("STA", 2, 100, 150);
    // Sample i of channel ch is (ch + 1) * 1000 * (i % 7 - 3), a repeating ramp from -3000 to 3000
    // on channel 0 and twice that on channel 1; for example channel 1, i = 7 gives 2000 * -3 =
    // -6000.
    int[][] counts = new int[2][300];
    for (int ch = 0; ch < 2; ch++)
    {
      g.setFullScale(ch, 2.5);
      g.setParam(16, ch, 1);
      for (int i = 0; i < 300; i++)
        counts[ch][i] = (ch + 1) * 1000 * (i % 7 - 3);
    }
    g.setTimeSeries(counts, 1765929600000L);
    in = new File(dir.toFile(), "in.evt");
    g.saveToFile(in.getPath());
    dlg = new SensorEditDlg(null, null, false);
    // setVisible runs on the event thread, and invokeAndWait returns only after that call has, so
    // the button search below finds a showing dialog.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        dlg.pack();
        dlg.setVisible(true);
      }
    });
    click("From File");
    choose(in);
    // Loading is over once the dialog holds an event; this loop has no limit of its own.
    while (dlg._evt == null)
      Thread.sleep(50);
  }

  @AfterEach
  void close() throws Exception
  {
    click("Close");
    if (!hadMetrics)
      metrics.delete();
  }

  /** An edited sensitivity goes to the file written; the rest of the file stays as read. */
  @Test
  @Timeout(60)
  void editedSensitivityIsWrittenToFile() throws Exception
  {
    click("Sensor Params");
    // The widget is found by its key in the parameter editor, and only this one field is changed.
    type("CHAN_SENSITIVITY.1", "1.25");
    click("Ok");
    click("To File");
    File out = new File(dir.toFile(), "out.evt");
    choose(out);
    // Both conditions are polled: the output file must exist and the dialog's changeStatus text
    // must be empty before the file is read back.
    while (!out.exists() || dlg.changeStatus.getText().length() > 0)
      Thread.sleep(50);

    GenericEvent a = new GenericEvent(), b = new GenericEvent();
    a.loadFromFile(in.getPath());
    b.loadFromFile(out.getPath());
    // The samples are read from the written file as well, and that read must succeed before scan
    // count and data are checked.
    assertTrue(b.readTimeSeriesFromFile(out.getPath(), new StringBuffer()));
    assertEquals(1.25, b.getSensitivity(1));
    // Channel 0's sensitivity was never set in readFile, so it must still be 0.0.
    assertEquals(0.0, b.getSensitivity(0));
    byte[] ha = a.getHeader(), hb = b.getHeader();
    int changed = 0;
    for (int i = 0; i < ha.length; i++)
      if (ha[i] != hb[i])
        changed++;
    assertTrue(changed > 0 && changed <= 4);
    assertEquals(300, b.getScanCount());
    // Sample 7 of channel 1 is 2 * 1000 * (7 % 7 - 3) = -6000 counts; the expected value is that
    // count times 1000 divided by 8388608 / 2.5, within 1e-9.
    assertEquals(-6000 * 1000.0 / (8388608 / 2.5), b.getEvtData(1, 7), 1e-9);
  }

  /** Values outside intLimits/doubleLimits are refused with a warning and put back. */
  @Test
  @Timeout(60)
  void valuesOutsideTheLimitsAreRefused() throws Exception
  {
    click("Sensor Params");
    // Each row holds a widget key, a value outside that widget's limits, and the text the field
    // must show after the value is refused.
    String[][] bad = { {"CHAN_SENSITIVITY.0", "5000.5", "0.000"}, {"CHAN_GAIN.1", "1001", "1"},
      {"CHAN_DAMPING.0", "0.12345", "0.0000"} };
    for (int i = 0; i < bad.length; i++)
    {
      type(bad[i][0], bad[i][1]);
      click("Ok");
      // Waiting for the warning shows the value was refused; its window is disposed on the event
      // thread so the editor can go on.
      final JOptionPane warning = (JOptionPane)waitFor(JOptionPane.class, null);
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          SwingUtilities.getWindowAncestor(warning).dispose();
        }
      });
      final JTextField f = field(bad[i][0]);
      final String[] text = new String[1];
      // read on the event thread, after the editor has put the value back
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          text[0] = f.getText();
        }
      });
      assertEquals(bad[i][2], text[0]);
    }
    // Cancel must leave the event as loaded: sensitivity 0 on channel 0 and parameter 16 of
    // channel 1 still 1.
    click("Cancel");
    assertEquals(0.0, dlg._evt.getSensitivity(0));
    assertEquals(1.0, dlg._evt.getParam(16, 1));
  }

  /** Clicks the showing button of that text, as the user would (the click may open a modal dialog). */
  static void click(String text) throws Exception
  {
    final AbstractButton b = (AbstractButton)waitFor(AbstractButton.class, text);
    // invokeLater rather than invokeAndWait, because doClick does not return while a modal dialog
    // it opens stays up, which would hang this thread; the 300 ms sleep gives any new window time
    // to show.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        b.doClick();
      }
    });
    Thread.sleep(300);
  }

  static void choose(final File f) throws Exception
  {
    // approveSelection closes the chooser as if the user had picked f, so the code that opened it
    // goes on with that file.
    final JFileChooser fc = (JFileChooser)waitFor(JFileChooser.class, null);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        fc.setSelectedFile(f);
        fc.approveSelection();
      }
    });
  }

  static JTextField field(String key) throws Exception
  {
    Component[] found = new Component[1];
    // Polls every 50 ms until a showing ParamWidget with that key appears, then returns its
    // editing component, which must be a JTextField.
    while ((found[0] = findIn(ParamWidget.class, key)) == null)
      Thread.sleep(50);
    return (JTextField)((ParamWidget)found[0]).getComponent();
  }

  static void type(String key, final String value) throws Exception
  {
    final JTextField f = field(key);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        f.setText(value);
      }
    });
  }

  static Component waitFor(Class type, String text) throws Exception
  {
    Component c;
    // Polls without a limit of its own; inside a test method, the @Timeout is what ends a wait for
    // a window that never shows.
    while ((c = findIn(type, text)) == null)
      Thread.sleep(50);
    return c;
  }

  /** A showing component of the class with that button text or widget key, if given. */
  static Component findIn(Class type, String text)
  {
    // Every window is searched in getWindows order and the first match is returned; a hidden
    // window is skipped with all its children.
    Window[] w = Window.getWindows();
    for (int i = 0; i < w.length; i++)
    {
      Component c = w[i].isShowing() ? find(w[i], type, text) : null;
      if (c != null)
        return c;
    }
    return null;
  }

  static Component find(Component c, Class type, String text)
  {
    // With text given, a ParamWidget matches on its key and any other component on its button
    // text, so text may be given only with AbstractButton or ParamWidget types; with null text the
    // first showing instance found depth first wins.
    if (type.isInstance(c) && c.isShowing() && (text == null
        || text.equals(c instanceof ParamWidget ? ((ParamWidget)c).getKey() : ((AbstractButton)c).getText())))
      return c;
    if (c instanceof Container)
    {
      Component[] kids = ((Container)c).getComponents();
      for (int i = 0; i < kids.length; i++)
      {
        Component f = find(kids[i], type, text);
        if (f != null)
          return f;
      }
    }
    return null;
  }
}
