/*
 * Hosts a SMARTSUploadContainer either as an applet or, through main, inside a standalone frame.
 * start builds the container from six applet parameters and sets it as the content pane; outside
 * an applet every parameter reads as null. If the container's init throws, the stack trace is
 * printed and the JVM exits.
 */
package kmi.smarts.guilib;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class SMARTSUploadApplet extends JApplet {
  private boolean inAnApplet = true;
  SMARTSUploadContainer svc = null;

  public SMARTSUploadApplet() {
   this(true);
  }
  public SMARTSUploadApplet(boolean inAnApplet) {
    this.inAnApplet = inAnApplet;

    if (inAnApplet) {
      this.getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
    }
  }
  public void start() {
     setContentPane(makeContentPane());
  }
  public void stop() {
    if(svc!=null) {
      // Only drops the reference to the container; the content pane set by start stays in place.
      svc=null;
    }
  }
  public Container makeContentPane() {
    svc=new SMARTSUploadContainer(getParameter("HTTPHost"),getParameter("BaseDir"),getParameter("Rock"),getParameter("TSA"),getParameter("Firefly"),getParameter("FTP"));
    
    try {
      svc.init();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
    return svc;
  }

  public String getParameter(String name) {
    return inAnApplet ? super.getParameter(name) : null;
  }

  public static void main(String[] args) {
    JFrame frame = new JFrame("Application version: "
                              + "ROCKUploadApplet");

    

    try {
      // Runs with inAnApplet false, so all six parameters reach the container as null; an init
      // failure calls System.exit inside makeContentPane before this catch is reached.
      frame.setContentPane(new SMARTSUploadApplet(false).makeContentPane());
      frame.pack();
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.setVisible(true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
}
