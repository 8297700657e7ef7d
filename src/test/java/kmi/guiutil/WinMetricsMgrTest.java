package kmi.guiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (run under xvfb-run): it places a real window. */
class WinMetricsMgrTest
{
  @TempDir
  Path dir;

  /** Saved bounds come back on the next open; saving only x, y and w keeps the stored height. */
  @Test
  void savedBoundsAreRestored()
  {
    String file = new File(dir.toFile(), "WinMetrics.cfg").getPath();
    JFrame w = new JFrame();
    try
    {
      WinMetricsMgr first = new WinMetricsMgr(w, new Dimension(300, 200), file);
      first.setXYWH();
      assertEquals(new Rectangle((GUI.SCREEN_SIZE.width - 300) / 2, (GUI.SCREEN_SIZE.height - 200) / 2, 300, 200),
                   w.getBounds());
      w.setBounds(10, 20, 330, 240);
      first.saveXYWH();

      w.setBounds(0, 0, 100, 100);
      new WinMetricsMgr(w, new Dimension(300, 200), file).setXYWH();
      assertEquals(new Rectangle(10, 20, 330, 240), w.getBounds());

      w.setBounds(30, 40, 350, 90);
      WinMetricsMgr second = new WinMetricsMgr(w, new Dimension(300, 200), file);
      second.saveXY();
      second.saveW();
      WinMetricsMgr third = new WinMetricsMgr(w, new Dimension(300, 200), file);
      third.setXYWH();
      assertEquals(new Rectangle(30, 40, 350, 240), w.getBounds());
      assertEquals(350, third.getW());
    }
    finally
    {
      w.dispose();
    }
  }
}
