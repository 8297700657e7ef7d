package kmi.guiutil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JPanel;

/** A panel that prints itself (as a PrinterJob Printable) on one page, scaled to fit. */
public class KPrintPanel extends JPanel implements Printable
{
  public int print(Graphics g, PageFormat pf, int page) throws PrinterException
  {
    if (page > 0 || getWidth() <= 0 || getHeight() <= 0)
      return NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D)g;
    g2.translate(pf.getImageableX(), pf.getImageableY());
    double scale = Math.min(pf.getImageableWidth() / getWidth(), pf.getImageableHeight() / getHeight());
    g2.scale(scale, scale);
    printAll(g2);
    return PAGE_EXISTS;
  }
}
