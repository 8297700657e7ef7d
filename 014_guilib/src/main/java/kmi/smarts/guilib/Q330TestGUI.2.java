package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class Q330TestGUI extends JFrame {
	private static ConfigFile _icfg = null;
	private static ConfigFile _cfg = null;
	private String _lbbName = null;			// LBB database file name
	private static ConfigFile _lbb = null;
	private String _testName = null;		// Current file name (SN based)

	private JPanel JPanel1 = new JPanel();
	private JPanel JPanel2 = new JPanel();
	private JPanel JPanel1button = new JPanel();
	private JPanel JPanel1status = new JPanel();
	private JPanel JPanel1tests = new JPanel();
	private JPanel JPanel1selects = new JPanel();

	private JScrollPane	JScrollPane2 = new JScrollPane();
	private JPanel statusPane = new JPanel();

	private JButton[] scButtons = null;
	private JButton jTest1 = new JButton("Reboot Q330S+");
	private JButton jTest7 = new JButton("Run Selected");
	private JButton jTest8 = new JButton("Change Ranges");
	private JButton jTestA = new JButton("Abort Tests");
	private JButton jTestB = new JButton("All");
	private JCheckBox jCheck2 = new JCheckBox();
	private JCheckBox jCheck3 = new JCheckBox();
	private JCheckBox jCheck4 = new JCheckBox();
	private JCheckBox jCheck5 = new JCheckBox();
	private JCheckBox jCheck6 = new JCheckBox();
	private JCheckBox jCheck9 = new JCheckBox();
	private JCheckBox jCheck10 = new JCheckBox();

	private JLabel jLabel2 = new JLabel("Hi Span/Zero");
	private JLabel jLabel3 = new JLabel("Lo Span/Zero");
	private JLabel jLabel4 = new JLabel("DAC Span/Zero");
	private JLabel jLabel5 = new JLabel("Temp & ESN");
	private JLabel jLabel6 = new JLabel("MPOS Span/Zero");
	private JLabel jLabel9 = new JLabel("Cal Filter");
	private JLabel jLabel10 = new JLabel("Repeat");

	private JButton systemActivity = new JButton();
	private Color activityColor = Color.gray;
	private LabeledTextField lastDataTime = null;
	private JTextField statusMsg = new JTextField();

	private int _scBits = 0;				// Switch control bits to send next
	/**
	 * Starts at -1 so it differs from any real bit pattern, which forces the first switch control
	 * send.
	 */
	private int  _lastSCBits = -1;			// Initial value to get started
	private String [] _buttonLabels = {"A1", "A2", "A3", "CE-A", "B1", "B2", "B3", "CE-B"};
											// Labels in order
	private boolean _firstTimeSCSetup = true;		// Do q330scsetup on first entry

	private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker(this);
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	private int _nChannels = 0;

	private boolean _published = false;		// Some test requires this be true
	private int _expectedSPS = -1;
	private int _collectRemaining = 0;		// Amount of data left to collect
	private int _arrivalState = 0;			// Last arrival state -- arrivals

	void updateDisplayOrganization() {
		// Both workers are paused while the panels are rebuilt, and they are resumed at the end.
		// The 2 s sleep lets any update already in progress finish.
		_statusUpdateWorker.pause();
		_broadcastWorker.pause();
		Misc.sleep(2000);		// Give it a couple seconds

		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout(10, 10));
		getContentPane().add(JPanel1, BorderLayout.CENTER);
		getContentPane().add(JPanel2, BorderLayout.SOUTH);
		JPanel1.removeAll();

		// Now fit the buttons into the button area
		JPanel1.setLayout(new GridLayout(3, 1));

		scButtons = new JButton[8];
		for(int i = 0; i < 8; ++i) {
			scButtons[i] = new JButton(_buttonLabels[i]);

			scButtons[i].addActionListener(new Q330TestGUI_scbuttons_actionAdapter(this, i));

			JPanel1button.add(scButtons[i]);
		}
		JPanel1.add(JPanel1button);

		String [] items = new String[] {"No", "Yes"};

		JPanel1selects.setLayout(new GridLayout(6, 1));		// Rows, columns

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck3);
		p.add(jLabel3);
		jCheck3.setEnabled(false);
		jLabel3.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck2);
		p.add(jLabel2);
		jCheck2.setEnabled(false);
		jLabel2.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck4);
		p.add(jLabel4);
		jCheck4.setEnabled(false);
		jLabel4.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck6);
		p.add(jLabel6);
		jCheck6.setEnabled(false);
		jLabel6.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck9);
		p.add(jLabel9);
		jCheck9.setEnabled(false);
		jLabel9.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck5);
		p.add(jLabel5);
		jCheck5.setEnabled(false);
		jLabel5.setEnabled(false);
		JPanel1selects.add(p);

		JPanel1.add(JPanel1selects);

		jTest1.addActionListener(new Q330TestGUI_jtest1_actionAdapter(this));
		jTest1.setEnabled(true);
		JPanel1tests.add(jTest1);

		jTestA.addActionListener(new Q330TestGUI_jtestA_actionAdapter(this));
		JPanel1tests.add(jTestA);

		jTest8.addActionListener(new Q330TestGUI_jtest8_actionAdapter(this));
		jTest8.setEnabled(false);
		JPanel1tests.add(jTest8);

		jTestB.addActionListener(new Q330TestGUI_jtestB_actionAdapter(this));
		JPanel1tests.add(jTestB);
		jTestB.setEnabled(false);

		jTest7.addActionListener(new Q330TestGUI_jtest7_actionAdapter(this));
		jTest7.setEnabled(false);
		JPanel1tests.add(jTest7);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck10);
		p.add(jLabel10);
		JPanel1tests.add(p);
		JPanel1.add(JPanel1tests);

		JPanel1.setDoubleBuffered(true);

		// Second area
		JPanel2.removeAll();
		JPanel2.setLayout(new BorderLayout(10, 10));
		JPanel2.add(JScrollPane2);
		JPanel2.setDoubleBuffered(true);

		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);


		JPanel pp = new JPanel();
		JPanel p2 = new JPanel();

		systemActivity.setText(" ");
		systemActivity.setToolTipText(Language.translate("Green=OK, Red=No Data"));
		systemActivity.setBackground(Color.gray);
		activityColor = Color.gray;
		lastDataTime = new LabeledTextField(Language.translate("Data Time"), "", false, null, true);
		lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastDataTime.setToolTipText(Language.translate("Time of last received data"));
		
		pp.setBackground(Color.lightGray);
		pp.add(systemActivity);
		pp.add(lastDataTime);
		
		p2.setBackground(Color.lightGray);
		statusMsg.setBackground(Color.lightGray);
		statusMsg.setForeground(Color.red);
		
		p2.add(statusMsg);
		
		statusPane.setBackground(Color.lightGray);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.setRows(2);
		gridLayout1.setColumns(1);
		statusPane.setLayout(gridLayout1);
		statusPane.add(pp);
		statusPane.add(p2);

		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		JScrollPane2.getViewport().add(statusPane);
		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
					Language.translate("System Status"),
					TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new Font("Dialog", Font.BOLD, 14), Color.white));
					
		JScrollPane2.setBackground(Color.GRAY);
	    JScrollPane2.setDoubleBuffered(true);

		statusMessage("Starting Up");
		// Forces q330scsetup to be sent again on the next switch control update after a rebuild.
		_firstTimeSCSetup = true;

		_statusUpdateWorker.unpause();
		_broadcastWorker.unpause();
	}

	final void exitForm(WindowEvent evt) {
	}

	private void quit() {
		_statusUpdateWorker.interrupt();

		System.exit(0);
	}

	void scStatusUpdate() {
		Parameters params = RuntimeParams.getParams();
		// Switch control is sent only when the bits have changed and at least one data arrival has
		// been counted. Until then the bits stay pending, and _lastSCBits is left alone so the
		// send is retried later.
		if(_scBits != _lastSCBits && params.getLong("DataIntegrator.NArrivals", 0) > 0) {
			if(scButtons != null) {
				// Update button press labels
				if(_firstTimeSCSetup) {
					Parameters parms = new Parameters();
					parms.setValue("Argc", "1");
					parms.setValue("Argv0", "q330scsetup");			// No parameters
					SMARTSModule.broadcast(parms);
					_firstTimeSCSetup = false;
				}
				scButtonStates();
				_lastSCBits = _scBits;

				Parameters parms = new Parameters();
				parms.setValue("Argc", "2");
				parms.setValue("Argv0", "q330ssc");			// Set switch control
				// The whole bit mask goes as a decimal string. For example, bits for A1 and B1 are
				// 1 + 16 = 17, sent as "17".
				parms.setValue("Argv1", "" + _scBits);
				SMARTSModule.broadcast(parms);
			}
		} else if(params.getLong("DataIntegrator.NArrivals", 0) <= 0) {
			// Wake up the broadcaster because there is no data yet!
			_broadcastWorker.now();
		}
	}

	void scButtonStates() {
		int bit = 1;

		// Bit i drives scButtons[i], so bit 0 is A1 and bit 7 is CE-B. A clear bit shows black on
		// white text, and a set bit shows white.
		for(int i = 0; i < 8; ++i) {
			if((_scBits & bit) == 0) {
				scButtons[i].setBackground(Color.black);
				scButtons[i].setForeground(Color.white);
			} else {
				scButtons[i].setBackground(Color.white);
				scButtons[i].setForeground(Color.black);
			}
			bit <<= 1;
		}

		JPanel1status.revalidate();
	}

	// Record one test result in the report file
	void accumTestResults(String testID, String testName, String result, JCheckBox jBox) {
		ConfigFile tcfg = SMARTSModule.getTransientConfig();
		String dTests = tcfg.getValue("DoTests", "");
		int n = dTests.length();
		String nDoTests = "";
		// Test ids are compared one character at a time. Every occurrence of testID is removed
		// from DoTests, so a multi-character id never matches and nothing is removed.
		for(int i = 0; i < n; ++i) {
			String s1 = dTests.substring(i, i + 1);
			if(!s1.equals(testID))		// Single char ids
				nDoTests += s1;
		}
		tcfg.setValue("DoTests", nDoTests);

		LocalCalendar now = new LocalCalendar(System.currentTimeMillis());
		// The report name is built once and kept for the session, both here and in accumNotRun.
		// With SN "0042" it is ReportDir + "TestResults_0042_" + the time-based name + ".txt".
		if(_testName == null) {
			String rDir = _cfg.getValue("ReportDir", "C:\\Temp\\");
			_testName = rDir + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" +
				now.toFileName() + ".txt";
			tcfg.setValue("TestName", _testName);
		}

		// Checked before opening, because opening in append mode creates the file. The header and
		// TestTime are written only when the file did not exist yet.
		boolean newFile = !(new File(_testName).exists());
		try {
			BufferedOutputStream boStream =
				new BufferedOutputStream(new FileOutputStream(_testName, true));
			if(newFile) {
				boStream.write(("Test Results for Q330S+ s/n " + _icfg.getValue("UnitSN", "")+
					"\r\n").getBytes());
				boStream.write(("Date: " + now.toUSAString() + "\r\n\r\n").getBytes());
				tcfg.setValue("TestTime", now.toUSAString());
			}
			boStream.write(testName.getBytes());
			boStream.write(": ".getBytes());
			boStream.write(result.getBytes());
			boStream.write("\r\n".getBytes());
			boStream.close();
		} catch(IOException e) {
			GUI.error("Failed writing results: " + e.toString());
		}

		// If option to repeat is off, just uncheck with no message
		if(!jCheck10.isSelected()) {
			jBox.setSelected(false);
		} else {
			System.out.println("Result: " + testName + ": " + result);
		}
	}

	// Record a test that was not run, writing the section header once
	boolean accumNotRun(String testID, String testName, boolean headerWritten) {
		ConfigFile tcfg = SMARTSModule.getTransientConfig();
		String dTests = tcfg.getValue("DontTests", "");
		// Only tests listed in DontTests are written. The header flag is returned so the caller
		// can pass it into the next call and the "Tests not run" header appears once.
		if(dTests.indexOf(testID) >= 0) {
			if(_testName == null) {
				// Reports not written yet, because of no tests...
				LocalCalendar now = new LocalCalendar(System.currentTimeMillis());
				String rDir = _cfg.getValue("ReportDir", "C:\\Temp\\");
				_testName = rDir + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" +
					now.toFileName() + ".txt";
				tcfg.setValue("TestName", _testName);
			}
			try {
				BufferedOutputStream boStream =
					new BufferedOutputStream(new FileOutputStream(_testName, true));
				if(!headerWritten) {
					boStream.write(("\r\nTests not run: \r\n").getBytes());
					headerWritten = true;
				}
				boStream.write("  ".getBytes());
				boStream.write(testName.getBytes());
				boStream.write("\r\n".getBytes());
				boStream.close();
			} catch(IOException e) {
				GUI.error("Failed writing non-results: " + e.toString());
			}
		}
		return headerWritten;
	}

	void displayReport() {
		if(_testName == null) {
			GUI.error("No test result file defined");
			return;
		}
		// Open the report in notepad
		try {
			SystemCall.run("notepad " + _testName, false);
		} catch(Exception e) {
			GUI.error(Language.translate("Can't notepad for") + " (" + _testName + "): " + e);
		}
	}

	void statusMessage(String msg) {
		statusMsg.setText(msg);
		System.out.println(msg);
		statusPane.revalidate();
	}

	// When you don't want to push to STDOUT to cause scroll, use this version
	void statusOnlyMessage(String msg) {
		statusMsg.setText(msg);
		statusPane.revalidate();
	}

	// Check if data is published yet
	boolean validateDataFlow() {
		// Shows an error and returns false until _published is set.
		if(!_published) {
			GUI.error("Data is not available yet. Please wait!");
			return false;
		}
		return true;
	}

	/**
	 * The 30 second wait happens only when the rate actually changes. Repeating the same rate
	 * returns at once.
	 */
	void setSPS(int sps) {
		if(_expectedSPS != sps) {
			_expectedSPS = sps;
			int waiter = 30;
			statusMessage("Changing sampling rates...");
			while(waiter > 0) {
				statusOnlyMessage("Waiting: " + timeToHHMMSS(waiter));
				Misc.sleep(1000);
				--waiter;
			}
		}
	}

	boolean validateHighRange(int range, boolean ask) {
		String sRange = "UNKNOWN";
		int current = RuntimeParams.getParams().getInt("Q330Preamps", -1);
		boolean mismatch = false;
		// A missing Q330Preamps (-1) skips the hardware file check. Unless range is also -1, the
		// result is false with "UNKNOWN".
		if(current >= 0) {		// Valid current value
			String hwFile = "config" + File.separatorChar + "hardware.cfg";
			ConfigFile hCfg = new ConfigFile(hwFile);
			try {
				hCfg.read();
			} catch (IOException e) {}
			for(int i = 0; i < _nChannels; ++i) {
				String hKey = ParamsList.tokenize(ParamsList.tokenize(
					"$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", "" + (i + 1));
				if(current == 1) {	// 1 => preamps on (2.5 full scale), 0 => off (20.0)
					// A missing FullScale key reads as "x" and so counts as a mismatch.
					if(!hCfg.getValue(hKey, "x").equals("2.5")) {
						sRange = "MISMATCHED";
						mismatch = true;
					}
				} else {
					if(!hCfg.getValue(hKey, "x").equals("20.0")) {
						sRange = "MISMATCHED";
						mismatch = true;
					}
				}
			}
		}
		// A config mismatch fails the check even when range equals the current preamp setting.
		if(range != current || mismatch) {
			if(!mismatch) {
				switch(current) {
					// 0 means preamps off (HIGH range) and 1 means preamps on (LOW range). The
					// reported name is the current state, not the requested one.
					case 0:	{sRange = "HIGH"; break;}
					case 1: {sRange = "LOW"; break;}
				}
			}
			if(ask) GUI.error("Range is wrong (is " + sRange + ")");
			return false;
		}
		return true;
	}

	void correctRange(int range, boolean ask) {
		String sRange = "LOW";
		if(range == 0) sRange = "HIGH";
		if(ask) {
			if(!GUI.getYesNo("Correct range to " + sRange + "?", "Fix?")) return;
		} else {
			System.out.println("Correcting range to " + sRange + ", resyncing");
		}

		String hwFile = "config" + File.separatorChar + "hardware.cfg";
		ConfigFile hCfg = new ConfigFile(hwFile);
		try {
			hCfg.read();
		} catch (IOException e) {}
		// Every channel gets the same full scale: 2.5 for range 1 and 20.0 otherwise. With
		// _nChannels at 0 neither the config nor Q330Preamps is changed.
		for(int i = 0; i < _nChannels; ++i) {
			String hKey = ParamsList.tokenize(ParamsList.tokenize(
				"$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", "" + (i + 1));
			if(range == 1) {
				hCfg.setValue(hKey, "2.5");	// Low range to all
				SMARTSModule.getHardwareConfig().setValue(hKey, "2.5");
				RuntimeParams.getParams().setValue("Q330Preamps", "1");
			} else {
				hCfg.setValue(hKey, "20.0");// High range
				SMARTSModule.getHardwareConfig().setValue(hKey, "20.0");
				RuntimeParams.getParams().setValue("Q330Preamps", "0");
			}
		}

		// The preamp change is broadcast first and then saved to EEPROM. After a 5 second pause a
		// resync follows. The one parms object is reused, with only Argc and Argv0 reset between
		// sends.
		Parameters parms = null;
		parms = new Parameters();
		parms.setValue("Argc", "2");
		parms.setValue("Argv0", "q330preampconfig");
		String onOff = "off";
		if(range == 1) onOff = "on";
		parms.setValue("Argv1", onOff);
		SMARTSModule.broadcast(parms);

		parms.setValue("Argc", "1");
		parms.setValue("Argv0", "q330savetoeeprom");
		SMARTSModule.broadcast(parms);

		// Wait, then resync
		Misc.sleep(5000);
		parms.setValue("Argc", "1");
		parms.setValue("Argv0", "q330resync");
		SMARTSModule.broadcast(parms);

		int waiter = 30;
		statusMessage("Waiting resync...");
		while(waiter > 0) {
			statusOnlyMessage("Waiting: " + timeToHHMMSS(waiter));
			Misc.sleep(1000);
			--waiter;
		}
		// To be sure its resynced, make sure the arrivals are increasing again!
		Parameters s3parms = RuntimeParams.getParams();
		long lastArrivals = s3parms.getLong("DataIntegrator.NArrivals", 0);
		System.out.println("Waiting new data arrival");
		// Blocks, polling every 2 s, until the arrival count moves past its value after the resync
		// countdown. There is no upper limit on this wait.
		while(lastArrivals == s3parms.getLong("DataIntegrator.NArrivals", 0)) {
			Misc.sleep(2000);
		}
	}

	/**
	* Ask for the unit serial number if none is set.
	*/
	boolean askSN() {
		String sn = _icfg.getValue("UnitSN", "");
		if(sn.length() <= 0) {
			sn = GUI.getString("Enter serial (tag) number", "SN?", sn);
			if(sn == null) return false;	// No go, null for ESCape
			// The input goes through atoi and is then zero-padded to 4 digits, so "42" becomes
			// "0042". Longer numbers are kept whole.
			sn = "" + Misc.atoi(sn);
			// Format to 4 digit serial number with leading zeroes
			while(sn.length() < 4) sn = "0" + sn;
			_icfg.setValue("UnitSN", sn);
			displayTitle();
		}
		return true;
	}

	/**
	* Ask for the LBB serial number and load its database entry.
	*/
	boolean askLBB(boolean mustMatch) {
		String lbb = _icfg.getValue("LBBSN", "");
		// With mustMatch false the user is always prompted. With mustMatch true the prompt appears
		// only when no LBB serial is stored yet.
		if(!mustMatch || lbb.length() <= 0) {
			lbb = GUI.getString("Enter LBB s/n", "LBB SN?", lbb);
			if(lbb == null) return false;	// No go, null for ESCape
			lbb = "" + Misc.atoi(lbb);
			// Format to 7 digit serial number with leading zeroes
			while(lbb.length() < 7) lbb = "0" + lbb;
			_icfg.setValue("LBBSN", lbb);
			_lbbName = _cfg.getValue("DBDir", "C:\\Temp\\") + "LBB_" +
					_icfg.getValue("LBBSN", "") + ".cfg";
			// A missing database file is an error only when mustMatch is set. Otherwise lbbRead
			// starts a new entry from defaults.
			if(mustMatch && !new File(_lbbName).exists()) {
				GUI.error("Database entry not found for LBB " + lbb + "!");
				return false;
			}
			lbbRead(_lbbName);
		}
		return true;
	}

	void lbbRead(String lbbName) {
		// A fresh instance, so values from a previously loaded LBB cannot carry over.
		_lbb = new ConfigFile(lbbName);	// New instance in case changing
		try {
			_lbb.read();
		} catch (IOException e) {
			// New config file, initialize
			_lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
			_lbb.setValue("SensorAULAN", RuntimeParams.getParams().getValue(
				ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1")));
			_lbb.setValue("SensorBULAN", RuntimeParams.getParams().getValue(
				ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1")));
			_lbb.setValue("HighRangeRef", "16.875");
			_lbb.setValue("LowRangeRef", "2.048");
		}

		displayTitle();
	}

	String timeToHHMMSS(int secs) {
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		// Seconds and minutes are always two digits. Hours appear only when nonzero and are not
		// capped: 90 gives "01:30", 3725 gives "01:02:05", and 360000 gives "100:00:00".
		String t = ":" + fmt.format(secs % 60);
		String m = fmt.format((secs / 60) % 60) + t;
		int hrs = (int)secs / 3600;
		if(hrs > 0)
			t = fmt.format(hrs) + ":" + m;
		else
			t = m;
		return t;
	}

	// Count down the settling time on the status line
	void settling(int settle) {
		statusMessage("Settling...");
		while(settle > 0) {
			statusOnlyMessage("Settling: " + timeToHHMMSS(settle));
			Misc.sleep(1000);
			--settle;
		}
	}

	// Show the remaining amount until the arrival state returns to 0
	void collecting() {
		// Polls every 2 s and returns only after another thread sets _arrivalState to 0.
		while(_arrivalState != 0) {
			statusOnlyMessage("Collecting: " + _collectRemaining);
			Misc.sleep(2000);
		}
	}


}
