/*
 * Keeps a rolling window of recent samples for each channel and draws one panel per channel in a
 * single-column grid. arrivals() runs on the caller's thread, merging each packet into its
 * channel's Trace under the _traces lock and marking it dirty. A new channel schedules a relayout
 * on the Swing thread. A one-second Swing timer redraws only dirty traces, while the menu choices
 * for units, colour scheme and sort order redraw or reorder all of them. Every arrival is also
 * forwarded to the FFT and particle motion windows once they have been opened.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import kmi.guiutil.KGraphicPanel;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.DataSet;

/**
 *  OASIS waveform window: one trace per channel (the last WFWINDOWWIDTH seconds, default 30),
 *  redrawn once a second, and the FFT and particle motion windows opened from its menu.
 *
 *  Each channel seen in the arrivals becomes an OASISChannelInfo: name, full scale, full scale
 *  counts and sensitivity from the runtime parameters $sta$.ch$ch$.Id, .FullScale,
 *  .FullScaleADCCounts and .Sensitivity (defaults: the unique id, 2.5 V, 8388608, 1.25 V/g).
 *  The type follows the integrators' numbering, which shifts each integration past the
 *  NPhysicalChannels (wfCfg, default 3) physical channels: 0 acceleration, 1 velocity,
 *  2 displacement.
 */
public class OASISWaveformDlg extends JFrame
{
  String[] unitChoices = {"Counts", "Volts", "g", "cm/s/s", "gal"};
  /**
   * Index into unitChoices and into the scale factors built in repaintTraces; 0 means raw counts.
   */
  int _units = 0;
  int _sorting = 0;          // 0 = digitizer and channel number, else name
  boolean _negDisplay = false;
  Font titleFont = new Font("Dialog", Font.BOLD, 10);
  private final Font _superFont = new Font("Dialog", Font.BOLD, 6);
  Color _legendColor = Color.white;

  /**
   * The info of each channel in the order it was first seen, appended under the _traces lock.
   */
  final Vector _allChannels = new Vector();
  /**
   * Both windows are created on the first menu choice and reused after that; until then arrivals
   * forwards nothing to them.
   */
  OASISFFTDlg _fft = null;
  OASISPMDlg _pm = null;

  /**
   * Indexed by channel type 0..2; the NEG set is used on the white background.
   */
  private static final Color[] TYPE_COLORS = {Color.green, Color.cyan, Color.yellow};
  private static final Color[] TYPE_COLORS_NEG = {Color.blue, Color.magenta, Color.red};

  private final OASISGUI _parent;
  private final Hashtable _traces = new Hashtable(); // uniq id -> Trace
  private final JPanel _tracePane = new JPanel(new GridLayout(0, 1));
  private final Timer _repaint;

  /** The recent samples of one channel and its panel. */
  private static class Trace
  {
    OASISChannelInfo info;
    KGraphicPanel panel = new KGraphicPanel();
    /**
     * Holds at most SPS times WFWINDOWWIDTH samples; arrivals replaces the array with a new one
     * instead of writing into it.
     */
    int[] samples = new int[0];
    /**
     * Set by arrivals and cleared by repaintTraces, both under the _traces lock.
     */
    boolean dirty = false;
  }

  public OASISWaveformDlg(OASISGUI parent)
  {
    super("OASIS Waveforms");
    _parent = parent;
    setJMenuBar(menuBar());
    getContentPane().add(new JScrollPane(_tracePane), BorderLayout.CENTER);
    setSize(900, 700);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // The timer fires on the Swing thread every 1000 ms and redraws only the traces changed since
    // the last tick; dispose stops it.
    _repaint = new Timer(1000, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        repaintTraces(false);
      }
    });
    _repaint.start();
  }

  private JMenuBar menuBar()
  {
    JMenu view = new JMenu("View");
    JMenuItem fft = new JMenuItem("FFT");
    fft.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (_fft == null)
          _fft = new OASISFFTDlg(_parent, OASISWaveformDlg.this);
        _fft.setVisible(true);
      }
    });
    view.add(fft);
    JMenuItem pm = new JMenuItem("Particle Motion");
    pm.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (_pm == null)
          _pm = new OASISPMDlg(_parent, OASISWaveformDlg.this);
        _pm.setVisible(true);
      }
    });
    view.add(pm);
    view.addSeparator();
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < unitChoices.length; i++)
    {
      // Final copy of the loop index for the listener to capture.
      final int unit = i;
      JRadioButtonMenuItem u = new JRadioButtonMenuItem(unitChoices[i], i == _units);
      u.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          _units = unit;
          // A unit change rescales every trace, so all of them are redrawn, not only the dirty
          // ones.
          repaintTraces(true);
        }
      });
      group.add(u);
      view.add(u);
    }
    view.addSeparator();
    final JCheckBoxMenuItem neg = new JCheckBoxMenuItem("White Background", _negDisplay);
    neg.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _negDisplay = neg.isSelected();
        _legendColor = _negDisplay ? Color.black : Color.white;
        repaintTraces(true);
      }
    });
    view.add(neg);
    final JCheckBoxMenuItem byName = new JCheckBoxMenuItem("Sort By Name", _sorting != 0);
    byName.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _sorting = byName.isSelected() ? 1 : 0;
        // Changing the sort order rebuilds the panel order through layoutTraces.
        layoutTraces();
      }
    });
    view.add(byName);
    JMenuBar bar = new JMenuBar();
    bar.add(view);
    return bar;
  }

  /** Panel colours for a channel: background and axes by scheme, data colour by channel type. */
  void displayColors(KGraphicPanel panel, boolean neg, OASISChannelInfo info, int dataSet, boolean axesOnly)
  {
    panel.setBackground(neg ? Color.white : Color.black);
    panel.setForeground(neg ? Color.black : Color.white);
    panel.setAxisLegends(titleFont, _superFont, neg ? Color.black : Color.white, Color.lightGray);
    if (!axesOnly)
    {
      // Clamps the type into 0..2 so out-of-range values take the nearest colour, e.g. -1 gives
      // green and 5 gives yellow.
      int type = Math.min(Math.max(info._channelType, 0), TYPE_COLORS.length - 1);
      panel.setDataColor(dataSet, neg ? TYPE_COLORS_NEG[type] : TYPE_COLORS[type]);
    }
  }

  private OASISChannelInfo channelInfo(SMARTSData d)
  {
    OASISChannelInfo info = new OASISChannelInfo();
    // The key prefix is built from the pattern with the digitizer id and the channel number, and
    // each setting below appends its own name to it.
    String key = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.", "sta", d.getDigitizerId()), "ch", "" + d.getChNumber());
    info._channelUniqID = d.getUniqId();
    info._digitizer = d.getDigitizerId();
    info._channelNumber = d.getChNumber();
    info._channelSps = d.getSPS();
    info._channelName = RuntimeParams.getParams().getValue(key + "Id", d.getUniqId());
    info._channelFullScale = RuntimeParams.getParams().getDouble(key + "FullScale", 2.5);
    info._channelFullScaleADC = RuntimeParams.getParams().getDouble(key + "FullScaleADCCounts", 8388608.0);
    info._channelSensitivity = RuntimeParams.getParams().getDouble(key + "Sensitivity", 1.25);
    // The max(1, …) keeps the divisor non-zero. With 3 physical channels, channels 1–3 give type
    // 0, 4–6 type 1, 7–9 type 2, and 10 and up are capped at 2; channel 0 gives (−1)/3 = 0 because
    // Java integer division truncates.
    int nPhys = Math.max(1, OASISGUI.wfCfg().getInt("NPhysicalChannels", 3));
    info._channelType = Math.min((d.getChNumber() - 1) / nPhys, 2);
    return info;
  }

  /** Keeps the channel's recent samples and passes the data on to the FFT and PM windows. */
  void arrivals(SMARTSData d)
  {
    // Packets with no samples or no rate are not stored, but they are still forwarded to the FFT
    // and PM windows below.
    if (d.getNSamples() > 0 && d.getSPS() > 0)
    {
      Trace t;
      boolean added = false;
      synchronized (_traces)
      {
        t = (Trace) _traces.get(d.getUniqId());
        if (t == null)
        {
          t = new Trace();
          t.info = channelInfo(d);
          _traces.put(d.getUniqId(), t);
          _allChannels.add(t.info);
          added = true;
        }
        // Window length in samples, e.g. 100 sps × 30 s = 3000.
        int keep = d.getSPS() * OASISGUI.wfCfg().getInt("WFWINDOWWIDTH", 30);
        // Merge example with keep 3000: old 2950 plus new 100 gives n 3000 and fromOld 2900, taken
        // from old index 50 on, then all 100 new samples. A 4000-sample packet alone gives fromOld
        // 0 and copies only its last 3000 samples.
        int n = Math.min(keep, t.samples.length + d.getNSamples());
        int[] s = new int[n];
        int fromOld = Math.max(0, n - d.getNSamples());
        System.arraycopy(t.samples, t.samples.length - fromOld, s, 0, fromOld);
        System.arraycopy(d.getSamples(), d.getNSamples() - (n - fromOld), s, fromOld, n - fromOld);
        t.samples = s;
        // The rate is refreshed on every packet, so the panel's setSps follows a rate change.
        t.info._channelSps = d.getSPS();
        t.dirty = true;
      }
      // Layout touches Swing components, so it is posted to the Swing thread and done outside the
      // lock.
      if (added)
      {
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            layoutTraces();
          }
        });
      }
    }
    // Each field is read once into a local, so the null check and the call act on the same object.
    OASISFFTDlg fft = _fft;
    if (fft != null)
      fft.arrivals(d);
    OASISPMDlg pm = _pm;
    if (pm != null)
      pm.arrivals(d);
  }

  private Trace[] sortedTraces()
  {
    Trace[] t;
    synchronized (_traces)
    {
      // Snapshot taken under the lock; the sort runs on the copy, so the lock is not held while
      // comparing.
      t = (Trace[]) _traces.values().toArray(new Trace[_traces.size()]);
    }
    java.util.Arrays.sort(t, new java.util.Comparator()
    {
      public int compare(Object a, Object b)
      {
        OASISChannelInfo x = ((Trace) a).info;
        OASISChannelInfo y = ((Trace) b).info;
        // Name order uses _channelName, which falls back to the unique id when no Id parameter is
        // set; otherwise the order is digitizer id, then ascending channel number.
        if (_sorting != 0)
          return x._channelName.compareTo(y._channelName);
        int c = x._digitizer.compareTo(y._digitizer);
        return c != 0 ? c : x._channelNumber - y._channelNumber;
      }
    });
    return t;
  }

  /**
   * Runs on the Swing thread, from invokeLater and from the menu; it removes all panels and
   * re-adds them in sorted order.
   */
  private void layoutTraces()
  {
    _tracePane.removeAll();
    Trace[] t = sortedTraces();
    for (int i = 0; i < t.length; i++)
      _tracePane.add(t[i].panel);
    _tracePane.revalidate();
    repaintTraces(true);
  }

  private void repaintTraces(boolean all)
  {
    Trace[] t = sortedTraces();
    for (int i = 0; i < t.length; i++)
    {
      DataSet data;
      synchronized (_traces)
      {
        // The dirty check, the clear and the DataSet creation happen under one lock, so a packet
        // that arrives afterwards sets dirty again and is drawn on the next tick.
        if (!all && !t[i].dirty)
          continue;
        t[i].dirty = false;
        data = new DataSet(t[i].samples);
      }
      OASISChannelInfo info = t[i].info;
      KGraphicPanel p = t[i].panel;
      displayColors(p, _negDisplay, info, 0, false);
      // Volts per count is full scale over ADC counts, e.g. 2.5 / 8388608 ≈ 2.98e-7 V. Dividing by
      // sensitivity gives g (≈ 2.38e-7 with 1.25 V/g); cm/s/s multiplies that by 980.665 and gal
      // multiplies it by 981. The factors are listed in the order of unitChoices.
      double volts = info._channelFullScale / info._channelFullScaleADC;
      double[] factor = {1.0, volts, volts / info._channelSensitivity, volts / info._channelSensitivity * 980.665,
                         volts / info._channelSensitivity * 981.0};
      p.setYAxisFormat(factor[_units], _units == 0 ? 0 : 6);
      p.setTopTitle(info._channelName + " (" + unitChoices[_units] + ")", titleFont, _legendColor);
      p.setDataSet(0, data);
      p.setSps(info._channelSps);
      // The x range runs from 0 to the number of points held.
      p.setLinearDataLimits(0.0, 0.0, data.points(), 0.0);
      p.autoScaleLinearY(15);
      p.repaint();
    }
  }

  public void dispose()
  {
    // Stops the timer so it no longer redraws a disposed window.
    _repaint.stop();
    super.dispose();
  }
}
