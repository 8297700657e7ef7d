/*
 * Shows a grid with one header row of column titles above any number of data rows, where each data
 * cell has its own text, background colour and text colour. Every read or write of a cell goes
 * through cell(), which adds blank rows as needed, so any row index used becomes a real row. All
 * accessors, the size query and painting lock the table object, so a data thread can write cells
 * while Swing paints. The preferred size is the sum of the column widths by one row height per
 * data row plus one for the header.
 */
package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JPanel;

/**
 *  The OASIS digitizer status table: a title row and one row per digitizer, each cell with its
 *  own text and colours. OASISStatusUpdateWorker fills it from its own thread; rows are added on
 *  the first write to them.
 */
class OASISStatusTable extends JPanel
{
  private final Font _headerFont = new Font("Dialog", Font.BOLD, 14);
  private final Font _cellFont = new Font("Dialog", Font.PLAIN, 14);
  private final String[] _titles;
  private final int[] _widths;
  /**
   * Row index equals vector index, and each entry is an array with one Cell per title; the header
   * row is not stored here but drawn from _titles.
   */
  private final Vector _rows = new Vector(); // Cell[] per row

  private static class Cell
  {
    String text = "";
    Color bg = Color.white;
    Color fg = Color.black;
  }

  OASISStatusTable(String[] titles)
  {
    _titles = titles;
    // Every column starts at 80 px until setColWidth changes it.
    _widths = new int[titles.length];
    for (int i = 0; i < titles.length; i++)
      _widths[i] = 80;
    setBackground(Color.lightGray);
  }

  int getNColumns()
  {
    return _titles.length;
  }

  Font getHeaderFont()
  {
    return _headerFont;
  }

  Font getCellFont()
  {
    return _cellFont;
  }

  String getColumnTitle(int col)
  {
    return _titles[col];
  }

  private synchronized Cell cell(int row, int col)
  {
    // Appends blank rows until the requested one exists, so touching row 5 of an empty table
    // creates six rows (0..5), and reads through getTextAt grow the table too; revalidate lets the
    // layout pick up the taller preferred size. The column index is not checked here, so a column
    // outside 0..titles.length-1 throws ArrayIndexOutOfBoundsException.
    while (_rows.size() <= row)
    {
      Cell[] r = new Cell[_titles.length];
      for (int i = 0; i < r.length; i++)
        r[i] = new Cell();
      _rows.add(r);
      revalidate();
    }
    return ((Cell[]) _rows.get(row))[col];
  }

  synchronized void setTextAt(int row, int col, String text)
  {
    cell(row, col).text = text;
  }

  synchronized String getTextAt(int row, int col)
  {
    return cell(row, col).text;
  }

  synchronized void setBgColorAt(int row, int col, Color c)
  {
    cell(row, col).bg = c;
  }

  synchronized Color getBgColorAt(int row, int col)
  {
    return cell(row, col).bg;
  }

  synchronized void setFgColorAt(int row, int col, Color c)
  {
    cell(row, col).fg = c;
  }

  synchronized void setColWidth(int col, int px)
  {
    // Revalidates only on a real change, so repeated calls with the same width cost no relayout.
    if (_widths[col] != px)
    {
      _widths[col] = px;
      revalidate();
    }
  }

  private int rowHeight()
  {
    // The header and the data rows share this height: the cell font's line height plus 6 px of
    // padding.
    return getFontMetrics(_cellFont).getHeight() + 6;
  }

  public synchronized Dimension getPreferredSize()
  {
    int w = 0;
    for (int i = 0; i < _widths.length; i++)
      w += _widths[i];
    return new Dimension(w, rowHeight() * (_rows.size() + 1));
  }

  protected synchronized void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    int h = rowHeight();
    // Row -1 is the header: it is drawn at y 0 with a null cell meaning header style (light grey,
    // black, bold font), and data row r is drawn at y (r+1)*h.
    for (int row = -1; row < _rows.size(); row++)
    {
      int x = 0;
      int y = (row + 1) * h;
      for (int col = 0; col < _titles.length; col++)
      {
        Cell c = row < 0 ? null : ((Cell[]) _rows.get(row))[col];
        g.setColor(c == null ? Color.lightGray : c.bg);
        g.fillRect(x, y, _widths[col], h);
        g.setColor(Color.darkGray);
        // The outline is drawn one pixel short in width and height so it stays inside the cell's
        // own area.
        g.drawRect(x, y, _widths[col] - 1, h - 1);
        g.setColor(c == null ? Color.black : c.fg);
        g.setFont(c == null ? _headerFont : _cellFont);
        FontMetrics fm = g.getFontMetrics();
        // The baseline centres the text vertically, e.g. h 23, ascent 15, descent 4 gives y + 17;
        // the text starts 4 px in from the cell's left edge.
        g.drawString(c == null ? _titles[col] : c.text, x + 4, y + (h + fm.getAscent() - fm.getDescent()) / 2);
        x += _widths[col];
      }
    }
  }
}
