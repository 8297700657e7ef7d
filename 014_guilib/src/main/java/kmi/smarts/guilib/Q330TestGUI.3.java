package kmi.smarts.guilib;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;

/**
 * Q330TestGUI is the primary class for the Unit/LBB test tool.
 */
public class Q330TestGUI extends JFrame {

	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		GUI.info("Q330S+ Test GUI, v2.6\nCopyright (c) Example Instruments, Inc. 2011-2013");
	}

	private static ConfigFile _icfg      = null; //[Input] Unit/LBB serial numbers
	private        String     _cfgName   = null; //[Input] Config Filename
	private static ConfigFile _cfg       = null; //[Input] Config File
	private        String     _lbbName   = null; //[Input] LBB Config Filename
	private static ConfigFile _lbb       = null; //[Input] LBB Config File
	private        int        _nChannels = 0;
	private        Vector[]   _collections = null;
	private        DataSet[]  _dataSets    = null;
	private        ConfigFile _report      = null;

	/**
	 * Joins each channel's SMARTSData blocks, in order, into one DataSet. The first pass sizes the
	 * array and the second copies into it. For example, 3 blocks of 100 samples give 300 samples.
	 * An empty collection gives a zero-length DataSet. n must not exceed the length of either
	 * array.
	 */
	void makeDataSets(int n) {
		int    i,j,k,x;
		int[]  tmpData;
		for (i=0; i<n; i++) {
			x=0;
			for (j=0; j<_collections[i].size(); j++) {
				x += ((SMARTSData) _collections[i].get(j)).getNSamples();
			}
			tmpData = new int[x];
			x=0;
			for (j=0; j<_collections[i].size(); j++) {
				SMARTSData smartsData = (SMARTSData) _collections[i].get(j);
				for (k=0; k<smartsData.getNSamples(); k++) {
					tmpData[x+k] = smartsData.getSamples()[k];
				}
				x += smartsData.getNSamples();
			}
			_dataSets[i] = new DataSet(tmpData);
		}
	}

	/**
	 * Reports each channel's mean under referenceName plus the 1-based channel number. With
	 * fullScale the value is in volts to 9 places; otherwise it is raw counts to 1 place. For
	 * example, a mean of 838860.8 counts at 2.5 V over 8388608 counts gives 0.25 V.
	 */
	void meanCheck(String referenceName, boolean fullScale, int n) {
		int    i;
		double mean, fs, nc;
		for (i=0; i<n; i++) {
			mean = _dataSets[i].mean();

			// Full scale for this 1-based channel of dig1, defaulting to 2.5 V. Counts default to
			// 8388608 (2^23).
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			if (fullScale) {
				_report.setValue(referenceName+(i+1),Misc.places((mean/nc)*fs,9));
			}
			else {
				_report.setValue(referenceName+(i+1),Misc.places((mean),1));
			}
		}
	}

	void meanCheckOfOne(String referenceName, double scale, boolean origFS) {
		int    i;
		double mean, fs, nc;
		i=0;
		mean = _dataSets[i].mean();
		
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		if (origFS) {
			// The result is volts; with origFS it is divided by scale as well. For example, 1.25 V
			// with scale 2 reports 0.625.
			_report.setValue(referenceName,Misc.places(((mean/nc)*fs)/scale,9));
		}
		else {
			_report.setValue(referenceName,Misc.places(((mean/nc)*fs),9));
		}
	}

	void droopCheck(String referenceName, int n) {
		int i,j;
		double average;
		int result;

		for (i=0; i<n; i++) {
			result = -1;
			average = 0;
			// A channel that never finished its toss and capture gets null in the report instead
			// of a number.
			if (_calToss[i] == 0 && _calCounter[i] == 0) {
				if (_dataSets[i] != null) {
					// Average of the 70 samples captured at the step
					for (j=0; j<70; j++) {
						average += _calAtStep[i][j];
					}
					average /= 70.0;
					// The result is truncated to whole counts and is never negative. That is why
					// -1 can mark a missing value.
					result = (int) Math.abs(average - _dataSets[i].mean());
				}
			}
			if (result >= 0) {
				_report.setValue(referenceName+(i+1),result+"");
			}
			else {
				_report.setValue(referenceName+(i+1),null);
			}
		}
	}

	void noiseCheck(String referenceName) {
		double lg  = Math.log(10);
		double rms, fs, nc;
		int i;
		for (i=0; i<_nChannels; i++) {
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);
			// removeMean changes the data set itself, so any mean check run on these data sets
			// afterwards sees a mean near zero. Run mean checks before this.
			_dataSets[i].removeMean();
			// Converts the RMS from counts to volts. For example, 1 count at 2.5 V over 8388608
			// counts is about 2.98e-7 V.
			rms = _dataSets[i].rms()*fs/nc;
			rms = rms / (fs*2.0/(2.0*Math.sqrt(2.0)));  // Relative to the RMS of a full-scale sine wave
			// Gives dB below a full-scale sine, reported as a positive number. The 2.98e-7 V above
			// becomes about 135.5. An rms of 0 makes log return negative infinity, so the report
			// shows Infinity.
			rms = Math.abs(20.0*Math.log(rms)/lg);
			
			_report.setValue(referenceName+(i+1),Misc.places(rms,1));
		}
	}

	// _____ Scale and Unscale
	double scaleVoltsToCts(double v, int i) {
		double fs, nc;
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		// 1.25 V at the defaults gives 4194304 counts.
		return ((v/fs)*nc);
	}

	double scaleCtsToVolts(int nc, int i) {
		double fs, nccal;
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		// The inverse of scaleVoltsToCts: 4194304 counts gives 1.25 V.
		return ((((double) nc)/nccal)*fs);
	}

	boolean waitAbove(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		// timeout is in seconds. Polling once a second means a return can come up to about 1 s
		// after the state changes. On timeout, _arrivalState is left armed.
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			// The cast truncates toward zero. For example, -1.0 V at 2.5 V over 8388608 counts is
			// -3355443.2, which becomes -3355443.
			_calLimit[i] = (int) ((v/fs)*nccal);
			_calValidate[i] = false;
		}

		// Arm the arrival check and wait until it resets to 0 or times out
		_arrivalState = 3;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	boolean waitAboveEdge(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);
			// These 30 and 70 counts are what droopCheck expects. Only channels whose counts have
			// both run down to 0 get a droop value, and droopCheck averages exactly 70 captured
			// samples.
			_calToss[i] = 30;
			_calCounter[i] = 70;
			_calValidate[i] = false;
		}

		// Limits and counters are all set before the state is armed, so the watcher never sees the
		// new state with the old limits.
		_arrivalState = 8;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	boolean getStep(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);

			_calValidate[i] = false;
		}

		_arrivalState = 7;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	boolean waitBelow(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {

			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);
			_calValidate[i] = false;
		}

		_arrivalState = 4;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	boolean waitBelowMinus(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);

			_calValidate[i] = false;
		}

		_arrivalState = 5;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	// _____ Report
	boolean openReport() {
		// ReportDir is joined without adding a separator, so it must end with one.
		_report = new ConfigFile(_cfg.getValue("ReportDir", "C:\\Temp\\")+"Unit_Test_"+_icfg.getValue("UnitSN","")+".cfg");
		try {
			_report.read();
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	String reportStatus(String test, int status) {
		// Only 0 and 1 are mapped; any other status is recorded as "??". The returned text is
		// meant to be appended to a log line.
		String s = "??";
		switch (status) {
		case 0:
			s = "OK";
			break;
		case 1:
			s = "BAD";
			break;
		}
		_report.setValue("Result_"+test, s);
		return " ("+s+")\n";
	}

	boolean closeReport() {
		// Only drops the in-memory report; nothing is written to disk here.
		_report = null;
		return true;
	}

	boolean writeCSV(String when) {
		String[] fields = {
				"UnitSN",
				"When",
				"NChannels",
				"LBBSN",
				"Result_LowZero1",
				"Result_LowZero2",
				"Result_LowZero3",
				"Result_LowZero4",
				"Result_LowZero5",
				"Result_LowZero6",
				"Result_LowNoise1",
				"Result_LowNoise2",
				"Result_LowNoise3",
				"Result_LowNoise4",
				"Result_LowNoise5",
				"Result_LowNoise6",
				"Result_LowSpan1",
				"Result_LowSpan2",
				"Result_LowSpan3",
				"Result_LowSpan4",
				"Result_LowSpan5",
				"Result_LowSpan6",
				"Result_SymmetryLow1",
				"Result_SymmetryLow2",
				"Result_SymmetryLow3",
				"Result_SymmetryLow4",
				"Result_SymmetryLow5",
				"Result_SymmetryLow6",
				"Result_HighZero1",
				"Result_HighZero2",
				"Result_HighZero3",
				"Result_HighZero4",
				"Result_HighZero5",
				"Result_HighZero6",
				"Result_HighNoise1",
				"Result_HighNoise2",
				"Result_HighNoise3",
				"Result_HighNoise4",
				"Result_HighNoise5",
				"Result_HighNoise6",
				"Result_HighSpan1",
				"Result_HighSpan2",
				"Result_HighSpan3",
				"Result_HighSpan4",
				"Result_HighSpan5",
				"Result_HighSpan6",
				"Result_SymmetryHigh1",
				"Result_SymmetryHigh2",
				"Result_SymmetryHigh3",
				"Result_SymmetryHigh4",
				"Result_SymmetryHigh5",
				"Result_SymmetryHigh6",
				"Result_DACZero",
				"Result_DacFilterMidCheck1",
				"Result_DacFilterMidCheck2",
				"Result_DacFilterMidCheck3",
				"Result_DacFilterMidCheck4",
				"Result_DacFilterMidCheck5",
				"Result_DacFilterMidCheck6",
				"Result_DacFilterSlopeA1",
				"Result_DacFilterSlopeA2",
				"Result_DacFilterSlopeA3",
				"Result_DacFilterSlopeA4",
				"Result_DacFilterSlopeA5",
				"Result_DacFilterSlopeA6",
				"Result_DacFilterSlopeB1",
				"Result_DacFilterSlopeB2",
				"Result_DacFilterSlopeB3",
				"Result_DacFilterSlopeB4",
				"Result_DacFilterSlopeB5",
				"Result_DacFilterSlopeB6",
				"Result_DACSpan",
				"Result_DACSymmetry",
				"Result_MPOSGnd1",
				"Result_MPOSGnd2",
				"Result_MPOSGnd3",
				"Result_MPOSGnd4",
				"Result_MPOSGnd5",
				"Result_MPOSGnd6",
				"Result_MPOSOpen1",
				"Result_MPOSOpen2",
				"Result_MPOSOpen3",
				"Result_MPOSOpen4",
				"Result_MPOSOpen5",
				"Result_MPOSOpen6",
				"Result_MPOSSpan1",
				"Result_MPOSSpan2",
				"Result_MPOSSpan3",
				"Result_MPOSSpan4",
				"Result_MPOSSpan5",
				"Result_MPOSSpan6",
				"LowZero1",
				"LowZero2",
				"LowZero3",
				"LowZero4",
				"LowZero5",
				"LowZero6",
				"LowNoise1",
				"LowNoise2",
				"LowNoise3",
				"LowNoise4",
				"LowNoise5",
				"LowNoise6",
				"LowMinus1",
				"LowMinus2",
				"LowMinus3",
				"LowMinus4",
				"LowMinus5",
				"LowMinus6",
				"LowPlus1",
				"LowPlus2",
				"LowPlus3",
				"LowPlus4",
				"LowPlus5",
				"LowPlus6",
				"Low2Zero1",
				"Low2Zero2",
				"Low2Zero3",
				"Low2Zero4",
				"Low2Zero5",
				"Low2Zero6",
				"Low2Noise1",
				"Low2Noise2",
				"Low2Noise3",
				"Low2Noise4",
				"Low2Noise5",
				"Low2Noise6",
				"SymmetryLow1",
				"SymmetryLow2",
				"SymmetryLow3",
				"SymmetryLow4",
				"SymmetryLow5",
				"SymmetryLow6",
				"HighZero1",
				"HighZero2",
				"HighZero3",
				"HighZero4",
				"HighZero5",
				"HighZero6",
				"HighNoise1",
				"HighNoise2",
				"HighNoise3",
				"HighNoise4",
				"HighNoise5",
				"HighNoise6",
				"HighMinus1",
				"HighMinus2",
				"HighMinus3",
				"HighMinus4",
				"HighMinus5",
				"HighMinus6",
				"HighPlus1",
				"HighPlus2",
				"HighPlus3",
				"HighPlus4",
				"HighPlus5",
				"HighPlus6",
				"High2Zero1",
				"High2Zero2",
				"High2Zero3",
				"High2Zero4",
				"High2Zero5",
				"High2Zero6",
				"High2Noise1",
				"High2Noise2",
				"High2Noise3",
				"High2Noise4",
				"High2Noise5",
				"High2Noise6",
				"SymmetryHigh1",
				"SymmetryHigh2",
				"SymmetryHigh3",
				"SymmetryHigh4",
				"SymmetryHigh5",
				"SymmetryHigh6",
				"DACMinus",
				"DACMinusRaw",
				"DACMinusZero",
				"DACMinusZeroRaw",
				"DACPlus",
				"DACPlusRaw",
				"DACPlusZero",
				"DACPlusZeroRaw",
				"DACSymmetry",
				"MPOSGnd1",
				"MPOSGnd2",
				"MPOSGnd3",
				"MPOSGnd4",
				"MPOSGnd5",
				"MPOSGnd6",
				"MPOSMinus1",
				"MPOSMinus2",
				"MPOSMinus3",
				"MPOSMinus4",
				"MPOSMinus5",
				"MPOSMinus6",
				"MPOSOpen1",
				"MPOSOpen2",
				"MPOSOpen3",
				"MPOSOpen4",
				"MPOSOpen5",
				"MPOSOpen6",
				"MPOSPlus1",
				"MPOSPlus2",
				"MPOSPlus3",
				"MPOSPlus4",
				"MPOSPlus5",
				"MPOSPlus6",
				"TemperatureA",
				"TemperatureB",
				"LBBESNA",
				"LBBESNB",
				"Result_HighSettle1",
				"Result_HighSettle2",
				"Result_HighSettle3",
				"Result_HighSettle4",
				"Result_HighSettle5",
				"Result_HighSettle6",
				"HighSettle1",
				"HighSettle2",
				"HighSettle3",
				"HighSettle4",
				"HighSettle5",
				"HighSettle6"
		};
		String    filename = _cfg.getValue("ReportDir", "C:\\Temp\\")+"Unit_Test_"+_icfg.getValue("UnitSN","")+".csv";
		// The header row is written only when the CSV does not exist yet. Reordering fields
		// changes the columns of rows appended to an existing file.
		boolean   headers  = new File(filename).exists();
		BufferedOutputStream os;
		String    s;

		try {
			openReport();
			os = new BufferedOutputStream(new FileOutputStream(filename,true));
			if (!headers) {
				s = "";
				for (int i=0; i<fields.length; i++) {
					if (i != 0) {
						s = s + ",";
					}
					s = s + fields[i];
				}
				os.write(s.getBytes());
				// Rows end in CRLF.
				os.write("\r\n".getBytes());
			}
			s = "";
			for (int i=0; i<fields.length; i++) {
				if (i != 0) {
					s = s + ",";
				}
				if (fields[i].equalsIgnoreCase("When")) {
					s = s + when;
				}
				else {
					// Keys that are absent from the report are written as NA.
					s = s + _report.getValue(fields[i], "NA");
				}
			}
			os.write(s.getBytes());
			os.write("\r\n".getBytes());
			os.close();
			closeReport();
		}
		catch (IOException e) {
			System.out.println("CSV write error: "+e.toString());
			return false;
		}

		return true;
	}

	void testgui_actionPerformed(ActionEvent e) {
		if (!new File("Q330Test.ped").exists()) {
			GUI.error("Q330Test.ped does not exist!");
			return;
		}
		ParamEditor pe = new ParamEditor(_testGUI,"Test GUI Parameter Editor","Q330Test.ped",_cfgName);
		// The config is re-read only when the editor is not cancelled. A failed read keeps the
		// values already loaded.
		if (!pe.isCancelled()) {
			try {
				_cfg.read();
			}
			catch (IOException e2) {}
		}
	}

	void database_actionPerformed(ActionEvent e) {
		if (!new File("Q330LBB.ped").exists()) {
			GUI.error("Q330LBB.ped does not exist!");
			return;
		}

		if (!askLBB(false)) {
			return;
		}
		
		_lbbName = _cfg.getValue("DBDir", "C:\\Temp\\")+"LBB_"+_icfg.getValue("LBBSN","")+".cfg";
		_lbb     = new ConfigFile(_lbbName);
		try {
			_lbb.read();
		}
		catch (IOException ex) {
			_lbb.setValue("LBBSN"        ,_icfg.getValue("LBBSN",""));
			_lbb.setValue("HighRangeRef" ,"16.875");
			_lbb.setValue("LowRangeRef"  ,"2.048");
			_lbb.setValue("DACBufferGain","2.000");
		}

		ParamEditor pe = new ParamEditor(_testGUI,"LBB DataBase Parameter Editor","Q330LBB.ped",_lbbName);
		// Re-read so edits saved by the editor take effect.
		if (!pe.isCancelled()) {
			try {
				_lbb.read();
			}
			catch (IOException ex) {}
		}
	}

	void lbbcal_actionPerformed(ActionEvent e) {
		if (!new File("Q330LBB.ped").exists()) {
			GUI.error("Q330LBB.ped does not exist!");
			return;
		}

		if (!validateDataFlow()) {
			return;
		}
		if (!askLBB(true)) {
			return;
		}

		try {
			_lbb.read();
		}
		catch (IOException ex) {
			GUI.error("Can't read LBB data!");
			return;
		}

		// Recalibration is refused while NeedExport is Yes.
		if (_lbb.getValue("NeedExport","No").equalsIgnoreCase("Yes")) {
			GUI.error("You must export LBB data before you can recalibrate!");
			return;
		}

		LBBCalDlg dlg  = new LBBCalDlg(this,this);
		// Modal, so this handler does not return until the dialog closes.
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	// _____ Calibration state
	private int[]    _calLimit      = null;  //[Internal] Calibrate vars
	private int[]    _calToss       = null;
	private int[]    _calCounter    = null;
	private boolean[] _calValidate   = null;
	private int[][]  _calAtStep     = null;
	private int      _arrivalState  = 0;
	private Q330TestGUI _testGUI     = null;
}
