package kmi.smarts.module;

import kmi.smarts.guilib.VScopeApp;
import kmi.smarts.guilib.VScopeFrame;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;

/**
 * Oscilloscope Module. Observes data and displays a small set of it.
 *
 * <p><img src="{@docRoot}/snapshots/kmi/smarts/module/vscopesnap.gif"><br>
 * <i>Oscilloscope module GUI</i>
 *
 *
 * <strong>Periodic Behavior</strong>
 * This object is driven only by arriving data, taking no periodic action
 * on its own.
 *
 *
 * <strong>Requirement On Other Objects</strong>
 * This object does not notice the triggering flag.
 *
 *
 * <strong>Configuration Parameters</strong>
 * <ul>
 * <li><strong>ScaleFactor :</strong>Optional. Initial scaling factor to apply.
 * </ul>
 */
public class VScopeModule
extends SMARTSModule
{
    /**
     * Created in onCreate. onInit and onArrival both assume it is already set.
     */
    private VScopeFrame _vscopeFrame = null;


    /** Constructor. Create a new oscilloscope window. */
    protected void onCreate()
    throws SMARTSException
    {
        setReadyForShutdown();

        //--create the frame's contents--//
        _vscopeFrame = VScopeApp.createFrame("VScope    " + getName(),
                null,
                false,
                false,
                false,
                15,
                3355443.2, 1.25, "");

        //--tweak the initial scaling factor--//
        String sScaleFactor = getConfig().getValue("ScaleFactor");
        // The raw string goes to the frame. If ScaleFactor is absent, the frame keeps the scale it
        // was created with.
        if (sScaleFactor != null) {
            _vscopeFrame.setScaleFactor(sScaleFactor);
        }
    }


    /** Extensible initialization. */
    protected void onInit()
    {
        //--reset all internal state--//
        _vscopeFrame.reset();
    }


    /** Observe the data stream. */
    protected final void onArrival(final String src, final SMARTSData sd)
    {
        //--just update if active--//
        if (!isEnabled()) return;

        // Every channel draws into the same frame. The lock keeps one arrival's add, rate update
        // and render from interleaving with another arrival's. Objects with no samples are
        // skipped.
        synchronized(this) {
            if (sd.getNSamples() > 0) {
                //--render the new data--//
                _vscopeFrame.addSamples(sd.getSamples());
                _vscopeFrame.setSPS(sd.getSPS());
                _vscopeFrame.render();
            }
        }
    }

    public String getCategory() {
        return("GUI");
    }

    /** Inspection is controlled. */
    public final boolean requiresRegistration() { return(true); }

}
