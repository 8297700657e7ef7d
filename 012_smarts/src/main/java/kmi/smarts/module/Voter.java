package kmi.smarts.module;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Input Vote Summarizer.
 *
 * <p><img src="{@docRoot}/snapshots/kmi/smarts/module/votersnap.jpg"><br>
 * <i>Voter module runtime flags, parameters</i>
 *
 * This object observes a list of channels, which can have trigger flags
 * raised on them. The votes of channels
 * are summed and a flag raised if the required threshold is obtained.
 *
 * <strong>Periodic Behavior</strong>
 * This object runs on arrival events only.
 *
 * <strong>Runtime Parameters</strong>
 * <ul>
 * <li><strong>CH_NAME.TriggerVotes :</strong> how many votes to have this channel's
 * trigger signal represent. Default is 1.
 * <li><strong>CH_NAME.DetriggerVotes :</strong> how many votes to have this channel's
 * trigger signal represent. Default is 1. This parameter can be negative
 * to allow other channels' votes to balance out.
 * <li><strong>NetworkTriggerVotes :</strong> how many votes to have trigger signals
 * from a channel whose source device has detected a network-supplied trigger.
 * Default is 1.
 * <li><strong>VolterModule.TriggerWindowMS :</strong> interval over which
 * votes to maintain the trigger. This guard prevents premature reset.
 * Defaults to 1000.
 *
 * <li><strong>VolterModule.VotesToTrigger :</strong> votes needed to instigate
 * a trigger event. Defaults to 1.
 * <li><strong>VolterModule.VotesToDetrigger :</strong> votes needed to keep
 * the trigger active. Defaults to 1.
 * </ul>
 *
 * <strong>Requirement on Other Objects</strong>
 * <ul>
 * <li> The data source objects should set trigger flags appropriately.
 * </ul>
 *
 *
 *
 * <strong>Configuration Parameters</strong>
 * <ul>
 * <li><strong>TriggerWindowMS :</strong> interval over which
 * votes to maintain the trigger. This guard prevents premature reset.
 * Defaults to 1000.
 *
 * <li><strong>VotesToTrigger :</strong> votes needed to instigate
 * a trigger event. Defaults to 1.
 * <li><strong>VotesToDetrigger :</strong> votes needed to keep
 * the trigger active. Defaults to 1.
 * </ul>
 *
 * @see kmi.smarts.module.BL2MTrigAdapter
 * @see kmi.smarts.module.Internal10HzTrigger
 * @see kmi.smarts.module.SSASmartTrig
 * @see kmi.smarts.module.remreader.CTORemoteReader
 * @see kmi.smarts.module.ORSSmartTrigger
 * @see kmi.smarts.module.remreader.QDPReader
 */
public class Voter
extends SMARTSModule
{
    /**
     * True from a published trigger until the matching published detrigger. Only evaluationSweep
     * changes it.
     */
    private boolean _systemTriggered = false;
    private boolean _shutdownReq = false;
    private boolean _suspend = false;

    //--trigger state and timing--//
    private boolean _globalTrigger = false;
    /**
     * Width in ms of the "recently untriggered" window, measured back from _latestTime.
     */
    private int _triggerWindow = 0;
    /**
     * Supplies SPS, channel and digitizer for the detrigger object. A trigger can only start from
     * onArrival, so this is set before any detrigger.
     */
    private SMARTSData _latestArrival = null;
    private long _latestTime = 0;
    private long _triggerTime = 0;

    //--information about the input channels--//
    private Hashtable _chTriggers = new Hashtable();
    /**
     * 0 means no pending trigger. Otherwise it holds the start time of the flagged data, so a flag
     * on data whose start time is 0 cannot register.
     */
    private long _keyboardTrigger = 0;
    private long _networkTrigger = 0;

    //--other stuff--//
    private long _lastSysTriggeredTime = 0;
    /**
     * Reused for every SysTriggered broadcast.
     */
    private Parameters _bcParams = new Parameters();


    //--number of votes needed to trigger--//
    protected int _votesToTrigger = 0;
    //--number of votes needed to keep triggered--//
    protected int _votesToDetrigger = 0;


    /** Constructor. */
    protected void onCreate()
    throws SMARTSException
    {
        //--not user interface--//
        setReadyForShutdown();
        // Reading the vote thresholds here also publishes them as runtime parameters before any
        // data arrives.
        rereadDynamicParameters();
    }


    /** Extensible initialization. */
    protected void onInit()
    {
        synchronized(this) {
            //--clear the list of received channels--//
            _chTriggers.clear();
            // _systemTriggered is not reset here, so a trigger that is in progress is still ended
            // by a later sweep.
            _globalTrigger = false;
        }
    }


    /** Handle external events. */
    protected final void onArrival(final String src,
        final SMARTSData sd)
    {
        boolean bDebugLogging = isDebugMask(4);

        synchronized(this) {
            //--make note of the newest data object--//
            _latestArrival = sd;

            //--retain the new data object as the latest one for this channel--//
            String sChKey = sd.getUniqId();
            TrigInfo ti = (TrigInfo)_chTriggers.get(sChKey);
            SMARTSData sdPrev = null;
            if (ti != null) sdPrev = ti.sd();
            // Keyed by the object's unique id. Each new arrival replaces the entry and keeps the
            // previous object as prev, so the sweep can see a triggered-to-untriggered change.
            _chTriggers.put(sChKey, new TrigInfo(sd, sdPrev));
            if (bDebugLogging) {
                UserMsg.debug(getName() + " T-inputs: "
                    + sChKey
                    + " " + sd.getStartTime()
                    + " " + SDManipulator.isTriggered(sd)
                    + " " + SDManipulator.isNwTriggered(sd)
                    + " " + SDManipulator.isKbTriggered(sd)
                );
            }

            //--note the latest received time--//
            if (sd.getStartTime() > _latestTime) {
                // Only moves forward, so older data arriving out of order does not shrink the vote
                // window.
                _latestTime = sd.getStartTime();
            }

            //--note keyboard and network trigger flags--//
            if (!_suspend) {
                // While suspended, keyboard and network flags are ignored instead of being held
                // for later.
                if (SDManipulator.isKbTriggered(sd)) _keyboardTrigger = sd.getStartTime();
                if (SDManipulator.isNwTriggered(sd)) _networkTrigger = sd.getStartTime();
            }

            //--look for changes in the trigger condition--//
            evaluationSweep();

            //--broadcast changes in the trigger condition--//
            //--attempt to send this as early as is sensible--//
            if (_systemTriggered) {
                long lNominalTime = sd.getNominalStartTime();
                // Sent once per nominal start time. Further arrivals with the same nominal time do
                // not broadcast again.
                if (lNominalTime != _lastSysTriggeredTime) {
                    _lastSysTriggeredTime = lNominalTime;
                    _bcParams.setValue("Argc", "2");
                    _bcParams.setValue("Argv0", "SysTriggered");
                    _bcParams.setValue("Argv1", "" + lNominalTime);
                    broadcast(_bcParams);
                }
            }
        }
    }


    /** Handle notifications from other objects, should they choose to
        broadcast some. */
    protected void onBroadcast(Parameters params)
    {
        String sCmd = params.getValue("Argv0", "");

        //--handle operator input and other events--//
        if (sCmd.equalsIgnoreCase("TRSUSPEND")) {
            suspend();
            return;
        }

        if (sCmd.equalsIgnoreCase("TRRESUME")) {
            resume();
            return;
        }

        if (sCmd.equalsIgnoreCase("NOTIFY")) {
            //--indicate whether the trigger window is open--//
            if (params.getValue("Argv1", "none").equalsIgnoreCase("EVENTSTART")) {
                // Inside an event window, continueTrigger decides whether the trigger holds.
                // Outside one, VotesToTrigger decides whether a trigger starts.
                _globalTrigger = true;
            }
            if (params.getValue("Argv1", "none").equalsIgnoreCase("EVENTEND")) {
                _globalTrigger = false;
                // Ending the event also drops any keyboard or network trigger still pending.
                _keyboardTrigger = 0;
                _networkTrigger = 0;
            }
        }
    }


    /** Suspend trigger functions. */
    private void suspend()
    {
        // Set before the sweep, so that sweep can only detrigger.
        _suspend = true;

        //--suspend keyboard trigger--//
        Parameters params = new Parameters();
        params.setValue("Argc", "2");
        params.setValue("Argv0", "KBTRI");
        params.setValue("Argv1", "0");
        broadcast(params);

        //--cancel this event--//
        evaluationSweep();

        //--disable all of the trigger tokens--//
        setTriggerStatus(false);
    }


    /** Resume triggering. */
    private void resume()
    {
        _suspend = false;
        setTriggerStatus(true);
    }


    /** Find all of the possible trigger contexts and set their status. */
    private void setTriggerStatus(boolean bIsActive)
    {
        //--scan all the trigger tokens--//
        String sVal1 = "0x00";
        // Scans dig1, dig2 and so on, stopping at the first digitizer with no $sta$.Name entry.
        // For example, if dig3 is missing, only dig1 and dig2 are updated, even when dig4 exists.
        if (bIsActive) sVal1 = "0x01";
        int iDeviceNum = 1;
        String sDigitizerId;
        for(;;) {
            sDigitizerId = "dig" + iDeviceNum;
            String sVal = RuntimeParams.getParams().getValue(
                ParamsList.tokenize("$sta$.Name", "sta", sDigitizerId));
            if (sVal != null) {
                //--we've got an identified tag (and its digitizer dto.Name)--//
                sVal = "$sta$.LocalTriggerStatus";
                sVal = ParamsList.tokenize(sVal, "sta", sDigitizerId);
                RuntimeParams.getParams().setValue(sVal, sVal1);
            }
            else {
                //--nothing found with that name--//
                break;
            }
            iDeviceNum++;
        }
    }


    /** Update memory with all reconfigurable items. */
    protected void rereadDynamicParameters()
    {
        //--number of votes needed to instigate a trigger--//
        _triggerWindow = getConfig().getInt("TriggerWindowMS", 1000);
        _votesToTrigger = getConfig().getInt("VotesToTrigger", 1);
        _votesToDetrigger = getConfig().getInt("VotesToDetrigger", 1);

        //--psuedo-runtime parameters--//
        RuntimeParams.setParam(getName() + ".VotesToTrigger",
            "" + _votesToTrigger);
        RuntimeParams.setParam(getName() + ".VotesToDetrigger",
            "" + _votesToDetrigger);
        RuntimeParams.setParam(getName() + ".TriggerWindowMS",
            "" + _triggerWindow);
    }


    /** Handle a change in state of the host. Only updates are
        configuration items. */
    protected void onReconfiguration()
    {
        if (isConfigChanged()) {
            rereadDynamicParameters();
        }
    }


    /**
     * Observe all changes in trigger flags, and maintain the
     * vote tally. Sets or resets the trigger flag as needed. If a change
     * has been detected, publishes a data object with the new state.
     * <p>If a keyboard trigger is received, that time is declared the
     * event start time and channel votes are not tallied.
     * <p>If suspended, no trigger is started.
     * <p>If the sum of votes is below the detrigger threshold, a detrigger
     * occurs, otherwise if is below the trigger threshold, no action is
     * taken.
     */
    private void evaluationSweep()
    {
        // Example: with _latestTime at 10,000 ms and a 1000 ms window, untriggered channels whose
        // latest data starts at 9,000 or later count as recently untriggered.
        long lRecentThreshold = _latestTime - _triggerWindow;
        int iTriggerVotes = 0;
        int iDetriggerVotes = 0;
        int iTotalDetriggerVotes = 0;
        int iVoteSum = 0;
        boolean bDebugging = isDebugMask(1);
        boolean bVerbose = isDebugMask(2);
        boolean bDebugVotes = isDebugMask(4);
        String sContributors = "";
        long lDataTime = 0;
        boolean bCheckTriggers = false;

        //--examine all channels, except when the system is manually triggered--//
        if (_keyboardTrigger == 0) {
            Parameters params = RuntimeParams.getParams();
            int iChVotes;
            Enumeration en = _chTriggers.elements();
            TrigInfo ti;
            SMARTSData sd;
            String sChName;
            while (en.hasMoreElements()) {
                //--pull out both latest and previous objects--//
                ti = (TrigInfo)en.nextElement();
                sd = ti.sd();

                //--channel key for the vote lookups--//
                sChName = sd.getUniqId();

                //--channel changed state--//
                if (SDManipulator.isTriggered(sd)) {
                    //--look for the channel to contribute a vote--//
                    iChVotes = params.getInt(sChName + ".TriggerVotes", 1);
                    iTriggerVotes += iChVotes;

                    //--save the channel name in the contributor list--//
                    sContributors += sChName + "~";
                    if (sd.getStartTime() > lDataTime) {
                        lDataTime = sd.getStartTime();
                    }
                }

                //--channel is untriggered--//
                else {
                    //--only tally the entire set of detrigger votes to be sure that we catch
                    //--the full consensus detrigger requirement for the full data file
                    //--and record the memory of recent trigger contributions
                    iChVotes = params.getInt(sChName + ".DetriggerVotes", 1);
                    // Summed over every untriggered channel, recent or not. The default
                    // continueTrigger ignores this total.
                    iTotalDetriggerVotes += iChVotes;

                    //--look too at a possible previous state--//
                    SMARTSData sdPrev = ti.prev();
                    // Counts only channels whose previous object was triggered and whose current
                    // one is untriggered and inside the window.
                    if (sdPrev != null && SDManipulator.isTriggered(sdPrev)
                        && sd.getStartTime() >= lRecentThreshold) {
                        //--this channel is recently untriggered, count the family vote--//
                        iDetriggerVotes += iChVotes;
                        //--detriggering channels contribute to the event summary--//
                        sContributors += sChName + "~";
                    }
                }

                //--possibly save network trigger status--//
                if (SDManipulator.isNwTriggered(sd)) {
                    if (sd.getStartTime() > lDataTime) {
                        lDataTime = sd.getStartTime();
                    }
                    bCheckTriggers = true;
                }
            }

            //--vote on remote trigger status--//
            if (bCheckTriggers) {
                // Added once per sweep, however many channels carry the network flag.
                iTriggerVotes += params.getInt("NetworkTriggerVotes", 1);
            }

            //--null channel detrigger votes until there's an overarching network or SD trigger--//
            iVoteSum = iTriggerVotes;
            if (iTriggerVotes > 0) {
                iVoteSum += iDetriggerVotes;
            }
        }

        //--trigger if votes are enough to trigger, or if
        //--keyboard forces the trigger on--//
        if (!_suspend && ((_globalTrigger
                        && continueTrigger(iVoteSum, iTotalDetriggerVotes, bCheckTriggers)) 
                    || (!_globalTrigger
                        && iVoteSum >= _votesToTrigger)
                    || _keyboardTrigger != 0)) {
            //--debugging--//
            if (bDebugVotes) {
                UserMsg.debug(getName() + " reasons: "
                    + _systemTriggered + " "
                    + continueTrigger(iVoteSum, iTotalDetriggerVotes, bCheckTriggers)
                    + " ("
                    + iVoteSum + ","
                    + iTotalDetriggerVotes + ","
                    + bCheckTriggers
                    + ") "
                    + iVoteSum + " "
                    + _votesToTrigger + " " + _keyboardTrigger);
                UserMsg.debug(getName() + " votesum reasons: "
                    + iVoteSum + " "
                    + iTriggerVotes + " "
                    + iTotalDetriggerVotes + " "
                    + iDetriggerVotes + " "
                    + bCheckTriggers);
            }

            // Reached when not suspended and either continueTrigger holds inside an event, the sum
            // reaches VotesToTrigger outside one, or a keyboard trigger is pending.
            boolean bKbTriggered = false;
            boolean bNwTriggered = false;
            // The keyboard time replaces the data time. Both pending flags are cleared even when
            // the shutdown or buffer checks below then return without triggering.
            if (_keyboardTrigger != 0) {
                lDataTime = _keyboardTrigger;
                bKbTriggered = true;
                _keyboardTrigger = 0;
            }
            if (_networkTrigger != 0) {
                bNwTriggered = true;
                _networkTrigger = 0;
            }

            //--send new object if this is a distinct change--//
            if (!_systemTriggered) {
                //--but not when the user is trying to quit--//
                if (isShutdownPending()
                    //--or the system is trying to gracefully shutdown--//
                    || PowerCycleMgr.isPowerCycledShutdown()
                    //--or the system buffers have not filled up--//
                    || !DataIntegrator.isPreEventBufferReady()) return;

                //--go into a triggered state--//

                //--set all triggered flags as needed--//
                _systemTriggered = true;
                // The trigger object carries no samples. Its time is the keyboard time or the
                // newest start time among triggered or network-flagged channels.
                SMARTSData sd = new SMARTSData(null, lDataTime, 0, 0, "");
                sd.getParams().setValue("Current.Voter", getName());
                sd.getParams().setValue(getName() + ".Contributors",
                    sContributors);
                SDManipulator.setTriggered(sd, true);
                SDManipulator.setKbTriggered(sd, bKbTriggered);
                // Network-flagged if a pending network trigger or any channel flag was seen.
                SDManipulator.setNwTriggered(sd, bNwTriggered || bCheckTriggers);
                // Kept to report the event's duration at detrigger.
                _triggerTime = lDataTime;

                //--debugging--//
                if (bDebugging) {
                    UserMsg.debug(getName() + " triggered dataT=" + lDataTime
                        + " Contributors: " + sContributors
                        + " rtc=" + System.currentTimeMillis());
                }
                if (bVerbose ||
                        bKbTriggered) {
                    //--show human-readable time as well--//
                    String sPrefix = getName() + ": ";
                    if (bKbTriggered) {
                        sPrefix = sPrefix + "Keyboard ";
                    }
                    else {
                        sPrefix = sPrefix + "System ";
                    }
                    sPrefix = sPrefix + "triggered at data stream time: "
                        + formatTimeString(lDataTime);
                    UserMsg.info(sPrefix);
                }

                //--transmit new trigger state--//
                publishOutput(sd);
            }
        }

        //--detrigger if there ain't majority triggering--//
        else {
            //--go into a detriggered state--//
            if (_systemTriggered) {
                //--set all detriggered flags as needed--//
                _systemTriggered = false;
                // Stamped with the newest data time and described by the most recent arrival,
                // whichever channel that was.
                SMARTSData sd = new SMARTSData(null, _latestTime,
                    _latestArrival.getSPS(),
                    _latestArrival.getChNumber(),
                    _latestArrival.getDigitizerId());
                SDManipulator.setTriggered(sd, false);

                //--debugging--//
                if (bDebugging) {
                    UserMsg.debug(getName() + " detriggered dataT=" + _latestTime
                        + " rtc=" + System.currentTimeMillis());
                }
                if (bVerbose) {
                    UserMsg.info(getName() + ": System detriggered at data stream time: "
                        + formatTimeString(_latestTime)
                        + ", duration: " + (_latestTime - _triggerTime) + "ms");
                }
                _triggerTime = 0;

                //--transmit detrigger--//
                publishOutput(sd);
            }
        }
    }


    /**
     * Returns whether the current state of trigger votes is
     * adequate to continue a detection. This method is invoked
     * once the current tallying cycle has concluded.
     *
     * <p>The default implementation returns true if the vote sum
     * is greater than or equal to the detrigger threshold.
     *
     * @param iVotes number of votes observed during this tabulation
     * @param iDetriggerVotes number of votes observed locally in favor of detrigging
     * @param bNwTriggered if true, this detect cycle includes a network trigger
     * @return true if the trigger should be held or not started, and
     * false if a detrigger should occur or not be started
     */
    protected boolean continueTrigger(int iVotes, int iDetriggerVotes, boolean bNwTriggered)
    {
        // With the default VotesToDetrigger of 1, a single vote keeps an active trigger alive.
        // Subclasses may replace this rule.
        if (iVotes >= _votesToDetrigger) return(true);
        return(false);
    }


    /** Format a timestamp as a human-readable string.
      @param lTimestampEpochMS time value in milliseconds since the epoch
      @return date description, with timezone
     */
    protected String formatTimeString(long lTimestampEpochMS) 
    {
        //--create a formatter based on the event's time, forced to GMT--//
        java.text.DateFormat dfmt =
            new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        // Time is always rendered in GMT. The dig1 LocalGPSTZString only replaces the suffix label
        // and does not shift the time. Example: 0 gives "1970/01/01 00:00:00.000 GMT".
        dfmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));

        //--and inject a human-readable timestamp string--//
        //--get the description string of the first digitizer to show--//
        String sGPSZone = "GMT";
        String sVal = RuntimeParams.getParams().getValue(
            ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"));
        if (sVal != null) sGPSZone = sVal;

        return(dfmt.format(new Date(lTimestampEpochMS)) + " " + sGPSZone);
    }

    public String getCategory() {
        return("Voter");
    }

    /**
     * A new pair replaces the old one on each arrival, so prev is always the arrival just before
     * sd for the same key, or null for the first.
     */
    private class TrigInfo {
        protected SMARTSData _sd;
        protected SMARTSData _prev;


        /** Constructor.
          @param sd latest received data object
          @param prev possible previous data object
        */
        TrigInfo(SMARTSData sd, SMARTSData prev)
        {
            _sd = sd;
            _prev = prev;
        }


        /** Getter. */
        SMARTSData sd() { return(_sd); }


        /** Getter. */
        SMARTSData prev() { return(_prev); }

    }

}
