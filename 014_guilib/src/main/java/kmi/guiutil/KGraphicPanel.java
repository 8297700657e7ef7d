package kmi.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

import javax.swing.JPanel;

import kmi.tools.Callback;
import kmi.tools.DataSet;

/**
 * Plots one or more data series: in time-series mode the primary set of a series against the
 * sample index (with a line per second when the sample rate is known), in alternate (XY) mode its
 * X ("frequency") set against its Y ("alternate") set. Axes are linear or log10; on a log axis the
 * limits are widened to whole decades plus the decade margin. Y values are shown multiplied by the
 * Y axis factor, so limits and data stay in counts. The background is the plot background, the
 * foreground the axis colour. Setters may be called from any thread.
 */
public class KGraphicPanel extends JPanel
{
  private static final Color[] SERIES_COLORS = { Color.green, Color.blue, Color.yellow, Color.red, Color.cyan };
  private static final Dimension DEFAULT_SIZE = new Dimension(400, 300);
  private static final int PERIOD = 1;

  private int _nSeries = 1;
  private DataSet[] _data = new DataSet[1];
  private DataSet[] _xData = new DataSet[1];
  private DataSet[] _yData = new DataSet[1];
  private Color[] _colors = new Color[1];
  private int[] _circles = new int[1];

  private boolean _alternate = false, _periods = false, _logX = false, _logY = false;
  private boolean _axes = true, _grid = false, _dac = false, _zoom = false, _mouseEdit = false;
  private double _left = 0, _top = 0, _right = 0, _bottom = 0;
  private int _decadeMargin = 0;
  private double _yMult = 1.0;
  private int _yDecimals = 0;
  private double _sps = 0;
  private Font _labelFont = new Font("Dialog", Font.PLAIN, 10), _superFont = new Font("Dialog", Font.PLAIN, 8);
  /** Tick label colour; null = the foreground. */
  private Color _labelColor = null, _minorColor = Color.lightGray;
  private String[] _titles = new String[3];
  private Font[] _titleFonts = new Font[3];
  private Color[] _titleColors = new Color[3];
  private static final int LEFT = 0, BOTTOM = 1, TOP = 2;

  private final Vector _marks = new Vector();
  private double[] _zoomRange = null;
  private int _dragStart = -1;
  private Callback _clickCallback = null, _keyCallback = null;

  /** Plot area and axis ranges (axis units: log10 on a log axis; Y in displayed units). */
  private Rectangle _plot = new Rectangle();
  private double[] _ax = { 0, 1 }, _ay = { 0, 1 };

  public KGraphicPanel()
  {
    MouseAdapter mouse = new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        _dragStart = e.getX();
        if (_clickCallback != null)
          _clickCallback.invoke(KGraphicPanel.this, e);
      }

      public void mouseReleased(MouseEvent e)
      {
        zoomTo(_dragStart, e.getX());
      }
    };
    addMouseListener(mouse);
    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (_keyCallback != null)
          _keyCallback.invoke(KGraphicPanel.this, e);
      }
    });
  }

  // ------------------------------------------------------------------ data

  public synchronized void numberOfSeries(int n)
  {
    _nSeries = n;
    _data = grow(_data, n);
    _xData = grow(_xData, n);
    _yData = grow(_yData, n);
    Color[] c = new Color[n];
    System.arraycopy(_colors, 0, c, 0, Math.min(n, _colors.length));
    _colors = c;
    int[] r = new int[n];
    System.arraycopy(_circles, 0, r, 0, Math.min(n, _circles.length));
    _circles = r;
  }

  private static DataSet[] grow(DataSet[] a, int n)
  {
    DataSet[] b = new DataSet[n];
    System.arraycopy(a, 0, b, 0, Math.min(n, a.length));
    return b;
  }

  public synchronized void setDataSet(int s, DataSet d)
  {
    _data[s] = d;
  }

  public synchronized DataSet dataSet(int s)
  {
    return _data[s];
  }

  public synchronized void setFrequencyDataSet(int s, DataSet x)
  {
    _xData[s] = x;
  }

  /** The X set of series s; kind 1 gives its reciprocal (periods), 1/0 being infinite. */
  public synchronized DataSet frequencyDataSet(int kind, int s)
  {
    DataSet x = _xData[s];
    if (kind != PERIOD || x == null)
      return x;
    double[] p = new double[x.points()];
    for (int i = 0; i < p.length; i++)
      p[i] = 1.0 / x.valueAt(i);
    return new DataSet(p);
  }

  public synchronized void setAlternateDataSet(int s, DataSet y)
  {
    _yData[s] = y;
  }

  /** The Y set of series s; the kind (frequency or period) does not change it. */
  public synchronized DataSet alternateDataSet(int kind, int s)
  {
    return _yData[s];
  }

  /** true: XY mode, point i of a series = (X set value i, Y set value i). */
  public synchronized void setAlternate(boolean xy)
  {
    _alternate = xy;
  }

  /** true: the X axis shows periods (1/x) instead of frequencies. */
  public synchronized void setSpectraInPeriods(boolean periods)
  {
    _periods = periods;
  }

  public synchronized void setDataColor(int s, Color c)
  {
    _colors[s] = c;
  }

  /** radius > 0 draws a circle of that many pixels around each point of series s. */
  public synchronized void setCircleMode(int s, int radius)
  {
    _circles[s] = radius;
  }

  // ------------------------------------------------------------------ scaling

  /** Data window in data units; top == bottom means Y from the data. */
  public synchronized void setLinearDataLimits(double left, double top, double right, double bottom)
  {
    _left = left;
    _top = top;
    _right = right;
    _bottom = bottom;
    _zoomRange = null;
  }

  /** Y range symmetric about 0: the peak of series 0, at least minCounts. */
  public synchronized void autoScaleLinearY(int minCounts)
  {
    double peak = _data[0] == null ? 0 : _data[0].absPeak();
    _top = Math.max(peak, minCounts);
    _bottom = -_top;
  }

  /** Pixels per X data unit at the current size and limits. */
  public synchronized double getLinearXScaling()
  {
    layoutPlot();
    return _plot.width / Math.abs(_ax[1] - _ax[0]);
  }

  /** Pixels per Y data unit at the current size and limits. */
  public synchronized double getLinearYScaling()
  {
    layoutPlot();
    return _plot.height / Math.abs(_ay[1] - _ay[0]) * Math.abs(_yMult);
  }

  public synchronized void setLogLin(boolean logX, boolean logY)
  {
    _logX = logX;
    _logY = logY;
  }

  public synchronized void setDecadeMargin(int decades)
  {
    _decadeMargin = decades;
  }

  /** Y labels show value * mult with the given decimals. */
  public synchronized void setYAxisFormat(double mult, int decimals)
  {
    _yMult = mult;
    _yDecimals = decimals;
  }

  /** Samples per second: time lines and X labels in seconds in time-series mode; 0 = none. */
  public synchronized void setSps(double sps)
  {
    _sps = sps;
  }

  public synchronized void setAxes(boolean axes)
  {
    _axes = axes;
  }

  public synchronized void setGridMode(boolean grid)
  {
    _grid = grid;
  }

  /** true draws time series as steps, each sample held until the next, as a DAC puts it out. */
  public synchronized void setDacMode(boolean dac)
  {
    _dac = dac;
  }

  public synchronized void setAxisLegends(Font label, Font superscript, Color labelColor, Color minorColor)
  {
    _labelFont = label;
    _superFont = superscript;
    _labelColor = labelColor;
    _minorColor = minorColor;
  }

  public synchronized void setLeftTitle(String s, Font f, Color c)
  {
    setTitle(LEFT, s, f, c);
  }

  public synchronized void setBottomTitle(String s, Font f, Color c)
  {
    setTitle(BOTTOM, s, f, c);
  }

  public synchronized void setTopTitle(String s, Font f, Color c)
  {
    setTitle(TOP, s, f, c);
  }

  private void setTitle(int where, String s, Font f, Color c)
  {
    _titles[where] = s;
    _titleFonts[where] = f;
    _titleColors[where] = c;
  }

  // ------------------------------------------------------------------ mouse

  /** true: dragging across the plot shows only the dragged X span; a click shows all again. */
  public synchronized void setZoom(boolean zoom)
  {
    _zoom = zoom;
    _zoomRange = null;
  }

  private synchronized void zoomTo(int fromPx, int toPx)
  {
    if (!_zoom)
      return;
    if (Math.abs(toPx - fromPx) < 5)
      _zoomRange = null;
    else
      _zoomRange = new double[] { axisCoord(Math.min(fromPx, toPx)), axisCoord(Math.max(fromPx, toPx)) };
    repaint();
  }

  /** Marking on; off removes the marks. */
  public synchronized void setMouseEdit(boolean edit)
  {
    _mouseEdit = edit;
    if (!edit)
      _marks.removeAllElements();
    repaint();
  }

  /** Marks pixel column x with a cursor and its value; add keeps the earlier marks. */
  public synchronized void mouseEditClick(int x, int y, boolean add)
  {
    if (!_mouseEdit)
      return;
    if (!add)
      _marks.removeAllElements();
    double a = axisCoord(x);
    _marks.addElement(Double.valueOf(_logX ? Math.pow(10, a) : a));
    repaint();
  }

  public synchronized void setMouseClickCallback(Callback cb)
  {
    _clickCallback = cb;
  }

  public synchronized void setKeyPressCallback(Callback cb)
  {
    _keyCallback = cb;
  }

  // ------------------------------------------------------------------ mapping

  private double x(int s, int i)
  {
    if (!_alternate)
      return i;
    double v = _xData[s].valueAt(i);
    return _periods ? 1.0 / v : v;
  }

  private double y(int s, int i)
  {
    return _alternate ? _yData[s].valueAt(i) : _data[s].valueAt(i);
  }

  private int points(int s)
  {
    if (!_alternate)
      return _data[s] == null ? 0 : _data[s].points();
    return _xData[s] == null || _yData[s] == null ? 0 : Math.min(_xData[s].points(), _yData[s].points());
  }

  /** {min, max} of the finite X (or Y) values of all series; only those above 0 when positive. */
  private double[] extent(boolean xAxis, boolean positive)
  {
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (int s = 0; s < _nSeries; s++)
      for (int i = 0, n = points(s); i < n; i++)
      {
        double v = xAxis ? x(s, i) : y(s, i);
        if (!Double.isInfinite(v) && !Double.isNaN(v) && (!positive || v > 0))
        {
          min = Math.min(min, v);
          max = Math.max(max, v);
        }
      }
    return min > max ? new double[] { 0, 1 } : new double[] { min, max };
  }

  /** Axis range from limits a..b: log10 widened to whole decades plus the margin when log. */
  private double[] axisRange(double a, double b, boolean log)
  {
    if (!log)
      return a == b ? new double[] { a - 1, b + 1 } : new double[] { a, b };
    double hi = Math.ceil(Math.log10(Math.max(a, b))) + _decadeMargin;
    double lo = Math.floor(Math.log10(Math.min(a, b))) - _decadeMargin;
    if (Double.isNaN(hi) || Double.isInfinite(hi))
      hi = 1;
    if (Double.isNaN(lo) || Double.isInfinite(lo) || lo >= hi)
      lo = hi - 1;
    return a <= b ? new double[] { lo, hi } : new double[] { hi, lo };
  }

  private static boolean finite(double v)
  {
    return !Double.isNaN(v) && !Double.isInfinite(v);
  }

  /** Works out the plot rectangle and the axis ranges for the present size, limits and titles. */
  private void layoutPlot()
  {
    double left = _left, right = _right;
    if (!finite(left) || !finite(right) || left == right)
    {
      double[] e = extent(true, false);
      left = finite(left) && left != right ? left : e[0];
      right = finite(right) && _left != _right ? right : e[1];
    }
    double top = _top, bottom = _bottom;
    if (top == bottom || !finite(top) || !finite(bottom))
    {
      double[] e = extent(false, false);
      bottom = e[0];
      top = e[1];
    }
    // A log axis starts at the smallest value above 0 that it can show (e.g. past an FFT's 0 Hz).
    if (_logX && Math.min(left, right) <= 0)
    {
      if (left <= right)
        left = extent(true, true)[0];
      else
        right = extent(true, true)[0];
    }
    if (_logY && bottom <= 0)
      bottom = extent(false, true)[0];
    _ax = _zoomRange != null ? _zoomRange : axisRange(left, right, _logX);
    _ay = axisRange(bottom * _yMult, top * _yMult, _logY);

    Dimension size = getWidth() > 0 && getHeight() > 0 ? getSize() : DEFAULT_SIZE;
    Insets in = getInsets();
    FontMetrics fm = getFontMetrics(_labelFont);
    int l = in.left + 4, r = in.right + 4, t = in.top + 4, b = in.bottom + 4;
    if (_axes)
    {
      String widest = _logY ? "10-00" : format(Math.abs(_ay[0]) > Math.abs(_ay[1]) ? _ay[0] : _ay[1], false);
      l += fm.stringWidth(widest) + fm.stringWidth("00");
      b += fm.getHeight() + (_logX ? fm.getAscent() / 2 : 0);
      r += fm.stringWidth("0000") / 2;
      t += fm.getAscent() / 2;
    }
    if (_titles[LEFT] != null)
      l += getFontMetrics(_titleFonts[LEFT]).getHeight();
    if (_titles[BOTTOM] != null)
      b += getFontMetrics(_titleFonts[BOTTOM]).getHeight();
    if (_titles[TOP] != null)
      t += getFontMetrics(_titleFonts[TOP]).getHeight();
    _plot = new Rectangle(l, t, Math.max(1, size.width - l - r), Math.max(1, size.height - t - b));
  }

  /** Pixel column of X data value v (NaN for a value a log axis cannot show). */
  double xPixel(double v)
  {
    double a = _logX ? Math.log10(v) : v;
    return _plot.x + (a - _ax[0]) / (_ax[1] - _ax[0]) * _plot.width;
  }

  /** Pixel row of Y data value v (in counts: shown as v * mult). */
  double yPixel(double v)
  {
    double a = _logY ? Math.log10(v * _yMult) : v * _yMult;
    return _plot.y + _plot.height - (a - _ay[0]) / (_ay[1] - _ay[0]) * _plot.height;
  }

  /** X axis coordinate (log10 of the value on a log axis) of pixel column px. */
  private double axisCoord(int px)
  {
    layoutPlot();
    return _ax[0] + (px - _plot.x) * (_ax[1] - _ax[0]) / _plot.width;
  }

  // ------------------------------------------------------------------ painting

  protected synchronized void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    layoutPlot();
    Graphics2D g2 = (Graphics2D)g;
    drawXAxis(g2);
    drawYAxis(g2);
    if (_axes)
    {
      g2.setColor(getForeground());
      g2.drawRect(_plot.x, _plot.y, _plot.width, _plot.height);
    }
    drawTitles(g2);
    Graphics2D clip = (Graphics2D)g2.create(_plot.x, _plot.y, _plot.width + 1, _plot.height + 1);
    clip.translate(-_plot.x, -_plot.y);
    for (int s = 0; s < _nSeries; s++)
      drawSeries(clip, s);
    drawMarks(clip);
    clip.dispose();
  }

  private void drawSeries(Graphics2D g, int s)
  {
    int n = points(s);
    g.setColor(_colors[s] != null ? _colors[s] : SERIES_COLORS[s % SERIES_COLORS.length]);
    int[] xs = new int[2 * n], ys = new int[2 * n];
    int k = 0;
    for (int i = 0; i < n; i++)
    {
      double px = xPixel(x(s, i)), py = yPixel(y(s, i));
      if (!finite(px) || !finite(py))
      {
        g.drawPolyline(xs, ys, k);
        k = 0;
        continue;
      }
      if (_dac && !_alternate && k > 0)
      {
        xs[k] = (int)Math.round(px);
        ys[k] = ys[k - 1];
        k++;
      }
      xs[k] = (int)Math.round(px);
      ys[k] = (int)Math.round(py);
      if (_circles[s] > 0)
        g.drawOval(xs[k] - _circles[s], ys[k] - _circles[s], 2 * _circles[s], 2 * _circles[s]);
      k++;
    }
    if (k == 1)
      g.fillRect(xs[0] - 1, ys[0] - 1, 3, 3);
    g.drawPolyline(xs, ys, k);
  }

  private void drawMarks(Graphics2D g)
  {
    g.setFont(_labelFont);
    for (int m = 0; m < _marks.size(); m++)
    {
      double v = ((Double)_marks.elementAt(m)).doubleValue();
      int px = (int)Math.round(xPixel(v));
      g.setColor(Color.red);
      g.drawLine(px, _plot.y, px, _plot.y + _plot.height);
      String text = _alternate || _sps <= 0 ? format(v, true) : format(v / _sps, true) + " s";
      int i = (int)Math.round(v);
      if (!_alternate && _data[0] != null && i >= 0 && i < _data[0].points())
        text += "  " + format(_data[0].valueAt(i) * _yMult, false);
      g.drawString(text, px + 3, _plot.y + g.getFontMetrics().getAscent() + 2);
    }
  }

  private void drawXAxis(Graphics2D g)
  {
    if (_logX)
    {
      drawDecades(g, true);
      return;
    }
    boolean seconds = !_alternate && _sps > 0;
    double scale = seconds ? _sps : 1.0;
    double step = tickStep(Math.abs(_ax[1] - _ax[0]) / scale, Math.max(2, _plot.width / 70)) * scale;
    double lo = Math.min(_ax[0], _ax[1]), hi = Math.max(_ax[0], _ax[1]);
    for (double v = Math.ceil(lo / step) * step; v <= hi; v += step)
    {
      int px = (int)Math.round(xPixel(v));
      if (_grid || seconds)
        gridLine(g, px, _plot.y, px, _plot.y + _plot.height);
      if (_axes)
        label(g, format(v / scale, true), null, px, _plot.y + _plot.height, true);
    }
  }

  private void drawYAxis(Graphics2D g)
  {
    if (_logY)
    {
      drawDecades(g, false);
      return;
    }
    double step = tickStep(Math.abs(_ay[1] - _ay[0]), Math.max(2, _plot.height / 30));
    double lo = Math.min(_ay[0], _ay[1]), hi = Math.max(_ay[0], _ay[1]);
    for (double v = Math.ceil(lo / step) * step; v <= hi + step * 1e-9; v += step)
    {
      int py = (int)Math.round(yPixel(v / _yMult));
      if (_grid)
        gridLine(g, _plot.x, py, _plot.x + _plot.width, py);
      if (_axes)
        label(g, format(Math.abs(v) < step * 1e-6 ? 0.0 : v, false), null, _plot.x, py, false);
    }
  }

  /** Ticks labelled 10^n at each decade, grid lines at the decades and (minor) at 2..9 times them. */
  private void drawDecades(Graphics2D g, boolean xAxis)
  {
    double[] r = xAxis ? _ax : _ay;
    double lo = Math.min(r[0], r[1]), hi = Math.max(r[0], r[1]);
    for (int n = (int)Math.floor(lo); n <= hi; n++)
      for (int k = 1; k < 10; k++)
      {
        double a = n + Math.log10(k);
        if (a < lo - 1e-9 || a > hi + 1e-9 || (k > 1 && !_grid))
          continue;
        double v = Math.pow(10, a);
        int p = (int)Math.round(xAxis ? xPixel(v) : yPixel(v / _yMult));
        if (_grid)
        {
          g.setColor(k == 1 ? getForeground() : _minorColor);
          if (xAxis)
            g.drawLine(p, _plot.y, p, _plot.y + _plot.height);
          else
            g.drawLine(_plot.x, p, _plot.x + _plot.width, p);
        }
        if (k == 1 && _axes)
          label(g, "10", "" + n, xAxis ? p : _plot.x, xAxis ? _plot.y + _plot.height : p, xAxis);
      }
  }

  private void gridLine(Graphics2D g, int x1, int y1, int x2, int y2)
  {
    g.setColor(_minorColor);
    g.drawLine(x1, y1, x2, y2);
  }

  /** A tick at (x, y) on the bottom (xAxis) or left axis with its label and optional exponent. */
  private void label(Graphics2D g, String text, String exponent, int x, int y, boolean xAxis)
  {
    FontMetrics fm = g.getFontMetrics(_labelFont);
    FontMetrics sm = g.getFontMetrics(_superFont);
    int w = fm.stringWidth(text) + (exponent == null ? 0 : sm.stringWidth(exponent));
    g.setColor(getForeground());
    if (xAxis)
      g.drawLine(x, y, x, y - 4);
    else
      g.drawLine(x, y, x + 4, y);
    int tx = xAxis ? x - w / 2 : x - w - 4;
    int ty = xAxis ? y + fm.getAscent() + 2 + (exponent == null ? 0 : sm.getAscent() / 2) : y + fm.getAscent() / 2;
    g.setColor(_labelColor != null ? _labelColor : getForeground());
    g.setFont(_labelFont);
    g.drawString(text, tx, ty);
    if (exponent != null)
    {
      g.setFont(_superFont);
      g.drawString(exponent, tx + fm.stringWidth(text), ty - fm.getAscent() / 2);
    }
  }

  private void drawTitles(Graphics2D g)
  {
    Insets in = getInsets();
    for (int t = 0; t < 3; t++)
    {
      if (_titles[t] == null)
        continue;
      g.setFont(_titleFonts[t]);
      g.setColor(_titleColors[t]);
      FontMetrics fm = g.getFontMetrics();
      int w = fm.stringWidth(_titles[t]);
      if (t == TOP)
        g.drawString(_titles[t], _plot.x + (_plot.width - w) / 2, in.top + 2 + fm.getAscent());
      else if (t == BOTTOM)
        g.drawString(_titles[t], _plot.x + (_plot.width - w) / 2, getHeight() - in.bottom - 2 - fm.getDescent());
      else
      {
        Graphics2D r = (Graphics2D)g.create();
        r.translate(in.left + 2 + fm.getAscent(), _plot.y + (_plot.height + w) / 2);
        r.rotate(-Math.PI / 2);
        r.drawString(_titles[t], 0, 0);
        r.dispose();
      }
    }
  }

  /** Y labels with the set decimals; X labels with as many as the value needs, up to 3. */
  private String format(double v, boolean xAxis)
  {
    if (!xAxis)
      return String.format("%." + _yDecimals + "f", v);
    String s = String.format("%.3f", v);
    char dp = new DecimalFormatSymbols().getDecimalSeparator();
    while (s.indexOf(dp) >= 0 && (s.endsWith("0") || s.endsWith(String.valueOf(dp))))
      s = s.substring(0, s.length() - 1);
    return s.equals("-0") ? "0" : s;
  }

  /** The step of 1, 2 or 5 times a power of ten giving at most n ticks over range. */
  static double tickStep(double range, int n)
  {
    double raw = range / n;
    double p = Math.pow(10, Math.floor(Math.log10(raw)));
    if (raw <= p)
      return p;
    if (raw <= 2 * p)
      return 2 * p;
    return raw <= 5 * p ? 5 * p : 10 * p;
  }
}
