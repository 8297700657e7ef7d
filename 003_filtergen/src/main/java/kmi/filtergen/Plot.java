package kmi.filtergen;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * An x-y plot of numbered data sets on fixed axes. Points are added to a set with addPoint and
 * kept as PlotPoints; a set with a persistence keeps only its last n points (0 = all). init clears
 * the sets, drawPlot draws axes, grid and sets on the given Graphics (nothing when it is null).
 * Subclasses draw through _graphics, the component's own Graphics, kept current here.
 */
public class Plot extends Canvas {

  /** Set colours, by set number. */
  static final Color[] COLORS = { Color.black, Color.red, Color.blue, new Color(0, 128, 0),
                                  Color.magenta, Color.orange, Color.cyan, Color.pink };
  /** Marks of the "various" style, by set number. */
  static final int DOT = 0, CIRCLE = 1, CROSS = 2, SQUARE = 3, TRIANGLE = 4;
  static final int[] VARIOUS = { SQUARE, DOT, CIRCLE, CROSS, TRIANGLE };
  static final int MARGIN = 8;

  protected Graphics _graphics = null;

  double _xMin = 0, _xMax = 1, _yMin = 0, _yMax = 1;
  boolean _grid = false;
  String _marks = "none";
  Vector[] _sets = new Vector[0];
  int[] _persistence = new int[0];

  public Plot() {
    setBackground(Color.white);
  }

  public synchronized void setXRange(double min, double max) {
    _xMin = min;
    _xMax = max;
  }

  public synchronized void setYRange(double min, double max) {
    _yMin = min;
    _yMax = max;
  }

  public synchronized void setGrid(boolean grid) {
    _grid = grid;
  }

  /** "none" (lines, a dot for an unconnected point), "points" or "various" (a shape per set). */
  public synchronized void setMarksStyle(String style) {
    _marks = style;
  }

  public synchronized void setNumSets(int n) {
    _sets = new Vector[n];
    _persistence = new int[n];
    for (int i = 0; i < n; i++)
      _sets[i] = new Vector();
  }

  /** Keeps only the last n points of the set; 0 keeps all. */
  public synchronized void setPointsPersistence(int set, int n) {
    _persistence[set] = n;
    trim(set);
  }

  /** Adds a point; connected draws a line from the set's previous point. */
  public synchronized void addPoint(int set, double x, double y, boolean connected) {
    PlotPoint p = new PlotPoint();
    p.x = x;
    p.y = y;
    p.connected = connected;
    _sets[set].addElement(p);
    trim(set);
  }

  private void trim(int set) {
    int keep = _persistence[set];
    while (keep > 0 && _sets[set].size() > keep)
      _sets[set].removeElementAt(0);
  }

  /** Clears all sets and takes up the component's current Graphics. */
  public synchronized void init() {
    for (int i = 0; i < _sets.length; i++)
      _sets[i].removeAllElements();
    updateGraphics();
  }

  public void addNotify() {
    super.addNotify();
    updateGraphics();
  }

  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    updateGraphics();
  }

  private void updateGraphics() {
    if (_graphics != null)
      _graphics.dispose();
    _graphics = isDisplayable() ? getGraphics() : null;
  }

  public void paint(Graphics g) {
    drawPlot(g, false);
  }

  /** Draws axes, grid and all sets; clearFirst paints the background first. */
  public synchronized void drawPlot(Graphics g, boolean clearFirst) {
    if (g == null)
      return;
    int w = getWidth(), h = getHeight();
    if (clearFirst) {
      g.setColor(getBackground());
      g.fillRect(0, 0, w, h);
    }
    FontMetrics fm = g.getFontMetrics();
    int left = MARGIN + fm.stringWidth("-00.000");
    int bottom = h - MARGIN - fm.getHeight();
    int right = w - MARGIN - fm.stringWidth("0.00") / 2;
    int top = MARGIN + fm.getAscent() / 2;
    if (right <= left || bottom <= top)
      return;
    drawAxis(g, fm, true, left, top, right, bottom);
    drawAxis(g, fm, false, left, top, right, bottom);
    g.setColor(Color.black);
    g.drawRect(left, top, right - left, bottom - top);
    g.setClip(left, top, right - left + 1, bottom - top + 1);
    for (int s = 0; s < _sets.length; s++) {
      g.setColor(COLORS[s % COLORS.length]);
      int px = 0, py = 0;
      boolean havePrev = false;
      for (int i = 0; i < _sets[s].size(); i++) {
        PlotPoint p = (PlotPoint)_sets[s].elementAt(i);
        if (Double.isNaN(p.y) || Double.isInfinite(p.y))
          continue;
        int x = xPixel(p.x, left, right), y = yPixel(p.y, top, bottom);
        if (p.connected && havePrev)
          g.drawLine(px, py, x, y);
        if (!_marks.equals("none"))
          drawMark(g, _marks.equals("various") ? VARIOUS[s % VARIOUS.length] : DOT, x, y);
        else if (!p.connected && (i + 1 == _sets[s].size() || !((PlotPoint)_sets[s].elementAt(i + 1)).connected))
          drawMark(g, DOT, x, y);
        px = x;
        py = y;
        havePrev = true;
      }
    }
    g.setClip(null);
  }

  int xPixel(double x, int left, int right) {
    return left + (int)Math.round((x - _xMin) / (_xMax - _xMin) * (right - left));
  }

  int yPixel(double y, int top, int bottom) {
    return bottom - (int)Math.round((y - _yMin) / (_yMax - _yMin) * (bottom - top));
  }

  /** Ticks, labels and grid lines of one axis at a round step. */
  private void drawAxis(Graphics g, FontMetrics fm, boolean xAxis, int left, int top, int right, int bottom) {
    double min = xAxis ? _xMin : _yMin, max = xAxis ? _xMax : _yMax;
    int pixels = xAxis ? right - left : bottom - top;
    double step = tickStep(max - min, Math.max(2, pixels / (xAxis ? 60 : 40)));
    int decimals = Math.max(0, (int)-Math.floor(Math.log(step) / Math.log(10) + 1e-9));
    for (double v = Math.ceil(min / step - 1e-9) * step; v <= max + step * 1e-9; v += step) {
      String label = String.format("%." + decimals + "f", Math.abs(v) < step * 1e-9 ? 0.0 : v);
      if (xAxis) {
        int x = xPixel(v, left, right);
        gridLine(g, x, top, x, bottom);
        g.setColor(Color.black);
        g.drawLine(x, bottom, x, bottom - 4);
        g.drawString(label, x - fm.stringWidth(label) / 2, bottom + fm.getAscent() + 2);
      } else {
        int y = yPixel(v, top, bottom);
        gridLine(g, left, y, right, y);
        g.setColor(Color.black);
        g.drawLine(left, y, left + 4, y);
        g.drawString(label, left - fm.stringWidth(label) - 3, y + fm.getAscent() / 2);
      }
    }
  }

  private void gridLine(Graphics g, int x1, int y1, int x2, int y2) {
    if (!_grid)
      return;
    g.setColor(Color.lightGray);
    g.drawLine(x1, y1, x2, y2);
  }

  /** The step of 1, 2 or 5 times a power of ten giving at most n ticks over range. */
  static double tickStep(double range, int n) {
    double raw = range / n;
    double p = Math.pow(10, Math.floor(Math.log(raw) / Math.log(10)));
    if (raw <= p)
      return p;
    if (raw <= 2 * p)
      return 2 * p;
    return raw <= 5 * p ? 5 * p : 10 * p;
  }

  private void drawMark(Graphics g, int mark, int x, int y) {
    switch (mark) {
      case CIRCLE:
        g.drawOval(x - 4, y - 4, 8, 8);
        break;
      case CROSS:
        g.drawLine(x - 4, y - 4, x + 4, y + 4);
        g.drawLine(x - 4, y + 4, x + 4, y - 4);
        break;
      case SQUARE:
        g.drawRect(x - 3, y - 3, 6, 6);
        break;
      case TRIANGLE:
        g.drawPolygon(new int[] { x, x - 4, x + 4 }, new int[] { y - 4, y + 3, y + 3 }, 3);
        break;
      default:
        g.fillRect(x - 1, y - 1, 2, 2);
    }
  }
}
