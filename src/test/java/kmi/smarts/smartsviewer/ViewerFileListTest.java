/*
 * Tests the download path of SMARTSViewerContainer over loopback. The first test serves a
 * temporary folder through FileServiceStandIn, waits for the container's file list, clicks View
 * and checks that the opened frame shows as many graphs and points as GenericEvent reads from the
 * same EVT file. The second test runs a RemoteDownloadWorker against a one-shot server thread that
 * splits the response header across two writes, and checks that the saved file holds only the
 * body. Component searches reuse FileViewerFrameTest.find.
 */
package kmi.smarts.smartsviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.altus.GenericEvent;
import kmi.guiutil.KGraphicPanel;

/**
 * The viewer container against the file service stand-in on loopback: the file list (3-field
 * lines are files, "obe" lines are not listed), then View downloads the selected file and opens
 * it. Needs a display (xvfb-run).
 */
class ViewerFileListTest
{
  @TempDir
  Path dir;

  @Test
  void listDownloadAndView() throws Exception
  {
    // A real EVT sample and a text file are to be listed; the .obe file is not.
    Files.copy(java.nio.file.Paths.get("stations/evt/EV000001.EVT"), dir.resolve("EV000001.EVT"));
    FileWriter w = new FileWriter(dir.resolve("Multi.txt").toFile());
    w.write("1\t2\n3\t4\n");
    w.close();
    Files.write(dir.resolve("site.obe"), new byte[] { 1 });
    FileServiceStandIn fs = new FileServiceStandIn(0, dir.toFile());
    fs.start();
    try
    {
      final SMARTSViewerContainer c = new SMARTSViewerContainer("127.0.0.1", "" + fs.getPort(), "false");
      c.init();
      c.connect();
      JList list = (JList)FileViewerFrameTest.find(c, JList.class).get(0);
      // The list fills in after connect returns: up to 100 polls, 50 ms apart, for both entries.
      for (int i = 0; i < 100 && list.getModel().getSize() < 2; i++)
        Thread.sleep(50);
      ListModel m = list.getModel();
      assertEquals(2, m.getSize());
      // Only the two data files, in this order; site.obe is not listed.
      assertEquals("[EV000001.EVT, Multi.txt]", "[" + m.getElementAt(0) + ", " + m.getElementAt(1) + "]");

      list.setSelectedIndex(0);
      // The View button is found by its label among all buttons.
      final JButton view = (JButton)FileViewerFrameTest.find(c, JButton.class).stream()
        .filter(b -> "View".equals(((JButton)b).getText())).findFirst().get();
      SwingUtilities.invokeAndWait(() -> view.doClick());
      // The frame opens after the download ends, so the test polls for up to 200 rounds of 50 ms.
      FileViewerFrame shown = null;
      for (int i = 0; i < 200 && shown == null; i++)
      {
        for (Frame f : Frame.getFrames())
          if (f instanceof FileViewerFrame && f.isShowing())
            shown = (FileViewerFrame)f;
        Thread.sleep(50);
      }
      List<Component> graphs = FileViewerFrameTest.find(shown.getContentPane(), KGraphicPanel.class);
      // Expected counts come from reading the original file with GenericEvent, so the check does
      // not depend on the file's contents.
      GenericEvent evt = new GenericEvent();
      String orig = dir.resolve("EV000001.EVT").toString();
      evt.loadFromFile(orig);
      evt.readTimeSeriesFromFile(orig, new StringBuffer());
      assertEquals(evt.getUsedChannels(), graphs.size());
      // The first graph has one point per scan.
      assertEquals(evt.getScanCount(), FileViewerFrameTest.shown(graphs.get(0)).length);
      shown.dispatchEvent(new java.awt.event.WindowEvent(shown, java.awt.event.WindowEvent.WINDOW_CLOSING));
      c.cleanup();
    }
    finally
    {
      fs.quit();
    }
  }

  /** A response whose header comes in two pieces: only the body lands in the downloaded file. */
  @Test
  void headerSplitAcrossReadsIsSkipped() throws Exception
  {
    final String text = "1\t2\n3\t4\n";
    final ServerSocket s = new ServerSocket(0);
    Thread service = new Thread()
    {
      public void run()
      {
        try (Socket c = s.accept())
        {
          // Consumes only the request line.
          new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
          OutputStream out = c.getOutputStream();
          // The status line goes out alone; 300 ms later the Content-Length header, the blank line
          // and the body follow in one write, so the end of the header arrives in a later read
          // than its start.
          out.write("HTTP/1.0 200 OK\r\n".getBytes());
          out.flush();
          Thread.sleep(300);
          out.write(("Content-Length: " + text.length() + "\r\n\r\n" + text).getBytes());
          out.flush();
        }
        catch (Exception e)
        {
        }
      }
    };
    service.start();
    SMARTSViewerContainer c = new SMARTSViewerContainer("127.0.0.1", "" + s.getLocalPort(), "false");
    c.init();
    // The worker writes the download into this local path.
    File local = Files.createFile(dir.resolve("Multi.txt")).toFile();
    // Remote names and local paths are parallel arrays, one entry each here.
    Thread download = new SMARTSViewerContainer.RemoteDownloadWorker(c, "127.0.0.1", s.getLocalPort(),
      new String[] { "Multi.txt" }, new String[] { local.getPath() });
    download.start();
    // The server thread is joined first, then the worker, with a 10 s bound.
    service.join();
    s.close();
    download.join(10000);
    try
    {
      assertEquals(text, new String(Files.readAllBytes(local.toPath())));
    }
    finally
    {
      // Disposes any viewer frame that the download opened, so no window stays open after the
      // test.
      for (Frame f : Frame.getFrames())
        if (f instanceof FileViewerFrame)
          f.dispose();
    }
  }
}
