package kmi.smarts.module;

import kmi.smarts.guilib.OASISGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

/**
 * OASIS monitor module: passes all arrivals and broadcasts on to the OASIS GUI.
 */

public class OASIS extends SMARTSModule
{
    private OASISGUI _gui = null;

    /**
     * Creates and shows the OASIS GUI
     */
    protected void onCreate() throws SMARTSException
    {
        setReadyForShutdown();
        _gui = new OASISGUI();
	_gui.show();	      
    }

    public final boolean requiresRegistration()  { return true; }

    protected void onArrival(String src, SMARTSData data)
    {
	_gui.arrivals(data);
    }

    protected void onBroadcast(Parameters p)
    {
	_gui.broadcasts(p);
    }

    public String getCategory()
    {
      return "Monitor";
    }

}
