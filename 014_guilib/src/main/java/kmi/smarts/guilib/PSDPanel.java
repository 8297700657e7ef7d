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
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;

/**
 * Plots a power spectral density as frequency against power in a KGraphicPanel, with a status bar
 * below it. A background RenderWorker redraws the plot after each render() call.
 */
public class PSDPanel extends JPanel {
	//  CONSTANTS
	/**
	 * Maximum number of spectrum blocks averaged together.
	 */
	private static final int _PSD_HISTORY_SZ = 64;

	/**
	 * PSD values displayed as Counts^2/Hz PP.
	 */
	private static final int _Y_DISPLAY_COUNTS = 1;

	/**
	 * PSD values displayed as (Volts)^2/Hz PP.
	 */
	private static final int _Y_DISPLAY_VOLTS = 2;

	/**
	 * PSD values displayed as g^2/Hz PP.
	 */
	private static final int _Y_DISPLAY_G = 3;

	/**
	 * PSD values displayed as cm^2/s^4/Hz PP.
	 */
	private static final int _Y_DISPLAY_CM = 4;

	/**
	 * PSD values displayed as gal^2/Hz PP.
	 */
	private static final int _Y_DISPLAY_GAL = 5;

	/**
	 * PSD values displayed abbreviation^2/Hz PP.
	 */
	private static final int _Y_DISPLAY_OTHER = 6;

	//  Y AXIS LEGENDS for component display_modes.
	//
	private static final String _yUnitsStringCounts  = "Counts^2/Hz PP";
	private static final String _yUnitsStringVolts   = "Volts^2/Hz PP";
	private static final String _yUnitsStringG       = "g^2/Hz PP";
	private static final String _yUnitsStringCM      = "cm^2/s^4/Hz PP";
	private static final String _yUnitsStringGAL     = "gal^2/Hz PP";

	//  GUI
	//
	private static Color _bgColorPos          = Color.black;
	private static Color _bgColorNeg          = Color.white;
	private static Color _reticleColorPos     = Color.white;
	private static Color _reticleColorNeg     = Color.black;
	private static Color _sampleColorPos      = Color.green;
	private static Color _sampleColorNeg      = Color.blue;
	private static Color _statusColorPos      = Color.white;
	private static Color _statusColorNeg      = Color.black;
	private static Color _statusBGColorPos    = Color.darkGray;
	private static Color _statusBGColorNeg    = Color.lightGray;
	private static Color _legendColorPos      = Color.white;
	private static Color _legendColorNeg      = Color.black;
	private static Color _legendColorMinorPos = Color.gray;
	private static Color _legendColorMinorNeg = Color.lightGray;
	private static Color _unitsColorPos       = Color.yellow;
	private static Color _unitsColorNeg       = Color.darkGray;

	/**
	 * Static, so pausing one PSDPanel pauses every instance.
	 */
	private static boolean _paused            = false;

	private final BorderLayout _borderLayout  = new BorderLayout();
	private final JLabel _statusBar           = new JLabel();

	private KGraphicPanel _kPanel             = new KGraphicPanel();
	private final RenderWorker _worker        = new RenderWorker(this);

	private Vector _psdHistory                = new Vector();

	private boolean _autoScale                = true;

	private boolean _averaging                = false;

	private boolean _instancePaused           = false;

	private boolean _negative                 = false;

	private boolean _logX                     = true;

	private boolean _logY                     = true;

	private boolean _grid                     = false;

	private double _domFreq                   = -1.0;

	private double _maxCounts                 = 0.0;

	private double _scaleFactor               = 1.0;

	private double[] _logBuf                  = null;

	private double[] _origBuf                 = null;

	private double[] _paintBuf                = null;

	private PSDDataSet _psdDataSet            = null;

	private int _bottomMargin                 = 60;

	private double _countsPerVolt             = 1.0;

	private double _sns                       = -1.0;

	private int _height                       = 0;

	private int _leftMargin                   = 90;

	private int _maxCountIndex                = 0;

	private int _maxGraphicY                  = 0;

	private int _maxLogIndex                  = 0;

	private int _maxYLegend                   = 4;

	private int _minCountIndex                = 0;

	private int _minLogIndex                  = 0;

	private int _minYLegend                   = -1;

	private int _nAveraged                    = 1;

	private int _rightMargin                  = 10;

	private int _topMargin                    = 30;

	private int _width                        = 0;

	private int _yDisplayUnits                = _Y_DISPLAY_COUNTS;

	private int _yUserLowerLimit              = 0;

	private int _yUserUpperLimit              = 0;

	private String _yUnitsString              = _yUnitsStringCounts;

	private String _otherabbreviation         = null;

	private double _otherScaleFactor          = 1.0;

	private int _otherDecimalPlaces           = 0;

	private double _freqHi                    = -1.0;

	private double _freqLow                   = -1.0;

	private boolean _freqAuto                 = true;

	private int _blockSize                    = -1;

	private boolean _blockSizeAuto            = true;

	//   METHODS
	//
	/**
	 * Create PSDPanel.
	 */
	public PSDPanel() {
		try {
			jbInit();
			// The worker blocks in renderLoop until render() notifies it, so starting it here
			// draws nothing yet.
			_worker.start();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the PSDPanel GUI.
	 */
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

		this.add(_kPanel,   BorderLayout.CENTER);
		this.add(_statusBar, BorderLayout.SOUTH);

		this.setFont(new Font("Monospaced", Font.PLAIN, 14));

		this.setPreferredSize(new Dimension(_leftMargin + _rightMargin + 550,
		                                    getHeight()));

		// Applies the initial colours and axis titles to _kPanel.
		setYDisplayUnits(_yDisplayUnits);
	}

	public void quit() {
		// Interrupting breaks renderLoop out of wait(), which ends the worker thread.
		_worker.interrupt();
	}

	public synchronized void setNegative(boolean t) {
		_negative = t;

		if( _negative ) {
			setBackground(_bgColorNeg);
			_statusBar.setForeground(_statusColorNeg);
			_statusBar.setBackground(_statusBGColorNeg);
		}
		else {
			setBackground(_bgColorPos);
			_statusBar.setForeground(_statusColorPos);
			_statusBar.setBackground(_statusBGColorPos);
		}

		//  rest of color changes dealt with by setYDisplayUnits()
		//
		setYDisplayUnits(_yDisplayUnits);
	}

	/**
	 * PSDPanel
	 * set the other y axis abbreviation.
	 */
	public synchronized void setOtherAbbreviation(String o) {
		_otherabbreviation = o;
	}

	/**
	 * PSDPanel
	 * set the other scale factor.
	 */
	public synchronized void setOtherScaleFactor(double o) {
		_otherScaleFactor = o;
	}

	/**
	 * PSDPanel
	 * set the number of places to display for the other
	 * y axis scale value.
	 */
	public synchronized void setOtherDecimalPlaces(int d) {
		_otherDecimalPlaces = d;
	}

	/**
	 * Put a new data set into the data buffer.
	 */
	public synchronized void setPSDDataSet(PSDDataSet d) {
		// While paused, incoming data sets are dropped rather than queued.
		if( _paused || (d == null) ) {
			return;
		}

		// The new block goes into the history before averaging, so the average includes it.
		addToPSDHistory(d.values());

		//  take average of N PSD blocks.
		//
		if( _nAveraged > 1 ) {
			int sps  = d.sampleRate();
			// The first block is counted whole, and each later block adds sps points. For example,
			// 3 blocks of 1000 samples at 100 sps give 1000 + 2*100 = 1200.
			int n    = ((double[])_psdHistory.get(0)).length +
			           (_psdHistory.size() - 1) * sps;

			double[] avBuf       = new double[n];
			int j                = 0;

			for(int i = 0; i < _psdHistory.size(); i++) {
				double[] buf = (double[])_psdHistory.get(i);

				if( i == 0 ) {
					//  First block is taken whole,
					//  so we don't skip points.
					//
					for(int k = 0; k < buf.length; k++) {
						avBuf[j++] = buf[k];
					}
				}
				else {
					//  Take only the last 1.0 seconds of the block.
					//
					int start = buf.length - sps;

					if( start < 0 ) {
						start = 0;
					}

					for(int k = start; k < buf.length; k++) {
						avBuf[j++] = buf[k];
					}
				}
			}

			// j, not n, is the filled length, because a later block shorter than sps adds fewer
			// than sps points.
			_psdDataSet = new PSDDataSet(avBuf, j, sps);
			_psdDataSet.psdParams(6, sps, 0.625);
			_psdDataSet.removeMean();
		}
		else {
			_psdDataSet = d;
		}

		//  The buffer for the PSD plot.
		//
		_origBuf = _psdDataSet.psdValues();
	}

	/**
	 * Clear all the data sets.
	 */
	public void clear() {
		// Only the state reset holds the lock; repaint is requested after it is released.
		synchronized(this) {
			_psdDataSet = null;
			_paintBuf   = null;
			_origBuf    = null;
			_psdHistory = new Vector();
		}

		this.repaint();
	}

	/**
	 * Pause the PSDPanel.
	 */
	public void pause() {
		// Repaints so that paint() can show PAUSED in the status bar.
		_paused = true;
		this.repaint();
	}

	/**
	 * Resume scrolling after a pause.
	 */
	public void resume() {
		_paused = false;
	}

	/**
	 * Set the upper limit on the y axis (user scale values).
	 */
	public synchronized void setScaleUpperLimit(int scl) {
		// Clamps the value to at most 20 and keeps the upper limit at least 3 above the lower. For
		// example, upper 5 with lower 4 moves lower to 2.
		if( scl <= 20 ) {
			_yUserUpperLimit = scl;
		}
		else {
			_yUserUpperLimit = 20;
		}

		//  Protect against illegal limits.
		//
		if( _yUserUpperLimit <= _yUserLowerLimit + 2 ) {
			// The two setters can call each other. This ends because each call opens a gap of 3,
			// or the gap is re-fixed once after the -20 or 20 clamp.
			setScaleLowerLimit(_yUserUpperLimit - 3);
		}
	}

	/**
	 * Set the lower limit on the y axis (user scale values).
	 */
	public synchronized void setScaleLowerLimit(int scl) {
		// Clamps the value to at least -20 and keeps the lower limit at least 3 below the upper.
		if( scl >= -20 ) {
			_yUserLowerLimit = scl;
		}
		else {
			_yUserLowerLimit = -20;
		}

		//  Protect against illegal limits.
		//
		if( _yUserLowerLimit >= _yUserUpperLimit - 2 ) {
			setScaleUpperLimit(_yUserLowerLimit + 3);
		}
	}

	/**
	 * Query the upper limit on y axis from PSDPanel.
	 */
	public int getScaleUpperLimit() {
		return _yUserUpperLimit;
	}

	/**
	 * Query the lower limit on y axis from PSDPanel.
	 */
	public int getScaleLowerLimit() {
		return _yUserLowerLimit;
	}

	/**
	 * These limits take effect on the next refresh().
	 */
	public void setFreqLimits(double freqHi, double freqLow, boolean freqAuto) {
		_freqHi   = freqHi;
		_freqLow  = freqLow;
		_freqAuto = freqAuto;
	}

	public void setBlockSize(int bs, boolean bsAuto) {
		_blockSize     = bs;
		_blockSizeAuto = bsAuto;
	}

	/**
	 * Set counts per volt for scaling.
	 */
	public synchronized void setCPV(double cpv) {
		// Zero or negative values are ignored and the previous factor is kept.
		if( cpv > 0.0 ) {
			_countsPerVolt = cpv;
		}
	}

	/**
	 * Set sensitivity (V/m/s - displacement) for scaling.
	 */
	public synchronized void setSNS(double s) {
		// _sns stays -1.0 until a positive value is set.
		if( s > 0.0 ) {
			_sns = s;
		}
	}

	/**
	 * Set display mode for display (only used on fresh paints!).
	 */
	public void setYDisplayUnits(int y_display_units) {
		// An unknown value leaves the units unchanged, but the colours and titles are still
		// reapplied.
		switch(y_display_units) {
		case _Y_DISPLAY_VOLTS:
			_yUnitsString = _yUnitsStringVolts;
			_yDisplayUnits      = y_display_units;
			break;

		case _Y_DISPLAY_G:
			_yUnitsString = _yUnitsStringG;
			_yDisplayUnits      = y_display_units;
			break;

		case _Y_DISPLAY_CM:
			_yUnitsString = _yUnitsStringCM;
			_yDisplayUnits      = y_display_units;
			break;

		case _Y_DISPLAY_GAL:
			_yUnitsString = _yUnitsStringGAL;
			_yDisplayUnits      = y_display_units;
			break;

		case _Y_DISPLAY_OTHER:
			// The abbreviation is read now. A later setOtherAbbreviation shows only after this
			// method is called again.
			_yUnitsString = _otherabbreviation + "^2/Hz PP";
			_yDisplayUnits      = y_display_units;
			break;

		case _Y_DISPLAY_COUNTS:
			_yUnitsString = _yUnitsStringCounts;
			_yDisplayUnits      = y_display_units;
			break;
		}

		//  GUI changes on setYDisplayUnits().
		//
		Color unitsColor      = _unitsColorPos;
		Color bgColor         = _bgColorPos;
		Color legendColor     = _legendColorPos;
		Color legendMinColor  = _legendColorMinorPos;
		Color sampColor       = _sampleColorPos;

		if( _negative ) {
			unitsColor      = _unitsColorNeg;
			bgColor         = _bgColorNeg;
			legendColor     = _legendColorNeg;
			legendMinColor  = _legendColorMinorNeg;
			sampColor       = _sampleColorNeg;
		}

		_kPanel.setBackground(bgColor);
		_kPanel.setDataColor(0, sampColor);

		_kPanel.setAxisLegends(new Font("Monospaced", Font.PLAIN, 14),
		                       new Font("Monospaced", Font.PLAIN, 10),
		                       legendColor, legendMinColor);

		_kPanel.setLeftTitle(_yUnitsString,
		                     new Font("Monospaced", Font.PLAIN, 14), unitsColor);

		_kPanel.setBottomTitle("Frequency  Hz",
		                       new Font("Monospaced", Font.PLAIN, 14), unitsColor);
	}

	/**
	 * Set averaging for display.
	 */
	public void averaging(boolean a) {
		// The new depth applies on the next addToPSDHistory, which prunes the history to
		// _nAveraged.
		_averaging = a;

		if( _averaging ) {
			_nAveraged = _PSD_HISTORY_SZ;
		}
		else {
			_nAveraged = 1;
		}
	}

	/**
	 * Set true for log x scale.
	 */
	public void logX(boolean b) {
		_logX = b;
	}

	/**
	 * Set true for log y scale.
	 */
	public void logY(boolean b) {
		_logY = b;
	}

	/**
	 * Set true for graticule on.
	 */
	public void grid(boolean b) {
		_grid = b;
	}

	/**
	 * Set autoscaling.
	 */
	public synchronized void setAutoScale(boolean a) {
		_autoScale = a;
	}

	/**
	 * Get max index in an array<BR>.
	 */
	int getMaxIndex(double[] data) {
		// The search starts at -1.0, so index 0 is returned for an empty array or when no value
		// exceeds -1. On ties, the first maximum wins.
		double max = -1.0;
		int index  = 0;

		for(int i = 0; i < data.length; i++) {
			if( data[i] > max ) {
				max   = data[i];
				index = i;
			}
		}

		return index;
	}

	/**
	 * Get the max value in an array.
	 */
	double getMax(double[] data) {
		return data[getMaxIndex(data)];
	}

	/**
	 * Get min index in an array<BR>.
	 */
	int getMinIndex(double[] data) {
		// Zeros are skipped, so this returns the smallest nonzero value. An empty or all-zero
		// array gives index 0.
		double min = Double.MAX_VALUE;
		int index  = 0;

		for(int i = 0; i < data.length; i++) {
			if( (data[i] != 0.0) && (data[i] < min) ) {
				min   = data[i];
				index = i;
			}
		}

		return index;
	}

	/**
	 * Get the min value in an array.
	 */
	double getMin(double[] data) {
		return data[getMinIndex(data)];
	}

	/**
	 * Get the mean of an array.
	 */
	double getMean(double[] data) {
		double mean = 0.0;

		for(int i = 0; i < data.length; i++) {
			mean += data[i];
		}

		// An empty array gives 0/0, which is NaN.
		return (mean / ((double)data.length));
	}

	/**
	 * Convert an array of values to log10(array value).
	 * attention - input array is overwritten by log values.
	 */
	void convertToLog(double[] a) {
		for(int i = 0; i < a.length; i++) {
			if( a[i] != 0.0 ) {
				// 2.3025 approximates ln(10), so this is about log10. Zeros are left as 0.
				a[i] = Math.log(a[i]) / 2.3025;
			}
		}
	}

	/**
	 * Convert counts to whatever units at one freq
	 * This convert operates on a buffer<BR>
	 * The input buffer is CHANGED.<BR>.
	 * only one reference filter at a time assumed at the moment.
	 */
	void convertCounts(double[] buf, int y_display_units) {
		// The factor is squared below because PSD is in squared units. For example, in volts with
		// 400 counts/V: (400/0.92)^2 ≈ 189,036.
		double cpsq = 1.0;

		//  total gain of out ref filter goes by simame name
		//  is normalized 0.91 to 0.93 for all filters so fix to 0.92.
		//
		switch(y_display_units) {
		case _Y_DISPLAY_VOLTS:
			cpsq = _countsPerVolt / 0.92;
			break;

		case _Y_DISPLAY_G:
			cpsq = _countsPerVolt * _sns / 0.92;
			break;

		case _Y_DISPLAY_CM:
			// 980.665 is standard gravity in cm/s^2.
			cpsq = _countsPerVolt * _sns / 980.665 / 0.92;
			break;

		case _Y_DISPLAY_GAL:
			cpsq = _countsPerVolt * _sns / 981.0 / 0.92;
			break;

		case _Y_DISPLAY_OTHER:
			cpsq = _otherScaleFactor / 0.92;
			break;

		case _Y_DISPLAY_COUNTS:

		default:
			break;
		}

		cpsq *= cpsq;

		for(int i = 0; i < buf.length; i++) {
			buf[i] /= cpsq;
		}
	}

	/**
	 * Refresh the display from the current data set.
	 */
	public synchronized void refresh() {
		// Nothing is drawn until a data set has arrived.
		if( _psdDataSet == null ) {
			return;
		}

		//  Allow resetting block size interactively.
		//
		if( !_blockSizeAuto ) {
			// With a manual block size, the spectrum is recomputed from the current data set.
			_psdDataSet.setBlockSize(_blockSize);
			_origBuf = _psdDataSet.psdValues();
		}

		//  alway work on a clone because not making use of synch better.
		//
		_paintBuf = _origBuf.clone();

		//  Count conversion & freq. done BEFORE log conversion of data.
		//
		_maxCountIndex = getMaxIndex(_paintBuf);

		// The conversion scales every point by one positive factor, so the peak index found before
		// it still marks the peak.
		if( _yDisplayUnits != _Y_DISPLAY_COUNTS ) {
			convertCounts(_paintBuf, _yDisplayUnits);
		}

		_minCountIndex = getMinIndex(_paintBuf);
		_maxCounts     = _paintBuf[_maxCountIndex];

		_domFreq = d3Places(_psdDataSet.psdFreqAt(_maxCountIndex));

		//  Convert to log scale for display
		//
		convertToLog(_paintBuf);

		_logBuf       = _paintBuf.clone();
		// log10 keeps the order of the values, so the peak index is unchanged.
		_maxLogIndex  = _maxCountIndex;
		_minLogIndex  = getMinIndex(_logBuf);
		// The legend extends one decade past the data, and the cast truncates toward zero. For
		// example, a peak at 3.4 gives 4, and a minimum at -2.3 gives -3.
		_maxYLegend   = (int)(_logBuf[_maxLogIndex] + 1.0);
		_minYLegend   = (int)(_logBuf[_minLogIndex] - 1.0);

        // The plotted y values come straight from the data set. The unit conversion reaches the
        // panel through setYAxisFormat below.
        int np=_psdDataSet.psdPoints();
		double[] xp=new double[np];
        double[] yp=new double[np];
		if( _freqAuto)  {
			//  auto freq scaling
			//
			for (int i = 0; i < np; i++) {
				xp[i] = _psdDataSet.psdFreqAt(i);
				yp[i] = _psdDataSet.psdValueAt(i);
				}
		}  else  {

			//  specified freq range.  must test for sufficient points
			//
			int ntoo=0;
			// -1 marks that no point in the range has been found yet.
			int fpt=-1;
			int lpt=0;
			for (int i = 0; i < np; i++) 
			   {
			   if(_psdDataSet.psdFreqAt(i) >= _freqLow
				    && _psdDataSet.psdFreqAt(i) <= _freqHi )
				   {
					if( fpt < 0)
						 fpt = i;
					lpt = i;
					ntoo++;
				   }
			   }

			// At least 3 points must fall inside the range, or the previous plot is kept. The copy
			// of fpt..lpt into ntoo slots relies on the in-range points forming one contiguous
			// run.
			if( ntoo > 2 )  {
				xp=new double [ntoo];
				yp=new double [ntoo];
				
				int it=0;
				for (int i = fpt;  i <= lpt; i++) 
				   {
					xp[it] = _psdDataSet.psdFreqAt(i);
					yp[it] = _psdDataSet.psdValueAt(i);
					it++;
				   }
			    }  else  {
					return;
				}
		    }
		DataSet xDS = new DataSet(xp);
        DataSet yDS = new DataSet(yp);
		// A zero minimum would plot as minus infinity on a log axis, so nothing is drawn.
		if( yDS.minPeak() == 0.0 )
			return;

		_kPanel.setDataSet(0, xDS);
		_kPanel.setFrequencyDataSet(0, xDS);
		_kPanel.setSps(_psdDataSet.sampleRate());
		_kPanel.setAlternateDataSet(0, yDS);
		_kPanel.setAlternate(true);
			
		//  This was better than letting setLinearDataLimits default
		//  when plotting zero values get -infinity and set defaults.
		//
		int n = _kPanel.frequencyDataSet(0, 0).points();
		double frl = _kPanel.frequencyDataSet(0, 0).valueAt(0);
		double frh = _kPanel.frequencyDataSet(0, 0).valueAt(n - 1);
		double psh = _kPanel.alternateDataSet(0, 0).maxPeak();
		double psl = _kPanel.alternateDataSet(0, 0).minPeak();

		//  remove count conversion scaling set by Kgraphicpanel
		//
		double scl = 1.0;
		double cpsq = 1.0;

		// These factors must match convertCounts, or the axis labels will disagree with the status
		// bar.
		switch(_yDisplayUnits) {
		case _Y_DISPLAY_VOLTS:
			cpsq = _countsPerVolt / 0.92;
			break;

		case _Y_DISPLAY_G:
			cpsq = _countsPerVolt * _sns / 0.92;
			break;

		case _Y_DISPLAY_CM:
			cpsq = _countsPerVolt * _sns / 980.665 / 0.92;
			break;

		case _Y_DISPLAY_GAL:
			cpsq = _countsPerVolt * _sns / 981.0 / 0.92;
			break;

		case _Y_DISPLAY_OTHER:
			cpsq = _otherScaleFactor / 0.92;
			break;

		case _Y_DISPLAY_COUNTS:

		default:
			break;
		}

		cpsq *= cpsq;
		// The axis gets 1/factor^2. For example, a factor of 100 gives 1e-4.
		cpsq = 1.0 / cpsq;

		_kPanel.setYAxisFormat(cpsq, 8);

		double scale = 1.0;

		if( !_autoScale ) {
			//  old scale values are from sample rate != freq rate
			//
			int l = 0;

			if( _logY ) {
				l = 1;
			}

			// Converts user decades back to raw PSD. For counts with logY, an upper limit of 3 and
			// a lower limit of -2 give psh = 100 and psl = 0.1.
			psh = Math.pow(10.0, (double)(_yUserUpperLimit - l)) / cpsq;  /* hi psd */
			psl = Math.pow(10.0, (double)(_yUserLowerLimit + 1)) / cpsq;  /* low psd */
		}
		else {
			// The computed legends are written back, so getScaleUpperLimit and getScaleLowerLimit
			// report them.
			_yUserUpperLimit = _maxYLegend;
			_yUserLowerLimit = _minYLegend;

			//   kgrphlated sets lin hi scale power 10^n
			//
			if( !_logY ) {
				// Linear scale gets 10% headroom above the peak.
				scale = 1.1;
			}
		}

		_kPanel.setLinearDataLimits(frl, psh * scale, frh, psl);
		_kPanel.setLogLin(_logX, _logY);

		_kPanel.setGridMode(_grid);

		if( _freqAuto ) {
			_kPanel.setDecadeMargin(1);
		}
		else {
			_kPanel.setDecadeMargin(0);
		}

		this.repaint();
	}

	//  Add the new buffer to the PSD history.
	//  must prune _psdHistory here.
	//
	void addToPSDHistory(double[] buf) {
		// Drops the oldest blocks first, keeping at most _nAveraged.
		_psdHistory.add(buf);

		while( _psdHistory.size() > _nAveraged ) {
			_psdHistory.removeElementAt(0);
		}
	}

	//*************************************
	//  Render Thread
	//*************************************
	/**
	 * Wake the render thread when running.
	 */
	public synchronized void render() {
		// When running, this wakes the worker. When paused, it repaints only once, and
		// _instancePaused blocks further repaints until running resumes.
		if( !_paused ) {
			_instancePaused = false;
			notify();
		}
		else if( !_instancePaused ) {
			_instancePaused = true;
			this.repaint();
		}
	}

	/**
	 * wait() releases the lock while idle, and refresh() runs holding it. A render() made during
	 * refresh finds no waiter and is not queued.
	 */
	private synchronized void renderLoop() {
		try {
			while(true) {
				wait();
				refresh();
			}
		}
		catch(InterruptedException ignored) {
		}
		catch(Exception e) {
			// Any other exception ends the loop, so no further refreshes happen.
			GUI.error("renderLoop2: " + e.getMessage());
		}
	}

	//===========================================
	//  Data Massage
	//===========================================
	/**
	 * Take a double and return it rounded to 3 places after the decimal.
	 */
	private double d3Places(double d) {
		// Truncates toward zero rather than rounding. For example, 2.3459 gives 2.345 and -1.2349
		// gives -1.234.
		return ((long)(d * 1000.)) / 1000.0;
	}

	//===========================================
	//  Display Massage
	//===========================================
	/**
	 * This should only trigger repaint - GUI
	 * so never call directly except here.
	 */
	public void paint(Graphics g) {
		// The lock covers the empty-buffer check and updateStatusBar, which reads the fields that
		// refresh sets.
		synchronized(this) {
			super.paint(g);

			//  only do status bar here.
			//
			if( _paintBuf == null ) {
				if( _paused ) {
					_statusBar.setText(" PAUSED");
				}
				else {
					_statusBar.setText(" ");
				}

				return;
			}

			updateStatusBar();
		}
	}

	/**
	 * Update the status bar.
	 * Status bar only updated on paint calls.
	 */
	private void updateStatusBar() {
		StringBuffer sbuff = new StringBuffer();

		sbuff.append(" Dom Hz: ");
		sbuff.append(d3Places(_domFreq));
		sbuff.append("  Peak: ");
		sbuff.append(d3Places(_logBuf[_maxLogIndex]));
		sbuff.append(" (");

		if( _yDisplayUnits != _Y_DISPLAY_COUNTS ) {
			sbuff.append(d3Places(_maxCounts));
		}
		else {
			sbuff.append((long)_maxCounts);
		}

		sbuff.append(")");

		// Relies on the constant order: VOLTS and above show counts per volt, and G and above,
		// including OTHER, also show sensitivity.
		if( _yDisplayUnits >= _Y_DISPLAY_VOLTS ) {
			sbuff.append("  Counts/V: ");
			sbuff.append(Misc.places(_countsPerVolt, 1));
		}

		if( _yDisplayUnits >= _Y_DISPLAY_G ) {
			sbuff.append("  Sens: ");
			sbuff.append(Misc.places(_sns, 3));
		}

		if( _paused ) {
			sbuff.append("  PAUSED");
		}

		_statusBar.setText(sbuff.toString());
	}

	/**
	 * Allow the panel to receive focus.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 * Static, so the thread holds only the panel passed to it.
	 */
	private static class RenderWorker extends Thread {
		private final PSDPanel panel;

		private RenderWorker(PSDPanel panel) {
			this.panel = panel;
		}

		public void run() {
			panel.renderLoop();
		}
	}
}
