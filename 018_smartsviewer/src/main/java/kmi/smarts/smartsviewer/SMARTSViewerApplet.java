package kmi.smarts.smartsviewer;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class SMARTSViewerApplet extends JApplet {

    private boolean inAnApplet = true;

    /**
     * create the SMARTSViewerApplet for running inside an applet
     */
    public SMARTSViewerApplet() {
        this(true);
    }

    /**
     * create the SMARTSViewerApplet
     * @param applet Boolean  if true, the SMARTSViewerApplet runs inside an applet
     * and defeats the system event queue check. */
    public SMARTSViewerApplet(boolean applet) {
        inAnApplet = applet;
        if (inAnApplet) {
            // Swing otherwise checks access to the system event queue, which an applet's security
            // manager may refuse.
            getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
        }
    }

    /**
     * create the content pane
     */
    public void start() {
        // Runs on every applet start, building a fresh container that stop() later cleans up.
        setContentPane(makeContentPane());
    }

    SMARTSViewerContainer svc = null;

    /**
     * cleanly get rid of the SMARTSViewer
     */
    public void stop() {
        if (svc != null) {
            svc.cleanup();
            // Clearing the field stops a repeated stop() from cleaning up twice.
            svc = null;
        }
    }

    /**
     * @return a panel that contains the SMARTSViewer
     */
    public Container makeContentPane() {

        // Parameters missing from the applet's page arrive as null.
        svc = new SMARTSViewerContainer(getParameter("HTTPHost"), getParameter("HTTPPort"), getParameter("HTTPExt"));
        try{
		svc.init();
		svc.connect();
        }catch(Exception e){
		e.printStackTrace();
		if (!inAnApplet) {
		    System.exit(1);
		}
        }
        return svc;
    }

    public String getParameter(String name) {
        return inAnApplet ? super.getParameter(name) : null;
    }

    public static void main(String[] argv) {
        JFrame frame = new JFrame("Application version: ROCKViewerApplet");
        try {
            SMARTSViewerApplet applet = new SMARTSViewerApplet(false);
            frame.setContentPane(applet.makeContentPane());
            frame.pack();
            frame.setVisible(true);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
