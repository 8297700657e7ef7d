package kmi.smarts.module;

import kmi.smarts.guilib.SOHGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

/** Opens the SOH window (SOHGUI) and forwards arrivals and broadcasts to it, as PGASOH does for PGAGUI. */
public class SOHView extends SMARTSModule {
    private SOHGUI _gui = null;

    protected void onCreate() throws SMARTSException {
        setReadyForShutdown();
        _gui = new SOHGUI(getConfig());
        _gui.show();
    }

    protected void onArrival(String src, SMARTSData data) {
        _gui.arrivals(data);
    }

    protected void onBroadcast(Parameters parameters) {
        _gui.broadcasts(parameters);
    }

    public String getCategory() { return "Monitor"; }
}
