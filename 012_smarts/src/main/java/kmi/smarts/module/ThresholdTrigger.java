/*
 * Builds a threshold trigger and a separate alarm trigger from percentage settings, converted to
 * ADC counts for one channel id, and hands both to TriggerBase. On each reread the percentages are
 * reloaded and their raw config strings are copied to RuntimeParams under keys prefixed with the
 * module name. Any existing trigger objects then get the new limits in place.
 */
package kmi.smarts.module;

import kmi.seismic.ThresholdTriggerImpl;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.TriggerBase;

/**
 *
 * This class instantiates a Threshold Trigger.
 *
 **/
public class ThresholdTrigger extends TriggerBase {

	private ThresholdTriggerImpl _trigger = null;
	private ThresholdTriggerImpl _alarm = null;
	private String _uniqId = null;

	// threshold parameters -- as percentages:
	double triggerPercent;
	double detriggerPercent;
	double alarmPercent;
	double alarmPercent2;

	protected void createTriggerImpl(String uniqueId, int evtclassno) {
		// Parameters are read before _uniqId and the trigger objects are set, so on first creation
		// the update branches below are skipped and only the fields are filled.
		rereadDynamicParameters();
		_uniqId = uniqueId;
		_trigger = new ThresholdTriggerImpl( SMARTSUtil.percentToADCCounts( triggerPercent, uniqueId), SMARTSUtil.percentToADCCounts( detriggerPercent, uniqueId));
		setTriggerImpl( _trigger);
		// The alarm's detrigger level is AlarmThreshold2, which defaults to AlarmThreshold.
		_alarm = new ThresholdTriggerImpl( SMARTSUtil.percentToADCCounts( alarmPercent, uniqueId), SMARTSUtil.percentToADCCounts( alarmPercent2, uniqueId));
		setAlarmImpl( _alarm);
	}

	// This is called at creation-time and again each time the configuration changes.
	protected void rereadDynamicParameters()
	{
		// The defaults chain: trigger defaults to 1.0, detrigger and alarm fall back to the
		// trigger value, and alarm2 falls back to the alarm value.
		triggerPercent = getConfig().getDouble("TriggerThreshold", 1.0);
		detriggerPercent = getConfig().getDouble("DetriggerThreshold", triggerPercent);
		alarmPercent = getConfig().getDouble("AlarmThreshold", triggerPercent);
		alarmPercent2 = getConfig().getDouble("AlarmThreshold2", alarmPercent);

		// Save trigger & alarm limits to the runtime parameters.
		RuntimeParams.getParams().setValue(getName()+".TriggerThreshold",getConfig().getValue("TriggerThreshold"));
		RuntimeParams.getParams().setValue(getName()+".DetriggerThreshold",getConfig().getValue("DetriggerThreshold"));
		RuntimeParams.getParams().setValue(getName()+".AlarmThreshold",getConfig().getValue("AlarmThreshold"));
		RuntimeParams.getParams().setValue(getName()+".AlarmThreshold2",getConfig().getValue("AlarmThreshold2"));

		// Later rereads retune the existing triggers without recreating them, using the channel id
		// saved at creation.
		if (_trigger != null) {
			_trigger.updateTriggerLimits(SMARTSUtil.percentToADCCounts(triggerPercent, _uniqId),
				          				 SMARTSUtil.percentToADCCounts(detriggerPercent, _uniqId));
		}
		if (_alarm != null) {
			_alarm.updateTriggerLimits(SMARTSUtil.percentToADCCounts(alarmPercent, _uniqId),
	                  		  	                        SMARTSUtil.percentToADCCounts(alarmPercent2, _uniqId));
		}
	}
	// Rereads the parameters when the configuration has changed.
	protected void onReconfiguration() {
		if (isConfigChanged()) {
			rereadDynamicParameters();
			// The thresholds are reread before the base class's own dynamic parameters.
			super.rereadDynamicTriggerBaseParameters();
		}
	}
}
