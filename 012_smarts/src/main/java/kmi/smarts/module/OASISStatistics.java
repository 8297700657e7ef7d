package kmi.smarts.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import kmi.seismic.PJennSpec;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 *  This module buffers the data arriving on each channel in temp files and,
 *  when the data ends, computes the OASIS summary values (PGA, peak drift,
 *  drift ratio and response spectra) and publishes them as runtime parameters.
 */

public class OASISStatistics extends SMARTSModule {

    /** This array stores the pathnames to the temporary files where
	the data arrivals will have been buffered. */
    protected String[] _tempFileName = null;

    /** This array is used to reference the file descriptors on the
	associated temporary files containing data. */
    protected ObjectOutputStream[] _outStream = null;

    /** This array stores the unique id strings of the data streams.
	It is used to indicate when one is to allocate the next temporary file. */
    protected String[] _uniqueIds = null;

    /** This array stores a count of how many Sampled Data (SD) objects
	have been written to each tempfile.  One can use this to decide how
	much memory to allocate for processing during close. */
    protected int[] _sdCount = null;

    /** The maximum number of streams through which data can be supplied
	to the module.  This value is set during initialization via a call
	to getLiveChannels() */
    protected int _nChannels = 0;

    /** This field is TRUE if and only if the module is known to have opened
	temporary data accumulation files in the TEMP directory or the
	equivalent location. */
    protected boolean _opened = false;

    /** The time of the oldest time stamp found in any of the data arrivals. */
    protected long _earliestTime = Long.MAX_VALUE;

    /** The time of the latest time stamp found in any of the data arrivals. */
    protected long _latestTime = Long.MIN_VALUE;

    /** This is the trigger information stored only when the data from the
	trigger has been received. */
    protected Parameters _trigInfo = null;

    /** Strings to associate with alarm levels. */
    protected String[] _level = null;

    /** The currently active trigger level.  0 means the trigger is not yet active. */
    protected int _triggerLevel = 0;

    /** This hashtable associates a station name with a count of the number of
	supported physical channels.  This information will be extracted at
	open-time so that it will be available at close-time to help in the
	determination of what is a story-drift channel and what is a PGA channel. */
    protected Hashtable _nphysChannels = null;

    /** This hashtable associates a station name with the number of its first
	story-drift channel.  Like the physical channel count, it is cached so
	that it is available at close-time. */
    protected Hashtable _firstDriftChannel = null;

    /** This hashtable associates a unique Id with a sample rate. */
    protected Hashtable _sampleRates = null;

    /** This hashtable associates a unique Id with a station name. */
    protected Hashtable _stationNames = null;

    /** This hashtable associates a unique Id with a channel number. */
    protected Hashtable _channelNumbers = null;

    /** This array contains the channel Id of each channel we may process a
	spectrum for. */
    protected String[] _spectraChan = null;

    /** This array and its companions are all allocated with the maximum
	number of responses, but the internal counter is set so that it will
	always iterate over the actual number that have been specified.

	This array contains the damping level, in percent, for each of the
	periods for which a response spectra is to be computed. */
    protected double[] _spectraDamping = null;

    /** This array contains the period for each of the periods for
	which a response spectra is to be computed. */
    protected double[] _spectraPeriod = null;

    /** The number of spectra actually configured. */
    protected int _spectraCount = 0;



    /**
     * Nothing is needed at creation; the channel count and configuration are read in onInit().
     */
    protected void onCreate() throws SMARTSException {
    }

    /** Counts the number of channels one must allocate buffers for, reads the
	configuration and publishes the initial alarm level text. */
    protected void onInit() {
	// Every per-session array in open() is sized by this count, so streams beyond it are never
	// buffered.
	_nChannels = getLiveChannels();
	// Indices 0 to 3 only; onBroadcast() uses _triggerLevel as an index into this array, so the
	// level must stay in that range.
	_level = new String[4];
	rereadDynamicParameters();
	_opened = false;
	// Publishes "None" before any broadcast has raised the level.
	RuntimeParams.setParam("OASISLevelText",_level[0]);
	setReadyForShutdown();
    }

    /** This method is to be invoked when an SD arrives and it is not immediately clear
	whether or not one has new temp files open in the filesystem. */
    private boolean open() {
	boolean result = false;

	// Finish any previous session first.
	close();

	// Give up if a shutdown is pending.
	if (isShutdownPending()) return result;

	// Configuration is re-read only when a session starts, so changes apply from the next event
	// on.
	if (isConfigChanged()) rereadDynamicParameters();
	if (isDebugMask(4))
	    UserMsg.debug(getName()+": Opening.");

	// Create the table of temp files, one reserved for each channel.
	_tempFileName = new String[_nChannels];
	_uniqueIds = new String[_nChannels];
	_outStream = new ObjectOutputStream[_nChannels];
	_sdCount = new int[_nChannels];
	for (int idx = 0; idx < _nChannels; idx++) {
	    // Names repeat every session, e.g. module "M", slot 3 gives <temp>/M_C3.sumtmp, so a new
	    // session overwrites the old files and only two modules with the same name share files.
	    _tempFileName[idx] = FileUtil.getKMITempDir();
	    if (!_tempFileName[idx].endsWith(File.separator))
		_tempFileName[idx] += File.separator;
	    _tempFileName[idx] += getName()+"_C"+idx+".sumtmp";
	    _outStream[idx] = null;
	    _uniqueIds[idx] = null;
	    _sdCount[idx] = 0;
	}

	// Create hashtables that will cache the values one needs to frequently
	// use from the XE file.
	_nphysChannels = new Hashtable();
	_firstDriftChannel = new Hashtable();
	_sampleRates = new Hashtable();
	_stationNames = new Hashtable();
	_channelNumbers = new Hashtable();

	// Clear out any stale SA values present in the SharedState
	RuntimeParams.setParam("OASISSA1",null);
	RuntimeParams.setParam("OASISSA2",null);
	// Set only after every table exists, because onArrival() uses the tables as soon as this is
	// true.
	_opened = true;
	return _opened;
    }

    /** Finishes processing of the buffered data and marks the module as closed. */
    private void close() {
	// Resetting _opened right after finishProcessing() makes a second close() a no-op until the
	// next open().
	if (_opened) {
	    finishProcessing();
	    _opened = false;
	    if (isDebugMask(4))
		UserMsg.debug(getName()+": Closing.");
	}
    }

    /** Closes the buffer if one is open.  This routine stops the flow that
	had been occurring. */
    public void onDisable() {
	close();
    }

    /**
     *  Buffers each data arrival in the temp file of its channel.  An EOF
     *  marker closes the session and computes the summary values; trigger
     *  info is saved.
     */
    protected void onArrival(String source, SMARTSData data) {
	// If there is a change of state just worry about that
	if (SDManipulator.isEOFMarker(data)) {
	    // The EOF marker is handled even while disabled, so buffered data is still processed.
	    close();
	    return;
	} else if (SDManipulator.isSysTriggerInfo(data)) {
	    // When trigger info arrives, save it.
	    _trigInfo = data.getParams();
	    return;
	}
	// Only data arrivals are dropped while disabled; EOF markers and trigger info are handled
	// above.
	if (!isEnabled()) return;

	synchronized(this) {
	    // Do whatever you can to make sure the module will be ready to receive
	    // data arrivals.
	    if (!_opened && !open()) return;

	    String digitizerId = data.getDigitizerId();
	    int chNumber = data.getChNumber();

	    if (isDebugMask(1)) {
		UserMsg.debug(getName()+": Data arrival from "+digitizerId+", ch"+chNumber);
	    }

	    // Cache the per-station and per-channel values needed at close time.
	    if (_nphysChannels.get(digitizerId) == null)
		_nphysChannels.put(digitizerId,RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.NPhysicalChannels","sta",digitizerId),"0"));
	    // With no configuration, NPhysicalChannels "0" makes no positive channel a PGA channel and
	    // FirstDriftChannel "32000" makes no channel below 32000 a drift channel.
	    if (_firstDriftChannel.get(digitizerId) == null)
		_firstDriftChannel.put(digitizerId,RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.FirstDriftChannel","sta",digitizerId),"32000"));
	    // The first value seen for an id is kept for the whole session; a later change of sample
	    // rate is ignored.
	    if (_sampleRates.get(data.getUniqId()) == null)
		_sampleRates.put(data.getUniqId(),""+data.getSPS());
	    if (_stationNames.get(data.getUniqId()) == null)
		_stationNames.put(data.getUniqId(),digitizerId);
	    if (_channelNumbers.get(data.getUniqId()) == null)
		_channelNumbers.put(data.getUniqId(),""+chNumber);

	    // Find the slot of this stream, claiming the first free one if it is new.
	    int slot = -1;
	    // Slots are claimed from 0 upward, so a null slot means no later slot holds the id. Once
	    // all slots are taken, a new id gets slot -1 and its data is dropped.
	    for (int ch = 0; ch < _nChannels; ch++) {
		if (_uniqueIds[ch] == null) { _uniqueIds[ch] = data.getUniqId(); slot = ch; break; }
		if (_uniqueIds[ch].equals(data.getUniqId())) { slot = ch; break; }
	    }
	    if (slot >= 0) {
		// The file is created on the first arrival; if creation fails the slot stays null and the
		// next arrival tries again.
		if (_outStream[slot] == null) {
		    try {
			_outStream[slot] = new ObjectOutputStream(new FileOutputStream(_tempFileName[slot]));
		    } catch (IOException ex) { _outStream[slot] = null; }
		    _sdCount[slot] = 0;
		}
		if (_outStream[slot] != null) {
		    try {
			_outStream[slot].writeObject(data);
			// Counted only after a successful write, because finishProcessing() reads back exactly
			// this many objects.
			_sdCount[slot]++;
		    } catch (IOException ex) { }
		}
	    }
	}
    }

    protected void rereadDynamicParameters()
    {
	// Set and read the strings describing the alarm levels
	_level[0] = "None";  // Cannot read this one from the GDF file
	_level[1] = getConfig().getValue("Level1","Level1");
	_level[2] = getConfig().getValue("Level2","Level2");
	_level[3] = getConfig().getValue("Level3","Level3");

	// Set the _spectraChan string to the list of channel names that may
	// have response spectra calculated for them.
	_spectraChan = new String[2];
	_spectraDamping = new double[2];
	_spectraDamping[0] = 0.0;
	_spectraDamping[1] = 0.0;
	_spectraPeriod = new double[2];
	_spectraPeriod[0] = 1;
	_spectraPeriod[1] = 1;
	_spectraCount = 0;
	// The slot advances only when a channel is named with a positive period. If SpectraChan1 is
	// unset, SpectraChan2 fills slot 0 and is published as OASISSA1.
	int slot = 0;
	_spectraChan[0] = null;
	_spectraChan[1] = null;
	_spectraChan[slot] = getConfig().getValue("SpectraChan1",null);
	if (_spectraChan[slot] != null) {
	    _spectraDamping[slot] = getConfig().getDouble("SpectraDamping1",5.0);
	    _spectraPeriod[slot] = getConfig().getDouble("SpectraPeriod1",1);
	    if (_spectraPeriod[slot] > 0) slot++;
	}
	_spectraChan[slot] = getConfig().getValue("SpectraChan2",null);
	if (_spectraChan[slot] != null) {
	    _spectraDamping[slot] = getConfig().getDouble("SpectraDamping2",5.0);
	    _spectraPeriod[slot] = getConfig().getDouble("SpectraPeriod2",1);
	    if (_spectraPeriod[slot] > 0) slot++;
	}
	// Always 0, 1 or 2.
	_spectraCount = slot;
    }

    /**
     * Establishes values that tell the local system what the alarm levels
     * for this state-of-health system are.
     */
    protected void onBroadcast(Parameters parameters)
    {
	if (parameters.getValue("Argv0","none").equalsIgnoreCase("OASIS")) {
	    if (parameters.getValue("Argv1","none").equalsIgnoreCase("Trigger")) {
		int triggerValue = Misc.atoi(parameters.getValue("Argv2","none"));
		// The level only rises until an AlarmReset broadcast sets it back to 0.
		if (_triggerLevel < triggerValue)
		    _triggerLevel = Math.min(triggerValue, _level.length-1);
	    }
	    if (parameters.getValue("Argv1","none").equalsIgnoreCase("AlarmReset"))
		_triggerLevel = 0;
	    // _triggerLevel must be 0 to 3 here, the range of _level.
	    RuntimeParams.setParam("OASISLevelText",_level[_triggerLevel]);
	}
    }

    /** This routine uses the data that has been accumulating in the temp files to
	compute the OASIS values: PGA, peak drift, drift ratio and response spectra.
	Each temp file is deleted once it has been read.
 	**/
    protected void finishProcessing()
    {
	// Clean up resources associated with the writing role of the module.
	for (int idx = 0; idx < _nChannels; idx++) {
	    // Streams must be closed before the same files are read back below.
	    if (_outStream[idx] != null) {

		try { _outStream[idx].close(); } catch (IOException ex) { }
		_outStream[idx] = null;
	    }
	}

	// Sort the ids by station name, then by channel number.
	String[] sortedIds = new String[_nChannels];
	// A copy is sorted so that _uniqueIds keeps the slot order that locates each temp file.
	for (int idx = 0; idx < _nChannels; idx++) sortedIds[idx] = _uniqueIds[idx];
	// Restarts the scan after every swap. For example (B,2),(A,5),(A,1) becomes (A,5),(B,2),(A,1),
	// then (A,5),(A,1),(B,2), then (A,1),(A,5),(B,2).
	boolean changing = true;
	while (changing) {
	    changing = false;
	    for (int idx = 0; idx < _nChannels-1; idx++) {
		boolean swap = false;
		String name0 = (String)_stationNames.get(sortedIds[idx]);
		String name1 = (String)_stationNames.get(sortedIds[idx+1]);
		// Unclaimed slots are all at the end, so the first missing name ends the pass.
		if (name0 == null || name1 == null) break;
		int num0 = Misc.atoi((String)_channelNumbers.get(sortedIds[idx]));
		int num1 = Misc.atoi((String)_channelNumbers.get(sortedIds[idx+1]));
		if (name0.compareTo(name1) > 0) swap = true;
		else if (name0.compareTo(name1) == 0 && num0 > num1) swap = true;
		if (swap) {
		    String toss = sortedIds[idx];
		    sortedIds[idx] = sortedIds[idx+1];
		    sortedIds[idx+1] = toss;
		    changing = true;
		    break;
		}
	    }
	}

	// Remember some values as we go
	int maxSamples = 0;
	double maxPGA = 0;
	double maxDrift = 0;
	double maxDriftRatio = 0;

	// Process the data for this.
	for (int idx = 0; idx < _nChannels; idx++) {
	    String id = sortedIds[idx];
	    if (id == null) continue;

	    // Sample rate recorded when the data arrived
	    String sampleRate = (String)_sampleRates.get(id);
	    if (sampleRate == null) continue;
	    int sps = Misc.atoi(sampleRate);

	    // Identify to which channel the _uniqueId described
	    int chIndex = -1;
	    for (int ch = 0; ch < _nChannels; ch++) {
		if (id.equals(_uniqueIds[ch])) { chIndex = ch; break; }
	    }
	    if (chIndex < 0) continue;

	    // Create an array large enough for all the raw counts data
	    if (maxSamples < _sdCount[chIndex]) maxSamples = _sdCount[chIndex];
	    // Each SD must hold no more than sps samples, e.g. 100 sps and 30 SDs give 3000 doubles;
	    // unfilled entries stay 0.
	    double[] dataArray = new double[sps*_sdCount[chIndex]];

	    // Open the data source and retrieve the data
	    ObjectInputStream inStream = null;
	    try {
		inStream = new ObjectInputStream(new FileInputStream(_tempFileName[chIndex]));
	    } catch (IOException ex1) { inStream = null; continue; }
	    int offset = 0;
	    for (int sd = 0; sd < _sdCount[chIndex]; sd++) {
		SMARTSData sdata = null;
		// On a read failure the remaining SDs are skipped and the rest of the array keeps its
		// zeros.
		try { sdata = (SMARTSData)inStream.readObject(); } catch (ClassNotFoundException ex2) { sdata = null; break; } catch (IOException ex3) { sdata = null; break; }
		for (int idxd = 0; idxd < sdata.getNSamples(); idxd++)
		    dataArray[offset+idxd] = sdata.getSamples()[idxd];
		offset += sdata.getNSamples();
	    }
	    try { inStream.close(); } catch (IOException ex4) { }

	    DataSet ds = new DataSet(dataArray);

	    // Read the calibration values of this channel.
	    String station = (String)_stationNames.get(id);
	    if (station != null) {
		int channel = Misc.atoi((String)_channelNumbers.get(id));
		// Defaults when unconfigured: 8388608 counts, full scale 2.5, sensitivity 1.25.
		double ADCCounts = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts","sta",station),"ch",""+channel),8388608);
		double fullScale = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",station),"ch",""+channel),2.5);
		double sensitivity = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",station),"ch",""+channel),1.25);
		// The mean is removed before the peak is taken, so a constant offset does not raise the
		// peak.
		ds.removeMean();

		// Convert the raw counts value into the same g-units that are used for the PGA
		// calculations.
		double conversion = fullScale / ADCCounts / sensitivity;
		// With the defaults, conversion is 2.5/8388608/1.25, about 2.384e-7 g per count. At 100
		// sps, dt is 0.01 s.
		double dt = 1./(double)sps;

		// Decide whether to calculate PGA readings
		if (channel <= Misc.atoi((String)_nphysChannels.get(station))) {
		    // Now write the PGA value to the shared state
		    double PGA = conversion * 980.665 * ds.absPeak();
		    // PGA is in g times 980.665, e.g. a peak of 100000 counts gives 0.02384 g, or about
		    // 23.38.
		    if (maxPGA < PGA) maxPGA = PGA;
		    RuntimeParams.setParam(id+".PGA",Misc.places(PGA,6));

		    // Look for a SAvalue
		    String DigitizerId = RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id","sta",station),"ch",""+channel),null);
		    // A spectrum is computed only where the channel's configured Id matches SpectraChan,
		    // ignoring case; both entries may match the same channel.
		    for (int idxd = 0; idxd < _spectraCount; idxd++) {
			if (_spectraChan[idxd] == null || DigitizerId == null) continue;
			if (!_spectraChan[idxd].equalsIgnoreCase(DigitizerId)) continue;
			// The period is always above 0 here, because rereadDynamicParameters() counts only
			// such entries. Damping in percent becomes a fraction, e.g. 5 gives 0.05.
			double freq[] = new double[1]; freq[0] = 1/_spectraPeriod[idxd];
			double damp[] = new double[1]; damp[0] = _spectraDamping[idxd]/100;
			// Pads with two periods of samples plus 50 zeros past the data, e.g. a 1 s period at
			// dt 0.01 adds 250 entries.
			int size = (int)(2./freq[0]/dt)+50+dataArray.length;
			double accel[] = new double[size];
			for (int zero = 0; zero < size; zero++) accel[zero] = 0.;
			for (int idxGal = 0; idxGal < dataArray.length; idxGal++) accel[idxGal] = dataArray[idxGal]*conversion;
			double sa[] = new double[1];
			double toss1[] = new double[1];
			double toss2[] = new double[1];
			double toss3[] = new double[1];
			double toss4[] = new double[1];
			double toss5[] = new double[1];
			double toss6[] = new double[1];
			double toss7[] = new double[1];
			// Only sa is used; the other outputs are discarded.
			PJennSpec.process(
			    accel, dataArray.length,
			    dt,
			    20.0,
			    damp, 1,
			    freq, 1,
			    toss1, toss2, sa, toss3, toss4, toss5, toss6, toss7);
			// Published as OASISSA1 or OASISSA2 by configured entry position, not by channel.
			RuntimeParams.setParam("OASISSA"+(idxd+1),Misc.places(sa[0],6));
		    }
		}

		// Decide whether to calculate story-drift readings
		if (channel >= Misc.atoi((String)_firstDriftChannel.get(station))) {
		    // Now write the drift values to the shared state
		    double drift = conversion * 980.665 * dt*dt * ds.absPeak();
		    // Drift scales the peak by dt squared as well, e.g. dt 0.01 multiplies the PGA-style
		    // value by 1e-4. A channel can count as both PGA and drift.
		    if (maxDrift < drift) maxDrift = drift;
		    RuntimeParams.setParam(id+".PeakDrift",Misc.places(drift,6));
		    double InterStoryOffset = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.InterStoryOffset","sta",station),"ch",""+channel),0.0);
		    // The default offset of 0 skips the ratio and so avoids a division by zero.
		    if (InterStoryOffset > 0) {
			// Ratio in percent, e.g. drift 0.5 over offset 300 gives about 0.1667.
			double DriftRatio = drift / InterStoryOffset * 100;
			if (maxDriftRatio < DriftRatio) maxDriftRatio = DriftRatio;
			RuntimeParams.setParam(id+".PeakDriftRatio",Misc.places(DriftRatio,6));
		    }
		}
	    }
	    // I am done with the temp file once I have read it into memory
	    (new File(_tempFileName[chIndex])).delete();
	}

	// Now write the 4 values we want when all channels were processed
	RuntimeParams.setParam("OASISDurationSecs",""+maxSamples);
	// Maxima stay 0 when no channel qualified during the session.
	RuntimeParams.setParam("OASISMaxPGA",Misc.places(maxPGA,6));
	RuntimeParams.setParam("OASISMaxDrift",Misc.places(maxDrift,6));
	RuntimeParams.setParam("OASISMaxDriftRatio",Misc.places(maxDriftRatio,6));

	// Forget the trigger info of the finished event.
	_trigInfo = null;
    }

    public String getCategory() { return "OASISStatistics"; }
}
