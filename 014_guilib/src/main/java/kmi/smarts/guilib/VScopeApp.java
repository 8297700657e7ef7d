package kmi.smarts.guilib;

import javax.swing.UIManager;

import kmi.guiutil.GUI;

/**
 *  Help class to launch VScopes and keep singletons of the same data if needed
 *
 */
public class VScopeApp {

    private static boolean packFrame = false;
    private static boolean _ranOnce = false;
    private static Object _lock = new Object();
    private static int _instanceCount = 0;
    
    /**
     * Launch frame
     */
    //Construct the application
    public VScopeApp() {
        createFrame("VScope", null, true, false, false, 15, 1.0, -1.0, "");
    }
    
    //Main method
    public static void main(String[] args) {
        new VScopeApp();
    }

    /**
     * Hook other apps up to this
     * @return
     */
    public static VScopeFrame createFrame(String title, String channel, boolean standAlone, boolean realTimeFFT, boolean negative, int minBitLevel, double cpv, double sns, String diagnostics) {        
        _instanceCount++;
        synchronized(_lock) {
        // The system look and feel is set once per JVM, before the first frame is built. Failures
        // are ignored and the default stays.
        if(!_ranOnce) {
            _ranOnce = true;
            //Use the look and feel of this OS
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch(Exception e) {}
        }
        }

        VScopeFrame frame = new VScopeFrame(title, channel, standAlone, realTimeFFT, negative, minBitLevel, cpv, sns, diagnostics);
        if (packFrame) {
            frame.pack();
        }
        else {
            frame.validate();
        }
        // Place the window at the right edge, stacked by instance count
        int app_size = Math.min(GUI.SCREEN_SIZE.width - 100, 1032);
        frame.setLocation( GUI.SCREEN_SIZE.width - (app_size + 10), 1 + (_instanceCount-1)%3 * 256);
        frame.setVisible(true);
        return frame;
    } // createFrame()
    
} // public class VScopeApp
