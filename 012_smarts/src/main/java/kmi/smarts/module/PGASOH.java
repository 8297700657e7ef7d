package kmi.smarts.module;

import kmi.smarts.guilib.PGAGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class PGASOH extends SMARTSModule {
    private PGAGUI _gui = null;


    /** Creates the PGA SOH GUI. */
    protected void onCreate() throws SMARTSException {
        // Marked ready first, since the GUI holds nothing a shutdown must wait for.
        setReadyForShutdown();  // There is nothing here to interrupt via a shutdown signal.
	try {
	    _gui = new PGAGUI();
	    _gui.show();
	}
	catch (NoClassDefFoundError err) {
	    UserMsg.log(getName()+": PGAGUI cannot be used in this system!!!");
	    System.out.println(getName()+": PGAGUI cannot be used in this system!!!");
	    _gui = null;
	}
    }

    /** This catches all arrivals and forwards them on to the GUI. */
    protected void onArrival(String src, SMARTSData data) {
	if (_gui != null) _gui.arrivals(data);
    }

    /** This method forwards all broadcast signals. */
    protected void onBroadcast(Parameters parameters) {
	if (_gui != null) _gui.broadcasts(parameters);
    }

    /** @see SMARTSModule#getCategory **/
    public String getCategory() { return "Monitor"; }
}
