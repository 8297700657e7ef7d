package kmi.guiutil;

import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;

import kmi.tools.ConfigFile;

/**
 * Remembers a window's position and size in a file (keys X, Y, W, H). Without a saved value the
 * window gets the default size, centred on the screen.
 */
public class WinMetricsMgr
{
  private final Window _win;
  private final ConfigFile _cfg;
  private int _x, _y, _w, _h;

  public WinMetricsMgr(Window win, Dimension defaultSize, String file)
  {
    _win = win;
    _cfg = new ConfigFile(file);
    try
    {
      _cfg.read();
    }
    catch (IOException e)
    {
      // nothing saved yet: defaults
    }
    _w = Math.min(_cfg.getInt("W", defaultSize.width), GUI.SCREEN_SIZE.width);
    _h = Math.min(_cfg.getInt("H", defaultSize.height), GUI.SCREEN_SIZE.height);
    _x = clamp(_cfg.getInt("X", (GUI.SCREEN_SIZE.width - _w) / 2), GUI.SCREEN_SIZE.width - _w);
    _y = clamp(_cfg.getInt("Y", (GUI.SCREEN_SIZE.height - _h) / 2), GUI.SCREEN_SIZE.height - _h);
  }

  private static int clamp(int v, int max)
  {
    return Math.max(0, Math.min(v, max));
  }

  /** Applies the saved (or default) position and size. */
  public void setXYWH()
  {
    _win.setBounds(_x, _y, _w, _h);
  }

  /** Applies the saved (or default) position only. */
  public void setXY()
  {
    _win.setLocation(clamp(_x, GUI.SCREEN_SIZE.width - _win.getWidth()),
                     clamp(_y, GUI.SCREEN_SIZE.height - _win.getHeight()));
  }

  public int getW()
  {
    return _w;
  }

  public void saveXYWH()
  {
    save(true, true, true);
  }

  public void saveXY()
  {
    save(true, false, false);
  }

  public void saveW()
  {
    save(false, true, false);
  }

  private void save(boolean xy, boolean w, boolean h)
  {
    _cfg.setDeferredWrite(true);
    if (xy)
    {
      _cfg.setValue("X", "" + _win.getX());
      _cfg.setValue("Y", "" + _win.getY());
    }
    if (w)
      _cfg.setValue("W", "" + _win.getWidth());
    if (h)
      _cfg.setValue("H", "" + _win.getHeight());
    _cfg.setDeferredWrite(false);
  }
}
