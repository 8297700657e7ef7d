package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;

/**
 *  A scope panel that renders samples with its own thread
 */
public class ScopePanel extends JPanel {

    private static final int _Y_DISPLAY_COUNTS = 1; // Original units before scaling
    private static final int _Y_DISPLAY_VOLTS = 2; // Volts
    private static final int _Y_DISPLAY_G = 3; // G
    private static final int _Y_DISPLAY_CM = 4; // cm/s/s
    private static final int _Y_DISPLAY_GAL = 5; // gal
    private static final int _Y_DISPLAY_OTHER = 6; // alt units, scale factor & suffix translates to counts

    private static Color _bgColorPos = Color.black; // background
    private static Color _bgColorNeg = Color.white; // background
    private static Color _clickColor = Color.red;    // line color
    private static Color _reticleColorPos = Color.white; // line color
    private static Color _reticleColorNeg = Color.black; // line color
    private static Color _sampleColorPos = Color.green; // data rendering color
    private static Color _sampleColorNeg = Color.blue; // data rendering color
    private static Color _statusColorPos = Color.white; // status bar
    private static Color _statusColorNeg = Color.black; // status bar
    private static Color _statusBGColorPos = Color.darkGray; // status bar 
    private static Color _statusBGColorNeg = Color.lightGray; // status bar 
    private static Color _boxColorPos = Color.blue.darker(); // peak selection box
    private static Color _boxColorNeg = Color.lightGray; // peak selection box

    private Font titleFont = new Font("Dialog", Font.BOLD, 10);
    private Font superFont = new Font("Dialog", Font.BOLD, 6);
    /**
     * Static, so pausing any ScopePanel pauses every panel in the JVM, and resuming one resumes
     * all of them.
     */
    private static boolean _paused = false;

    private BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Initial capacity only. requestRepaint replaces this buffer with one sized to windowWidth *
     * sps on its first call once sps is known.
     */
    private IntRingBuf _ringBuf = new IntRingBuf(8192); // samples
    private IntRingBuf _psdRingBuf = null; // samples - created on demand
    private KGraphicPanel _graphicPanel = new KGraphicPanel(); // sample display
    private JLabel _statusBar = new JLabel();      // status display
    private RenderWorker _worker = new RenderWorker(this); // render thread
    private boolean _autoScale = true; // auto scale Y axis
    private boolean _instancePaused = false; // pause already rendered
    private boolean _removeMean = false; // remove mean before painting
    private boolean _realTimeFFT = false; // FFT off by default
    private boolean _negative = false;  // Negative signal printing
    private int _minBitLevel = 15; // minimum numbers of counts for an auto fill
    private double _cpv = 1.0; // counts per volt in source data (use 1.0 as default)
    private double _sns = 1.25; // sensitivity
    private double _mean = 0; // last mean in case it's needed
    private double _yLimits = 1.0; // Y axis limits myx and min
    private double _liveYLimits = 1.0; // Y axis limits myx and min
    private double _origBuf[] = null; // last buffer of samples before mean removal
    private double _paintBuf[] = null; // buffer of samples currently painted
    private double _psdbuf[] = null; // buffer of samples for PSD (may be greater than current screen length)
    private double _peak = 0; // peak absolute sample in window
    private double _rms = 0; // temp for displaying
    private double _peakToPeak = 0; // difference from max sample size to min
    private int _height = 0; // plot area we can safely use
    private int _paintBufSampleNum = 0; // sample number of the buffer currently painted
    private int _sps = -1; // last samples per second
    private int _width = 0; // plot area we can safely use
    private int _yDisplayUnits = _Y_DISPLAY_COUNTS; // displaying counts or volts
    private int _windowWidth = 30;     // # of seconds expected in a display
    private int _oldWindowWidth = -1; // # of seconds expected in a display
    private String _chanId = null; // string name of channel (like ET_VT_.__BHZ)
    private String _chTitle = null; // channel title/desc
    private String _abbreviation = null;	// abbreviation for other scale factor value
    private String _diagnostics = "";
	private double _otherScaleFactor = 1.0;
    private int _decimalPlaces = 0;
    private FFTScopeFrame _fftScopeFrame = null;
    private PSDScopeFrame _psdScopeFrame = null;
    private Object _ObjSync = new Object();
    /**
     * refresh raises this to 8192 once sps exceeds 1000. The shown code never lowers it again.
     */
    private int _PSD_POINTS = 2048; // Minimum points needed for a PSD capture
    
    public ScopePanel()
    {
        try {
            jbInit();
            // Started after jbInit so the worker never touches unbuilt components. The worker does
            // nothing until render() notifies it.
            _worker.start(); // start render thread
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    void jbInit() throws Exception
    {
        _statusBar.setBorder(BorderFactory.createEtchedBorder());
        _statusBar.setForeground(_statusColorPos);
        _statusBar.setBackground(_statusBGColorPos);
        _statusBar.setOpaque(true);
        _statusBar.setText(" ");
        
        _graphicPanel.setBackground(_bgColorPos);
        _graphicPanel.setForeground(_reticleColorPos);
        this.setBorder(BorderFactory.createLoweredBevelBorder());
        _graphicPanel.setDataColor(0, _sampleColorPos);
        _graphicPanel.setSps(0.0); // Render without vertical time lines
        _graphicPanel.setAxisLegends(titleFont, superFont, _statusColorPos, Color.lightGray);
        _graphicPanel.setZoom(false);
        
        // Connect up mouse editing
        _graphicPanel.setMouseEdit(false);
        _graphicPanel.setMouseClickCallback(null);
        _graphicPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                this_mousePressed(e);
            }
        });
        
        this.setLayout(borderLayout1);
        this.add(_graphicPanel, BorderLayout.CENTER);
        this.add(_statusBar, BorderLayout.SOUTH);
        _graphicPanel.setToolTipText("Click to Pause, then again to Mark");
        this.setFont(new Font("Monospaced", Font.PLAIN, 14));
    }

    // FFT viewable properties
    // A real-time FFT is supported and is on
    // The window is up
    private boolean isViewingFFT() {
        // True only when real-time mode is on, the frame exists and the frame is visible.
        if(!_realTimeFFT)
            return false;
        if(_fftScopeFrame == null)
            return false;
        if(_fftScopeFrame.isVisible())
            return true;
        return false;
    }

    // PSD viewable properties
    // A real-time PSD is supported and is on
    // The window is up
    private boolean isViewingPSD() {
        if(!_realTimeFFT)
            return false;
        if(_psdScopeFrame == null)
            return false;
        if(_psdScopeFrame.isVisible())
            return true;
        return false;
    }

    /**
     * Stop this thread cleanly
     */
    public void quit()
    {
        // End render thread
        _worker.interrupt();
        
        // Cleanly close down FFT object
        if (_fftScopeFrame != null)
            _fftScopeFrame.close();
        
        // Cleanly close down PSD object
        if (_psdScopeFrame != null)
            _psdScopeFrame.close();
    }

    /**
     * Add a single sample into a just about full ring buffer
     * @param samp signed integer sample
     */
    public void addSample(int samp)
    {
        _ringBuf.add(samp);
        // The PSD buffer is fed only while the PSD window is visible, so PSD data starts
        // accumulating when the window opens. isViewingPSD implies _realTimeFFT, which implies the
        // buffer exists.
        if(isViewingPSD())
            _psdRingBuf.add(samp);
    }

    /**
     * Add all the samples in a seismic data object
     * @param samps assumes ordered, sequential
     */
    public void addSamples(int[] samps)
    {
        _ringBuf.add(samps);
        if(isViewingPSD())
            _psdRingBuf.add(samps);
    }

    /**
     * Clear all samples and status
     */
    public synchronized void clear()
    {
        // Clear and reset display buffers
        synchronized(_ObjSync) {
            _ringBuf.clear();
            // setRealTimeFFT(true) always allocates _psdRingBuf before raising the flag, so the
            // buffer exists here.
            if (_realTimeFFT)
                _psdRingBuf.clear();
            _paintBuf = null;
            _origBuf = null;
            _psdbuf = null;
            _paintBufSampleNum = 0;
            if (_fftScopeFrame != null)
                _fftScopeFrame.reset();
            if (_psdScopeFrame != null)
                _psdScopeFrame.reset();
            // With _paintBuf null this paints nothing, unless a width change makes it rebuild the
            // ring buffer.
            requestRepaint();
        }
    }

    /**
     *  Pause this panel, keeping the data at the current position in the ring buffer
     */
    public void pause()
    {
        // Pause the current window
        _paused = true;
        // From now on render() stops waking the worker. It repaints once so the status bar shows
        // PAUSED.
        requestRepaint();
    }

    /**
     * Resume painting after ?, kind of like releasing the pause button
     */
    public void resume()
    {
        // Resume this panel, leaving the data that is currently painted on the screen
        _graphicPanel.setMouseEdit(false);
        // Turns marking off, so the next click pauses again instead of placing a mark.
        _paused = false;
    }

    /**
     * Switch mode based on user choice
     */
    public synchronized void setRealTimeFFT(boolean realTime)
    {
        if(realTime)
            _psdRingBuf = new IntRingBuf(16384);
        _realTimeFFT = realTime;
    }

    /**
     * Change color scheme based on mode
     */
    public synchronized void setNegative(boolean negative)
    {
        _negative = negative;

        // Set new colors
        if (_negative) {
            _graphicPanel.setBackground(_bgColorNeg);
            _graphicPanel.setForeground(_reticleColorNeg);
            _graphicPanel.setDataColor(0, _sampleColorNeg);
            _graphicPanel.setAxisLegends(titleFont, superFont, _statusColorNeg, Color.lightGray);
            _graphicPanel.setBackground(_bgColorNeg);
            _statusBar.setForeground(_statusColorNeg);
            _statusBar.setBackground(_statusBGColorNeg);
        } else {
            _graphicPanel.setBackground(_bgColorPos);
            _graphicPanel.setForeground(_reticleColorPos);
            _graphicPanel.setDataColor(0, _sampleColorPos);
            _graphicPanel.setAxisLegends(titleFont, superFont, _statusColorPos, Color.lightGray);
            _statusBar.setForeground(_statusColorPos);
            _statusBar.setBackground(_statusBGColorPos);
        }
    }

    /**
     * Minimum counts to display auto range
     */
    public synchronized void setMinBitLevel(int minBitLevel)
    {
        _minBitLevel = minBitLevel;
    }

    /**
     * Channel diagnostics flag ("ALL" or chan_id)
     */
    public synchronized void setDiagnostics(String diagnostics)
    {
        _diagnostics = diagnostics;
    }

    // Set the counts per volt property
    public synchronized void setCPV(double cpv)
    {
        _cpv = cpv;
    }
    
    // Set the sensitivity property
    public synchronized void setSNS(double sns)
    {
        _sns = sns;
    }
    
    /**
     * The amount of expected sample time in a window, if it goes beyond
     * this mark then the ring buffer will not draw the whole set of samples
     * @param secs 1 300 is good
     */
    public synchronized void setWidth(int secs)
    {
        _windowWidth = secs;
    }
    
    // Chan is sometimes NSCL and sometimes not...
    public synchronized void setChanId(String chan)
    {
        _chanId = chan;
    }
    
    // Set channel description and display in status bar
    public synchronized void setChTitle(String desc)
    {
        _chTitle = desc;
    }
    
    /**
     * Set abbreviation for other scale factor
     * @param abbreviation
     * @return true if successful
     */
    public synchronized boolean setOtherAbbreviation(String abbreviation)
    {
        // An empty abbreviation is rejected and the previous one is kept.
        if (abbreviation.length() > 0) {
            _abbreviation= abbreviation;
            return true;
        }
        return false;
    }
    
    // Get the abbreviation for the other scale factor
    public synchronized String getOtherAbbreviation()
    {
        return _abbreviation;
    }
    
    /**
     * Set the other scale factor leaving the updated param on the screen
     * @param otherFactor
     * @return true if successful
     */
    public synchronized boolean setOtherScaleFactor(double otherFactor)
    {
        // Zero and negative factors are rejected. This keeps the divisions by _otherScaleFactor in
        // requestRepaint and formatNumber finite.
        if (otherFactor > 0.0) {
            _otherScaleFactor= otherFactor;
            return true;
        }
        return false;
    }
    
    // Get the other scale factor
    public synchronized double getOtherScaleFactor()
    {
        return _otherScaleFactor;
    }
    
    /**
     * Set the number of decimal points used in the Y axis labels
     * @param decimalPlaces
     * @return true if successful
     */
    public synchronized boolean setOtherDecimalPlaces(int decimalPlaces)
    {
        if (decimalPlaces >= 0) {
            _decimalPlaces = decimalPlaces;
            return true;
        }
        return false;
    }
    
    // Get the number of decimal places for the other scale factor
    public synchronized int getOtherDecimalPlaces()
    {
        return _decimalPlaces;
    }
    
    /**
     * When auto range is on and the highest value in the window goes past this mark
     * then the auto ranger will set the Y range to the highest point that will display
     * @param limit
     */
    public synchronized void setYLimits(double limit)
    {
        // Sets both the fixed and the live limit. requestRepaint overwrites the live limit with
        // the buffer peak on every paint.
        _yLimits = limit;
        _liveYLimits = limit;
    }

    /**
     * Refer to auto-ranged limits
     * @return
     */
    public double getYLimits() 
    {
        return _liveYLimits;
    }

    /**
     * When on ignores the Y limit entirely, true by default
     * @param autoScale
     */
    public synchronized void setAutoScale(boolean autoScale)
    {
        _autoScale = autoScale;
    }
    
    /**
     * Choose between displaying in counts or volts
     * @param diplayInVolts
     */
    public void setYDisplayUnits(int diplayInVolts)
    {
        // Expects one of the _Y_DISPLAY_ constants. Any other value leaves the axis format
        // unchanged and makes the status fields read "N/A".
        _yDisplayUnits = diplayInVolts;
    }

    public int getYDisplayUnits()
    {
        return _yDisplayUnits;
    }

    /**
     * Refresh: make copy of current buffer in _origBuf
     * then render
     * If data length is > _PSD_POINTS
     *     create PSDDataSet for PSD window
     */
    public synchronized void refresh() {
        // Frequency band checked for diagnostics
        double minFreq = 59;
        double maxFreq = 61;
        
        if(this._origBuf == null)
            return;
        // The painted copy is taken before any mean removal, so _origBuf stays the raw source for
        // the FFT statistics.
        _paintBuf = _origBuf.clone();
        int buflen = _paintBuf.length;
        
        int startSampleNum = 0;
        // The FFT and the status statistics use only the newest FFT_POINTS samples. For example,
        // buflen 3000 with 1024 points gives start 1976, so samples 1976..2999 are used, not the
        // whole window.
        int FFT_POINTS = 1024;
        if(_sps > 1000){
            FFT_POINTS = 4096;
            _PSD_POINTS = 8192;
        }
        if(buflen > FFT_POINTS)
            startSampleNum = buflen - FFT_POINTS; // points in FFT

        FFTDataSet data = new FFTDataSet(_origBuf, startSampleNum, buflen - 1, _sps);
        // Peak, mean, RMS and peak-to-peak are taken before removeMean. The status bar therefore
        // shows the raw mean.
        _peak = data.absPeak();
        _mean = data.mean();
        _rms = data.rms();
        _peakToPeak = Math.abs(data.maxPeak() - data.minPeak());
        
        // Remove mean and callwork out max and min the identify peaks
        data.removeMean();
        data.absPeak();
        
        if (buflen > 1) {
            if(isViewingFFT()) {
                _fftScopeFrame.setFFTDataSet(data);
                _fftScopeFrame.render();
            }
            // A PSD is computed only after more than _PSD_POINTS samples have built up in _psdbuf.
            if (isViewingPSD() && _psdbuf != null && _psdbuf.length > _PSD_POINTS) {
                PSDDataSet psdData = new PSDDataSet(_psdbuf, _sps);
                // psdParams(tapers, sample_rate, overlap)
                psdData.psdParams(6, _sps, 0.625);
                psdData.removeMean();
                // Write file for diagnostics
                if (_diagnostics.length() > 0 && _sps >= 200 && (_chanId.equals(_diagnostics) || _diagnostics.equalsIgnoreCase("ALL"))) {
                    // This is the smallest positive double. It is the value written when no bin
                    // falls inside the 59..61 band.
                    double peak = Double.MIN_VALUE;
                    // The break assumes bins ascend in frequency. The scan stops at the first bin
                    // above maxFreq.
                    for(int index=0;index<psdData.psdPoints();index++) {
                        double freq = psdData.psdFreqAt(index);
                        if( freq >= minFreq && freq <= maxFreq)
                            peak = Math.max(peak, psdData.psdValueAt(index));
                        else if( freq > maxFreq)
                            break;
                    }
                    try {
                        // Appends one line per refresh to PSD_<chanId>_psd.asc in the user's home
                        // directory.
                        BufferedWriter os = new BufferedWriter(new FileWriter(System.getProperty("user.home") + File.separatorChar + "PSD_" + _chanId + "_psd.asc", true));
                        try {
                            os.write("" + peak);
                            os.newLine();
                        } finally {
                            os.close();
                        }
                    } catch (IOException ex) {
                        System.out.println("*** Error: " + ex.toString());
                    }
                }
                _psdScopeFrame.setPSDDataSet(psdData);
                _psdScopeFrame.render();
            }
        }
        
        double meanRemoved = 0.0;
        if (_removeMean) meanRemoved = _mean;
        
        // Records the ring buffer's sample number for the snapshot just taken; the status bar
        // shows it as Samples.
        _paintBufSampleNum = _ringBuf.getSnapshotSampleNum();
        requestRepaint();
    }

    /**
     * Opens the FFT window
     * @param channel
     */
    public synchronized void openFFT(String channel) {
        // The frame is created once and then reused. _negative, _cpv and _sns are captured at
        // creation, so later setter calls do not reach it.
        if (_fftScopeFrame == null) {
            // Create FFT Window
            _fftScopeFrame = new FFTScopeFrame(channel, _chanId, false, _negative, _cpv, _sns);
            _fftScopeFrame.validate();
            GUI.centerComponent(_fftScopeFrame, null);
        }
        _fftScopeFrame.setVisible(true);
    }

    /**
     * Opens the PSD window
     * @param channel
     */
    public synchronized void openPSD(String channel) {
        if (_psdScopeFrame == null) {
            // Create PSD Window
            _psdScopeFrame = new PSDScopeFrame(channel, _chanId, false, _negative, _cpv, _sns);
            _psdScopeFrame.validate();
            GUI.centerComponent(_psdScopeFrame, null);
        }
        _psdScopeFrame.setVisible(true);
    }

    /**
     * Render this scope's last buffer if it was data appropriate for it
     */
    public synchronized void render()
    {
        // A render while paused repaints only once, then further calls are ignored until resume().
        if (!_paused) {
            _instancePaused = false;
            notify();
        } else if (!_instancePaused) {
            _instancePaused = true;
            requestRepaint();
        }
    }
    
    /**
     * Wait for render requests and refresh the display until interrupted or an error occurs
     */
    private synchronized void renderLoop()
    {
        try {
            while(true) {
                // The worker holds this panel's lock except while waiting. A render() call
                // therefore blocks until the current refresh finishes and the worker is back in
                // wait(). Lock order here is this, then _ObjSync.
                wait();
                synchronized(_ObjSync) {
                    _origBuf = _ringBuf.getDoubleSnapshot();
                    if(isViewingPSD())
                        _psdbuf = _psdRingBuf.getDoubleSnapshot();
                    refresh();
                }
            }
        } catch (InterruptedException ie) {
            // stopped by quit()
        } catch (Exception e) {
            e.printStackTrace();
            GUI.error("renderLoop: " + e.getMessage());
        }
    }
    
    /**
     * Render this scrope's last buffer if it was data appropriate for it
     */
    public synchronized void requestRepaint()
    {
        // Nothing can be sized or scaled until a positive sample rate is known.
        if (_sps <= 0)
            return;
        synchronized(_ObjSync) {
            // Only a width change resizes the buffer, using the sps current at that moment. For
            // example, 30 s at 100 sps gives 3000 samples. Existing samples are discarded and
            // nothing is painted on this pass. The initial -1 forces this branch on the first
            // call.
            if(_windowWidth!=_oldWindowWidth) { // Got a new width, ringbuf needs changing
                _ringBuf = new IntRingBuf(_windowWidth * _sps);
                this._oldWindowWidth = _windowWidth; // save it for later
            }
            else { // Safe, normal case
                double[] smplData = _paintBuf;
                if (smplData == null)
                    return;

                DataSet wrapper = new DataSet(smplData);
                if(_removeMean)
                    wrapper.removeMean(); // Callwork and subtract mean
                _graphicPanel.setDataSet(0, wrapper);
                
                // The live limit is the peak of what is painted, after mean removal if enabled,
                // floored at _minBitLevel. For example, a peak of 7 with a minimum of 15 gives 15.
                _liveYLimits = wrapper.absPeak();
                if(_liveYLimits < _minBitLevel)
                    _liveYLimits = _minBitLevel; // Use a known, hopefully local noise level
                
                // Set the sample rate
                _graphicPanel.setSps(_sps);
                
                // Each factor converts counts to the chosen unit. With cpv 1000 and sns 1.25, the
                // g factor is 1/1250, so 2500 counts reads 2 g. cm/s/s scales g by 980.665 and gal
                // by 981.0.
                switch(_yDisplayUnits) {
                    case _Y_DISPLAY_COUNTS: // straight counts (no correction)
                        _graphicPanel.setYAxisFormat(1.0, 0);
                        break;
                    case _Y_DISPLAY_VOLTS: // volts
                        _graphicPanel.setYAxisFormat(1.0/_cpv, 6);
                        break;
                    case _Y_DISPLAY_G: // g
                        _graphicPanel.setYAxisFormat(1.0/(_sns * _cpv), 6);
                        break;
                    case _Y_DISPLAY_CM: // cm/s/s
                        _graphicPanel.setYAxisFormat(980.665/(_sns * _cpv), 6);
                        break;
                    case _Y_DISPLAY_GAL: // gal
                        _graphicPanel.setYAxisFormat(981.0/(_sns * _cpv), 6);
                        break;
					case _Y_DISPLAY_OTHER: // other units via scale factor
						_graphicPanel.setYAxisFormat(1.0/this._otherScaleFactor, this._decimalPlaces);
						break;
                    default:
                        break;
                }
                
                // _yLimits follows the live value, so switching auto scale off keeps the last auto
                // range.
                if(_autoScale) { // using the max val modulo the width, this should adjust to tide
                    _graphicPanel.setLinearDataLimits(0.0, 0.0, smplData.length, 0.0);
                    _yLimits = _liveYLimits;
                    _graphicPanel.autoScaleLinearY(_minBitLevel);
                } else { // using the max val read in this scope
                    _graphicPanel.setLinearDataLimits(0.0, _yLimits, smplData.length, -_yLimits);
                }
                
                // Update the status bar to the controls
                updateStatusBar();

                // Repaint the graphic panel
                _graphicPanel.repaint();
            } // if we're using default window
        } // Critical Code
    } // requestRepaint()

    /**
     * Private update status bar code
     */
    private void updateStatusBar()
    {    
        // Put running stats on the status bar at the bottom
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        StringBuffer status = new StringBuffer();
        if(_chTitle != null) {
            status.append(this._chTitle);
            status.append("  ");
        }
        status.append(" Width: ");
        // Integer division truncates. For example, 2999 samples at 100 sps shows 29s.
        status.append(_paintBuf.length/_sps);
        status.append("s");
        status.append("  SPS: ");
        status.append(_sps);
        status.append("  RMS: ");
        // In counts, RMS keeps 2 decimals while the other fields are rounded to whole counts by
        // formatNumber.
        if(_yDisplayUnits == _Y_DISPLAY_COUNTS)
            status.append(Misc.places(_rms, 2));
        else
            status.append(formatNumber(_rms));
        status.append("  PP: ");
        status.append(formatNumber(this._peakToPeak));
        status.append("  Abs Peak: ");
        status.append(formatNumber(_peak));
        status.append("  Mean: ");
        status.append(formatNumber(_mean));
        status.append("   Samples: ");
        status.append(_paintBufSampleNum);
        if(_paused)
            status.append("  PAUSED");
        _statusBar.setText(status.toString());
    } // updateStatusBar()

    /**
     * Private format number code
     */
    private String formatNumber(double number)
    {    
        switch(_yDisplayUnits) {
            case _Y_DISPLAY_COUNTS:
                return Misc.places(number, 0);
            case _Y_DISPLAY_VOLTS: // Change to milliVolts, provide real number
                // Shown in millivolts. For example, 2000 counts at cpv 400000 gives 5.00mv.
                return "" + Misc.places(1000*number/_cpv, 2) + "mv";
            case _Y_DISPLAY_G: // Change to g
                return "" + Misc.places(number/(_cpv * _sns), 3) + "g";
            case _Y_DISPLAY_CM: // cm/s/s
                return "" + Misc.places(number * 980.665/(_cpv * _sns), 3) + "cm/s^2";
            case _Y_DISPLAY_GAL: // gal
                return "" + Misc.places(number * 981.0/(_cpv * _sns), 3) + "gal";
	 		case _Y_DISPLAY_OTHER: // custom
           		// The suffix is whatever setOtherAbbreviation last accepted.
           		return "" + Misc.places(number/this._otherScaleFactor, 3) + this._abbreviation;
            default:
                return "N/A";
        }
    } // formatNumber()
    
    /**
     * Choose to pull the mean and extreme values away from the screen
     * @param remove
     */
    public void setMeanRemoval(boolean remove)
    {
        _removeMean = remove;
    }
    
    /**
     * Samples per second
     * @param sps
     */
    public void setSPS(int sps)
    {
        _sps = sps;
    }
    
    public boolean isFocusTraversable()
    {
        return true;
    }

    void this_mousePressed(MouseEvent e)
    {
        // The first click pauses. Clicks while paused are handed to mouse editing to place marks.
        if(_paused) { // Pause ? click stopping
            _graphicPanel.setMouseEdit(true);
            _graphicPanel.mouseEditClick(e.getX(), e.getY(), true);
        }
        else
            _paused = true;
    }
    
    /**
     * Data segment painter
     */
    private static class RenderWorker extends Thread {

        /**
         * Pass it the instance to notify when time to paint
         * @param parent
         */
        private final ScopePanel panel;
        
        private RenderWorker(ScopePanel panel)
        {
            this.panel = panel;
        }
        
        public void run()
        {
            panel.renderLoop();
        }
    } // nested private class RenderWorker
}
