/*
 * Opens FileViewerFrame on files written by the test and counts the KGraphicPanel graphs in its
 * Swing tree, comparing each graph's first data set with the samples written. One test uses an EVT
 * file made by GenericEvent; the other uses an ASCII column file that is read again after settings
 * change in the ASCII dialog, which is driven on the event thread. ViewerFileListTest also uses
 * find and shown.
 */
package kmi.smarts.smartsviewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.altus.GenericEvent;
import kmi.guiutil.KGraphicPanel;

/** Needs a display (xvfb-run). */
class FileViewerFrameTest
{
  @TempDir
  Path dir;

  /**
   * Depth-first walk: a match is added and still searched, since containers can hold matches;
   * results follow getComponents order, which the tests rely on to pair graphs with channels.
   */
  static void collect(Container c, Class<?> type, List<Component> out)
  {
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k))
        out.add(k);
      if (k instanceof Container)
        collect((Container)k, type, out);
    }
  }

  static List<Component> find(Container c, Class<?> type)
  {
    List<Component> out = new ArrayList<Component>();
    collect(c, type, out);
    return out;
  }

  static double[] shown(Component graph)
  {
    // Values of data set 0, the plotted trace.
    return ((KGraphicPanel)graph).dataSet(0).values();
  }

  /** An EVT written by GenericEvent shows one graph per channel with its counts. */
  @Test
  void evtChannelsAndSamples() throws Exception
  {
    GenericEvent evt = new GenericEvent();
    evt.create("STA01", 3, 100, 1);
    // One row per channel: counts[ch] holds that channel's three samples.
    int[][] counts = { { 1, -2, 300 }, { 40, 50, -60 }, { 7000, 0, -7 } };
    for (int ch = 0; ch < 3; ch++)
      evt.setFullScale(ch, 2.5);
    evt.setTimeSeries(counts, 1300000000000L);
    String f = dir.resolve("EV000001.EVT").toString();
    evt.saveToFile(f);

    // Takes display names and paths; here both are the same file.
    FileViewerFrame v = new FileViewerFrame(new String[] { f }, new String[] { f });
    assertTrue(v.openSuccess());
    List<Component> graphs = find(v.getContentPane(), KGraphicPanel.class);
    assertEquals(3, graphs.size());
    for (int ch = 0; ch < 3; ch++)
      assertArrayEquals(new double[] { counts[ch][0], counts[ch][1], counts[ch][2] }, shown(graphs.get(ch)), 1e-6);
    v.dispose();
    // Disposing the frame leaves the EVT file in place.
    assertTrue(new File(f).exists());
  }

  /**
   * An ASCII column file as MultiChTextSampleArchiver writes it with TimeColumn: at first every
   * column is a channel; after the ASCII dialog (skip the time column, 2 channels) the file is read
   * again. Closing deletes the temporary file.
   */
  @Test
  void asciiColumnsThroughTheDialog() throws Exception
  {
    File f = dir.resolve("RFv_1.tmp").toFile();
    FileWriter w = new FileWriter(f);
    w.write("1300000000.000\t10\t-20\t30\n1300000000.010\t11\t-21\t31\n");
    w.close();

    // The display name differs from the path; the path is the file that is deleted on close, as
    // checked at the end.
    final FileViewerFrame v = new FileViewerFrame(new String[] { "data/Multi.txt" }, new String[] { f.getPath() });
    // Before any settings, each of the four tab-separated columns, the time column included, is a
    // graph.
    assertEquals(4, find(v.getContentPane(), KGraphicPanel.class).size());

    final JMenuItem ascii = (JMenuItem)v.getJMenuBar().getMenu(1).getMenuComponent(1);
    // invokeLater leaves this thread free to poll for the dialog while the click runs on the event
    // thread.
    SwingUtilities.invokeLater(new Runnable() { public void run() { ascii.doClick(); } });
    FileViewerASCIIDlg dlg = null;
    // Up to 100 polls, 50 ms apart, for a showing dialog.
    for (int i = 0; i < 100 && dlg == null; i++)
    {
      for (Window win : Window.getWindows())
        if (win instanceof FileViewerASCIIDlg && win.isShowing())
          dlg = (FileViewerASCIIDlg)win;
      Thread.sleep(50);
    }
    final FileViewerASCIIDlg d = dlg;
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      d.skipTimeChannel.setSelected(true);
      d.channelCount.setText("2");
      d.closeButton.doClick();
    } });
    // This empty task returns only after the events queued ahead of it, those from the close
    // included, have run.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

    List<Component> graphs = find(v.getContentPane(), KGraphicPanel.class);
    // With the time column skipped and 2 channels, the graphs hold columns two and three, each
    // with both rows.
    assertEquals(2, graphs.size());
    assertArrayEquals(new double[] { 10, 11 }, shown(graphs.get(0)), 1e-9);
    assertArrayEquals(new double[] { -20, -21 }, shown(graphs.get(1)), 1e-9);

    // Closes the frame as a user would; the temporary file must be gone afterwards.
    v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING));
    assertFalse(f.exists());
  }
}
