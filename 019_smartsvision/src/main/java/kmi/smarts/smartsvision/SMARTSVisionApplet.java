/*
 * Builds a SMARTSVisionContainer and shows it, either as a browser applet or, through main, in a
 * standalone JFrame. makeContentPane reads the settings and the numbered CPV and SNS channel
 * parameters, creates the container, runs init then connect, and returns it as the content pane.
 * start installs a new container each time it is called. stop calls cleanup on the current
 * container and clears svc.
 */
package kmi.smarts.smartsvision;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JFrame;

import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * <p>Title: SMARTSVisionApplet</p>
 * <p>Description: This class creates and runs an instance of
 * SMARTSVisionContainer.
 * It can run both as applet and application.</p>
 */
public class SMARTSVisionApplet extends JApplet
{
  /**
   * Decides whether getParameter asks the applet environment or always yields null.
   */
  private boolean inAnApplet = true;
  SMARTSVisionContainer svc = null;

  public SMARTSVisionApplet()
  {
    this(true);
  }

  public SMARTSVisionApplet(boolean inAnApplet)
  {
    this.inAnApplet = inAnApplet;
    if (inAnApplet)
    {
      // Skip the system event queue check when running as an applet.
      this.getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
    }
  }

  /**
   * Start the applet.
   */
  public void start()
  {
    // Initialize for the applet
    setContentPane(makeContentPane());
  }

  public void stop()
  {
    // The null check makes stop harmless before start or when it is called twice.
    if (svc != null)
    {
      svc.cleanup();
      svc = null;
    }
  }

  public Container makeContentPane()
  {
    boolean realTimeFFT = false;
    boolean negative = false;
    int minBitLevel = 15;
    int maxTxChannels = 24;
    String diagnostics = "";
    boolean singlePane = false;
    Parameters cpvValues = new Parameters();
    Parameters snsValues = new Parameters();

    // Process the parameters
    if ("true".equals(getParameter("RealTimeFFT")))
    {
      realTimeFFT = true;
    }

    if ("true".equals(getParameter("Negative")))
    {
      negative = true;
    }

    if (getParameter("MinBitLevel") != null)
    {
      minBitLevel = Misc.atoi(getParameter("MinBitLevel"));
    }

    if (getParameter("MaxTxChannels") != null)
    {
      maxTxChannels = Misc.atoi(getParameter("MaxTxChannels"));
    }

    if (getParameter("Diagnostics") != null)
    {
      diagnostics = getParameter("Diagnostics");
    }

    if ("true".equals(getParameter("SinglePane")))
    {
      singlePane = true;
    }

    // Build CPV parameter list; stop at the first digitiser without channels
    for (int d = 1; d < 999; d++)
    {
      // Channels are read as CPV.dig1.ch1, CPV.dig1.ch2 and so on, up to the first missing channel
      // number. For example, if dig1 has ch1 to ch3 and dig2 has no ch1, three values are stored
      // and the scan ends at d=2.
      int chCount = 0;
      for (int c = 1; c < 999; c++)
      {
        String dch = "CPV.dig" + d + ".ch" + c;
        String val = getParameter(dch);
        if (val == null)
        {
          break;
        }
        else
        {
          cpvValues.setValue(dch, val);
          chCount++;
        }
      }
      // A digitiser whose ch1 is absent ends the whole scan, so later digitisers are not read.
      if (chCount == 0)
      {
        break;
      }
    }

    // Build SNS parameter list; stop at the first digitiser without channels
    for (int d = 1; d < 999; d++)
    {
      // Uses the same numbering and stopping rule as the CPV scan, with the SNS prefix.
      int chCount = 0;
      for (int c = 1; c < 999; c++)
      {
        String dch = "SNS.dig" + d + ".ch" + c;
        String val = getParameter(dch);
        if (val == null)
        {
          break;
        }
        else
        {
          snsValues.setValue(dch, val);
          chCount++;
        }
      }
      if (chCount == 0)
      {
        break;
      }
    }

    // Create the container
    svc = new SMARTSVisionContainer(getParameter("VisionHost"),
                            getParameter("VisionPort"),
                            realTimeFFT,
                            negative,
                            minBitLevel,
                            maxTxChannels,
                            cpvValues,
                            snsValues,
                            diagnostics,
                            singlePane);
    // init runs before connect. A failure in either prints the stack trace and ends the JVM with
    // status 0.
    try
    {
      svc.init();
      svc.connect();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(0);
    }
    return svc;
  }

  public String getParameter(String name)
  {
    // When inAnApplet is false this always returns null, so makeContentPane keeps every default
    // and passes a null host and port.
    return inAnApplet ? super.getParameter(name) : null;
  }

  /**
  * Run the SMARTSVisionApplet applet from the command line.
  */
  public static void main(String[] args)
  {
    JFrame frame = new JFrame("Application version: ROCKVisionApplet");
    SMARTSVisionApplet thisApplet;
    try
    {
      // Passing false makes every parameter lookup return null.
      thisApplet = new SMARTSVisionApplet(false);
      frame.setContentPane(thisApplet.makeContentPane());
      frame.pack();
      frame.setVisible(true);
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
