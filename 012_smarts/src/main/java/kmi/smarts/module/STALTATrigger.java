/*
 * Sets up an STA/LTA trigger and a two-level threshold alarm for one station, with limits given as
 * percents of full scale and converted to ADC counts. createTriggerImpl reads the settings, builds
 * both implementations and hands them to the base class. rereadDynamicParameters refreshes the
 * settings, publishes them under this module's name, and pushes the new limits into whichever
 * implementations already exist. onReconfiguration runs that refresh only when the configuration
 * has changed.
 */
package kmi.smarts.module;

import kmi.seismic.STALTATriggerImpl;
import kmi.seismic.ThresholdTriggerImpl;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.TriggerBase;

public class STALTATrigger extends TriggerBase
{

    /** STALTATriggerImpl object used to do STA/LTA detriggering. */
    private STALTATriggerImpl   _trigger      = null;
    /** ThresholdTriggerImpl to send alarms. */
    private ThresholdTriggerImpl _alarm        = null;
    /** Used for percents to ADC counts conversion. */
    private String      _uniqId = null;
    /** Sample rate passed on to the trigger implementation. */
    private int         _sampleRate;

    double triggerRatio;
    double detriggerPercent;
    double staLength;
    double ltaLength;
    double _postEventLength;

    /**
     * Alarm limits in percent of full scale; they are converted to counts per station each time
     * they are applied.
     */
    double      alarmPercent;
    double      alarmPercent2;

    protected void createTriggerImpl(String uniqStationName, int sampleRate)
    {
        // Settings must be read first because the constructor arguments below come from these
        // fields; on the first call _trigger and _alarm are still null, so the reread only loads
        // values.
        rereadDynamicParameters();
        // Station id and rate are kept so later rereads can recompute limits without this method's
        // arguments.
        _uniqId = uniqStationName;
        _sampleRate = sampleRate;

        // read post-event length from the SMARTS configuration
        _postEventLength = SMARTSModule.getSMARTSConfig().getDouble("PostEvent", 10);

        // The first argument is 100 percent of full scale in counts, the station's full range.
        _trigger = new STALTATriggerImpl(
        		SMARTSUtil.percentToADCCounts(100, uniqStationName),
                       sampleRate,
                       triggerRatio,
                       detriggerPercent,
                       staLength,
                       ltaLength,
                       _postEventLength);
        setTriggerImpl(_trigger);

        // The first limit is AlarmThreshold and the second AlarmThreshold2, each taken as a percent
        // of this station's full scale.
        _alarm = new ThresholdTriggerImpl(
                       SMARTSUtil.percentToADCCounts(alarmPercent, uniqStationName),
                       SMARTSUtil.percentToADCCounts(alarmPercent2, uniqStationName));
        setAlarmImpl(_alarm);
    }

    protected void rereadDynamicParameters()
    {
        triggerRatio = getConfig().getDouble("TriggerRatio", 4.0);
        detriggerPercent = getConfig().getDouble("DetriggerPercent", 40.0);
        staLength    = getConfig().getDouble("STALength", 1);
        ltaLength    = getConfig().getDouble("LTALength", 60);
        alarmPercent = getConfig().getDouble("AlarmThreshold", 1);
        // Defaults to the first threshold, so with only AlarmThreshold=5 both limits are 5
        // percent.
        alarmPercent2 = getConfig().getDouble("AlarmThreshold2", alarmPercent);

        // Keys are prefixed with the module name, for example "<name>.TriggerRatio".
        RuntimeParams.getParams().setValue(getName()+".TriggerRatio",         getConfig().getValue("TriggerRatio"));
        RuntimeParams.getParams().setValue(getName()+".DetriggerPercent",     getConfig().getValue("DetriggerPercent"));
        RuntimeParams.getParams().setValue(getName()+".STALength",            getConfig().getValue("STALength"));
        RuntimeParams.getParams().setValue(getName()+".LTALength",            getConfig().getValue("LTALength"));
        RuntimeParams.getParams().setValue(getName()+".AlarmThreshold",       getConfig().getValue("AlarmThreshold"));
        RuntimeParams.getParams().setValue(getName()+".AlarmThreshold2",      getConfig().getValue("AlarmThreshold2"));

        // _postEventLength is not reread here, so a PostEvent change reaches the trigger only
        // through createTriggerImpl.
        if (_trigger != null)
        {
            _trigger.updateTriggerLimits(SMARTSUtil.percentToADCCounts(100, _uniqId),
                                         _sampleRate,
                                         triggerRatio,
                                         detriggerPercent,
                                         staLength,
                                         ltaLength,
                                         _postEventLength);
        }

        if (_alarm != null)
        {
            _alarm.updateTriggerLimits(SMARTSUtil.percentToADCCounts(alarmPercent, _uniqId),
                                       SMARTSUtil.percentToADCCounts(alarmPercent2, _uniqId));
        }
    }

    protected void onReconfiguration()
    {
        if (isConfigChanged())
        {
            rereadDynamicParameters();
            // This module's limits are refreshed before the base class's own parameters.
            super.rereadDynamicTriggerBaseParameters();
        }
    }
}
