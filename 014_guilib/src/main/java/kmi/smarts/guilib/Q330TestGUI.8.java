package kmi.smarts.guilib;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * A GUI for interfacing with the Q330Test SMARTS module.
 */
public class Q330TestGUI extends JFrame {
	private static ConfigFile _icfg = null;
	private static ConfigFile _cfg = null;
	private static ConfigFile _lbb = null;
	private long _lastStatusUpdateTime = 0;

	private JPanel statusPane = new JPanel();
	
	private JButton jTestA = new JButton("Abort Tests");
	private JButton jTestB = new JButton("All");
	private JCheckBox jCheck2 = new JCheckBox();
	private JCheckBox jCheck3 = new JCheckBox();
	private JCheckBox jCheck4 = new JCheckBox();
	private JCheckBox jCheck5 = new JCheckBox();
	private JCheckBox jCheck6 = new JCheckBox();
	private JCheckBox jCheck9 = new JCheckBox();
	private JCheckBox jCheck10 = new JCheckBox();

	private JButton systemActivity = new JButton();
	private Color activityColor = Color.gray;
	private LabeledTextField lastDataTime = null;
	
	private int _scBits = 0;
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	
	/**
	 * Background thread that calls scStatusUpdate about every 3 s: 30 ticks of 100 ms. Pausing
	 * only skips the update; the timing loop keeps running.
	 */
	static class BroadcastWorker extends Thread {
		boolean _paused;
		int _count;

		private final Q330TestGUI owner;

		BroadcastWorker(Q330TestGUI qtg) {
			owner = qtg;
			_paused = false;
			_count = 0;
		}
		public void run() {
			RuntimeParams.getParams();
			try {
				while (true) {
					if (isInterrupted())
						break;
					// The countdown is reset before the pause check, so a paused worker still
					// waits a full cycle before it looks again.
					_count = 30;
					if (!_paused) {
						owner.scStatusUpdate();
					}
					while (_count > 0) {
						sleep(100);
						_count--;
					}
				}
			} catch (InterruptedException ex) {}
		}
		public void pause() {
			_paused = true;
		}
		public void unpause() {
			_paused = false;
		}
		/**
		 * Zeroing the countdown ends the current wait at the next 100 ms tick, so the next update
		 * comes within about 0.1 s instead of up to 3 s.
		 */
		public void now() {
			_count = 0;
		}
	}
	
	private int _arrivalState = 0;

	/**
	 * Polls runtime parameters every 2 s. It drives the activity light, the last data time, LBB
	 * discovery and the test buttons.
	 */
	static class StatusUpdateWorker extends Thread {
		boolean _paused;
		long _timeOfLastSystemActivity;
		long _lastNArrivals;
		long _lastDataTime;
		
		String pvalue;
		String fvalue;
		StringBuffer lvalue;
		
		private final Q330TestGUI owner;

		StatusUpdateWorker(Q330TestGUI qtg) {
			owner = qtg;
			_paused = false;
			// A value of -1 means no activity seen yet, so the light cannot turn red before data
			// has ever arrived.
			_timeOfLastSystemActivity = -1;
			_lastNArrivals = 0;
			_lastDataTime = 0;
		}
		public void run() {
			Parameters p = RuntimeParams.getParams();
			
			try {
				while (true) {
					if (isInterrupted()) {
						break;
					}
					if (!_paused) {
						// Have the broadcast worker refresh the status right away
						owner._broadcastWorker.now();
						owner._lastStatusUpdateTime = System.currentTimeMillis();

						long narrivals = p.getLong("DataIntegrator.NArrivals", 0);
						if (narrivals != _lastNArrivals) {
							// This runs each time the arrival count changes away from zero. It
							// announces that data is published and refreshes the title.
							if (_lastNArrivals == 0) {
								Parameters prm = new Parameters();
								prm.setValue("Argc", "2");
								prm.setValue("Argv0", "PreEvent");
								prm.setValue("Argv1", "Published");
								SMARTSModule.broadcast(prm);
								owner.displayTitle();
							}
							
							_lastNArrivals = narrivals;
							_timeOfLastSystemActivity = owner._lastStatusUpdateTime;
							owner.systemActivity.setBackground(Color.green);
							owner.activityColor = Color.green;
						}
						
						else if (_timeOfLastSystemActivity > 0
								&& owner._lastStatusUpdateTime > _timeOfLastSystemActivity + 30000
								&& owner.activityColor != Color.red) {
							owner.systemActivity.setBackground(Color.red);
							owner.activityColor = Color.red;
						}

						// Check for a change in the time of the latest data processed
						boolean changed = false;
						long ltime = p.getLong("DataIntegrator.NewestNomTQueued", 0);
						if (ltime != _lastDataTime) {
							_lastDataTime = ltime;
							changed = true;
						}
						if (changed) {
							// A newest time of 0 means nothing has been queued yet, so the
							// translated "None" is shown instead of a date.
							if (_lastDataTime == 0) {
								owner.lastDataTime.setText(Language.translate("None"));
							} else {
								GMTCalendar gCal = new GMTCalendar(_lastDataTime);
								owner.lastDataTime.setText(gCal.toShortString());
							}
							owner.statusPane.revalidate();
						}
					}

					// Check to see if we need to read in our LBB database info
					if (_icfg.getValue("LBBSN") == null) {
						// LBB not known to us.
						String lb = RuntimeParams.getParams().getValue(
								ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
						if (lb != null) {
							// We have it from somewhere, look in the database
							String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
							File fDir = new File(dbDir);
							File[] files = fDir.listFiles();
							// listFiles returns null for a missing or unreadable directory. Using
							// an empty array means the search finds nothing and the request branch
							// below runs.
							if (files == null) {
								files = new File[0];
							}
							for (int i=0; i<files.length; i++) {
								String fname = files[i].getName();
								// Only files named LBB_*.CFG, in any letter case, are checked. The
								// first one whose SensorAULAN matches the serial wins.
								if (!fname.toUpperCase().startsWith("LBB_")) continue;
								if (!fname.toUpperCase().endsWith(".CFG")) continue;
								ConfigFile lbbCfg = new ConfigFile(dbDir+fname);
								try {
									lbbCfg.read();
									String aLan = lbbCfg.getValue("SensorAULAN");
									if (aLan != null && aLan.equalsIgnoreCase(lb)) {
										// Got a match, this is our LBB
										_icfg.setValue("LBBSN", lbbCfg.getValue("LBBSN"));
										owner.lbbRead(dbDir+fname);
										break;
									}
								} catch (IOException iox) {
									// Skip files that cannot be read.
								}
							}
							// If no file matched, a new request may be sent on the next poll, 2 s
							// later.
							if (_icfg.getValue("LBBSN") == null) {
								if (lb.equals("0000000000000000")) {
									// Got all zeros, ask again
									System.out.println("Re-reading LBB serial number (got zeros)");
									Parameters p0 = new Parameters();
									p0.setValue("Argc", "1");
									p0.setValue("Argv0", "q330rqfixpkt");
									SMARTSModule.broadcast(p0);
								} else {
									System.out.println("New LBB "+lb+" found - not in database?");
								}
							} else {
								owner.displayTitle();
							}
						} else {
							// We have to go ask
							Parameters p0 = new Parameters();
							p0.setValue("Argc", "1");
							p0.setValue("Argv0", "q330rqfixed");
							SMARTSModule.broadcast(p0);
						}
					}

					// Keep test menu updated
					if (SMARTSModule.getTransientConfig().getBoolean("TestsActive", true)) {
						owner.jTestA.setEnabled(true);
						owner.jTestB.setEnabled(false);
					} else {
						owner.jTestA.setEnabled(false);
						if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) > 0) {
							owner.jTestB.setEnabled(true);
						}
					}
					sleep(2000);
				}
			} catch (InterruptedException ex) {}
		}
		public void pause() {
			_paused = true;
		}
		public void unpause() {
			_paused = false;
		}
	}

	/**
	 * Runs the selected tests once it is ready. With jCheck10 selected, it loops until a test is
	 * not OK.
	 */
	static class TestWorker extends Thread {
		private final Q330TestGUI owner;

		TestWorker(Q330TestGUI qtg) {
			owner = qtg;
		}

		public void run() {
			// The checks run in this order, and the message shown is for the first one not yet
			// met. Each check waits 10 s before trying again.
			while (true) {
				if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) <= 0) {
					owner.statusMessage("Waiting for data to be published");
					Misc.sleep(10000);
				} else if (owner._arrivalState != 0) {
					owner.statusMessage("Waiting for sample rate to be defined");
					Misc.sleep(10000);
				} else if (_cfg.getBoolean("WaitGPS", false)
						&& RuntimeParams.getParams().getValue(ParamsList.tokenize(
								"$sta$.LocalClockQuality", "sta", "dig1"),
								"0").equals("100") == false) {
					owner.statusMessage("Waiting for GPS at 100%");
					Misc.sleep(10000);
				} else if (_icfg.getValue("LBBSN", "").length() <= 0) {
					owner.statusMessage("Waiting for LBB to be discovered");
					Misc.sleep(10000);
				} else break;
			}
			owner.statusMessage("Testing ready to start...");
			while (true) {
				// Tests run in the order 3, 2, 4, 6, 9, 5, not in number order. A null result, or
				// a non-OK result in loop mode, returns at once. In that case no report is written
				// and TestsActive stays set.
				String result = null;
				if (owner.jCheck3.isSelected()) {
					result = owner.doTest3();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("3", "Low Span/Zero", result, owner.jCheck3);
				}
				if (owner.jCheck2.isSelected()) {
					result = owner.doTest2();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("2", "High Span/Zero", result, owner.jCheck2);
				}
				if (owner.jCheck4.isSelected()) {
					result = owner.doTest4();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("4", "DAC Span/Zero", result, owner.jCheck4);
				}
				if (owner.jCheck6.isSelected()) {
					result = owner.doTest6();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("6", "MPOS Span/Zero", result, owner.jCheck6);
				}
				if (owner.jCheck9.isSelected()) {
					result = owner.doTest9();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("9", "Cal Filter", result, owner.jCheck9);
				}
				if (owner.jCheck5.isSelected()) {
					result = owner.doTest5();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("5", "Temperature & ESN", result, owner.jCheck5);
				}

				// At this point the result can only be null if no test box was selected.
				if (result == null) {
					owner.statusMessage("Test will restart");
					return;
				}
				if (owner.jCheck10.isSelected() == false) break;
			}

			// Test is over - update report
			boolean notRun;
			notRun = owner.accumNotRun("3", "Low Span/Zero", false);
			notRun = owner.accumNotRun("2", "High Span/Zero", notRun);
			notRun = owner.accumNotRun("4", "DAC Span/Zero", notRun);
			notRun = owner.accumNotRun("6", "MPOS Span/Zero", notRun);
			notRun = owner.accumNotRun("9", "Cal Filter", notRun);
			owner.accumNotRun("5", "Temperature & ESN", notRun);
			ConfigFile cfg = SMARTSModule.getTransientConfig();
			// The CSV is written before TestTime is cleared, because it needs that value. Setting
			// TestsActive to false lets the status worker re-enable the "All" button.
			owner.writeCSV(cfg.getValue("TestTime", "NA"));
			cfg.setValue("TestsActive", "false");
			cfg.setValue("DoTests", null);
			cfg.setValue("DontTests", null);
			cfg.setValue("TestName", null);
			cfg.setValue("TestTime", null);
			owner.displayReport();
		} /* Test worker thread */
	}

	/**
	 * Dialog for entering LBB calibration values. Its fields are copied into the shared _lbb
	 * config when the user saves.
	 */
	private static class LBBCalDlg extends JDialog {
		String q330TempStr;
		String tempAStr;
		String tempBStr;
		String tp1RefStr;
		String tp4RefStr;
		String tp3RefStr;
		String gain4PlusStr;
		String gain4MinusStr;
		String gainStageGainStr;
		String plus12Str;
		String minus12Str;
		String highRangeSpanStr;
		String lowRangeSpanStr;
		String dacBufGainStr;
		boolean _dataChanged;

		private final Q330TestGUI owner;

		/**
		 * If either prompt is cancelled, this returns with nothing saved and the dialog left open.
		 * _scBits is set to 8 only when the dialog actually closes through this path.
		 */
		void ok_actionPerformed(ActionEvent e) {
			if (_dataChanged) {
				if (GUI.getYesNo("Save changes to database?", "Save?")) {
					String who = GUI.getString("Enter your initials here", "Who are you?");
					if (who == null) {
						return;
					}
					String DMMSN = GUI.getString("Enter SN of the DMM used", "Details");
					if (DMMSN == null) {
						return;
					}
					String time = new LocalCalendar(System.currentTimeMillis()).toString();
					time = time.substring(0, time.length() - 3);
					_lbb.setValue("CalDoneDate", time);
					_lbb.setValue("CalWho", who);
					_lbb.setValue("Q330Temp", q330TempStr);
					_lbb.setValue("DMMSN", DMMSN);
					_lbb.setValue("SnsATemp", tempAStr);
					_lbb.setValue("SnsBTemp", tempBStr);
					_lbb.setValue("TP1REF", tp1RefStr);
					_lbb.setValue("TP4REF", tp4RefStr);
					_lbb.setValue("TP3REF", tp3RefStr);
					_lbb.setValue("Gain4Plus", gain4PlusStr);
					_lbb.setValue("Gain4Minus", gain4MinusStr);
					_lbb.setValue("GainStageGain", gainStageGainStr);
					_lbb.setValue("Plus12Supply", plus12Str);
					_lbb.setValue("Minus12Supply", minus12Str);
					_lbb.setValue("HighRangeRef", highRangeSpanStr);
					_lbb.setValue("LowRangeRef", lowRangeSpanStr);
					_lbb.setValue("DACBufferGain", dacBufGainStr);
					// Marks the LBB record so the saved calibration is exported later.
					_lbb.setValue("NeedExport", "Yes");
				} else {
					if (!GUI.getYesNo("Exit without saving changes?", "Discard?")) {
						return;
					}
				}
			}
			owner._scBits = 8;
			dispose();
		}

		/**
		 * Closing from the window frame disposes the dialog without the save prompt and without
		 * setting _scBits.
		 */
		protected void processWindowEvent(WindowEvent e) {
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				dispose();
			}
		}

		/**
		 * Each adapter below only forwards its button's action to the matching handler on the
		 * dialog.
		 */
		class LBBCalDlg_ok_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_ok_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.ok_actionPerformed(e);
			}
		}

		class LBBCalDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_cancel_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.cancel_actionPerformed(e);
			}
		}

		class LBBCalDlg_dacbufgaincal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_dacbufgaincal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.dacbufgaincal_actionPerformed(e);
			}
		}

		class LBBCalDlg_lowrangespancal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_lowrangespancal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.lowrangespancal_actionPerformed(e);
			}
		}

		class LBBCalDlg_highrangespancal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_highrangespancal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.highrangespancal_actionPerformed(e);
			}
		}

		class LBBCalDlg_minus12cal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_minus12cal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.minus12cal_actionPerformed(e);
			}
		}

		class LBBCalDlg_plus12cal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_plus12cal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.plus12cal_actionPerformed(e);
			}
		}

		class LBBCalDlg_gain4minuscal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_gain4minuscal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.gain4minuscal_actionPerformed(e);
			}
		}

		class LBBCalDlg_gain4pluscal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_gain4pluscal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.gain4pluscal_actionPerformed(e);
			}
		}

		class LBBCalDlg_tp3refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp3refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp3refcal_actionPerformed(e);
			}
		}

		class LBBCalDlg_tp4refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp4refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp4refcal_actionPerformed(e);
			}
		}

		class LBBCalDlg_tp1refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp1refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp1refcal_actionPerformed(e);
			}
		}
	}
	
}
