/*
 * Holds a chamber at a target temperature by running external settemp and readtemp commands.
 * Broadcast settemp commands set volatile flags and the target value. A worker thread started in
 * onCreate waits until the module is enabled, then runs tempLoop, which applies each new request,
 * polls the temperature every TempPoll+1 loop passes, and reissues the setpoint when the reading
 * drifts away from the target or stalls far from it. When the loop ends or throws, the worker
 * calls the factory shutdown.
 */
package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class TempController extends SMARTSModule
{

	/**
	 * Sentinel meaning no valid temperature; a requested or read value equal to it is treated as
	 * missing, so -255 itself can never be set.
	 */
	static final int BAD_TEMP = -255;
	/**
	 * These flags and the target are written by broadcasts and read by the worker thread.
	 * _firstTemp enables polling once a numeric target has been applied, and on/off commands clear
	 * it.
	 */
	private volatile boolean _firstTemp = false;
	private volatile boolean _newTemp = false;
	private volatile boolean _forceOn = false;
	private volatile boolean _forceOff = false;
	private volatile boolean _snfMode = false;
	private boolean _tempForce = false;
	private int _tempPoll = 300;
	private float _bigDelta = 20.0f;
	private float _fudgeFactor = 5.0f;
	private volatile float _newTempValue = BAD_TEMP;
	private TempWorker _tempWorker = null;

	@Override
	public void onInit() {
		setReadyForShutdown();
	}

	@Override
	protected void onArrival(String src, SMARTSData sd)
	{
		UserMsg.error(getName() + " Unexpected arrival.");
	}

	@Override
	protected void onCreate() throws SMARTSException
	{
		_tempPoll = getConfig().getInt("TempPoll", 300);
		_bigDelta = getConfig().getFloat("BigTempDelta", 20.0f);
		_fudgeFactor = getConfig().getFloat("FudgeFactor", 2.0f);
		_tempForce = getConfig().getBoolean("TempForce", false);
		_tempWorker = new TempController.TempWorker(this);
		_tempWorker.setName(getName());
		_tempWorker.start();
	}

	private static class TempWorker extends Thread
	{
		private final TempController controller;
		private TempWorker(TempController controller) {
			this.controller = controller;
		}

		@Override
	    public void run()
	    {
		   // Idles in one-second steps until enabled; if quit comes first, tempLoop returns at
		   // once and shutdown follows.
		   while (!controller.isQuit() && !controller.isEnabled()) {
			   Misc.sleep(1000);
		   }
		   try {
			   controller.tempLoop();
		   } catch (Exception e) {
			   UserMsg.error(e);
		   }
		   // Reached after a normal exit and after an exception alike.
		   SMARTSModuleFactory.shutdown();
	    }
	}

	@Override
	protected void onBroadcast(Parameters cmd)
	{
		String command = cmd.getValue("Argv0", "none");
		if (command.equalsIgnoreCase("settemp")) {
			String argv1 = cmd.getValue("Argv1", "none");
			if (argv1.equalsIgnoreCase("on")) {
				_forceOn = true;
				_forceOff = false;
				_firstTemp = false;
				_newTemp = true;
				_snfMode = false;
			} else if (argv1.equalsIgnoreCase("off")) {
				_forceOff = true;
				_forceOn = false;
				_firstTemp = false;
				_newTemp = true;
				_snfMode = false;
			} else if (argv1.equalsIgnoreCase("snf")) {
				_snfMode = true;
			} else if (argv1.equalsIgnoreCase("std")) {
				_snfMode = false;
			} else {
				// Any other argument is read as a number; a result equal to BAD_TEMP leaves all
				// state unchanged.
				float newTemp = cmd.getFloat("Argv1", BAD_TEMP);
				if (newTemp != BAD_TEMP) {
					_newTempValue = newTemp;
					_forceOn = false;
					_forceOff = false;
					_newTemp = true;
					_snfMode = false;
				}
			}
		}
	}
	protected void tempLoop() throws Exception
	{
		// samples counts down by one on each enabled pass, and a reading is taken when it drops
		// below zero. It is then reset so the next reading comes TempPoll+1 passes later, for
		// example 301 passes of about a second with the default 300.
		int samples = _tempPoll;
		float lastTemp = BAD_TEMP;
		_firstTemp = false;
		_newTemp = false;
		while (!isQuit() && !isShutdownPending()) {
			if (isEnabled()) {
				if (_newTemp) {
					_newTemp = false;
					if (_forceOn) {
						setTheControl("on");
					} else if (_forceOff) {
						setTheControl("off");
					} else {
						if (!_firstTemp) {
							_firstTemp = true;
						}
							setTheTemperature(_newTempValue);
							// Clearing lastTemp and forcing samples to -1 makes a reading on this
							// same pass that only records a baseline; comparisons start with the
							// following reading.
							lastTemp = BAD_TEMP;
							samples = -1;
					}
				}
				// In snf mode polling pauses: continue skips both the countdown and the bottom
				// sleep, so each pass waits one second here instead.
				if (_snfMode) {
					Misc.sleep(1000);
					continue;
				}
				if (samples < 0) {
					if (_firstTemp) {
						float readTemp = BAD_TEMP;
						try {
							String[] tempStr = SystemCall.runWithStdIO("readtemp", null, null);
							if (tempStr[0].length() > 0) {
								readTemp = Misc.atof(tempStr[0]);
							}
						} catch (Exception e) {
							UserMsg.error("*** Can't get temperature: " + e.getMessage());
						}
						if (readTemp == BAD_TEMP) {
							UserMsg.error("*** Can't read current temperature");
						} else if (lastTemp != BAD_TEMP) {
							// Drifting away means the error grew by more than the fudge factor
							// since the last reading; for example, target 20, last 22 and now 28
							// with fudge 2 gives 8 > 4.
							if ((Math.abs(readTemp - _newTempValue)) >
								(Math.abs(lastTemp - _newTempValue) + _fudgeFactor)) {
								UserMsg.error("*** Not maintaining temperature. Currently " + readTemp +
												", set to " + _newTempValue);
								// With TempForce, the chamber is switched on and given ten seconds
								// before the setpoint is sent again.
								if (_tempForce) {
									setTheControl("on");
									Misc.sleep(10000);
								}
								setTheTemperature(_newTempValue);
							} else if (Math.abs(readTemp - _newTempValue) > _bigDelta &&
									Math.abs(readTemp - lastTemp) < _fudgeFactor) {
								// Stuck means still more than BigTempDelta off target yet changed
								// by less than the fudge factor; for example, target -40, last 25
								// and now 26 gives 66 > 20 and 1 < 2.
								UserMsg.error("*** Not tracking temperature. Currently " + readTemp +
											", set to " + _newTempValue);
								if (_tempForce) {
									setTheControl("on");
									Misc.sleep(10000);
								}
								setTheTemperature(_newTempValue);
							}
						}
						lastTemp = readTemp;
					}
					// Set one above TempPoll because the decrement below runs on this same pass.
					samples = _tempPoll + 1;
				}
				samples--;
			}
			Misc.sleep(1000);
		}
	}
	// this method sets the new temperature
	boolean setTheTemperature(float value) {
		boolean retVal = true;
		try {
			// Returns false and logs if the external command throws; the callers here ignore the
			// result.
			SystemCall.run("settemp " + Misc.places(_newTempValue, 1), false);
		} catch (Exception e) {
			retVal = false;
			UserMsg.error("*** Can't set temperature: " + e.getMessage());
		}
		return retVal;
	}
	// this method sets on or off for forced control
	boolean setTheControl(String value) {
		boolean retVal = true;
		try {
			// Sends the word as the settemp argument; returns false and logs when the call throws.
			SystemCall.run("settemp " + value, false);
		} catch (Exception e) {
			retVal = false;
			UserMsg.error("*** Can't turn chamber " + value + ": " + e.getMessage());
		}
		return retVal;
	}	
	
	public String getCategory() {
		return "Statistics";
	}
}
