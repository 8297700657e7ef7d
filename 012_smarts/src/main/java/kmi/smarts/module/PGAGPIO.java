package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class PGAGPIO extends SMARTSModule {
    /**
     * Each output name is the config key whose integer value is that output's pin number (below 1
     * means not wired), and the suffix of an Invert flag such as InvertAlarm1GPIO. For the alarm,
     * audible, SOH, trigger and event outputs it is also the Argv0 of the ON/OFF broadcasts that
     * onBroadcast maps to a pin.
     */
    static final String Alarm1GPIO = "Alarm1GPIO";
    static final String Alarm2GPIO = "Alarm2GPIO";
    static final String Alarm3GPIO = "Alarm3GPIO";
    static final String AudibleGPIO = "AudibleGPIO";
    static final String TriggerGPIO = "TriggerGPIO";
    static final String EventGPIO = "EventGPIO";
    static final String HeartbeatGPIO = "HeartbeatGPIO";
    static final String Always1GPIO = "Always1GPIO";
    static final String Always2GPIO = "Always2GPIO";
    static final String SOHGPIO = "SOHGPIO";

    /**
     * Rows 0 to 7 of msgTimes and msgText, one per kind of health check. SOH_OK (8) only marks the
     * all-clear in sohMessage and is never used as a row index.
     */
    static final int SOH_TEMPERATURE = 0;
    static final int SOH_HUMIDITY = 1;
    static final int SOH_BATTERY = 2;
    static final int SOH_VOLTAGE = 3;
    static final int SOH_DATAFLOW = 4;
    static final int SOH_CLKQUAL = 5;
    static final int SOH_DRIFT = 6;
    static final int SOH_STORAGE = 7;
    static final int SOH_OK = 8;

    /**
     * Alarm levels use slots 0 to 2 of the alarm and timer arrays, while slot 3 of the timer
     * arrays belongs to the SOH output.
     */
    static final int ALARM_LEVELS = 3;

    static final String On = "On";
    static final String Off = "Off";
    
    /**
     * Pins 1 to 6 are local GPIO lines written with the owgpio command. Pins 7 to 14 are
     * relay-board channels mapped to bits 0 to 7 of _relayMask.
     */
    static final int LOWEST_GPIO = 1;
    static final int HIGHEST_GPIO = 6;
    static final int HIGHEST_RELAY = 14;

    static final int CYCLE_PULSE_START = 0;
    static final int CYCLE_PULSE_WAIT = 1;
    static final int CYCLE_WAIT = 2;
    
    /**
     * Copy of getName() taken in onCreate. The worker threads and getModuleName read it.
     */
    protected String _moduleName = null;
    /**
     * Capacity of the channel tables, taken from getLiveChannels in onInit.
     */
    private int     _nChannels =             0;
    /**
     * Count of channels named by the Channels config entry. When it is 0, onArrival claims slots
     * for whatever channels arrive first.
     */
    private int     _selectChannels =        0;
    /**
     * Number of leading slots of the channel tables that are in use. The sort and both reading
     * passes of finishProcessing cover only these.
     */
    private int     _activeChannels =        0;
    private String []   _digitizerNames;
    /**
     * Channel number per slot. A 0 marks a free slot for onArrival's search.
     */
    private int []      _channelNumbers;
    private String []   _channelID;
    private int []      _sps;
    /**
     * Current session. It is null between close and the next open.
     */
    private SessionData _sessionData =      null;
    /**
     * Cleared by the first finishProcessing, so slot sorting happens in the first session only.
     */
    private boolean     _sortRequired =     true;

    private String _comPort = null;
    private String _portParams = null;
    private int _baudRate = 9600;
    private long _lastSleepTime = 0;
    private String _ipAddress = null;
    private int _ipPort = 2101;
    private String _commandSet = "Standard";
    /**
     * One bit per relay-board channel, with pin 7 as bit 0. setGPIOState writes it and RelayWorker
     * reads it, both under _sync.
     */
    private int _relayMask = 0;
    private boolean _opened = false;
    /**
     * Percent-of-full-scale thresholds for alarm levels 2 and 3, compared with PGAFS in
     * finishProcessing.
     */
    private double _alarm2Level = 10.0;
    private double _alarm3Level = 20.0;
    /**
     * Lowest alarm level (1 to 3) that makes AudibleWorker sound the audible output.
     */
    private int _audibleLevel = 1;
    /**
     * True makes the audible output beep in a repeating pattern; false holds it steadily on while
     * an alarm is active.
     */
    private boolean _pulsed = true;
    /**
     * Per-second counter of AudibleWorker's beep pattern. It wraps at SNOOZE_MAX and is reset when
     * the audible output turns off.
     */
    private int _snoozeCount = 0;
    private String _msgDir = "";
    private String _extension = "txt";
    /**
     * With 0, one message file name is overwritten each session. A positive count puts a time
     * stamp in the name and keeps that many newest files in _msgDir.
     */
    private int _filesToKeep = 0;
    private String _messageTemplate = null;
    /**
     * SOH thresholds: data flow in milliseconds (the config gives seconds), clock quality in
     * percent, storage in percent used, and voltage and battery in volts.
     */
    int _sohLimitDataFlow = 120000;
    int _sohLimitTimeQuality = 75;
    /**
     * -1 keeps the drift limit chosen by the timing type in SOHWorker; a positive value replaces
     * it.
     */
    int _sohLimitDrift = -1;
    int _sohLimitStorage = 95;
    double _sohLimitVoltage = 12;
    double _sohLimitBattery = 12;
    
    /**
     * Lock for _relayMask. A notify on it wakes RelayWorker from its wait after a relay change.
     */
    private Object _sync = new Object();

    /**
     * Set in onInit. It selects the data-flow counter in SOHWorker and decides whether
     * MonitorWorker runs.
     */
    private boolean _iAmARockOrTSA = false;

    /**
     * Number of consecutive dig1.Name, dig2.Name ... runtime parameters found in onInit. It is
     * also the width of msgTimes and msgText.
     */
    private int _digCount = 0;
    
    /**
     * Current state of alarm levels 1 to 3. Only alarmState changes it, and AudibleWorker polls it
     * each second.
     */
    private boolean   [] _alarmState    = { false, false, false };
    /**
     * _sohRelayState is the last SOH output state broadcast by sohState. _sohCondition is true
     * while SOHWorker sees any health fault.
     */
    private boolean     _sohRelayState  = false;
    private boolean     _sohCondition   = false;
    /**
     * Last event and trigger states broadcast. The state methods broadcast only when the state
     * changes.
     */
    private boolean     _eventState     = false;
    private boolean     _triggerState   = false;
    
    /**
     * Per-output timers: index 0 to 2 for alarm levels 1 to 3, and index 3 for the SOH output. A
     * cycle thread pulses its output repeatedly, and a duration thread holds it on for a set time.
     */
    private AlarmCycleThread [] _alarmCycleThreads;
    private int [] _relayCyclePulse;
    private int [] _relayCycleTime;
    
    private AlarmDurationThread [] _alarmDurationThreads;
    /**
     * Hold time in seconds per slot. It is 0 when the slot uses a pulse cycle or has no timer.
     */
    private int [] _alarmDuration;
    /**
     * Seconds left before a duration thread turns its output off. alarmState and sohState reload
     * it to the full duration when the output is triggered again.
     */
    private int [] _alarmLoop;

    /**
     * Indexed [SOH item][digitizer]. msgTimes holds the earliest time a fault may be logged again,
     * or -1 when no fault is active; msgText holds the current fault text that goes into the
     * message file.
     */
    private long[][] msgTimes = null;
    private String[][] msgText = null;
    
    /**
     * Runs a shell command and returns its exit status, or 1 if running it threw. Any nonzero
     * status is logged. The method is synchronized, so concurrent callers run their commands one
     * at a time.
     */
    private synchronized int callGPIOUtil(String command) {
        int result = 1;
        try {
            result = SystemCall.run(command, true);
        } catch (Exception e) {
            UserMsg.error(e);
        }
        if (result != 0)
            UserMsg.error(getName() + " Failed GPIO cmd: " + command);
        return result;
    }

    /**
     * Drives one output. Pins below 1, and states other than On or Off in any case, are ignored.
     * Inversion flips the value after the state is parsed, so Off on an inverted pin writes 1.
     */
    private void setGPIOState(int gpio, String state, boolean invert) {
        int value = 0;
        if (gpio < LOWEST_GPIO)
            return;
        else if (state.equalsIgnoreCase(On))
            value = 1;
        else if (state.equalsIgnoreCase(Off))
            value = 0;
        else
            return;
        if (invert)
            value = value == 1 ? 0 : 1;
        // For pins 1 to 6, for example pin 3 set On gives the command "owgpio W 3 1".
        if (gpio <= HIGHEST_GPIO)
            callGPIOUtil("owgpio W " + gpio + " " + value);
        // A relay pin sets or clears one mask bit: pin 9 gives mask 1 << (9 - 6 - 1) = 4, which is
        // bit 2. RelayWorker writes the board later.
        if (gpio > HIGHEST_GPIO && gpio <= HIGHEST_RELAY) {
            int mask = 1 << (gpio - HIGHEST_GPIO - 1);
            synchronized (_sync) {
                if (value == 0) {
                    _relayMask &= ~mask;
                } else {
                    _relayMask |= mask;
                }
                // Wakes RelayWorker if it is waiting, so the new mask is sent without sitting out
                // its ten-second wait.
                _sync.notify();
            }
        }
    }

    /**
     * Sets the output named by a config key to the given state, using that key's configured pin
     * and its Invert flag.
     */
    private void initGPIO(String key, String state) {
        setGPIOState(
            Misc.atoi(getConfig().getValue(key)), 
            state, 
            getConfig().getBoolean("Invert" + key, false));
    }

    /**
     * Drives the output and returns true when the broadcast name equals key in any case.
     * onBroadcast tries the keys in turn and stops at the first match.
     */
    private boolean checkAndSet(String command, String state, String key) {
        if (command.equalsIgnoreCase(key)) {
            if (isDebugMask(1))
                UserMsg.debug(getModuleName() + ": " + key + " set " + state);
            setGPIOState(
                Misc.atoi(getConfig().getValue(key)), 
                state, 
                getConfig().getBoolean("Invert" + key, false));
            return true;
        }
        return false;
    }

    /**
     * Parses the timer setting for one slot. A "pulse:cycle" value such as "2:30" sets a repeating
     * cycle of about 2 s on and 30 s off; if either part is not positive, both become 0 and the
     * slot gets no timer. A single value such as "45" is a hold time in seconds. All four arrays
     * are reset first, so a slot ends up with a cycle, a duration or neither, never both.
     */
    protected void processCycleTime(int index, String key) {
        _relayCyclePulse[index] = 0;
        _relayCycleTime[index] = 0;
        _alarmDuration[index] = 0;
        _alarmLoop[index] = 0;
        StringTokenizer st = new StringTokenizer(getConfig().getValue(key, ""), ":");
        if (st.countTokens() == 2) {
            _relayCyclePulse[index] = Misc.atoi(st.nextToken());
            _relayCycleTime[index] = Misc.atoi(st.nextToken());
            if (_relayCyclePulse[index] > 0 && _relayCycleTime[index] > 0) {
                _alarmDuration[index] = 0;
            } else {
                _relayCyclePulse[index] = 0;
                _relayCycleTime[index] = 0;
            }
        } else {
            // With no two-part value, the entry is read as a plain integer hold time. The default
            // 0 means no timer.
            _alarmDuration[index] = getConfig().getInt(key, 0);
        }
    }
    
    /**
     * Reads the relay-board link, alarm, message-file and SOH settings, builds the timer arrays,
     * and starts the output, audible and relay workers. The timer arrays must exist before any
     * alarmState or sohState call that turns an output on.
     */
    protected void onCreate() throws SMARTSException {
        // PORT, HOST, and COMMANDSET are for the relay board
        _comPort = getConfig().getValue("PortName");
        _baudRate = getConfig().getInt("BaudRate", 9600);
        _portParams = getConfig().getValue("PortParams", "8N1N");
        _ipAddress = getConfig().getValue("Host");
        _ipPort = getConfig().getInt("Port", 2101);
        _commandSet = getConfig().getValue("CommandSet", "Standard");
        // alarm thresholds in percent of full scale, and the lowest alarm that sounds the audible output
        _alarm2Level = getConfig().getDouble("Alarm2Trigger", 10.0);
        _alarm3Level = getConfig().getDouble("Alarm3Trigger", 20.0);
        DecimalFormat dfl = new DecimalFormat();
        dfl.setMinimumFractionDigits(1);
        dfl.setMaximumFractionDigits(1);
        // Thresholds are published with one decimal under <name>.LEVEL2 and <name>.LEVEL3; for
        // example, 10 becomes "10.0".
        RuntimeParams.setParam(getName() + ".LEVEL2", dfl.format(_alarm2Level));
        RuntimeParams.setParam(getName() + ".LEVEL3", dfl.format(_alarm3Level));
        _audibleLevel = getConfig().getInt("Audible", 1);
        _pulsed = getConfig().getBoolean("Pulsed", true);
        // MSG
        _extension = getConfig().getValue("FileExtension", "txt");
        _filesToKeep = getConfig().getInt("FilesToKeep", 0);
        _messageTemplate = getConfig().getValue("Message");
        // The MSGDir default is a data/msg directory under the root, built with Misc.FILESEP. A
        // trailing separator is added if it is missing, and the directory is created when absent.
        _msgDir = FileUtil.fixPath(getConfig().getValue("MSGDir", Misc.FILESEP + "data" + Misc.FILESEP + "msg" + Misc.FILESEP));
        _msgDir = FileUtil.fixPath(_msgDir);
        if (!_msgDir.endsWith(Misc.FILESEP))
            _msgDir += Misc.FILESEP;
        File msgTmp = new File(_msgDir);
        if (!msgTmp.isDirectory())
            msgTmp.mkdirs();
        // alarms
        _alarmCycleThreads = new AlarmCycleThread[4];
        _relayCyclePulse = new int[4];
        _relayCycleTime = new int[4];
        _alarmDurationThreads = new AlarmDurationThread[4];
        _alarmDuration = new int[4];
        _alarmLoop = new int[4];
        for (int ix = 0; ix < 4; ix++) {
            _alarmDuration[ix] = 0;
            _alarmLoop[ix] = 0;
        }
        processCycleTime(0, "Alarm1Cycle");
        processCycleTime(1, "Alarm2Cycle");
        processCycleTime(2, "Alarm3Cycle");
        processCycleTime(3, "SOHCycle");
        // SOH limits
        _sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
        _sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
        _sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
        _sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
        _sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
        _sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);
        _relayMask = 0;
        _moduleName = getName();
        // IOWorker sets every output to its starting state and runs the heartbeat. AudibleWorker
        // drives the audible output. RelayWorker returns at once when neither PortName nor Host is
        // set.
        new IOWorker(this).start();
        new AudibleWorker(this).start();
        new RelayWorker(this).start();
        setReadyForShutdown();
    }

    /**
     * Counts the digitizers, sizes the SOH message tables, forces every output to a known off
     * state, sets the reporting units and builds the channel selection. It then starts the SOH
     * checker and, unless SMARTSUtil.iAmARockOrTSA is true, the event-count monitor.
     */
    protected void onInit () {
        _digCount = 0;
        // Counting stops at the first gap: with dig1.Name and dig2.Name present and dig3.Name
        // absent, _digCount is 2.
        while (RuntimeParams.getParams().getValue("dig" + (_digCount + 1) + ".Name") != null)
            _digCount++;
        _iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
        msgTimes = new long[8][_digCount];
        msgText = new String[8][_digCount];
        for (int dc = 0; dc < _digCount; dc++) {
            // -1 and null mean no active fault for that check and digitizer.
            for (int mx = 0; mx < 8; mx++) {
                msgTimes[mx][dc] = -1;
                msgText[mx][dc] = null;
            }
        }
        // initialize alarms and relays
        for (int ax = 0; ax < ALARM_LEVELS; ax++) {
            _alarmState[ax] = true;
            alarmState(ax, false);
        }
        _sohRelayState = true;
        sohState(false);
        _eventState = true;
        eventState(false, 1);
        _triggerState = true;
        triggerState(false);
        // Clears the LocalAlarm1State to LocalAlarm3State runtime flags, with $sta$ filled in as
        // dig1.
        RuntimeParams.setParam(
            ParamsList.tokenize("$sta$.LocalAlarm1State", "sta", "dig1"),
            "false");
        RuntimeParams.setParam(
            ParamsList.tokenize("$sta$.LocalAlarm2State", "sta", "dig1"),
            "false");
        RuntimeParams.setParam(
            ParamsList.tokenize("$sta$.LocalAlarm3State", "sta", "dig1"),
            "false");
        // units of the reported peaks
        String unitStr = getConfig().getValue("PGAUnits", "g");
        if (unitStr.equalsIgnoreCase("g")) {
            _unitType = UNITS_G;
            _unitPrecision = 6;
        }
        if (unitStr.equalsIgnoreCase("cm")) {
            _unitType = UNITS_CM;
            _unitPrecision = 3;
        }
        if (unitStr.equalsIgnoreCase("gal")) {
            _unitType = UNITS_GAL;
            _unitPrecision = 3;
        }
        if (unitStr.equalsIgnoreCase("Volts")) {
            _unitType = UNITS_VOLTS;
            _unitPrecision = 6;
        }
        RuntimeParams.setParam(getName() + ".UNITS", unitStr);
        // GetChanList fills the name and number tables from the Channels entry and returns how
        // many it filled. When it returns 0, onArrival claims the slots in order of arrival.
        _nChannels = super.getLiveChannels();
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        _selectChannels =
            SMARTSUtil.GetChanList(
                getConfig().getValue("Channels", "*"),
                _digitizerNames,
                _channelNumbers);
        if (_selectChannels > 0)
            _activeChannels = _selectChannels;
        _opened = false;
        // The SOH checker starts here rather than in onCreate because it needs _digCount and the
        // message tables built above.
        new SOHWorker(this).start();
        if (!_iAmARockOrTSA)
            new MonitorWorker(this).start();
    }

    /**
     * Starts a session. It closes any open session, does nothing during shutdown, turns alarm
     * level 1 on, and prepares fresh temp file names. Level 1 has no threshold: it goes on with
     * the first record of each session, and its slot's timer, or an ALARM OFF broadcast, decides
     * when it turns off. Returns whether a session is now open.
     */
    private boolean open() {
        boolean ok = false; // did we open properly
        close(); // close session if currently open
        if (isShutdownPending()) return ok;
        if (isDebugMask(4))
            UserMsg.debug("PGAGPIO: " + getName() + " Opening.");
        // setup the first alarm
        alarmState(0, true);
        _sessionData = new SessionData();
        _sessionData.init();
        _opened = true;
        return _opened;
    }

    // Called on the end of file marker and before a new session is opened
    private synchronized void close() {
        if (!_opened) {
            return;
        }
        if (_sessionData == null) return;
        SessionData sessionData = _sessionData;
        _sessionData = null;
        finishProcessing(sessionData);
        _opened = false;
        if (isDebugMask(4)) {
            UserMsg.debug("PGAGPIO: " + getName() + " Closing.");
        }
    }

    /**
     * Entry point for each record from the data link. End-of-file markers end the session on a new
     * thread. Trigger info is kept for the session. Data records from selected channels are
     * appended to that channel's temp file.
     */
    protected final void onArrival(String src, SMARTSData sd) {
    // ----------------------- check for end of file marker so we know to finish processing
        // post this into another thread so the datalink doesn't block
        if (SDManipulator.isEOFMarker(sd)) {
            // close runs finishProcessing, which can take long, so it runs on its own thread and
            // the data link is not held up.
            new Thread(
                new Runnable() {
                    public void run() {
                        PGAGPIO.this.close();
                    }
                }).start();
            return;
        }
        // A disabled module drops records but still honours end-of-file markers, which are checked
        // above.
        if (!isEnabled()) return;

        synchronized (this) {
            if (!_opened) {
                if (!open())
                      return;
            }

        // ----------------------- if this is the trigger info, save it in the session data
            if (SDManipulator.isSysTriggerInfo(sd)) {
                // Trigger info is stored rather than spooled. finishProcessing reads the current
                // recorder and voter from it.
                _sessionData.trigInfo = sd.getParams();
                return;
            }

        // ----------------------- This is a data record
            String digitizerId = sd.getDigitizerId();
            int chNumber = sd.getChNumber();
            if (isDebugMask(1)) {
                UserMsg.debug(getName() + ": Data arrival from " + digitizerId + ", ch" + chNumber);
            }

        // ----------------------- see if this chn is used and if it is, save data to temp file
            int i;
            int channel = -1;
            // Finds the slot for this digitizer and channel, stopping at the first free slot
            // (channel number 0). With an explicit Channels list, reaching a free slot means the
            // record is not selected. Otherwise the free slot is claimed, so channels take slots
            // in order of first arrival; for example, the third distinct channel seen takes slot 2
            // and makes _activeChannels 3.
            for (i = 0; i < _nChannels; i++) {
                if (_digitizerNames[i] != null &&
                    digitizerId.equals(_digitizerNames[i]) &&
                    chNumber == _channelNumbers[i]) {
                    channel = i;
                    break;
                } else if (_channelNumbers[i] == 0) {
                    if (_selectChannels == 0) {
                        _digitizerNames[i] = digitizerId;
                        _channelNumbers[i] = chNumber;
                        _activeChannels = i + 1;
                        channel = i;
                    }
                    break;
                }
            }
            // Records from unselected channels, or that arrive after every slot is taken, are
            // dropped.
            if (channel < 0) return;

        // ----------------------- save the record in the channel's temp file
            // update earliestTime and latestTime so we can stick in runtime params
            long startTime = sd.getStartTime();
            // The earliest and latest record start times bound the session's reported start, end
            // and duration.
            if (startTime < _sessionData.earliestTime) {
                _sessionData.earliestTime = startTime;
            }
            if (startTime > _sessionData.latestTime) {
                _sessionData.latestTime = startTime;
            }

            try {
                // The temp file is created on the channel's first record. If it cannot be created,
                // that record is dropped and the next record tries again.
                if (_sessionData.outStream[channel] == null) {
                    try {
                        _sessionData.outFile[channel] = new FileOutputStream(_sessionData.tempFileName[channel]);
                        _sessionData.outStream[channel] =
                            new ObjectOutputStream(new BufferedOutputStream(_sessionData.outFile[channel]));
                    } catch (FileNotFoundException e) {
                        UserMsg.error(getName() + ": Temp file " + e.toString());
                        return;
                    }
                    _sessionData.outSMARTSData[channel] = 0;
                }
                // outSMARTSData counts the records written, which tells finishProcessing how many
                // objects to read back.
                _sessionData.outStream[channel].writeObject(sd);
                _sessionData.outSMARTSData[channel]++;
            } catch (IOException acse) {
                UserMsg.error(getName() + ": Temp write " + acse.toString());
            }
            return;
        }
    } /* onArrival */

	/* (non-Javadoc)
	 * @see kmi.smarts.lib.SMARTSModule#getModuleName()
	 */
	protected String getModuleName() {
		return _moduleName;
	}

	/* (non-Javadoc)
	 * @see kmi.smarts.lib.SMARTSModule#onBroadcast(kmi.tools.Parameters)
	 */
	protected void onBroadcast(Parameters arg0) {
	    // Handles broadcasts from other modules. NOTIFY EVENTSTART turns event and trigger on, and
	    // NOTIFY EVENTEND turns trigger off. NOTIFY ALARM with Argv2 OFF, or with no Argv2, stops
	    // the timer threads and turns all three alarms off. After that, a broadcast whose Argv0
	    // names an output and whose Argv1 is On or Off drives that pin.
	    if (!isEnabled()) return;
        String broadcaster = arg0.getValue("Argv0", "");
        String value = arg0.getValue("Argv1", "");
        if (broadcaster.equalsIgnoreCase("NOTIFY")) {
            value = arg0.getValue("Argv1", "");
            if (value.equalsIgnoreCase("EVENTSTART")) {
                eventState(true, 0);
                triggerState(true);
            } else if (value.equalsIgnoreCase("EVENTEND")) {
                triggerState(false);
            } else if (value.equalsIgnoreCase("ALARM") &&
                       arg0.getValue("Argv2", "OFF").equalsIgnoreCase("OFF")) {
                // Timer threads are interrupted and their slots cleared before the alarms are
                // turned off.
                for (int cx = 0; cx < 4; cx++) {
                    if (_alarmCycleThreads[cx] != null) {
                        _alarmCycleThreads[cx].interrupt();
                        _alarmCycleThreads[cx] = null;
                    }
                    if (_alarmDurationThreads[cx] != null) {
                        _alarmDurationThreads[cx].interrupt();
                        _alarmDurationThreads[cx] = null;
                    }
                }
                RuntimeParams.setParam(
                    ParamsList.tokenize("$sta$.LocalAlarm1State", "sta", "dig1"),
                    "false");
                alarmState(0, false);
                RuntimeParams.setParam(
                    ParamsList.tokenize("$sta$.LocalAlarm2State", "sta", "dig1"),
                    "false");
                alarmState(1, false);
                RuntimeParams.setParam(
                    ParamsList.tokenize("$sta$.LocalAlarm3State", "sta", "dig1"),
                    "false");
                alarmState(2, false);
                // The SOH output stays on while SOHWorker still sees a fault; otherwise it is
                // cleared together with the alarms.
                if (!_sohCondition) {
                    RuntimeParams.setParam(
                        ParamsList.tokenize("$sta$.LocalSOHState", "sta", "dig1"),
                        "false");
                    sohState(false);
                }
                // Zeroing the countdowns also ends the loop of any duration thread still running.
                for (int ax = 0; ax < 4; ax++)
                    _alarmLoop[ax] = 0;
            }
        }
        // From here on, only On or Off values in any case are acted on, which matches the ON and
        // OFF sent by this module's state methods.
        if (!value.equalsIgnoreCase(On) && !value.equalsIgnoreCase(Off))
            return;
        if (checkAndSet(broadcaster, value, Alarm1GPIO))
            return;
        if (checkAndSet(broadcaster, value, Alarm2GPIO))
            return;
        if (checkAndSet(broadcaster, value, Alarm3GPIO))
            return;
        if (checkAndSet(broadcaster, value, AudibleGPIO))
            return;
        if (checkAndSet(broadcaster, value, SOHGPIO))
            return;
        if (checkAndSet(broadcaster, value, TriggerGPIO))
            return;
        if (checkAndSet(broadcaster, value, EventGPIO))
            return;
    }

	/* (non-Javadoc)
	 * @see kmi.smarts.lib.SMARTSModule#getCategory()
	 */
	public String getCategory() {
		return "Custom";
	}

    //--------------------------------------------------------------------------
    // SessionData class
    //
    //   Holds all data that is transient and finishProcessing() needs to do its job
    private class SessionData {
    
        /**
         * Start-time bounds, initialised to the extreme long values so that the first record
         * replaces both.
         */
        public long                     earliestTime;
        public long                     latestTime;
        /**
         * Per-slot spool file names, record counts and streams. The out streams are open while
         * records arrive, and the in streams while finishProcessing reads them back.
         */
        public String []                tempFileName;
        public int []                   outSMARTSData;
        public FileInputStream [] inFile;
        public ObjectInputStream [] inStream;
        public FileOutputStream [] outFile;
        public ObjectOutputStream [] outStream;
        public boolean []               channelDataIsThere;
        /**
         * Parameters from the session's trigger-info record, or null if none arrived.
         */
        public Parameters						trigInfo;
    
        /**
         * Prepares a fresh session. Each slot gets a unique temp file name of the form
         * <tempdir>/<name>_<millis>_C<slot>.pgatmp, and onArrival creates the file itself.
         */
        public void init() {
            
            earliestTime = Long.MAX_VALUE;
            latestTime = Long.MIN_VALUE;
    
            tempFileName = new String[_nChannels];
    
            outSMARTSData = new int[_nChannels];
    
            inFile = new FileInputStream[_nChannels];
            inStream = new ObjectInputStream[_nChannels];
    
            outFile = new FileOutputStream[_nChannels];
            outStream = new ObjectOutputStream[_nChannels];
    
            // PGA and PGAFS are set to null at the start of each session, before this session's
            // values are computed.
            RuntimeParams.setParam(getName() + ".PGA", null);
            RuntimeParams.setParam(getName() + ".PGAFS", null);
    
            for (int i = 0; i < _nChannels; i++) {
                outSMARTSData[i] = 0;
                inFile[i] = null;
                inStream[i] = null;
                outFile[i] = null;
                outStream[i] = null;
            
                // get next temp filename
                tempFileName[i] = FileUtil.getKMITempDir();
                if(tempFileName[i].endsWith(File.separator))
                    ;
                else
                    tempFileName[i] += File.separator;
                tempFileName[i] += getName() + "_" + System.currentTimeMillis() + "_C" + i + ".pgatmp";
            }
        }
    } // end of SessionData class 

    /**
     * Runs when a session closes. It sorts the slots once and rereads each channel's spool file,
     * converting counts to volts. It then computes peak and RMS values per channel, publishes them
     * and the session's PGA, and raises alarms 2 and 3 by percent of full scale. Finally it writes
     * the optional message file, prunes old message files, and closes and deletes every temp file.
     */
    protected void finishProcessing(SessionData sessionData) {
    
        int channel;
        double[] samples = null;
        int sampleIndex = 0;
        boolean okSoFar = false;
        // recorderId holds each channel's unique id, which prefixes its published results and the
        // scaling parameters looked up for it.
        String []recorderId = new String[_nChannels]; // short id cData stores uniqId in
        _channelID = new String[_nChannels]; // Key for parameters
    
        int samplesInBuff = 0;
    
        Parameters params = RuntimeParams.getParams();
        sessionData.channelDataIsThere = new boolean[_nChannels];
    
        double[] Sensitivity = new double[_nChannels];
        double[] fullScale = new double[_nChannels];
    
        double absPeak;
        double PGA = 0;
        double PGAFS = 0.0;
    
        _sps = new int[_nChannels];
        SMARTSData sd;
    
        // Sorts the first _activeChannels slots by digitizer name, then channel number, moving
        // each slot's temp file, streams and record count with its identity so they stay paired.
        // Each pass swaps the first out-of-order pair and starts again; for example, B1, A2, A1
        // becomes A1, A2, B1 after three swaps.
        boolean sortNeeded = _sortRequired;
    
        while (sortNeeded) {
            String tempFileNameSMT;
            FileOutputStream outFileSMT;
            ObjectOutputStream outStreamSMT;
            FileInputStream inFileSMT;
            ObjectInputStream inStreamSMT;
            int outSMARTSDataSMT;
            String digitizerNamesSMT;
            int channelNumbersSMT;
    
            sortNeeded = false;
            for (int i = 0; i < _activeChannels - 1; i++) {
                if (_digitizerNames[i].compareTo(_digitizerNames[i + 1]) > 0) {
                    sortNeeded = true;
                }
                if (_digitizerNames[i].equals(_digitizerNames[i + 1]) && _channelNumbers[i] > _channelNumbers[i + 1]) {
                    sortNeeded = true;
                }
                if (sortNeeded) { // swap
                    // i and i+1
                    tempFileNameSMT = sessionData.tempFileName[i + 1];
                    outFileSMT = sessionData.outFile[i + 1];
                    outStreamSMT = sessionData.outStream[i + 1];
    
                    inFileSMT = sessionData.inFile[i + 1];
                    inStreamSMT = sessionData.inStream[i + 1];
                    outSMARTSDataSMT = sessionData.outSMARTSData[i + 1];
                    digitizerNamesSMT = _digitizerNames[i + 1];
                    channelNumbersSMT = _channelNumbers[i + 1];
    
                    // i+1 and i
                    sessionData.tempFileName[i + 1] = sessionData.tempFileName[i];
                    sessionData.outFile[i + 1] = sessionData.outFile[i];
                    sessionData.outStream[i + 1] = sessionData.outStream[i];
    
                    sessionData.inFile[i + 1] = sessionData.inFile[i];
                    sessionData.inStream[i + 1] = sessionData.inStream[i];
                    sessionData.outSMARTSData[i + 1] = sessionData.outSMARTSData[i];
                    _digitizerNames[i + 1] = _digitizerNames[i];
                    _channelNumbers[i + 1] = _channelNumbers[i];
    
                    // i and i+1 now
                    sessionData.tempFileName[i] = tempFileNameSMT;
                    sessionData.outFile[i] = outFileSMT;
                    sessionData.outStream[i] = outStreamSMT;
    
                    sessionData.inFile[i] = inFileSMT;
                    sessionData.inStream[i] = inStreamSMT;
                    sessionData.outSMARTSData[i] = outSMARTSDataSMT;
                    _digitizerNames[i] = digitizerNamesSMT;
                    _channelNumbers[i] = channelNumbersSMT;
                    break;
                }
            }
            _sortRequired = false;
        }
    
        // First pass: closes each spool file's writer, opens the file for reading, and reads just
        // the first record to learn the channel's unique id, parameter key and sample rate.
        // okSoFar reflects the most recent open or read attempt.
        for (channel = 0; channel < _activeChannels; channel++) {
            sessionData.channelDataIsThere[channel] = false;
    
            // only process this channel if it has RBs pending
            if (sessionData.outStream[channel] != null) {
                try {
                    sessionData.outStream[channel].flush();
                    sessionData.outFile[channel].close();
                    sessionData.outStream[channel] = null;
                    sessionData.outFile[channel] = null;
                    sessionData.inFile[channel] = new FileInputStream(sessionData.tempFileName[channel]);
                    sessionData.inStream[channel] = new ObjectInputStream(new BufferedInputStream(sessionData.inFile[channel]));
                } catch (IOException e) {
                    okSoFar = false;
                    break;
                }
            }
            for (int i = 0; i < sessionData.outSMARTSData[channel]; i++) {
                okSoFar = true;
                try {
                    sd = (SMARTSData) (sessionData.inStream[channel].readObject());
                } catch (ClassNotFoundException e) {
                    okSoFar = false;
                    break;
                } catch (IOException e) {
                    okSoFar = false;
                    break;
                }
                // we have a channel to process, so lets make a list
                sessionData.channelDataIsThere[channel] = true;
                // the first record is enough to identify the channel
                if (i == 0) {
                    recorderId[channel] = sd.getUniqId();
                    _channelID[channel] = SMARTSUtil.GetChID(sd.getDigitizerId(), sd.getChNumber(), channel);
                    _sps[channel] = sd.getSPS();
                    break;
                }
            }
        } // end all pgas
    
        // if we get this far without an IO error, then all the temp files are ok
        if (okSoFar) {
            // Duration is whole seconds from the first to the last record start plus about one
            // second, with integer division: starts spanning 9000 ms give (9000 + 1500) / 1000 =
            // 10.
            RuntimeParams.setParam(
                getName() + ".Duration",
                "" + ((sessionData.latestTime - sessionData.earliestTime + 1500) / 1000));
            RuntimeParams.setParam(
                getName() + ".StartTime",
                new GMTCalendar(sessionData.earliestTime).toString());
            // The end time is the last record start plus one second.
            RuntimeParams.setParam(
                getName() + ".EndTime",
                new GMTCalendar(sessionData.latestTime + 1000).toString());
            // Current.Recorder names the recorder whose <recorder>.TriggerTime gives the trigger
            // time, which is 0 if absent.
            String trigger = sessionData.trigInfo.getValue("Current.Recorder", ""); // ROC04.01
            RuntimeParams.setParam(
                getName() + ".TrigTime",
                new GMTCalendar(sessionData.trigInfo.getLong(
                    trigger + ".TriggerTime",
                    0)).toString());
            String voter = sessionData.trigInfo.getValue("Current.Voter", "");
            StringTokenizer st;
            // Contributors is a ~ separated list, so "A~B~C" gives ChannelsTriggered 3 and
            // ChannelList "A B C". Nothing is published when no voter is named.
            if (voter.length() != 0) {
                String contributors = sessionData.trigInfo.getValue(voter + ".Contributors", "");
                int count = 0;
                String chanList = "";
                st = new StringTokenizer(contributors, "~");
                while (st.hasMoreTokens()) {
                    if (count > 0) {
                        chanList += " ";
                    }
                    chanList += st.nextToken();
                    count++;
                }
                RuntimeParams.setParam(
                    getName() + ".ChannelsTriggered",
                    "" + count);
                RuntimeParams.setParam(
                    getName() + ".ChannelList",
                    chanList);
            }
            // Let the UserInterface know the duration, start time, end time, and trigger time
    
            double PGAChn = 0.0;
            // df shows peaks with the unit's precision, and dfl shows percentages with one
            // decimal.
            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(_unitPrecision);
            df.setMaximumFractionDigits(_unitPrecision);
            DecimalFormat dfl = new DecimalFormat();
            dfl.setMinimumFractionDigits(1);
            dfl.setMaximumFractionDigits(1);
            // Second pass: reads every record of each channel that has data and is not switched
            // off by its $sta$.ch$ch$.SOH runtime flag.
            for (channel = 0; channel < _activeChannels; channel++) {
                boolean DeselectOn = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH",
                    "sta", _digitizerNames[channel]), "ch", _channelNumbers[channel] + ""), false);
    
                if (!sessionData.channelDataIsThere[channel]) {
                    continue; // skip this recorder
                }
                if (DeselectOn) {
                    continue;
                }
                // These defaults apply until the first record reads the recorder's own
                // FullScaleADCCounts, Sensitivity and FullScale. With the defaults, one count is
                // 2.5 / 8388608 volts.
                Sensitivity[channel] = 1.25;
                fullScale[channel] = 2.5;
                double fullScaleADCCounts = 8388608;
                double countsToVoltage = fullScale[channel] / fullScaleADCCounts;
                double countsToG = 1;
                // The first pass already consumed a record from the stream, so the file is
                // reopened to read from the start.
                try {
                    if (sessionData.inFile[channel] != null)
                        sessionData.inFile[channel].close();
                    sessionData.inFile[channel] = new FileInputStream(sessionData.tempFileName[channel]);
                    sessionData.inStream[channel] = new ObjectInputStream(new BufferedInputStream(sessionData.inFile[channel]));
                } catch (IOException e) {
                    break;
                }
                for (int i = 0; i < sessionData.outSMARTSData[channel]; i++) {
                    okSoFar = true;
                    try {
                        sd = (SMARTSData) (sessionData.inStream[channel].readObject());
                        // Yields the CPU for 100 ms about once a second during long reads.
                        conditionalSleep();
                    } catch (ClassNotFoundException e) {
                        okSoFar = false;
                        break;
                    } catch (IOException e) {
                        okSoFar = false;
                        break;
                    }
                    // the first record sets up the scaling and the sample buffer
                    switch(i) {
                        case 0 :
                            if (!DeselectOn) {
                                fullScaleADCCounts =
                                    params.getDouble(recorderId[channel] + ".FullScaleADCCounts", 8388608.0);
                                Sensitivity[channel] = params.getDouble(recorderId[channel] + ".Sensitivity", 1.25);
                                fullScale[channel] = params.getDouble(recorderId[channel] + ".FullScale", 2.5);
                                countsToVoltage = fullScale[channel] / fullScaleADCCounts;
                            } else {
                                Sensitivity[channel] = fullScale[channel] = fullScaleADCCounts = countsToVoltage =
                                    1.0;
                            }
                            // Room for SPS samples per stored record; for example, 100 SPS and 60
                            // records give 6000 samples. sampleIndex then runs through every
                            // record of the channel into this one buffer.
                            samplesInBuff = sd.getSPS() * sessionData.outSMARTSData[channel];
                            samples = new double[samplesInBuff];
                            sampleIndex = 0;
                            break;
                    }
    
                    int sampleData[] = sd.getSamples();
                    // Factor from volts to the chosen unit, applied to the peaks but not to the
                    // buffer: 1 for Volts, 1/sensitivity for g, and that times 980.665 or 981.0
                    // for cm or gal. With sensitivity 1.25 V/g, a 0.5 V peak becomes 0.4 g, or
                    // about 392.3 cm.
                    switch (_unitType) {
                        case UNITS_BITS:
                            countsToG = 1.0 / countsToVoltage;
                            break;
                        case UNITS_VOLTS:
                            countsToG = 1.0;
                            break;
                        case UNITS_G:
                            countsToG = 1.0 / Sensitivity[channel];
                            break;
                        case UNITS_CM:
                            countsToG = 1.0 / Sensitivity[channel] * 980.665;
                            break;
                        case UNITS_GAL:
                            countsToG = 1.0 / Sensitivity[channel] * 981.0;
                            break;
                        default:
                            break;
                    }
                    for (int k = 0; k < sd.getNSamples(); k++) {
                        //
                        // convert buffer of adc counts to voltage
                        // and append samples to this double buffer
                        //
                        samples[sampleIndex++] = (double) sampleData[k] * countsToVoltage;
                    }
                } // for each SMARTS samples buffer
                if (okSoFar) {
                    // calc channel stuff here
                    DataSet shake = new DataSet(samples);
                    // Peaks are taken from the mean-removed signal, so a constant offset does not
                    // count toward PGA.
                    shake.removeMean();
                    absPeak = shake.absPeak() * countsToG;
                    // ABSPEAK
                    RuntimeParams.setParam(
                        getName() + "." + recorderId[channel] + ".AbsPeak",
                        df.format(absPeak));
                    // MAXPEAK
                    RuntimeParams.setParam(
                        getName() + "." + recorderId[channel] + ".MaxPeak",
                        df.format(shake.maxPeak() * countsToG));
                    // MINPEAK
                    RuntimeParams.setParam(
                        getName() + "." + recorderId[channel] + ".MinPeak",
                        df.format(shake.minPeak() * countsToG));
                    // RMSIN
                    RuntimeParams.setParam(
                        getName() + "." + recorderId[channel] + ".RmsInG",
                        df.format(shake.rmsInG(Sensitivity[channel])));
                    // RMSDB
                    RuntimeParams.setParam(
                        getName() + "." + recorderId[channel] + ".RmsIndB",
                        shake.rmsIndB(fullScale[channel]) + "");
                    // PGA is the largest scaled peak over all channels. PGAFS is that channel's
                    // volt peak as a percent of its full scale; for example, 0.5 V on a 2.5 V full
                    // scale gives 20.0.
                    PGAChn = absPeak;
                    if (PGAChn > PGA) {
                        PGA = PGAChn;
                        PGAFS = (shake.absPeak() / fullScale[channel]) * 100.0;
                    }
                }
            }
            // Set the RuntimeParams.
            // PGA is the largest channel peak
            RuntimeParams.setParam(getName() + ".PGA", df.format(PGA));
            // PGAFS is how full scale recorder was to get PGA
            RuntimeParams.setParam(getName() + ".PGAFS", dfl.format(PGAFS));
            // With the defaults 10 and 20, a PGAFS of 20.0 turns on both level 2 and level 3.
            // Alarms are only raised here; their timers or an ALARM OFF broadcast turn them off.
            if (PGAFS >= _alarm2Level) {
                alarmState(1, true);
            }
            if (PGAFS >= _alarm3Level) {
                alarmState(2, true);
            }
            // The message file is written only when Message names an existing template file.
            if (_messageTemplate != null && _messageTemplate.length() > 0) {
                File tFile = new File(_messageTemplate);
                if (tFile.exists()) {
                    Calendar zone = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    zone.setTime(new Date(System.currentTimeMillis()));
                    String netId = params.getValue("NetworkId", "KM");
                    String smartsId = params.getValue("SMARTSId", "KMI");
                    int serialNumber = params.getInt("SerialNumber", 0);
                    String serialStr = "";
                    if (serialNumber != 0)
                        serialStr = "_" + serialNumber;
                    // The name is MSG_<NetworkId>_<SMARTSId>_<SerialNumber>.<ext>, with the serial
                    // part left out when it is 0. With FilesToKeep set, a GMT YYYYMMDDhhmmss stamp
                    // is put in front, so each session writes a new file.
                    String msgFile = "MSG_" + netId + "_" + smartsId + serialStr + "." + _extension;
                    if (_filesToKeep != 0) {
                        String timeStr = Misc.itoa(zone.get(Calendar.YEAR), 4);
                        timeStr += Misc.itoa(zone.get(Calendar.MONTH) + 1, 2);
                        timeStr += Misc.itoa(zone.get(Calendar.DATE), 2);
                        timeStr += Misc.itoa(zone.get(Calendar.HOUR_OF_DAY), 2);
                        timeStr += Misc.itoa(zone.get(Calendar.MINUTE), 2);
                        timeStr += Misc.itoa(zone.get(Calendar.SECOND), 2);
                        msgFile = timeStr + "_MSG_" + netId + "_" + smartsId + serialStr + "." + _extension;
                    }
                    BufferedWriter out = null;
                    BufferedReader in = null;
                    try {
                        // The file starts with a GMT time line in the form YYYYMMDD hhmmss, then
                        // an SOH line and a blank line, then the template with its tokens
                        // replaced. Every line ends with CR LF.
                        out = new BufferedWriter(new FileWriter(_msgDir + msgFile));
                        String temp = "";
                        temp += Misc.itoa(zone.get(Calendar.YEAR), 4);
                        temp += Misc.itoa((zone.get(Calendar.MONTH) + 1), 2);
                        temp += Misc.itoa(zone.get(Calendar.DATE), 2);
                        temp += " ";
                        temp += Misc.itoa(zone.get(Calendar.HOUR_OF_DAY), 2);
                        temp += Misc.itoa(zone.get(Calendar.MINUTE), 2);
                        temp += Misc.itoa(zone.get(Calendar.SECOND), 2);
                        out.write(temp);
                        out.write("\r\n");
                        // When an SOH pin is configured, the SOH line lists the text of every
                        // fault whose msgTimes entry is set, comma separated, or OK when there is
                        // none. Otherwise it reads UNUSED.
                        if (Misc.atoi(getConfig().getValue(SOHGPIO)) > 0) {
                            temp = "";
                            for (int dc = 0; dc < _digCount; dc++) {
                                for (int mx = 0; mx < 8; mx++) {
                                    if (msgTimes[mx][dc] != -1) {
                                        if (temp.length() != 0)
                                            temp += ",";
                                        temp += msgText[mx][dc];
                                    }
                                }
                            }
                            if (temp.length() == 0) {
                                out.write("SOH: OK");
                            } else {
                                out.write("SOH: " + temp);
                            }
                        } else {
                            out.write("SOH: UNUSED");
                        }
                        out.write("\r\n");
                        out.write("\r\n");
                        in = new BufferedReader(new FileReader(_messageTemplate));
                        while (true) {
                            String line = in.readLine();
                            if (line == null) break;
                            // replace each ^token^ with its parameter value
                            StringBuffer buff = new StringBuffer(line + 100);
                            int start;
                            int end;
                            int from = 0;
                            // Each ^token^ pair is replaced by its value, and the scan goes on
                            // after that value. A lone ^ with no closing
                            // partner ends the replacement for that line.
                            while ((start = line.indexOf("^", from)) >= 0) {
                                // Example: for "Peak ^PGA^ g" with PGA worth "0.1", start is 5 and
                                // end is 9. buff becomes "Peak 0.1", from moves to 8, and " g" is
                                // appended.
                                end = line.indexOf("^", start + 1);
                                if (end <= 0) break;
                                String tok = line.substring(start + 1, end);
                                buff.setLength(0);
                                if (start > 0)
                                    buff.append(line.substring(0, start));
                                buff.append(tokenLookup(tok, params));
                                from = buff.length();
                                if (end + 1 < line.length())
                                    buff.append(line.substring(end + 1));
                                line = buff.toString();
                            }
                            out.write(line);
                            out.write("\r\n");
                        }
                        // After a successful write, a NewFile broadcast carries the full path of
                        // the message file.
                        in.close();
                        out.close();
                        Parameters notifyParams = new Parameters();
                        notifyParams.setValue("Argc", "2");
                        notifyParams.setValue("Argv0", "NewFile");
                        notifyParams.setValue("Argv1", _msgDir + msgFile);
                        SMARTSModule.broadcast(notifyParams);
                    } catch (IOException e) {
                        UserMsg.error(_moduleName + ": Template " + e.toString());
                    } finally {
                        try {
                            if (in != null)
                                in.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (out != null)
                                out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Pruning runs after every successful session with FilesToKeep set, even without a
            // template. Each pass deletes the oldest regular file by modification time, and any
            // directory found is dropped from the count. For example, 7 files with FilesToKeep 5
            // lose the two oldest.
            if (_filesToKeep != 0) {
                // delete the oldest files until only _filesToKeep remain
                File dir = new File(_msgDir);
                File [] files = dir.listFiles();
                for (int ax = files.length; ax > _filesToKeep; ax--) {
                    long compareTime = Long.MAX_VALUE;
                    int compareIndex = -1;
                    for (int cx = 0; cx < files.length; cx++) {
                        if (files[cx] != null) {
                            if (files[cx].isFile()) {
                                if (files[cx].lastModified() < compareTime) {
                                    compareTime = files[cx].lastModified();
                                    compareIndex = cx;
                                }
                            } else {
                                files[cx] = null;
                                ax--;
                            }
                        }
                    }
                    if (compareIndex < 0)
                        break;
                    files[compareIndex].delete();
                    files[compareIndex] = null;
                }
            }
        }
    
        // Closes any stream still open and deletes every slot's temp file, whether or not
        // processing succeeded.
        for (channel = 0; channel < _nChannels; channel++) {
            try {
                if (sessionData.outStream[channel] != null) {
                    sessionData.outStream[channel].flush();
                    sessionData.outFile[channel].close();
                    sessionData.outStream[channel] = null;
                    sessionData.outFile[channel] = null;
                }
                if (sessionData.inStream[channel] != null) {
                    sessionData.inFile[channel].close();
                    sessionData.inStream[channel] = null;
                    sessionData.inFile[channel] = null;
                }
                sessionData.outSMARTSData[channel] = 0;
                new File(sessionData.tempFileName[channel]).delete();
            } catch (IOException e) {
            }
        }
    
        // nullify for garbage collection
        sessionData.trigInfo = null;
    }
    
    /**
     * Looks a template token up in the runtime parameters, then in the given parameters, then in
     * the module config. It gives N/A when all three are empty, except for SerialNumber, which
     * falls back to 0000.
     */
    private String tokenLookup(String key, Parameters trigInfo) {
        String value = "";
        value = RuntimeParams.getParams().getValue(key, "");
        if (value.length() == 0)
            value = trigInfo.getValue(key, "");
        if (value.length() == 0)
            value = getConfig().getValue(key, "N/A");
        if (key.equals("SerialNumber") && value.equals("N/A"))
            value = "0000";
        return value;
    }
    
    /**
     * Pauses 100 ms at most once per second of wall time. _lastSleepTime carries over between
     * sessions.
     */
    protected void conditionalSleep() {
        long currTime = System.currentTimeMillis();
        if ((currTime - _lastSleepTime) > 1000) {
            _lastSleepTime = currTime;
            Misc.sleep(100);
        }
    }
    
    /**
     * Broadcasts TriggerGPIO ON or OFF, but only when the state changes.
     */
    private void triggerState(boolean on) {
        if (_triggerState == on) return;
        _triggerState = on;
        Parameters output = new Parameters();
        output.setValue("Argc", "2");
        output.setValue("Argv0", TriggerGPIO);
        if (on)
            output.setValue("Argv1", "ON");
        else
            output.setValue("Argv1", "OFF");
        broadcast(output);
    }
    
    /**
     * Broadcasts EventGPIO ON or OFF when the state changes. MonitorWorker calls it every 200 ms,
     * and the change check keeps that from producing a broadcast each time.
     */
    private void eventState(boolean on, int origin) {
        if (_eventState == on) return;
        _eventState = on;
        Parameters output = new Parameters();
        output.setValue("Argc", "2");
        output.setValue("Argv0", EventGPIO);
        if (on)
            output.setValue("Argv1", "ON");
        else
            output.setValue("Argv1", "OFF");
        broadcast(output);
    }

    /**
     * True while SOHWorker reports a fault. The SOH duration thread uses it to keep reloading its
     * countdown.
     */
    private boolean alarmsActive() {
        if (_sohCondition)
            return true;
        return false;
    }
    
    /**
     * When the state changes, sends two broadcasts: a PGA status message carrying the SOH state as
     * true or false, and an SOHGPIO ON/OFF command for the pin. Turning on also starts the slot-3
     * timer: a new duration thread, a reload of the running one's countdown, or, when no duration
     * is set, a cycle thread if a pulse is set.
     */
    private void sohState(boolean on) {
        if (_sohRelayState == on) return;
        _sohRelayState = on;
        Parameters output = new Parameters();
        output.setValue("Argc", "3");
        output.setValue("Argv0", "PGA");
        output.setValue("Argv1", SOHGPIO);
        output.setValue("Argv2", _sohRelayState + "");
        broadcast(output);
        output = new Parameters();
        output.setValue("Argc", "2");
        output.setValue("Argv0", SOHGPIO);
        if (on)
            output.setValue("Argv1", "ON");
        else
            output.setValue("Argv1", "OFF");
        broadcast(output);
        // slot 3 of the alarm arrays holds the SOH relay
        if (on) {
            if (_alarmDuration[3] > 0) {
                if (_alarmDurationThreads[3] == null) {
                    _alarmDurationThreads[3] = new AlarmDurationThread(this, 3, SOHGPIO);
                    _alarmDurationThreads[3].start();
                } else {
                    _alarmLoop[3] = _alarmDuration[3];
                }
            } else {
                if (_relayCyclePulse[3] > 0) {
                    _alarmCycleThreads[3] = new AlarmCycleThread(this, 3, SOHGPIO);
                    _alarmCycleThreads[3].start();
                }
            }
        }
    }
    
    // sets the initial GPIO states and toggles the heartbeat output
    private static class IOWorker extends Thread {
        private final PGAGPIO owner;
        private IOWorker(PGAGPIO owner) {
            this.owner = owner;
        }
        /**
         * The Always1, Always2 and SOH outputs start On and every other output starts Off, each
         * through its configured pin and invert flag.
         */
        public void run() {
            owner.initGPIO(Always1GPIO, On);
            owner.initGPIO(Always2GPIO, On);
            owner.initGPIO(SOHGPIO, On);
            owner.initGPIO(Alarm1GPIO, Off);
            owner.initGPIO(Alarm2GPIO, Off);
            owner.initGPIO(Alarm3GPIO, Off);
            owner.initGPIO(AudibleGPIO, Off);
            owner.initGPIO(TriggerGPIO, Off);
            owner.initGPIO(EventGPIO, Off);
            owner.initGPIO(HeartbeatGPIO, Off);
            // The heartbeat runs only when a pin is configured. It flips every 8 s (four 2 s
            // sleeps), checks for quit between sleeps, and is written without the invert flag.
            int gpio = Misc.atoi(owner.getConfig().getValue(HeartbeatGPIO));
            if (gpio < LOWEST_GPIO) return;
            boolean toggle = false;
            while (true) {
                for (int cx = 0; cx < 4; cx++) {
                    if (owner.isQuit() || isShutdownPending()) return;
                    Misc.sleep(2000);
                }
                toggle = !toggle;
                if (toggle) {
                    owner.setGPIOState(gpio, On, false);
                } else {
                    owner.setGPIOState(gpio, Off, false);
                }
            }
        }
    } // end of IOWorker class

    // in its own thread since these should be long/sporadic events
    private static class AlarmCycleThread extends Thread {
        private final PGAGPIO owner;
        private int _tix = 0;
        private int _pulse = 0;
        private int _cycle = 0; 
        private String _relayName = null;
        public AlarmCycleThread(PGAGPIO owner, int tix, String relayName) {
            this.owner = owner;
            _tix = tix;
            _pulse = owner._relayCyclePulse[tix];
            _cycle = owner._relayCycleTime[tix];
            _relayName = relayName;
        }
    
        /**
         * A three-state loop that falls through from each case into the next and sleeps one second
         * per pass. With pulse 2 and cycle 30, the output is sent ON, stays about 2 s, is sent OFF
         * and waits about 30 s, and the cycle repeats until the thread is interrupted. The relay
         * is switched by broadcast, not directly.
         */
        public void run() {
            int state = 0;
            int count = 0;
            Parameters output = null;
            while (!isInterrupted()) {
                switch(state) {
                    case 0 : // start pulse
                        output = new Parameters();
                        output.setValue("Argc", "2");
                        output.setValue("Argv0", _relayName);
                        output.setValue("Argv1", "ON");
                        SMARTSModule.broadcast(output);
                        count = _pulse;
                        state = 1;
                    case 1 : // wait for pulse to finish
                        if (count > 0) {
                            count--;
                            break;
                        }
                        output = new Parameters();
                        output.setValue("Argc", "2");
                        output.setValue("Argv0", _relayName);
                        output.setValue("Argv1", "OFF");
                        SMARTSModule.broadcast(output);
                        count = _cycle;
                        state = 2;
                    case 2 : // wait 'cycle' seconds
                        if (count > 0) {
                            count--;
                            break;
                        }
                        // continue skips the sleep, so the next ON follows the end of the wait at
                        // once.
                        state = 0;
                        continue;
                }
                Misc.sleep(1000);
            }
            // Clears its own slot in the owner on exit.
            owner._alarmCycleThreads[_tix] = null;
        }
    }
    
    // in its own thread since these should be long events
    private static class AlarmDurationThread extends Thread {
        private final PGAGPIO owner;
        private int _tix = 0;
        private String _relayName = null;
        public AlarmDurationThread(PGAGPIO owner, int tix, String relayName) {
            this.owner = owner;
            _tix = tix;
            _relayName = relayName;
        }
    
        /**
         * Counts _alarmLoop down once a second, starting from the slot's duration. alarmState and
         * sohState reload it on a new trigger, so the output turns off that many seconds after the
         * last trigger, for example 45 s.
         */
        public void run() {
            owner._alarmLoop[_tix] = owner._alarmDuration[_tix];
            while (!isInterrupted() && owner._alarmLoop[_tix] > 0) {
                Misc.sleep(1000);
                // For the SOH slot, the countdown is held at full while a fault persists, so the
                // SOH output stays on until the fault has been clear for the whole duration.
                if (_tix == 3 && owner.alarmsActive()) {
                    owner._alarmLoop[_tix] = owner._alarmDuration[_tix];
                } else {
                    owner._alarmLoop[_tix]--;
                }
            }
            // Slots 0 to 2 turn their alarm level off, and slot 3 turns the SOH output off.
            if (_tix < 3) {
                owner.alarmState(_tix, false);
            } else {
                owner.sohState(false);
            }
            owner._alarmDurationThreads[_tix] = null;
        }
    }
    
    private static class AudibleWorker extends Thread {
        private final PGAGPIO owner;
        private AudibleWorker(PGAGPIO owner) {
            this.owner = owner;
        }
        /**
         * Once a second, the audible output is wanted when any active alarm level is at or above
         * _audibleLevel; with Audible 2, level 1 alone stays silent and level 2 or 3 sounds it.
         * Turning off sends OFF and resets the beep pattern. Turning on sends a steady ON only
         * when not pulsed.
         */
        public void run() {
            int lastState = -1;
            int newState = lastState;
            while (!owner.isQuit() && !isShutdownPending()) {
                newState = 0;
                for (int cx = 0; cx < 3; cx++) {
                    if (owner._alarmState[cx] && cx + 1 >= owner._audibleLevel)    
                        newState = 1;
                }
                if (newState != lastState) {
                    lastState = newState;
                    if (lastState == 0) {
                        Parameters out = new Parameters();
                        out.setValue("Argc", "2");
                        out.setValue("Argv0", AudibleGPIO);
                        out.setValue("Argv1", "OFF");
                        SMARTSModule.broadcast(out);
                        owner._snoozeCount = 0;
                    } else {
                        if (!owner._pulsed) {
                            Parameters out = new Parameters();
                            out.setValue("Argc", "2");
                            out.setValue("Argv0", AudibleGPIO);
                            out.setValue("Argv1", "ON");
                            SMARTSModule.broadcast(out);
                        }
                    }
                }
                // The pulsed pattern runs over a 60-count cycle. Counts 0 to 8 give on, on, off
                // three times, which is three 2 s beeps in the first 9 s; counts 9 to 59 are
                // silent, and then the count wraps to 0.
                if (newState == 1 && owner._pulsed) {
                    boolean pulseOn = false;
                    if (owner._snoozeCount < SNOOZE_ALERT && owner._snoozeCount % 3 < 2)
                        pulseOn = true;
                    owner._snoozeCount++;
                    if (owner._snoozeCount >= SNOOZE_MAX)
                        owner._snoozeCount = 0;
                    Parameters out = new Parameters();
                    out.setValue("Argc", "2");
                    out.setValue("Argv0", AudibleGPIO);
                    if (pulseOn)
                        out.setValue("Argv1", "ON");
                    else
                        out.setValue("Argv1", "OFF");
                    SMARTSModule.broadcast(out);
                }
                Misc.sleep(1000);
            }
        }
    } // end of AudibleWorker class

    // follows the persistent event count and drives the event output
    private static class MonitorWorker extends Thread {
        private final PGAGPIO owner;
        private MonitorWorker(PGAGPIO owner) {
            this.owner = owner;
        }
        /**
         * Waits 3 s, then every 200 ms turns the event output on while the persistent EventCount
         * is above 0, and off otherwise.
         */
        public void run() {
            Misc.sleep(3000);
            while (!owner.isQuit() && !isShutdownPending()) {
                if (SMARTSModule.getPersistentConfig().getInt("EventCount", 0) > 0)
                    owner.eventState(true, 2);
                else
                    owner.eventState(false, 3);
                Misc.sleep(200);
            }
        }
    } // end of MonitorWorker class
    
    /**
     * Works like sohState for alarm levels 1 to 3. When the state changes, it broadcasts a PGA
     * status message (true or false) and an AlarmNGPIO ON/OFF command. Turning on starts the
     * slot's duration thread, reloads it if it is already running, or, with no duration, starts a
     * cycle thread if a pulse is set.
     */
    private void alarmState(int alarm, boolean on) {
        if (_alarmState[alarm] == on) return;
        _alarmState[alarm] = on;
        Parameters output = new Parameters();
        output.setValue("Argc", "3");
        output.setValue("Argv0", "PGA");
        output.setValue("Argv1", "Alarm" + (alarm + 1) + "GPIO");
        output.setValue("Argv2", _alarmState[alarm] + "");
        broadcast(output);
        output = new Parameters();
        output.setValue("Argc", "2");
        output.setValue("Argv0", "Alarm" + (alarm + 1) + "GPIO");
        if (on)
            output.setValue("Argv1", "ON");
        else
            output.setValue("Argv1", "OFF");
        broadcast(output);
        if (on) {
            if (_alarmDuration[alarm] > 0) {
                if (_alarmDurationThreads[alarm] == null) {
                    _alarmDurationThreads[alarm] = new AlarmDurationThread(this, alarm, "Alarm" + (alarm + 1) + "GPIO");
                    _alarmDurationThreads[alarm].start();
                } else {
                    _alarmLoop[alarm] = _alarmDuration[alarm];
                }
            } else {
                if (_relayCyclePulse[alarm] > 0) {
                    _alarmCycleThreads[alarm] = new AlarmCycleThread(this, alarm, "Alarm" + (alarm + 1) + "GPIO");
                    _alarmCycleThreads[alarm].start();
                }
            }
        }
    }

    /**
     * Unit codes for _unitType. UNITS_BITS turns the volt peaks back into ADC counts.
     */
    static final int UNITS_BITS = 0;
    static final int UNITS_VOLTS = 1;
    static final int UNITS_G = 2;
    static final int UNITS_CM = 3;
    static final int UNITS_GAL = 4;
    
    /**
     * Audible beep pattern: out of every SNOOZE_MAX counts (one count per second), beeping happens
     * within the first SNOOZE_ALERT.
     */
    static final int SNOOZE_MAX = 60;
    static final int SNOOZE_ALERT = 9;
    /**
     * Set from PGAUnits in onInit. The precision is the number of decimals in the published peaks.
     */
    private int _unitType = UNITS_G;
    private int _unitPrecision = 6;


    private static class SOHWorker extends Thread {
        private final PGAGPIO owner;
        private SOHWorker(PGAGPIO owner) {
            this.owner = owner;
        }
        /**
         * Every 2 s, checks each digitizer's published health values, records each fault or
         * clearance through sohMessage, and changes the SOH state only when the overall result
         * differs from the last pass. A temperature, humidity, battery, voltage, clock-quality or
         * drift check whose parameter is absent is skipped, and it neither sets nor clears its
         * message.
         */
        public void run() {
            int newState = -1;
            int lastState = newState;
            long lastArrivalCheck = -1;
            owner._sohCondition = false;
            // Last seen data-flow counter per digitizer. A reading equal to it means no new data
            // since lastArrivalCheck.
            double[] lastDF = new double[owner._digCount];
            msgSOHTimes = -1;
            while (!owner.isQuit() && !isShutdownPending()) {
                newState = 0; // 0 means ok, 1 means fault
                Parameters params = RuntimeParams.getParams();

                for (int dc = 0; dc < owner._digCount; dc++) {
                    String dig = "dig" + (dc + 1);
                    String digName = RuntimeParams.getParams().getValue(dig + ".Name");
                    // With Republish set on a unit where iAmARockOrTSA is false, values are looked
                    // up under digN.dig1.
                    if (!owner._iAmARockOrTSA && RuntimeParams.getParams().getBoolean("Republish", false)) {
                        dig += "." + "dig1";
                    }
                    String pathString = ParamsList.tokenize("$sta$.LocalTemperature", "sta", dig);
                    String temperatureString = params.getValue(pathString);
                    if (temperatureString != null) {
                        double temperature = Misc.atod(temperatureString);
                        // A temperature outside -20 to 65 is a fault.
                        if (temperature < -20.0 || temperature > 65.0) {
                            sohMessage(SOH_TEMPERATURE, dc, "- Temperature fault on " + digName + " (" + temperature + "C)");
                            newState = 1;
                        } else {
                            sohMessage(SOH_TEMPERATURE, dc, null);
                        }
                    }
                    pathString = ParamsList.tokenize("$sta$.LocalHumidity", "sta", dig);
                    String humidityString = params.getValue(pathString);
                    if (humidityString != null) {
                        double humidity = Misc.atod(humidityString);
                        // A humidity of 60% or more is a fault.
                        if (humidity >= 60.0) {
                            sohMessage(SOH_HUMIDITY, dc, "- Humidity fault on " + digName + " (" + humidity + "%)");
                            newState = 1;
                        } else {
                            sohMessage(SOH_HUMIDITY, dc, null);
                        }
                    }
                    pathString = ParamsList.tokenize("$sta$.LocalBattery", "sta", dig);
                    String batteryString = params.getValue(pathString);
                    if (batteryString != null) {
                        double battery = Misc.atod(batteryString);
                        boolean isRock = params.getBoolean("dig" + (dc + 1) + ".Rock", false);
                        boolean isTSA = params.getBoolean("dig" + (dc + 1) + ".TSA", false);
                        // On a unit where iAmARockOrTSA is true, or for a digitizer flagged Rock
                        // or TSA, a reading below SOHLimitBattery is a fault. Otherwise, any
                        // reading above 0.0 is reported as a battery fault.
                        if (SMARTSUtil.iAmARockOrTSA() || isRock || isTSA) {
                            if (battery < owner._sohLimitBattery) {
                                sohMessage(SOH_BATTERY, dc, "- Battery fault on " + digName + " (" + battery + "V)");
                                newState = 1;
                            } else {
                                sohMessage(SOH_BATTERY, dc, null);
                            }
                        } else {
                            if (battery > 0.0) {
                                sohMessage(SOH_BATTERY, dc, "- Battery fault on " + digName + " (" + battery + "V)");
                                newState = 1;
                            } else {
                                sohMessage(SOH_BATTERY, dc, null);
                            }
                        }
                    }
                    pathString = ParamsList.tokenize("$sta$.LocalVoltage", "sta", dig);
                    String voltageString = params.getValue(pathString);
                    if (voltageString != null) {
                        double voltage = Misc.atod(voltageString);
                        if (voltage < owner._sohLimitVoltage) {
                            sohMessage(SOH_VOLTAGE, dc, "- Voltage fault on " + digName + " (" + voltage + "V)");
                            newState = 1;
                        } else {
                            sohMessage(SOH_VOLTAGE, dc, null);
                        }
                    }
                    // Data flow: a counter that has not changed for longer than SOHLimitDataFlow
                    // (120 s by default) is a fault. When iAmARockOrTSA is true, the counter is
                    // DataIntegrator.NGroupsPublished, tracked in slot 0 for every digitizer;
                    // otherwise each digitizer's LastRBArrival is used. lastArrivalCheck, the time
                    // of the last change, is one value shared by all digitizers.
                    if (SMARTSUtil.iAmARockOrTSA()) {
                        double lastArrival = params.getDouble("DataIntegrator.NGroupsPublished", 0.0);
                        if (lastArrival == lastDF[0]) {
                            if (System.currentTimeMillis() > lastArrivalCheck + (owner._sohLimitDataFlow)) {
                                sohMessage(SOH_DATAFLOW, 0, "- Data flow fault");
                                newState = 1;
                            } else {
                                sohMessage(SOH_DATAFLOW, 0, null);
                            }
                        } else {
                            lastArrivalCheck = System.currentTimeMillis();
                            lastDF[0] = lastArrival;
                        }
                    } else {
                        double lastArrival = params.getDouble("dig" + (dc + 1) + ".LastRBArrival", 0.0);
                        if (lastArrival == lastDF[dc]) {
                            if (System.currentTimeMillis() > lastArrivalCheck + (owner._sohLimitDataFlow)) {
                                sohMessage(SOH_DATAFLOW, dc, "- Data flow fault on " + digName);
                                newState = 1;
                            } else {
                                sohMessage(SOH_DATAFLOW, dc, null);
                            }
                        } else {
                            lastArrivalCheck = System.currentTimeMillis();
                            lastDF[dc] = lastArrival;
                        }
                    }
                    pathString = ParamsList.tokenize("$sta$.LocalClockQuality", "sta", dig);
                    String qualityString = params.getValue(pathString);
                    if (qualityString != null) {
                        double quality = Misc.atod(qualityString);
                        if (quality < owner._sohLimitTimeQuality) {
                            sohMessage(SOH_CLKQUAL, dc, "- Clock quality fault: on " + digName + " (" + quality + "%)");
                            newState = 1;
                        } else {
                            sohMessage(SOH_CLKQUAL, dc, null);
                        }
                    }
                    // Drift: the raw value is divided by 1000, compared with 5 and reported in us.
                    // With NTP timing, it is divided by 1000000, compared with 10 and reported in
                    // ms. A positive SOHLimitDrift replaces the limit. For example, a raw 7000
                    // gives 7.0 us, which is a fault.
                    pathString = ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", dig);
                    String driftString = params.getValue(pathString);
                    if (driftString != null) {
                        double drift = Misc.atod(driftString);
                        double driftDiv = 1000.0;
                        double driftLimit = 5;
                        String driftUnit = "us";
                        pathString = ParamsList.tokenize("$sta$.LocalTimingType", "sta", dig);
                        String timingString = params.getValue(pathString);
                        if (timingString != null && timingString.equalsIgnoreCase("NTP")) {
                            driftDiv = 1000000.0;
                            driftLimit = 10.0;
                            driftUnit = "ms";
                        }
                        if (owner._sohLimitDrift > 0)
                            driftLimit = owner._sohLimitDrift;
                        drift /= driftDiv;
                        if (Math.abs(drift) > driftLimit) {
                            sohMessage(SOH_DRIFT, dc, "- Clock drift fault: on " + digName + " (" + drift + driftUnit + ")");
                            newState = 1;
                        } else {
                            sohMessage(SOH_DRIFT, dc, null);
                        }
                    }
                    // Storage: percent of the DataDir disk in use, in whole percent because the
                    // arithmetic is on longs. A total of 1000 KB with 40 KB free gives 96, a fault
                    // at the default 95, and a zero total reads as 0%. This check repeats for each
                    // digitizer under index 0.
                    String dataDir = FileUtil.fixPath(params.getValue("DataDir", ""));
                    if (!dataDir.endsWith(File.separator))
                        dataDir += File.separator;
                    long diskTotal = JSupport.getDiskKBTotal(dataDir);
                    double diskInUse = 0;
                    if (diskTotal != 0)
                        diskInUse = (diskTotal - JSupport.getDiskKBAvailable(dataDir)) * 100L / diskTotal;
                    if (diskInUse >= owner._sohLimitStorage) {
                        sohMessage(SOH_STORAGE, 0, "- Storage filled fault (" + diskInUse + "%)");
                        newState = 1;
                    } else {
                        sohMessage(SOH_STORAGE, 0, null);
                    }
                }
                // On a change to fault, the SOH output is turned on. On a change back to healthy,
                // only _sohCondition is cleared and OK is logged, leaving the output to its
                // duration timer or an ALARM OFF broadcast.
                if (lastState != newState) {
                    if (newState != 0) {
                        owner._sohCondition = true;
                        owner.sohState(true);
                    } else {
                        owner._sohCondition = false;
                        sohMessage(SOH_OK, -1, "OK");
                    }
                    lastState = newState;
                }
                Misc.sleep(2000);
            }
        }
        
        /**
         * Next time the all-clear may be logged: -1 allows it, and Long.MAX_VALUE mutes it until a
         * fault is logged again.
         */
        long msgSOHTimes;
        /**
         * Keeps msgTimes and msgText in step with each check and limits logging. A null message
         * clears an active fault and broadcasts its clearance. A fault is logged and broadcast
         * when first seen (msgTimes -1), and again each time 15 minutes have passed. SOH_OK is
         * logged once after any fault and then muted.
         */
        void sohMessage(int item, int digitizer, String message) {
            long curr = System.currentTimeMillis();
            long trigger = msgSOHTimes;
            if (item != SOH_OK) {
                if (message == null) {
                    if (owner.msgText[item][digitizer] != null) {
                        owner.msgTimes[item][digitizer] = -1;
                        owner.msgText[item][digitizer] = null;
                        Parameters out = new Parameters();
                        out.setValue("Argc", "3");
                        out.setValue("Argv0", "PGA");
                        out.setValue("Argv1", "MSG");
                        out.setValue("Argv2", "8");
                        out.setValue("Argv3", "" + owner._digCount);
                        out.setValue("Argv4", "" + item);
                        out.setValue("Argv5", "" + digitizer);
                        SMARTSModule.broadcast(out);
                    }
                    return;
                } else {
                    trigger = owner.msgTimes[item][digitizer];
                }
            }
            if (curr > trigger) {
                UserMsg.error(owner._moduleName + ": SOH Check " + message);
                // The all-clear marks every fault slot inactive, so the message file reports OK,
                // and broadcasts MSGOK.
                if (item == SOH_OK) {
                    for (int dc = 0; dc < owner._digCount; dc++) {
                        for (int mx = 0; mx < 8; mx++) {
                            owner.msgTimes[mx][dc] = -1;
                        }
                    }
                    Parameters out = new Parameters();
                    out.setValue("Argc", "4");
                    out.setValue("Argv0", "PGA");
                    out.setValue("Argv1", "MSGOK");
                    out.setValue("Argv2", "8");
                    out.setValue("Argv3", "" + owner._digCount);
                    SMARTSModule.broadcast(out);
                    msgSOHTimes = Long.MAX_VALUE;
                } else {
                    msgSOHTimes = -1;
                    // 900 seconds = 15 minutes
                    owner.msgTimes[item][digitizer] = curr + 900000;
                    owner.msgText[item][digitizer] = message;
                    Parameters out = new Parameters();
                    out.setValue("Argc", "3");
                    out.setValue("Argv0", "PGA");
                    out.setValue("Argv1", "MSG");
                    out.setValue("Argv2", "8");
                    out.setValue("Argv3", "" + owner._digCount);
                    out.setValue("Argv4", "" + item);
                    out.setValue("Argv5", "" + digitizer);
                    out.setValue("Argv6", message);
                    SMARTSModule.broadcast(out);
                }
            }
        }
    }
    
    /**
     * Keeps the relay board in step with _relayMask over a serial port or a TCP socket,
     * reconnecting after any error. Each command starts with CMD_MODE, and the board acknowledges
     * with CMD_RESPONSE.
     */
    private static class RelayWorker extends Thread {
        static final int CMD_MODE         = 0xfe;
        static final int CMD_DEVICE       = 0xfc;
        static final int CMD_DEVICE_XR    = 0x31;
        static final int CMD_REPORTING    = 0x1b;
        static final int CMD_SETRELAYS    = 0x28;
        static final int CMD_GETRELAYS    = 0x18;
        static final int CMD_COMTEST      = 0x21;
        static final int CMD_RESPONSE     = 0x55;
        static final int DEVICE0          = 0;
        static final int DEVICE0_XR       = 1;
        static final int RELAY_INIT       = 0;
        static final int RELAY_SCAN       = 1;
        /**
         * Timings in milliseconds: the pause after device select, the retry pause, the longest
         * wait for a mask change, and the normal 1 s scan interval.
         */
        static final int DELAY_OPENLOOP   = 100;
        static final int DELAY_SHORT      = 500;
        static final int DELAY_LONG       = 10000;
        static final int DELAY_NORMAL     = DELAY_SHORT * 2;
        static final int STATUS_OFF       = 0;
        /**
         * Failed status reads tolerated in RELAY_SCAN: retryCount runs 3, 2, 1, 0, and the fourth
         * failure since the last init or acknowledged mask write goes back to RELAY_INIT.
         */
        static final int RECHECK_COUNT    = 3;
        private final PGAGPIO owner;
        private RelayWorker(PGAGPIO owner) {
            this.owner = owner;
        }
        public void run() {
            if (owner._comPort == null && owner._ipAddress == null)
                return;
            int state = RELAY_INIT;
            int retryCount = 0;
            while (!owner.isQuit() && !isShutdownPending()) {
                DataConnection dev = null;
                try {
                    // A serial port takes precedence over a socket. PortParams defaults to 8N1N,
                    // and 8N1U is used when PortParams is configured empty.
                    if (owner._comPort != null) {
                        dev = null;
                        if (owner._portParams != null && owner._portParams.length() > 0)
                            dev = new SimpleSerialPort(owner._comPort, owner._baudRate, owner._portParams);
                        if (dev == null)
                            dev = new SimpleSerialPort(owner._comPort, owner._baudRate, "8N1U");
                    } else {
                        if (owner._ipAddress != null) {
                            dev = new SimpleSocket(owner._ipAddress, owner._ipPort);
                        }
                    }
                    // The link is dropped and reopened after 2 s, each time the outer loop runs.
                    dev.disconnect();
                    Misc.sleep(2000);
                    dev.connect();
                    if (owner.isDebugMask(8))
                        UserMsg.debug("PGAGPIO: Opened");
                    OutputStream out = dev.getOutputStream();
                    InputStream in = dev.getInputStream();
                    while (!owner.isQuit() && !isShutdownPending()) {
                        switch (state) {
                            // Init: selects the device for the command set (ProXR uses its own
                            // device command), sets the reporting mode, discards any pending
                            // input, then sends a communication test. Only a CMD_RESPONSE reply
                            // moves on to scanning; otherwise init repeats after 1 s.
                            case RELAY_INIT :
                                if (owner.isDebugMask(8))
                                    UserMsg.debug("PGAGPIO: Initializing");
                                out.write(CMD_MODE);
                                if (owner._commandSet.equalsIgnoreCase("ProXR")) {
                                    out.write(CMD_DEVICE_XR);
                                    out.write(DEVICE0_XR);
                                } else {
                                    out.write(CMD_DEVICE);
                                    out.write(DEVICE0);
                                }
                                Misc.sleep(DELAY_OPENLOOP);
                                out.write(CMD_MODE);
                                out.write(CMD_REPORTING);
                                purge(in);
                                out.write(CMD_MODE);
                                out.write(CMD_COMTEST);
                                if (getResult(in) == CMD_RESPONSE) {
                                    if (owner.isDebugMask(8))
                                        UserMsg.debug("PGAGPIO: Initialization complete");
                                    retryCount = RECHECK_COUNT;
                                    state = RELAY_SCAN;
                                }
                                break;
                            // Scan: reads the board's relay byte and compares it with _relayMask
                            // under _sync.
                            case RELAY_SCAN :
                                int status;
                                out.write(CMD_MODE);
                                out.write(CMD_GETRELAYS);
                                status = getResult(in);
                                synchronized (owner._sync) {
                                    if (status != owner._relayMask) {
                                        // -1 means no byte arrived within about 1 s.
                                        if (status == -1) { // bad read?
                                            retryCount--;
                                            if (retryCount < 0) {
                                                state = RELAY_INIT;
                                                break;
                                            }
                                            Misc.sleep(DELAY_SHORT);
                                            continue;
                                        }
                                        if (owner.isDebugMask(8))
                                            UserMsg.debug("PGAGPIO: State change " + Misc.toHex(status, 2) + " vs " + Misc.toHex(owner._relayMask, 2));
                                        // Writes the wanted mask and retries after 0.5 s if there
                                        // is no acknowledge. After an acknowledge, it waits up to
                                        // 10 s on _sync; the wait releases the lock, so
                                        // setGPIOState can change the mask and notify to end the
                                        // wait early. The loop then rereads the board at once.
                                        out.write(CMD_MODE);
                                        out.write(CMD_SETRELAYS);
                                        out.write(owner._relayMask);
                                        if (getResult(in) != CMD_RESPONSE) {
                                            Misc.sleep(DELAY_SHORT);
                                            continue;
                                        }
                                        if (owner.isDebugMask(8))
                                            UserMsg.debug("PGAGPIO: Waiting");
                                        try {
                                            owner._sync.wait(DELAY_LONG);
                                        } catch (InterruptedException e) {
                                        }
                                        retryCount = RECHECK_COUNT;
                                        continue;
                                    }
                                }
                                // fall through
                            default :
                                break;
                        }
                        Misc.sleep(DELAY_NORMAL);
                    }
                    // On quit or shutdown, all relays are switched off before disconnecting.
                    out.write(CMD_MODE);
                    out.write(CMD_SETRELAYS);
                    out.write(STATUS_OFF);
                } catch (Exception e) {
                    // Any error, including a failed connect, is logged and the outer loop
                    // reconnects. state keeps its value, so a link lost while scanning resumes
                    // scanning without running init again.
                    UserMsg.error("I/O error in RelayWorker thread");
                } finally {
                    if (dev != null) {
                        try {
                            dev.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Attempt to clear out anything that may be in the incoming channel
        // Used in init code in attempt to guarantee first incoming character
        // the initial state exchange is the answer to one of our commands
        void purge(InputStream stream) {
            try {
                // Discards input bytes until 21 polls 50 ms apart have found nothing. Reads do not
                // reset the count, so the quiet time adds up to about 1 s in total.
                int count = 20;
                while (count >= 0) {
                    if (stream.available() <= 0) {
                        Misc.sleep(50);
                        count--;
                        continue;
                    }
                    stream.read();
                }
            } catch (IOException e) {
            }
        }

        /**
         * Returns the first byte that arrives within 21 polls 50 ms apart (about 1 s), as 0 to
         * 255, or -1 on timeout or I/O error.
         */
        int getResult(InputStream stream) {
            int result = -1;
            try {
                int count = 20;
                while (count >= 0) {
                    if (stream.available() > 0) {
                        result = stream.read();
                        break;
                    }
                    Misc.sleep(50);
                    count--;
                }
            } catch (IOException e) {
            }
            return result;
        }
    } // end of RelayWorker class
} // endof class PGAGPIO
