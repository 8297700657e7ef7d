package kmi.smarts.module;

import kmi.smarts.guilib.Q330TestGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Test module that shows the Q330TestGUI
 */
public class Q330Test extends SMARTSModule
	{
	private Q330TestGUI _gui = null;
	
	/**
	 * Module onCreate method called when the module is first loaded.
	 */
	protected void onCreate()
	throws SMARTSException
		{
		// Shutdown is never held back by this module.
		setReadyForShutdown();
		
		try
			{
			_gui = new Q330TestGUI();
			
			_gui.show();
			}
		catch (NoClassDefFoundError nde)
			{
			UserMsg.log(new StringBuffer().append(getName()).
				append(": Q330TestGUI cannot be used in this system!!!").toString());
			
			System.out.println(new StringBuffer().append(getName()).
				append(": Q330TestGUI cannot be used in this system!!!").toString());
			
			_gui = null;
			}
		
		return;
		}
	
	/**
	 * Called by SMARTS when an arrival occurs.
	 */
	protected void onArrival(String fromModuleName, SMARTSData data)
		{
		if (_gui != null)
			{
			_gui.arrivals(data);
			}
		
		return;
		}

	protected void onInit()
		{
		if (_gui != null)
			{
			_gui.onInit();
			}
		
		return;
		}
	
	/**
	 * This handles broadcast messages sent by SMARTS
	 */
	protected void onBroadcast(Parameters params)
		{
		if (_gui != null)
			{
			_gui.broadcasts(params);
			}
		
		return;
		}
	
	public String getCategory()
		{
		return("Monitor");
		}
	}
