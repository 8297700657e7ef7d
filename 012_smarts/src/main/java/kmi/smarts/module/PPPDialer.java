/*
 * Runs a background thread that runs the "pppdial" system command whenever a dial is requested.
 * Requests come from NOTIFY broadcasts (event start or end when OnEvent is set, SOH file notices
 * when OnSOH is set) or from a repeating OnInterval timer in minutes. They reach the worker
 * through the volatile _timeToDial and _dialReason fields. The worker retries every five minutes
 * until a dial returns status 0 or MaxRetry minutes pass, then clears the request and restarts the
 * interval timer.
 */
package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class PPPDialer extends SMARTSModule
	{
	protected String _moduleName = null;
	/**
	 * Written by onBroadcast and the worker, and polled by the worker; volatile so each poll sees
	 * the latest value.
	 */
	protected volatile boolean _timeToDial = false;
	protected volatile String _dialReason = "N/A";
	protected DialerWorker _dialerWorker = null;
	/**
	 * Epoch milliseconds of the next interval dial, or -1 when OnInterval is zero or negative,
	 * which turns interval dialing off.
	 */
	protected long _nextDialInterval = -1L;
	
	protected static final long MIN_TO_MILLIS = 60 * 1000L;
	protected static final long WAIT_BEFORE_REDIAL = 5 * MIN_TO_MILLIS;
	
	/**
	 * Module onCreate method called when the module is first loaded.
	 */
	protected void onCreate()
	throws SMARTSException
		{
		setReadyForShutdown();
		
		_moduleName = getName();
		
		_timeToDial = false;
		_dialReason = "N/A";
		
		newDialInterval();
		
		_dialerWorker = new DialerWorker(this);
		_dialerWorker.start();
		
		return;
		}
	
	/**
	 * Should never be called
	 */
	protected final void onArrival(String fromModuleName, SMARTSData data)
		{
		UserMsg.error(new StringBuffer().append(getName()).
			append(" Unexpected call to onArrival()").toString());
		
		return;
		}
	
	/**
	 * Returns the name of the module
	 */
	protected String getModuleName()
		{
		return(_moduleName);
		}
	
	/**
	 * Returns the category for this module
	 */
	public String getCategory()
		{
		return("Telemetry");
		}
	
	/**
	 * Handle broadcasts.
	 * 
	 * 	PPPDialer should react upon seeing these messages:
	 * 
	 * 		NOTIFY EVENTSTART
	 * 		NOTIFY EVENTEND
	 * 		NOTIFY SOHFILE
	 */
	protected void onBroadcast(Parameters params)
		{
		if (isEnabled() == false)
			{
			// nothing to do
			return;
			}
		
		String command = params.getValue("Argv0", "");
		
		String value = params.getValue("Argv1", "");
		
		if (command.equalsIgnoreCase("NOTIFY") == true)
			{
			// Only a flag is set here, so several notices that arrive before the worker polls lead
			// to one dial, reported with the last reason set.
			if (getConfig().getBoolean("OnEvent", false) == true)
				{
				if (value.equalsIgnoreCase("EVENTSTART") == true)
					{
					// let worker know we want to dial
					_timeToDial = true;
					_dialReason = "Event Start";
					}
				else if (value.equalsIgnoreCase("EVENTEND") == true)
					{
					// let worker know we want to dial
					_timeToDial = true;
					_dialReason = "Event End";
					}
				}
			
			if (getConfig().getBoolean("OnSOH", false) == true)
				{
				if (value.equalsIgnoreCase("SOHFile") == true)
					{
					// let worker know we want to dial
					_timeToDial = true;
					_dialReason = "SOH Change";
					}
				}
			}
		
		return;
		}
	
	/**
	 * Set the next dial interval time
	 */
	private void newDialInterval()
		{
		_nextDialInterval = -1L;
		
		long interval = getConfig().getLong("OnInterval", 0L);
		
		if (interval > 0L)
			{
			// For example, OnInterval 60 read at time T gives T + 3,600,000 ms.
			_nextDialInterval = System.currentTimeMillis() + (interval * MIN_TO_MILLIS);
			}
		
		return;
		}
	
	/**
	 * Worker thread
	 */
	private static class DialerWorker extends Thread
		{
		private final PPPDialer dialer;
		
		private DialerWorker(PPPDialer _dialer)
			{
			dialer = _dialer;
			
			return;
			}
		
		/**
		 * Worker thread called by the Thread class.
		 */
		public void run()
			{
			// Polls once a second until the module is first enabled; after that, disabling only
			// pauses the checks inside the main loop.
			while (dialer.isQuit() == false && dialer.isEnabled() == false)
				{
				Misc.sleep(1000L);
				}
			
			while (dialer.isQuit() == false && SMARTSModule.isShutdownPending() == false)
				{
				if (dialer.isEnabled() == true)
					{
					long timeNow = System.currentTimeMillis();
					
					if (dialer._nextDialInterval > 0L)
						{
						if (timeNow > dialer._nextDialInterval)
							{
							dialer._dialReason = "Interval";
							dialer._timeToDial = true;
							
							dialer.newDialInterval();
							}
						}
					else
						{
						// While no interval is scheduled, OnInterval is read again on each
						// one-second pass.
						dialer.newDialInterval();
						}
					
					if (dialer._timeToDial == true)
						{
						long timeNow2 = System.currentTimeMillis();
						
						// Retry window. With the default MaxRetry of 30, attempts start at about
						// 0, 5, 10, 15, 20 and 25 minutes, which is about six tries if each call
						// returns quickly.
						long timeEnd = timeNow2 + 
							(dialer.getConfig().getLong("MaxRetry", 30L) * MIN_TO_MILLIS);
						
						while (timeNow2 < timeEnd)
							{
							try
								{
								UserMsg.log(new StringBuffer().append(dialer.getModuleName()).
									append(" Request PPP dial at ").
									append(dialer._dialReason).
									toString());
								
								// Only exit status 0 counts as a connected link; any other status
								// or an exception falls through to the five-minute wait.
								int status = SystemCall.run("pppdial", true);
								
								if (status == 0)
									{
									// dial succeeded, ask the retry manager
									//	to start now
									
									RetryMgr.requestRetryASAP(1);
									
									break;
									}
								}
							catch (Exception e)
								{
								UserMsg.error(new StringBuffer().
									append(dialer.getModuleName()).
									append(": ").
									append(e.toString()).
									toString());
								}
							
							Misc.sleep(WAIT_BEFORE_REDIAL);
							
							timeNow2 = System.currentTimeMillis();
							}
						
						// Cleared after success or once the window runs out, so a request set
						// during the retries is absorbed by this one. The interval timer then
						// restarts from now.
						dialer._timeToDial = false;
						
						dialer.newDialInterval();
						}
					}
				
				Misc.sleep(1000L);
				}
			
			return;
			}
		}
	}
