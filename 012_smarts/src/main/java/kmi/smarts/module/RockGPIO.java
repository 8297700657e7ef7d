/*
 * Controls numbered output lines: on-board GPIO lines through an external "owgpio" command, and up
 * to eight external relays on a relay board reached over a serial port or TCP socket. onCreate
 * reads the configuration and starts IOWorker, RelayWorker and, when an SOH line is configured,
 * SOHWorker; onInit counts the digitizers and, on hosts that are not Rock/TSA, starts
 * MonitorWorker. Broadcasts whose Argv0 names a GPIO key and whose Argv1 is On or Off switch that
 * line. NOTIFY broadcasts update alarm, event and trigger flags, which in turn broadcast messages
 * in the same Argv0/Argv1 form. setGPIOState writes the relay bits into _relayMask under _sync,
 * and RelayWorker reads that mask and pushes it to the board.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class RockGPIO extends SMARTSModule {
	final static String AlarmGPIO = "AlarmGPIO";
	final static String TriggerGPIO = "TriggerGPIO";
	final static String EventGPIO = "EventGPIO";
	final static String ModemPwrGPIO = "ModemPwrGPIO";
	final static String RadioPwrGPIO = "RadioPwrGPIO";
	final static String HeartbeatGPIO = "HeartbeatGPIO";
	final static String Always1GPIO = "Always1GPIO";
	final static String Always2GPIO = "Always2GPIO";
	final static String SOHGPIO = "SOHGPIO";

	final static String On = "On";
	final static String Off = "Off";

	// GPIO numbers 1-6 are on-board, 7-14 map to external relays
	final static int LOWEST_GPIO = 1;
	/**
	 * Relay numbers therefore run 7 to 14, which gives eight relays. Relay n uses bit n-7 of
	 * _relayMask.
	 */
	final static int HIGHEST_GPIO = 6;
	final static int HIGHEST_RELAY = 14;

	protected String _moduleName = null;
	private String _comPort = null;
	private String _portParams = null;
	private int _baudRate = 9600;
	private String _ipAddress = null;
	private int _ipPort = 2101;
	private String _commandSet = "Standard";
	private boolean _iAmARockOrTSA = false;
	/**
	 * Bit k is relay 7+k. setGPIOState writes it and RelayWorker reads it, both while holding
	 * _sync.
	 */
	private int _relayMask = 0;
	/**
	 * Given in seconds. Zero stops alarmState from scheduling an automatic alarm-off.
	 */
	private int _alarmDuration = 0;

	/**
	 * Serves as both the lock and the wait/notify monitor between setGPIOState and RelayWorker.
	 */
	private Object _sync = new Object();
	/**
	 * Held in milliseconds, because onCreate multiplies the configured seconds by 1000.
	 */
	int _sohLimitDataFlow = 120000;
	int _sohLimitTimeQuality = 75;
	/**
	 * A value of -1 (or anything not positive) makes SOHWorker use its per-timing-type default
	 * limit.
	 */
	int _sohLimitDrift = -1;
	double _sohLimitVoltage = 12.0;
	double _sohLimitBattery = 12.0;
	int _sohLimitStorage = 95;
	private int _digCount = 0;

	private boolean _alarmState = false;
	private boolean _eventState = false;
	private boolean _triggerState = false;

	/**
	 * Returns the command's exit code, or 1 if running it threw. The method is synchronized, so
	 * one instance never runs two GPIO commands at once. Any nonzero result is logged.
	 */
	private synchronized int callGPIOUtil(String cmd) {
		int rc = 1;

		try {
			rc = SystemCall.run(cmd, true);
		} catch (Exception e) {
			UserMsg.error(e);
		}

		if (rc != 0)
			UserMsg.error(getName() + " Failed GPIO cmd: " + cmd);

		return rc;
	}

	private void setGPIOState(int gpio, String state, boolean invert) {
		if (gpio < LOWEST_GPIO)
			return;

		int finalState = -1;

		if (state.equalsIgnoreCase(On))
			finalState = 1;
		else if (state.equalsIgnoreCase(Off))
			finalState = 0;
		else
			return;

		// Invert swaps the final level. For example, On with invert becomes 0.
		if (invert)
			finalState = (finalState == 1) ? 0 : 1;

		if (gpio <= HIGHEST_GPIO)
			callGPIOUtil("owgpio W " + gpio + " " + finalState);

		// External relay control
		if (gpio > HIGHEST_GPIO && gpio <= HIGHEST_RELAY) {
			// Example: relay 9 gives bit 1 << (9 - 7) = 4, so On sets mask bit 0x04.
			int bit = 1 << (gpio - (HIGHEST_GPIO + 1));
			synchronized (_sync) {
				if (finalState == 0)
					_relayMask &= ~bit;
				else
					_relayMask |= bit;
				// Wakes RelayWorker from its timed wait, so a new mask reaches the board without
				// waiting out the full 10 s delay.
				_sync.notify();
			}
		}
	}

	/**
	 * Reads the line number from config key and the optional "Invert"+key flag, then applies the
	 * given default state.
	 */
	private void initGPIO(String key, String defaultState) {
		setGPIOState(Misc.atoi(getConfig().getValue(key)), defaultState,
				getConfig().getBoolean("Invert" + key, false));
	}

	/**
	 * Returns true only when arg0 matches key case-insensitively. That lets onBroadcast stop at
	 * the first match. The line number and invert flag are looked up fresh on every call.
	 */
	private boolean checkAndSet(String arg0, String arg1, String key) {
		if (arg0.equalsIgnoreCase(key)) {
			if (isDebugMask(1))
				UserMsg.debug(getModuleName() + ": " + key + " set " + arg1);
			setGPIOState(Misc.atoi(getConfig().getValue(key)), arg1,
					getConfig().getBoolean("Invert" + key, false));
			return true;
		}
		return false;
	}

	protected void onCreate() throws SMARTSException {
		_comPort = getConfig().getValue("PortName");
		_baudRate = getConfig().getInt("BaudRate", 9600);
		_portParams = getConfig().getValue("PortParams", "8N1N");

		_ipAddress = getConfig().getValue("Host");
		_ipPort = getConfig().getInt("Port", 2101);

		_commandSet = getConfig().getValue("CommandSet", "Standard");

		_alarmDuration = getConfig().getInt("Duration", 0);

		// The configured value is in seconds, for example 120 gives 120000 ms.
		_sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
		_sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
		_sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
		_sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
		_sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
		_sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);

		_relayMask = 0;

		_moduleName = getName();

		// The workers are started before setReadyForShutdown. Each one loops until isQuit or a
		// pending shutdown.
		new IOWorker(this).start();
		new RelayWorker(this).start();
		if (Misc.atoi(getConfig().getValue(SOHGPIO)) > 0)
			new SOHWorker(this).start();

		setReadyForShutdown();
	}

	protected void onInit() {
		_digCount = 0;
		// Counts consecutive dig1.Name, dig2.Name and so on, stopping at the first missing entry.
		// For example, dig1 and dig2 present with dig3 absent gives 2, even if dig4 exists.
		while (RuntimeParams.getParams().getValue("dig" + (_digCount + 1) + ".Name") != null)
			_digCount++;
		_iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
		// Alarm, event and trigger tracking through MonitorWorker and NOTIFY messages happens only
		// on hosts that are not Rock/TSA.
		if (!_iAmARockOrTSA) {
			new MonitorWorker(this).start();
		}
	}

	protected final void onArrival(String src, SMARTSData dataObj) {
		// Not used
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}

	protected String getModuleName() {
		return _moduleName;
	}

	protected void onBroadcast(Parameters msg) {
		if (!isEnabled())
			return;

		String arg0 = msg.getValue("Argv0", "");
		String arg1 = msg.getValue("Argv1", "");

		if (!_iAmARockOrTSA && arg0.equalsIgnoreCase("NOTIFY")) {
			String notify = msg.getValue("Argv1", "");

			if (notify.equalsIgnoreCase("EVENTSTART")) {
				eventState(true, 0);
				triggerState(true);
			}
			else if (notify.equalsIgnoreCase("EVENTEND")) {
				triggerState(false);
			}
			else if (notify.equalsIgnoreCase("ALARM")) {
				// Only Argv2 equal to ON (in any case) counts as set; a missing or other value
				// means off. The result is stored in dig1's LocalAlarmState before the alarm flag
				// is updated.
				boolean beenSet = false;
				if (msg.getValue("Argv2", "OFF").equalsIgnoreCase("ON"))
					beenSet = true;
				String intTime = "";
				RuntimeParams.setParam(
						ParamsList.tokenize("$sta$.LocalAlarmState", "sta", "dig1"),
						intTime + beenSet);
				alarmState(beenSet);
			}
		}

		// NOTIFY messages carry words like EVENTSTART in Argv1, so they stop here. Only On/Off
		// commands go on to the line lookups.
		if (!arg1.equalsIgnoreCase(On) && !arg1.equalsIgnoreCase(Off))
			return;

		// Only these five keys can be switched by broadcast. The SOH, heartbeat and Always lines
		// are driven by the workers alone.
		if (checkAndSet(arg0, arg1, AlarmGPIO))
			return;
		if (checkAndSet(arg0, arg1, TriggerGPIO))
			return;
		if (checkAndSet(arg0, arg1, EventGPIO))
			return;
		if (checkAndSet(arg0, arg1, ModemPwrGPIO))
			return;
		if (checkAndSet(arg0, arg1, RadioPwrGPIO))
			return;
	}

	public String getCategory() {
		return "Custom";
	}

	/**
	 * Broadcasts only when the flag actually changes, so repeated calls with the same value send
	 * nothing.
	 */
	private void triggerState(boolean onOff) {
		if (_triggerState != onOff) {
			_triggerState = onOff;
			Parameters msg = new Parameters();
			msg.setValue("Argc", "2");
			msg.setValue("Argv0", TriggerGPIO);
			if (onOff)
				msg.setValue("Argv1", "ON");
			else
				msg.setValue("Argv1", "OFF");
			broadcast(msg);
		}
	}

	/**
	 * Broadcasts only on a change of _eventState. The reason argument does not affect the result.
	 */
	private void eventState(boolean onOff, int reason) {
		if (_eventState != onOff) {
			_eventState = onOff;
			Parameters msg = new Parameters();
			msg.setValue("Argc", "2");
			msg.setValue("Argv0", EventGPIO);
			if (onOff)
				msg.setValue("Argv1", "ON");
			else
				msg.setValue("Argv1", "OFF");
			broadcast(msg);
		}
	}

	/**
	 * When the alarm turns on and _alarmDuration is positive, a one-shot thread sleeps that many
	 * seconds and then broadcasts Notify/Alarm/OFF. That has the same form as the NOTIFY ALARM
	 * messages handled in onBroadcast, which compares case-insensitively.
	 */
	private void alarmState(boolean onOff) {
		if (_alarmState != onOff) {
			_alarmState = onOff;
			Parameters msg = new Parameters();
			msg.setValue("Argc", "2");
			msg.setValue("Argv0", AlarmGPIO);
			if (onOff)
				msg.setValue("Argv1", "ON");
			else
				msg.setValue("Argv1", "OFF");
			broadcast(msg);
			if (onOff && _alarmDuration > 0) {
				new Thread(new Runnable() {
					public void run() {
						Misc.sleep(_alarmDuration * 1000);
						Parameters msg = new Parameters();
						msg.setValue("Argc", "3");
						msg.setValue("Argv0", "Notify");
						msg.setValue("Argv1", "Alarm");
						msg.setValue("Argv2", "OFF");
						broadcast(msg);
					}
				}).start();
			}
		}
	}

	/**
	 * Publishes an initial OFF for alarm, event and trigger, then keeps the event flag following
	 * the persistent EventCount.
	 */
	private static class MonitorWorker extends Thread {
		private final RockGPIO owner;

		private MonitorWorker(RockGPIO owner) {
			this.owner = owner;
		}

		public void run() {
			// Setting each flag true before calling with false defeats the change check, so OFF is
			// broadcast even though the flags started false.
			owner._alarmState = true;
			owner.alarmState(false);

			owner._eventState = true;
			owner.eventState(false, 1);

			owner._triggerState = true;
			owner.triggerState(false);

			RuntimeParams.setParam(
					ParamsList.tokenize("$sta$.LocalAlarmState", "sta", "dig1"),
					"false");

			// Gives other modules time after the initial OFF messages before polling begins.
			Misc.sleep(3000);

			while (!owner.isQuit() && !isShutdownPending()) {
				// Polls every 200 ms. Because eventState ignores repeats, only transitions between
				// zero and a positive count produce broadcasts.
				if (getPersistentConfig().getInt("EventCount", 0) > 0)
					owner.eventState(true, 2);
				else
					owner.eventState(false, 3);

				Misc.sleep(200);
			}
		}
	}

	private static class SOHWorker extends Thread {
		private final RockGPIO owner;

		final int SOH_TEMPERATURE = 0;
		final int SOH_HUMIDITY = 1;
		final int SOH_BATTERY = 2;
		final int SOH_VOLTAGE = 3;
		final int SOH_DATAFLOW = 4;
		final int SOH_CLKQUAL = 5;
		final int SOH_DRIFT = 6;
		final int SOH_STORAGE = 7;
		final int SOH_OK = 8;
		/**
		 * Holds, per SOH_* index, the earliest time in ms at which that check may log again. -1
		 * means log immediately.
		 */
		long msgTimes[];

		private SOHWorker(RockGPIO owner) {
			this.owner = owner;
		}

		public void run() {
			// Starting at -1 makes the first pass always drive the SOH line, either On or Off.
			int lastState = -1;
			int state = 0;
			// Keeps the last published-group count and when it last changed. These carry over
			// across passes, so stalled data flow is measured over time.
			double oldValue = 0.0;
			long oldTime = System.currentTimeMillis();
			int sohGPIO = Misc.atoi(owner.getConfig().getValue(SOHGPIO));

			msgTimes = new long[SOH_OK + 1];

			if (sohGPIO < 1)
				return;

			for (int i = 0; i <= SOH_OK; ++i)
				msgTimes[i] = -1;

			while (!owner.isQuit() && !isShutdownPending()) {
				state = 0;

				Parameters digititzer = RuntimeParams.getParams();

				for (int i = 0; i < owner._digCount; ++i) {
					String dig = "dig" + (i + 1);
					String digName = RuntimeParams.getParams().getValue(dig + ".Name");
					// When this host is not Rock/TSA and republishes, each digitizer's values sit
					// one level deeper, under digN.dig1.
					if (!owner._iAmARockOrTSA &&
						RuntimeParams.getParams().getBoolean("Republish", false))
						dig = dig + ".dig1";

					String value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);
						// Check temperature (-20C to 65C)
						if (check < -20.0 || check > 65.0) {
							state = 1;
							sohMessage(SOH_TEMPERATURE, "- Temperature fault "
									+ "on " + digName
									+ " (" + check + "C)");
						}
					}

					value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalHumidity", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);
						// Check humidity < 60%
						if (check >= 60.0) {
							state = 1;
							sohMessage(SOH_HUMIDITY, "- Humidity fault "
									+ "on " + digName
									+ " (" + check + "%)");
						}
					}

					value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);

						boolean rock = digititzer.getBoolean("dig" + (i + 1) + ".Rock", false);
						boolean tsa = digititzer.getBoolean("dig" + (i + 1) + ".TSA", false);

						// Rock/TSA units must stay above the battery limit,
						//  other units are expected to report no battery
						if (SMARTSUtil.iAmARockOrTSA() || rock || tsa) {
							if (check < owner._sohLimitBattery) {
								state = 1;
								sohMessage(SOH_BATTERY, "- Battery fault "
										+ "on " + digName
										+ " (" + check + "V)");
							}
						}
						else if (check > 0.0) {
							state = 1;
							sohMessage(SOH_BATTERY, "- Battery fault "
									+ "on " + digName
									+ " (" + check + "V)");
						}
					}

					value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);
						// Check external voltage
						if (check < owner._sohLimitVoltage) {
							state = 1;
							sohMessage(SOH_VOLTAGE, "- Voltage fault "
									+ "on " + digName
									+ " (" + check + "V)");
						}
					}

					// The same global counter is checked for every digitizer. If it has not
					// changed for longer than _sohLimitDataFlow it is a fault. For example, with
					// 120000 ms and a count stuck for 121 s, a fault is raised.
					double published = digititzer.getDouble("DataIntegrator.NGroupsPublished", 0.0);
					if (published == oldValue) {
						if (System.currentTimeMillis() > (oldTime + owner._sohLimitDataFlow)) {
							state = 1;
							sohMessage(SOH_DATAFLOW, "- Data flow fault");
						}
					}
					else {
						oldTime = System.currentTimeMillis();
						oldValue = published;
					}

					value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);
						// Check time clock quality
						if (check < owner._sohLimitTimeQuality) {
							state = 1;
							sohMessage(SOH_CLKQUAL, "- Clock quality fault: "
									+ "on " + digName
									+ " (" + check + "%)");
						}
					}

					value = digititzer.getValue(ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", dig));
					if (value != null) {
						double check = Misc.atod(value);
						// Non-NTP drift is divided by 1000 and labelled us with a default limit of
						// 5. NTP drift is divided by 1000000 and labelled ms with a default limit
						// of 10. For example, a non-NTP value of 7000 becomes 7.0, which is above
						// 5 and so a fault.
						double factor = 1000.0;
						double defaultLimit = 5.0;
						String units = "us";
						String timing = digititzer.getValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", dig));
						if (timing != null && timing.equalsIgnoreCase("NTP")) {
							factor = 1000000.0;
							defaultLimit = 10.0;
							units = "ms";
						}
						double limit = (owner._sohLimitDrift > 0) ? owner._sohLimitDrift : defaultLimit;
						check = check / factor;
						// Check drifting/squelched clock
						if (Math.abs(check) > limit) {
							state = 1;
							sohMessage(SOH_DRIFT, "- Clock drift fault: "
									+ "on " + digName
									+ " (" + check + units + ")");
						}
					}

					String dataDir = digititzer.getValue("DataDir", "");
					dataDir = FileUtil.fixPath(dataDir);
					if (!dataDir.endsWith(File.separator))
						dataDir += File.separator;

					// Check disk partition containing data directory
					long total = 0;
					double used = 0.0;
					total = JSupport.getDiskKBTotal(dataDir);
					if (total != 0)
						used = ((total - JSupport.getDiskKBAvailable(dataDir)) * 100) / total;
					if (used >= owner._sohLimitStorage) {
						state = 1;
						sohMessage(SOH_STORAGE, "- Storage filled fault on " + digName
								+ " (" + used + "%)");
					}
				}

				// The SOH line changes only on transitions. Clearing all faults also logs OK.
				if (lastState != state) {
					if (state == 1)
						owner.checkAndSet(SOHGPIO, On, SOHGPIO);
					else {
						sohMessage(SOH_OK, "OK");
						owner.checkAndSet(SOHGPIO, Off, SOHGPIO);
					}
					lastState = state;
				}

				Misc.sleep(2 * 1000);
			}
		}

		/**
		 * Throttles logging. A fault message repeats at most once per 15 minutes per check and
		 * re-arms the OK message. OK resets every fault timer so new faults log at once, and sets
		 * its own time to Long.MAX_VALUE so it stays silent until another fault is logged.
		 */
		void sohMessage(int monitor, String msg) {
			long now = System.currentTimeMillis();
			if (now > msgTimes[monitor]) {
				UserMsg.error(owner._moduleName + ": SOH Check " + msg);
				if (monitor == SOH_OK) {
					for (int i = 0; i < SOH_OK; ++i)
						msgTimes[i] = -1;
					msgTimes[SOH_OK] = Long.MAX_VALUE;
				}
				else {
					msgTimes[SOH_OK] = -1;
					msgTimes[monitor] = now + 15 * 60 * 1000;
				}
			}
		}
	}

	private static class RelayWorker extends Thread {
		static final int CMD_MODE = 0xFE;
		static final int CMD_DEVICE = 0xFC;
		static final int CMD_DEVICE_XR = 0x31;
		static final int CMD_REPORTING = 0x1B;
		static final int CMD_SETRELAYS = 0x28;
		static final int CMD_GETRELAYS = 0x18;
		static final int CMD_COMTEST = 0x21;
		static final int CMD_RESPONSE = 0x55;

		static final int DEVICE0 = 0x00;
		static final int DEVICE0_XR = 0x01;

		static final int RELAY_INIT = 0;
		static final int RELAY_SCAN = 1;

		static final int DELAY_OPENLOOP = 100;
		static final int DELAY_SHORT = 500;
		static final int DELAY_LONG = 10000;
		static final int DELAY_NORMAL = 1000;

		static final int STATUS_OFF = 0x00;

		static final int RECHECK_COUNT = 3;

		private final RockGPIO owner;

		private RelayWorker(RockGPIO owner) {
			this.owner = owner;
		}

		public void run() {
			// With neither a serial port nor a host configured, no relay board is used and the
			// thread ends.
			if (owner._comPort == null && owner._ipAddress == null)
				return;

			InputStream inputStream = null;
			OutputStream outputStream = null;
			int state = RELAY_INIT;
			int later = 0;
			DataConnection relayDevice = null;

			while (!owner.isQuit() && !isShutdownPending()) {
				try {
					// Every outer pass builds a new connection. The serial port takes priority
					// over the socket when both are configured.
					relayDevice = null;

					if (owner._comPort != null) {
						// The configured port parameters are used when non-empty. Otherwise "8N1U"
						// is the fallback.
						if (relayDevice == null && owner._portParams != null &&
						    owner._portParams.length() > 0)
							relayDevice = new SimpleSerialPort(owner._comPort, owner._baudRate, owner._portParams);

						if (relayDevice == null)
							relayDevice = new SimpleSerialPort(owner._comPort, owner._baudRate, "8N1U");
					}
					else if (owner._ipAddress != null) {
						relayDevice = new SimpleSocket(owner._ipAddress, owner._ipPort);
					}

					// Disconnecting, waiting 2 s and then connecting starts each session from a
					// fresh link.
					relayDevice.disconnect();
					Misc.sleep(2000);
					relayDevice.connect();

					if (owner.isDebugMask(8))
						UserMsg.debug("RockGPIO: Opened");

					outputStream = relayDevice.getOutputStream();
					inputStream = relayDevice.getInputStream();

					while (!owner.isQuit() && !isShutdownPending()) {
						// state is declared outside the connection loop, so after an I/O error and
						// reconnect the worker resumes in the state it had, often RELAY_SCAN.
						switch (state) {
						case RELAY_INIT:
							if (owner.isDebugMask(8))
								UserMsg.debug("RockGPIO: Initializing");

							outputStream.write(CMD_MODE);
							if (owner._commandSet.equalsIgnoreCase("ProXR")) {
								outputStream.write(CMD_DEVICE_XR);
								outputStream.write(DEVICE0_XR);
							}
							else {
								outputStream.write(CMD_DEVICE);
								outputStream.write(DEVICE0);
							}
							Misc.sleep(DELAY_OPENLOOP);

							outputStream.write(CMD_MODE);
							outputStream.write(CMD_REPORTING);
							// Discards whatever bytes the board sends after the reporting command,
							// so the comm test reply is the next byte read.
							purge(inputStream);

							outputStream.write(CMD_MODE);
							outputStream.write(CMD_COMTEST);

							// Only a CMD_RESPONSE reply moves on to scanning. Otherwise INIT
							// repeats after DELAY_NORMAL.
							if (getResult(inputStream) == CMD_RESPONSE) {
								if (owner.isDebugMask(8))
									UserMsg.debug("RockGPIO: Initialization complete");
								later = RECHECK_COUNT;
								state = RELAY_SCAN;
							}
							break;

						case RELAY_SCAN:
							outputStream.write(CMD_MODE);
							outputStream.write(CMD_GETRELAYS);
							// Returns -1 on timeout or read error. A read-back equal to the mask
							// means no action and another poll after 1 s.
							int mask = getResult(inputStream);
							synchronized (owner._sync) {
								if (mask != owner._relayMask) {
									if (mask == -1) {
										// Consecutive timeouts count down later. Starting at 3,
										// the fourth timeout in a row (3→2→1→0→-1) returns to
										// INIT, while each earlier one retries after 500 ms.
										// Leaving the synchronized block on continue releases
										// _sync.
										if (--later < 0) {
											state = RELAY_INIT;
											break;
										}
										else {
											Misc.sleep(DELAY_SHORT);
											continue;
										}
									}

									if (owner.isDebugMask(8))
										UserMsg.debug("RockGPIO: State change " + Misc.toHex(mask, 2) + " vs " + Misc.toHex(owner._relayMask, 2));

									outputStream.write(CMD_MODE);
									outputStream.write(CMD_SETRELAYS);
									// Sends the desired mask. Without a CMD_RESPONSE reply, the
									// set is retried after 500 ms through a fresh read-back.
									outputStream.write(owner._relayMask);
									if (getResult(inputStream) != CMD_RESPONSE) {
										Misc.sleep(DELAY_SHORT);
										continue;
									}

									if (owner.isDebugMask(8))
										UserMsg.debug("RockGPIO: Waiting");
									try {
										// Waiting releases _sync so setGPIOState can change the
										// mask. The wait returns on its notify or after 10 s, and
										// the board is then read back again.
										owner._sync.wait(DELAY_LONG);
									} catch (InterruptedException e) {
									}
									later = RECHECK_COUNT;
									continue;
								}
							}
							break;
						}
						Misc.sleep(DELAY_NORMAL);
					}

					// On quit or shutdown, all relays are switched off before the thread ends.
					outputStream.write(CMD_MODE);
					outputStream.write(CMD_SETRELAYS);
					outputStream.write(STATUS_OFF);
				}
				catch (Exception e) {
					// Any I/O failure is logged and the device disconnected. The outer loop then
					// reconnects.
					UserMsg.error("I/O error in RelayWorker thread");
					try {
						if (relayDevice != null)
							relayDevice.disconnect();
					} catch (Exception e2) {
					}
				}
			}
		}

		/**
		 * Discards incoming bytes. Only idle 50 ms polls use up the 21-poll budget, so the loop
		 * ends after about 1.05 s of idle time in total.
		 */
		void purge(InputStream in) {
			try {
				int i = 20;
				while (i >= 0) {
					if (in.available() > 0)
						in.read();
					else {
						Misc.sleep(50);
						--i;
					}
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Returns the first byte that arrives within about 21 idle polls of 50 ms (about 1.05 s).
		 * It returns -1 on timeout or IOException.
		 */
		int getResult(InputStream in) {
			int result = -1;

			try {
				int i = 20;

				while (i >= 0) {
					if (in.available() > 0)
						return in.read();
					else {
						Misc.sleep(50);
						--i;
					}
				}
			}
			catch (IOException e) {
			}

			return result;
		}
	}

	private static class IOWorker extends Thread {
		private final RockGPIO owner;

		private IOWorker(RockGPIO owner) {
			this.owner = owner;
		}

		/**
		 * All configured lines start in a known state: SOH On, everything else Off. After 10 s the
		 * two Always lines switch On.
		 */
		public void run() {
			owner.initGPIO(Always1GPIO, Off);
			owner.initGPIO(Always2GPIO, Off);

			owner.initGPIO(SOHGPIO, On);
			owner.initGPIO(AlarmGPIO, Off);
			owner.initGPIO(TriggerGPIO, Off);
			owner.initGPIO(EventGPIO, Off);
			owner.initGPIO(ModemPwrGPIO, Off);
			owner.initGPIO(RadioPwrGPIO, Off);
			owner.initGPIO(HeartbeatGPIO, Off);

			Misc.sleep(10 * 1000);

			owner.initGPIO(Always1GPIO, On);
			owner.initGPIO(Always2GPIO, On);

			int hbGPIO = Misc.atoi(owner.getConfig().getValue(HeartbeatGPIO));

			// Without a valid heartbeat line the worker ends after the start-up sequence.
			if (hbGPIO < LOWEST_GPIO)
				return;

			int heart = 0;

			while (true) {
				// Sleeping in four 2 s steps checks for quit between steps, so the heartbeat
				// changes every 8 s while exit still comes within about 2 s.
				for (int i = 0; i < 4; ++i) {
					if (owner.isQuit() || isShutdownPending())
						return;
					Misc.sleep(2 * 1000);
				}

				// Alternates the level. The first toggle drives the line On.
				heart = (heart == 0 ? 1 : 0);
				if (heart == 1)
					owner.setGPIOState(hbGPIO, On, false);
				else
					owner.setGPIOState(hbGPIO, Off, false);
			}
		}
	}
}
