/*
 * Shows a frequency spectrum of incoming FFT data in a KGraphicPanel, with a status line below it.
 * Callers push data with setFFTDataSet, which can stitch recent sets together for averaging, and
 * then call render. render wakes a RenderWorker thread that waits on this panel's monitor and runs
 * refresh. refresh converts values to the chosen units, finds peak and range, picks the frequency
 * window and hands data, limits and axis modes to the graphic panel before repainting. paint then
 * writes the dominant frequency and peak to the status bar. The pause flag is static, so it is
 * shared by every panel.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.Misc;

public class FFTPanel extends JPanel {
  //------------------Panel info---------------
  private static final int _FFT_HISTORY_SZ=64;
  /**
   * Unit codes are ordered: updateStatusBar shows counts per volt for every code from volts up and
   * sensitivity for every code from g up, so the other-units code shows both.
   */
  private static final int _Y_DISPLAY_COUNTS=1;
  private static final int _Y_DISPLAY_VOLTS=2;
  private static final int _Y_DISPLAY_G=3;
  private static final int _Y_DISPLAY_CM=4;
  private static final int _Y_DISPLAY_GAL=5;
  private static final int _Y_DISPLAY_OTHER=6;
  private static final String _yUnitsStringCounts = "Counts/Hz PP";
  private static final String _yUnitsStringVolts = "Volts/Hz PP";
  private static final String _yUnitsStringG = "g/Hz PP";
  private static final String _yUnitsStringCM = "cm/s^2/Hz PP";
  private static final String _yUnitsStringGAL = "gal/Hz PP";

  private static Color _bgColorPos = Color.black;
  private static Color _bgColorNeg = Color.white;
  private static Color _reticleColorPos = Color.white;
  private static Color _reticleColorNeg = Color.black;
  private static Color _sampleColorPos = Color.green;
  private static Color _sampleColorNeg = Color.blue;
  private static Color _statusColorPos = Color.white;
  private static Color _statusColorNeg = Color.black;
  private static Color _statusBGColorPos = Color.darkGray;
  private static Color _statusBGColorNeg = Color.lightGray;
  private static Color _legendColorPos = Color.white;
  private static Color _legendColorNeg = Color.black;
  private static Color _legendColorMinorPos = Color.gray;
  private static Color _legendColorMinorNeg = Color.lightGray;
  private static Color _unitsColorPos = Color.yellow;
  private static Color _unitsColorNeg = Color.darkGray;

  /**
   * Static, so pause() or resume() on any panel stops or restarts updates for every FFTPanel in
   * the process.
   */
  private static boolean _paused = false;

  //-------------------Panel widgets--------------------------------
  private final BorderLayout _borderLayout = new BorderLayout();
  private final JLabel _statusBar = new JLabel();
  private KGraphicPanel _kPanel = new KGraphicPanel();
  private final RenderWorker _worker = new RenderWorker(this);

  /**
   * Raw value arrays, oldest first, trimmed by addToFFTHistory to at most _nAveraged entries.
   */
  private Vector _fftHistory = new Vector();

  //---------------FFTTestGUI values---------------------
  private boolean _autoScale = true;
  private boolean _averaging = false;
  private boolean _enhancePeaks = false;
  /**
   * Lets render repaint only once per pause instead of on every call while paused.
   */
  private boolean _instancePaused = false;
  private boolean _noiseReduction = false;
  private boolean _negative = false;
  private boolean _logX = true;
  private boolean _logY = true;
  private boolean _grid = false;

  private double _domFreq = -1.0;
  private double _maxCounts = 0.0;
  private double _scaleFactor = 1.0;
  private double[] _logBuf = null;
  private double[] _origBuf = null;
  private double[] _paintBuf = null;
  private FFTDataSet _fftDataSet = null;
  private int _bottomMargin = 60;
  private double _countsPerVolt=1.0;
  private double _sns=1.25;
  private int _height = 0;
  private int _leftMargin = 90;
  private int _maxCountIndex = 0;
  private int _maxGraphicY = 0;
  private int _maxLogIndex = 0;
  /**
   * _maxYLegend and _minYLegend are decade bounds that refresh derives from the log peak and
   * trough; autoscaling copies them into the user limits.
   */
  private int _maxYLegend = 4;
  private int _minCountIndex = 0;
  private int _minLogIndex = 0;
  private int _minYLegend = -1;
  private int _nAveraged = 1;
  private int _rightMargin = 10;
  private int _topMargin = 30;
  private int _width = 0;
  private int _yDisplayUnits=_Y_DISPLAY_COUNTS;
  private int _yUserLowerLimit=0;
  private int _yUserUpperLimit=0;
  private String _yUnitsString = _yUnitsStringCounts;

  private String _otherabbreviation=null;
  private double _otherScaleFactor=1.0;
  private int _otherDecimalPlaces=0;
  private double _freqHi=-1.0;
  private double _freqLow=-1.0;
  private boolean _freqAuto=true;


/**
 * If jbInit throws, the trace is printed and the worker is never started, so later render calls
 * wake nothing.
 */
public FFTPanel() {
  try {
   jbInit();
   _worker.start();
  }
  catch(Exception e) {
   e.printStackTrace();
  }
}

void jbInit() throws Exception {
  _statusBar.setBorder(BorderFactory.createEtchedBorder());
  _statusBar.setForeground(_statusColorPos);
  _statusBar.setBackground(_statusBGColorPos);
  _statusBar.setOpaque(true);
  _statusBar.setText(" ");
  this.setBackground(_bgColorPos);
  this.setForeground(_reticleColorPos);
  this.setBorder(BorderFactory.createLoweredBevelBorder());
  this.setLayout(_borderLayout);
  this.add(_kPanel,BorderLayout.CENTER);
  this.add(_statusBar,BorderLayout.SOUTH);
  this.setFont(new Font("Monospaced",Font.PLAIN,14));
  this.setPreferredSize(new Dimension(_leftMargin+_rightMargin+550,getHeight()));

  setYDisplayUnits(_yDisplayUnits); // set up graphics
}

/**
 * Interrupting the worker while it waits raises InterruptedException in renderLoop, which leaves
 * the loop and ends the thread.
 */
public void quit() { _worker.interrupt(); }

public synchronized void setNegative(boolean b) {
  _negative=b;
  if(_negative) {
    this.setBackground(_bgColorNeg);
    _statusBar.setForeground(_statusColorNeg);
    _statusBar.setBackground(_statusBGColorNeg);
  }
  else {
    this.setBackground(_bgColorPos);
    _statusBar.setForeground(_statusColorPos);
    _statusBar.setBackground(_statusBGColorPos);
  }
  // Reapplying the units recolors the graph panel to match the new mode.
  setYDisplayUnits(_yDisplayUnits); // set up graphics
}

public synchronized void setOtherAbbreviation(String otherabbr) {
  _otherabbreviation=otherabbr;
}
public synchronized void setOtherScaleFactor(double otherscalefactor) {
  _otherScaleFactor=otherscalefactor;
}
public synchronized void setOtherDecimalPlaces(int dp) {
  _otherDecimalPlaces=dp;
}

public synchronized void setFFTDataSet(FFTDataSet fftDataSet) {
  if(_paused || fftDataSet == null) return;

  addToFFTHistory(fftDataSet.values());
  // With averaging on, later sets add only their newest sampleRate values. For example, three
  // history arrays of 1000 values at sampleRate 100 give 1000+2*100 = 1200 points, so the stitched
  // set spans a longer record.
  if (_nAveraged > 1) {
    int sampleRate = fftDataSet.sampleRate();
    int nPoints = ((double[])(_fftHistory.get(0))).length +
                  (_fftHistory.size()-1)*sampleRate;
    double[] val = new double[nPoints];
    int n = 0;
    int size = _fftHistory.size();
    for (int i=0; i<size; i++) {
      double[] v = (double[])(_fftHistory.get(i));
      if (i==0) {
        for (int j=0; j<v.length; j++) val[n++] = v[j];
      }
      else {
        int j=v.length-sampleRate;
        // A set shorter than sampleRate is copied whole, so n can end below nPoints; the stitched
        // set is built from n, not from the array length.
        if (j < 0) j = 0;
        // take only the newest sampleRate values of each later set
        for (; j<v.length; j++) val[n++] = v[j];
      }
    }
    _fftDataSet = new FFTDataSet(val,n,sampleRate);
  }
  else _fftDataSet = fftDataSet;
  // _origBuf is never modified here; refresh works on a clone of it.
  _origBuf = _fftDataSet.fftValues();
}

public void clear() {
  // Buffers are dropped under the lock, while the repaint is requested outside it; with _paintBuf
  // null, paint only shows a blank or PAUSED status.
  synchronized (this) {
    _fftDataSet = null;
    _paintBuf = null;
    _origBuf = null;
    _fftHistory = new Vector();
  }
  repaint();
}

public void pause() {
  _paused=true;
  repaint(); // hackola to redraw paused display
}
public void resume() {
  _paused=false;
}

public synchronized void setScaleUpperLimit(int limit) {
  // Clamps to at most 20 and keeps the lower limit at least 3 below. For example, upper 20 with
  // lower 18 pushes lower to 17, where the check in setScaleLowerLimit stops the recursion.
  if(limit <= 20) _yUserUpperLimit=limit;
  else _yUserUpperLimit=20;
  if(_yUserUpperLimit <= (_yUserLowerLimit+2))
    setScaleLowerLimit((_yUserUpperLimit-3));

}

public synchronized void setScaleLowerLimit(int limit) {
  // Mirror of setScaleUpperLimit: clamps to at least -20 and raises the upper limit to lower+3
  // when they come within 2.
  if(limit >= -20) _yUserLowerLimit=limit;
  else _yUserLowerLimit=-20;
  if(_yUserLowerLimit >= (_yUserUpperLimit-2))
    setScaleUpperLimit((_yUserLowerLimit+3));
}

public int getScaleUpperLimit() { return _yUserUpperLimit; }
public int getScaleLowerLimit() { return _yUserLowerLimit; }

public void setFreqLimits(double hi,double low, boolean auto) {
  _freqHi=hi;
  _freqLow=low;
  _freqAuto=auto;
}

public synchronized void setCPV(double cpv) {
  if(cpv > 0.0)
    _countsPerVolt=cpv;
}
public synchronized void setSNS(double sns) {
  if(sns > 0.0)
    _sns=sns;
}

public void setYDisplayUnits(int units) {
  // An unknown code leaves units and title unchanged, but the colors and titles below are still
  // reapplied.
  switch (units) {
    case _Y_DISPLAY_COUNTS:
      _yUnitsString = _yUnitsStringCounts;
      _yDisplayUnits=units;
      break;
    case _Y_DISPLAY_VOLTS:
      _yUnitsString = _yUnitsStringVolts;
      _yDisplayUnits=units;
      break;
    case _Y_DISPLAY_G:
      _yUnitsString = _yUnitsStringG;
      _yDisplayUnits=units;
      break;
    case _Y_DISPLAY_CM:
      _yUnitsString = _yUnitsStringCM;
      _yDisplayUnits=units;
      break;
    case _Y_DISPLAY_GAL:
      _yUnitsString = _yUnitsStringGAL;
      _yDisplayUnits=units;
      break;
    case _Y_DISPLAY_OTHER:
      // Uses the abbreviation current at this call, so setOtherAbbreviation must come first; a
      // null abbreviation makes the title read "null/Hz PP".
      _yUnitsString = _otherabbreviation + "/Hz PP";
      _yDisplayUnits=units;
      break;
  }

  // set up graphics
  Color unitscolor=_unitsColorPos;
  Color bgcolor=_bgColorPos;
  Color legendcolor=_legendColorPos;
  Color legendminorcolor=_legendColorMinorPos;
  Color colorinst=_sampleColorPos;
  if(_negative) { // set up graphics
    unitscolor=_unitsColorNeg;
    bgcolor=_bgColorNeg;
    legendcolor=_legendColorNeg;
    legendminorcolor=_legendColorMinorNeg;
    colorinst=_sampleColorNeg;
  }

  _kPanel.setBackground(bgcolor);
  _kPanel.setDataColor(0,colorinst);
  _kPanel.setAxisLegends(new Font("Monospaced",Font.PLAIN,14),new Font("Monospaced",Font.PLAIN,10),legendcolor,legendminorcolor);
  _kPanel.setLeftTitle(_yUnitsString,new Font("Monospaced",Font.PLAIN,14),unitscolor);
  _kPanel.setBottomTitle("Frequency  Hz",new Font("Monospaced",Font.PLAIN,14),unitscolor);


}

public void enhancePeaks(boolean b) { _enhancePeaks = b; }
public void noiseReduction(boolean b) { _noiseReduction = b; }
/**
 * Only resizes the cap; addToFFTHistory trims the history on the next add, so turning averaging
 * off keeps one set after the next data arrives.
 */
public void averaging(boolean b) {
  _averaging = b;
  if (_averaging) {
    _nAveraged = _FFT_HISTORY_SZ;
  }
  else {
    _nAveraged = 1;
  }
}
public void logX(boolean b) { _logX = b; }
public void logY(boolean b) { _logY = b; }
public void grid(boolean b) { _grid = b; }
public synchronized void setAutoScale(boolean b) { _autoScale = b; }

//======================Rendering functions========================
/*
 * returns the index of the largest value in a double array.
 * @param double[]
 * @return int
 */
int getMaxIndex(double[] array) {
  int index = 0;
  // Because the search starts from -1.0, values at or below -1 never win, and an array with no
  // larger value yields index 0.
  double max = -1.0;
  for (int i=0; i<array.length; i++) {
    if (array[i] > max) {
      max = array[i];
      index =  i;
    }
  }
  return index;
}

/*
 * returns the the largest value in a double array.
 * @param double[]
 * @return double
 */
double getMax(double[] array) {
  return array[getMaxIndex(array)];
}

/*
 * returns the index of the smallest non-zero value in a double array.
 * @param double[]
 * @return int
 */
int getMinIndex(double[] array) {
  double min = Double.MAX_VALUE;
  int index = 0;
  for (int i=0; i<array.length; i++) {
    // Zeros are skipped because convertToLog leaves them as 0; if every value is zero, index 0 is
    // returned.
    if (array[i] == 0.0) continue;
    if (array[i] < min) {
      min = array[i];
      index =  i;
    }
  }
  return index;
}

/*
 * returns the the smallest non-zero value in a double array.
 * @param double[]
 * @return double
 */
double getMin(double[] array) {
  return array[getMinIndex(array)];
}

/*
 * returns the mean of a double array.
 * @param double[]
 * @return double
 */
double getMean(double[] array) {
  double mean = 0.0;
  for (int i=0; i<array.length; i++) {
    mean += array[i];
  }
  return mean/array.length;
}

/*
 * Squares the values, then scales result back to the original max.
 * @param double[]
 */
void doPeakEnhancement(double[] array) {
  // Squares every value, then rescales so the value at _maxCountIndex keeps its size. For example,
  // max 100 and value 10 become 10000 and 100, the factor is 100/10000 = 0.01, and they end as 100
  // and 1, widening the gap.
  double max = array[_maxCountIndex];
  double d;
  for (int i=0; i<array.length; i++) {
    d = array[i];
    array[i] = d*d;
  }
  d = max/array[_maxCountIndex];
  for (int i=0; i<array.length; i++) {
    array[i] *= d;
  }
}

/*
 * Divides values below the given mean by 2.
 * @param double[]
 */
void doNoiseReduction(double[] array, double mean) {
  for (int i=0; i<array.length; i++) {
    // Only values strictly below the mean are halved; the mean is not recomputed during the loop.
    if (array[i] < mean) array[i] /= 2.0;
  }
}

/*
 * Scales the values to a log base 10.
 * @param double[]
 */
void convertToLog(double[] array) {
  for (int i=0; i<array.length; i++) {
    if (array[i] == 0.0) continue;
    // Dividing the natural log by 2.3025, close to ln 10, gives roughly log base 10; values below
    // 1 turn negative.
    array[i] = Math.log(array[i])/2.3025;
  }
}

/*
 * Scales the values from counts to Volts, or to acceleration.
 * @param double[]
 */
void convertCounts(double[] array, int displayunits) {
  double scalefactor = 1.0;
  switch (displayunits) {
    case _Y_DISPLAY_COUNTS:
      break;
    case _Y_DISPLAY_VOLTS:
      scalefactor = _countsPerVolt/.92;
      break;
    case _Y_DISPLAY_G:
      scalefactor = _countsPerVolt*_sns/.92;
      break;
    case _Y_DISPLAY_CM:
      scalefactor = _countsPerVolt*_sns/980.665/.92;
      break;
    case _Y_DISPLAY_GAL:
      scalefactor = _countsPerVolt*_sns/981.0/.92;
      break;
    case _Y_DISPLAY_OTHER:
      scalefactor = _otherScaleFactor/.92;
      break;
  }
  for (int i=0; i<array.length; i++) {
    // Every unit other than counts divides by a factor built from _countsPerVolt, _sns or the
    // other-units factor; counts keep a factor of 1.
    array[i] /= scalefactor;
  }
}

public synchronized void refresh() { // Called upon new data set
  if(_fftDataSet == null) return;

  // Works on a clone, so unit and log conversion never alter _origBuf, and a repeated refresh
  // starts again from raw values.
  _paintBuf = _origBuf.clone();

  // The peak index is taken on raw counts before unit conversion; it also fixes the dominant
  // frequency and the log peak.
  _maxCountIndex = getMaxIndex(_paintBuf);
  if(_yDisplayUnits != _Y_DISPLAY_COUNTS)
    convertCounts(_paintBuf,_yDisplayUnits);
  _minCountIndex = getMinIndex(_paintBuf);
  _maxCounts = _paintBuf[_maxCountIndex];
  _domFreq = d3Places(_fftDataSet.fftFreqAt(_maxCountIndex));

  convertToLog(_paintBuf);

  _logBuf = _paintBuf.clone();
  _maxLogIndex = _maxCountIndex;
  _minLogIndex = getMinIndex(_logBuf);
  // Legends are the log peak and trough widened by one decade and truncated toward zero. A peak of
  // 5000 gives log about 3.7, so the bound is 4; a trough of 0.5 gives -0.301-1 = -1.301, so the
  // bound is -1.
  _maxYLegend = (int)(_logBuf[_maxLogIndex]+1.0);
  _minYLegend = (int)(_logBuf[_minLogIndex]-1.0);


  int fftPoints=_fftDataSet.fftPoints();
  double[] freqBuf=new double[fftPoints];
  double[] yValBuf=new double[fftPoints];

  // Auto mode plots every FFT point. Otherwise only points whose frequency lies within [_freqLow,
  // _freqHi] are kept, copied from the first to the last matching index.
  if(_freqAuto) {
    for(int i=0;i<fftPoints;i++) {
      freqBuf[i]=_fftDataSet.fftFreqAt(i);
      yValBuf[i]=_fftDataSet.fftValueAt(i);
    }
  }
  else {
    int lowindex=-1,highindex=0,k=0;
    for(int i=0;i<fftPoints;i++)
      if( (_fftDataSet.fftFreqAt(i)>=_freqLow) &&
          (_fftDataSet.fftFreqAt(i)<=_freqHi)) {
        if(lowindex < 0)
          lowindex=i;
        highindex=i;
        k++;
      }

    // With two or fewer points in the window, the method returns and the graph keeps its previous
    // data.
    if(k<=2) return;

    freqBuf=new double[k];
    yValBuf=new double[k];

    k=0;
    for(int j=lowindex;j<=highindex;j++) {
      freqBuf[k]=_fftDataSet.fftFreqAt(j);
      yValBuf[k]=_fftDataSet.fftValueAt(j);
      k++;
    }
  }


  DataSet freqDataSet = new DataSet(freqBuf);
  DataSet yValDataSet = new DataSet(yValBuf);
  // A zero minimum ends the refresh before the graph panel is touched, leaving the previous plot.
  if(yValDataSet.minPeak() == 0.0) return;

  _kPanel.setDataSet(0,freqDataSet);
    /* needed for data limits */
  _kPanel.setFrequencyDataSet(0,freqDataSet);
  _kPanel.setSps(_fftDataSet.sampleRate());

  _kPanel.setAlternateDataSet(0,yValDataSet);
  _kPanel.setAlternate(true);

  int npts = _kPanel.frequencyDataSet(0,0).points();
  double xMin = _kPanel.frequencyDataSet(0,0).valueAt(0);
  double xMax = _kPanel.frequencyDataSet(0,0).valueAt(npts-1);
  double yMax = _kPanel.alternateDataSet(0,0).maxPeak();
  double yMin = _kPanel.alternateDataSet(0,0).minPeak();
  double mult=1.0;
  double scalefactor=1.0;

  switch(_yDisplayUnits) {
    case _Y_DISPLAY_COUNTS:
      break;
    case _Y_DISPLAY_VOLTS:
      scalefactor = _countsPerVolt/.92;
      break;
    case _Y_DISPLAY_G:
      scalefactor = _countsPerVolt*_sns/.92;
      break;
    case _Y_DISPLAY_CM:
      scalefactor = _countsPerVolt*_sns/980.665/.92;
      break;
    case _Y_DISPLAY_GAL:
      scalefactor = _countsPerVolt*_sns/981.0/.92;
      break;
    case _Y_DISPLAY_OTHER:
      scalefactor = _otherScaleFactor/.92;
      break;
  }
  // The plotted values stay raw, and the y-axis labels are multiplied by mult = 1/scalefactor to
  // show the chosen units.
  mult=1.0/scalefactor;
  _kPanel.setYAxisFormat(mult,8);

  double dataLimit=1.0;
  // Manual limits are decade exponents turned back into raw values. With logY, upper 3 and counts
  // units, yMax = 10^2 = 100, and lower -1 gives yMin = 10^0 = 1.
  if(! _autoScale) {
    int factr=0;
    if(_logY) factr=1;
    yMax=Math.pow(10.0,(_yUserUpperLimit-factr))/mult;
    yMin=Math.pow(10.0,(_yUserLowerLimit+1.0))/mult;
  }
  else
  { // Set _yUserUpperLimit & _yUserLowerLimit from the data
    // Autoscale writes the data-derived decades back, so the getters report the range shown;
    // linear Y also gets 10% headroom above the peak.
    _yUserUpperLimit=_maxYLegend;
    _yUserLowerLimit=_minYLegend;
    if(!_logY) dataLimit=1.1;
  }


  _kPanel.setLinearDataLimits(xMin *(1.0),yMax *dataLimit, xMax, yMin);
  _kPanel.setLogLin(_logX, _logY);
  _kPanel.setGridMode(_grid);
  // One decade of margin is added only when the frequency range is automatic.
  if(_freqAuto)
    _kPanel.setDecadeMargin(1);
  else
    _kPanel.setDecadeMargin(0);

  repaint();
}

/**
 * Drops the oldest arrays until at most _nAveraged remain, so the newest set is always last.
 */
void addToFFTHistory(double[] array) {
  _fftHistory.add(array);
  while (_fftHistory.size() > _nAveraged) _fftHistory.removeElementAt(0);
}

/**
 * Synchronized with renderLoop: the worker holds the monitor except inside wait(), so notify here
 * runs only while the worker is waiting for it.
 */
public synchronized void render() {
  if (! _paused) {
    _instancePaused = false;
    this.notify();
  }
  else {
    if (! _instancePaused) {
      _instancePaused = true;
      repaint(); // Hackola to redraw paused display
    }
  }
}

/*
 * This loop is running in a second Thread (worker).  Every time
 * render() calls notify() from the first Thread, the loop wakes and calls refresh().
 */
private synchronized void renderLoop() {
  // The worker keeps the monitor for the whole loop; wait() releases it, and refresh then runs on
  // this thread under the same lock as the setters and paint.
  try {
    while(true) {
      this.wait();
      this.refresh();
    }
  }
  catch(InterruptedException e) {
  }
  catch (Exception e) {
    // Any other exception is reported and also ends the loop, so no further refreshes happen.
    GUI.error("renderLoop1: "+e.getMessage());
  }
}

/**
 * Returns a double truncated to 3 decimal places.
 * @param double
 * @return double
 */
private double d3Places(double d) {
  // The cast truncates toward zero: 12.34567 becomes 12345, then 12.345, and -1.2349 becomes
  // -1.234.
  long l = (long) (d * 1000.0);
  return ((double)l)/1000.0;
}


/**
 * Runs under the lock, so refresh cannot replace the buffers and fields while the status text is
 * built from them.
 */
public void paint(Graphics g) {
  synchronized (this) {
    super.paint(g);
    if (_paintBuf == null) {
      if(_paused) _statusBar.setText(" PAUSED");
      else _statusBar.setText(" ");
      return;
    }
    // Runs under the lock, so refresh() cannot replace the buffers and fields while they are read.
    updateStatusBar();
  }
}

/**
 * Updates the status line with new values.
 */
private void updateStatusBar() {
  StringBuffer sb = new StringBuffer();
  sb.append(" Dom Hz: ");
  sb.append(d3Places(_domFreq));
  sb.append("  Peak: ");
  sb.append(d3Places(_logBuf[_maxLogIndex]));
  sb.append(" (");
  // Counts are shown as a whole number, while converted units keep three decimals.
  if (_yDisplayUnits != _Y_DISPLAY_COUNTS) sb.append(d3Places(_maxCounts));
  else sb.append((long)_maxCounts);
  sb.append(")");
  if (_yDisplayUnits >= _Y_DISPLAY_VOLTS) {
    sb.append("  Counts/V: ");
    sb.append(Misc.places(_countsPerVolt,1));
  }
  if (_yDisplayUnits >= _Y_DISPLAY_G) {
    sb.append("  Sens: ");
    sb.append(Misc.places(_sns,3));
  }
  if(_paused) sb.append("  PAUSED");
  _statusBar.setText(sb.toString());
}

/**
 * @return boolean
 */
public boolean isFocusTraversable() { return true; }

/**
* This class implements the thread that updates the Graphics Panel
 */
private static class RenderWorker extends Thread {
  private final FFTPanel owner;
  private RenderWorker(FFTPanel p) {
    owner = p;
  }

  /**
   * Called by start().  Runs the panel's render loop.
   */
  public void run() {
    owner.renderLoop();
  }
}

}
