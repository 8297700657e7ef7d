package kmi.smarts.module;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.UIManager;

import kmi.smarts.guilib.ChannelSelectDialog;
import kmi.smarts.guilib.VScopeProxy;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.StringCallback;

/**
 *  <I>A single VScope per channel module.</I>
 *
 *  <P> This module opens a dialog and when a channel is selected, a
 *  new vertical scope opens to display the channel. Multiple channels
 *  can be selected at the same time.
 *
 *  <H2>Parameters</H2>
 *  <DL>
 *      <DT>AutoView</DT>
 *      <DD>Specifies the number of channels whose vscope is opened
 *      automatically when their data first arrives. Other channels can
 *      be opened from the dialog. Default is 0.
 *      </DD>
 *  </DL>
 */
public class MultiChVScope extends SMARTSModule {
    /**
     * Maps each unique id to its VScopeProxy; an id is added to the dialog once, on its first
     * arrival.
     */
    private Hashtable _uniqStaChList = new Hashtable();  // channel id to vscope
    private Object _empty = new Object();
    private ChannelSelectDialog _dlg = null;
    private StringCallback _viewHandler = new ViewHandler();
    private StringCallback _closeAllHandler = new CloseAllHandler();
    private StringCallback _exitSMARTSHandler = new ExitSMARTSHandler();
    private int _autoView = 0;

    protected void onCreate() throws SMARTSException {
        // Ready for shutdown from the start, so this module never delays it.
        setReadyForShutdown();
        try {
            // If the system look and feel cannot be set, the default stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception ex) {
        }
        _dlg = new ChannelSelectDialog(null, "Multi-Channel VScope", false);
        _dlg.setHandlers(_viewHandler, _closeAllHandler, _exitSMARTSHandler);
        _autoView = getConfig().getInt("AutoView", 0);
    }
 
    /**
     *  <I>Called when the module starts running. Implement startup
     *  functionality here.</I>
     */
    protected void onInit() {
        _uniqStaChList.clear();
        _dlg.setVisible(true);
    }
 
    /** 
     *  Called when data arrives at a module. The module determines if
     *  the data is of interest and takes any required action.
     *  @param sourceName the name of the source module
     *  @param data the data available at the module
     */ 
    protected final void onArrival(String sourceName, SMARTSData data) {
        String uniqId = data.getUniqId();
        // check for new channel that has it's own vscope
        if(_uniqStaChList.containsKey(uniqId) == false) {
            // The first block from a new channel only creates its scope and is not displayed.
            VScopeProxy proxy = new VScopeProxy(
                uniqId, null, -1, false, false, 15, 3.3554432E06, 150./120., "");
            _uniqStaChList.put(uniqId, proxy);
            _dlg.addSelection(uniqId);
            // Only the first AutoView new channels open automatically.
            if(_autoView>0) {
                --_autoView;
                proxy.create();
            }
            return;
        }
        if(data.getNSamples()>0) {
            ((VScopeProxy)_uniqStaChList.get(uniqId)).addSamples(data);
        } 
    }
 
    /** 
     *  Get module category 
     *  @return the module category
     */ 
    public String getCategory() { return "GUI"; }

    /** This module must be registered as a unique instance. */
    public final boolean requiresRegistration() { return true; }

    class ViewHandler implements StringCallback {
        /**
         * id must be one added to the dialog, since other ids have no proxy.
         */
        public void handle(String id) {
            ((VScopeProxy)(_uniqStaChList.get(id))).create();
        }
    }
    class CloseAllHandler implements StringCallback {
        public void handle(String id) {
            // Proxies stay in the table, so later data still reaches them.
            Enumeration elements = _uniqStaChList.elements();
            while(elements.hasMoreElements()) {
                ((VScopeProxy)elements.nextElement()).destroy();
            }
        }
    }
    class ExitSMARTSHandler implements StringCallback {
        public void handle(String id) {
            // Scopes are closed before the factory shuts down.
            _dlg.setVisible(false);
            _closeAllHandler.handle("");
            SMARTSModuleFactory.shutdown();
        }
    }
}
