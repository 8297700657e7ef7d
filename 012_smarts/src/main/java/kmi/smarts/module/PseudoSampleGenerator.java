package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * 
 * This module creates synthesized data to simulate a digitizer.
 *  (sine wave content is user selectable)
 * 
 * Note: when running as an OASIS, clock quality is set to 100%
 * 
 * <hr>
 * <p><b>Command Broadcast In</b>
 * <br>				TAG										Vars
 * <br> (OASIS)		INJECT 									FileName
 * 
 * <hr>
 * <p><b>Command Broadcast Out</b>
 * <br>				TAG										Vars
 * <br>				<NONE>
 *
 * <hr>
 * <p><b>Config</b>
 * <pre>
 * 	Params				Type     (E)xample                         Description
 * 	-----------------------------------------------------------------------------------------------------
 * 	NDigitizerChannels	int		(E) 3								The number of data channels to emulate
 * 	SPS					int		(E) 1000							Samples per sec to generate
 * 	Mode				int		(E) 0								0=Sine wave, 1=Random Noise, 2=file, 3=Ramp
 * 	DigitizerId			String	(E) dig1							STA Name that is placed into the SMARTS data packet
 * 	InputData			String	(E) C:\Data\mydata.txt				File containing data in digitizer counts
 * 	Peak				int		(E) 40000							Sample peak amplitude for sine, random modes.
 * 	FreqHz				double	(E) 1.0								Sine frequency (Hz)
 * 	Offset				int		(E) 0								Offset added to all samples
 * 	Passes				int		(E) 0								Set to 0 for an infinite loop or >0 to export only a certain number of times. If Mode=2 (file export), typically you want to set Passes=1
 * 	Preamble			int		(E) 0								Preamble writes Preamble seconds of random noise (amplitude = Peak) at the beginning of file playback
 * </pre>
 * 
 */
public class PseudoSampleGenerator extends SMARTSModule
	{
	private Worker _worker = null;
	
	private int _nChannels = 0;
	
	private int _sps = 0;
	private int _mode = MODE_RANDOM;
	
	private int _peak = 40000;
	
	// offset is applied to all samples in all modes, to facilitate testing offset corrections
	private int _offset = 0;
	
	private int _passes = 0;
	
	private int _preamble = 0;
	
	private int[] _fullScaleADC = null;
	
	private int[][] _samples = null;
	
	private String[] _chID = null;
	
	private String _digitizerId = null;
	
	private String _inputFile = null;
	
	private Random[] _random = null;
	
	private double _twoPi = 0.0;
	
	// NOTE: if _mode = MODE_RAMP, _freqHz now means the frequency of the ramp
	private double _freqHz = 1.0;
	
	private double _step = 1.0;
	private double[] _radianAccum = null;
	
	private BufferedReader _dataFile = null;
	
	private StringTokenizer _tokens = null;
	
	private int _lineNo = 0;
	
	private long _lastTime = 0L;
	private long _currentTime = 0L;
	
	// next times, in epoch-secs, that SOH and meta data should be output
	private long _lastSOHTime = 0L;		// based on _currentTime
	private long _nextMetaOutput = 0L;

	// for dummy temperature and humidity output
	private double _dummyTemperature = 25.0;
	private double _dummyHumidity = 10.0;
	
	// save the mode before switching to MODE_FILE on injection
	private int _saveMode = MODE_RANDOM;
	
	// this is true if we are using MODE_FILE because of an injection
	private boolean _injection = false;	

	// this is a random generator used for simulating OASIS SOH params
	private Random _randomSOH = null;

	// if (_mode = MODE_RAMP)
	private double _span = 0.0;
	private double _delta = 0.0;
	private double _duration = 0.0;
	private double[] _dRamp = null;

	// possible modes:
	private static final int MODE_SINE = 0;
    private static final int MODE_RANDOM = 1;
    private static final int MODE_FILE = 2;
    private static final int MODE_RAMP = 3;
	
	/**
	 * Module onCreate method called when the module is first loaded.
	 */
	protected void onCreate()
	throws SMARTSException
		{
		_nChannels = getConfig().getInt("NDigitizerChannels", 3);
		
		_sps = getConfig().getInt("SPS", 100);
		
		// Values outside 0 to 3 reach the default branch, which outputs the sample index.
		_mode = Misc.atoi(getConfig().getValue("Mode", "1"));

		_digitizerId = getConfig().getValue("DigitizerId", "dig1");

		_inputFile = getConfig().getValue("InputData", "");

		_peak = getConfig().getInt("Peak", 40000);

		_freqHz = getConfig().getDouble("FreqHz", 1.0);

		_offset = getConfig().getInt("Offset", 0);

		_passes = getConfig().getInt("Passes", 0);

		_preamble = getConfig().getInt("Preamble", 0);
		
		_twoPi = 2 * Math.PI;
		
		// Ramp state has room for 24 channels, so ramp mode needs NDigitizerChannels of 24 or
		// fewer.
		_dRamp = new double[24];

		_chID = new String[_nChannels];

		_fullScaleADC = new int[_nChannels];
		
		// One second of samples per channel, refilled every second. For example, 3 channels at SPS
		// 100 gives 3 x 100 ints.
		_samples = new int[_nChannels][_sps];
		
		for (int ch = 0; ch < _nChannels; ch++)
			{
			_chID[ch] = RuntimeParams.getParams().getValue(
				ParamsList.tokenize(
				ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", _digitizerId), "ch", "" + (ch + 1)));
			
			_fullScaleADC[ch] = RuntimeParams.getParams().getInt(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", "" + (ch + 1)), 8388608);
			
			// if this appears to be an oasis
			if (isOASIS() == true)
				{
				// set current config into params
				RuntimeParams.getParams().setValue(
					ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", _digitizerId), "ch", "" + (ch + 1)), 
					_sps + "");
					
				// set the temperature and humidity
				
				RuntimeParams.getParams().setValue(
					ParamsList.tokenize(
					"$sta$.LocalTemperature", "sta", _digitizerId), 
					_dummyTemperature + "");
				
				RuntimeParams.getParams().setValue(
					ParamsList.tokenize(
					"$sta$.LocalHumidity", "sta", _digitizerId), 
					_dummyHumidity + "");
				
				// clock quality = 100%
				
				RuntimeParams.getParams().setValue(
					ParamsList.tokenize(
					"$sta$.LocalClockQuality", "sta", _digitizerId), 
					"100");
				
				// create a random generator for the SOH simulation
				
				int hashcode = 0;				
				String input = _digitizerId;
				
				// Seeds the SOH generator from the first suffix of DigitizerId that Misc.atoi
				// reads as non-zero. Ids with different numeric parts therefore get different SOH
				// sequences.
				while (hashcode == 0 && input.length() > 0)
					{
					hashcode = Misc.atoi(input);
					
					input = input.substring(1);
					}
				
				_randomSOH = new Random(System.currentTimeMillis() + (1000 * hashcode));
				}
			
			// The mode is applied per channel. The shared state arrays are created on the first
			// channel only.
			switch (_mode)
				{
				case MODE_SINE:
					// a full cycle is considered to be a complete sin wave
					
					// calculate how many radians constitute _sps
					
					_step = _twoPi * _freqHz / _sps;
					
					if (_radianAccum == null)
						{
						_radianAccum = new double[_nChannels];
						}
					
					// Every sine channel starts at phase 0, so all channels carry the same wave.
					_radianAccum[ch] = 0.0;
					
					break;
				case MODE_RANDOM:
					if (_random == null)
						{
						_random = new Random[_nChannels];
						}
					
					// create it based on the system time
					// note: add channel to time so values for each are different
					_random[ch] = new Random(System.currentTimeMillis() + ch);
					
					break;
				case MODE_FILE:
					if (_random == null)
						{
						_random = new Random[_nChannels];
						}
					
					// need this for the preamble
					_random[ch] = new Random(System.currentTimeMillis() + ch);
					
					_dataFile = null;
					_lineNo = 0;
					
					break;
				case MODE_RAMP:
					// For example, Peak 40000 gives a span of 70000. With FreqHz 1 and SPS 100 the
					// ramp climbs 700 per sample from -30000 to 40000, then wraps.
					_span = _peak * 1.75;
					
					_duration = 1 / _freqHz;
					
					_delta = _span / (_duration * _sps);
					
					_dRamp[ch] = _peak - _span;
					
					break;
				default:
					break;
				}
			}
		
		return;
		}

	/**
	 * Determine if we are running as an OASIS
	 */
	private boolean isOASIS()
		{
		// look for an OASIS Type tag
		if (RuntimeParams.getParams().getValue("OASIS.Type") != null)
			{
			return(true);
			}
		else
			{
			return(false);
			}
		}
	
	/**
	 * Called by SMARTS when an arrival occurs.
	 * 
	 * Should never be called
	 */
	protected final void onArrival(String fromModuleName, SMARTSData data)
		{
		UserMsg.error(new StringBuffer().append(getName()).append(" Unexpected call to onArrival()").toString());
		
		return;
		}

	protected void onInit()
		{
		// The worker is started only once, even if onInit is called again.
		if (_worker == null)
			{
			// start the worker
			
			_worker = new Worker(this);
			
			_worker.setName(getName());
			
			_worker.start();
			}
		
		return;
		}
	
	/**
	 * Handle broadcasts.
	 * 
	 * 	PseudoSampleGenerator should react upon seeing these messages:
	 *
	 * 	OASIS INJECT <filename>
	 */
	protected void onBroadcast(Parameters params)
		{
		if (params.getValue("Argv0", "none").equalsIgnoreCase("OASIS") == true)
			{
			if (params.getValue("Argv1", "none").equalsIgnoreCase("INJECT") == true)
				{
				String filename = params.getValue("Argv2");
				
				if (filename != null)
					{
					if (new File(filename).exists() == true)
						{
						_inputFile = filename;
						
						// The current mode is kept so it can be restored at end of file or on a
						// bad line.
						_saveMode = _mode;
						
						_injection = true;
						
						// switch to MODE_FILE mode
						_mode = MODE_FILE;
						
						_dataFile = null;
						_lineNo = 0;
						}
					else
						{
						UserMsg.error(new StringBuffer().append(getName()).
							append(": Injection file does not exist: ").append(filename).toString());
						}
					}
				}
			}
		
		return;
		}
	
	/**
	 * Clip double within min and max
	 */
	protected double clip(double value, double min, double max)
		{
		if (value > max)
			{
			return(max);
			}
		else if (value < min)
			{
			return(min);
			}
		else
			{
			return(value);
			}
		}
	
	/**
	 * Worker thread called by the Thread class.
	 */
	private static class Worker extends Thread
		{
		private final PseudoSampleGenerator SSG;
		
		private Worker(PseudoSampleGenerator _SSG)
			{
			SSG = _SSG;
			
			return;
			}
		
		public void run()
			{
			boolean goStatus = true;
			
			// give time for all modules to start
			Misc.sleep(5000L);
			
			// give non-zero time
			
			SSG._lastTime = System.currentTimeMillis() / 1000;
			
			while (SSG.isQuit() == false && SMARTSModule.isShutdownPending() == false && goStatus == true)
				{
				if (SSG.isEnabled() == true)
					{
					try
						{
						// compute current time
						
						SSG._currentTime = System.currentTimeMillis() / 1000;
						
						// see if time to output data
						
						if (SSG._lastTime >= SSG._currentTime)
							{
							// sleep 1/2 second
							
							Misc.sleep(500L);
							
							continue;
							}
						
						for (int i = 0; i < SSG._sps; i++)
							{
							// if in File mode, this is a special case
							
							if (SSG._mode == MODE_FILE)
								{
								// handle values from file
								
								if (SSG._dataFile == null)
									{
									// this means we should open a file
									
									if (SSG._inputFile == null ||
										SSG._inputFile.length() < 1)
										{
										UserMsg.error(new StringBuffer().append(getName()).
											append(": IO Error: Data file does not exist").toString());
										
										// Stops the worker after the current pass.
										goStatus = false;
										
										continue;
										}
									
									// reset file
									
									SSG._dataFile = new BufferedReader(new FileReader(SSG._inputFile));
									
									SSG._lineNo = 0;
									}
								
								// read next line
								
								String line = SSG._dataFile.readLine();
								
								// if no line, this is an EOF
								
								if (line == null)
									{
									// close data file
									
									SSG._dataFile.close();
									
									SSG._dataFile = null;
									
									if (SSG._injection == true)
										{
										// data injection done, restore operation
										
										SSG._inputFile = "";
										
										SSG._mode = SSG._saveMode;
										
										SSG._injection = false;
										}
									else
										{
										// check if preamble is active. if so, do not use
										//	_passes in this context
										
										if (SSG._preamble <= 0)
											{
											// check if limited number of passes
											
											if (SSG._passes > 0)
												{
												SSG._passes--;
												
												// set mode back to random
												if (SSG._passes <= 0)
													{
													SSG._mode = MODE_RANDOM;
													}
												}
											}
										}
									
									// redo
									
									i--;
									
									continue;
									}
								
								SSG._lineNo++;
								
								if (line.startsWith(";") == true ||
									line.length() == 0)
									{
									// redo
									
									i--;
									
									continue;
									}
								
								// tokenize the line
								
								SSG._tokens = new StringTokenizer(line);
								
								// A line needs at least NDigitizerChannels columns. Columns map to
								// channels in order, and extra ones are ignored.
								if (SSG._tokens.countTokens() < SSG._nChannels)
									{
									UserMsg.error(new StringBuffer().append(getName()).
										append(": IO Error: Not enough data columns at line ").
										append(SSG._lineNo).
										toString());
									
									if (SSG._injection == true)
										{
										// data injection done, restore operation
										
										SSG._inputFile = "";
										
										SSG._mode = SSG._saveMode;
										
										SSG._injection = false;
										
										// redo
										
										continue;
										}
									else
										{
										goStatus = false;
										
										continue;
										}
									}
								}
							
							for (int ch = 0; ch < SSG._nChannels; ch++)
								{
								int value = 0;
								
								switch(SSG._mode)
									{
									case MODE_SINE:
										SSG._radianAccum[ch] += SSG._step;
										
										// normalize
										
										while (SSG._radianAccum[ch] > SSG._twoPi)
											{
											SSG._radianAccum[ch] -= SSG._twoPi;
											}
										
										// Keeping the accumulator within one cycle stops it
										// growing without bound.
										value = (int)(Math.sin(SSG._radianAccum[ch]) * SSG._peak);
										
										break;
									case MODE_RANDOM:
										// Uniform in the range -Peak to just under Peak.
										value = (int)(((SSG._random[ch].nextDouble() * 2.0) - 1.0) * ((double)SSG._peak));
										
										break;
									case MODE_RAMP:
										SSG._dRamp[ch] += SSG._delta;
										
										if (SSG._dRamp[ch] > SSG._peak)
											{
											SSG._dRamp[ch] = SSG._peak - SSG._span;
											}
										
										value = (int)(SSG._dRamp[ch]);
										
										break;
									case MODE_FILE:
										// if in preamble mode, generate random noise
										
										if (SSG._preamble > 0)
											{
											value = (int)(((SSG._random[ch].nextDouble() * 2.0) - 1.0) * ((double)SSG._peak));
											}
										else
											{
											// parse next token as an int
											
											value = Misc.atoi(SSG._tokens.nextToken());
											}
										
										break;
									default:
										value = i;
										
										break;
									}
								
								// The offset is added after every mode, including file data.
								SSG._samples[ch][i] = value + SSG._offset;
								}
							}
						
						// decrement preamble
						
						if (SSG._preamble > 0)
							{
							// The preamble counts down in seconds, one per generated second.
							SSG._preamble--;
							
							// if preamble is now 0, then also close file
							
							if (SSG._preamble <= 0)
								{
								// Closing here makes playback restart from the first line once the
								// preamble ends.
								if (SSG._dataFile != null)
									{
									SSG._dataFile.close();
									
									SSG._dataFile = null;
									}
								}
							}
						
						if (SSG._lastTime < SSG._currentTime)
							{
							// write SPS samples, one second worth
							
							SSG._lastTime++;
							
							// get the time in milliseconds
							
							long timeUTCMillis = SSG._lastTime * 1000L;
							
							// for each channel, write pkt
							
							for (int ch = 1; ch <= SSG._nChannels; ch++)
								{
								// create a new packet each time since this will be
								// the next packet passed on to the next module
								
								int[] data = new int[SSG._sps];
								
								System.arraycopy(SSG._samples[ch - 1], 0, data, 0, SSG._sps);
								
								// write out channel ch
								
								SMARTSData pkt = new SMARTSData(
									data, timeUTCMillis, SSG._sps, ch, SSG._digitizerId);
								
								SSG.publishOutput(pkt);
								}
							}
						
						// do every 10 seconds or so
						
						if (SSG._nextMetaOutput < SSG._currentTime)
							{
							// set up the disk space stats in the params
							
							String targetDir = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));
							
							if (targetDir.endsWith(File.separator) == false)
								{
								targetDir = targetDir + File.separator;
								}
							
							long diskTotalKB = JSupport.getDiskKBTotal(targetDir);
							
							long diskAvailableKB = JSupport.getDiskKBAvailable(targetDir);
							
							long diskUsedKB = diskTotalKB - diskAvailableKB;
							
							// For example, a total of 1,000,000 KB with 250,000 KB available gives
							// 75. The integer division truncates.
							long percentUsed = (diskUsedKB * 100L) / diskTotalKB;
							
							RuntimeParams.getParams().setValue(
								ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", SSG._digitizerId),
								percentUsed + "");
							
							// this is for param compatibility with OASIS software
							RuntimeParams.getParams().setValue(
								ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", SSG._digitizerId),
								(JSupport.getDiskKBAvailable(targetDir) * 1024L) + "");
							
							// set drive B to -1 for now
							RuntimeParams.getParams().setValue(
								ParamsList.tokenize("$sta$.LocalDriveBBytesFree", "sta", SSG._digitizerId),
								"-1");
							
							// update only every 10 seconds
							
							SSG._nextMetaOutput = SSG._currentTime + 10L;
							}
						
						// update pseudo OASIS SOH parameters
						if (SSG.isOASIS() == true)
							{
							if (SSG._lastSOHTime < SSG._currentTime)
								{
								// NOTE: we only do this once every 10 seconds
								
								double chg = (SSG._randomSOH.nextDouble() * 0.4D) - 0.2D;
								
								SSG._dummyTemperature += chg;
								
								SSG._dummyTemperature = 
									SSG.clip(SSG._dummyTemperature, 20.0D, 25.0D);
								
								chg = (SSG._randomSOH.nextDouble() * 0.2D) - 0.1D;
								
								SSG._dummyHumidity += chg;
								
								SSG._dummyHumidity =
									SSG.clip(SSG._dummyHumidity, 5.0D, 10.0D);
								
								// set the temperature and humidity
								
								RuntimeParams.getParams().setValue(
									ParamsList.tokenize(
									"$sta$.LocalTemperature", "sta", SSG._digitizerId), 
									Misc.places(SSG._dummyTemperature, 1));
								
								RuntimeParams.getParams().setValue(
									ParamsList.tokenize(
									"$sta$.LocalHumidity", "sta", SSG._digitizerId), 
									Misc.places(SSG._dummyHumidity, 1));
								
								// Despite its name, this holds the next update time, about 10
								// seconds ahead.
								SSG._lastSOHTime = SSG._currentTime + 10L;
								}
							}
						}
					catch (IOException e)
						{
						// The worker keeps running after an IO error, and the next pass tries
						// again.
						UserMsg.error(new StringBuffer().append(getName()).
							append(": IO Error: ").append(e.toString()).toString());
						}
					}
				}
			
			// ready for exit commands
			
			SSG.setReadyForShutdown();
			
			return;
			}
		}
	
	/**
	 *
	 * Returns the category for this module
	 */
	public String getCategory()
		{
		return("TestDataSource");
		}
	}
