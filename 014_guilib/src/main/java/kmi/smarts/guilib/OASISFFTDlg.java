/*
 * Keeps a moving window of data packets for one selected channel, computes an FFT of that window
 * for each packet that arrives, and plots the spectrum in a KGraphicPanel inside a Swing frame.
 * Packets are queued by arrivals() into _dataVector, and ArrivalThread feeds them one at a time to
 * arrivalHandler. arrivalHandler slots each packet into _dataPackets by its whole second, builds
 * the sample array, runs the FFT and sets _updateRequest. RepaintThread polls
 * _loadAndDisplayRequest and _updateRequest to rebuild or repaint the display, and each paint of
 * parametersPane calls fillinTheDetails, which reapplies titles, axis format and log modes.
 * Toolbar, menu and setup-dialog handlers change the shared settings, save them through
 * OASISGUI.wfCfg() and request a repaint or reload.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.ToolBarToggleButton;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.Misc;

/**
 * This class sets up the FFT display frame.
 */
public class OASISFFTDlg extends JFrame
{
  // Buffers for data arrivals
  Vector _dataVector = new Vector();

  // Worker threads for data arrivals and repaints
  ArrivalThread _arrivalThread = new ArrivalThread( this );
  /**
   * Started in the constructor together with _arrivalThread, which drains _dataVector; this one
   * polls the request flags that arrivalHandler and the handlers set.
   */
  RepaintThread _repaintThread = new RepaintThread( this );

  JPanel contentPane;
  JPanel panel2 = new JPanel();
  JScrollPane jScrollPanel = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller( jScrollPanel );
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  JLabel statusBar = new JLabel();
  /**
   * Every paint of this PPanel calls fillinTheDetails, so any repaint of parametersPane also
   * reapplies all current display settings to _kPanel.
   */
  PPanel parametersPane = new PPanel(this);
  JPanel utilityPane = new JPanel();
  KPrintPanel multiChanPane = new KPrintPanel(); // the FFT display panel
  JPanel jToolBarPanel = new JPanel();

  JMenuBar jMenuBar = new JMenuBar();
  private JMenu jMenuFile = new JMenu();
  private JMenuItem jMenuFileSetup = new JMenuItem();
  private JMenuItem jMenuFileExit = new JMenuItem();
  private JMenu jMenuView = new JMenu();
  private JMenuItem jMenuViewGrid = new JMenuItem();
  private JMenuItem jMenuViewMultiCh = new JMenuItem();
  private JMenuItem jMenuViewLogX = new JMenuItem();
  private JMenuItem jMenuViewLogY = new JMenuItem();
  private JMenuItem jMenuViewPeriod = new JMenuItem();
  private JMenuItem jMenuViewAutoscale = new JMenuItem();

  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  JToolBar jToolBar = new JToolBar();
  ToolBarButton wizardButton = new ToolBarButton( this, "Wizard.gif" );
  ToolBarToggleButton gridButton = new ToolBarToggleButton( this, "grid.gif" );
  ToolBarButton multichButton = new ToolBarButton( this, "multich.gif" );
  JCheckBox logX = new JCheckBox();
  JCheckBox logY = new JCheckBox();
  JCheckBox period = new JCheckBox();
  JLabel xAxisHiLo = new JLabel( " XAxis Hi/Lo:" );
  JTextField scaleUpperLimitText = new JTextField();
  JTextField scaleLowerLimitText = new JTextField();
  JCheckBox autoscale = new JCheckBox();

  /** Initial values */
  boolean _grid = false;
  /**
   * Length of the FFT window in seconds and also the number of one-second slots in _dataPackets;
   * setWindowWidth accepts only values above 5.
   */
  int _windowWidth = 21;
  /**
   * Index into the setup dialog's taper list (Rectangular, Hanning, Hamming), passed to
   * FFTDataSet.taperType as a short.
   */
  int _taper = 0;
  double _taperRatio = 0.1;
  double _paddingLimit = 1.1;
  boolean _logX = true;
  boolean _logY = true;
  boolean _period = false;
  boolean _autoscale = true;
  /**
   * Manual X limits, read as periods when _period is set and as frequencies otherwise; manual
   * scaling is used only while both are above 0, and otherwise autoscale is forced on.
   */
  double _scaleUpperLimit = 0.0;
  double _scaleLowerLimit = 0.0;
  /**
   * First and last X values of the most recent spectrum, in the units shown at that time;
   * autoscale_actionPerformed copies them into the manual limits when autoscale is switched off.
   */
  double _fftHighest = 0.0;
  double _fftLowest = 0.0;
  /**
   * Request flags shared between threads without locking: arrivalHandler and the handlers set
   * them, and RepaintThread clears them.
   */
  boolean _updateRequest = false;
  boolean _loadAndDisplayRequest = false;
  /**
   * Becomes true once a window is built with no empty slot; it stops "Ready" from being written to
   * the status bar again on every packet.
   */
  boolean _isReady = false;
  /**
   * The selected channel's unique ID, taken from config or from multich_actionPerformed;
   * arrivalHandler resolves it to _selectedChannel when the next packet arrives.
   */
  String _fftSelectedUniqId = null;
  OASISChannelInfo _selectedChannel = null;
  
  /** FFT graphic panel */
  KGraphicPanel _kPanel = new KGraphicPanel();
  
  /** Array for moving windows */
  SMARTSData[] _dataPackets = null;

  /** Pointer to parent OASISGUI */
  OASISGUI _parent = null;
  
  /** Pointer to OASISWaveformDlg */
  OASISWaveformDlg _wf = null;

  
  //Construct the frame
  public OASISFFTDlg( OASISGUI parent, OASISWaveformDlg wf )
  {
    _parent = parent;
    _wf = wf;
    // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and stop both
    // threads.
    enableEvents( AWTEvent.WINDOW_EVENT_MASK );
    try
    {
      // jbInit runs before either thread starts, so the threads find the configured settings and
      // the first _loadAndDisplayRequest already set; if jbInit throws, neither thread is started.
      jbInit();
      _arrivalThread.start();
      _repaintThread.start();
    } catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  //Override setVisible
  public void setVisible( boolean b )
  {
    // center the frame on the screen:
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    // Clamps the frame size to the screen and then centers it. For example, a 600x300 frame on a
    // 1920x1080 screen is placed at (660, 390).
    Dimension d = getSize();
    if( d.height > scr.height ) d.height = scr.height;
    if( d.width  > scr.width  ) d.width  = scr.width;
    setLocation( ( scr.width - d.width ) / 2, ( scr.height - d.height ) / 2 );
    super.setVisible( b );
  }

  //Component initialization
  private void jbInit() throws Exception
  {
    setTitle( "OASIS FFT display" );
    // Replaced later by the 600x300 size set during layout.
    setSize( new Dimension( 700, 400 ) );
    GUI.setIconFile( "fft.gif" );
    GUI.setGUIObject( this );
    this.setIconImage( Toolkit.getDefaultToolkit().
        getImage( OASISGUI.class.getResource( "fft.gif" ) ) );
    // set up menu bar
    jMenuFile.setMnemonic( 'F' );
    jMenuFile.setText( "File" );
    jMenuFileSetup.setMnemonic( 'S' );
    jMenuFileSetup.setText( "Setup" );
    // Menu items are built with force=true and toolbar controls with force=false; see
    // grid_actionPerformed for why.
    jMenuFileSetup.addActionListener(
        new FFTDlg_wizard_actionAdapter( this ) );
    jMenuFileExit.setMnemonic( 'X' );
    jMenuFileExit.setText( "Exit" );
    jMenuFileExit.addActionListener(
        new FFTDlg_exit_actionAdapter( this ) );
    jMenuFile.add( jMenuFileSetup );
    jMenuFile.add( jMenuFileExit );

    jMenuView.setMnemonic( 'V' );
    jMenuView.setText( "View" );
    jMenuViewGrid.setMnemonic( 'G' );
    jMenuViewGrid.setText( "Grid" );
    jMenuViewGrid.addActionListener(
        new FFTDlg_grid_actionAdapter( this, true ) );
    jMenuViewMultiCh.setMnemonic( 'C' );
    jMenuViewMultiCh.setText( "Channel select" );
    jMenuViewMultiCh.addActionListener(
        new FFTDlg_multich_actionAdapter( this ) );
    jMenuViewLogX.setMnemonic( 'X' );
    jMenuViewLogX.setText( "Log X" );
    jMenuViewLogX.addActionListener(
        new FFTDlg_logx_actionAdapter( this, true ) );
    jMenuViewLogY.setMnemonic( 'Y' );
    jMenuViewLogY.setText( "Log Y" );
    jMenuViewLogY.addActionListener(
        new FFTDlg_logy_actionAdapter( this, true ) );
    jMenuViewPeriod.setMnemonic( 'P' );
    jMenuViewPeriod.setText( "Period" );
    jMenuViewPeriod.addActionListener(
        new FFTDlg_period_actionAdapter( this, true ) );
    jMenuViewAutoscale.setMnemonic( 'A' );
    jMenuViewAutoscale.setText( "Autoscale X" );
    jMenuViewAutoscale.addActionListener(
        new FFTDlg_autoscale_actionAdapter( this, true ) );
    jMenuView.add( jMenuViewGrid );
    jMenuView.add( jMenuViewMultiCh );
    jMenuView.add( jMenuViewLogX );
    jMenuView.add( jMenuViewLogY );
    jMenuView.add( jMenuViewPeriod );
    jMenuView.add( jMenuViewAutoscale );
    jMenuBar.add( jMenuFile );
    jMenuBar.add( jMenuView );
    this.setJMenuBar( jMenuBar );
    setResizable( true );

    // Each setting is read from the waveform config with the same default as its field
    // initializer, so a missing key leaves the initial value unchanged.
    _grid = OASISGUI.wfCfg().getBoolean( "FFTGRID", false );
    _windowWidth = OASISGUI.wfCfg().getInt( "FFTWINDOWWIDTH", 21 );
    _taper = OASISGUI.wfCfg().getInt( "FFTTAPER", 0 );
    _taperRatio = OASISGUI.wfCfg().getDouble( "FFTRATIO", 0.1 );
    _paddingLimit = OASISGUI.wfCfg().getDouble( "FFTPADDING", 1.1 );
    _logX = OASISGUI.wfCfg().getBoolean( "FFTLOGX", true );
    _logY = OASISGUI.wfCfg().getBoolean( "FFTLOGY", true );
    _period = OASISGUI.wfCfg().getBoolean( "FFTPERIOD", false );
    _scaleUpperLimit = OASISGUI.wfCfg().getDouble( "FFTUPPERLIMIT", 0.0 );
    _scaleLowerLimit = OASISGUI.wfCfg().getDouble( "FFTLOWERLIMIT", 0.0 );
    _autoscale = OASISGUI.wfCfg().getBoolean( "FFTAUTOSCALEX", true );
    // A stored limit of 0 or below makes manual X scaling unusable, so autoscale is turned on
    // whatever FFTAUTOSCALEX says.
    if( ( _scaleUpperLimit <= 0.0 ) || ( _scaleLowerLimit <= 0.0 ) )
      _autoscale = true;
    // Only the ID is stored here; the channel object is looked up on packet arrival because
    // _wf._allChannels may not hold it yet.
    _fftSelectedUniqId = OASISGUI.wfCfg().getValue("FFTCHANNELSELECT");
    
    wizardButton.addActionListener( new FFTDlg_wizard_actionAdapter( this ) );
    wizardButton.setToolTipText( "Setup" );
    gridButton.addActionListener( new FFTDlg_grid_actionAdapter( this, false ) );
    gridButton.setToolTipText( "Grid lines" );
    gridButton.setSelected( _grid );
    multichButton.addActionListener( new FFTDlg_multich_actionAdapter( this ) );
    multichButton.setToolTipText( "Channel select" );
    logX.setSelected( _logX );
    logX.setText( "LogX" );
    logX.setHorizontalAlignment( SwingConstants.TRAILING );
    logX.addActionListener( new FFTDlg_logx_actionAdapter( this, false ) );
    logX.setToolTipText( "Display X axis in log scale" );
    logY.setSelected( _logY );
    logY.setText( "LogY" );
    logY.setHorizontalAlignment( SwingConstants.TRAILING );
    logY.addActionListener( new FFTDlg_logy_actionAdapter( this, false ) );
    logY.setToolTipText( "Display Y axis in log scale" );
    period.setSelected( _period );
    period.setText( "Period" );
    period.setHorizontalAlignment( SwingConstants.TRAILING );
    period.addActionListener( new FFTDlg_period_actionAdapter( this, false ) );
    period.setToolTipText( "Display vs period rather than frequency" );
    xAxisHiLo.setText( " XAxis Hi/Lo:" );
    xAxisHiLo.setHorizontalAlignment( SwingConstants.TRAILING );
    scaleUpperLimitText.setHorizontalAlignment( SwingConstants.TRAILING );
    scaleUpperLimitText.addActionListener(
        new FFTDlg_scaleupperlimittext_actionAdapter( this, false ) );
    // Losing focus commits the typed limit the same way pressing Enter does.
    scaleUpperLimitText.addFocusListener
        (new java.awt.event.FocusAdapter() {
          public void focusLost(java.awt.event.FocusEvent evt) {
            scaleupperlimittext_actionPerformed
                ( scaleUpperLimitText, true );
          }
        });
    scaleUpperLimitText.setToolTipText( "X axis upper display limit" );
    scaleUpperLimitText.setPreferredSize( new Dimension( 60, 25 ) );
    // While autoscale is on, both limit fields show "N/A" and are disabled; they are enabled only
    // for manual limits.
    if( _autoscale )
    {
      scaleUpperLimitText.setText( "N/A" );
    } else
    {
      scaleUpperLimitText.setText( limitFormat( _scaleUpperLimit ) );
    }
    scaleUpperLimitText.setEnabled( !_autoscale );
    scaleLowerLimitText.setHorizontalAlignment( SwingConstants.TRAILING );
    scaleLowerLimitText.addActionListener(
        new FFTDlg_scalelowerlimittext_actionAdapter( this, false ) );
    scaleLowerLimitText.addFocusListener
        (new java.awt.event.FocusAdapter() {
          public void focusLost(java.awt.event.FocusEvent evt) {
            scalelowerlimittext_actionPerformed
                ( scaleLowerLimitText, true );
          }
        });
    scaleLowerLimitText.setToolTipText( "X axis lower display limit" );
    scaleLowerLimitText.setPreferredSize( new Dimension( 60, 25 ) );
    if( _autoscale )
    {
      scaleLowerLimitText.setText( "N/A" );
    } else
    {
      scaleLowerLimitText.setText( limitFormat( _scaleLowerLimit ) );
    }
    scaleLowerLimitText.setEnabled( !_autoscale );
    autoscale.setSelected( _autoscale );
    autoscale.setText( "Autoscale X" );
    autoscale.setHorizontalAlignment( SwingConstants.TRAILING );
    autoscale.addActionListener(
        new FFTDlg_autoscale_actionAdapter( this, false ) );
    autoscale.setToolTipText( "Autoscale X axis" );
    
    jToolBar.add( wizardButton );
    jToolBar.addSeparator( new Dimension( 10, 20 ) );
    jToolBar.add( gridButton );
    jToolBar.add( multichButton );
    jToolBar.add( logX );
    jToolBar.add( logY );
    jToolBar.add( period );
    jToolBar.add( xAxisHiLo );
    // The lower-limit field is placed before the upper one.
    jToolBar.add( scaleLowerLimitText );
    jToolBar.add( scaleUpperLimitText );
    jToolBar.add( autoscale );
    jToolBar.setFloatable( false );

    contentPane = (JPanel) getContentPane();
    contentPane.setLayout( borderLayout1 );
    setSize( new Dimension( 600, 300 ) );
    parametersPane.setLayout( gridLayout1 );
    gridLayout1.setColumns( 1 );
    gridLayout1.setRows( 1 );
    gridLayout1.setVgap( 5 );
    gridLayout1.setHgap( 5 );
    statusBar.setBackground( Color.black );
    statusBar.setForeground( Color.red );
    statusBar.setText( "Waiting for data" );
    panel2.setLayout( borderLayout2 );
    utilityPane.setLayout( borderLayout3 );

    contentPane.add( utilityPane, BorderLayout.NORTH );
    jToolBarPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );
    jToolBarPanel.add( jToolBar );
    utilityPane.add( jToolBarPanel, BorderLayout.WEST );
    contentPane.add( jScrollPanel, BorderLayout.CENTER );
    // parametersPane is the scroll pane's view; fillinTheDetails adds multiChanPane into it on
    // each paint.
    jScrollPanel.getViewport().add( parametersPane, null );
    contentPane.add( panel2, BorderLayout.SOUTH );
    panel2.add( statusBar, BorderLayout.SOUTH );

    // This is the first reload request: RepaintThread's first pass builds _dataPackets, and until
    // then arrivalHandler returns early because the array is null.
    _isReady = false;
    _loadAndDisplayRequest = true;

  }
  
  /**
   * Process arrivals of data.
   */
  void arrivals( SMARTSData data )
  {
    // Runs on the caller's thread and only appends; Vector's synchronized methods let this run
    // while ArrivalThread reads and removes the head.
    _dataVector.add( data );
  }
       
  /**
   * Handle arrivals of data.
   */
  void arrivalHandler( SMARTSData data )
  {
    // find selected channel by unique id
    if( ( _selectedChannel == null ) && ( _fftSelectedUniqId != null ) )
    {
      // The scan has no break, so if several channels match, the last one wins; setting the reload
      // flag rebuilds the panel with this channel's sample rate.
      Enumeration e = _wf._allChannels.elements();
      while( e.hasMoreElements() )
      {
        OASISChannelInfo info = ( OASISChannelInfo ) e.nextElement();
        if( info._channelUniqID.equalsIgnoreCase( _fftSelectedUniqId ) )
        {
          _selectedChannel = info;
          _loadAndDisplayRequest = true;
        }
      }
    }
    
    // ignore data packet if not the selected channel
    if( _dataPackets == null ) return;
    // Packets from other channels are dropped without being queued anywhere.
    if( _selectedChannel == null ) return;
    if( !data.getUniqId().equalsIgnoreCase( _selectedChannel._channelUniqID ) )
      return;
      
    // force expected count to the nearest second
    long ddTime = data.getNominalStartTime()/1000;
    // load data packet into moving window
    // logic:
    //   (1) ignore data packet if seconds count precedes the first one
    //   (2) load data packet into the right slot if the differential
    //   of the first data packet, and the new data packet is less than
    //   the window width
    //   (3) else, if differential exceeds the window width:
    //     (a) shift everything to the front, and load the
    //         data packet at the rear
    //     (b) if _dataPackets[0] is then null, shift again so that the
    //         first none-null member is at the front
    if( _dataPackets[0] == null )
    {
      // An empty slot 0 takes the packet as the time anchor. Every other slot's index is its
      // whole-second offset from this packet.
      _dataPackets[0] = data;
    } else
    {
      // Both times are divided by 1000 to give whole seconds, so packets that start within the
      // same second map to the same slot.
      long ataTime = _dataPackets[0].getNominalStartTime()/1000;
      long diffCount = ddTime - ataTime;
      // A packet older than the anchor (negative difference) is ignored.
      if( diffCount >= 0 )
      {
        // A packet at or beyond the last slot's second forces the window to move forward.
        if( diffCount >= _windowWidth )
        {
          // decide how much to shift, then shift it
          if( diffCount >= ( 2*_windowWidth - 1 ) )
          {
            // far too large data gap, reset the array
            _dataPackets[0] = data;
            // A jump of at least 2*width-1 seconds keeps nothing. For example, with a width of 21,
            // a packet 41 or more seconds after the anchor becomes the only entry, in slot 0.
            for( int jj = 1; jj < _windowWidth; jj++ )
              _dataPackets[jj] = null;
          } else
          {
            // since it is less than two window width, do normal shift
            int kk = (int)( diffCount - _windowWidth +1 );
            // kk = diff-width+1 is the shift that puts the new packet exactly in the last slot.
            // Example: width 21, anchor second 100, packet second 125 gives diff 25 and kk 5;
            // slots 5..20 move to 0..15, and the packet lands in slot 20, which is second
            // 105+20=125.
            for( int jj = kk; jj < _windowWidth; jj++ )
            {
              _dataPackets[jj-kk] = _dataPackets[jj];
            }
            // The kk tail slots left behind by the shift are cleared before the new packet is
            // stored.
            for( int jj = _windowWidth - kk; jj < _windowWidth; jj++ )
            {
              _dataPackets[jj] = null;
            }
            // load new data packet into the last member
            _dataPackets[_windowWidth-1] = data;
            // check if we should load at first slot
            if( _dataPackets[0] == null )
            {
              // Slot 0 must hold a packet because it anchors all the offsets. The search for the
              // first filled slot always stops at or before the last slot, since that slot was
              // just filled. The window is then shifted left by that amount.
              int jj = 1;
              for( jj = 1; jj < _windowWidth; jj++ )
              {
                if( _dataPackets[jj] != null )
                {
                  break;
                }
              }
              for( int mm = jj; mm < _windowWidth; mm++ )
              {
                _dataPackets[mm-jj] = _dataPackets[mm];
              }
              for( int mm = _windowWidth - jj; mm < _windowWidth; mm++ )
              {
                _dataPackets[mm] = null;
              }
            }
          }
        } else
        {
          // Within the window the packet goes straight to its offset slot. For example, diff 3
          // goes to slot 3, and a second packet for the same second replaces the first.
          _dataPackets[(int)(diffCount)] = data;
        }
      }
    }
    
    // form double array to compute FFT with given taper
    int samplesNeeded = _windowWidth * _selectedChannel._channelSps;
    // dd holds width*sps samples, with slot ii occupying [ii*sps, (ii+1)*sps). Example: width 21
    // at 100 sps gives 2100 samples.
    double[] dd = new double[ samplesNeeded ];
    int dataSetWidth1 = _selectedChannel._channelSps;
    int jj = 0;
    boolean displayBuffer = true;
    for( int ii = 0; ii < _windowWidth; ii++ )
    {
      int iiPlus = ii*dataSetWidth1;
      if( _dataPackets[ii] != null )
      {
        // loading data normally
        int[] ddd = _dataPackets[ii].getSamples();
        // Only the end of dd limits this copy, so a packet longer than sps runs into the next
        // slot's range; that slot is filled afterwards and writes over those samples.
        for( int nn = 0; nn < ddd.length; nn++ )
          if( (iiPlus+nn) < dd.length ) dd[iiPlus+nn] = (double)ddd[nn];
        // in case dataSetWidth1 is different from what sent, pad zeros
        if( ddd.length < dataSetWidth1 )
        {
          // A packet shorter than the slot is padded with zeros up to sps samples.
          for( int nn = ddd.length; nn < dataSetWidth1; nn++ )
          {
            dd[iiPlus+nn] = 0;
          }
        }
      } else
      {
        // fill the gap with data taken from the front of the buffer
        SMARTSData tmp = _dataPackets[jj++];
        // Empty slots are filled by copying filled slots in order from the front, using the jj
        // cursor. For example, if slots 0 and 1 hold data and slots 2 and 3 are empty, slot 2 gets
        // slot 0's samples and slot 3 gets slot 1's. When the cursor reaches an empty slot, it
        // restarts at slot 0.
        if( tmp == null )
        {
          jj = 0;
          tmp = _dataPackets[jj++];
        }
        if( tmp != null )
        {
          int[] ddd = tmp.getSamples();
          for( int nn = 0; nn < ddd.length; nn++ )
            if( (iiPlus+nn) < dd.length ) dd[iiPlus+nn] = (double)ddd[nn];
          // in case dataSetWidth1 is different from what sent, pad zeros
          if( ddd.length < dataSetWidth1 )
          {
            for( int nn = ddd.length; nn < dataSetWidth1; nn++ )
            {
              dd[iiPlus+nn] = 0;
            }
          }
        } else
        {
          // If even slot 0 gives nothing, the slot is filled with zeros.
          for( int nn = 0; nn < dataSetWidth1; nn++ )
          {
            dd[iiPlus+nn] = 0;
          }
        }
        // Only the first empty slot updates the status. It shows how many slots remain from that
        // point: for example, width 21 with the first gap at slot 5 shows "Filling buffers 16".
        if( displayBuffer )
        {
          statusBar.setText( "Filling buffers " + ( _windowWidth - ii ) );
          displayBuffer = false;
          _isReady = false;
        }
      }
    }
    // "Ready" is shown only after a pass with no empty slot, and only once until _isReady is
    // cleared again.
    if( displayBuffer && !_isReady )
    {
      statusBar.setText( "Ready" );
      _isReady = true;
    }
    // call FFT routine on array with given taper
    FFTDataSet fftSet = new FFTDataSet( dd, _selectedChannel._channelSps );
    // The taper type, taper ratio and padding limit are read again for each packet, so changes
    // made in the setup dialog take effect on the next arrival.
    fftSet.taperType( (short )_taper, _taperRatio, _paddingLimit );
    // With autoscale on, every FFT bin from index 0 is plotted.
    int nn = fftSet.fftPoints();
    int jo = 0;
    if( !_autoscale )
    {
      // In period mode the limits are periods, so they are turned into frequencies by taking
      // reciprocals, and the upper period gives the lowest frequency. Example: 0.5 to 10 s becomes
      // 0.1 to 2 Hz.
      double freqLowest = _scaleLowerLimit;
      double freqHighest = _scaleUpperLimit;
      if( _period )
      {
        freqLowest = 1.0 / _scaleUpperLimit;
        freqHighest = 1.0 / _scaleLowerLimit;
      }
      // Limits entered in reverse order are swapped, so the range test below still works.
      if( freqLowest > freqHighest )
      {
        double temp = freqLowest;
        freqLowest = freqHighest;
        freqHighest = temp;
      }
      // jo becomes the first bin inside the range and nn counts the bins inside it; the copy below
      // then takes nn bins in a row starting at jo. If no bin matches, nn stays 0 and the arrays
      // are empty.
      nn = 0;
      jo = -1;
      for( int ii = 0; ii < fftSet.fftPoints(); ii++ )
      {
        if( ( fftSet.fftFreqAt(ii) >= freqLowest ) &&
          ( fftSet.fftFreqAt(ii) <= freqHighest ) )
        {
          if( jo < 0 ) jo = ii;
          nn++;
        }
      }
    }
    double[] fftFreq = new double[nn];
    double[] fftVal = new double[nn];
    for( int ii = 0; ii < nn; ii++ )
    {
      fftFreq[ii] = fftSet.fftFreqAt(jo + ii);
      fftVal[ii] = fftSet.fftValueAt(jo + ii);
    }
    DataSet fftFreqDS = new DataSet( fftFreq );
    DataSet fftValDS = new DataSet( fftVal );
    
    // now set the desired _kPanel with this information
    _kPanel.setDataSet( 0, fftFreqDS );
    _kPanel.setFrequencyDataSet( 0, fftFreqDS );
    _kPanel.setSps( fftSet.sampleRate() );
    _kPanel.setAlternateDataSet( 0, fftValDS );
    _kPanel.setAlternate( true );
    // Index 1 is used for the lookups below when period display is on, and index 0 otherwise.
    int kk = 0;
    if( _period ) kk = 1;
    int periods = _kPanel.frequencyDataSet( kk, 0 ).points();
    double lower = _kPanel.frequencyDataSet( kk, 0 ).valueAt( 0 );
    // The X range runs from the first point to the last and is saved for
    // autoscale_actionPerformed. The Y pair passed on is the alternate set's maxPeak and then its
    // minPeak.
    _fftLowest = lower;
    double upper = _kPanel.frequencyDataSet( kk, 0 ).valueAt( periods-1 );
    _fftHighest = upper;
    double lowerValue = _kPanel.alternateDataSet( kk, 0 ).maxPeak();
    double upperValue = _kPanel.alternateDataSet( kk, 0 ).minPeak();
    _kPanel.setLinearDataLimits( lower, lowerValue, upper, upperValue );
    _kPanel.setSpectraInPeriods( _period );
    
    // RepaintThread acts on this within its 900 ms poll by calling setDisplayLimits.
    _updateRequest = true;
  }
       
  /**
   * Load (and initially display) FFT data.
   */
  synchronized void loadAndDisplayData()
  {
    // remove all components first
    if( multiChanPane.getComponentCount() > 0 ) multiChanPane.removeAll();
    // Detaches the old panels so the rebuild that follows does not add them twice.
    if( parametersPane.getComponentCount() > 0 )
      parametersPane.remove( multiChanPane );
    
    // default sample rate until a channel is selected
    int sps = 100;
    multiChanPane.setLayout( gridLayout2 );
    gridLayout2.setColumns( 1 );
    gridLayout2.setRows( 1 );
    gridLayout2.setVgap( 5 );
    // A new array of the current width throws away every buffered packet, so the window fills
    // again from empty after each reload.
    _dataPackets = new SMARTSData[_windowWidth];
    _kPanel.setBorder( BorderFactory.createRaisedBevelBorder() );
    if( _selectedChannel != null ) sps = _selectedChannel._channelSps;
    _kPanel.setSps( sps );
    _kPanel.setZoom( false );
    _kPanel.setGridMode( _grid );
    _kPanel.setDacMode( false );
    _kPanel.numberOfSeries( 1 );
      // fill with dummy data
    int samplesNeeded = _windowWidth * sps;
    double[] dd = new double[ samplesNeeded ];
    // A ramp of placeholder samples gives the panel a data set before any real data arrives. For
    // example, width 21 at 100 sps gives the values 0 to 2099.
    for( int ii = 0; ii < dd.length; ii++ ) dd[ii] = (double)ii;
    // build an FFT data set from the dummy data
    FFTDataSet fftSet = new FFTDataSet( dd, sps );
    
    _kPanel.setDataSet( 0, fftSet );

    // set all conditions first
    _kPanel.setAxes( true );
    for( int ii = 0; ii < _windowWidth; ii++ ) _dataPackets[ii] = null;
    
    // Colors are applied only when a channel exists, because displayColors takes the channel info.
    if( _selectedChannel != null )
      _wf.displayColors(_kPanel, _wf._negDisplay, _selectedChannel, 0, false);
    // Clearing _isReady lets "Ready" appear again once the new window has no gaps.
    _isReady = false;

    // Repaints only when a channel is selected; the paint then adds _kPanel to the layout through
    // fillinTheDetails.
    setDisplayLimits();

  }
       
  /**
   * Repaint the display once a channel is selected.
   */
  synchronized void setDisplayLimits()
  {
    // Without a selected channel nothing is repainted, and fillinTheDetails would return early
    // anyway.
    if( _kPanel != null )
    {
      if( _selectedChannel != null )
      {
        rePaintAll();
      }
    }
  }
  
  /**
   * Issue repaint commands to all panels
   */
  synchronized void rePaintAll()
  {
    // paint only the top level parametersPane, sub elements draw themselves.
    parametersPane.repaint();
  }

  /**
   * Fill in the details for the parametersPane (_kPanel).
   */
  synchronized void fillinTheDetails()
  {
    // Runs on every paint of parametersPane, so log, grid, period and unit changes take effect
    // simply through rePaintAll, without a reload.
    if( _kPanel == null ) return;
    if( _selectedChannel == null ) return;

    // The left title is the name of the selected display unit followed by "/Hz".
    String columns = _wf.unitChoices[_wf._units];
    _kPanel.setLeftTitle( columns + "/Hz", _wf.titleFont, _wf._legendColor );

    String[] topLegend = new String[1];
    topLegend[0] = "FFT of " + _selectedChannel._channelName;
    String title = topLegend[0];
    _kPanel.setTopTitle( title, _wf.titleFont, _wf._legendColor );
    if( _period )
    {
      _kPanel.setBottomTitle( "Period (sec)", _wf.titleFont, _wf._legendColor );
    } else
    {
      _kPanel.setBottomTitle( "Frequency (Hz)", _wf.titleFont, _wf._legendColor );
    }

    // set various other features
    _kPanel.setMouseEdit( false );
    _kPanel.setZoom( false );
    // Factor per ADC step divided by the sensitivity. Example: full scale 10, full-scale ADC 1000
    // and sensitivity 2 give (10/1000)/2 = 0.005.
    double channelSensitivity =
        ( _selectedChannel._channelFullScale /
        _selectedChannel._channelFullScaleADC ) /
        _selectedChannel._channelSensitivity;
    double channelPeriod = 1 / ((double)_selectedChannel._channelSps);
    // Y axis scale factor depends on the selected display units
    switch( _wf._units )
    {
      // Unit 0 keeps a factor of 1 with 0 decimals. Unit 1 uses full scale over full-scale ADC,
      // unit 2 also divides by sensitivity, and units 3 and 4 multiply that by fixed factors, each
      // with 6 decimals. A unit outside 0 to 4 leaves the earlier format.
      case 0:
        _kPanel.setYAxisFormat( 1.0, 0 );
        break;
      case 1:
        _kPanel.setYAxisFormat((_selectedChannel._channelFullScale /
            _selectedChannel._channelFullScaleADC),
            6 );
        break;
      case 2:
        _kPanel.setYAxisFormat( channelSensitivity,
            6 );
        break;
      case 3:
        _kPanel.setYAxisFormat( channelSensitivity * 980.665,
            6 );
        break;
      case 4:
        _kPanel.setYAxisFormat( channelSensitivity * 981.00,
            6 );
        break;
    }
    // When data set 0's absPeak is not above 0, both axes are drawn linear whatever LogX and LogY
    // say.
    if( _kPanel.dataSet( 0 ).absPeak() > 0.0 ) 
    {
       _kPanel.setLogLin( _logX, _logY );
    } else
    {
       _kPanel.setLogLin( false, false );
    }

    _kPanel.setGridMode( _grid );
    _kPanel.setKeyPressCallback( null );
    _kPanel.setMouseClickCallback( null );
    
    // Swing's add first removes a component from its current parent, so calling this on every
    // paint keeps one copy of each panel; validate then lays them out.
    multiChanPane.add( _kPanel, null );
    parametersPane.add( multiChanPane, BorderLayout.NORTH );
    validate();
  }

  
  //File | Setup functionality
  void wizard_actionPerformed( ActionEvent e )
  {
    // The dialog is modal, so this call blocks until it is closed; the width, ratio and padding
    // are applied through its OK button.
    OASISFFTSetupDlg dlg = new OASISFFTSetupDlg( this, this, this );
    dlg.setModal( true );
    dlg.setVisible( true );
  }

  //View | Grid functionality
  void grid_actionPerformed( ActionEvent e, boolean force )
  {
    // A menu click does not toggle the toolbar button, so force=true inverts the button's current
    // state; the toolbar button has already toggled itself when clicked, so force=false reads its
    // state as it is. The button is then synced and the value saved as "true" or "false".
    if( force )
    {
      _grid = !gridButton.isSelected();
    } else
    {
      _grid = gridButton.isSelected();
    }
    gridButton.setSelected( _grid );
    OASISGUI.wfCfg().setValue( "FFTGRID", _grid + "" );
    rePaintAll();
  }

  //View | Log X functionality
  void logx_actionPerformed( JCheckBox chk, boolean force )
  {
    // Uses the same force rule as grid_actionPerformed; the panel picks up the new mode on the
    // repaint through fillinTheDetails.
    if( force )
    {
      _logX = !logX.isSelected();
    } else
    {
      _logX = logX.isSelected();
    }
    logX.setSelected( _logX );
    OASISGUI.wfCfg().setValue( "FFTLOGX", _logX + "" );
    rePaintAll();
  }

  //View | Log Y functionality
  void logy_actionPerformed( JCheckBox chk, boolean force )
  {
    // Uses the same force rule and save-then-repaint steps as logx_actionPerformed, for the Y
    // axis.
    if( force )
    {
      _logY = !logY.isSelected();
    } else
    {
      _logY = logY.isSelected();
    }
    logY.setSelected( _logY );
    OASISGUI.wfCfg().setValue( "FFTLOGY", _logY + "" );
    rePaintAll();
  }

  //View | Period functionality
  void period_actionPerformed( JCheckBox chk, boolean force )
  {
    // The manual limits mean periods or frequencies depending on _period, so changing the mode
    // while manual limits are active switches autoscale on.
    boolean originalPeriod = _period;
    if( force )
    {
      _period = !period.isSelected();
    } else
    {
      _period = period.isSelected();
    }
    period.setSelected( _period );
    OASISGUI.wfCfg().setValue( "FFTPERIOD", _period + "" );
    if( ( _period != originalPeriod ) && ( _autoscale == false ) )
    {
      // The checkbox is set first and the handler is called with force=false, so the handler reads
      // the new state from the checkbox.
      autoscale.setSelected( true );
      autoscale_actionPerformed( autoscale, false );
    }
    rePaintAll();
  }

  // format a scale limit with four decimals
  String limitFormat( double val )
  {
    // Always four decimals with no grouping; for example, 12345.6 becomes "12345.6000".
    DecimalFormat locFormat = new DecimalFormat();
    locFormat.setMinimumFractionDigits( 4 );
    locFormat.setMaximumFractionDigits( 4 );
    locFormat.setGroupingUsed( false );
    return( locFormat.format( val ) );
  }

  //View | Autoscale X functionality
  void autoscale_actionPerformed( JCheckBox chk, boolean force )
  {
    // The previous value tells whether autoscale was just switched off, which is the only time the
    // limits are reset.
    boolean originalAutoscale = _autoscale;
    if( force )
    {
      _autoscale = !autoscale.isSelected();
    } else
    {
      _autoscale = autoscale.isSelected();
    }
    // set text field enables and text
    autoscale.setSelected( _autoscale );
    if( _autoscale )
    {
      scaleUpperLimitText.setEnabled( false );
      scaleUpperLimitText.setText( "N/A" );
      scaleLowerLimitText.setEnabled( false );
      scaleLowerLimitText.setText( "N/A" );
    } else
    {
      // transition to non-auto
      // check to see if initial check, use fft highest and lowest values
      if( originalAutoscale != _autoscale )
      {
        // Seeds the manual limits from the last spectrum's range. If no spectrum has been computed
        // yet, both are 0.0, setScaleFactors rejects them and autoscale switches back on.
        _scaleUpperLimit = _fftHighest;
        _scaleLowerLimit = _fftLowest;
      }
      scaleUpperLimitText.setEnabled( true );
      scaleLowerLimitText.setEnabled( true );
      setScaleFactors();
    }
    OASISGUI.wfCfg().setValue( "FFTAUTOSCALEX", _autoscale + "" );
    rePaintAll();
  }
  
  // set and verify scale factors
  void setScaleFactors()
  {
    // Accepts the limits only when both are positive, then shows and saves them. Otherwise it
    // re-enters autoscale_actionPerformed with the checkbox selected, which restores "N/A".
    if( !_autoscale )
    {
      if( ( _scaleUpperLimit > 0.0 ) && ( _scaleLowerLimit > 0.0 ) )
      {
        scaleUpperLimitText.setText( limitFormat( _scaleUpperLimit ) );
        scaleLowerLimitText.setText( limitFormat( _scaleLowerLimit ) );
        OASISGUI.wfCfg().setValue( "FFTUPPERLIMIT", _scaleUpperLimit + "" );
        OASISGUI.wfCfg().setValue( "FFTLOWERLIMIT", _scaleLowerLimit + "" );
      } else
      {
        autoscale.setSelected( true );
        autoscale_actionPerformed( autoscale, false );
      }
    }
    rePaintAll();
  }
  
  // upper X limit entry
  void scaleupperlimittext_actionPerformed( JTextField text, boolean force )
  {
    // The field text is parsed with Misc.atod, and setScaleFactors keeps the result only if both
    // limits end up positive.
    _scaleUpperLimit = Misc.atod( scaleUpperLimitText.getText() );
    setScaleFactors();
  }
  
  // lower X limit entry
  void scalelowerlimittext_actionPerformed( JTextField text, boolean force )
  {
     _scaleLowerLimit = Misc.atod( scaleLowerLimitText.getText() );
     setScaleFactors();
  }
  
  // set window width
  boolean setWindowWidth( String ww )
  {
    // Misc.atoi parses the text, and only values above 5 are accepted. For example, "21" is
    // accepted, while "5" shows an error and returns false, which keeps the setup dialog open.
    int tmp = Misc.atoi( ww );
    if( tmp > 5 )
    {
      // The buffer is resized together with the width while arrivals are paused, so
      // arrivalHandler never indexes an array of the old width.
      _arrivalThread.pause( true );
      synchronized( this )
      {
        _windowWidth = tmp;
        _dataPackets = new SMARTSData[_windowWidth];
      }
      _arrivalThread.pause( false );
      // After saving, the reload request makes RepaintThread rebuild the buffer and the panel for
      // the new width.
      OASISGUI.wfCfg().setValue( "FFTWINDOWWIDTH", _windowWidth + "" );
      _loadAndDisplayRequest = true;
      return( true );
    } else
    {
      GUI.error( "Window width is too small (must be > 5 seconds)" );
      return( false );
    }
  }

  // set taper option
  void taper_actionPerformed( LabeledChoiceField lcf )
  {
    // Acts only when the index actually changes; the new taper is used from the next packet's FFT
    // onward.
    if( _taper != lcf.getComboBox().getSelectedIndex() )
    {
      _taper = lcf.getComboBox().getSelectedIndex();
      OASISGUI.wfCfg().setValue( "FFTTAPER", _taper + "" );
      rePaintAll();
    }
  }

  // set taper ratio
  boolean setTaperRatio( String tr )
  {
    // Ratios of 0.001 or less are rejected with an error; an accepted ratio is used from the next
    // packet on, with no reload.
    double tmp = Misc.atod( tr );
    if( tmp > .001 )
    {
      _taperRatio = tmp;
      OASISGUI.wfCfg().setValue( "FFTRATIO", _taperRatio + "" );
      return( true );
    } else
    {
      GUI.error( "Taper ratio is too small (must be > 0.001)" );
      return( false );
    }
  }

  // set padding limit
  boolean setPaddingLimit( String pl )
  {
    // Padding limits of 1.001 or less are rejected; an accepted value is used from the next
    // packet's FFT on.
    double tmp = Misc.atod( pl );
    if( tmp > 1.001 )
    {
      _paddingLimit = tmp;
      OASISGUI.wfCfg().setValue( "FFTPADDING", _paddingLimit + "" );
      return( true );
    } else
    {
      GUI.error( "Padding limit is too small (must be > 1.001)" );
      return( false );
    }

  }

  //View | MultiCh functionality
  void multich_actionPerformed( ActionEvent e )
  {
    // With no channels known yet, the selection list would be empty, so the user is told and
    // nothing changes.
    if( _wf._allChannels.size() <= 0 )
    {
      GUI.error( "No channels are yet available for selection!" );
      return;
    }
    // load list of channels of type 0
    int numberNeeded = 0;
    Enumeration e1 = _wf._allChannels.elements();
    while( e1.hasMoreElements() )
    {
      OASISChannelInfo chaInf = ( OASISChannelInfo ) e1.nextElement();
      if( chaInf._channelType == 0 )
        numberNeeded++;
    }
    int jj = 0;
    String[] channelList = new String[numberNeeded];
    int[] channelNumList = new int[numberNeeded];
    String[] suffList = new String[numberNeeded];
    Enumeration e2 = _wf._allChannels.elements();
    while( e2.hasMoreElements() )
    {
      OASISChannelInfo chaInf = ( OASISChannelInfo ) e2.nextElement();
      if( chaInf._channelType == 0 )
      {
        channelList[jj] = chaInf._channelName;
        channelNumList[jj] = chaInf._channelNumber;
        suffList[jj] = chaInf._digitizer;
        jj++;
      }
    }
    // sort the list into order
    boolean sorted = true;
    // A swap sort in which "sorted" means a swap just happened; each swap restarts the scan from
    // the start. When _wf._sorting is 0, channels are ordered by digitizer and then channel
    // number, and otherwise by name. Example with names B, A, C: the first scan swaps B and A and
    // restarts, and the next scan makes no swap, which ends the loop.
    while( sorted )
    {
      sorted = false;
      for( int ii = 0; ii < channelNumList.length - 1; ii++ )
      {
        if( _wf._sorting == 0 )
        {
          if( suffList[ii].compareTo(suffList[ii+1]) > 0 )
          {
            sorted = true;
          } else if( ( suffList[ii].compareTo(suffList[ii+1]) == 0 ) &&
              ( channelNumList[ii] > channelNumList[ii+1] ) )
          {
            sorted = true;
          }
        } else
        {
          if( channelList[ii].compareTo(channelList[ii+1]) > 0 )
          {
            sorted = true;
          }
        }
        if( sorted )
        {
          int tmpNum = channelNumList[ii];
          String tmpName = channelList[ii];
          String tmpSuff = suffList[ii];
          channelNumList[ii] = channelNumList[ii+1];
          channelList[ii] = channelList[ii+1];
          suffList[ii] = suffList[ii+1];
          channelNumList[ii+1] = tmpNum;
          channelList[ii+1] = tmpName;
          suffList[ii+1] = tmpSuff;
          sorted = true;
          break;
        }
      }
    }
    // pop up selection dialog
    StringSelectDialog dlg = new StringSelectDialog( this,
        "Select channel", "OASIS FFT", channelList, false, 0 );
    // A null result means the dialog was cancelled, so the current selection is kept.
    if( dlg.getSelections() == null ) return;
    // now do selection
    String channelName = dlg.getSelection();
    // Pausing waits for any packet in progress, so arrivalHandler never runs while the selection
    // is half changed.
    _arrivalThread.pause( true );
    _fftSelectedUniqId = null;
    _selectedChannel = null;
    Enumeration e3 = _wf._allChannels.elements();
    while( e3.hasMoreElements() )
    {
      OASISChannelInfo chaInf = ( OASISChannelInfo ) e3.nextElement();
      // The first channel whose name matches, ignoring case, gives the new ID, which is saved to
      // config. If no name matches, no channel stays selected and no spectrum is drawn.
      if( channelName.equalsIgnoreCase( chaInf._channelName ) )
      {
        _fftSelectedUniqId = chaInf._channelUniqID;
        OASISGUI.wfCfg().setValue( "FFTCHANNELSELECT", _fftSelectedUniqId );
        break;
      }
    }
    // trigger data packet replay with new info
    _loadAndDisplayRequest = true;
    _arrivalThread.pause( false );
  }


  //exit action after thread shutdown
  void exit_actionPerformed( ActionEvent e )
  {
    // shutdown on the arrival thread waits while a packet is being handled, so the frame is
    // disposed only after arrivalHandler has finished.
    _arrivalThread.shutdown();
    _repaintThread.shutdown();
    _wf._fft = null;
    dispose();
  }
  
  //Overridden so we can exit when window is closed
  protected void processWindowEvent( WindowEvent e )
  {
    // Default handling runs first; on closing, the same teardown as the Exit menu item follows.
    super.processWindowEvent( e );
    if( e.getID() == WindowEvent.WINDOW_CLOSING )
    {
      _arrivalThread.shutdown();
      _repaintThread.shutdown();
      _wf._fft = null;
      dispose();
    }
  }

  // Thread serving load and repaint requests
  protected static class RepaintThread extends Thread
  {
    /**
     * Set by shutdown from another thread and checked once per loop pass.
     */
    private boolean _terminate;
    private final OASISFFTDlg owner;

    protected RepaintThread(OASISFFTDlg owner){
      this.owner = owner;
      _terminate = false;
    }
    /**
     * The interrupt wakes the 900 ms sleep early, so the thread ends without waiting for the rest
     * of the sleep.
     */
    public void shutdown()
    {
      _terminate = true;
      this.interrupt();
    }

    public void run()
    {
      try
      {
        while( !_terminate )
        {
          // The reload flag is cleared before the reload, so a request set during it runs on the
          // next pass; the update flag is cleared after its call. Both requests are polled every
          // 900 ms, so a change shows up with up to that much delay.
          if( owner._loadAndDisplayRequest )
          {
            owner._loadAndDisplayRequest = false;
            owner.loadAndDisplayData();
          }
          if( owner._updateRequest )
          {
            owner.setDisplayLimits();
            owner._updateRequest = false;
          }
          // Thread.sleep is static, so this sleeps the running thread, which is this one. Any
          // exception, including the interrupt from shutdown, leaves the loop and ends the thread.
          this.sleep( 900 );
        }
      } catch( Exception e )
      {}
    }
  }

  // Data arrival threads
  protected static class ArrivalThread extends Thread
  {
    private boolean _terminate;
    /**
     * Both flags are volatile because pause and shutdown run on other threads and poll them.
     */
    private volatile boolean _pause;
    private Object _sync;
    private volatile boolean _busy;
    private final OASISFFTDlg owner;

    protected ArrivalThread(OASISFFTDlg owner){
      this.owner = owner;
      _terminate = false;
      _pause = false;
      _sync = new Object();
      _busy = false;
    }

    // shutdown thread cleanly
    public void shutdown()
    {
      // Polls once a second until the packet in progress is done, then interrupts the thread to
      // end its idle sleep.
      _terminate = true;
      // wait for busy condition to end
      while( _busy )
      {
        Misc.sleep( 1000 );
      }
      this.interrupt();
    }

    // pause or restart the thread
    public void pause( boolean dd )
    {
      // The flag is set before _busy is checked. Together with the run loop setting _busy before
      // rechecking the flag, this means that after pause(true) returns, no handler is running and
      // none will start.
      _pause = dd;
      if( dd )
      {
        // wait for the packet in progress to finish
        while( _busy )
          Misc.sleep( 1000 );
      }
    }

    public void run()
    {
      try
      {
        while( !_terminate )
        {
          if( !_pause )
          {
            if( owner._dataVector.size() > 0 )
            {
              // The head is only read here and is removed after it has been handled; a packet
              // skipped because of a late pause stays queued for later.
              SMARTSData data = ( SMARTSData ) owner._dataVector.elementAt( 0 );
              _busy = true;
              // pause() may have set the flag after the check above
              if( !_pause )
              {
                try
                {
                  owner.arrivalHandler( data );
                } catch( Exception ex )
                {
                  // A failing packet is printed and still removed below, so one bad packet cannot
                  // block the queue.
                  ex.printStackTrace();
                }
                owner._dataVector.removeElementAt( 0 );
              }
              _busy = false;
            } else
            {
              // pre-empt other threads
              synchronized( _sync )
              {
                _sync.notifyAll();
              }
              // When the queue is empty or the thread is paused, it sleeps one second, so a new
              // packet can wait up to that long before it is handled.
              this.sleep( 1000 );
            }
          } else
          {
            // pre-empt other threads
            synchronized( _sync )
            {
              _sync.notifyAll();
            }
            this.sleep( 1000 );
          }
        }
      } catch( Exception e )
      {
        // Clears _busy so a shutdown or pause that is waiting on it stops looping.
        _busy = false;
      }
      // pre-empt other threads
      synchronized( _sync )
      {
        _sync.notifyAll();
      }
    }
  }

  /**
   * Shared by the Setup menu item and the wizard toolbar button.
   */
  class FFTDlg_wizard_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;

    FFTDlg_wizard_actionAdapter( OASISFFTDlg adaptee )
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.wizard_actionPerformed( e );
    }
  }

  /**
   * Carries the force flag chosen when it was built: true for the menu item and false for the
   * toolbar button.
   */
  class FFTDlg_grid_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_grid_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.grid_actionPerformed( e, force );
    }
  }

  class FFTDlg_multich_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;

    FFTDlg_multich_actionAdapter( OASISFFTDlg adaptee )
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.multich_actionPerformed( e );
    }
  }

  /**
   * Being an inner class, it passes the frame's own logX checkbox along with the stored force
   * flag.
   */
  class FFTDlg_logx_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_logx_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.logx_actionPerformed( logX, force );
    }
  }

  class FFTDlg_logy_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_logy_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.logy_actionPerformed( logY, force );
    }
  }

  class FFTDlg_period_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_period_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.period_actionPerformed( period, force );
    }
  }

  /**
   * Used by the menu item (force=true) and by the checkbox (force=false).
   */
  class FFTDlg_autoscale_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_autoscale_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.autoscale_actionPerformed( autoscale, force );
    }
  }

  /**
   * Used for Enter in the upper-limit field; losing focus reaches the same handler through the
   * inline FocusAdapter.
   */
  class FFTDlg_scaleupperlimittext_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_scaleupperlimittext_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.scaleupperlimittext_actionPerformed( scaleUpperLimitText, force );
    }
  }

  class FFTDlg_scalelowerlimittext_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;
    boolean force;

    FFTDlg_scalelowerlimittext_actionAdapter( OASISFFTDlg adaptee, boolean force )
    {
      this.adaptee = adaptee;
      this.force = force;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.scalelowerlimittext_actionPerformed( scaleLowerLimitText, force );
    }
  }

  /**
   * Runs the same teardown as closing the window.
   */
  class FFTDlg_exit_actionAdapter implements java.awt.event.ActionListener
  {
    OASISFFTDlg adaptee;

    FFTDlg_exit_actionAdapter( OASISFFTDlg adaptee )
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed( ActionEvent e )
    {
      adaptee.exit_actionPerformed( e );
    }
  }

  /**
   * A modal setup dialog that edits the FFT frame's window width, taper type, taper ratio and
   * padding limit.
   */
  private static class OASISFFTSetupDlg extends JDialog
  {
    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton closeButton;

    LabeledTextField windowWidth;
    LabeledChoiceField taperSelect;
    LabeledTextField taperRatio;
    LabeledTextField paddingLimit;
    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    FlowLayout flowLayout1;
    FlowLayout flowLayout2;
    GridLayout gridLayout1;
    OASISFFTDlg _fview = null;

    /**
     * The frame becomes the dialog's parent, and fview is the FFT frame whose settings are edited.
     */
    public OASISFFTSetupDlg( OASISFFTDlg owner, Frame frame, OASISFFTDlg fview )
    {
      super( frame );
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      closeButton = new JButton();

      windowWidth = new LabeledTextField();
      taperSelect = new LabeledChoiceField();
      taperRatio = new LabeledTextField();
      paddingLimit = new LabeledTextField();
      borderLayout1 = new BorderLayout();
      borderLayout2 = new BorderLayout();
      flowLayout1 = new FlowLayout();
      flowLayout2 = new FlowLayout();
      gridLayout1 = new GridLayout();
      _fview = null;
      _fview = fview;
      enableEvents( AWTEvent.WINDOW_EVENT_MASK );
      try
      {
        jbInit();
      } catch( Exception ex )
      {
        ex.printStackTrace();
      }
      // pack sizes the dialog to its fields; it is not resizable.
      pack();
    }

    public void setVisible( boolean b )
    {
      // The dialog is centered over the FFT frame each time it is shown.
      GUI.centerComponent( this, _fview );
      super.setVisible( b );
    }

    private void jbInit() throws Exception
    {
      // The order of these names fixes the taper indices stored in _taper, from 0 to 2.
      String[] _tapers = { "Rectangular", "Hanning", "Hamming" };
      this.setTitle( "FFT Setup" );
      this.setResizable( false );

      // Each field is prefilled with the frame's current value.
      windowWidth = new LabeledTextField( "Window Width:", _fview._windowWidth +
          "", true, null );
      windowWidth.setToolTipText( "Size of FFT buffer in seconds" );
      taperSelect = new LabeledChoiceField( "Taper type:", _tapers,
        false, null, false );
      // Taper changes apply as soon as the combo box changes, while the text fields apply only
      // when OK is pressed.
      taperSelect.getComboBox().addActionListener( new FFTSetupDlg_taper_actionAdapter( _fview ) );
      taperSelect.setToolTipText( "FFT Taper type (default is Rectangular)" );
      // The listener is already attached, so setting the index may call taper_actionPerformed,
      // which does nothing when the index equals _taper.
      taperSelect.getComboBox().setSelectedIndex( _fview._taper );
      taperRatio = new LabeledTextField( "Taper ratio:", _fview._taperRatio +
          "", true, null );
      taperRatio.setToolTipText( "Taper ratio (default is 0.100)" );
      paddingLimit = new LabeledTextField( "Padding limit:", _fview._paddingLimit +
          "", true, null );
      paddingLimit.setToolTipText( "Padding limit (default is 1.100)" );

      panel1.setLayout( borderLayout1 );
      panel2.setLayout( borderLayout2 );
      insetsPanel1.setLayout( flowLayout1 );
      gridLayout1.setRows( 4 );
      gridLayout1.setColumns( 1 );
      insetsPanel2.setLayout( gridLayout1 );
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      closeButton.addActionListener(new FFTSetupDlg_close_actionAdapter(this));
      closeButton.setText("OK");
      getContentPane().add( panel1, null );
      insetsPanel2.add( windowWidth );
      insetsPanel2.add( taperSelect );
      insetsPanel2.add( taperRatio );
      insetsPanel2.add( paddingLimit );
      panel2.add( insetsPanel2, BorderLayout.CENTER );
      insetsPanel1.add( closeButton, null );
      panel1.add( insetsPanel1, BorderLayout.SOUTH );
      panel1.add( panel2, BorderLayout.NORTH );
    }

    void close_actionPerformed( ActionEvent e )
    {
      // Applies width, then ratio, then padding, stopping at the first one rejected and leaving
      // the dialog open; values applied before that stay applied. Example: width "30" with ratio
      // "0" sets the width to 30 and requests a reload, rejects the ratio and never reads the
      // padding.
      if( _fview.setWindowWidth( windowWidth.getText() ) &&
          _fview.setTaperRatio( taperRatio.getText() ) &&
          _fview.setPaddingLimit( paddingLimit.getText() ) )
        dispose();
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e)
    {
      super.processWindowEvent(e);
      // Closing the window throws away any text-field edits not yet applied; a taper choice has
      // already taken effect.
      if(e.getID() == WindowEvent.WINDOW_CLOSING)
      {
        dispose();
      }
    }

    class FFTSetupDlg_close_actionAdapter implements java.awt.event.ActionListener
    {
      OASISFFTSetupDlg adaptee;

      FFTSetupDlg_close_actionAdapter( OASISFFTSetupDlg adaptee )
      {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e)
      {
        adaptee.close_actionPerformed( e );
      }
    }

    /**
     * Forwards combo-box changes to the FFT frame, passing the dialog's taperSelect field.
     */
    class FFTSetupDlg_taper_actionAdapter implements java.awt.event.ActionListener
    {
      OASISFFTDlg adaptee;

      FFTSetupDlg_taper_actionAdapter( OASISFFTDlg adaptee )
      {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e)
      {
        adaptee.taper_actionPerformed( taperSelect );
      }
    }
  }
  
  /**
   * Ties painting to configuration: each paint of this panel, including those from rePaintAll,
   * also calls fillinTheDetails.
   */
  protected static class PPanel extends JPanel{
    private final OASISFFTDlg owner;

    protected PPanel(OASISFFTDlg owner){
      this.owner = owner;
    }

    public void paint(Graphics dg)
    {
      // Normal painting runs first, then the frame reapplies its panel settings and layout.
      super.paint(dg);
      owner.fillinTheDetails();
    }
  }
}
