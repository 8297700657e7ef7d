package kmi.smarts.module;

import java.util.Enumeration;
import java.util.Hashtable;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Raises a system trigger when enough votes agree at one of three drift levels. The votes come
 * from broken-stream edges, drift threshold crossings and keyboard requests. When every level
 * clears, it publishes a detrigger.
 */
public class OASISDriftTrigger extends SMARTSModule
{
	private class TriggerDetails
	{
		boolean triggered;
		long time;
		String key;
		int type;
	}

	private class DigitizerDetails
	{
		int		firstDriftChannel;
		int		nPhysicalChannels;
		int		nDigitizerChannels;
		double	interStoryOffset[];
		double	cmScaleFactor[];
		int		driftThreshold[][];
	}

	int			_triggerWindow = 1000;
	double		_driftLevel[];
	int			_driftVotes[];
	Hashtable	_triggers[];
	Hashtable	_digitizerDetails;
	/**
	 * Bit n set means level n is currently triggered.
	 */
	int			_triggerMask = 0;
	long		_keyboardTrigger = 0;
	long		_triggerTime = 0;
	long		_latestTime = 0;
	int			_kbTriggerSecs = 0;
	boolean		_kbTriggerSetTimes = false;
	long		_kbTriggerEndTime = 0;
	int			_maxAccelVotes = 0;
	int			_triggerHoldOff = 90;
	/**
	 * Integer.MAX_VALUE means the hold-off count has not been computed yet. onArrival replaces it
	 * on the first packet.
	 */
	int			_triggerCountDown = Integer.MAX_VALUE;

	protected void onCreate() throws SMARTSException
	{
		super.onCreate();

		_driftLevel = new double[3];
		_driftVotes = new int[3];
		_triggers = new Hashtable[3];

		_digitizerDetails = new Hashtable();

		_triggerMask = 0;
		rereadDynamicParameters();

		setReadyForShutdown();
	} // End of onCreate()

	protected void rereadDynamicParameters()
	{
		_triggerWindow = getConfig().getInt("TriggerWindowMS", 1000);
		_triggerHoldOff = getConfig().getInt("TriggerHoldOff", 90);
		_triggerCountDown = Integer.MAX_VALUE;

		// Levels are configured in percent and stored as fractions, e.g. 0.5 becomes 0.005. A
		// level of 0 disables that level, because no trigger table is created for it.
		_driftLevel[0] = getConfig().getDouble("DriftLevel1", 0.) / 100.;
		_driftVotes[0] = getConfig().getInt("DriftsVotes1", 1);
		_driftLevel[1] = getConfig().getDouble("DriftLevel2", 0.) / 100.;
		_driftVotes[1] = getConfig().getInt("DriftsVotes2", 1);
		_driftLevel[2] = getConfig().getDouble("DriftLevel3", 0.) / 100.;
		_driftVotes[2] = getConfig().getInt("DriftsVotes3", 1);
		_maxAccelVotes = getConfig().getInt("MaxAccelVotes", 0);

		RuntimeParams.setParam("KeyboardTrigger.Votes", "" + _driftVotes[0]);

		// Sort the levels and votes into ascending order.
		boolean sorted = false;
		// This bubble sort restarts after every swap. Each vote count moves with its level, so
		// index 0 ends up as the lowest level.
		while (sorted == false)
		{
			sorted = true;
			for (int ix = 0; ix < 2; ix++) { if (_driftLevel[ix] > _driftLevel[ix + 1]) { final double d = _driftLevel[ix]; final int iVal = _driftVotes[ix]; _driftLevel[ix] = _driftLevel[ix + 1]; _driftVotes[ix] = _driftVotes[ix + 1]; _driftLevel[ix + 1] = d; _driftVotes[ix + 1] = iVal; sorted = false; break; } }
		}

		// Create the trigger level hashes
		for (int ix = 0; ix < 3; ix++) { if (_driftLevel[ix] > 0.) { _triggers[ix] = new Hashtable(); } }
		RuntimeParams.setParam("KeyboardTrigger.TriggerVotes", "" + _driftVotes[keyboardLevel()]);
		_digitizerDetails.clear();
	} // End of rereadDynamicParameters()

	protected void onArrival(String src, SMARTSData sd)
	{
		// We are going to trigger on all explicit keywords and the drift data
		int[] triggerData;
		DigitizerDetails digDetails;

		// The hold-off counts packets across all live channels, e.g. 90 x 4 channels = 360
		// arrivals skipped before any triggering.
		if (_triggerCountDown == Integer.MAX_VALUE)
			_triggerCountDown = _triggerHoldOff * getLiveChannels();

		String digitizerId = sd.getDigitizerId();
		String k = sd.getUniqId();
		int chNum = sd.getChNumber();

		// Initialize the digitizer details
		digDetails = (DigitizerDetails)_digitizerDetails.get(digitizerId);
		// Details are cached only when the digitizer has drift channels. The default first channel
		// of 32000 means none, so the details are rebuilt on every arrival and their arrays stay
		// null.
		if (digDetails == null)
		{
			digDetails = new DigitizerDetails();
			digDetails.firstDriftChannel =
				RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.FirstDriftChannel", "sta", digitizerId), 32000);
			digDetails.nPhysicalChannels =
				RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.NPhysicalChannels", "sta", digitizerId), 0);
			digDetails.nDigitizerChannels =
				RuntimeParams.getParams().getInt(digitizerId + "." + "NDigitizerChannels", 1);
			if (digDetails.firstDriftChannel <= digDetails.nDigitizerChannels)
			{
				// Arrays are sized one larger so they can be indexed directly by channel number.
				digDetails.cmScaleFactor = new double[digDetails.nDigitizerChannels + 1];
				digDetails.interStoryOffset = new double[digDetails.nDigitizerChannels + 1];
				digDetails.driftThreshold = new int[digDetails.nDigitizerChannels + 1][3];

				for (int ix = digDetails.firstDriftChannel; ix <= digDetails.nDigitizerChannels; ix++) {
					// Physical units per ADC count. If FullScale is missing the result is 0; if a
					// divisor is missing it is infinite.
					double v1 =
						RuntimeParams.getParams().getDouble(
							ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", digitizerId), "ch", ix + ""), 0.) / //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						RuntimeParams.getParams().getDouble(
							ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", digitizerId), "ch", ix + ""), 0.) / //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						RuntimeParams.getParams().getDouble(
							ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", digitizerId), "ch", ix + ""), 0.); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					double t = 1. / sd.getSPS();
					// Standard gravity in cm/s^2
					digDetails.cmScaleFactor[ix] = v1 * 980.665;
					digDetails.interStoryOffset[ix] =
						RuntimeParams.getParams().getDouble(
							ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.InterStoryOffset", "sta", digitizerId), "ch", ix + ""), 0.); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					// If AltDriftLevel1 exists, all three levels for this channel come from the
					// AltDriftLevel keys instead of the global levels. A missing key leaves that
					// threshold at 0.
					String levelOverride =
						RuntimeParams.getParams().getValue(
							ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.AltDriftLevel1", "sta", digitizerId), "ch", ix + "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					for (int iy = 0; iy < 3; iy++) {
						if (levelOverride == null)
						{
							if (_driftLevel[iy] > 0.)
							{ // The former trigger levels are measured in drift percent. Convert this
							  // to a critical excursion value in ADC counts.
								digDetails.driftThreshold[ix][iy] =
									(int)(_driftLevel[iy] * digDetails.interStoryOffset[ix] / digDetails.cmScaleFactor[ix]);
							};
						}
						else
						{
							double levelTemp =
								RuntimeParams.getParams().getDouble(
									ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.AltDriftLevel" + (iy + 1), "sta", digitizerId), "ch", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
										ix + ""), 0.); //$NON-NLS-1$
							if (levelTemp > 0.)
							{ // The former trigger levels are measured in drift percent. Convert this
							  // to a critical excursion value in ADC counts.
								digDetails.driftThreshold[ix][iy] =
									(int)(levelTemp * digDetails.interStoryOffset[ix] / digDetails.cmScaleFactor[ix]);
							};
						}
					} // end for
				} // end for
				_digitizerDetails.put(digitizerId, digDetails);
			}; // end if
		}; // end if (digDetails ==
		   // null)

		// Skip any triggering until we get past the initial startup anomolies.
		if (_triggerCountDown > 0)
			_triggerCountDown--;
		else if (digDetails != null)
		{
			// Look for broken sample streams
			if (chNum <= digDetails.nPhysicalChannels && sd.getNSamples() != 0)
			{

				// Trigger on changes in the broken state
				triggerData = new int[1];
				// A one-sample carrier holding this packet's time and channel. Sweeps built from
				// it use the packet start time.
				SMARTSData tSD = new SMARTSData(triggerData, sd.getStartTime(), sd.getSPS(), sd.getChNumber(), sd.getDigitizerId());

				// Trigger on broken sample streams
				if (_maxAccelVotes > 0)
				{

					// Broken-stream votes are type 0 and count toward the capped acceleration
					// votes. A sweep runs only when the broken state changes.
					for (int ix = 0; ix < 3; ix++) {
						if (_triggers[ix] != null)
						{
							boolean broken = false;
							TriggerDetails td = (TriggerDetails)_triggers[ix].get(k);
							if (td != null)
								broken = td.triggered;
							if (SDManipulator.isTriggered(sd))
							{
								if (broken == false)
									evaluationSweep(tSD, k, 0, ix, ix, 0, true);
							}
							else if (broken == true) evaluationSweep(tSD, k, 0, ix, ix, 0, false);
						};
					}
				}

				// Trigger on aging keyboard triggers
				if (_kbTriggerSetTimes)
				{
					// The keyboard window is measured in data-stream time from the first packet
					// after the request, e.g. 10 s gives start + 10000 ms.
					_kbTriggerEndTime = tSD.getNominalStartTime() + _kbTriggerSecs * 1000;
					_kbTriggerSetTimes = false;
				}
				if (_kbTriggerEndTime != 0)
				{
					boolean triggered = false;
					k = "KeyboardTrigger"; //$NON-NLS-1$
					int kbLevel = keyboardLevel();
					TriggerDetails td = (TriggerDetails)_triggers[kbLevel].get(k);
					if (td != null)
						triggered = td.triggered;

					if (_kbTriggerEndTime >= tSD.getNominalStartTime())
					{
						if (triggered == false) // Just make sure we don't call evaluationSweep
												// too many times
						{
							_keyboardTrigger = tSD.getNominalStartTime();
							// Type -1 with trigIx -1 marks a keyboard trigger. _keyboardTrigger
							// makes the sweep skip the vote tally, and no OASIS broadcast is sent.
							evaluationSweep(tSD, k, -1, kbLevel, -1, 0, true);
						}
					}
					else
					{
						if (triggered == true) evaluationSweep(tSD, k, -1, kbLevel, -1, 0, false);
						_kbTriggerEndTime = 0;
					}
				}
			};

			// Compare samples against drift thresholds
			if (chNum >= digDetails.firstDriftChannel && digDetails.interStoryOffset[chNum] > 0)
			{

				final int samples[] = sd.getSamples();

				for (int ix = 0; ix < 3; ix++) {
					if (_triggers[ix] != null)
					{
						boolean broken = false;
						TriggerDetails td = (TriggerDetails)_triggers[ix].get(k);
						if (td != null)
							broken = td.triggered;
						// Edge detection runs per sample. Each crossing produces one sweep, timed
						// at that sample's index.
						for (int iy = 0; iy < sd.getNSamples(); iy++) {
							if (Math.abs(samples[iy]) > digDetails.driftThreshold[chNum][ix])
							{
								if (broken == false)
								{
									evaluationSweep(sd, k, 3, ix, ix, iy, true);
									broken = true;
								}
							}
							else if (broken == true) // Trigger off when we go back to normal
							{
								evaluationSweep(sd, k, 3, ix, ix, iy, false);
								broken = false;
							};
						}
					};
				}
				// Trigger on aging keyboard triggers
				if (_kbTriggerSetTimes)
				{
					_kbTriggerEndTime = sd.getNominalStartTime() + _kbTriggerSecs * 1000;
					_kbTriggerSetTimes = false;
				}
				if (_kbTriggerEndTime != 0)
				{
					boolean triggered = false;
					k = "KeyboardTrigger"; //$NON-NLS-1$
					int kbLevel = keyboardLevel();
					TriggerDetails td = (TriggerDetails)_triggers[kbLevel].get(k);
					if (td != null)
						triggered = td.triggered;

					if (_kbTriggerEndTime >= sd.getNominalStartTime())
					{
						if (triggered == false) // Just make sure we don't call evaluationSweep
												// too many times
						{
							_keyboardTrigger = sd.getNominalStartTime();
							evaluationSweep(sd, k, -1, kbLevel, -1, 0, true);
						}
					}
					else
					{
						if (triggered == true) evaluationSweep(sd, k, -1, kbLevel, -1, 0, false);
						_kbTriggerEndTime = 0;
					}
				}
			}
		};
	} // end of onArrival()

	/**
	 * Records one trigger state change for key k at one level, re-tallies that level, then raises
	 * or clears the trigger. trigType 0 means broken stream, 3 means drift, and -1 means keyboard.
	 */
	protected void evaluationSweep(SMARTSData sd, String k, int trigType, int level, int trigIx, int tIx, boolean trig)
	{
		// Check whether the user has set any dynamic params
		if (isConfigChanged()) rereadDynamicParameters();

		// log the detail
		TriggerDetails td = new TriggerDetails();
		td.time = sd.getSampleTime(tIx);
		td.key = k;
		td.type = trigType;
		td.triggered = trig;
		// Only the latest state per key is kept at each level.
		_triggers[level].put(k, td);
		if (td.time > _latestTime) _latestTime = td.time;
		// Detrigger entries vote only within the window, e.g. latest 10000 ms with a 1000 ms
		// window counts those at 9000 ms or later. Triggered entries vote regardless of age.
		long otlimit = _latestTime - _triggerWindow;

		// Tally the votes
		int tu0 = 0;
		int td0 = 0;
		int tuN = 0;
		int tdN = 0;
		int votesFor = 0;
		String contributors = ""; //$NON-NLS-1$
		long lastContributor = 0;
		if (_keyboardTrigger == 0)
		{
			Parameters p = RuntimeParams.getParams();
			for (Enumeration e = _triggers[level].elements(); e.hasMoreElements();)
			{
				TriggerDetails oldTrig = (TriggerDetails)e.nextElement();
				String key = oldTrig.key;
				if (oldTrig.triggered)
				{ // Tally the triggering votes
					if (oldTrig.type == 0)
						tu0 += p.getInt(key + ".TriggerVotes", 1); //$NON-NLS-1$
					else
						tuN += p.getInt(key + ".TriggerVotes", 1); //$NON-NLS-1$
					contributors = contributors + key + "~"; //$NON-NLS-1$
					if (oldTrig.time > lastContributor) lastContributor = oldTrig.time;
				}
				else
				{ // Tally the de-triggering votes
					if (oldTrig.time >= otlimit)
					{
						if (oldTrig.type == 0)
							td0 += p.getInt(key + ".DetriggerVotes", 1); //$NON-NLS-1$
						else
							tdN += p.getInt(key + ".DetriggerVotes", 1); //$NON-NLS-1$
						contributors = contributors + key + "~"; //$NON-NLS-1$
					}
				};
			} // end for

			// Apply the vote acceleration factor
			int m0 = Math.min(tu0, _maxAccelVotes);
			int m1 = Math.min(td0, _maxAccelVotes);
			if (m0 + m1 > _maxAccelVotes) m1 = _maxAccelVotes - m0;
			int mN = tuN;
			int mzN = m0;
			int mdN = tdN;
			int mdz0 = m1;
			int votesAgainst = mdN + mdz0;
			votesFor = mN + mzN;
			// Recent detrigger votes are added to the total only when at least one triggered vote
			// exists.
			if (mN + mzN > 0) votesFor += votesAgainst;
		}; // end if (_keyboardTrigger ==
		   // 0)

		// Now decide if we are still triggered
		if (votesFor < _driftVotes[level] && _keyboardTrigger == 0)
		{
			// Only this level's bit is cleared. The detrigger is published only once no level
			// remains set.
			if (_triggerMask != 0)
			{
				clearTriggered(level);
				if (_triggerMask == 0)
				{
					SMARTSData trigger = new SMARTSData(null, _latestTime, sd.getSPS(), sd.getChNumber(), sd.getDigitizerId());
					SDManipulator.setTriggered(trigger, false);
					UserMsg.info(
						getName() + ": System detriggered at data stream time: " + new GMTCalendar(_latestTime).toString() + //$NON-NLS-1$
							", duration: " + (_latestTime - _triggerTime) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
					_triggerTime = 0;
					publishOutput(trigger);
				}
			}
			return;
		};

		// Criteria for trigger match
		boolean kbTrig = false;
		// Keyboard triggers bypass the vote threshold and are dated at the keyboard time.
		// Resetting the flag makes the next sweep tally normally.
		if (_keyboardTrigger != 0)
		{
			lastContributor = _keyboardTrigger;
			kbTrig = true;
			_keyboardTrigger = 0;
		}

		// See if we are already triggered. If we are and we are already at that level or higher,
		// then ignore the condition. If we are already triggered, but we need to elevate the stage,
		// then issue the new trigger.
		if (highestTrigger() < level && isShutdownPending() == false && PowerCycleMgr.isPowerCycledShutdown() == false
			&& DataIntegrator.isPreEventBufferReady() == true)
		{
			// Build the trigger dataset
			setTriggered(level);
			// A trigger is issued only when it raises the highest active level, and not during
			// shutdown, power-cycle shutdown, or before the pre-event buffer is ready.
			SMARTSData trigger = new SMARTSData(null, lastContributor, 0, 0, ""); //$NON-NLS-1$
			// Collect additional trigger details
			trigger.getParams().setValue("Current.Voter", getName()); //$NON-NLS-1$
			trigger.getParams().setValue(getName() + ".Contributors", contributors); //$NON-NLS-1$
			SDManipulator.setTriggered(trigger, true);
			SDManipulator.setKbTriggered(trigger, kbTrig);
			SDManipulator.setNwTriggered(trigger, false);
			// Publish the new trigger
			if (trigIx >= 0)
			{
				// Broadcast only for data-driven triggers. Argv2 is the 1-based level.
				Parameters temp = new Parameters();
				temp.setValue("Argc", "4"); //$NON-NLS-1$ //$NON-NLS-2$
				temp.setValue("Argv0", "OASIS"); //$NON-NLS-1$ //$NON-NLS-2$
				temp.setValue("Argv1", "Trigger"); //$NON-NLS-1$ //$NON-NLS-2$
				temp.setValue("Argv2", (trigIx + 1) + ""); //$NON-NLS-1$ //$NON-NLS-2$
				temp.setValue("Argv3", contributors); //$NON-NLS-1$
				broadcast(temp);
			}
			_triggerTime = lastContributor;
			if (kbTrig)
				UserMsg.info(getName() + ": Keyboard triggered at data stream time: " + //$NON-NLS-1$
					new GMTCalendar(lastContributor).toString());
			else
				UserMsg.info(getName() + ": System triggered (level " + (level + 1) + ") at data stream time: " + //$NON-NLS-1$ //$NON-NLS-2$
					new GMTCalendar(lastContributor).toString());
			publishOutput(trigger);
		}
	} // End of evaluationSweep()

	void setTriggered(int trigLev)
	{
		_triggerMask |= 1 << trigLev;
	}

	void clearTriggered(int trigLev)
	{
		_triggerMask &= ~(1 << trigLev);
	}

	int highestTrigger()
	{
		// Scans bits 5 down to 0 and returns -1 when no level is set.
		for (int ix = 5; ix >= 0; ix--) { if ((_triggerMask & 1 << ix) != 0) return ix; }
		return -1;
	}

	private int keyboardLevel()
	{
		// Lowest level that has a trigger table.
		for (int ix = 0; ix < 3; ix++) { if (_triggers[ix] != null) return ix; }
		return 0;
	}

	protected void onBroadcast(Parameters p)
	{
		// Argv1 is the duration in seconds, raised to at least 1. The end time is fixed on the
		// next data arrival.
		if (p.getValue("Argv0", "none").equalsIgnoreCase("KBTRI")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			int secs = p.getInt("Argv1", 1); //$NON-NLS-1$
			if (secs < 1) secs = 1;
			_kbTriggerSecs = secs;
			_kbTriggerSetTimes = true;
		}
	} // End of onBroadcast

	public String getCategory()
	{
		return "OASISDriftTrigger"; //$NON-NLS-1$
	}

	public final boolean requiresRegistration()
	{
		return true;
	}
}
