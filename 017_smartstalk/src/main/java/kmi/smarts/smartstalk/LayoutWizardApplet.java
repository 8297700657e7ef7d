/*
 * Wraps a LayoutWizardContainer so that it can run either as an applet or inside a JFrame through
 * main. In applet mode, start builds the container from six applet parameters. In application
 * mode, getParameter returns null for every name, so the container receives six nulls.
 */
package kmi.smarts.smartstalk;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * This class is an applet representation of the process
 */
public class LayoutWizardApplet extends JApplet {
  private boolean inAnApplet = true;
  LayoutWizardContainer svc = null;

  public LayoutWizardApplet() {
    // The no-argument constructor is the one an applet host uses, so it assumes applet mode.
    this(true);
  }

  public LayoutWizardApplet(boolean isAnApplet) {
    inAnApplet = isAnApplet;

    if (isAnApplet) {
      // Only set when running inside an applet
      getRootPane().putClientProperty("defeatSystemEventQueueCheck",
                                      Boolean.TRUE);
    }
  }

  public void start() {
    // A fresh container is built on each start, replacing any earlier content pane.
    setContentPane(makeContentPane());
  }

  public void stop() {
    if (svc != null) {
      svc = null;
    }
  }

  public Container makeContentPane() {

    svc = new LayoutWizardContainer(getParameter("HTTPHost1"),
                                    getParameter("HTTPHost2"),
                                    getParameter("HTTPPort"),
                                    getParameter("HTTPAdv"),
                                    getParameter("BaseDir"),
                                    getParameter("FTP") );
    try {
      // If init fails, the JVM exits with status 0 after the stack trace is printed.
      svc.init();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }

    return svc;
  }

  public String getParameter(String name) {
    // Outside applet mode this answers null for every name instead of asking the applet host.
    return inAnApplet ? super.getParameter(name) : null;
  }

  // This main() method is only used when run as an application
  public static void main(String[] args) {
    JFrame app = new JFrame("Application version: LayoutWizardApplet");

    try {
      LayoutWizardApplet applet = new LayoutWizardApplet(false);
      app.setContentPane(applet.makeContentPane());

      app.pack();

      app.setVisible(true);
      // Closing only disposes this window; it does not call System.exit.
      app.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
