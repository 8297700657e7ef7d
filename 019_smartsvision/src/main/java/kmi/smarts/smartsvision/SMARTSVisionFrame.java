package kmi.smarts.smartsvision;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.tools.Parameters;

/**
 * <p>Title: SMARTSVisionFrame</p>
 * <p>Description: Application frame based on the SMARTSVisionContainer
 * class. This class creates and runs an instance of
 * SMARTSVisionContainer.</p>
 */
public class SMARTSVisionFrame extends JFrame
{
  /**
   * Set by makeContentPane and cleared on window close, so cleanup runs at most once per
   * container.
   */
  SMARTSVisionContainer svc = null;

  // Members representing SMARTSVision parameters
  private String _hostAddr;
  private String _port;
  private boolean _realTimeFFT = false;
  private boolean _negative = false;
  private int _minBitLevel = 15;
  private int _maxTxChannels = 24;
  /**
   * Off by default: closing the window only cleans up unless setSysExitEnabled(true) was called.
   */
  private boolean _sysExitEnabled = false;
  private Parameters _cpvValues = new Parameters();
  private Parameters _snsValues = new Parameters();
  private String _diagnostics = "";
  private boolean _singlePane = true;

  // Bean constructor.
  public SMARTSVisionFrame()
  {
    // Window events are enabled so processWindowEvent receives WINDOW_CLOSING even with no
    // listener registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Constructor taking the set of ROCKVision parameters.
  public SMARTSVisionFrame(String hostAddr,
                   String port,
                   boolean realTimeFFT,
                   boolean negative,
                   int minBitLevel,
                   int maxTxChannels,
                   Parameters cpvValues,
                   Parameters snsValues,
                   String diagnostics,
                   boolean singlePane)
  {
    // The fields must be set before jbInit, because makeContentPane builds the container from
    // them.
    _hostAddr = hostAddr;
    _port = port;
    _realTimeFFT = realTimeFFT;
    _negative = negative;
    _minBitLevel = minBitLevel;
    _maxTxChannels = maxTxChannels;
    _cpvValues = cpvValues;
    _snsValues = snsValues;
    _diagnostics = diagnostics;
    _singlePane = singlePane;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setSysExitEnabled(boolean sysExitEnabled)
  {
    _sysExitEnabled = sysExitEnabled;
  }

  /**
   * jbInit sets up the frame
   * @throws Exception
   */
  private void jbInit() throws Exception
  {
    this.setSize(new Dimension(400, 300));
    this.setTitle("ROCKVision");
    // Create the container and its constituent parts.
    this.setContentPane(makeContentPane());

    try
    {
      // The class reference is looked up once and cached. If the icon fails to load, an error is
      // shown but the frame is still built.
      this.setIconImage(
          new ImageIcon((smartsVisionFrameClass != null ? smartsVisionFrameClass : (smartsVisionFrameClass = classForName("kmi.smarts.smartsvision.SMARTSVisionFrame")))
          .getResource("SMARTSVisionIcon.gif")).getImage());
    }
    catch (Exception e)
    {
      GUI.error("Unable to access SMARTSVisionIcon.gif");
    }

    // Make sure that the layout manager displays everything appropriately.
    this.validate();

    // Center the container frame on the screen.
    GUI.centerComponent(this, null);
  }

  /**
  * Overridden so we can clean up and exit when the window is closed.
  */
  protected void processWindowEvent(WindowEvent e)
  {
    // The superclass handles the event first, so the default close operation still applies before
    // cleanup.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      if (svc != null)
      {
        svc.cleanup();
        svc = null;
      }
      if (_sysExitEnabled)
      {
        System.exit(0);
      }
    }
  }

  /**
   * makeContentPane sets up all the subcomponents and returns the content
   * pane.
   * @return Container - content pane
   */
  public Container makeContentPane()
  {
    // Create the container
    svc = new SMARTSVisionContainer(_hostAddr,
                            _port,
                            _realTimeFFT,
                            _negative,
                            _minBitLevel,
                            _maxTxChannels,
                            _cpvValues,
                            _snsValues,
                            _diagnostics,
                            _singlePane);
    try
    {
      svc.init();
      svc.connect();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // This exits even when _sysExitEnabled is false.
      System.exit(0);
    }
    return svc;
  }

  // Cached class reference used to load the icon resource
  static Class smartsVisionFrameClass;

  // Our version of Class.forName.
  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      // The checked ClassNotFoundException is rethrown as an Error, so callers can use this inside
      // an expression without a try block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
