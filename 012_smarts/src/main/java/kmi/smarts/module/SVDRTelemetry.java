package kmi.smarts.module;

import java.util.StringTokenizer;
import java.util.Vector;

import kmi.omegapio.OmegaPIO;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Module to replicate incoming samples to an Omega DAC or Omega VDR.
 * At success, will create a thread on its init to hook up to one of the 
 * VDR digital to analog converter (DAC) channels (1 to 8) 
 * 
 * The Omega PIO library is used to communicate with the Omega hardware.
 *  
 * <p /><b>Config Options</b> 
 * <dl>
 * 	<dt><tt>DrumFS</tt></dt>
 * 		<dd>
 *      Total Full Scale (FS) Value of channels to output. Scale factor is calculated
 *      as <tt>FSTotal*gain/FSAdc</tt> 
 *      </dd> 
 * 	<dt><tt>GainN</tt></dt><dd>Extra multiplier for the N<sup>th</sup> channel</dd>
 *  <dt><tt>ChannelN</tt></dt><dd>Channel to output as N<sup>th</sup> channel: <tt>sta:chnum</tt></dd>
 *  <dt><tt>MeanRemove</tt></dt><dd>If true, a running DC mean is removed from each channel</dd>
 * </dl>
 * <p /><b>Example:</b>
 * <dl>
 * 	<dt><tt>DrumFS=10.0</tt></dt><dd>Volts</dd>
 *  <dt><tt>Channel1=isli:1</tt></dt><dd>Data from digitizer <tt>isli </tt> "physical channel 1"</dd>
 * </dl>
 */
public class SVDRTelemetry extends SMARTSModule {
	//======================================================================
	//
	// This is the worker thread that does the work for this class.
	//
	//======================================================================
	protected DACWorker _worker	= new DACWorker(this);
	/**
	 * The Omega PIO init call takes exactly eight full-scale values. Arrays sized by this constant
	 * are passed whole to apiInit even when fewer channels are configured.
	 */
	private static final int MAX_CHANNELS	= 8;     // Maximum number of channels 
	private static final int DATA_RATE		= 200;   // fixed incoming data rate
	private static final int MIN_LATENCY	= 30;	 // buffers queued per channel before output starts

	/**
	 * 0x400000 is 4194304, so FSADC is 8388608 (2^23), the largest magnitude of a 24-bit signed
	 * sample. It is both the default clip and the divisor of the volts-per-count gain.
	 */
	private static final double FSADC = 2.0*0x400000;  // Omega PIO allows 24 bits signed
	
	private int			_nDrumChannels = 0;			// Number of channels to dump
	private double		_fsVoltage = 10.0;			// Full scale voltage out for all channels
	private boolean 	_badParams = false;			// true if bad run-time parameters

	/**
	 * Per-channel queue of buffers, filled by onArrival on the scheduler thread and drained by the
	 * worker thread. Vector's methods are synchronized, so both threads can call them on the same
	 * queue.
	 */
	private Vector _dataVector[] = null;

	protected String[] _digitizerNames;				// Digitizer/station name from configuration
	protected int[]	 _channelNumbers;				// Channel number from configuration
	protected double[] _gains;						// Gains from configuration
	protected int[]	 _clips;						// Clips from configuration
	protected boolean[] _spsValidated;				// True if incoming data rate validated for idx
	private boolean		_meanRemoval = false;
	private double		_meanWindow;
	private int[]			_means;
	private double[]		_meanValues;



	/** 
	 * Called just prior to the scheduler function quitting.  Note that this does
	 * NOT imply the system is shutting down, because some modules may want to 
	 * wait until other modules have shutdown (i.e., to log that fact), thus 
	 * modules would implement {@link SMARTSModule#onShutdownPending()} and not return until
	 * those events have happened.  
	 */
	protected void onQuit() {
		// Only Windows ever reaches OmegaPIO.init, so cleanup is limited the same way.
		if (Misc.isWindows())
			OmegaPIO.cleanup();
	}

	/**
	 * Called this module is excluded from further processing because the 
	 * system requires the the module not getResults any more samples. 
	 * For example, this could mean "publishOutput" is no longer called.  No 
	 * more samples will be delivered to this module from the scheduler either.  
	 */
	protected void onShutdownPending() {
		setReadyForShutdown();	// ready now
	}

	/**
	 * Called once at startup.  
	 */
	protected void onCreate() throws SMARTSException {
		// Leaving here with _badParams set also stops onArrival and the worker loop;
		// _nDrumChannels stays 0.
		if (!Misc.isWindows()) {
			UserMsg.error(getName()+": Can ONLY be used on a Windows-based PC install of Rockhound");
			_badParams = true;
			return;
		}
		_fsVoltage = getConfig().getDouble("DrumFS", 10.0);
		_meanRemoval = getConfig().getBoolean("MeanRemove", false);
		if (_meanRemoval) {
			_meanWindow = 4000.0;   // running mean window, in samples
		}

		_digitizerNames	= new String[MAX_CHANNELS];
		_channelNumbers	= new int[MAX_CHANNELS];
		_gains			= new double[MAX_CHANNELS];
		_clips			= new int[MAX_CHANNELS];

		_dataVector = new Vector[MAX_CHANNELS];
		_means			= new int[MAX_CHANNELS];
		_meanValues		= new double[MAX_CHANNELS];
		for (int i=0; i<MAX_CHANNELS; i++) {
			_dataVector[i] = new Vector();
			_means[i]	   = 0;
			// These are the defaults for slots with no ChannelN entry. With DrumFS=10 the gain is
			// 10/8388608, about 1.19e-6 volts per count. The unused slots still reach apiInit.
			_gains[i]      = _fsVoltage/FSADC;
			_clips[i]	   = 0x800000;
		}
		// Parse out of config file channels we're sending to DAC
		String val;
		_nDrumChannels = 0;
		for (int i=0; i<MAX_CHANNELS; i++) {
			val = getConfig().getValue("Channel"+(i+1));
			double g = getConfig().getDouble("Gain"+(i+1), 1.0);
			// Channels must be numbered from Channel1 without gaps. The first missing ChannelN
			// ends the scan, so Channel3 is ignored when Channel2 is absent.
			if (val == null) {
				break;
			}
			StringTokenizer tok = new StringTokenizer(val, ":");
			if (tok.countTokens() != 2) {
				UserMsg.error(getName()+": Invalid channel select "+
						 (i+1)+": "+val);
				_badParams = true;
				break;
			}
			String	digitizerName = tok.nextToken();

			int chNumber = Misc.atoi(tok.nextToken());
			if (_badParams) {
				break;
			}
			// See if the DRC reports the presence of this "sta" and "ch"
			Object chItem = RuntimeParams.getParams().
				getValue(ParamsList.tokenize(ParamsList.tokenize(
								"$sta$.ch$ch$.Id", 
								"sta", 
								digitizerName),
							"ch",
							""+chNumber));
			if (chItem == null) {
				UserMsg.error(getName()+": Invalid channel select "+
						 (i+1)+": "+val);
				_badParams = true;
				break;
			}
			_digitizerNames[i]	= digitizerName;
			_channelNumbers[i]	= chNumber;
			// With DrumFS=10 and Gain=2, the gain is 20/8388608 volts per count and the clip is
			// 4194304 counts. 4194304 times the gain is 10, so a clipped sample never exceeds
			// DrumFS.
			_gains[i]			= _fsVoltage/FSADC*g;
			_clips[i]			= (int)(FSADC/g);
			_nDrumChannels++;
		}

		if (_nDrumChannels <= 0) {
			UserMsg.error(getName()+": No channels selected");
			_badParams = true;
			return;
		} else {
			// Sized to the configured count, not MAX_CHANNELS; onArrival indexes it only below
			// _nDrumChannels.
			_spsValidated = new boolean[_nDrumChannels];

			for (int i=0; i<_nDrumChannels; i++) {
				_spsValidated[i] = false;
			}
			UserMsg.info(getName()+": Channels selected: "+_nDrumChannels);
			// The worker was started by the field initializer before onCreate ran, so only its
			// priority changes here.
			_worker.setPriority(Thread.MAX_PRIORITY);
		}

	}
	/**
	 * Method called when scheduler receives an instance of <a href="SMARTSData.html">SMARTSData</a>
	 * on the indicated named channel.
	 *
	 * @param name Name of the channel
	 * @param data An instance of SMARTSData for this time block
	 */
	protected void onArrival(String name, SMARTSData data) {
		if (_badParams) {
			return;
		}
		// Empty buffers are dropped, so they never count toward MIN_LATENCY or reach the DAC.
		if (data.getNSamples() <= 0) {
			return;
		}
		String digitizerId = data.getDigitizerId();
		int chNumber = data.getChNumber();
		// There is no break after a match, so a sta:ch listed under two ChannelN entries feeds
		// both queues.
		for(int i=0;i<_nDrumChannels;i++){
			if (chNumber == _channelNumbers[i] &&
				digitizerId.equals(_digitizerNames[i])) {
				// The rate is checked once per channel, on its first buffer. A mismatch disables
				// the whole module, including the worker, not just that channel.
				if (!_spsValidated[i]) {
					if (data.getSPS() != DATA_RATE) {
						UserMsg.error(getName()+": SPS of "+digitizerId+
							":"+chNumber+" is not "+DATA_RATE+"sps");
						_badParams = true;
						return;
					} else {
						_spsValidated[i] = true;
					}
				}
				// A new SMARTSData built from the arriving fields is queued, not the arriving
				// object.
				SMARTSData	copy = new SMARTSData (data.getSamples(),
							data.getStartTime(),
							data.getSPS(),
							data.getChNumber(),
							data.getDigitizerId());
				_dataVector[i].addElement(copy);
			}
		}
	}

	// Wrappers around the Omega PIO library interface
	  void apiInit(int nChannels,
				   double fs0,
				   double fs1,
				   double fs2,
				   double fs3,
				   double fs4,
				   double fs5,
				   double fs6,
				   double fs7){

      OmegaPIO.init(nChannels,
					fs0,
					fs1,
					fs2,
					fs3,
					fs4,
					fs5,
					fs6,
					fs7);
      
	 }

/**
 * nData is not forwarded. The worker passes an array exactly nData long, so the whole array is the
 * count.
 */
void apiData(int iChannel,int [] iData,int nData){
      OmegaPIO.queueData(iChannel,iData);
}
	 

	/**
	 * This function should return the category that this SMARTSModule falls into.
	 * Typical strings are "Input".
	 * If it returns null, this module will be categorized as "unclassified".
	 * @return A simple category for the module type.
	 */
	public String getCategory() {
		return "Telemetry";
	}
	
	/**
	 * Requires registration with the system
	 * @return true. 
	 */
	public final boolean requiresRegistration() {
		return true;
	}
	//**********************************************************************
	// Inner class used by this module
	//**********************************************************************

	//----------------------------------------------------------------------
	//	DACWorker class to send the selected channels to the Omega DAC.
	//
	//  1. Wait until every selected channel has MIN_LATENCY buffers queued.
	//  2. Initialize the Omega PIO interface with the channel gains.
	//  3. Repeatedly take the oldest buffer of every channel, clip it
	//     (optionally removing the running mean) and queue it to the DAC.
	//  4. If any channel has no data, delay for 500ms and retry.
	//----------------------------------------------------------------------
	protected static class DACWorker extends Thread {
		private final SVDRTelemetry telemetry;

		public DACWorker(SVDRTelemetry telemetry) {
			this.telemetry = telemetry;
			// The thread starts as soon as the module is constructed, before onCreate, so mainLoop
			// has to cope with _dataVector still being null.
			this.start();
		}

		public void run() {
			try {
				mainLoop();
			} catch (Exception e) {
				// Any exception ends this thread and nothing restarts it, so DAC output stops
				// while onArrival keeps queuing.
				UserMsg.error("I/O error in drum worker thread: "+e.toString());
			}
		}

                private void mainLoop() throws Exception {
                	if (!Misc.isWindows()) {
                		return;
                	}

			// Output starts only once every channel holds at least MIN_LATENCY buffers, or when
			// the module quits or is disabled.
			while (!telemetry.isQuit() && !telemetry._badParams) {
				if (telemetry._dataVector != null && telemetry._spsValidated != null) {
                                  boolean retry = false;
					for(int channel=0; channel<telemetry._nDrumChannels; channel++){
                      if (telemetry._dataVector[channel] == null || telemetry._dataVector[channel].size() < MIN_LATENCY){
                          retry = true;
                          break;                              
                      }
					}
					if (!retry) {	
                      break;	
					}
				}
				Misc.sleep(1000);
			}
			if (telemetry.isQuit() || telemetry._badParams) {
				return;
			}
		 		// All eight gains are passed; slots past _nDrumChannels carry the defaults set in
		 		// onCreate.
		 		telemetry.apiInit(telemetry._nDrumChannels,
                  telemetry._gains[0],
                  telemetry._gains[1],
                  telemetry._gains[2],
                  telemetry._gains[3],
                  telemetry._gains[4],
                  telemetry._gains[5],
                  telemetry._gains[6],
                  telemetry._gains[7]);
			
			SMARTSData[] data = new SMARTSData[MAX_CHANNELS];
			int []channelBuf = null;
			while (!telemetry.isQuit() && !telemetry._badParams) {
				boolean nodata  = false;
				int minBuffs	= Integer.MAX_VALUE;
				int minSamples = Integer.MAX_VALUE;
              			// Peek at the head buffer of each channel. If any queue is empty, the
              			// round is skipped, so every channel sends its n-th buffer in the same
              			// round.
              			for(int channel=0; channel<telemetry._nDrumChannels; channel++) {
						int size = telemetry._dataVector[channel].size();
						if (size <= 0) {
							nodata = true;
							break;
						}
						data[channel] = (SMARTSData)telemetry._dataVector[channel].get(0);
						minBuffs = (size < minBuffs)?size:minBuffs;
						minSamples = (data[channel].getNSamples() < minSamples)?
							data[channel].getNSamples():minSamples;
				}
				int i;

				if (!nodata){
          				for(int channel=0; channel<telemetry._nDrumChannels; channel++){
                                        int[] samples;
						int nSamples   = data[channel].getNSamples();
						samples        = data[channel].getSamples();
						channelBuf     = new int[nSamples];

  						for(i=0;i<nSamples;i++){
    						// The mean is subtracted before clipping and updated afterwards from
    						// the raw sample, so each sample is corrected by the mean of the
    						// samples before it.
    						channelBuf[i] = Misc.sampleClip(samples[i]-telemetry._means[channel],
															  telemetry._clips[channel]);

            				if (telemetry._meanRemoval) {
                 				// This is an exponential running mean with weight 1/4000,
                 				// kept as a double and rounded to int each step for subtraction.
                 				telemetry._meanValues[channel] = (telemetry._meanValues[channel]*(telemetry._meanWindow-1.0)+
  														    	  samples[i])/telemetry._meanWindow;
                 				telemetry._means[channel] = (int)Math.round(telemetry._meanValues[channel]);
							}
    					}
						// Queue up just the number of samples in this buffer.
						// There are "nSamples" active samples in this buffer.
						telemetry.apiData(channel,channelBuf,nSamples);
					}
					// By now all the buffers have been queued to the DAC,
					// no need to save them
					// Cleanup storage
					for(int channel=0; channel<telemetry._nDrumChannels;channel++){
					// Heads are removed only after every channel has been queued, which keeps the
					// queues aligned buffer for buffer.
					telemetry._dataVector[channel].remove(0);
					}
				} else {
					Misc.sleep(500);
				}
			}
		}

	} // end protected static class DACWorker

}  // end public class SVDRTelemetry extends SMARTSModule
