package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class Q330TestGUI extends JFrame
{


  // Configuration files
  private String    _icfgName  = null;     // Q330S+ station config file
  private static ConfigFile _icfg = null;  
  private String    _cfgName  = null;      // Q330S+ test config file
  private static ConfigFile _cfg = null;  
  private String    _lbbName  = null;
  private static ConfigFile _lbb = null;

  private String _testName = null;

  private long      _lastStatusUpdateTime = 0; 
  
  // Menu Bar and Menu Items 
  JMenuBar jMenuBar                        = new JMenuBar();

  private JMenu jMenuConfig                = new JMenu();
    private JMenuItem jMenuConfigTestGUI   = new JMenuItem();
    private JMenuItem jMenuConfigDB        = new JMenuItem();
    private JMenuItem jMenuConfigCal       = new JMenuItem();
    private JMenuItem jMenuConfigExport    = new JMenuItem();

  private JMenu jMenuHelp                  = new JMenu();
    private JMenuItem jMenuHelpAbout       = new JMenuItem();

  private JLabel customerBar               = new JLabel();

  private JPanel JPanel1                   = new JPanel();   // Main Panel, organized by Content Panes
  private JPanel JPanel2                   = new JPanel();
  private JPanel JPanel1button             = new JPanel();   // Actions panel
  private JPanel JPanel1status             = new JPanel();   // Status heading display
  private JPanel JPanel1tests              = new JPanel();   // Tests heading display
  private JPanel JPanel1selects            = new JPanel();   // Tests selection pane

  private JScrollPane JScrollPane2         = new JScrollPane();
  private JPanel statusPane                = new JPanel();

  private JButton[] scButtons              = null;
  
  private JButton jTest1                   = new JButton("Reboot Q330S+");
  private JButton jTest7                   = new JButton("Run Selected");
  private JButton jTest8                   = new JButton("Change Ranges");
  private JButton jTestA                   = new JButton("Abort Tests");
  private JButton jTestB                   = new JButton("All");

  private JCheckBox jCheck2                = new JCheckBox();
  private JCheckBox jCheck3                = new JCheckBox();
  private JCheckBox jCheck4                = new JCheckBox();
  private JCheckBox jCheck5                = new JCheckBox();
  private JCheckBox jCheck6                = new JCheckBox();
  private JCheckBox jCheck9                = new JCheckBox();
  private JCheckBox jCheck10               = new JCheckBox();
  
  private JLabel    jLabel2                = new JLabel("Hi Span/Zero");
  private JLabel    jLabel3                = new JLabel("Lo Span/Zero");
  private JLabel    jLabel4                = new JLabel("DAC Span/Zero");
  private JLabel    jLabel5                = new JLabel("Temp & ESN");
  private JLabel    jLabel6                = new JLabel("MPOS Span/Zero");
  private JLabel    jLabel9                = new JLabel("Cal Filter");
  private JLabel    jLabel10               = new JLabel("Repeat");

  private JButton   systemActivity           = new JButton();
  private Color     activityColor            = Color.gray;
  private LabeledTextField lastDataTime     = null;
  private JTextField statusMsg             = new JTextField();

  // state variables for STS-1 status
  private static final int SCBITS_A1            =  0x0001;
  private static final int SCBITS_A2            =  0x0002;
  private static final int SCBITS_A3            =  0x0004;
  private static final int SCBITS_CE_A          =  0x0008;
  private static final int SCBITS_B1            =  0x0010;
  private static final int SCBITS_B2            =  0x0020;
  private static final int SCBITS_B3            =  0x0040;
  private static final int SCBITS_CE_B          =  0x0080;

  private static final int TEST_OK              =  0;
  private static final int TEST_BAD             =  1;
  
  /**
   * These are sample counts for the edge-transition step: 30 are discarded to settle, then 70 are
   * kept.
   */
  private static final int DROOP_TOSS = 30;
  private static final int DROOP_SIZE = 70;
  
  private int       _scBits = 0;
  private int       _lastSCBits = -1;
  private String[]  _buttonLabels = { "A1", "A2", "A3", "CE-A", "B1", "B2", "B3", "CE-B" };
  private boolean    _firstTimeSCSetup = true;      // Setup to initial state once
  
  private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker( this );
  private BroadcastWorker _broadcastWorker = new BroadcastWorker( this );
  private TestWorker _testWorker = new TestWorker( this );

  // -------------------------------------------------------------------------------------------
  // Generic utility
  // -------------------------------------------------------------------------------------------

  static class BroadcastWorker extends Thread 
  {
    boolean _paused;
    int _count;
    private final Q330TestGUI gui;

    BroadcastWorker( final Q330TestGUI gui )
    {
      this.gui = gui;
      _paused = false;
      _count = 0;
    }

    /**
     * Calls scStatusUpdate about every 3 seconds (30 × 100 ms) unless paused. An interrupt during
     * sleep ends the thread.
     */
    public void run()
    {
      RuntimeParams.getParams();

      try
      {
        while (!isInterrupted())
        {
          _count = 30;
          if (!_paused)
            gui.scStatusUpdate();
          while (_count > 0)
          {
            sleep(100);
            _count--;
          }
        }
      }
      catch(InterruptedException e) {}
    }

    public void pause()
    {
      _paused = true;
    }

    public void unpause()
    {
      _paused = (false);
    }

    public void now()
    {
      // Zeroing the countdown makes the next status update run within about 100 ms, unless the
      // worker is paused.
      _count = 0;
    }
  }


  // -------------------------------------------------------------------------------------------
  //                                                 D A T A   A R R I V A L    R E C E I V E R 
  // -------------------------------------------------------------------------------------------


  private int _digCount = 0;
  private int _msgCount = 0;
  private int _nChannels = 0;
  private boolean _published = false;
  private int _expectedSPS = -1;


  private Vector _collections[] = null;  // Raw data collection
  private int _collectionSize = 0;
  private int _collectRemaining = 0;
  private DataSet _dataSets[] = null;
  private ConfigFile _report;

  private int _calLimit[] = null;
  private int _calToss[] = null;
  private int _calCounter[] = null;
  private boolean _calValidate[] = null;
  private int _calAtStep[][] = null;
  private SMARTSData _ping[] = null;
  private SMARTSData _pong[] = null;

  private boolean _lbbTestRequired = true;

  private static final int   ARRIVAL_TOSS = 0;
  private static final int   ARRIVAL_GATHER_DATA = 2;
  private static final int   ARRIVAL_HIGHER_THAN = 3;
  private static final int   ARRIVAL_LOWER_THAN = 4;
  private static final int   ARRIVAL_LOWER_THAN_MINUS = 5;
  private static final int   ARRIVAL_GATHER_MPOS = 6;
  private static final int   ARRIVAL_BOTH_TRANSITIONS = 7;
  private static final int   ARRIVAL_EDGE_TRANSITION = 8;

  private int               _arrivalState = ARRIVAL_TOSS;

  public void arrivals( SMARTSData sd )
  {
    if ( SDManipulator.isEOFMarker( sd ) )
      return;

    if ( SDManipulator.isSysTriggerInfo( sd ) )
      return;
      
    // De-alias the D2 samples to look like D1 - this unit is operated as a single digitizer
    // at double rate with dual configurations for the cals.
    SMARTSData datum = (SMARTSData) sd.clone();

    // MPOS arrivals skip the sample-rate and channel folding filters, since they come at the MPOS
    // rate on their own channel numbers.
    if ( _arrivalState != ARRIVAL_GATHER_MPOS )    // MPOS data arrives at whatever rate MPOS is configured for
    {
      if ( datum.getSPS() != _expectedSPS )
        return;
      int adc = datum.getChNumber();
      if ( adc < 1 || adc > _nChannels * 2 )       // 1/2 the channels belong to digitizer 2
        return;
      // Channels above _nChannels come from the second digitizer and fold onto the first. For
      // example, with _nChannels 3, ADC 5 becomes (4 % 3) + 1 = 2. With _nChannels 0, the range
      // check above already rejects every datum, so this modulo is never reached.
      int adc1 = (adc-1) % _nChannels + 1;
      datum.setChNumber( adc1 );
    }

    // This prevents continued processing of data when tests are inactive
    if (!isEnabled()) return;

    // We use the synchronized block only when collecting and modifying data states, letting the worker
    // be otherwise able to get on with life.

    synchronized( this )
    {
      // Arrival state is read and changed only under this lock. A worker changing state should
      // hold the same monitor.
      int ch = datum.getChNumber();
      int adc = _arrivalState == ARRIVAL_GATHER_MPOS ? 0 : (ch-1) % _nChannels + 1;
      if (_arrivalState == ARRIVAL_GATHER_MPOS)
      {
        // For MPOS, the channel's configured Id decides the slot. Channels with no Id, or with an
        // Id not starting with "vm", are ignored.
        String id = RuntimeParams.getParams().getValue( ParamsList.tokenize( ParamsList.tokenize( "$sta$.ch$ch$.Id", "sta", "dig1" ), "ch", "" + ch ) ); 
        if ( id == null )
          return;
        if ( !id.startsWith( "vm" ) )
          return;
        // The digits after "vm" give the slot, so "vm4" yields 4. The range check below is skipped
        // for MPOS, so the suffix must already fall in 1..6 to index the six collections.
        adc = Misc.atoi( id.substring( 2 ) );
      }
      if ( _arrivalState != ARRIVAL_GATHER_MPOS && ( adc < 1 || adc > _nChannels ) )
        return;
      switch( _arrivalState )
      {
        case ARRIVAL_TOSS :
          // Toss everything, because arrivals are processed in workflow control steps
          break;

        // Arrivals hit us here asynchronously, we collect what we like as state informs us as to what kind of data we want.
        // We turn state off when the data is collected.
        case ARRIVAL_HIGHER_THAN :
        {
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            // The channel passes only if every sample in this packet reaches the limit in
            // magnitude. One low sample fails the whole packet, and a later packet can set the
            // flag again.
            if ( Math.abs( s[i] ) < _calLimit[adc-1] )
            {
              testStatus = false;
              break;
            }
          }
          _calValidate[adc-1] = testStatus;
          // Collection ends only when all channels are validated at the same time. A channel that
          // passed earlier can drop back to false on a later packet.
          if ( testStatus )
          {
            int ptr = 0;
            while ( ptr < _nChannels )
            {
              if ( !_calValidate[ptr++] )
              {
                testStatus = false;
                break;
              }
            }
            if ( testStatus )
			{
			  _arrivalState = ARRIVAL_TOSS;							// All channels validated
			}
          }
          break;
        }
        
        case ARRIVAL_LOWER_THAN :
        {
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            // This is the mirror of HIGHER_THAN: every sample's magnitude must stay at or below
            // the limit.
            if ( Math.abs( s[i] ) > _calLimit[adc-1] )
            {
              testStatus = false;
              break;
            }
          }
          _calValidate[adc-1] = testStatus;
          if ( testStatus )
          {
            int ptr = 0;
            while ( ptr < _nChannels )
            {
              if ( !_calValidate[ptr++] )
              {
                testStatus = false;
                break;
              }
            }
            if ( testStatus )
			{
			  _arrivalState = ARRIVAL_TOSS;							// All channels validated
			}
          }
          break;
        }
          
        case ARRIVAL_LOWER_THAN_MINUS :
        {
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            // The packet passes only if no sample is above the limit. A negative limit therefore
            // requires the whole packet to sit below that negative value.
            if ( s[i] > _calLimit[adc-1] )           // Signed compare, no absolute value
            {
              testStatus = false;
              break;
            }
          }
          _calValidate[adc-1] = testStatus;
          if ( testStatus )
          {
            int ptr = 0;
            while ( ptr < _nChannels )
            {
              if ( !_calValidate[ptr++] )
              {
                testStatus = false;
                break;
              }
            }
            if ( testStatus )
			{
			  _arrivalState = ARRIVAL_TOSS;							// All channels validated
			}
          }
          break;
        }
          
        case ARRIVAL_GATHER_DATA :
          // Each channel stops growing at _collectionSize. Progress is the shortest collection.
          // For example, with size 10 and counts 10, 7 and 9, _collectRemaining is 3.
          if ( _collections[adc-1].size() < _collectionSize )
          {
            _collections[adc-1].add( datum );
            int totalCount = Integer.MAX_VALUE;
            for ( int i = 0; i < _nChannels; i++ )
            {
              if ( totalCount > _collections[i].size() )
                totalCount = _collections[i].size();
            }
            _collectRemaining = _collectionSize - totalCount;
            if ( totalCount >= _collectionSize )
            {
              _arrivalState = ARRIVAL_TOSS;          // Halt until next command
            }
          }
          break;

        case ARRIVAL_GATHER_MPOS :
          if ( _collections[adc-1].size() < _collectionSize )
          {
            _collections[adc-1].add( datum );
            int totalCount = Integer.MAX_VALUE;
            // The minimum is taken over all six MPOS collections, so every slot from 1 to 6 must
            // fill before the state returns to TOSS.
            for ( int i = 0; i < 6; i++ )
            {
              if ( totalCount > _collections[i].size() )
              {
                totalCount = _collections[i].size();
              }
            }
            _collectRemaining = _collectionSize - totalCount;
            if ( totalCount >= _collectionSize )
            {
              _arrivalState = ARRIVAL_TOSS;          // Halt until next command
            }
          }
          break;
          
        // Until a channel crosses the limit, its last two packets rotate through _ping and _pong.
        // _pong ends as the crossing packet and _ping as the one before it.
        case ARRIVAL_BOTH_TRANSITIONS :
          if ( !_calValidate[adc-1] )
          {
            _ping[adc-1] = _pong[adc-1];
            _pong[adc-1] = datum;
          } 
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            if ( Math.abs( s[i] ) > _calLimit[adc-1] )
            {
              // Nothing in this state clears the flag once it is set. The caller must reset
              // _calValidate before re-entering the state.
              _calValidate[adc-1] = true;
              break;
            }
          }
          if ( _calValidate[adc-1] )
          {
            boolean testStatus = true;
            for ( int i = 0; i < _nChannels; i ++ )
            {
              if ( !_calValidate[i] )
              {
                testStatus = false;
                break;
              }
            }
            if ( testStatus )
              _arrivalState = ARRIVAL_TOSS;
          }
          break;
          
        // This captures a settled step. Any sample below the limit restarts the channel. It then
        // discards DROOP_TOSS samples above the limit and stores the next DROOP_SIZE samples into
        // _calAtStep.
        case ARRIVAL_EDGE_TRANSITION :
          boolean testStatus = false;
          int s1[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            if ( Math.abs( s1[i] ) < _calLimit[adc-1] )
            {
              _calToss[adc-1] = DROOP_TOSS;
              _calCounter[adc-1] = DROOP_SIZE;
            }
            else if ( _calToss[adc-1] > 0 )
            {
              _calToss[adc-1]--;
            }
            else
            {
              // The channel completes on the first sample above the limit after all 70 are stored,
              // which is the 101st in a row. If a packet ends right after the 70th store,
              // completion waits for the next packet.
              if ( _calCounter[adc-1] <= 0 )
              {
                testStatus = true;                     // Step fully sampled
                break;
              }
              // The counter runs from 70 down to 1, so the index runs from 0 to 69.
              _calAtStep[adc-1][DROOP_SIZE-_calCounter[adc-1]] = s1[i];   // shift to get [0...DROOP_SIZE]
              _calCounter[adc-1]--;
            }
          }
          // The flag reflects only this packet. A packet that starts below the limit restarts the
          // step and clears a channel that had finished.
          _calValidate[adc-1] = testStatus;
          if ( testStatus )
          {
            int ptr = 0;
            while ( ptr < _nChannels )
            {
              if ( !_calValidate[ptr++] )
              {
                testStatus = false;
                break;
              }
            }
            if ( testStatus )
			{
			  _arrivalState = ARRIVAL_TOSS;							// All channels validated
			}
          }
          break;
      }
    }
  }

public void onInit()
  {
    // Integer division halves the hardware count. NChannels 6 gives 3 per digitizer, and the
    // default of 3 gives 1.
    _nChannels = SMARTSModule.getHardwareConfig().getInt( "NChannels", 3 ) / 2;   // Channels are split between two digitizers
    // Six collections are allocated whatever _nChannels is, because the MPOS gather always scans
    // six. The Vectors themselves are not created here and must exist before either gather state
    // is entered.
    _collections = new Vector[6];
    _dataSets = new DataSet[6];

    // Every per-channel cal array is indexed by adc-1, so arrivals must map adc into 1.._nChannels
    // first.
    _calLimit = new int[_nChannels];
    _calToss = new int[_nChannels];
    _calCounter = new int[_nChannels];
    _calValidate = new boolean[_nChannels];
    _calAtStep = new int[_nChannels][DROOP_SIZE];
    _ping = new SMARTSData[_nChannels];
    _pong = new SMARTSData[_nChannels];
    _published = false;
    _arrivalState = ARRIVAL_TOSS;
  }

  
  // -------------------------------------------------------------------------------------------
  //                                                 B R O A D C A S T   R E C E I V E R 
  // -------------------------------------------------------------------------------------------


  // A PreEvent Published broadcast enables the test controls.
  
  public void broadcasts( Parameters params )
  {
    // A missing Argv0 is read as "", which matches neither branch.
    String s = params.getValue( "Argv0", "" );

    if ( s.equalsIgnoreCase( "Q330Test" ) )
    {
      params.getValue( "Argv1", "" );
      params.getValue( "Argv2", "" );
    }
    
    // Published test settings arrive here
    
    if ( s.equalsIgnoreCase( "PreEvent" ) )
    {
      s = params.getValue( "Argv1", "" );
      if ( s.equalsIgnoreCase( "Published" ) )
      {
        // The first "Published" shows "Ready". Repeated broadcasts re-enable the controls without
        // resetting the status text.
        boolean reset = jCheck2.isEnabled();  // If we were already set
        jCheck2.setEnabled( true );
          jLabel2.setEnabled( true );
        jCheck4.setEnabled( true );
          jLabel4.setEnabled( true );
        jCheck6.setEnabled( true );
          jLabel6.setEnabled( true );
        jCheck9.setEnabled( true );
          jLabel9.setEnabled( true );
        jCheck3.setEnabled( true );
          jLabel3.setEnabled( true );
        jTest1.setEnabled( true );
        jCheck5.setEnabled( true );
          jLabel5.setEnabled( true );
        jTest7.setEnabled( true );
        jTest8.setEnabled( true );
        // "All" stays disabled even after publication.
        jTestB.setEnabled( false );

        if ( !reset )
          statusMessage( "Ready" );
        _published = true;
      }
    }
}
  
  // -------------------------------------------------------------------------------------------
  // Init support
  // -------------------------------------------------------------------------------------------

  ImageIcon loadImageFromFile( String name )
  {
    return new ImageIcon( name );
  }


  // -------------------------------------------------------------------------------------------
  // GUI Maintenance
  // -------------------------------------------------------------------------------------------

  private Q330TestGUI _testGUI = null;

  // Init
  
  public Q330TestGUI()
  {
    _icfgName = (System.getProperty( "user.home" ) + File.separatorChar + "Q330CfgDB.cfg");
    _icfg = new ConfigFile( _icfgName );
    try {
      _icfg.read();
    } catch (java.io.IOException e) {
      // Without the station config in the user's home directory, the program exits.
      GUI.error( "Can't find home/Q330CfgDB.cfg" );
      System.exit( 0 );
    }
    // The station config names the test config. If that file cannot be read, the defaults below
    // are kept in memory and the program continues.
    _cfgName = _icfg.getValue( "Q330CfgDB", "H:\\Q330S+\\ATECfg\\Q330Test.cfg" );
    _cfg = new ConfigFile( _cfgName );
    try {
      _cfg.read();
    } catch (java.io.IOException e) {
	  // use vendor defaults & continue
      _cfg.setValue( "SampleRate", "100" );
      _cfg.setValue( "ReportDir", "C:\\Temp\\" );
      _cfg.setValue( "DBDir", "C:\\Temp\\" );
      _cfg.setValue( "StartupDelay", "300" );
      _cfg.setValue( "ShortDelay", "60" );
      _cfg.setValue( "ZeroSize", "300" );
      _cfg.setValue( "ZeroLimitVolts", "0.000120"); 
      _cfg.setValue( "ZeroLimitCounts", "100");  
      _cfg.setValue( "SymmetryLimit", "6" ); 
      _cfg.setValue( "HighNoiseLimit", "132" );
      _cfg.setValue( "LowNoiseLimit", "131" );
      _cfg.setValue( "SampleSize", "60" );
      _cfg.setValue( "SpanError", "0.25" );
      _cfg.setValue( "DACSettle", "10" );
      _cfg.setValue( "DACSample", "20" );
      _cfg.setValue( "DACZeroLimit", "5" );
      _cfg.setValue( "DACSymmetryLimit", "100" );
      _cfg.setValue( "DACSpanLimit", "5" );
      _cfg.setValue( "MPOSSettle", "15" );
      _cfg.setValue( "MPOSSample", "60" );
      _cfg.setValue( "MPOSSpanLimit", "10" );
      _cfg.setValue( "MPOSZeroLimit", "2" );
      _cfg.setValue( "WaitGPS", "false");
    }
    // These are cleared before displayTitle reads them.
    _icfg.setValue( "UnitSN", "" );   // Clear this
    _icfg.setValue( "LBBSN", "" );    // Clear this

    displayTitle();

    initComponents();
    _testGUI = this;
  }

  public void displayTitle()
  {
    String sn = _icfg.getValue( "UnitSN" );       // What we read last time
    if ( sn == null )
    {
      sn = SMARTSModule.getHardwareConfig().getValue( "dig1.Name" );
      // A digitizer name still equal to "dig1" is treated as no unit installed, and the title
      // shows "Unknown".
      if ( sn.equalsIgnoreCase( "dig1" ) )        // default value, not installed
        sn = null;
    }
    if ( sn == null )
      sn = "Unknown";
    else
      _icfg.setValue( "UnitSN", sn );

    String lbbsn = _icfg.getValue( "LBBSN", "Unknown" );
    setTitle("Unit " + sn + ", LBB s/n " + lbbsn);
  }

  private void initComponents()
  {
    // Closing does nothing by default, so the handler below decides. It sends the END message only
    // while the frame is enabled, then exits.
    setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );


    addWindowListener(
      new WindowAdapter()
      {
        public void windowClosing( WindowEvent e )
        {
          try
          {
            if ( isEnabled() )
              Intercom.getInstance().setValue( Intercom.END, "Q330Test Finished." );
            SystemExit.exit();
          }
          catch( IOException ex ) { ex.printStackTrace(); }
        }
      });


    setSize( new Dimension( 640, 680 ) );
    updateDisplayOrganization();

    RuntimeParams.getParams();

    GUI.setIconFile( "kmilogo.gif" );
    GUI.setGUIObject( this );

    setIconImage( Toolkit.getDefaultToolkit().getImage( Q330TestGUI.class.getResource( "kmilogo.gif" ) ) );

    jMenuConfig.setMnemonic('C');
    jMenuConfig.setText( Language.translate("Configuration") );
      jMenuConfigTestGUI.setMnemonic('T');
      jMenuConfigTestGUI.setText( Language.translate( "Test GUI " ) );
      jMenuConfigTestGUI.addActionListener( new Q330TestGUI_testgui_actionAdapter( this ) );
      jMenuConfigDB.setMnemonic('D');
      jMenuConfigDB.setText( Language.translate( "LBB Database " ) );
      jMenuConfigDB.addActionListener( new Q330TestGUI_database_actionAdapter( this ) );
      jMenuConfigCal.setMnemonic('L');
      jMenuConfigCal.setText( Language.translate( "LBB Calibration " ) );
      jMenuConfigCal.addActionListener( new Q330TestGUI_lbbcal_actionAdapter( this ) );
      jMenuConfigExport.setMnemonic('X');
      jMenuConfigExport.setText( Language.translate( "LBB DB Export " ) );
      jMenuConfigExport.addActionListener( new Q330TestGUI_lbbexport_actionAdapter( this ) );

      jMenuConfig.add( jMenuConfigTestGUI );
      jMenuConfig.add( jMenuConfigDB );
      jMenuConfig.add( jMenuConfigCal );
      jMenuConfig.add( jMenuConfigExport );
    jMenuConfig.setBackground( Color.lightGray );
    jMenuBar.add( jMenuConfig );

    jMenuHelpAbout.setMnemonic('A');
    jMenuHelpAbout.setText( Language.translate("About") );
    jMenuHelpAbout.addActionListener(
      new JMenuHelpAbout_ActionAdapter(this)
    );
    jMenuHelp.setMnemonic('H');
    jMenuHelp.setText( Language.translate("Help") );
    jMenuHelp.add( jMenuHelpAbout );
    jMenuBar.add( jMenuHelp );

    setJMenuBar( jMenuBar );

    setVisible(true);

    // The workers start only after the frame is visible.
    _statusUpdateWorker.start();
    _broadcastWorker.start();
    // Preselect the tests requested by the transient configuration and start them
    if ( SMARTSModule.getTransientConfig().getBoolean( "TestsActive", true ) )
    {
      _testName = SMARTSModule.getTransientConfig().getValue( "TestName" );
      String doTests = SMARTSModule.getTransientConfig().getValue( "DoTests", "" );
      int len = doTests.length();
      String choices = "";
      // Each character of DoTests selects one check box. Other characters are ignored, and repeats
      // have no effect. For example, "259" selects tests 2, 5 and 9.
      for ( int i = 0; i < len; i++ )
      {
        switch ( doTests.charAt( i ))
        {
          case '2' : jCheck2.setSelected( true ); break;
          case '3' : jCheck3.setSelected( true ); break; 
          case '4' : jCheck4.setSelected( true ); break; 
          case '5' : jCheck5.setSelected( true ); break; 
          case '6' : jCheck6.setSelected( true ); break; 
          case '9' : jCheck9.setSelected( true ); break; 
        }
      } 
      // A fresh TestWorker replaces the one created at field initialization, and only this one is
      // started.
      _testWorker = new TestWorker( this );
      _testWorker.start(); 
    }
  }

}
