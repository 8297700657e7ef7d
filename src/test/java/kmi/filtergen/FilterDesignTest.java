package kmi.filtergen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

import kmi.seismic.IIRFilterImpl1;

/** Needs a display (run under xvfb-run): the designer is an AWT Frame. */
class FilterDesignTest
{
  /**
   * Designs a 66 Hz Butterworth low pass, then high pass, at 200 sps as the user does (the type
   * choice, Next, Start), reads each coefficient file back the way DIYIIRFilter does (';' lines
   * skipped, a gain line, then "den num" pairs) and runs it through IIRFilterImpl1: the low pass
   * must pass DC and stop the Nyquist frequency, the high pass the other way round.
   */
  @Test
  void designWritesACoefficientFileThatFilters() throws Exception
  {
    FilterScreen screen = new FilterScreen(System.getProperty("java.io.tmpdir"), null, null);
    try
    {
      for (int type = 0; type <= 1; type++)
      {
        Choice c = screen.magnitudePanel.filterChoice;
        c.select(type);
        ItemListener[] l = c.getItemListeners();
        for (int i = 0; i < l.length; i++)
          l[i].itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getSelectedItem(), ItemEvent.SELECTED));
        screen.actionPerformed(new ActionEvent(screen.bNext, ActionEvent.ACTION_PERFORMED, ""));
        screen.activityPanel.actionPerformed(new ActionEvent(screen.activityPanel.bStart, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(screen.checkSuccess(), screen.getStatus());

        File f = new File(PrintOut.outname_base + document.basename + PrintOut.tempname_ext);
        IIRFilterImpl1 filter = readAsDIYIIRFilter(f);
        f.delete();
        int pass = response(filter, type == 1), stop = response(filter, type == 0);
        assertEquals(10000, pass, 10000 * 0.3, document.basename);
        assertTrue(stop < 100, document.basename + " stop band " + stop);

        screen.actionPerformed(new ActionEvent(screen.bBack, ActionEvent.ACTION_PERFORMED, ""));
      }
    }
    finally
    {
      screen.dispose();
    }
  }

  private static IIRFilterImpl1 readAsDIYIIRFilter(File f) throws Exception
  {
    BufferedReader br = new BufferedReader(new FileReader(f));
    double gain = 0;
    List den = new ArrayList(), num = new ArrayList();
    boolean first = true;
    for (String line; (line = br.readLine()) != null;)
    {
      line = line.trim();
      if (line.startsWith(";") || line.length() <= 0)
        continue;
      StringTokenizer st = new StringTokenizer(line, " \r\n\t");
      assertEquals(first ? 1 : 2, st.countTokens(), line);
      if (first)
        gain = Double.parseDouble(st.nextToken());
      else
      {
        den.add(Double.valueOf(st.nextToken()));
        num.add(Double.valueOf(st.nextToken()));
      }
      first = false;
    }
    br.close();
    double[] a = new double[num.size()], b = new double[den.size()];
    for (int i = 0; i < a.length; i++)
    {
      a[i] = ((Double)num.get(i)).doubleValue();
      b[i] = ((Double)den.get(i)).doubleValue();
    }
    IIRFilterImpl1 filter = new IIRFilterImpl1(0);
    filter.setCoefficients(a, b, gain, 0, 1);
    return filter;
  }

  /** Largest output over the last 100 of 2000 samples of a 10000-count DC or Nyquist input. */
  private static int response(IIRFilterImpl1 filter, boolean nyquist)
  {
    filter.reset();
    int peak = 0;
    for (int i = 0; i < 2000; i++)
    {
      filter.filter(nyquist && (i & 1) == 1 ? -10000 : 10000);
      if (i >= 1900)
        peak = Math.max(peak, Math.abs(filter.filtered()));
    }
    return peak;
  }
}
