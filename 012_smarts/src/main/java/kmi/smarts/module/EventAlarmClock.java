package kmi.smarts.module;

import java.util.Calendar;
import java.util.StringTokenizer;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
  * SMARTS module to send a broadcast event periodically.
  *
 */
public class EventAlarmClock extends SMARTSModule {
    private int _EveryXMinutes = -1;
    private String _DayOfWeek = "";
    /**
     * Index 0 is Sunday, through 6 for Saturday.
     */
    private boolean _daysOfWeekUsed[] = new boolean[7];        // SU M T W TH F Sa
    private String _DayOfMonth = "";
    private boolean _daysOfMonthUsed[] = new boolean[31];    // 1-31
    private String _TimeOfDay = "";
    private int _hoursOfDay[] = null;
    private int _minutesOfDay[] = null;
    private int _todCount = 0;
    Calendar alarmTime = null;
    AlarmTimerThread _alarmThread = null;

    /**
     * SMARTS module creation completed.
     */
    protected void onCreate() throws SMARTSException {
        setReadyForShutdown();
    }

    /**
     * SMARTS module root initialization.
     */
    protected void onInit() {
        // Get some static initialization values out so the tick thread will have it easier
        _EveryXMinutes = getConfig().getInt("EveryXMinutes", -1);

        _TimeOfDay = getConfig().getValue("TimeOfDay", "");
        _hoursOfDay = null;
        _minutesOfDay = null;

        StringTokenizer st = new StringTokenizer(_TimeOfDay);
        // TimeOfDay is a whitespace-separated list of HH:MM entries.
        _todCount = st.countTokens();
        _hoursOfDay = new int[_todCount];
        _minutesOfDay = new int[_todCount];

        // Parse each TimeOfDay entry into hour and minute
        for (int t = 0; t < _todCount; ++t) {
            // -1 marks an entry rejected by the range checks below, and such entries are skipped
            // later. Because they sort as -61 minutes, they move to the front.
            _hoursOfDay[t] = -1;
            _minutesOfDay[t] = -1;

            int mins = 0;
            int hrs = 0;
            // ':' is returned as its own token. "7" gives 07:00, "7:" gives 07:00, and ":30" gives
            // 00:30.
            StringTokenizer ts = new StringTokenizer(st.nextToken(), ":", true);
            if (ts.countTokens() > 0) {
                // get first segment of time
                String segment = ts.nextToken();
                if (!segment.equals(":")) {
                    hrs = Misc.atoi(segment);
                    // skip second segment ":"
                    if (ts.countTokens() > 0) ts.nextToken();
                }

                if (hrs < 0 || hrs >= 24) continue;

                mins = 0;
                if (ts.countTokens() > 0) {
                    mins = Misc.atoi(ts.nextToken());
                    if (mins < 0 || mins >= 60) continue;
                }

                // if LocalGPSTZString is defined, shift the time by the local GPS UTC offset
                boolean gpsoffsetdefined = null != RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"));

                if (gpsoffsetdefined) {
                    // The local offset is subtracted. For example, +19,800,000 ms gives 330
                    // minutes, which is 5 h 30 m, so 08:15 becomes 02:45. An offset of -18,000,000
                    // ms turns 08:00 into 13:00.
                    int lgoffms = (int) RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);
                    int totmins = lgoffms / 60000;
                    int offhrs = totmins / 60;
                    int offmins = totmins - offhrs * 60;

                    mins -= offmins;
                    // messy arithmetics...
                    while (mins<0) {
                        mins += 60;
                        hrs -= 1;
                    }
                    while (mins >= 60) {
                        mins -= 60;
                        hrs += 1;
                    }
                    hrs -= offhrs;
                    // Only the hour wraps. The day of week and day of month are not shifted.
                    while (hrs < 0) {
                        hrs += 24;
                    }
                    while (hrs >= 24) {
                        hrs -= 24;
                    }
                }
            }
            _hoursOfDay[t] = hrs;
            _minutesOfDay[t] = mins;
        }

        // Sort the hour/minute arrays by time of day.
        if (_todCount > 1) {
            boolean sorted = true;
            // Passes repeat until one makes no swap, leaving the entries in ascending time so
            // advance() can take the first later one.
            while (sorted) {
                sorted = false;

                // walk from 0 up
                for (int i = 0; i < _todCount - 1; ++i) {
                    int offset = _hoursOfDay[i] * 60 + _minutesOfDay[i];
                    int next = _hoursOfDay[i + 1] * 60 + _minutesOfDay[i + 1];
                    if (offset > next) {
                        int temp = _hoursOfDay[i];
                        int mtemp = _minutesOfDay[i];
                        _hoursOfDay[i] = _hoursOfDay[i + 1];
                        _minutesOfDay[i] = _minutesOfDay[i + 1];
                        _hoursOfDay[i + 1] = temp;
                        _minutesOfDay[i + 1] = mtemp;
                        sorted = true;
                    }
                }
            }
        }

        boolean anyTod = false;
        for (int t = 0; t < _todCount; ++t) {
            if (_hoursOfDay[t] >= 0) anyTod = true;
        }
        if (!anyTod) _todCount = 0;

        _DayOfWeek = getConfig().getValue("DayOfWeek", "").toUpperCase();
        boolean gotDayOfWeek = !"".equals(_DayOfWeek);
        for (int d = 0; d < 7; ++d) {
            // An empty DayOfWeek allows every day. Otherwise only the listed codes are allowed,
            // unknown codes are ignored, and a list with no known code allows every day.
            _daysOfWeekUsed[d] = (gotDayOfWeek == false);
        }

        if (gotDayOfWeek) {
            for (st = new StringTokenizer(_DayOfWeek); st.hasMoreTokens(); ) {
                String dow = st.nextToken();
                if (dow.equalsIgnoreCase("SU")) _daysOfWeekUsed[0] = true;
                if (dow.equalsIgnoreCase("M")) _daysOfWeekUsed[1] = true;
                if (dow.equalsIgnoreCase("T")) _daysOfWeekUsed[2] = true;
                if (dow.equalsIgnoreCase("W")) _daysOfWeekUsed[3] = true;
                if (dow.equalsIgnoreCase("TH")) _daysOfWeekUsed[4] = true;
                if (dow.equalsIgnoreCase("F")) _daysOfWeekUsed[5] = true;
                if (dow.equalsIgnoreCase("SA")) _daysOfWeekUsed[6] = true;
            }
            boolean anyDow = false;
            for (int d = 0; d < 7; ++d) anyDow |= _daysOfWeekUsed[d];
            if (!anyDow) {
                for (int d = 0; d < 7; ++d) _daysOfWeekUsed[d] = true;
            }
        }

        _DayOfMonth = getConfig().getValue("DayOfMonth", "");
        boolean gotDayOfMonth = !"".equals(_DayOfMonth);
        for (int d = 0; d < 31; ++d) {
            _daysOfMonthUsed[d] = (gotDayOfMonth == false);
        }

        if (gotDayOfMonth) {
            for (st = new StringTokenizer(_DayOfMonth); st.hasMoreTokens(); ) {
                int dom = Misc.atoi(st.nextToken());
                // Day numbers outside 1..31 are ignored.
                if (dom >= 1 && dom <= 31) _daysOfMonthUsed[dom - 1] = true;
            }
            boolean anyDom = false;
            for (int d = 0; d < 31; ++d) anyDom |= _daysOfMonthUsed[d];
            if (!anyDom) {
                for (int d = 0; d < 31; ++d) _daysOfMonthUsed[d] = true;
            }
        }

        // Setup the time of the next alarm (backed up appropriately) before the timer thread starts
        alarmTime = Calendar.getInstance();

        // When both EveryXMinutes and TimeOfDay are given, phase-align the alarm to the first HH:MM
        if (_EveryXMinutes > 0 && _todCount > 0) {
            // Example: every 15 minutes from 08:05, with the clock at 10:37, gives 10:50. If the
            // clock is before 08:05, the alarm stays at 08:05 today.
            int first = -1;
            for (int t = 0; t < _todCount; ++t) {
                if (_hoursOfDay[t] >= 0) {
                    first = t;
                    break;
                }
            }

            if (first >= 0) {
                // step forward from the first HH:MM of this day until not before the current time
                Calendar now = Calendar.getInstance();
                now.setTime(alarmTime.getTime());
                now.set(Calendar.HOUR_OF_DAY, _hoursOfDay[first]);
                now.set(Calendar.MINUTE, _minutesOfDay[first]);
                while (now.getTime().before(alarmTime.getTime())) {
                    now.add(Calendar.MINUTE, _EveryXMinutes);
                }
                alarmTime.setTime(now.getTime());
            }

            // Setting this to 0 makes the back-off below apply. The first advance() then adds the
            // interval back and lands on the aligned time.
            _todCount = 0;        // if both are specified, EveryXMinutes wins
        }

        // Regular minutes-based alarm "backup" check
        if (_EveryXMinutes > 0 && _todCount <= 0) {
            // Moved back one interval because advance() adds the interval before it checks the
            // day.
            alarmTime.add(Calendar.MINUTE, (0 - _EveryXMinutes));
        }

        // Otherwise default to once a day at 00:00
        if (_EveryXMinutes <= 0 && _todCount <= 0) {
            // With neither EveryXMinutes nor TimeOfDay set, the alarm defaults to daily at 00:00.
            _todCount = 1;
            _hoursOfDay = new int[1];
            _minutesOfDay = new int[1];
            _hoursOfDay[0] = 0;
            _minutesOfDay[0] = 0;
        }

    }    // onInit()

    /**
     * SMARTS module onEnable() entry point.  Launch timer thread.
     */
    public void onEnable() {
        // A new thread is created on each enable.
        _alarmThread = new AlarmTimerThread(this, this);
        _alarmThread.start();
    }

    /**
     * Advance the given calendar time to the instance specified in the
     * configuration.
     */
    private void advance(Calendar proposed) {
        // Clear seconds so the alarm lands on the minute
        proposed.set(Calendar.SECOND, 0);

        // Keep advancing the proposed time until it falls on a configured day.
        // Times of day are tried on a copy so the proposed time is only changed once a match is found.
        Calendar copy = Calendar.getInstance();
        // The copy carries the candidate day. The proposed time changes only when an entry
        // strictly later than it is found, so the alarm that just fired is not repeated.
        copy.setTime(proposed.getTime());
        for (; ; ) {
            // If times of day were specified, find the copy day's HH:MM that is after the proposed time.  Otherwise, just use minutes increments.
            if (_todCount > 0) {
                boolean gottod = false;

                // find the next tick we schedule
                for (int t = 0; t < _todCount; ++t) {
                    if (_hoursOfDay[t] < 0) continue;

                    copy.set(Calendar.HOUR_OF_DAY, _hoursOfDay[t]);
                    copy.set(Calendar.MINUTE, _minutesOfDay[t]);
                    if (copy.getTime().after(proposed.getTime())) {
                        proposed.setTime(copy.getTime());
                        gottod = true;
                        break;
                    }
                }

                // If no HH:MM was found, move the copy to midnight of the next day and try again.
                if (gottod == false) {
                    // On a rejected day, the later entries of that day are tried first, since each
                    // matches and fails the same day test. Only then does the copy move to the
                    // next day's midnight.
                    copy.set(Calendar.HOUR_OF_DAY, 0);
                    copy.set(Calendar.MINUTE, 0);
                    copy.add(Calendar.DATE, 1);
                    continue;
                }
            } else if (_EveryXMinutes > 0) {
                // In interval mode, an excluded day is stepped through one interval at a time.
                proposed.add(Calendar.MINUTE, _EveryXMinutes);
            }

            // What day of week is indicated by the current time?
            int dow = 0;
            // This maps Calendar's 1-based SUNDAY..SATURDAY onto the 0..6 indexes of
            // _daysOfWeekUsed.
            switch (proposed.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dow = 0;
                    break;
                case Calendar.MONDAY:
                    dow = 1;
                    break;
                case Calendar.TUESDAY:
                    dow = 2;
                    break;
                case Calendar.WEDNESDAY:
                    dow = 3;
                    break;
                case Calendar.THURSDAY:
                    dow = 4;
                    break;
                case Calendar.FRIDAY:
                    dow = 5;
                    break;
                case Calendar.SATURDAY:
                    dow = 6;
                    break;
                default:
                    break;
            }

            // If the specified day of week is configured, then we're done
            if (_daysOfWeekUsed[dow] &&
                    _daysOfMonthUsed[proposed.get(Calendar.DAY_OF_MONTH) - 1]) break;
        }

        if (isDebugMask(1)) {
            UserMsg.debug(getName() + ": Next alarm at " + proposed.getTime());
        }
    }    // advance()

    /**
     * Smarts module onDisable() entry point.  Shutdown the timer thread.
     */
    public void onDisable() {
        // Shutdown the tick thread
        _alarmThread.shutdown();
    }

    /**
     * Smarts module onQuit() entry point.  Shutdown the timer thread.
     */
    public void onQuit() {
        // Shutdown the tick thread
        _alarmThread.shutdown();
    }

    /**
     * Incoming data is ignored by this module.
     */
    protected final void onArrival(String src, SMARTSData arrivingData) {
    }
    // onArrival()

    /**
     * Identify this module's "section" for the purpose of setting priority.
     */
    public String getCategory() {
        return "Timer";
    }    // getCategory()

    /**
     * Timer thread.
     */
    private static class AlarmTimerThread extends Thread {
        private volatile boolean _terminate;
        private EventAlarmClock _eventAlarm;
        private final EventAlarmClock clock;

        // public thread methods
        AlarmTimerThread(EventAlarmClock clock, EventAlarmClock _eventAlarm) {
            this.clock = clock;
            this._terminate = false;
            this._eventAlarm = _eventAlarm;
        }

        public void shutdown() {
            _terminate = true;
            interrupt();
        }    // shutdown()

        public void run() {
            Calendar now = null;

            // Wait shortly at the beginning before scheduling the first alarm
            Misc.sleep(10000);

            // Allow a 1 second lead so an alarm that wakes slightly early still fires
            final int leadSecs = 1;

            // Update alarmTime to the next event, sleep until it, then issue the broadcast
            while (_terminate == false && clock.alarmTime != null) {
                // Update and block until the next tick
                clock.advance(clock.alarmTime);
                now = Calendar.getInstance();
                long durationMS = clock.alarmTime.getTime().getTime() - now.getTime().getTime();
                if (durationMS > 0) Misc.sleep(durationMS);

                // Wake up. If it isn't time, keep waiting
                for (; ;) {
                    if (_terminate) return;
                    now = Calendar.getInstance();
                    // A wake up to one second early still fires. A wake earlier than that rechecks
                    // every 10 s, so the alarm can fire up to about ten seconds late.
                    if (now.getTime().getTime() + (1000 * (long) leadSecs) >= clock.alarmTime.getTime().getTime()) {
                        if (clock.isDebugMask(1)) {
                            UserMsg.debug(_eventAlarm.getName() + ": Alarm at " + now.getTime());
                        }

                        // issue the reason broadcast
                        String Reason = clock.getConfig().getValue("Reason", "");
                        // The Reason is split on whitespace. For example, "NOTIFY Checkin"
                        // broadcasts Argc 2, Argv0 NOTIFY, Argv1 Checkin. An empty Reason
                        // broadcasts nothing, but the alarm still advances.
                        StringTokenizer st = new StringTokenizer(Reason);
                        int argc = st.countTokens();
                        if (argc > 0) {
                            Parameters p = new Parameters();
                            p.setValue("Argc", "" + argc);
                            p.setValue("Argv0", st.nextToken());
                            for (int a = 1; a < argc; ++a) {
                                String tname = "Argv" + a;
                                p.setValue(tname, st.nextToken());
                            }
                            SMARTSModule.broadcast(p);
                        }
                        break;
                    } else {
                        Misc.sleep(10000);
                    }
                }
            }

        }    // run()
    }    // class AlarmTimerThread

}
