/*
 * Shows a live particle-motion plot that draws one channel's samples against another channel's, in
 * a frame with a setup dialog and a channel picker. Packets handed to arrivals are queued in
 * _dataVector. ArrivalThread passes each in turn to arrivalHandler, which files it into a
 * per-second window in _dataPackets and rebuilds the four plot series on _kPanel. RepaintThread
 * polls two flags about every 900 ms: _loadAndDisplayRequest makes loadAndDisplayData reallocate
 * the window and reset the panel, and _updateRequest leads, through setDisplayLimits and
 * PPanel.paint, to rePaintAll, which recomputes scale, titles and limits and attaches the panel.
 * Trace duration, range, limit and the two channel IDs are read from and saved to
 * OASISGUI.wfCfg(), and a channel change pauses the arrival thread while it resets the selection.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.DataSet;
import kmi.tools.Misc;

/**
 * Frame that holds the plot, toolbar and menus, plus the state that the arrival thread, the
 * repaint thread and the event thread share.
 */
public class OASISPMDlg extends JFrame {
  /**
   * Packets given to arrivals; ArrivalThread handles element 0 and removes it only afterwards, so
   * packets are handled in arrival order.
   */
  Vector _dataVector;
  ArrivalThread _arrivalThread;
  RepaintThread _repaintThread;
  JPanel contentPane;
  JPanel panel2 = new JPanel();
  JScrollPane jScrollPanel = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPanel);
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  JLabel statusBar = new JLabel();
  PPanel parametersPane;
  JPanel utilityPane;
  KPrintPanel multiChanPane;
  JPanel jToolBarPanel;
  JMenuBar jMenuBar;
  private JMenu jMenuFile;
  private JMenuItem jMenuFileSetup;
  private JMenuItem jMenuFileExit;
  private JMenu jMenuView;
  private JMenuItem jMenuViewMultiCh;
  GridLayout gridLayout1;
  GridLayout gridLayout2;
  JToolBar jToolBar;
  ToolBarButton wizardButton;
  ToolBarButton multichButton;
  /**
   * Window length in seconds; it is also the second dimension of _dataPackets, with one slot per
   * second.
   */
  int _traceDuration;
  /**
   * Half-width of the plotted square: X runs from minus to plus this value, and rePaintAll adjusts
   * the Y range to match the X scaling.
   */
  double _pmDisplay;
  /**
   * Radius of the limit circle; values at or below the 0.001 threshold in arrivalHandler turn off
   * both the circle and the red origin marker.
   */
  double _pmLimit;
  /**
   * Multiplier from raw sample counts to plotted units; it stays 1.0 until rePaintAll first runs
   * with both channels resolved.
   */
  double _scaleFactor;
  /**
   * Set by arrivalHandler once new series are in place; RepaintThread clears it after calling
   * setDisplayLimits.
   */
  boolean _updateRequest;
  /**
   * Set when the window must be rebuilt; RepaintThread clears it and calls loadAndDisplayData.
   */
  boolean _loadAndDisplayRequest;
  /**
   * Lets the status bar switch to "Ready" once after each reload.
   */
  boolean _isReady;
  /**
   * Channel IDs kept in the config; arrivalHandler resolves them lazily into _selectedChannel1 and
   * _selectedChannel2.
   */
  String _pmSelected1UniqId;
  String _pmSelected2UniqId;
  OASISChannelInfo _selectedChannel1;
  OASISChannelInfo _selectedChannel2;
  KGraphicPanel _kPanel;
  /**
   * Row 0 holds channel 1 and row 1 holds channel 2; column k normally holds the packet that
   * starts k seconds after the packet in row 0, column 0, but the first packet of each row takes
   * column 0 whatever its time. Null until the first reload.
   */
  SMARTSData[][] _dataPackets;
  OASISGUI _parent;
  /**
   * Owner waveform dialog: it supplies the channel list, fonts, colors and sort mode, and its _pm
   * reference is cleared on close.
   */
  OASISWaveformDlg _wf;

  /**
   * Builds the UI and then starts both threads; if jbInit throws, the trace is printed and neither
   * thread is started, so no packet is ever handled.
   */
  public OASISPMDlg(OASISGUI oasisgui, OASISWaveformDlg dlg)
  {
    parametersPane = new PPanel(this);
    utilityPane = new JPanel();
    multiChanPane = new KPrintPanel();
    jToolBarPanel = new JPanel();
    jMenuBar = new JMenuBar();
    jMenuFile = new JMenu();
    jMenuFileSetup = new JMenuItem();
    jMenuFileExit = new JMenuItem();
    jMenuView = new JMenu();
    jMenuViewMultiCh = new JMenuItem();
    gridLayout1 = new GridLayout();
    gridLayout2 = new GridLayout();
    jToolBar = new JToolBar();
    wizardButton = new ToolBarButton(this, "Wizard.gif");
    multichButton = new ToolBarButton(this, "multich.gif");
    _dataVector = new Vector();
    _arrivalThread = new ArrivalThread(this);
    _repaintThread = new RepaintThread(this);
    // These defaults are replaced by the config reads in jbInit, which use the same fallbacks.
    _traceDuration = 100;
    _pmDisplay = 10D;
    _pmLimit = 0.0D;
    _scaleFactor = 1.0D;
    _updateRequest = false;
    _loadAndDisplayRequest = false;
    _isReady = false;
    _pmSelected1UniqId = null;
    _pmSelected2UniqId = null;
    _selectedChannel1 = null;
    _selectedChannel2 = null;
    _kPanel = new KGraphicPanel();
    _dataPackets = (SMARTSData[][])null;
    _parent = null;
    _wf = null;
    _parent = oasisgui;
    _wf = dlg;
    // 64 is the AWT window-event mask, so processWindowEvent receives the closing event.
    enableEvents(64L);
    try
    {
      jbInit();
      // The threads start only after jbInit has set _loadAndDisplayRequest, so the repaint
      // thread's first pass builds the window.
      _arrivalThread.start();
      _repaintThread.start();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public void setVisible(boolean flag)
  {
    // Centers the frame on the screen; the size used here is clamped to the screen, so the
    // top-left corner is never placed off-screen. For example, a 500x500 frame on a 1920x1080
    // screen goes to (710, 290).
    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dimension1 = getSize();
    if(dimension1.height > dimension.height)
      dimension1.height = dimension.height;
    if(dimension1.width > dimension.width)
      dimension1.width = dimension.width;
    setLocation((dimension.width - dimension1.width) / 2, (dimension.height - dimension1.height) / 2);
    super.setVisible(flag);
  }

  private void jbInit()
    throws Exception
  {
    // Both Setup entries open the setup dialog and both channel-select entries open the picker;
    // the saved settings are then loaded and the scroll pane, toolbar and status bar are laid out.
    setTitle("OASIS Particle Motion display");
    setSize(new Dimension(500, 500));
    GUI.setIconFile("pm.gif");
    GUI.setGUIObject(this);
    setIconImage(Toolkit.getDefaultToolkit().getImage(OASISGUI.class.getResource("pm.gif")));
    jMenuFile.setMnemonic('F');
    jMenuFile.setText("File");
    jMenuFileSetup.setMnemonic('S');
    jMenuFileSetup.setText("Setup");
    jMenuFileSetup.addActionListener(new PMDlg_wizard_actionAdapter(this));
    jMenuFileExit.setMnemonic('X');
    jMenuFileExit.setText("Exit");
    jMenuFileExit.addActionListener(new PMDlg_exit_actionAdapter(this));
    jMenuFile.add(jMenuFileSetup);
    jMenuFile.add(jMenuFileExit);
    jMenuView.setMnemonic('V');
    jMenuView.setText("View");
    jMenuViewMultiCh.setMnemonic('C');
    jMenuViewMultiCh.setText("Channel select");
    jMenuViewMultiCh.addActionListener(new PMDlg_multich_actionAdapter(this));
    jMenuView.add(jMenuViewMultiCh);
    jMenuBar.add(jMenuFile);
    jMenuBar.add(jMenuView);
    setJMenuBar(jMenuBar);
    setResizable(true);
    // Saved values override the constructor defaults; a channel ID that was never saved stays
    // null, which leaves the plot waiting for a selection.
    _traceDuration = OASISGUI.wfCfg().getInt("PMDURATION", 100);
    _pmDisplay = OASISGUI.wfCfg().getDouble("PMDISPLAY", 10D);
    _pmLimit = OASISGUI.wfCfg().getDouble("PMLIMIT", 0.0D);
    _pmSelected1UniqId = OASISGUI.wfCfg().getValue("PMCHANNELSELECT1");
    _pmSelected2UniqId = OASISGUI.wfCfg().getValue("PMCHANNELSELECT2");
    wizardButton.addActionListener(new PMDlg_wizard_actionAdapter(this));
    wizardButton.setToolTipText("Setup");
    multichButton.addActionListener(new PMDlg_multich_actionAdapter(this));
    multichButton.setToolTipText("Channel select");
    jToolBar.add(wizardButton);
    jToolBar.addSeparator(new Dimension(10, 20));
    jToolBar.add(multichButton);
    jToolBar.setFloatable(false);
    contentPane = (JPanel)getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(500, 500));
    parametersPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(1);
    gridLayout1.setVgap(5);
    gridLayout1.setHgap(5);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Waiting for data");
    panel2.setLayout(borderLayout2);
    utilityPane.setLayout(borderLayout3);
    contentPane.add(utilityPane, "North");
    // FlowLayout alignment 0 is left alignment.
    jToolBarPanel.setLayout(new FlowLayout(0));
    jToolBarPanel.add(jToolBar);
    utilityPane.add(jToolBarPanel, "West");
    contentPane.add(jScrollPanel, "Center");
    // parametersPane is a PPanel, whose paint drives rePaintAll.
    jScrollPanel.getViewport().add(parametersPane, null);
    contentPane.add(panel2, "South");
    panel2.add(statusBar, "South");
    _isReady = false;
    // Asks the repaint thread for the first reload; _dataPackets stays null until then, so
    // arrivalHandler stores nothing before it.
    _loadAndDisplayRequest = true;
  }

  /**
   * Only queues the packet, so the caller does not wait on this frame's lock held by
   * arrivalHandler.
   */
  void arrivals(SMARTSData smartsdata)
  {
    _dataVector.add(smartsdata);
  }

  /**
   * Runs on ArrivalThread for each queued packet: it resolves the channels if needed, files the
   * packet into the window, then rebuilds all four series from the slots that hold both channels
   * and flags an update.
   */
  synchronized void arrivalHandler(SMARTSData smartsdata)
  {
    // Lookup runs only while a channel is unresolved and both IDs are known; each match requests a
    // reload, so the window is rebuilt for that channel's rate.
    if((_selectedChannel1 == null || _selectedChannel2 == null) && _pmSelected1UniqId != null && _pmSelected2UniqId != null)
    {
      Enumeration enumeration = _wf._allChannels.elements();
      do
      {
        if(!enumeration.hasMoreElements())
          break;
        OASISChannelInfo oasischannelinfo = (OASISChannelInfo)enumeration.nextElement();
        if(oasischannelinfo._channelUniqID.equalsIgnoreCase(_pmSelected1UniqId))
        {
          _selectedChannel1 = oasischannelinfo;
          _loadAndDisplayRequest = true;
        }
        if(oasischannelinfo._channelUniqID.equalsIgnoreCase(_pmSelected2UniqId))
        {
          _selectedChannel2 = oasischannelinfo;
          _loadAndDisplayRequest = true;
        }
      } while(true);
    }
    // No packet is stored until loadAndDisplayData has allocated the window for the current
    // duration and both channels are resolved.
    if(_dataPackets == null || _selectedChannel1 == null || _selectedChannel2 == null || _dataPackets[0].length != _traceDuration)
      return;
    int i = -1;
    // If both IDs match the same packet, the second test wins and the packet goes to row 1;
    // packets from any other channel return without touching the plot.
    if(smartsdata.getUniqId().equalsIgnoreCase(_selectedChannel1._channelUniqID))
      i = 0;
    if(smartsdata.getUniqId().equalsIgnoreCase(_selectedChannel2._channelUniqID))
      i = 1;
    if(i < 0)
      return;
    // Dividing the start time by 1000 treats it as milliseconds and drops the fraction of a
    // second.
    long l = smartsdata.getNominalStartTime() / 1000L;
    // The first packet of a row goes to slot 0 regardless of its time.
    if(_dataPackets[i][0] == null)
    {
      _dataPackets[i][0] = smartsdata;
    } else
    if(_dataPackets[0][0] != null)
    {
      // packets are stored one per second, indexed by seconds since the oldest packet
      long l1 = l - _dataPackets[0][0].getNominalStartTime() / 1000L;
      // A packet older than row 0's slot 0 gives a negative offset and is dropped; if row 0's slot
      // 0 is empty, a packet for a row that already has slot 0 filled is not stored at all.
      if(l1 >= 0L)
      {
        if(l1 >= (long)_traceDuration)
        {
          // An offset of 2*duration-1 or more would shift every slot out (j >= duration), so both
          // rows are reset and the packet restarts its own row at slot 0; with 100 s, an offset of
          // 199 takes this path and 198 does not.
          if(l1 >= (long)(_traceDuration * 2 - 1))
          {
            // The other row's slot 0 is cleared as well; that row's next packet lands in slot 0
            // through the first-packet branch.
            _dataPackets[1 - i][0] = null;
            _dataPackets[i][0] = smartsdata;
            for(int k = 1; k < _traceDuration; k++)
            {
              _dataPackets[0][k] = null;
              _dataPackets[1][k] = null;
            }

          } else
          {
            // shift the window so that the new packet lands in the last slot
            int j = (int)(l1 - (long)_traceDuration + 1L);
            // Example with 100 s and offset 105: j is 6, slots 6..99 move to 0..93, slots 94..99
            // are cleared, and the packet goes to slot 99, which is 105 minus 6.
            for(int j1 = j; j1 < _traceDuration; j1++)
            {
              _dataPackets[0][j1 - j] = _dataPackets[0][j1];
              _dataPackets[1][j1 - j] = _dataPackets[1][j1];
            }

            for(int k1 = _traceDuration - j; k1 < _traceDuration; k1++)
            {
              _dataPackets[0][k1] = null;
              _dataPackets[1][k1] = null;
            }

            _dataPackets[i][_traceDuration - 1] = smartsdata;
            // The search stops at the latest at the slot just filled; for example, if this row's
            // earliest packet is now in slot 3, both rows move left by 3 and their last 3 slots
            // are cleared.
            if(_dataPackets[i][0] == null)
            {
              // shift again so the window starts with this channel's first packet
              int firstIndex = 1;
              for(int i2 = 1; i2 < _traceDuration; i2++)
                if(_dataPackets[i][i2] != null)
                {
                  firstIndex = i2;
                  break;
                }

              for(int j2 = firstIndex; j2 < _traceDuration; j2++)
              {
                _dataPackets[0][j2 - firstIndex] = _dataPackets[0][j2];
                _dataPackets[1][j2 - firstIndex] = _dataPackets[1][j2];
              }

              for(int k2 = _traceDuration - firstIndex; k2 < _traceDuration; k2++)
              {
                _dataPackets[0][k2] = null;
                _dataPackets[1][k2] = null;
              }

            }
          }
        } else
        {
          // Inside the window the offset is the slot index, and a later packet for the same second
          // replaces the earlier one.
          _dataPackets[i][(int)l1] = smartsdata;
        }
      }
    }
    // The buffers are sized for full slots at channel 1's rate; for example, 100 s at 100
    // samples/s gives 10000 points per axis.
    double motion[][] = new double[2][_traceDuration * _selectedChannel1._channelSps];
    int i1 = 0;
    boolean flag = false;
    for(int slot = 0; slot < _traceDuration; slot++)
    {
      if(_dataPackets[0][slot] == null || _dataPackets[1][slot] == null)
        continue;
      // For each slot only as many samples as the shorter packet holds are paired, so the X and Y
      // points stay matched one to one.
      int count = Math.min(_dataPackets[0][slot].getNSamples(), _dataPackets[1][slot].getNSamples());
      int samplesX[] = _dataPackets[0][slot].getSamples();
      int samplesY[] = _dataPackets[1][slot].getSamples();
      for(int n = 0; n < count; n++)
      {
        double d = (double)samplesX[n] * _scaleFactor;
        motion[0][i1] = d;
        double d1 = (double)samplesY[n] * _scaleFactor;
        motion[1][i1] = d1;
        // When the limit circle is enabled and either scaled component exceeds the limit in
        // magnitude, the origin marker (series 3) turns red.
        if(_pmLimit > 0.0010000000000000001D && (Math.abs(d) > _pmLimit || Math.abs(d1) > _pmLimit))
          flag = true;
        i1++;
      }

    }

    // flag1 is always true here, so the first call after each reload sets "Ready".
    boolean flag1 = true;
    if(flag1 && !_isReady)
    {
      statusBar.setText("Ready");
      _isReady = true;
    }
    // Series 0 and 1 use the zero pair {0,0} and the range pair {-range,+range}, with their main
    // and alternate roles swapped; series 2 pairs X samples with Y samples, and series 3 is a
    // single point at zero.
    double axisRange[] = new double[2];
    axisRange[0] = -_pmDisplay;
    axisRange[1] = _pmDisplay;
    double axisZero[] = new double[2];
    axisZero[0] = 0.0D;
    axisZero[1] = 0.0D;
    double origin[] = new double[1];
    origin[0] = 0.0D;
    DataSet dataset = new DataSet(axisZero, 2);
    DataSet dataset1 = new DataSet(axisRange, 2);
    DataSet dataset2 = new DataSet(origin, 1);
    // The panel's lock is held while all four series are replaced, so any code locking the panel
    // sees them change in a single step.
    synchronized(_kPanel)
    {
      _kPanel.setDataColor(0, Color.white);
      _kPanel.setDataSet(0, dataset);
      _kPanel.setFrequencyDataSet(0, dataset);
      _kPanel.setAlternateDataSet(0, dataset1);
      _kPanel.setDataColor(1, Color.white);
      _kPanel.setDataSet(1, dataset1);
      _kPanel.setFrequencyDataSet(1, dataset1);
      _kPanel.setAlternateDataSet(1, dataset);
      // i1 is the count of points actually filled, which is below the buffer length whenever slots
      // are missing or short.
      DataSet dataset3 = new DataSet(motion[0], i1);
      DataSet dataset4 = new DataSet(motion[1], i1);
      _kPanel.setDataSet(2, dataset3);
      _kPanel.setFrequencyDataSet(2, dataset3);
      _kPanel.setSps(_selectedChannel1._channelSps);
      _kPanel.setAlternateDataSet(2, dataset4);
      if(flag)
        _kPanel.setDataColor(3, Color.red);
      else
        _kPanel.setDataColor(3, Color.gray);
      _kPanel.setDataSet(3, dataset2);
      _kPanel.setFrequencyDataSet(3, dataset2);
      _kPanel.setAlternateDataSet(3, dataset2);
      // The circle radius is the limit multiplied by the panel's X scaling, the same scaling that
      // rePaintAll uses to match the Y range.
      if(_pmLimit > 0.0010000000000000001D)
        _kPanel.setCircleMode(3, (int)(_pmLimit * _kPanel.getLinearXScaling()));
      else
        _kPanel.setCircleMode(3, 0);
      _kPanel.setAlternate(true);
    }
    // Lets the repaint thread call setDisplayLimits on its next pass.
    _updateRequest = true;
  }

  synchronized void loadAndDisplayData()
  {
    // Runs on RepaintThread when a reload is requested: it detaches the plot, allocates a fresh
    // window for the current duration and resets the four series to index X values; rePaintAll
    // reattaches the plot on the next paint.
    if(multiChanPane.getComponentCount() > 0)
      multiChanPane.removeAll();
    if(parametersPane.getComponentCount() > 0)
      parametersPane.remove(multiChanPane);
    // Falls back to 100 samples/s while channel 1 is unresolved.
    int i = 100;
    multiChanPane.setLayout(gridLayout2);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(1);
    gridLayout2.setVgap(5);
    // The new array drops every stored packet, and its length is what arrivalHandler compares with
    // _traceDuration before storing anything.
    _dataPackets = new SMARTSData[2][_traceDuration];
    _kPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    if(_selectedChannel1 != null)
      i = _selectedChannel1._channelSps;
    _kPanel.setSps(i);
    _kPanel.setZoom(false);
    _kPanel.setGridMode(false);
    _kPanel.setDacMode(false);
    _kPanel.numberOfSeries(4);
    // X values are the sample indices 0 to duration*rate-1; for example, 100 s at 50 samples/s
    // gives 0..4999.
    int j = _traceDuration * i;
    double xValues[] = new double[j];
    for(int k = 0; k < j; k++)
      xValues[k] = k;

    DataSet dataset = new DataSet(xValues);
    _kPanel.setDataSet(0, dataset);
    _kPanel.setDataSet(1, dataset);
    _kPanel.setDataSet(2, dataset);
    _kPanel.setDataSet(3, dataset);
    _kPanel.setAxes(true);
    for(int i1 = 0; i1 < _traceDuration; i1++)
    {
      _dataPackets[0][i1] = null;
      _dataPackets[1][i1] = null;
    }

    if(_selectedChannel1 != null)
      _wf.displayColors(_kPanel, _wf._negDisplay, _selectedChannel1, 0, false);
    // Makes the next arrivalHandler call set "Ready" again.
    _isReady = false;
    // The repaint happens only once channel 1 is known.
    setDisplayLimits();
  }

  synchronized void setDisplayLimits()
  {
    // Repaints the panel that holds the plot; that paint runs rePaintAll through PPanel.
    if(_kPanel == null || _selectedChannel1 == null)
      return;
    parametersPane.repaint();
  }

  synchronized void rePaintAll()
  {
    // Runs from PPanel.paint on every repaint, recomputing scale factor, titles and axis limits
    // from the current settings and reattaching the plot; it does nothing until both channels are
    // resolved.
    if(_kPanel == null || _selectedChannel1 == null || _selectedChannel2 == null)
      return;
    _kPanel.setLeftTitle("cm", _wf.titleFont, _wf._legendColor);
    String s = "Particle Motion of " + _selectedChannel1._channelName + " (X) and " + _selectedChannel2._channelName + " (Y)";
    _kPanel.setTopTitle(s, _wf.titleFont, _wf._legendColor);
    _kPanel.setMouseEdit(false);
    _kPanel.setZoom(false);
    // Channel 1's full scale, ADC full scale and sensitivity set the factor for both axes; for
    // example, 2.5, 8388608 and 1 give about 2.92e-4 per count.
    _scaleFactor = (_selectedChannel1._channelFullScale / _selectedChannel1._channelFullScaleADC / _selectedChannel1._channelSensitivity) * 980.66499999999996D;
    _kPanel.setYAxisFormat(1.0D, 3);
    _kPanel.setLogLin(false, false);
    _kPanel.setGridMode(false);
    _kPanel.setLinearDataLimits(-_pmDisplay, _pmDisplay, _pmDisplay, -_pmDisplay);
    // correct the Y range so that X and Y share the same scale
    double d = _kPanel.getLinearXScaling() / _kPanel.getLinearYScaling();
    // Example: a range of 10 with the X scaling twice the Y scaling gives d = 2 and Y limits of
    // plus and minus 5.
    _kPanel.setLinearDataLimits(-_pmDisplay, _pmDisplay / d, _pmDisplay, -(_pmDisplay / d));
    // Removes the key and click callbacks, so the plot does not respond to input.
    _kPanel.setKeyPressCallback(null);
    _kPanel.setMouseClickCallback(null);
    // Re-adds the plot that loadAndDisplayData removed; validate then lays out the re-added
    // components.
    multiChanPane.add(_kPanel, null);
    parametersPane.add(multiChanPane, "North");
    validate();
  }

  void wizard_actionPerformed(ActionEvent actionevent)
  {
    // The dialog is modal, so setVisible blocks until it is disposed, either when every entered
    // value is accepted or when the window is closed.
    OASISPMSetupDlg oasispmsetupdlg = new OASISPMSetupDlg(this, this);
    oasispmsetupdlg.setModal(true);
    oasispmsetupdlg.setVisible(true);
  }

  synchronized boolean setTraceDuration(String s)
  {
    // Accepts whole seconds of 5 or more, saves them and requests a reload; until that reload, the
    // length check in arrivalHandler keeps packets out of the old-size window.
    int i = Misc.atoi(s);
    if(i < 5)
    {
      GUI.error("Trace duration is too small (must be >= 5 seconds)");
      return false;
    } else
    {
      _traceDuration = i;
      OASISGUI.wfCfg().setValue("PMDURATION", "" + _traceDuration);
      _loadAndDisplayRequest = true;
      return true;
    }
  }

  /**
   * Values below 0.001 are refused.
   */
  boolean setPMDisplay(String s)
  {
    // An accepted range is saved to the config and used by the next handled packet and the next
    // paint; no reload is requested.
    double d = Misc.atod(s);
    if(d < 0.001D)
    {
      GUI.error("Particle motion display range is too small (must be >= 0.001)");
      return false;
    } else
    {
      _pmDisplay = d;
      OASISGUI.wfCfg().setValue("PMDISPLAY", "" + _pmDisplay);
      return true;
    }
  }

  boolean setPMLimit(String s)
  {
    // Zero is accepted and, like any value up to the 0.001 threshold in arrivalHandler, turns off
    // both the circle and the red marker.
    double d = Misc.atod(s);
    if(d < 0.0D)
    {
      GUI.error("Particle motion limit is too small (must be >= 0)");
      return false;
    } else
    {
      _pmLimit = d;
      OASISGUI.wfCfg().setValue("PMLIMIT", "" + _pmLimit);
      return true;
    }
  }

  void multich_actionPerformed(ActionEvent actionevent)
  {
    // Lets the user pick two type-2 channels by name, checks that they differ and share a positive
    // rate, then saves their IDs; arrivalHandler resolves them on the next packet.
    int i = 0;
    if(_wf._allChannels.size() <= 0)
    {
      GUI.error("No channels are yet available for selection!");
      return;
    }
    Enumeration enumeration = _wf._allChannels.elements();
    do
    {
      if(!enumeration.hasMoreElements())
        break;
      OASISChannelInfo oasischannelinfo = (OASISChannelInfo)enumeration.nextElement();
      // Only channels of type 2 are offered; this first pass counts them so the arrays can be
      // sized.
      if(oasischannelinfo._channelType == 2)
        i++;
    } while(true);
    int j = 0;
    String names[] = new String[i];
    int numbers[] = new int[i];
    String digitizers[] = new String[i];
    Enumeration enumeration1 = _wf._allChannels.elements();
    do
    {
      if(!enumeration1.hasMoreElements())
        break;
      OASISChannelInfo oasischannelinfo1 = (OASISChannelInfo)enumeration1.nextElement();
      if(oasischannelinfo1._channelType == 2)
      {
        names[j] = oasischannelinfo1._channelName;
        numbers[j] = oasischannelinfo1._channelNumber;
        digitizers[j] = oasischannelinfo1._digitizer;
        j++;
      }
    } while(true);
    // sort by digitizer and channel number, or by name
    boolean flag = true;
    // Each pass swaps the first out-of-order pair and restarts from the front, ending after a pass
    // with no swap; the three arrays are swapped together so each digitizer and number stays with
    // its name. For example, names C, A, B become A, C, B and then A, B, C.
    while(flag) 
    {
      flag = false;
      for(int j1 = 0; j1 < numbers.length - 1; j1++)
      {
        if(_wf._sorting == 0)
        {
          if(digitizers[j1].compareTo(digitizers[j1 + 1]) > 0 || digitizers[j1].compareTo(digitizers[j1 + 1]) == 0 && numbers[j1] > numbers[j1 + 1])
            flag = true;
        } else
        if(names[j1].compareTo(names[j1 + 1]) > 0)
          flag = true;
        if(flag)
        {
          int number = numbers[j1];
          String name = names[j1];
          String digitizer = digitizers[j1];
          numbers[j1] = numbers[j1 + 1];
          names[j1] = names[j1 + 1];
          digitizers[j1] = digitizers[j1 + 1];
          numbers[j1 + 1] = number;
          names[j1 + 1] = name;
          digitizers[j1 + 1] = digitizer;
          flag = true;
          break;
        }
      }

    }
    StringSelectDialog stringselectdialog = new StringSelectDialog(this, "Select two channels", "OASIS Particle Motion", names, true, 0);
    // A null selection leaves the current channels unchanged.
    if(stringselectdialog.getSelections() != null)
    {
      String selections[] = stringselectdialog.getSelections();
      if(selections.length != 2)
      {
        GUI.error("You must select TWO (2) channels!");
        return;
      }
      if(selections[0].equals(selections[1]))
      {
        GUI.error("The two selected channels cannot be the same!");
        return;
      }
      // Pausing waits until the arrival thread is outside arrivalHandler, so the selection is
      // cleared while no packet is being filed.
      _arrivalThread.pause(true);
      boolean flag1 = false;
      boolean flag2 = false;
      int sps1 = -1;
      int sps2 = -1;
      _pmSelected1UniqId = null;
      _pmSelected2UniqId = null;
      _selectedChannel1 = null;
      _selectedChannel2 = null;
      // Nothing reloads until a valid pair has been saved.
      _loadAndDisplayRequest = false;
      Enumeration enumeration2 = _wf._allChannels.elements();
      do
      {
        if(!enumeration2.hasMoreElements())
          break;
        OASISChannelInfo oasischannelinfo2 = (OASISChannelInfo)enumeration2.nextElement();
        // Names are matched without case across all channels, not only type 2. If names repeat,
        // the last match wins. IDs are saved to config only after the rate check passes.
        if(selections[0].equalsIgnoreCase(oasischannelinfo2._channelName))
        {
          _pmSelected1UniqId = oasischannelinfo2._channelUniqID;
          sps1 = oasischannelinfo2._channelSps;
          flag1 = true;
        }
        if(selections[1].equalsIgnoreCase(oasischannelinfo2._channelName))
        {
          _pmSelected2UniqId = oasischannelinfo2._channelUniqID;
          sps2 = oasischannelinfo2._channelSps;
          flag2 = true;
        }
      } while(true);
      // If either name matches no channel, nothing is saved and no message is shown; the cleared
      // IDs leave the plot without channels until a new choice is made.
      if(flag1 && flag2)
      {
        // The rates must match because the window, the sample buffers and the X values are all
        // sized with channel 1's rate.
        if(sps1 != sps2 || sps1 <= 0 || sps2 <= 0)
        {
          GUI.error("The two selected channels must be the same SPS!");
          _pmSelected1UniqId = null;
          _pmSelected2UniqId = null;
        }
        else
        {
          OASISGUI.wfCfg().setValue("PMCHANNELSELECT1", _pmSelected1UniqId);
          OASISGUI.wfCfg().setValue("PMCHANNELSELECT2", _pmSelected2UniqId);
          _loadAndDisplayRequest = true;
        }
      }
      // Every path that reached the pause above resumes the thread here.
      _arrivalThread.pause(false);
    }
  }

  void exit_actionPerformed(ActionEvent actionevent)
  {
    // Stops both threads, clears the owner's reference to this frame and disposes it;
    // ArrivalThread.shutdown first waits for any packet in progress.
    _arrivalThread.shutdown();
    _repaintThread.shutdown();
    _wf._pm = null;
    dispose();
  }

  protected void processWindowEvent(WindowEvent windowevent)
  {
    super.processWindowEvent(windowevent);
    // 201 is the window-closing event, so closing the window runs the same steps as Exit.
    if(windowevent.getID() == 201)
    {
      _arrivalThread.shutdown();
      _repaintThread.shutdown();
      _wf._pm = null;
      dispose();
    }
  }

  /**
   * Edits duration, range and limit; the fields start from the owner's current values and are
   * applied through the owner's setters when OK is pressed.
   */
  private static class OASISPMSetupDlg extends JDialog
  {
    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton closeButton;
    LabeledTextField traceDuration;
    LabeledTextField pmDisplay;
    LabeledTextField pmLimit;
    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    FlowLayout flowLayout1;
    FlowLayout flowLayout2;
    GridLayout gridLayout1;
    OASISPMDlg _fview;

    public OASISPMSetupDlg(Frame frame, OASISPMDlg oasispmdlg)
    {
      super(frame);
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      closeButton = new JButton();
      traceDuration = new LabeledTextField();
      pmDisplay = new LabeledTextField();
      pmLimit = new LabeledTextField();
      borderLayout1 = new BorderLayout();
      borderLayout2 = new BorderLayout();
      flowLayout1 = new FlowLayout();
      flowLayout2 = new FlowLayout();
      gridLayout1 = new GridLayout();
      _fview = null;
      _fview = oasispmdlg;
      enableEvents(64L);
      try
      {
        jbInit();
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
      // pack sizes the dialog after jbInit has added the fields.
      pack();
    }

    public void setVisible(boolean flag)
    {
      // The dialog is centered on the owner frame each time it is shown.
      GUI.centerComponent(this, _fview);
      super.setVisible(flag);
    }

    private void jbInit()
      throws Exception
    {
      setTitle("Particle Motion Setup");
      setResizable(false);
      // These replace the field objects created in the constructor, and they are the ones added to
      // the layout.
      traceDuration = new LabeledTextField("Trace duration:", "" + _fview._traceDuration, true, null);
      traceDuration.setToolTipText("Length of Particle Motion trace in seconds");
      pmDisplay = new LabeledTextField("Range:", "" + _fview._pmDisplay, true, null);
      pmDisplay.setToolTipText("Paricle motion display range in cm");
      pmLimit = new LabeledTextField("Limit:", "" + _fview._pmLimit, true, null);
      pmLimit.setToolTipText("Paricle motion limit circle in cm (default is 0.0 (disabled))");
      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      gridLayout1.setRows(3);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      closeButton.addActionListener(new PMSetupDlg_close_actionAdapter(this));
      closeButton.setText("OK");
      getContentPane().add(panel1, null);
      insetsPanel2.add(traceDuration);
      insetsPanel2.add(pmDisplay);
      insetsPanel2.add(pmLimit);
      panel2.add(insetsPanel2, "Center");
      insetsPanel1.add(closeButton, null);
      panel1.add(insetsPanel1, "South");
      panel1.add(panel2, "North");
    }

    void close_actionPerformed(ActionEvent actionevent)
    {
      // The setters run in the order duration, limit, range and stop at the first refusal, so
      // values accepted before it stay applied and saved while the dialog stays open.
      if(_fview.setTraceDuration(traceDuration.getText()) && _fview.setPMLimit(pmLimit.getText()) && _fview.setPMDisplay(pmDisplay.getText()))
        dispose();
    }

    protected void processWindowEvent(WindowEvent windowevent)
    {
      super.processWindowEvent(windowevent);
      // Closing the window discards edits that were not applied.
      if(windowevent.getID() == 201)
        dispose();
    }



    /**
     * Forwards the OK press to close_actionPerformed.
     */
    class PMSetupDlg_close_actionAdapter
      implements ActionListener
    {

      OASISPMSetupDlg adaptee;

      PMSetupDlg_close_actionAdapter(OASISPMSetupDlg oasispmsetupdlg)
      {
        adaptee = oasispmsetupdlg;
      }

      public void actionPerformed(ActionEvent actionevent)
      {
        adaptee.close_actionPerformed(actionevent);
      }
    }

  }

  /**
   * Polls the two request flags about every 900 ms; the interrupt from shutdown wakes the sleep,
   * and its exception ends the loop.
   */
  protected static class RepaintThread extends Thread
  {

    private boolean _terminate;
    private OASISPMDlg _fview;

    protected RepaintThread(OASISPMDlg oasispmdlg)
    {
      _terminate = false;
      _fview = null;
      _fview = oasispmdlg;
      _terminate = false;
    }

    public void shutdown()
    {
      _terminate = true;
      interrupt();
    }

    public void run()
    {
      try
      {
        do
        {
          if(_terminate)
            break;
          if(_fview._loadAndDisplayRequest)
          {
            // The flag is cleared before the reload, so a request set during the reload runs on
            // the next pass.
            _fview._loadAndDisplayRequest = false;
            _fview.loadAndDisplayData();
          }
          if(_fview._updateRequest)
          {
            // setDisplayLimits runs before the flag is cleared.
            _fview.setDisplayLimits();
            _fview._updateRequest = false;
          }
          sleep(900L);
        } while(true);
      }
      catch(Exception _ex) { }
    }
  }

  /**
   * Feeds _dataVector into arrivalHandler one packet at a time; _busy marks a packet in progress
   * so that pause and shutdown can wait for it.
   */
  protected static class ArrivalThread extends Thread
  {

    private boolean _terminate;
    private volatile boolean _pause;
    private Object _sync;
    private volatile boolean _busy;
    private OASISPMDlg _fview;

    protected ArrivalThread(OASISPMDlg oasispmdlg)
    {
      _terminate = false;
      _pause = false;
      _sync = new Object();
      _busy = false;
      _fview = null;
      _fview = oasispmdlg;
      _terminate = false;
    }

    public void shutdown()
    {
      _terminate = true;
      // Waits in one-second steps until the current packet is done, then interrupts any sleep so
      // that run ends.
      while(_busy) 
        Misc.sleep(1000L);
      interrupt();
    }

    public void pause(boolean flag)
    {
      // Passing true blocks the caller until no packet is in progress; passing false returns at
      // once, and the thread resumes within about a second.
      _pause = flag;
      if(flag)
        do
        {
          if(!_busy)
            break;
          Misc.sleep(1000L);
        } while(true);
    }

    public void run()
    {
      try
      {
        do
        {
          if(_terminate)
            break;
          // While paused or idle, it polls once a second. _busy is set before _pause is read, so
          // a pause either sees this thread busy or is seen here.
          _busy = true;
          if(_pause || _fview._dataVector.size() <= 0)
          {
            _busy = false;
            synchronized(_sync)
            {
              _sync.notifyAll();
            }
            sleep(1000L);
          } else
          {
            // The packet is read now but removed only after the handler returns.
            SMARTSData smartsdata = (SMARTSData)_fview._dataVector.elementAt(0);
            _busy = true;
            try
            {
              _fview.arrivalHandler(smartsdata);
            }
            catch(RuntimeException runtimeexception)
            {
              // A runtime failure in the handler is printed and the packet is still removed, so a
              // failing packet does not stall the queue.
              runtimeexception.printStackTrace();
            }
            _busy = false;
            _fview._dataVector.removeElementAt(0);
          }
        } while(true);
      }
      catch(Exception _ex)
      {
        // Any other exception, including the interrupt from shutdown during sleep, ends the loop.
        _busy = false;
      }
      synchronized(_sync)
      {
        _sync.notifyAll();
      }
    }
  }

  /**
   * Forwards Exit to exit_actionPerformed.
   */
  class PMDlg_exit_actionAdapter
    implements ActionListener
  {

    OASISPMDlg adaptee;

    PMDlg_exit_actionAdapter(OASISPMDlg oasispmdlg)
    {
      adaptee = oasispmdlg;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
      adaptee.exit_actionPerformed(actionevent);
    }
  }

  /**
   * Forwards the channel-select actions to multich_actionPerformed.
   */
  class PMDlg_multich_actionAdapter
    implements ActionListener
  {

    OASISPMDlg adaptee;

    PMDlg_multich_actionAdapter(OASISPMDlg oasispmdlg)
    {
      adaptee = oasispmdlg;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
      adaptee.multich_actionPerformed(actionevent);
    }
  }

  /**
   * Forwards the Setup actions to wizard_actionPerformed.
   */
  class PMDlg_wizard_actionAdapter
    implements ActionListener
  {

    OASISPMDlg adaptee;

    PMDlg_wizard_actionAdapter(OASISPMDlg oasispmdlg)
    {
      adaptee = oasispmdlg;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
      adaptee.wizard_actionPerformed(actionevent);
    }
  }

  /**
   * Content of the scroll pane; each paint draws its children first and then calls rePaintAll on
   * the owning frame, so every repaint refreshes scale, titles and limits.
   */
  protected static class PPanel extends JPanel
  {

    private OASISPMDlg _fview;

    protected PPanel(OASISPMDlg oasispmdlg)
    {
      _fview = null;
      _fview = oasispmdlg;
    }

    public void paint(Graphics graphics)
    {
      super.paint(graphics);
      _fview.rePaintAll();
    }
  }

}
