/*
 * Runs a Swing bench-test station that drives a digitizer and its attached LBB calibration board,
 * collects the digitizer's data, checks it against limits and writes the results. Three threads
 * share the frame. BroadcastWorker sends the switch-control word _scBits whenever it changes,
 * StatusUpdateWorker watches data flow and finds the LBB, and TestWorker runs the selected doTest
 * methods one after another. Each test sets _scBits, arms an ARRIVAL_* state and blocks in a wait*
 * method or collecting() until arrivals(), which is fed packets asynchronously, sets _arrivalState
 * back to ARRIVAL_TOSS. Results go to a report ConfigFile, a text results file and a CSV row, and
 * the LBBCalDlg dialog stores manual DMM calibration values in the LBB database entry.
 */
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

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DecimalFormat;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.SystemCall;

/**
 * Q330TestGUI is the primary class for the Unit/LBB test tool.
 */
public class Q330TestGUI extends JFrame
{


  // Configuration files
  private String    _icfgName  = null;     // Q330S+ station config file
  /**
   * Static, so the static nested worker classes can read it without an owner reference. It holds
   * UnitSN and LBBSN for the session, and the constructor clears both after reading it.
   */
  private static ConfigFile _icfg = null;  
  private String    _cfgName  = null;      // Q330S+ test config file
  /**
   * Test limits and delays, read from the path named in the station file. When that read fails,
   * the constructor fills in defaults in memory only.
   */
  private static ConfigFile _cfg = null;  
  private String    _lbbName  = null;
  /**
   * The LBB database entry currently in use. lbbRead and database_actionPerformed replace it, and
   * the tests and LBBCalDlg read from it and write to it.
   */
  private static ConfigFile _lbb = null;

  /**
   * Path of the text results file. It stays null until accumTestResults or accumNotRun first needs
   * it, and at startup it is restored from the transient TestName key.
   */
  private String _testName = null;

  /**
   * Written by StatusUpdateWorker on each unpaused pass. It is compared against the time of the
   * last arrival-count change to decide when the activity indicator turns red.
   */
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

  /**
   * Rebuilt by updateDisplayOrganization. Button i shows bit (1 << i) of _scBits, and pressing it
   * toggles that bit through scbuttons_actionPerformed.
   */
  private JButton[] scButtons              = null;
  
  private JButton jTest1                   = new JButton("Reboot Q330S+");
  private JButton jTest7                   = new JButton("Run Selected");
  private JButton jTest8                   = new JButton("Change Ranges");
  private JButton jTestA                   = new JButton("Abort Tests");
  private JButton jTestB                   = new JButton("All");

  /**
   * Test selectors: jCheck2, 3, 4, 5, 6 and 9 stand for the test ids of the same digit, and
   * jCheck10 switches on repeat mode in TestWorker and accumTestResults.
   */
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

  /**
   * Activity indicator whose background StatusUpdateWorker sets green when arrivals advance and
   * red after 30 s without change. activityColor mirrors that colour, so the red repaint is done
   * only once.
   */
  private JButton   systemActivity           = new JButton();
  private Color     activityColor            = Color.gray;
  private LabeledTextField lastDataTime     = null;
  private JTextField statusMsg             = new JTextField();

  // state variables for STS-1 status
  private static final int SCBITS_A1            =  0x0001;
  /**
   * Bit (1 << i) here matches _buttonLabels[i] and scButtons[i], so for example 0x0008 is the
   * button labelled CE-A.
   */
  private static final int SCBITS_A2            =  0x0002;
  private static final int SCBITS_A3            =  0x0004;
  private static final int SCBITS_CE_A          =  0x0008;
  private static final int SCBITS_B1            =  0x0010;
  private static final int SCBITS_B2            =  0x0020;
  private static final int SCBITS_B3            =  0x0040;
  private static final int SCBITS_CE_B          =  0x0080;

  /**
   * These values match the status codes that reportStatus and accumStatus take: 0 is OK and 1 is
   * bad.
   */
  private static final int TEST_OK              =  0;
  private static final int TEST_BAD             =  1;
  
  /**
   * Used by the edge-transition state: after a channel crosses its limit, the next 30 samples are
   * skipped and the 70 after that are stored in _calAtStep for droopCheck.
   */
  private static final int DROOP_TOSS = 30;
  private static final int DROOP_SIZE = 70;
  
  /**
   * Current switch-control word. Test, GUI and dialog code all write it freely, and
   * BroadcastWorker sends it only when it differs from _lastSCBits.
   */
  private int       _scBits = 0;
  /**
   * Starts at -1 so the first comparison in scStatusUpdate always differs, which forces one send
   * once data flows.
   */
  private int       _lastSCBits = -1;
  private String[]  _buttonLabels = { "A1", "A2", "A3", "CE-A", "B1", "B2", "B3", "CE-B" };
  /**
   * When true, the next send is preceded by a setup broadcast. updateDisplayOrganization sets it
   * back to true after each rebuild.
   */
  private boolean    _firstTimeSCSetup = true;      // Setup to initial state once
  
  /**
   * The workers are built together with the frame but only started from initComponents. A new
   * TestWorker replaces this one each time a run starts.
   */
  private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker( this );
  private BroadcastWorker _broadcastWorker = new BroadcastWorker( this );
  private TestWorker _testWorker = new TestWorker( this );

  // -------------------------------------------------------------------------------------------
  // Generic utility
  // -------------------------------------------------------------------------------------------

  static class BroadcastWorker extends Thread 
  {
    /**
     * BroadcastWorker calls scStatusUpdate about every 3 s unless paused. now() cuts the current
     * wait short, so a changed _scBits goes out at once.
     */
    boolean _paused;
    /**
     * Number of 100 ms ticks left in the current wait. It counts down from 30, and now() sets it
     * to 0.
     */
    int _count;
    private final Q330TestGUI gui;

    BroadcastWorker( final Q330TestGUI gui )
    {
      this.gui = gui;
      _paused = false;
      _count = 0;
    }

    public void run()
    {
      RuntimeParams.getParams();

      try
      {
        while (!isInterrupted())
        {
          // 30 ticks of 100 ms give about 3 s between sends.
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

    /**
     * Only the send is skipped while paused. The thread keeps looping, so unpause() takes effect
     * within one wait.
     */
    public void pause()
    {
      _paused = true;
    }

    public void unpause()
    {
      _paused = (false);
    }

    /**
     * Zeroing the counter ends the inner wait loop, so the outer loop calls scStatusUpdate on its
     * next check.
     */
    public void now()
    {
      _count = 0;
    }
  }


  // -------------------------------------------------------------------------------------------
  //                                                 D A T A   A R R I V A L    R E C E I V E R 
  // -------------------------------------------------------------------------------------------


  private int _digCount = 0;
  private int _msgCount = 0;
  /**
   * Number of channels per digitizer configuration, which is half the hardware NChannels (set in
   * onInit). Incoming channels above it are folded back onto 1.._nChannels.
   */
  private int _nChannels = 0;
  /**
   * Set by broadcasts() when a PreEvent/Published message arrives, and checked by validateDataFlow
   * before any user action that needs data.
   */
  private boolean _published = false;
  /**
   * Stays at -1 until setSPS runs. Until then arrivals() drops every packet that is not MPOS data,
   * because no rate matches.
   */
  private int _expectedSPS = -1;


  /**
   * Six slots so the MPOS state can fill six channels. The other gather states use only the first
   * _nChannels, and tests replace the Vectors before each collection.
   */
  private Vector _collections[] = null;  // Raw data collection
  /**
   * Counted in packets, not samples: arrivals adds one SMARTSData per call, so a size of 60 means
   * 60 packets per channel.
   */
  private int _collectionSize = 0;
  /**
   * Progress shown by collecting(). It is the target minus the smallest count over the channels.
   */
  private int _collectRemaining = 0;
  /**
   * Filled by makeDataSets from _collections, and read by meanCheck, meanCheckOfOne, noiseCheck
   * and droopCheck.
   */
  private DataSet _dataSets[] = null;
  /**
   * Report ConfigFile opened by openReport and set to null by closeReport. The check helpers write
   * keys into it, and writeCSV reads them back.
   */
  private ConfigFile _report;

  /**
   * Per-channel threshold in ADC counts, set by the wait* methods from a voltage before they arm a
   * state.
   */
  private int _calLimit[] = null;
  /**
   * Per-channel counters for ARRIVAL_EDGE_TRANSITION: samples still to skip, then samples still to
   * store.
   */
  private int _calToss[] = null;
  private int _calCounter[] = null;
  /**
   * Per-channel "condition met" flags. A threshold state switches back to TOSS only when every
   * channel 0.._nChannels-1 is true.
   */
  private boolean _calValidate[] = null;
  /**
   * The 70 samples stored per channel right after the skip period of an edge transition, averaged
   * by droopCheck.
   */
  private int _calAtStep[][] = null;
  /**
   * ARRIVAL_BOTH_TRANSITIONS keeps the last two packets per channel here. When a channel crosses,
   * _pong holds the crossing packet and _ping the packet before it, which is what doTest9
   * analyses.
   */
  private SMARTSData _ping[] = null;
  private SMARTSData _pong[] = null;

  /**
   * Makes the first power-using test of a run check LBB power. jtest7 sets it true, and a passing
   * power check clears it.
   */
  private boolean _lbbTestRequired = true;

  /**
   * Every waiting loop polls for the literal 0, which is ARRIVAL_TOSS, so any state that is done
   * must be set back to this value.
   */
  private static final int   ARRIVAL_TOSS = 0;
  private static final int   ARRIVAL_GATHER_DATA = 2;
  private static final int   ARRIVAL_HIGHER_THAN = 3;
  private static final int   ARRIVAL_LOWER_THAN = 4;
  private static final int   ARRIVAL_LOWER_THAN_MINUS = 5;
  private static final int   ARRIVAL_GATHER_MPOS = 6;
  private static final int   ARRIVAL_BOTH_TRANSITIONS = 7;
  private static final int   ARRIVAL_EDGE_TRANSITION = 8;

  /**
   * Written by the test thread to arm a state, and by arrivals() (under the lock) or a timed-out
   * waiter to disarm it. Waiters read it without locking.
   */
  private int               _arrivalState = ARRIVAL_TOSS;

  /**
   * Entry point for every data packet. It filters by rate and channel, folds digitizer-2 channel
   * numbers onto digitizer 1, then under the monitor updates the collections or threshold flags
   * that the current _arrivalState asks for. States that are done set _arrivalState back to TOSS,
   * which releases the waiting test thread.
   */
  public void arrivals( SMARTSData sd )
  {
    // End markers and trigger-information packets carry no samples for the tests, so they are
    // dropped before the clone.
    if ( SDManipulator.isEOFMarker( sd ) )
      return;

    if ( SDManipulator.isSysTriggerInfo( sd ) )
      return;
      
    // De-alias the D2 samples to look like D1 - this unit is operated as a single digitizer
    // at double rate with dual configurations for the cals.
    SMARTSData datum = (SMARTSData) sd.clone();

    // MPOS packets skip the rate check and the channel folding, because their slot comes from the
    // channel Id parameter instead.
    if ( _arrivalState != ARRIVAL_GATHER_MPOS )    // MPOS data arrives at whatever rate MPOS is configured for
    {
      // Packets at any rate other than the one set through setSPS are ignored. With _expectedSPS
      // at -1, nothing that is not MPOS data passes.
      if ( datum.getSPS() != _expectedSPS )
        return;
      int adc = datum.getChNumber();
      // With _nChannels = 3, channels 1..6 are accepted. Channel 5 maps to (5-1) % 3 + 1 = 2, so
      // digitizer-2 data lands on the same slot as digitizer-1 channel 2.
      if ( adc < 1 || adc > _nChannels * 2 )       // 1/2 the channels belong to digitizer 2
        return;
      int adc1 = (adc-1) % _nChannels + 1;
      datum.setChNumber( adc1 );
    }

    // This prevents continued processing of data when tests are inactive
    if (!isEnabled()) return;

    // We use the synchronized block only when collecting and modifying data states, letting the worker
    // be otherwise able to get on with life.

    synchronized( this )
    {
      int ch = datum.getChNumber();
      // For data that is not MPOS the channel is already folded, so this gives back the same
      // number. For MPOS the slot is chosen just below.
      int adc = _arrivalState == ARRIVAL_GATHER_MPOS ? 0 : (ch-1) % _nChannels + 1;
      if (_arrivalState == ARRIVAL_GATHER_MPOS)
      {
        // Looks up the configured Id of this channel and accepts only ids that start with "vm".
        // The digits after that prefix are the slot, so "vm4" goes to collection slot 4 (index 3).
        String id = RuntimeParams.getParams().getValue( ParamsList.tokenize( ParamsList.tokenize( "$sta$.ch$ch$.Id", "sta", "dig1" ), "ch", "" + ch ) ); 
        if ( id == null )
          return;
        if ( !id.startsWith( "vm" ) )
          return;
        adc = Misc.atoi( id.substring( 2 ) );
      }
      // For data that is not MPOS, channels outside 1.._nChannels are dropped before any array
      // indexing.
      if ( _arrivalState != ARRIVAL_GATHER_MPOS && ( adc < 1 || adc > _nChannels ) )
        return;
      switch( _arrivalState )
      {
        // Idle state: packets are discarded while the test thread is settling or evaluating.
        case ARRIVAL_TOSS :
          // Toss everything, because arrivals are processed in workflow control steps
          break;

        // Arrivals hit us here asynchronously, we collect what we like as state informs us as to what kind of data we want.
        // We turn state off when the data is collected.
        case ARRIVAL_HIGHER_THAN :
        {
          // A packet passes only if every sample's magnitude is at least the limit. A single
          // smaller sample marks the channel false again, so the level must hold for the whole
          // packet.
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            if ( Math.abs( s[i] ) < _calLimit[adc-1] )
            {
              testStatus = false;
              break;
            }
          }
          _calValidate[adc-1] = testStatus;
          if ( testStatus )
          {
            // Only when every channel's latest packet passed does the state end, which lets
            // waitAbove return.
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
          // Mirror of the state above: a packet passes only if no sample's magnitude is above the
          // limit.
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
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
          // Used with a negative limit. For example, -5.0 V at a 20.0 V full scale gives -2097152
          // counts, so a sample of -2100000 passes and 0 fails.
          boolean testStatus = true;
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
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
          // Appends whole packets until this channel holds _collectionSize of them. Packets for
          // channels that are already full are dropped.
          if ( _collections[adc-1].size() < _collectionSize )
          {
            _collections[adc-1].add( datum );
            // Progress is set by the slowest channel. With counts 60, 58 and 59 and a target of
            // 60, totalCount is 58 and _collectRemaining is 2.
            int totalCount = Integer.MAX_VALUE;
            for ( int i = 0; i < _nChannels; i++ )
            {
              if ( totalCount > _collections[i].size() )
                totalCount = _collections[i].size();
            }
            _collectRemaining = _collectionSize - totalCount;
            // The state ends only when every channel has reached the target.
            if ( totalCount >= _collectionSize )
            {
              _arrivalState = ARRIVAL_TOSS;          // Halt until next command
            }
          }
          break;

        case ARRIVAL_GATHER_MPOS :
          // Same gathering as above, except that the minimum is taken over all six slots, so every
          // one of them must fill before the state ends.
          if ( _collections[adc-1].size() < _collectionSize )
          {
            _collections[adc-1].add( datum );
            int totalCount = Integer.MAX_VALUE;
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
          
        case ARRIVAL_BOTH_TRANSITIONS :
          // Until the channel has crossed, the packet window shifts (_ping takes the old _pong,
          // _pong takes this packet). Once the channel is flagged, its pair stops changing.
          if ( !_calValidate[adc-1] )
          {
            _ping[adc-1] = _pong[adc-1];
            _pong[adc-1] = datum;
          } 
          int s[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            // A single sample above the limit is enough to flag the channel. The flag is only ever
            // set true here and is never cleared.
            if ( Math.abs( s[i] ) > _calLimit[adc-1] )
            {
              _calValidate[adc-1] = true;
              break;
            }
          }
          if ( _calValidate[adc-1] )
          {
            // The state ends once every channel is flagged.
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
          
        case ARRIVAL_EDGE_TRANSITION :
          // Runs sample by sample and keeps its counters across packets, so a step that spans
          // packet boundaries is still followed.
          boolean testStatus = false;
          int s1[] = datum.getSamples();
          for ( int i = 0; i < datum.getNSamples(); i++ )
          {
            // Any dip below the limit restarts both the skip count and the store count, so only a
            // level that holds without a break is stored.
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
              // Once 70 samples are stored, the next sample above the limit completes this
              // channel.
              if ( _calCounter[adc-1] <= 0 )
              {
                testStatus = true;                     // Step fully sampled
                break;
              }
              // The index climbs from 0 to 69: counter 70 writes [0] and counter 1 writes [69].
              _calAtStep[adc-1][DROOP_SIZE-_calCounter[adc-1]] = s1[i];   // shift to get [0...DROOP_SIZE]
              _calCounter[adc-1]--;
            }
          }
          // The flag reflects only this packet's outcome, so a later packet that dips resets both
          // the counters and the flag.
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

/**
 * Sizes the per-channel arrays and resets the state, and must run before any test arms a state.
 * NChannels 6 gives _nChannels 3, and the default of 3 gives 1 by integer division.
 */
public void onInit()
  {
    _nChannels = SMARTSModule.getHardwareConfig().getInt( "NChannels", 3 ) / 2;   // Channels are split between two digitizers
    // Always six collection and data-set slots, because the MPOS test fills six slots whatever
    // _nChannels is.
    _collections = new Vector[6];
    _dataSets = new DataSet[6];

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
    // Argv0 names the message. Only PreEvent/Published changes anything here.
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
        // Because jCheck2 is already enabled on a repeat message, "Ready" is shown only the first
        // time.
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
        // All is disabled here and enabled again by StatusUpdateWorker once TestsActive is false
        // and data is arriving.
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
    // The station file in the user's home directory is required: if it can't be read, an error is
    // shown and the process exits.
    _icfgName = (System.getProperty( "user.home" ) + File.separatorChar + "Q330CfgDB.cfg");
    _icfg = new ConfigFile( _icfgName );
    try {
      _icfg.read();
    } catch (java.io.IOException e) {
      GUI.error( "Can't find home/Q330CfgDB.cfg" );
      System.exit( 0 );
    }
    // The station file names the test-settings file, with a Windows path as the fallback.
    _cfgName = _icfg.getValue( "Q330CfgDB", "H:\\Q330S+\\ATECfg\\Q330Test.cfg" );
    _cfg = new ConfigFile( _cfgName );
    try {
      _cfg.read();
    } catch (java.io.IOException e) {
	  // use vendor defaults & continue
      _cfg.setValue( "SampleRate", "100" );
      // None of these defaults are written to disk here. getInt and getDouble calls elsewhere also
      // carry their own fallback values.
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
    // Setting both serial numbers to empty makes askSN, askLBB or StatusUpdateWorker's LBB
    // discovery supply them for this session.
    _icfg.setValue( "UnitSN", "" );   // Clear this
    _icfg.setValue( "LBBSN", "" );    // Clear this

    // The title must be set before initComponents, because the frame becomes visible and the
    // workers start inside that call.
    displayTitle();

    initComponents();
    // Kept as the parent of the parameter editors opened from the Configuration menu.
    _testGUI = this;
  }

  /**
   * Builds the title from the stored unit serial, or failing that the hardware dig1.Name, and from
   * the stored LBB serial. StatusUpdateWorker, askSN and lbbRead call it again when those values
   * change.
   */
  public void displayTitle()
  {
    String sn = _icfg.getValue( "UnitSN" );       // What we read last time
    if ( sn == null )
    {
      sn = SMARTSModule.getHardwareConfig().getValue( "dig1.Name" );
      // A name equal to "dig1" is treated as no serial, and the title shows "Unknown".
      if ( sn.equalsIgnoreCase( "dig1" ) )        // default value, not installed
        sn = null;
    }
    if ( sn == null )
      sn = "Unknown";
    else
      _icfg.setValue( "UnitSN", sn );

    String lbbsn = _icfg.getValue( "LBBSN", "Unknown" );
    // For example: "Unit 0012, LBB s/n 0001234".
    setTitle("Unit " + sn + ", LBB s/n " + lbbsn);
  }

  /**
   * Builds the window and menus, shows the frame, starts the status and broadcast workers, and
   * when TestsActive is true or absent, restores the test selection from the transient config and
   * starts TestWorker.
   */
  private void initComponents()
  {
    // Closing is routed through the listener below, so a close can post the end message before
    // exit.
    setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );


    addWindowListener(
      new WindowAdapter()
      {
        public void windowClosing( WindowEvent e )
        {
          try
          {
            // The end message is sent only while the frame is enabled.
            if ( isEnabled() )
              Intercom.getInstance().setValue( Intercom.END, "Q330Test Finished." );
            SystemExit.exit();
          }
          catch( IOException ex ) { ex.printStackTrace(); }
        }
      });


    setSize( new Dimension( 640, 680 ) );
    // Runs before the workers start. Its pause and unpause calls only set flags on threads that
    // are not running yet.
    updateDisplayOrganization();

    RuntimeParams.getParams();

    GUI.setIconFile( "kmilogo.gif" );
    GUI.setGUIObject( this );

    setIconImage( Toolkit.getDefaultToolkit().getImage( Q330TestGUI.class.getResource( "kmilogo.gif" ) ) );

    jMenuConfig.setMnemonic('C');
    jMenuConfig.setText( Language.translate("Configuration") );
      jMenuConfigTestGUI.setMnemonic('T');
      jMenuConfigTestGUI.setText( Language.translate( "Test GUI " ) );
      // The Configuration items call testgui_, database_, lbbcal_ and lbbexport_actionPerformed
      // through adapter classes defined elsewhere.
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

    // The frame is shown before the workers start, so their first status writes land on visible
    // components.
    setVisible(true);

    // Both workers loop until interrupted. quit() interrupts only the status worker.
    _statusUpdateWorker.start();
    _broadcastWorker.start();
    // Preselect the tests requested by the transient configuration and start them
    if ( SMARTSModule.getTransientConfig().getBoolean( "TestsActive", true ) )
    {
      // Restores the results-file name of an active run, so results keep going to the same file.
      _testName = SMARTSModule.getTransientConfig().getValue( "TestName" );
      String doTests = SMARTSModule.getTransientConfig().getValue( "DoTests", "" );
      // Each character in DoTests selects the matching checkbox: "239" selects tests 2, 3 and 9.
      // Other characters are ignored, and jCheck10 is never restored.
      int len = doTests.length();
      String choices = "";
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
      // A fresh worker is created because TestWorker is a Thread and can be started only once.
      _testWorker = new TestWorker( this );
      _testWorker.start(); 
    }
  }


	/**
	 * Rebuilds the main content: switch buttons, test checkboxes, action buttons and the status
	 * area. Both workers are paused around the rebuild so they don't touch components while they
	 * are being replaced.
	 */
	void updateDisplayOrganization() {
		_statusUpdateWorker.pause();
		_broadcastWorker.pause();
		// The 2 s pause gives a worker that is in the middle of a pass time to finish before
		// removeAll.
		Misc.sleep(2000);		// Give it a couple seconds

		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout(10, 10));
		getContentPane().add(JPanel1, BorderLayout.CENTER);
		getContentPane().add(JPanel2, BorderLayout.SOUTH);
		JPanel1.removeAll();

		// Now fit the buttons into the button area
		JPanel1.setLayout(new GridLayout(3, 1));

		// A new set of eight buttons is made on every rebuild, each with an adapter that carries
		// its bit index.
		scButtons = new JButton[8];
		for(int i = 0; i < 8; ++i) {
			scButtons[i] = new JButton(_buttonLabels[i]);

			scButtons[i].addActionListener(new Q330TestGUI_scbuttons_actionAdapter(this, i));

			JPanel1button.add(scButtons[i]);
		}
		JPanel1.add(JPanel1button);

		String [] items = new String[] {"No", "Yes"};

		// The rows are in the order 3, 2, 4, 6, 9, 5, the same order in which TestWorker runs the
		// tests.
		JPanel1selects.setLayout(new GridLayout(6, 1));		// Rows, columns

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck3);
		p.add(jLabel3);
		// Test selectors start disabled. broadcasts() enables them on PreEvent/Published.
		jCheck3.setEnabled(false);
		jLabel3.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck2);
		p.add(jLabel2);
		jCheck2.setEnabled(false);
		jLabel2.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck4);
		p.add(jLabel4);
		jCheck4.setEnabled(false);
		jLabel4.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck6);
		p.add(jLabel6);
		jCheck6.setEnabled(false);
		jLabel6.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck9);
		p.add(jLabel9);
		jCheck9.setEnabled(false);
		jLabel9.setEnabled(false);
		JPanel1selects.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck5);
		p.add(jLabel5);
		jCheck5.setEnabled(false);
		jLabel5.setEnabled(false);
		JPanel1selects.add(p);

		JPanel1.add(JPanel1selects);

		// Reboot stays usable before any data arrives. The range and run buttons wait for
		// publishing.
		jTest1.addActionListener(new Q330TestGUI_jtest1_actionAdapter(this));
		jTest1.setEnabled(true);
		JPanel1tests.add(jTest1);

		jTestA.addActionListener(new Q330TestGUI_jtestA_actionAdapter(this));
		JPanel1tests.add(jTestA);

		jTest8.addActionListener(new Q330TestGUI_jtest8_actionAdapter(this));
		// Change Ranges and Run Selected need data, so broadcasts() enables them.
		jTest8.setEnabled(false);
		JPanel1tests.add(jTest8);

		jTestB.addActionListener(new Q330TestGUI_jtestB_actionAdapter(this));
		JPanel1tests.add(jTestB);
		jTestB.setEnabled(false);

		jTest7.addActionListener(new Q330TestGUI_jtest7_actionAdapter(this));
		jTest7.setEnabled(false);
		JPanel1tests.add(jTest7);

		// The repeat checkbox is always enabled and sits beside the action buttons.
		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(jCheck10);
		p.add(jLabel10);
		JPanel1tests.add(p);
		JPanel1.add(JPanel1tests);

		JPanel1.setDoubleBuffered(true);

		// Second area
		JPanel2.removeAll();
		// The lower area is a titled scroll pane holding the activity row and the red status line.
		JPanel2.setLayout(new BorderLayout(10, 10));
		JPanel2.add(JScrollPane2);
		JPanel2.setDoubleBuffered(true);

		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);


		JPanel pp = new JPanel();
		JPanel p2 = new JPanel();

		systemActivity.setText(" ");
		systemActivity.setToolTipText(Language.translate("Green=OK, Red=No Data"));
		systemActivity.setBackground(Color.gray);
		activityColor = Color.gray;
		// Read-only field that shows the newest queued data time in GMT, updated by
		// StatusUpdateWorker.
		lastDataTime = new LabeledTextField(Language.translate("Data Time"), "", false, null, true);
		lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastDataTime.setToolTipText(Language.translate("Time of last received data"));
		
		pp.setBackground(Color.lightGray);
		pp.add(systemActivity);
		pp.add(lastDataTime);
		
		p2.setBackground(Color.lightGray);
		statusMsg.setBackground(Color.lightGray);
		statusMsg.setForeground(Color.red);
		
		p2.add(statusMsg);
		
		statusPane.setBackground(Color.lightGray);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.setRows(2);
		gridLayout1.setColumns(1);
		statusPane.setLayout(gridLayout1);
		statusPane.add(pp);
		statusPane.add(p2);

		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		JScrollPane2.getViewport().add(statusPane);
		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
					Language.translate("System Status"),
					TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new Font("Dialog", Font.BOLD, 14), Color.white));
					
		JScrollPane2.setBackground(Color.GRAY);
	    JScrollPane2.setDoubleBuffered(true);

		statusMessage("Starting Up");
		// Forces the setup broadcast again before the next switch-word send.
		_firstTimeSCSetup = true;

		// The workers resume only after the rebuild is complete.
		_statusUpdateWorker.unpause();
		_broadcastWorker.unpause();
	}

	final void exitForm(WindowEvent evt) {
	}

	/**
	 * Interrupts only the status worker before the JVM exits.
	 */
	private void quit() {
		_statusUpdateWorker.interrupt();

		System.exit(0);
	}

	/**
	 * Called by BroadcastWorker. When _scBits has changed and arrivals have begun, it recolours
	 * the buttons and broadcasts the word, sending a one-time setup message first. With no
	 * arrivals yet, it calls now() so the worker checks again straight away.
	 */
	void scStatusUpdate() {
		Parameters params = RuntimeParams.getParams();
		// Both conditions are needed: a send happens only on a change and only once the data
		// integrator has counted at least one arrival.
		if(_scBits != _lastSCBits && params.getLong("DataIntegrator.NArrivals", 0) > 0) {
			if(scButtons != null) {
				// Update button press labels
				if(_firstTimeSCSetup) {
					// The setup message takes no arguments, and this flag makes it go out only
					// once per rebuild.
					Parameters parms = new Parameters();
					parms.setValue("Argc", "1");
					parms.setValue("Argv0", "q330scsetup");			// No parameters
					SMARTSModule.broadcast(parms);
					_firstTimeSCSetup = false;
				}
				scButtonStates();
				// Recording the sent value means the next call sends nothing unless a bit changes.
				_lastSCBits = _scBits;

				// The word is sent in decimal: _scBits 0x0A goes out as "10".
				Parameters parms = new Parameters();
				parms.setValue("Argc", "2");
				parms.setValue("Argv0", "q330ssc");			// Set switch control
				parms.setValue("Argv1", "" + _scBits);
				SMARTSModule.broadcast(parms);
			}
		} else if(params.getLong("DataIntegrator.NArrivals", 0) <= 0) {
			// Wake up the broadcaster because there is no data yet!
			_broadcastWorker.now();
		}
	}

	/**
	 * Shows each of the eight bits on its button: a set bit gives white on black text, a clear bit
	 * black with white text. With 0x0A, A2 and CE-A are white.
	 */
	void scButtonStates() {
		int bit = 1;

		for(int i = 0; i < 8; ++i) {
			if((_scBits & bit) == 0) {
				scButtons[i].setBackground(Color.black);
				scButtons[i].setForeground(Color.white);
			} else {
				scButtons[i].setBackground(Color.white);
				scButtons[i].setForeground(Color.black);
			}
			bit <<= 1;
		}

		JPanel1status.revalidate();
	}

	// Record one test result in the report file
	void accumTestResults(String testID, String testName, String result, JCheckBox jBox) {
		// Takes this test off the pending DoTests list, creates the results file on first use with
		// a header, appends "name: result", and clears the checkbox unless repeat mode is on.
		ConfigFile tcfg = SMARTSModule.getTransientConfig();
		String dTests = tcfg.getValue("DoTests", "");
		int n = dTests.length();
		String nDoTests = "";
		// Ids are single characters, so removing "3" from "2349" leaves "249".
		for(int i = 0; i < n; ++i) {
			String s1 = dTests.substring(i, i + 1);
			if(!s1.equals(testID))		// Single char ids
				nDoTests += s1;
		}
		tcfg.setValue("DoTests", nDoTests);

		LocalCalendar now = new LocalCalendar(System.currentTimeMillis());
		// File name: ReportDir + "TestResults_" + unit serial + "_" + a time stamp + ".txt". It is
		// also stored in the transient config so a later start reuses it.
		if(_testName == null) {
			String rDir = _cfg.getValue("ReportDir", "C:\\Temp\\");
			_testName = rDir + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" +
				now.toFileName() + ".txt";
			tcfg.setValue("TestName", _testName);
		}

		// Existence is checked before the stream opens, because opening in append mode creates the
		// file.
		boolean newFile = !(new File(_testName).exists());
		try {
			// Append mode keeps the results of earlier tests in the same file.
			BufferedOutputStream boStream =
				new BufferedOutputStream(new FileOutputStream(_testName, true));
			if(newFile) {
				boStream.write(("Test Results for Q330S+ s/n " + _icfg.getValue("UnitSN", "")+
					"\r\n").getBytes());
				boStream.write(("Date: " + now.toUSAString() + "\r\n\r\n").getBytes());
				// TestTime is set only when the header is written, and TestWorker later passes it
				// to writeCSV as the When value.
				tcfg.setValue("TestTime", now.toUSAString());
			}
			boStream.write(testName.getBytes());
			boStream.write(": ".getBytes());
			boStream.write(result.getBytes());
			boStream.write("\r\n".getBytes());
			boStream.close();
		} catch(IOException e) {
			GUI.error("Failed writing results: " + e.toString());
		}

		// If option to repeat is off, just uncheck with no message
		if(!jCheck10.isSelected()) {
			// Clearing the box is what keeps the next pass of TestWorker's loop from running this
			// test again. In repeat mode the box stays set and the result also goes to stdout.
			jBox.setSelected(false);
		} else {
			System.out.println("Result: " + testName + ": " + result);
		}
	}

	// Record a test that was not run, writing the section header once
	boolean accumNotRun(String testID, String testName, boolean headerWritten) {
		// Writes an entry only for ids listed in DontTests. The "Tests not run" header goes in
		// once per report, because the returned flag is threaded through the chain of calls in
		// TestWorker.
		ConfigFile tcfg = SMARTSModule.getTransientConfig();
		String dTests = tcfg.getValue("DontTests", "");
		if(dTests.indexOf(testID) >= 0) {
			// When every test was skipped, no result has named the file yet, so it is named here
			// the same way accumTestResults names it.
			if(_testName == null) {
				// Reports not written yet, because of no tests...
				LocalCalendar now = new LocalCalendar(System.currentTimeMillis());
				String rDir = _cfg.getValue("ReportDir", "C:\\Temp\\");
				_testName = rDir + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" +
					now.toFileName() + ".txt";
				tcfg.setValue("TestName", _testName);
			}
			try {
				BufferedOutputStream boStream =
					new BufferedOutputStream(new FileOutputStream(_testName, true));
				if(!headerWritten) {
					boStream.write(("\r\nTests not run: \r\n").getBytes());
					headerWritten = true;
				}
				boStream.write("  ".getBytes());
				boStream.write(testName.getBytes());
				boStream.write("\r\n".getBytes());
				boStream.close();
			} catch(IOException e) {
				GUI.error("Failed writing non-results: " + e.toString());
			}
		}
		// Returns true once the header exists, either because it was passed in or because it was
		// just written.
		return headerWritten;
	}

	/**
	 * Opens the results file in notepad through SystemCall and shows an error when no file was
	 * named.
	 */
	void displayReport() {
		if(_testName == null) {
			GUI.error("No test result file defined");
			return;
		}
		// Open the report in notepad
		try {
			SystemCall.run("notepad " + _testName, false);
		} catch(Exception e) {
			GUI.error(Language.translate("Can't notepad for") + " (" + _testName + "): " + e);
		}
	}

	/**
	 * Sets the status line, echoes the message to stdout, and revalidates the status pane.
	 */
	void statusMessage(String msg) {
		statusMsg.setText(msg);
		System.out.println(msg);
		statusPane.revalidate();
	}

	// When you don't want to push to STDOUT to cause scroll, use this version
	void statusOnlyMessage(String msg) {
		// Same as statusMessage without the stdout echo, for countdowns that update every second.
		statusMsg.setText(msg);
		statusPane.revalidate();
	}

	// Check if data is published yet
	boolean validateDataFlow() {
		// Guards user actions until the Published broadcast has come in.
		if(!_published) {
			GUI.error("Data is not available yet. Please wait!");
			return false;
		}
		return true;
	}

	/**
	 * When the rate changes, it records the new rate for the arrivals() filter and then counts
	 * down 30 s on the status line. Calling it again with the same rate returns at once.
	 */
	void setSPS(int sps) {
		if(_expectedSPS != sps) {
			_expectedSPS = sps;
			int waiter = 30;
			statusMessage("Changing sampling rates...");
			while(waiter > 0) {
				statusOnlyMessage("Waiting: " + timeToHHMMSS(waiter));
				Misc.sleep(1000);
				--waiter;
			}
		}
	}

	/**
	 * Returns true only when the runtime Q330Preamps value equals range (0 for the high range, 1
	 * for the low) and every channel's FullScale in config/hardware.cfg agrees with it. With ask
	 * true, a failure is also shown to the user.
	 */
	boolean validateHighRange(int range, boolean ask) {
		String sRange = "UNKNOWN";
		// A value of -1 means the parameter is absent. The hardware check is then skipped, and
		// since range never equals -1 the result is false with "UNKNOWN".
		int current = RuntimeParams.getParams().getInt("Q330Preamps", -1);
		boolean mismatch = false;
		if(current >= 0) {		// Valid current value
			// The path is relative to the working directory. A failed read is ignored, so every
			// key falls back to "x" and counts as a mismatch.
			String hwFile = "config" + File.separatorChar + "hardware.cfg";
			ConfigFile hCfg = new ConfigFile(hwFile);
			try {
				hCfg.read();
			} catch (IOException e) {}
			for(int i = 0; i < _nChannels; ++i) {
				String hKey = ParamsList.tokenize(ParamsList.tokenize(
					"$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", "" + (i + 1));
				// Preamps on (1) expects "2.5" on every channel and off (0) expects "20.0". The
				// values are compared as exact strings, so "2.50" would mismatch.
				if(current == 1) {	// 1 => preamps on (2.5 full scale), 0 => off (20.0)
					if(!hCfg.getValue(hKey, "x").equals("2.5")) {
						sRange = "MISMATCHED";
						mismatch = true;
					}
				} else {
					if(!hCfg.getValue(hKey, "x").equals("20.0")) {
						sRange = "MISMATCHED";
						mismatch = true;
					}
				}
			}
		}
		// For example, range 0 with current 1 and no mismatch fails and reports "LOW".
		if(range != current || mismatch) {
			if(!mismatch) {
				switch(current) {
					case 0:	{sRange = "HIGH"; break;}
					case 1: {sRange = "LOW"; break;}
				}
			}
			if(ask) GUI.error("Range is wrong (is " + sRange + ")");
			return false;
		}
		return true;
	}

	/**
	 * Switches every channel to the requested range (0 for high at 20.0, 1 for low at 2.5) in the
	 * local hardware config copy, the module hardware config and Q330Preamps. It then broadcasts
	 * the preamp setting, a save and a resync, and blocks until fresh data arrives.
	 */
	void correctRange(int range, boolean ask) {
		String sRange = "LOW";
		if(range == 0) sRange = "HIGH";
		if(ask) {
			// In ask mode, declining the prompt leaves everything unchanged.
			if(!GUI.getYesNo("Correct range to " + sRange + "?", "Fix?")) return;
		} else {
			System.out.println("Correcting range to " + sRange + ", resyncing");
		}

		String hwFile = "config" + File.separatorChar + "hardware.cfg";
		ConfigFile hCfg = new ConfigFile(hwFile);
		try {
			hCfg.read();
		} catch (IOException e) {}
		// The module hardware config is updated as well, because meanCheck and the scaling helpers
		// read FullScale from it.
		for(int i = 0; i < _nChannels; ++i) {
			String hKey = ParamsList.tokenize(ParamsList.tokenize(
				"$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", "" + (i + 1));
			if(range == 1) {
				hCfg.setValue(hKey, "2.5");	// Low range to all
				SMARTSModule.getHardwareConfig().setValue(hKey, "2.5");
				RuntimeParams.getParams().setValue("Q330Preamps", "1");
			} else {
				hCfg.setValue(hKey, "20.0");// High range
				SMARTSModule.getHardwareConfig().setValue(hKey, "20.0");
				RuntimeParams.getParams().setValue("Q330Preamps", "0");
			}
		}

		// Order matters: set the preamps, save, wait 5 s, then resync.
		Parameters parms = null;
		parms = new Parameters();
		parms.setValue("Argc", "2");
		parms.setValue("Argv0", "q330preampconfig");
		String onOff = "off";
		if(range == 1) onOff = "on";
		parms.setValue("Argv1", onOff);
		SMARTSModule.broadcast(parms);

		parms.setValue("Argc", "1");
		parms.setValue("Argv0", "q330savetoeeprom");
		SMARTSModule.broadcast(parms);

		// Wait, then resync
		Misc.sleep(5000);
		parms.setValue("Argc", "1");
		parms.setValue("Argv0", "q330resync");
		SMARTSModule.broadcast(parms);

		// A fixed 30 s countdown runs before the arrival check.
		int waiter = 30;
		statusMessage("Waiting resync...");
		while(waiter > 0) {
			statusOnlyMessage("Waiting: " + timeToHHMMSS(waiter));
			Misc.sleep(1000);
			--waiter;
		}
		// To be sure its resynced, make sure the arrivals are increasing again!
		Parameters s3parms = RuntimeParams.getParams();
		// Polls every 2 s and loops until the arrival count moves past the value read here.
		long lastArrivals = s3parms.getLong("DataIntegrator.NArrivals", 0);
		System.out.println("Waiting new data arrival");
		while(lastArrivals == s3parms.getLong("DataIntegrator.NArrivals", 0)) {
			Misc.sleep(2000);
		}
	}

	/**
	* Ask for the unit serial number if none is set.
	*/
	boolean askSN() {
		// Asks only when no unit serial is stored. The entry is parsed as an integer and
		// zero-padded to four digits, so "12" becomes "0012". Returns false if the dialog is
		// escaped.
		String sn = _icfg.getValue("UnitSN", "");
		if(sn.length() <= 0) {
			sn = GUI.getString("Enter serial (tag) number", "SN?", sn);
			if(sn == null) return false;	// No go, null for ESCape
			sn = "" + Misc.atoi(sn);
			// Format to 4 digit serial number with leading zeroes
			while(sn.length() < 4) sn = "0" + sn;
			_icfg.setValue("UnitSN", sn);
			displayTitle();
		}
		return true;
	}

	/**
	* Ask for the LBB serial number and load its database entry.
	*/
	boolean askLBB(boolean mustMatch) {
		// With mustMatch false, it always asks, offering the current value. With mustMatch true,
		// it asks only when none is stored, and an answer with no database file is refused.
		String lbb = _icfg.getValue("LBBSN", "");
		if(!mustMatch || lbb.length() <= 0) {
			lbb = GUI.getString("Enter LBB s/n", "LBB SN?", lbb);
			if(lbb == null) return false;	// No go, null for ESCape
			lbb = "" + Misc.atoi(lbb);
			// Format to 7 digit serial number with leading zeroes
			while(lbb.length() < 7) lbb = "0" + lbb;
			_icfg.setValue("LBBSN", lbb);
			// The entry is padded to seven digits, so "1234" becomes "0001234", and the file is
			// DBDir + "LBB_0001234.cfg".
			_lbbName = _cfg.getValue("DBDir", "C:\\Temp\\") + "LBB_" +
					_icfg.getValue("LBBSN", "") + ".cfg";
			if(mustMatch && !new File(_lbbName).exists()) {
				GUI.error("Database entry not found for LBB " + lbb + "!");
				return false;
			}
			// When mustMatch is true and a serial is already stored, nothing is read here. Callers
			// then use the _lbb already loaded.
			lbbRead(_lbbName);
		}
		return true;
	}

	/**
	 * Loads an LBB entry into _lbb. If the file can't be read, a new entry is seeded in memory
	 * with the serial, both sensor ULAN values from runtime parameters, and the default range
	 * references.
	 */
	void lbbRead(String lbbName) {
		_lbb = new ConfigFile(lbbName);	// New instance in case changing
		try {
			_lbb.read();
		} catch (IOException e) {
			// New config file, initialize
			_lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
			_lbb.setValue("SensorAULAN", RuntimeParams.getParams().getValue(
				ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1")));
			_lbb.setValue("SensorBULAN", RuntimeParams.getParams().getValue(
				ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1")));
			_lbb.setValue("HighRangeRef", "16.875");
			_lbb.setValue("LowRangeRef", "2.048");
		}

		displayTitle();
	}

	/**
	 * Formats seconds as MM:SS, with hours added only when nonzero: 300 gives "05:00" and 3725
	 * gives "01:02:05".
	 */
	String timeToHHMMSS(int secs) {
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		String t = ":" + fmt.format(secs % 60);
		String m = fmt.format((secs / 60) % 60) + t;
		int hrs = secs / 3600;
		if(hrs > 0)
			t = fmt.format(hrs) + ":" + m;
		else
			t = m;
		return t;
	}

	// Count down the settling time on the status line
	void settling(int settle) {
		// Blocks the calling thread for settle seconds and shows the remaining time each second.
		statusMessage("Settling...");
		while(settle > 0) {
			statusOnlyMessage("Settling: " + timeToHHMMSS(settle));
			Misc.sleep(1000);
			--settle;
		}
	}

	// Show the remaining amount until the arrival state returns to 0
	void collecting() {
		// Blocks until arrivals() sets the state back to 0. It polls every 2 s and has no timeout.
		while(_arrivalState != 0) {
			statusOnlyMessage("Collecting: " + _collectRemaining);
			Misc.sleep(2000);
		}
	}

	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		GUI.info("Q330S+ Test GUI, v2.6\nCopyright (c) Example Instruments, Inc. 2011-2013");
	}

	/**
	 * Joins each slot's packets into one sample array per channel: three packets of 100 samples
	 * become one DataSet of 300. The first loop sizes the array and the second copies into it.
	 */
	void makeDataSets(int n) {
		int    i,j,k,x;
		int[]  tmpData;
		for (i=0; i<n; i++) {
			x=0;
			for (j=0; j<_collections[i].size(); j++) {
				x += ((SMARTSData) _collections[i].get(j)).getNSamples();
			}
			tmpData = new int[x];
			x=0;
			for (j=0; j<_collections[i].size(); j++) {
				SMARTSData smartsData = (SMARTSData) _collections[i].get(j);
				for (k=0; k<smartsData.getNSamples(); k++) {
					tmpData[x+k] = smartsData.getSamples()[k];
				}
				x += smartsData.getNSamples();
			}
			_dataSets[i] = new DataSet(tmpData);
		}
	}

	/**
	 * Writes one key per channel, referenceName + channel number. With fullScale true it writes
	 * the mean in volts: a mean of 4194304 counts at FullScale 20.0 and 8388608 counts gives
	 * 10.000000000. Otherwise it writes the raw count mean to one decimal.
	 */
	void meanCheck(String referenceName, boolean fullScale, int n) {
		int    i;
		double mean, fs, nc;
		for (i=0; i<n; i++) {
			mean = _dataSets[i].mean();

			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			if (fullScale) {
				_report.setValue(referenceName+(i+1),Misc.places((mean/nc)*fs,9));
			}
			else {
				_report.setValue(referenceName+(i+1),Misc.places((mean),1));
			}
		}
	}

	/**
	 * Uses only channel 1's data. With origFS true, the voltage is also divided by scale. doTest4
	 * passes about 16.479 (16.875 / 2.048 * 2), so 1.0 V is written as about 0.0607.
	 */
	void meanCheckOfOne(String referenceName, double scale, boolean origFS) {
		int    i;
		double mean, fs, nc;
		i=0;
		mean = _dataSets[i].mean();
		
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		if (origFS) {
			_report.setValue(referenceName,Misc.places(((mean/nc)*fs)/scale,9));
		}
		else {
			_report.setValue(referenceName,Misc.places(((mean/nc)*fs),9));
		}
	}

	/**
	 * For each channel whose edge capture completed (skip and store counters both 0), it writes
	 * the whole-count distance between the mean of the 70 stored step samples and the mean of the
	 * following collection. Otherwise it clears the key by writing null.
	 */
	void droopCheck(String referenceName, int n) {
		int i,j;
		double average;
		int result;

		for (i=0; i<n; i++) {
			result = -1;
			average = 0;
			if (_calToss[i] == 0 && _calCounter[i] == 0) {
				if (_dataSets[i] != null) {
					// Average of the 70 samples captured at the step
					for (j=0; j<DROOP_SIZE; j++) {
						average += _calAtStep[i][j];
					}
					average /= DROOP_SIZE;
					// A result of 0 or more marks the channel as measured. The check in doTest2
					// then fails it when the result reaches HighSettlingCounts.
					result = (int) Math.abs(average - _dataSets[i].mean());
				}
			}
			if (result >= 0) {
				_report.setValue(referenceName+(i+1),result+"");
			}
			else {
				_report.setValue(referenceName+(i+1),null);
			}
		}
	}

	/**
	 * Computes a per-channel noise figure in dB relative to a full-scale sine. For example, an RMS
	 * of 1e-6 times the sine RMS gives |20 * log10(1e-6)| = 120.0, and doTest2 fails anything
	 * below HighNoiseLimit (132 by default).
	 */
	void noiseCheck(String referenceName) {
		double lg  = Math.log(10);
		double rms, fs, nc;
		int i;
		for (i=0; i<_nChannels; i++) {
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);
			// The data set's mean is removed in place, so only the variation about the mean is
			// measured.
			_dataSets[i].removeMean();
			rms = _dataSets[i].rms()*fs/nc;
			// Peak fs gives a sine RMS of fs / sqrt(2), which is what this divisor reduces to.
			rms = rms / (fs*2.0/(2.0*Math.sqrt(2.0)));  // Relative to the RMS of a full-scale sine wave
			// Taking the absolute value turns the negative decibel figure of a quiet channel into
			// a positive number, so larger means quieter.
			rms = Math.abs(20.0*Math.log(rms)/lg);
			
			_report.setValue(referenceName+(i+1),Misc.places(rms,1));
		}
	}

	// _____ Scale and Unscale
	double scaleVoltsToCts(double v, int i) {
		// Converts volts to counts for channel i: 5.0 V at FullScale 20.0 and 8388608 counts gives
		// 2097152.
		double fs, nc;
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nc = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		return ((v/fs)*nc);
	}

	/**
	 * Converts counts to volts: 100 counts at FullScale 20.0 gives about 0.000238 V, which is how
	 * ZeroLimitCounts becomes a voltage limit.
	 */
	double scaleCtsToVolts(int nc, int i) {
		double fs, nccal;
		fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
		nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

		return ((((double) nc)/nccal)*fs);
	}

	/**
	 * Sets every channel's limit from v, clears the flags, arms ARRIVAL_HIGHER_THAN and polls once
	 * a second. Returns true when all channels held above v for a full packet, and false after
	 * timeout seconds.
	 */
	boolean waitAbove(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		// timeout is in seconds. Polling once a second means a return can come up to about 1 s
		// after the state changes. On timeout, _arrivalState is returned to TOSS.
		long endTime = System.currentTimeMillis() + 1000*timeout;

		// Limits and flags must be set before the state is armed, because arrivals() reads them as
		// soon as the state changes.
		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			// With 1.6384 V (0.8 of 2.048) at FullScale 2.5 this gives 5497558 counts. The cast
			// truncates toward zero.
			_calLimit[i] = (int) ((v/fs)*nccal);
			_calValidate[i] = false;
		}

		// Arm the arrival check and wait until it resets to 0 or times out
		_arrivalState = ARRIVAL_HIGHER_THAN;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				_arrivalState = ARRIVAL_TOSS;
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	/**
	 * Like waitAbove, but it arms ARRIVAL_EDGE_TRANSITION after resetting the skip and store
	 * counters. A true return therefore also means _calAtStep holds 70 samples per channel for
	 * droopCheck.
	 */
	boolean waitAboveEdge(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);
			// The counters start full, so every channel first skips 30 samples above the limit and
			// then stores 70.
			_calToss[i] = DROOP_TOSS;
			_calCounter[i] = DROOP_SIZE;
			_calValidate[i] = false;
		}

		_arrivalState = ARRIVAL_EDGE_TRANSITION;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				_arrivalState = ARRIVAL_TOSS;
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	/**
	 * Arms ARRIVAL_BOTH_TRANSITIONS so that, when every channel has crossed v, _ping and _pong
	 * hold each channel's packet before the crossing and the crossing packet itself.
	 */
	boolean getStep(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);

			_calValidate[i] = false;
		}

		// The flags were cleared above, but _ping and _pong keep any packets from an earlier
		// capture until new ones shift in.
		_arrivalState = ARRIVAL_BOTH_TRANSITIONS;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				_arrivalState = ARRIVAL_TOSS;
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	/**
	 * Same polling as waitAbove, but every sample of a channel's packet must have a magnitude no
	 * larger than v.
	 */
	boolean waitBelow(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {

			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			_calLimit[i] = (int) ((v/fs)*nccal);
			_calValidate[i] = false;
		}

		// On timeout the waiter sets the state back to TOSS itself, so later packets are discarded
		// again.
		_arrivalState = ARRIVAL_LOWER_THAN;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				_arrivalState = ARRIVAL_TOSS;
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	/**
	 * Same as waitBelow but with a signed compare. v is expected to be negative, and every sample
	 * must be at or below it.
	 */
	boolean waitBelowMinus(double v, int timeout) {
		int i;
		double fs;
		double nccal;
		long endTime = System.currentTimeMillis() + 1000*timeout;

		for (i=0; i<_nChannels; i++) {
			// _calLimit is counts, so scale volts to counts
			fs = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), "ch", ""+(i+1)), 2.5);
			nccal = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), "ch", ""+(i+1)), 8388608.0);

			// -5.0 V at FullScale 20.0 gives -2097152 counts.
			_calLimit[i] = (int) ((v/fs)*nccal);

			_calValidate[i] = false;
		}

		_arrivalState = ARRIVAL_LOWER_THAN_MINUS;
		while (_arrivalState != 0) {
			if (System.currentTimeMillis() > endTime) {
				_arrivalState = ARRIVAL_TOSS;
				return false;
			}
			Misc.sleep(1000);
		}
		return true;
	}

	// _____ Report
	boolean openReport() {
		// One report file per unit, ReportDir + "Unit_Test_" + serial + ".cfg", shared by every
		// test and by writeCSV.
		_report = new ConfigFile(_cfg.getValue("ReportDir", "C:\\Temp\\")+"Unit_Test_"+_icfg.getValue("UnitSN","")+".cfg");
		try {
			_report.read();
		}
		catch (IOException e) {
			// On a failed read, _report still holds the new, unread instance, and callers go on
			// writing keys into it.
			return false;
		}
		return true;
	}

	/**
	 * Records Result_<test> as "OK" for 0, "BAD" for 1 and "??" for anything else, and returns the
	 * text " (OK)\n" or similar.
	 */
	String reportStatus(String test, int status) {
		String s = "??";
		switch (status) {
		case 0:
			s = "OK";
			break;
		case 1:
			s = "BAD";
			break;
		}
		_report.setValue("Result_"+test, s);
		return " ("+s+")\n";
	}

	/**
	 * Only releases the reference. The next openReport reloads from the file.
	 */
	boolean closeReport() {
		_report = null;
		return true;
	}

	/**
	 * Appends one row of report values to Unit_Test_<serial>.csv, writing the header line first
	 * only when the file doesn't exist yet. Missing keys are written as "NA", and the When column
	 * takes the caller's value.
	 */
	boolean writeCSV(String when) {
		String[] fields = {
				"UnitSN",
				"When",
				"NChannels",
				"LBBSN",
				"Result_LowZero1",
				"Result_LowZero2",
				"Result_LowZero3",
				"Result_LowZero4",
				"Result_LowZero5",
				"Result_LowZero6",
				"Result_LowNoise1",
				"Result_LowNoise2",
				"Result_LowNoise3",
				"Result_LowNoise4",
				"Result_LowNoise5",
				"Result_LowNoise6",
				"Result_LowSpan1",
				"Result_LowSpan2",
				"Result_LowSpan3",
				"Result_LowSpan4",
				"Result_LowSpan5",
				"Result_LowSpan6",
				"Result_SymmetryLow1",
				"Result_SymmetryLow2",
				"Result_SymmetryLow3",
				"Result_SymmetryLow4",
				"Result_SymmetryLow5",
				"Result_SymmetryLow6",
				"Result_HighZero1",
				"Result_HighZero2",
				"Result_HighZero3",
				"Result_HighZero4",
				"Result_HighZero5",
				"Result_HighZero6",
				"Result_HighNoise1",
				"Result_HighNoise2",
				"Result_HighNoise3",
				"Result_HighNoise4",
				"Result_HighNoise5",
				"Result_HighNoise6",
				"Result_HighSpan1",
				"Result_HighSpan2",
				"Result_HighSpan3",
				"Result_HighSpan4",
				"Result_HighSpan5",
				"Result_HighSpan6",
				"Result_SymmetryHigh1",
				"Result_SymmetryHigh2",
				"Result_SymmetryHigh3",
				"Result_SymmetryHigh4",
				"Result_SymmetryHigh5",
				"Result_SymmetryHigh6",
				"Result_DACZero",
				"Result_DacFilterMidCheck1",
				"Result_DacFilterMidCheck2",
				"Result_DacFilterMidCheck3",
				"Result_DacFilterMidCheck4",
				"Result_DacFilterMidCheck5",
				"Result_DacFilterMidCheck6",
				"Result_DacFilterSlopeA1",
				"Result_DacFilterSlopeA2",
				"Result_DacFilterSlopeA3",
				"Result_DacFilterSlopeA4",
				"Result_DacFilterSlopeA5",
				"Result_DacFilterSlopeA6",
				"Result_DacFilterSlopeB1",
				"Result_DacFilterSlopeB2",
				"Result_DacFilterSlopeB3",
				"Result_DacFilterSlopeB4",
				"Result_DacFilterSlopeB5",
				"Result_DacFilterSlopeB6",
				"Result_DACSpan",
				"Result_DACSymmetry",
				"Result_MPOSGnd1",
				"Result_MPOSGnd2",
				"Result_MPOSGnd3",
				"Result_MPOSGnd4",
				"Result_MPOSGnd5",
				"Result_MPOSGnd6",
				"Result_MPOSOpen1",
				"Result_MPOSOpen2",
				"Result_MPOSOpen3",
				"Result_MPOSOpen4",
				"Result_MPOSOpen5",
				"Result_MPOSOpen6",
				"Result_MPOSSpan1",
				"Result_MPOSSpan2",
				"Result_MPOSSpan3",
				"Result_MPOSSpan4",
				"Result_MPOSSpan5",
				"Result_MPOSSpan6",
				"LowZero1",
				"LowZero2",
				"LowZero3",
				"LowZero4",
				"LowZero5",
				"LowZero6",
				"LowNoise1",
				"LowNoise2",
				"LowNoise3",
				"LowNoise4",
				"LowNoise5",
				"LowNoise6",
				"LowMinus1",
				"LowMinus2",
				"LowMinus3",
				"LowMinus4",
				"LowMinus5",
				"LowMinus6",
				"LowPlus1",
				"LowPlus2",
				"LowPlus3",
				"LowPlus4",
				"LowPlus5",
				"LowPlus6",
				"Low2Zero1",
				"Low2Zero2",
				"Low2Zero3",
				"Low2Zero4",
				"Low2Zero5",
				"Low2Zero6",
				"Low2Noise1",
				"Low2Noise2",
				"Low2Noise3",
				"Low2Noise4",
				"Low2Noise5",
				"Low2Noise6",
				"SymmetryLow1",
				"SymmetryLow2",
				"SymmetryLow3",
				"SymmetryLow4",
				"SymmetryLow5",
				"SymmetryLow6",
				"HighZero1",
				"HighZero2",
				"HighZero3",
				"HighZero4",
				"HighZero5",
				"HighZero6",
				"HighNoise1",
				"HighNoise2",
				"HighNoise3",
				"HighNoise4",
				"HighNoise5",
				"HighNoise6",
				"HighMinus1",
				"HighMinus2",
				"HighMinus3",
				"HighMinus4",
				"HighMinus5",
				"HighMinus6",
				"HighPlus1",
				"HighPlus2",
				"HighPlus3",
				"HighPlus4",
				"HighPlus5",
				"HighPlus6",
				"High2Zero1",
				"High2Zero2",
				"High2Zero3",
				"High2Zero4",
				"High2Zero5",
				"High2Zero6",
				"High2Noise1",
				"High2Noise2",
				"High2Noise3",
				"High2Noise4",
				"High2Noise5",
				"High2Noise6",
				"SymmetryHigh1",
				"SymmetryHigh2",
				"SymmetryHigh3",
				"SymmetryHigh4",
				"SymmetryHigh5",
				"SymmetryHigh6",
				"DACMinus",
				"DACMinusRaw",
				"DACMinusZero",
				"DACMinusZeroRaw",
				"DACPlus",
				"DACPlusRaw",
				"DACPlusZero",
				"DACPlusZeroRaw",
				"DACSymmetry",
				"MPOSGnd1",
				"MPOSGnd2",
				"MPOSGnd3",
				"MPOSGnd4",
				"MPOSGnd5",
				"MPOSGnd6",
				"MPOSMinus1",
				"MPOSMinus2",
				"MPOSMinus3",
				"MPOSMinus4",
				"MPOSMinus5",
				"MPOSMinus6",
				"MPOSOpen1",
				"MPOSOpen2",
				"MPOSOpen3",
				"MPOSOpen4",
				"MPOSOpen5",
				"MPOSOpen6",
				"MPOSPlus1",
				"MPOSPlus2",
				"MPOSPlus3",
				"MPOSPlus4",
				"MPOSPlus5",
				"MPOSPlus6",
				"TemperatureA",
				"TemperatureB",
				"LBBESNA",
				"LBBESNB",
				"Result_HighSettle1",
				"Result_HighSettle2",
				"Result_HighSettle3",
				"Result_HighSettle4",
				"Result_HighSettle5",
				"Result_HighSettle6",
				"HighSettle1",
				"HighSettle2",
				"HighSettle3",
				"HighSettle4",
				"HighSettle5",
				"HighSettle6"
		};
		// Shares its base name with the report .cfg, so each unit has one growing CSV.
		String    filename = _cfg.getValue("ReportDir", "C:\\Temp\\")+"Unit_Test_"+_icfg.getValue("UnitSN","")+".csv";
		// True means the file already exists, so the header is skipped.
		boolean   headers  = new File(filename).exists();
		BufferedOutputStream os;
		String    s;

		try {
			// The report is reopened, so the row reflects whatever the report file holds now.
			openReport();
			os = new BufferedOutputStream(new FileOutputStream(filename,true));
			if (!headers) {
				s = "";
				for (int i=0; i<fields.length; i++) {
					if (i != 0) {
						s = s + ",";
					}
					s = s + fields[i];
				}
				os.write(s.getBytes());
				os.write("\r\n".getBytes());
			}
			s = "";
			for (int i=0; i<fields.length; i++) {
				if (i != 0) {
					s = s + ",";
				}
				// When is the only column not read from the report. TestWorker passes the
				// transient TestTime here.
				if (fields[i].equalsIgnoreCase("When")) {
					s = s + when;
				}
				else {
					s = s + _report.getValue(fields[i], "NA");
				}
			}
			os.write(s.getBytes());
			os.write("\r\n".getBytes());
			os.close();
			closeReport();
		}
		catch (IOException e) {
			// A write failure is printed and reported as false, and the report reference stays
			// open.
			System.out.println("CSV write error: "+e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Opens the parameter editor on the test-settings file when the Q330Test.ped description
	 * exists, then reloads _cfg unless the editor was cancelled.
	 */
	void testgui_actionPerformed(ActionEvent e) {
		if (!new File("Q330Test.ped").exists()) {
			GUI.error("Q330Test.ped does not exist!");
			return;
		}
		ParamEditor pe = new ParamEditor(_testGUI,"Test GUI Parameter Editor","Q330Test.ped",_cfgName);
		if (!pe.isCancelled()) {
			try {
				_cfg.read();
			}
			catch (IOException e2) {}
		}
	}

	/**
	 * Asks for an LBB serial, loads or seeds that database entry, opens it in the parameter
	 * editor, and reloads it after a save.
	 */
	void database_actionPerformed(ActionEvent e) {
		if (!new File("Q330LBB.ped").exists()) {
			GUI.error("Q330LBB.ped does not exist!");
			return;
		}

		if (!askLBB(false)) {
			return;
		}
		
		// Rebuilt here because askLBB with mustMatch false sets _lbbName the same way.
		_lbbName = _cfg.getValue("DBDir", "C:\\Temp\\")+"LBB_"+_icfg.getValue("LBBSN","")+".cfg";
		_lbb     = new ConfigFile(_lbbName);
		try {
			_lbb.read();
		}
		catch (IOException ex) {
			// A new entry gets these in-memory defaults, including DACBufferGain, which lbbRead
			// does not seed.
			_lbb.setValue("LBBSN"        ,_icfg.getValue("LBBSN",""));
			_lbb.setValue("HighRangeRef" ,"16.875");
			_lbb.setValue("LowRangeRef"  ,"2.048");
			_lbb.setValue("DACBufferGain","2.000");
		}

		ParamEditor pe = new ParamEditor(_testGUI,"LBB DataBase Parameter Editor","Q330LBB.ped",_lbbName);
		if (!pe.isCancelled()) {
			try {
				_lbb.read();
			}
			catch (IOException ex) {}
		}
	}

	/**
	 * Calibration needs data flow, an existing database entry for the LBB, and no pending export.
	 * The checks run in that order, and the first failure stops the action.
	 */
	void lbbcal_actionPerformed(ActionEvent e) {
		if (!new File("Q330LBB.ped").exists()) {
			GUI.error("Q330LBB.ped does not exist!");
			return;
		}

		if (!validateDataFlow()) {
			return;
		}
		if (!askLBB(true)) {
			return;
		}

		try {
			_lbb.read();
		}
		catch (IOException ex) {
			GUI.error("Can't read LBB data!");
			return;
		}

		// An entry marked NeedExport=Yes by an earlier calibration must be exported through
		// lbbexport_actionPerformed before it can be recalibrated.
		if (_lbb.getValue("NeedExport","No").equalsIgnoreCase("Yes")) {
			GUI.error("You must export LBB data before you can recalibrate!");
			return;
		}

		// Modal, so this call blocks until OK, Cancel or close disposes the dialog.
		LBBCalDlg dlg  = new LBBCalDlg(this,this);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

  /**
   * Writes one CSV row for variable s of entry c, in the form LBBSN, SensorAULAN, CalDoneDate,
   * variable name, value, with "NA" for any missing key.
   */
  void expWrite(BufferedWriter w,ConfigFile c,String s)
    throws IOException
  {
    w.write(c.getValue("LBBSN","NA") + "," + c.getValue("SensorAULAN","NA") + "," +
      c.getValue("CalDoneDate","NA") + "," + s + "," + c.getValue(s,"NA") + "\r\n");
  }//expWrite

  /**
   * Scans DBDir for LBB_*.cfg entries marked NeedExport=Yes, writes 16 rows per entry to a new
   * time-stamped CSV, marks each exported entry as No, and opens the file in notepad.
   */
  void lbbexport_actionPerformed(ActionEvent e)
  {
    if(!new File("Q330LBB.ped").exists())
    {
      GUI.error("Q330LBB.ped does not exist!");
      return;
    }

    if(GUI.getYesNo("Export recent LBB calibration data?","Export?"))
    {
      LocalCalendar lc = new LocalCalendar(System.currentTimeMillis());
      String dir = _cfg.getValue("DBDir","C:\\Temp\\");
      // The file name is DBDir + "LBBExport_" + time stamp + ".csv".
      String f = dir + "LBBExport_" + lc.toFileName() + ".csv";
      int k = 0;
      BufferedWriter w = null;
      File[] fs = new File(dir).listFiles();
      try
      {
        for(int i = 0;i<fs.length;i++)
        {
          String fn = fs[i].getName();
          // The name filter ignores case, so both "lbb_0001234.CFG" and "LBB_0001234.cfg" are
          // matched.
          if(fn.toUpperCase().startsWith("LBB_")
            && fn.toUpperCase().endsWith(".CFG"))
          {
            ConfigFile c = new ConfigFile(dir + fn);
            try
            {
              c.read();
              String bNeedExport = c.getValue("NeedExport","No");
              if(bNeedExport.equalsIgnoreCase("Yes"))
              {
                // The file is created only when the first record needs export, so a run with
                // nothing to export leaves no empty CSV.
                if(w == null)
                {
                  w = new BufferedWriter(new FileWriter(f));
                  w.write("LBBSN,SensorAULAN,CalDoneDate,Variable,Value\r\n");
                }//if
                expWrite(w,c,"CalWho");
                expWrite(w,c,"TP1REF");
                expWrite(w,c,"TP4REF");
                expWrite(w,c,"TP3REF");
                expWrite(w,c,"Gain4Plus");
                expWrite(w,c,"Gain4Minus");
                expWrite(w,c,"GainStageGain");
                expWrite(w,c,"Plus12Supply");
                expWrite(w,c,"Minus12Supply");
                expWrite(w,c,"HighRangeRef");
                expWrite(w,c,"LowRangeRef");
                expWrite(w,c,"DACBufferGain");
                expWrite(w,c,"DMMSN");
                expWrite(w,c,"Q330Temp");
                expWrite(w,c,"SnsATemp");
                expWrite(w,c,"SnsBTemp");
                // Setting the flag to No in memory is what lets lbbcal_actionPerformed accept a
                // new calibration for this LBB.
                c.setValue("NeedExport","No");
              }//if
            }//try
            catch(IOException ioe)
            {
            }//catch
          }//if
        }//for
        // A null writer means no record matched, and the user is told that instead.
        if(w != null)
        {
          w.close();
          SystemCall.run("notepad " + f,false);
        }//if
        else GUI.info("No LBB records have had any changes since last export!");
      }//try
      catch(IOException ioe)
      {
        GUI.error("LBB Export1: " + ioe.toString());
      }//catch
      catch(Exception ee)
      {
        GUI.error("LBB Export2: " + ee.toString());
      }//catch
    }//if
  }//lbbexport_actionPerformed

  //must call now() method of worker to asynchronously broadcast status byte
  void scbuttons_actionPerformed(ActionEvent e,int n)
  {
    //toggle status/control bit n (from 0) in the current bits

    int i = 1;
    // Builds the mask 1 << n, so pressing button 3 (CE-A) XORs 0x08 into the word and toggles only
    // that bit.
    if(n >= 1) i = i << n;
    _scBits = _scBits ^ i;

    //now broadcast change to the Q330

    _broadcastWorker.now();
  }//scbuttons_actionPerformed

  /**
   * Broadcasts the reboot command and then shuts down the module factory. Callers that need a
   * clean restart clear the transient test keys first.
   */
  void rebootTheQ330()
  {
        //reboot the Q330S+
  
        Parameters p = new Parameters();
        p.setValue("Argc","1");
        p.setValue("Argv0","q330reboot");
        SMARTSModule.broadcast(p);
        SMARTSModuleFactory.shutdown();
  }//rebootTheQ330

  //reboot the Q330S+
  void jtest1_actionPerformed(ActionEvent e)
  {
    // Reboot only after the user confirms.
    if(GUI.getYesNo("Reboot the Q330S+?","Reboot?"))
      rebootTheQ330();
  }//jtest1_actionPerformed

  /**
   * After confirmation, it marks tests inactive, clears the pending and skipped lists, the file
   * name and the time, and then reboots, so a restart won't resume the run.
   */
  void jtestA_actionPerformed(ActionEvent e)
  {
    if(GUI.getYesNo("Abort all tests and reboot the Q330?","Abort?"))
    {
      ConfigFile t = SMARTSModule.getTransientConfig();
      //clear test state, then reboot system
      t.setValue("TestsActive","false");
      t.setValue("DoTests",null);
      t.setValue("DontTests",null);
      t.setValue("TestName",null);
      t.setValue("TestTime",null);
      rebootTheQ330();
    }//if
  }//jtestA_actionPerformed

  /**
   * Acts as a toggle: if any of the six test boxes is checked it clears all six, and otherwise it
   * checks all six. The repeat box is left alone.
   */
  void jtestB_actionPerformed(ActionEvent e)
  {
    //clear all test checkboxes if any is selected, otherwise select them all
    boolean b = false;
    if(jCheck2.isSelected()
      || jCheck3.isSelected()
      || jCheck4.isSelected()
      || jCheck5.isSelected()
      || jCheck6.isSelected()
      || jCheck9.isSelected())
    {
      b = true;
    }//if
    jCheck2.setSelected(!b);
    jCheck3.setSelected(!b);
    jCheck4.setSelected(!b);
    jCheck5.setSelected(!b);
    jCheck6.setSelected(!b);
    jCheck9.setSelected(!b);
  }//jTestB_actionPerformed

  //high range span/zero check
  String doTest2()
  {
    // Sets the rate filter first, so the arrival states see packets at the configured rate.
    setSPS(_cfg.getInt("SampleRate",100));

    // Range 0 is the high range (20.0 full scale). A mismatch is corrected without asking, with a
    // resync.
    if(!validateHighRange(0,false))
      correctRange(0,false);

    statusMessage("High range span/zero check started");

    //present test is viable - start reporting
    
    openReport();
    // Identity and reference keys are written at the start so the CSV row carries them even if the
    // test ends early.
    _report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
    _report.setValue("SampleRate",_cfg.getInt("SampleRate",100) + "");
    _report.setValue("NChannels",_nChannels + "");
    _report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
    _report.setValue("HighRangeRef",_lbb.getValue("HighRangeRef","16.875"));
    _report.setValue("LowRangeRef",_lbb.getValue("LowRangeRef","2.048"));

    // The word before this test is kept to choose the settling time: a long startup delay when bit
    // 0x08 was clear, and the short delay otherwise.
    int sbits = _scBits;

    if(_lbbTestRequired)
    {
      // A nonzero return from powerFail is impossible: it returns null after clearing the run and
      // rebooting, and TestWorker stops on null.
      _scBits = 0x0A;  //calibrator on for LBB power check
      _broadcastWorker.now();
      Misc.sleep(2000);

      //if the LBB is plugged in, we should see at least ~.8*LowRangeRef
      //on all channels

      statusMessage("Checking LBB power");
      // Requires every channel to hold above 0.8 of the LBB low-range reference (1.6384 V with the
      // default) within 120 s.
      if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048)*0.8,120))
        return powerFail();
      _lbbTestRequired = false;
    }//if

    //set calibrator to 0 and wait for zero-ish result, initial high range check

    _scBits = 0x08;          //calibrator at zero
    // now() is followed by a 2 s sleep so the new word is sent before the level wait starts.
    _broadcastWorker.now();
    Misc.sleep(2000);

    // The zero level must settle within ±0.5 V on every channel within 120 s.
    if(!waitBelow(.5,120))
    {
      return calFail("* High Span: Never got starting zero level");
    }//if

    //longer settling when the calibrator was not already on
    if((sbits & 8) == 0) 
      settling(_cfg.getInt("StartupDelay",300));
    else settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at start of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();

    //fresh per-channel collections for the arriving raw data

    _collectionSize = _cfg.getInt("ZeroSize",300);
    // Fresh Vectors and the target size must be in place before the state is armed, because
    // arrivals() compares each Vector's size with _collectionSize.
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting zero data at start");
    // Blocks until every channel has ZeroSize packets.
    collecting();
    makeDataSets(_nChannels);   //convert vectors to datasets in this object
    // HighZero gets the mean in volts and HighNoise the dB figure per channel. Both are read back
    // in the checks below.
    meanCheck("HighZero",true,_nChannels);
    noiseCheck("HighNoise");
    
    //set calibrator to plus level and wait for value to rise above 5.0
    _scBits = 0x9A;
    // The edge wait below both confirms the plus level and captures the 70 step samples used for
    // HighSettle.
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Each channel must stay above 5.0 V long enough to skip 30 samples and store 70, all within
    // 120 s.
    if(!waitAboveEdge(5.0,120))
    {
      return calFail("* High Span: Never got plus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect plus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting plus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("HighPlus",true,_nChannels);
    meanCheck("HighPlusRaw",false,_nChannels);
    // droopCheck compares the stored step samples with the plus collection just made, so it must
    // run before makeDataSets is called again.
    droopCheck("HighSettle",_nChannels);

    //set calibrator to minus level and wait for level to drop below -5.0
    _scBits |= 0x04;          //switch calibrator to minus level
    // Setting bit 0x04 on top of the plus word selects the minus level.
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Signed wait: every sample must be at or below -5.0 V.
    if(!waitBelowMinus(-5.0,120))
    {
      return calFail("* High Span: Never got minus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect minus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting minus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("HighMinus",true,_nChannels);
    meanCheck("HighMinusRaw",false,_nChannels);

    //set calibrator to 0 and wait for zero result, final high range check

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    // A second zero collection at the end lets the zero check below catch drift over the run.
    if(!waitBelow(.5,120))
    {
      return calFail("* High Span: Never got ending zero level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at end of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting zero data at end");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("High2Zero",true,_nChannels);
    noiseCheck("High2Noise");

    // The overall result starts as "OK". accumStatus turns it to "FAIL" on the first bad check,
    // and it stays that way.
    String fr = "OK";

    //first - both zero means must be within the zero limit

    for(int i=0;i<_nChannels;i++)
    {
      // The check fails if either the start or the end zero is beyond ZeroLimitCounts in volts:
      // 100 counts at FullScale 20.0 is about 0.000238 V.
      int f = 0;
      double d = _report.getDouble("HighZero"+(i+1),0.);
      if(Math.abs(d) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      d = _report.getDouble("High2Zero"+(i+1),0.);
      if(Math.abs(d) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      fr = accumStatus(fr,f);
      reportStatus("HighZero"+(i+1),f);
    }//for

    //second - zero average vs. average of plus/minus peaks is within symmetry limit
    for(int i=0;i<_nChannels;i++)
      {
        // Offset between the average zero and the midpoint of the plus and minus means, in counts.
        // For example, zeros of 0.0 V, plus 16.9 V and minus -16.85 V give a midpoint of 0.025 V,
        // or 10486 counts at FullScale 20.0.
        double e = _report.getDouble("HighZero"+(i+1),0.) + _report.getDouble("High2Zero"+(i+1),0.);
        e = e/2.;
        e = Math.abs(scaleVoltsToCts(e - (_report.getDouble("HighPlus"+(i+1),0.)
            + _report.getDouble("HighMinus"+(i+1),0.))/2.,i));
        //relative to 2^23 full scale counts, in parts per million
        double perc = (e/(1<<23))*1.E6;
        // Stored as parts per million of 8388608 counts: 50 counts gives about 5.96, which passes
        // the default SymmetryLimit of 6.
        _report.setValue("SymmetryHigh"+(i+1),Misc.places(perc,1));
        int f = perc > _cfg.getDouble("SymmetryLimit",6.0) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("SymmetryHigh"+(i+1),f);
      }//for

    //third - both plus/minus peaks are in range [15V - 18V], and the span
    //(plus peak minus minus peak) is within SpanError percent of reference
    for(int i=0;i<_nChannels;i++)
      {
        // A peak outside 15..18 V in magnitude ends the test at once through calFail. The
        // remaining channels then get no span or noise results.
        double d = _report.getDouble("HighPlus"+(i+1),0.);
        if(Math.abs(d) > 18.0)
          return calFail("* High Span: Abnormally large positive pulse: Call Bob");
        if(Math.abs(d) < 15.0)
          return calFail("* High Span: Abnormally small positive pulse: Call Bob");
        d = _report.getDouble("HighMinus"+(i+1),0.);
        if(Math.abs(d) > 18.0)
          return calFail("* High Span: Abnormally large negative pulse: Call Bob");
        if(Math.abs(d) < 15.0)
          return calFail("* High Span: Abnormally small negative pulse: Call Bob");
        // Half the peak-to-peak must be within SpanError percent of the LBB reference. Plus 16.9
        // and minus -16.85 give 16.875, exactly the default reference, so the error is 0%.
        double sp = _report.getDouble("HighPlus"+(i+1),0.) - _report.getDouble("HighMinus"+(i+1),0.);
        double hrr = _lbb.getDouble("HighRangeRef",16.875);
        int f = Math.abs((sp/2.)-hrr)/hrr*100. > _cfg.getDouble("SpanError",.25) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("HighSpan"+(i+1),f);
      }//for

    //fourth - flag high range noise measurements below the noise limit
    for(int i=0;i<_nChannels;i++)
      {
        double d;
        d = _report.getDouble("HighNoise"+(i+1),0.);
        // A lower dB figure means more noise, so values below HighNoiseLimit fail.
        int f = (d < _cfg.getDouble("HighNoiseLimit",132.0)) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("HighNoise"+(i+1),f);
      }//for

    //fifth -ensure number of samples until settle is < threshold
    for(int i=0;i<_nChannels;i++)
      {
        // A value of -1 means droopCheck cleared the key, and that channel is not judged.
        int s = _report.getInt("HighSettle"+(i+1),-1);
        if(s >= 0)
          {
          // The channel fails when the step-to-plateau count difference reaches HighSettlingCounts
          // (10 by default).
          int f = s >= _cfg.getInt("HighSettlingCounts",10) ? 1 : 0;
            fr = accumStatus(fr,f);
            reportStatus("HighSettle"+(i+1),f);
          }//if
      }//for

    closeReport();

    statusMessage("High range span/zero check completed");

    // Returns "OK" or "FAIL" (or "??"). An early return through calFail or powerFail gives null
    // instead.
    return fr;
  }//doTest2

  //low range span/zero check
  String doTest3()
  {
    setSPS(_cfg.getInt("SampleRate",100));

    // Range 1 is the low range (2.5 full scale). It is corrected the same way as in doTest2.
    if(!validateHighRange(1,false))
      correctRange(1,false);

    statusMessage("Low range span/zero check started");

    //present test is viable - start reporting
    
    openReport();
    _report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
    _report.setValue("SampleRate",_cfg.getInt("SampleRate",100) + "");
    _report.setValue("NChannels",_nChannels + "");
    _report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
    _report.setValue("HighRangeRef",_lbb.getValue("HighRangeRef","16.875"));
    _report.setValue("LowRangeRef",_lbb.getValue("LowRangeRef","2.048"));

    int sbits = _scBits;

    if(_lbbTestRequired)
    {
      _scBits = 0x0A;  //calibrator on for LBB power check
      _broadcastWorker.now();
      Misc.sleep(2000);

      //if the LBB is plugged in, we should see at least ~.8*LowRangeRef
      //on all channels

      statusMessage("Checking LBB power");
      // The same power check as doTest2. Whichever of them runs first in a run does it, because
      // the flag is then cleared.
      if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048)*0.8,120))
        return powerFail();
      _lbbTestRequired = false;
    }//if

    //set calibrator to 0 and wait for zero-ish result at start

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Even on the low range the zero wait uses ±0.5 V.
    if(!waitBelow(.5,120))
    {
      return calFail("* Low Span: Never got starting zero level");
    }//if

    //longer settling when the calibrator was not already on
    if((sbits & 8) == 0) 
      settling(_cfg.getInt("StartupDelay",300));
    else settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at start of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting zero data at start");
    collecting();
    makeDataSets(_nChannels);   //convert vectors to datasets in this object
    meanCheck("LowZero",true,_nChannels);
    noiseCheck("LowNoise");
    
    //set calibrator to plus level and wait for value to rise above 1.5
    _scBits = 0x1A;
    // The plus level here uses the plain waitAbove, so no step samples are captured and this test
    // has no settle check.
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Every channel must hold above 1.5 V within 120 s.
    if(!waitAbove(1.5,120))
    {
      return calFail("* Low Span: Never got plus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect plus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting plus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("LowPlus",true,_nChannels);
    meanCheck("LowPlusRaw",false,_nChannels);

    //set calibrator to minus level and wait for level to drop below -1.5
    _scBits |= 0x04;          //switch calibrator to minus level
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Signed wait: every sample must be at or below -1.5 V.
    if(!waitBelowMinus(-1.5,120))
    {
      return calFail("* Low Span: Never got minus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect minus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting minus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("LowMinus",true,_nChannels);
    meanCheck("LowMinusRaw",false,_nChannels);

    //set calibrator to 0 and wait for zero result, final low range check

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelow(.5,120))
    {
      return calFail("* Low Span: Never got ending zero level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at end of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    statusMessage("Collecting zero data at end");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("Low2Zero",true,_nChannels);
    noiseCheck("Low2Noise");

    String fr = "OK";

    //first - both zero means must be within the zero limit

    for(int i=0;i<_nChannels;i++)
    {
      int f = 0;
      double d = _report.getDouble("LowZero"+(i+1),0.);
      if(Math.abs(d) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      d = _report.getDouble("Low2Zero"+(i+1),0.);
      if(Math.abs(d) > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      fr = accumStatus(fr,f);
      reportStatus("LowZero"+(i+1),f);
    }//for

    //second - zero average vs. average of plus/minus peaks is within symmetry limit

    for(int i=0;i<_nChannels;i++)
    {
      double e = _report.getDouble("LowZero"+(i+1),0.) + _report.getDouble("Low2Zero"+(i+1),0.);
      e = e/2.;
      e = Math.abs(scaleVoltsToCts(e - (_report.getDouble("LowPlus"+(i+1),0.)
            + _report.getDouble("LowMinus"+(i+1),0.))/2.,i));
      //relative to 2^23 full scale counts, in parts per million
      double perc = (e/(1<<23))*1.E6;
      _report.setValue("SymmetryLow"+(i+1),Misc.places(perc,1));
      int f = perc > _cfg.getDouble("SymmetryLimit",6.0) ? 1 : 0;
      fr = accumStatus(fr,f);
      reportStatus("SymmetryLow"+(i+1),f);
    }//for

    //third - both plus/minus peaks are in range [1.875V - 2.25V], and the span
    //(plus peak minus minus peak) is within SpanError percent of reference
    for(int i=0;i<_nChannels;i++)
    {
        double d = _report.getDouble("LowPlus"+(i+1),0.);
        // Low-range peaks must lie between 1.875 and 2.25 V in magnitude.
        if(Math.abs(d) > 2.25)
          return calFail("* Low Span: Abnormally large positive pulse: Call Bob");
        if(Math.abs(d) < 1.875)
          return calFail("* Low Span: Abnormally small positive pulse: Call Bob");
        d = _report.getDouble("LowMinus"+(i+1),0.);
        if(Math.abs(d) > 2.25)
          return calFail("* Low Span: Abnormally large negative pulse: Call Bob");
        if(Math.abs(d) < 1.875)
          return calFail("* Low Span: Abnormally small negative pulse: Call Bob");
        double sp = _report.getDouble("LowPlus"+(i+1),0.) - _report.getDouble("LowMinus"+(i+1),0.);
        // The span is compared with LowRangeRef, so plus 2.05 and minus -2.046 give 2.048, exactly
        // the default reference.
        double hrr = _lbb.getDouble("LowRangeRef",2.048);
        int f = Math.abs((sp/2.)-hrr)/hrr*100. > _cfg.getDouble("SpanError",.25) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("LowSpan"+(i+1),f);
    }//for

    //fourth - flag low range noise measurements below the noise limit
    for(int i=0;i<_nChannels;i++)
    {
        double d;
        d = _report.getDouble("LowNoise"+(i+1),0.);
        // The low range uses its own noise limit, LowNoiseLimit, 131 by default.
        int f = (d < _cfg.getDouble("LowNoiseLimit",131.0)) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("LowNoise"+(i+1),f);
    }//for

    closeReport();

    statusMessage("Low range span/zero check completed");

    return fr;
  }//doTest3

  // Support routines
  // Handle a failure of LBB power
  String powerFail() {
    // Abort any provisional tests
    ConfigFile transientConfig = SMARTSModule.getTransientConfig();
    // Called when the LBB power check fails. It clears the run's transient keys so a restart won't
    // resume, shows the error, reboots, and returns null so TestWorker stops.
    transientConfig.setValue("TestsActive", "false");

    transientConfig.setValue("DoTests", null);
    transientConfig.setValue("DontTests", null);
    transientConfig.setValue("TestName", null);
    transientConfig.setValue("TestTime", null);
    
    // Report the problem
    GUI.error("LBB power not detected. All tests aborted");

    // Shut the Q330 down
    rebootTheQ330();
    
    // Terminate the test
    return null;
  }
    
  // Handle a failure during calibration condition
  String calFail(String reason) {
    // Report the problem
    GUI.error(reason);

    // Terminate the test
    return null;
  }
  
  // Public routines for testing other than serial number
  // Test number 4. DAC Span, DAC Zero
  // Returns description of the current status
  String doTest4() {
    // Prepare digitizer for channel detection
    setSPS(_cfg.getInt("SampleRate", 100));
    
    // Reset the global map to the full range
    if (!validateHighRange(0, false)) {
      // Correct the range to test our channels
      correctRange(0, false);
    }
    
    // Confirm that test started
    statusMessage("DAC span/zero check started");

    // The DAC test, like the others, reopens the unit report and adds its keys to it.
    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    _report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
    _report.setValue("NChannels", "" + _nChannels);
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));
    
    // Local values with tolerances
    double high = _lbb.getDouble("HighRangeRef", 16.875);
    // zeroLimit is the ratio of the two references times 2: 16.875 / 2.048 * 2 is about 16.479. It
    // is passed to meanCheckOfOne as the divisor of the stored voltage.
    double low = _lbb.getDouble("LowRangeRef", 2.048);
    double zeroLimit = high / low * 2.0;

    if (_lbbTestRequired) {
      // Turn on the Calibration board power, and several possible paths
      _scBits = 10;
      _broadcastWorker.now();
      
      // Give time for power to stabilize
      Misc.sleep(2000);
      
      // Confirm calibration board power applied
      statusMessage("Checking LBB power");
      // The same power check as the span tests, using the low reference read above.
      if (!waitAbove(low * .8, 120)) {
        return powerFail();
      }
      
      // Avoid doing again until power turned off
      _lbbTestRequired = false;
    }
      
    // Turn on one of the targets inside the LBB
    _scBits = 138;
    // After the word is changed, now() and a 2 s sleep make sure it is sent before the calibration
    // request.
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Compute the required maximum duration of the cal operation
    int totalSeconds = ((_cfg.getInt("DACSettle", 10) +
                         _cfg.getInt("DACSample", 20) + 59) / 60) * 60;
    
    // Start the zero calibration
    Parameters p = new Parameters();
    // The duration is settle plus sample time rounded up to whole minutes: 10 + 20 = 30 s gives
    // (30 + 59) / 60 * 60 = 60. Argv2 and Argv4 carry that value, and Argv3 the current switch
    // word.
    p.setValue("Argc", "6");
    p.setValue("Argv0", "SNSCAL");
    p.setValue("Argv1", "3");
    p.setValue("Argv2", "" + totalSeconds);
    p.setValue("Argv3", "" + _scBits);
    p.setValue("Argv4", "" + totalSeconds);
    p.setValue("Argv5", "2");
    SMARTSModule.broadcast(p);

    // Wait for the start and end of the operation
    statusMessage("Waiting CAL1 signal above 5.0V");
    // A signal that never rises above 5.0 V within 180 s reboots the unit before the test fails.
    if (!waitAbove(5.0, 180)) {
      rebootTheQ330();
      // Report the problem
      return calFail("* DAC Span: Never got starting signal level");
    }
    
    statusMessage("Waiting CAL1 start");
    // The drop below 0.5 V within 300 s marks the start of the calibration.
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration never seen to start");
    }
    
    // Make sure that the settle interval elapsed
    settling(_cfg.getInt("DACSettle", 10));
     
    // Start collection
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start first collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    // Only channel 1 is evaluated afterwards, but every channel must fill its collection before
    // collecting() returns.
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACPlusZero", zeroLimit, true);
    
    // Each phase stores a scaled value and a plain-volts value of channel 1's mean.
    meanCheckOfOne("DACPlusZeroRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL1 step start");
    // The step is detected by every channel holding above 10.0 V.
    if (!waitAbove(10.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Give settle time here
    settling(_cfg.getInt("DACSettle", 10));
    
    // Make sure the collections are initialized
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start second collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    
    // Start the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACPlus", zeroLimit, true);

    meanCheckOfOne("DACPlusRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL1 step end");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Wait for the step of the next phase
    statusMessage("Waiting CAL1 end");
    // A return above 5.0 V marks the end of the first calibration.
    if (!waitAbove(5.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration not terminated");
    }
  
    // Start negative offset operation
    statusMessage("Start negative Cal");
    // The negative half uses its own switch word and a different Argv1 in the request, and is
    // otherwise the same.
    _scBits = 131;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
      
    // Start the zero calibration
    Parameters p2 = new Parameters();
    p2.setValue("Argc", "6");
    p2.setValue("Argv0", "SNSCAL");
    p2.setValue("Argv1", "67");
    p2.setValue("Argv2", "" + totalSeconds);
    p2.setValue("Argv3", "" + _scBits);
    p2.setValue("Argv4", "" + totalSeconds);
    p2.setValue("Argv5", "2");
    SMARTSModule.broadcast(p2);

    // Wait for the start and end of the operation
    statusMessage("Waiting CAL2 signal above 5.0V");
    if (!waitAbove(5.0, 180)) {
      rebootTheQ330();
      // Report the problem
      return calFail("* DAC Span: Never got starting signal level");
    }
    
    statusMessage("Waiting CAL2 start");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration never seen to start");
    }
    
    // Make sure that the settle interval elapsed
    settling(_cfg.getInt("DACSettle", 10));
     
    // Start collection
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start third collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACMinusZero", zeroLimit, true);
    
    meanCheckOfOne("DACMinusZeroRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL2 step start");
    if (!waitAbove(10.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Give settle time here
    settling(_cfg.getInt("DACSettle", 10));
    
    // Make sure the collections are initialized
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start fourth collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_DATA;
    
    // Start the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACMinus", zeroLimit, true);

    meanCheckOfOne("DACMinusRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL2 step end");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Wait for the step of the next phase
    statusMessage("Waiting CAL2 end");
    if (!waitAbove(5.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration not terminated");
    }
  
    // Turn off cal again
    _scBits = 0x08;
    _broadcastWorker.now();
    
    // Add to report
    // Raw average result items are in report already
    // Evaluate and add other keys
    String status = "OK";
    int stat = 0;
    double result = 0.;
    
    // First, zero: I = same plus to minus. Should be close to zero within 5%
    result = _report.getDouble("DACPlusZero", 0.) / 1.25 * 100.0;
    if (result > _cfg.getDouble("DACZeroLimit", 5.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACZero", stat);
    
    // Second, symmetry: I = abs((same - (plus+minus)/2))
    result = Math.abs((_report.getDouble("DACPlusZero", 0.) - 
                         (_report.getDouble("DACPlus", 0.) +
                          _report.getDouble("DACMinus", 0.)) / 2.)) / 1.25 * 1000000.0;
    // Stored in parts per million of 1.25: a 0.0001 offset from the midpoint gives 80, which is
    // under the default DACSymmetryLimit of 100.
    _report.setValue("DACSymmetry", Misc.places(result, 1));
    if (result > _cfg.getDouble("DACSymmetryLimit", 100.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACSymmetry", stat);
    
    // Third, computed span
    result = (_report.getDouble("DACPlus", 0.) - _report.getDouble("DACMinus", 0.));

    // Half the plus-minus difference must be within DACSpanLimit percent of 1.25: plus 1.30 and
    // minus -1.30 give 1.30, a 4% error, which passes the default of 5.
    if (Math.abs(result / 2. - 1.25) / 1.25 * 100.0 > _cfg.getDouble("DACSpanLimit", 5.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACSpan", stat);
    
    closeReport();
    
    // Confirm that test completed
    statusMessage("DAC span/zero check completed");
  
    return status;
  }
  
  // Test number 5. Temperature and ESN
  // Returns description of the current status
  String doTest5() {
    // Confirm that test started
    statusMessage("Temperature and ESN check started");

    // The temperature and ESN test needs no rate or range setup and only reads values from runtime
    // parameters.
    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));
    
    // Wait to make sure temperatures are reported
    statusMessage("Waiting temperature reports");
    
    boolean gotTemp = false;
    String s1 = null;
    String s2 = null;
    // Allows up to 15 minutes for both temperatures to appear, polling once a second after one
    // fixed-values request.
    long limit = System.currentTimeMillis() + 15 * 60 * 1000;
    
    // Inquire on temperature
    Parameters p = new Parameters();
    p.setValue("Argc", "1");
    p.setValue("Argv0", "q330rqfixed");
    SMARTSModule.broadcast(p);
    
    while (true) {
      s1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
      s2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));
      
      // Have values?
      if (s1 != null && s2 != null) {
        gotTemp = true;
        break;
      }
      
      // Check time-out
      if (System.currentTimeMillis() > limit) {
        break;
      }
      
      Misc.sleep(1000);
    }
    
    // A missing value is replaced by "Can't read". In repeat mode TestWorker stops on that text.
    if (!gotTemp) {
      // Error message
      if (s1 == null) {
        s1 = "Can't read";
      }
      
      if (s2 == null) {
        s2 = "Can't read";
      }
    }
    
    // Wait to make sure ESN's are reported
    statusMessage("Waiting ESN reports");
    
    boolean gotSerial = false;
    String s3 = null;
    String s4 = null;
    // The serial-number wait gets its own 15-minute limit and its own request.
    limit = System.currentTimeMillis() + 15 * 60 * 1000;
    
    // Inquire on ESNs
    Parameters p2 = new Parameters();
    p2.setValue("Argc", "1");
    p2.setValue("Argv0", "q330rqfixed");
    SMARTSModule.broadcast(p2);
    
    while (true) {
      s3 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
      s4 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1"));
      
      // Have values?
      if (s3 != null && s4 != null) {
        gotSerial = true;
        break;
      }
      
      // Check time-out
      if (System.currentTimeMillis() > limit) {
        break;
      }
      
      Misc.sleep(1000);
    }
    
    if (!gotSerial) {
      // Error message
      if (s3 == null) {
        s3 = "Can't read";
      }
      
      if (s4 == null) {
        s4 = "Can't read";
      }
    }
    
    // Format the result message
    String result = "\r\n";
    // The returned text lists all four values and is written after the test name in the results
    // file. The same values go into the report keys.
    result += "  Temperature A: ";
    result += s1;
    result += "\r\n";
    _report.setValue("TemperatureA", s1);
    
    result += "  Temperature B: ";
    result += s2;
    result += "\r\n";
    _report.setValue("TemperatureB", s2);
    
    result += "  LBB ESN A: ";
    result += s3;
    result += "\r\n";
    _report.setValue("LBBESNA", s3);
    
    result += "  LBB ESN B: ";
    result += s4;
    result += "\r\n";
    _report.setValue("LBBESNB", s4);

    closeReport();
    
    // Confirm that test completed
    statusMessage("Temperature and ESN check completed");
    
    return result;
  }
  
  // Test number 6. MPOS Test
  // Returns description of the current status
  String doTest6() {
    // Prepare digitizer for channel detection
    setSPS(_cfg.getInt("SampleRate", 100));
    
    // Reset the global map to the full range
    if (!validateHighRange(0, false)) {
      // Correct the range to test our channels
      correctRange(0, false);
    }
    
    // Confirm that test started
    statusMessage("MPOS check started");

    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    _report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
    _report.setValue("NChannels", "" + _nChannels);
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

    // Compute settle time, starting with 5 more settle on the Q330
    int settleTime = _cfg.getInt("MPOSSettle", 15) + 5;
    // The settle time adds 5 s to MPOSSettle. The sample time is used as the packet target for
    // each MPOS collection.
    int sampleTime = _cfg.getInt("MPOSSample", 60);
    
    // Compute the required maximum duration of the cal operation
    int totalSeconds = ((settleTime + sampleTime + 59) / 60) * 60;
    
    // The same one-time LBB power check as the other tests.
    if (_lbbTestRequired) {
      // Turn on the Calibration board power, and several possible paths
      _scBits = 10;
      _broadcastWorker.now();
      
      // Give time for power to stabilize
      Misc.sleep(2000);
      
      // Confirm calibration board power applied
      statusMessage("Checking LBB power");
      if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * .8, 120)) {
        return powerFail();
      }
      
      // Avoid doing again until power turned off
      _lbbTestRequired = false;
    }
      
    // Turn on one of the targets inside the LBB
    _scBits = 138;
    // Uses the same switch word as the DAC test for the first, open-input collection.
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Start collection
    for (int i = 0; i < 6; ++i) {
      // MPOS data fills all six slots, whatever _nChannels is.
      _collections[i] = new Vector();
    }

    // Start first collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    // In this state arrivals() takes packets at any rate and files them by their "vmN" channel Id.
    _arrivalState = ARRIVAL_GATHER_MPOS;
    
    statusMessage("Collecting MPOS open");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSOpen", false, 6);
    
    // Turn on feeding the MPOS
    _scBits |= 0x20;
    // Setting bit 0x20 (the B2 button) on top of the current word gives the grounded collection.
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start second collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_MPOS;
    
    statusMessage("Collecting MPOS grounded");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSGnd", false, 6);
    
    // Use 5V plus range
    _scBits = 0xFA;
    // The plus collection uses a new word, and the minus collection adds 0x04 to it.
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start third collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_MPOS;
    
    statusMessage("Collecting MPOS plus");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSPlus", false, 6);
    
    // Use 5V minus
    _scBits |= 0x04;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start fourth collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = ARRIVAL_GATHER_MPOS;
    
    statusMessage("Collecting MPOS minus");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSMinus", false, 6);

    // Turn off cal again
    _scBits = 0x08;
    // Calibration goes back to the 0x08 word before the raw means are judged.
    _broadcastWorker.now();
    
    // Add to report
    // Raw average result items are in report already
    // Evaluate and add other keys
    String status = "OK";
    int stat = 0;
    double result = 0.;
    
    // First, GND: I = same to zero. Should be close to zero within 2% of par
    for (int i = 0; i < 6; ++i) {
      // The grounded reading must be within MPOSZeroLimit of zero in raw units.
      result = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.));
      
      // check against raw limit
      if (result > _cfg.getDouble("MPOSZeroLimit", 2.)) {
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSGnd" + (i + 1), stat);
    }
    
    // Second, MPOS OPEN should be within range of the MPOS internal reference
    for (int i = 0; i < 6; ++i) {
      // The open reading must be within the same limit of 18.
      result = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.) - 18.);
      
      // check against raw limit
      if (result > _cfg.getDouble("MPOSZeroLimit", 2.)) {
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSOpen" + (i + 1), stat);
    }
    
    // Third, MPOS Span
    for (int i = 0; i < 6; ++i) {
      // Half the plus-minus difference must be within MPOSSpanLimit of 84: plus 90 and minus -78
      // give exactly 84.
      result = (_report.getDouble("MPOSPlus" + (i + 1), 0.) - _report.getDouble("MPOSMinus" + (i + 1), 0.)) / 2.;
      
      // check against raw limit
      if (Math.abs(result - 84.) > _cfg.getDouble("MPOSSpanLimit", 10.)) {
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSSpan" + (i + 1), stat);
    }
    
    closeReport();
    
    // Confirm that test completed
    statusMessage("MPOS check completed");
  
    return status;
  }
  
  // Return the current status, already set with new status, new stat
  String accumStatus(String s, int newStat) {
    // Only an "OK" status can change: 0 keeps it, 1 makes it "FAIL", and any other code makes it
    // "??". After that it stays fixed, so the first failure decides the result.
    if (s.equalsIgnoreCase("OK")) {
      switch (newStat) {
      case 0:
        break;
        
      case 1:
        s = "FAIL";
        break;
        
      default:
        s = "??";
        break;
      }
    }
    
    return s;
  }

   /**
    * Adds the test id to DoTests when the box is checked and to DontTests when it isn't, building
    * the lists that TestWorker and accumNotRun read.
    */
   void setTestState(String testNum, JCheckBox cb)
   {
      ConfigFile cf = SMARTSModule.getTransientConfig();
      if(cb.isSelected())
      {
         cf.setValue("DoTests", cf.getValue("DoTests", "") + testNum);
      }
      else
      {
         cf.setValue("DontTests", cf.getValue("DontTests", "") + testNum);
      }
   }

   String doTest9()
   {
      // The filter test runs at 1000 samples per second, so setSPS waits 30 s whenever the
      // previous test used another rate.
      setSPS(1000);

      if(!validateHighRange(0, false))
      {
         correctRange(0, false);
      }

      statusMessage("CAL filter check started");

      String status = "OK";
      openReport();

      _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
      // The recorded rate is the filter value set just above, not the configured SampleRate.
      _report.setValue("SampleRate", _expectedSPS + "");
      _report.setValue("NChannels", _nChannels + "");
      _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));

      // give asynchronous calibration state change requests a head start
      if(_lbbTestRequired)
      {
         _scBits = 10;
         _broadcastWorker.now();
         // wait two seconds in case of laggards
         Misc.sleep(2000);
         statusMessage("Checking LBB power");

         // This test puts the power check the other way round, but the outcome is the same as in
         // the other tests.
         if(waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120))
         {
            _lbbTestRequired = false;
         }
         else  // fail
         {
            return powerFail();
         }
      }

      // request cal filter calibration
      _scBits = 138;
      // Same word as the DAC test before the calibration request.
      _broadcastWorker.now();

      // wait two seconds in case of laggards
      Misc.sleep(2000);

      // request a manual calibration
      Parameters p = new Parameters();
      // The request takes the usual six arguments with a fixed 10 s duration.
      p.setValue("Argc", "6");
      p.setValue("Argv0", "SNSCAL");
      p.setValue("Argv1", "3");
      p.setValue("Argv2", "10");
      p.setValue("Argv3", "" + _scBits);
      p.setValue("Argv4", "0");
      p.setValue("Argv5", "3");
      SMARTSModule.broadcast(p);

      statusMessage("Waiting CAL signal above 5.0V");
      if(!waitAbove(5.0, 180))
      {
         rebootTheQ330();
         return calFail("* CAL Filter: Never got starting signal level");
      }
      statusMessage("Waiting CAL start");
      if(!waitBelow(0.5, 300))
      {
         return calFail("* CAL Filter: Calibration never seen to start");
      }
      statusMessage("Waiting CAL step start");
      // getStep is what fills _ping and _pong with each channel's packet before the 5.0 V crossing
      // and the crossing packet.
      if(!getStep(5.0, 300))
      {
         return calFail("* CAL Filter: Calibration step never happened");
      }
      statusMessage("Waiting CAL step end");
      if(!waitBelow(0.5, 300))
      {
         return calFail("* CAL Filter: Calibration step never happened");
      }
      statusMessage("Waiting CAL end");
      if(!waitAbove(5.0, 300))
      {
         return calFail("* CAL Filter: Calibration not terminated");
      }


      // Clears every switch bit, unlike the other tests, which end on 0x08.
      _scBits = 0;
      _broadcastWorker.now();

      double []zl = new double[_nChannels]; // initial zero-level
      double []hl = new double[_nChannels]; // final level
      int []   ml = new int[_nChannels]; // mid-level

      double dv = 0.;
      int rcr = 1;

      // The first pass derives each channel's zero, final and mid levels from the captured pair.
      // The second pass locates the mid level in the step packet and judges the slopes.
      for(int ic = 0; ic < _nChannels; ic++)
      {
         kmi.smarts.lib.SMARTSData csd;
         kmi.smarts.lib.SMARTSData fsd;

         csd = _ping[ic];
         fsd = _pong[ic];
         int[] cs = csd.getSamples();
         int[] fs = fsd.getSamples();

         // Both packets need at least 800 samples, because the level averages read the first 500
         // samples of one and samples from index 500 on in the other.
         if(csd.getNSamples() < 800 || fsd.getNSamples() < 800)
         {
            return calFail("* CAL Filter:\n\nC" + (ic + 1) + ": Not enough samples " +
                           csd.getNSamples() + ":" + fsd.getNSamples());
         }

         // zero level from the first 500 samples before the step
         double zLevel = 0.;
         // The zero level is the mean of the first 500 samples of the packet before the step.
         for(int scount = 0; scount < 500; scount++)
         {
            zLevel += cs[scount];
         }
         zLevel /= 500.;
         _report.setValue("DacFilterZeroLevel" + (ic + 1), Misc.places(zLevel, 1));

         // final level from the samples after the first 500 of the step
         double fLevel = 0.;
         int fCount = 0;
         // The final level is the mean of the step packet from sample 500 to the end, so with 1000
         // samples it averages 500.
         for(int scount = 500; scount < fsd.getNSamples(); scount++)
         {
            fLevel += fs[scount];
            fCount++;
         }
         fLevel /= (double)fCount;
         _report.setValue("DacFilterHighLevel" + (ic + 1), Misc.places(fLevel, 1));

         zl[ic] = zLevel;
         hl[ic] = fLevel;

         // The mid level is the midpoint of zero and final, truncated to whole counts for the
         // ratio math.
         double midLevel = (zLevel + fLevel) / 2;
         _report.setValue("DacFilterMidPoint" + (ic + 1), "" + (int)midLevel);
         ml[ic] = (int)midLevel;
      }

      for(int ic = 0; ic < _nChannels; ic++)
      {
         // Scale the step height (final level minus zero level) from
         // counts of the 24 bit range to a per unit factor.
         dv = (hl[ic] - zl[ic]) * 20.0 / 8388608.0 / 10.302197802197803;

         // these are range offsets relative to zero
         double vl1 =  1.0951327744e6  * dv;
         double vl2 =  1.323302912e6 * dv;
         double vl3 =  1.9851640831999998e6 * dv;
         double vl4 =  2.3429382144e6 * dv;
         double vl5 =  2.9406265344000002e6 * dv;
         double vl6 =  3.37641472e6 * dv;

         kmi.smarts.lib.SMARTSData csd;
         kmi.smarts.lib.SMARTSData fsd;
         csd = _ping[ic];
         fsd = _pong[ic];
         int[] cs = csd.getSamples();
         int[] fs = fsd.getSamples();

         boolean triedBelow = false;
         boolean triedAbove = false;

         boolean mlOk = false;
         // the mid level must lie between samples 4 and 5 of the step
         int rs = fs[4];   // just before switch
         int rf = fs[5];   // just after switch
         // Fraction of the way from rs to rf: rs = 100, rf = 300 and mid level 150 give 0.25. A
         // value in [0, 1) means the pair brackets the mid level.
         double ratio = ((double)(ml[ic] - rs)) / (rf - rs);
         // Both conditions are needed: the mid level must lie in the vl3..vl4 window above zero
         // and between samples 4 and 5.
         if((ml[ic] > (zl[ic] + vl3) && ml[ic] < (zl[ic] + vl4)) && ratio >= 0. && ratio < 1.)
         {
            mlOk = true;
            _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
         }

         if(!mlOk)
         {
            // A ratio in (-1, 0) moves to samples 3 and 4.
            if(ratio > -1. && ratio < 0. )  // then must be one index before
            {
               rs = fs[3];
               rf = fs[4];
               ratio = ((double)(ml[ic] - rs)) / (rf - rs);
               triedBelow = true;
               if(ratio >= 0. && ratio < 1.)
               {
                  mlOk = true;
                  _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
               }
            }
            // A ratio in [1, 2) moves to samples 5 and 6. This reads the ratio after any change by
            // the block above.
            if(ratio >= 1. && ratio < 2.)  // then must be one index after
            {
               rs = fs[5];
               rf = fs[6];
               ratio = ((double)(ml[ic] - rs)) / (rf - rs);
               triedAbove = true;
               if(ratio >= 0. && ratio < 1.)
               {
                  mlOk = true;
                  _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
               }
            }
         }

         if(!mlOk)
         {
            // Even when no pair bracketed the mid level, the last ratio is recorded, and the mid
            // check below fails.
            _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
         }

         // A mid level that is not bracketed fails DacFilterMidCheck for this channel.
         rcr = mlOk ? 0 : 1;
         status = accumStatus(status, rcr);
         reportStatus("DacFilterMidCheck" + (ic + 1), rcr);

         // find the samples surrounding the switch
         int pFive = 0;
         // The outer samples are the ones just beyond each end of the bracketing pair: 2 and 5 for
         // pair 3-4, 4 and 7 for pair 5-6, and 3 and 6 for the default pair 4-5.
         int pMinusFive = 0;
         if(triedBelow)
         {
            pFive = fs[2];
            pMinusFive = fs[5];
         }
         else if(triedAbove)
         {
            pFive = fs[4];
            pMinusFive = fs[7];
         }
         else
         {
            pFive = fs[3];
            pMinusFive = fs[6];
         }

         // l1 steps from rf toward the next sample by the same fraction, and r1 steps from the
         // earlier outer sample toward rs. Both steps are truncated to whole counts.
         double l1 = rf + (int)((pMinusFive - rf) * ratio);
         double r1 = pFive + (int)((rs - pFive) * ratio);


         // Slope A passes when l1 minus the mid level lies strictly between vl5 and vl6 less the
         // mid level's height above zero.
         double leftVolt = vl5 - (ml[ic] - zl[ic]);
         double rightVolt = vl6 - (ml[ic] - zl[ic]);
         double vd = l1 - ml[ic];

         _report.setValue("DacFilterHiSlopeA" + (ic + 1), Misc.places(rightVolt, 6));
         _report.setValue("DacFilterLoSlopeA" + (ic + 1), Misc.places(leftVolt, 6));
         _report.setValue("DacFilterSlopeA" + (ic + 1), Misc.places(vd, 6));

         rcr = 1;
         if(vd > leftVolt && vd < rightVolt)
         {
            rcr = 0;
         }

         status = accumStatus(status, rcr);
         reportStatus("DacFilterSlopeA" + (ic + 1), rcr);

         // Slope B passes when the mid level minus r1 lies strictly inside the vl2..vl1 band,
         // measured down from the mid level's height above zero.
         leftVolt = ml[ic] - zl[ic] - vl2;
         rightVolt = ml[ic] - zl[ic] - vl1;
         vd = ml[ic] - r1;


         _report.setValue("DacFilterHiSlopeB" + (ic + 1), Misc.places(rightVolt, 6));
         _report.setValue("DacFilterLoSlopeB" + (ic + 1), Misc.places(leftVolt, 6));
         _report.setValue("DacFilterSlopeB" + (ic + 1), Misc.places(vd, 6));

         rcr = 1;
         if(vd > leftVolt && vd < rightVolt)
         {
            rcr = 0;
         }
         status = accumStatus(status, rcr);
         reportStatus("DacFilterSlopeB" + (ic + 1), rcr);

         // Prints the last 60 samples before the step at negative offsets and the first 60 of the
         // step packet, as "C<ch>,<offset>,<counts>" lines.
         for(int iDumpSample = csd.getNSamples() - 60; iDumpSample < csd.getNSamples(); iDumpSample++)
         {
            System.out.println("C" + (ic + 1) + "," + (iDumpSample - csd.getNSamples()) + "," + cs[iDumpSample]);
         }
         for(int iDumpSample = 0; iDumpSample < 60; iDumpSample++)
         {
            System.out.println("C" + (ic + 1) + "," + (iDumpSample) + "," + fs[iDumpSample]);
         }
      }

      closeReport();
      statusMessage("Cal filter completed");

      return status;
   }

   /**
    * Starts a run after checking data flow, the LBB entry and the unit serial in that order. It
    * resets the transient run keys, records which tests are selected or skipped, and launches a
    * new TestWorker.
    */
   void jtest7_actionPerformed(ActionEvent e)
   {
      if(!validateDataFlow())
      {
         return;
      }

      if(!askLBB(true))
      {
         return;
      }

      if(!askSN())
      {
         return;
      }

      // test if anything is selected
      boolean noTests = true;
      // The repeat box alone doesn't count as a selection.
      if(jCheck2.isSelected() ||
         jCheck3.isSelected() ||
         jCheck4.isSelected() ||
         jCheck5.isSelected() ||
         (jCheck6.isSelected()) ||
         (jCheck9.isSelected()))
      {
         noTests = false;
      }

      if(noTests)
      {
         GUI.error("No tests selected!");
         return;
      }

      // The old lists are cleared first because setTestState appends to them.
      SMARTSModule.getTransientConfig().setValue("TestsActive", "true");
      SMARTSModule.getTransientConfig().setValue("DoTests", null);
      SMARTSModule.getTransientConfig().setValue("DontTests", null);
      SMARTSModule.getTransientConfig().setValue("TestName", null);
      SMARTSModule.getTransientConfig().setValue("TestTime", null);

      setTestState("2", jCheck2);
      setTestState("3", jCheck3);
      setTestState("4", jCheck4);
      setTestState("6", jCheck6);
      setTestState("9", jCheck9);
      setTestState("5", jCheck5);

      // A null name makes the first result create a new results file, and the LBB power check runs
      // again.
      _testName = null;
      _lbbTestRequired = true;

      _testWorker = new TestWorker(this);
      _testWorker.start();
   }

   /**
    * Switches between ranges after checking data flow and the unit serial. If the high range is
    * confirmed it goes to low, if the low range is confirmed it goes to high, and otherwise the
    * user picks one.
    */
   void jtest8_actionPerformed(ActionEvent e)
   {
      if(!validateDataFlow())
      {
         return;
      }

      if(!askSN())
      {
         return;
      }

      // Runs on its own thread, because correctRange sleeps and waits for a resync.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            statusMessage("Switch ranges");
            int sathre = 0;
            int satlre = 0;

            if(validateHighRange(0, false))
            {
              sathre = 1;
            }
            if(validateHighRange(1, false))
            {
              satlre = 1;
            }

            if(sathre != 0)
            {
               // With ask true, correctRange asks for confirmation before changing anything.
               correctRange(1, true);
            }
            else if(satlre != 0)
            {
               correctRange(0, true);
            }
            else
            {
               String choice = GUI.getChoice("Select range", "Range", new String[] { "High", "Low" }, "High");

               if(choice != null)
               {
                  if(choice.equalsIgnoreCase("High"))
                  {
                     correctRange(0, true);
                  }
                  if(choice.equalsIgnoreCase("Low"))
                  {
                     correctRange(1, true);
                  }
               }
            }
         }
      }).start();
   }

	/**
	 * Every 2 s it wakes the broadcaster, tracks arrival counts and data time for the activity
	 * display, announces publishing on the first arrival, tries to match the reported sensor
	 * serial to an LBB database entry, and keeps the Abort and All buttons in step with
	 * TestsActive.
	 */
	static class StatusUpdateWorker extends Thread {
		boolean _paused;
		long _timeOfLastSystemActivity;
		long _lastNArrivals;
		long _lastDataTime;
		
		String pvalue;
		String fvalue;
		StringBuffer lvalue;
		
		private final Q330TestGUI owner;

		StatusUpdateWorker(Q330TestGUI qtg) {
			owner = qtg;
			_paused = false;
			// A value of -1 means no arrival has been seen yet, and the red timeout is never
			// applied before the first one.
			_timeOfLastSystemActivity = -1;
			_lastNArrivals = 0;
			_lastDataTime = 0;
		}
		public void run() {
			// The same parameters object is read on every pass, so new values show up without
			// another fetch.
			Parameters p = RuntimeParams.getParams();
			
			try {
				while (true) {
					if (isInterrupted()) {
						break;
					}
					if (!_paused) {
						// Have the broadcast worker refresh the status right away
						owner._broadcastWorker.now();
						owner._lastStatusUpdateTime = System.currentTimeMillis();

						long narrivals = p.getLong("DataIntegrator.NArrivals", 0);
						if (narrivals != _lastNArrivals) {
							// The first change away from zero broadcasts PreEvent/Published, which
							// broadcasts() uses to enable the test controls, and refreshes the
							// title.
							if (_lastNArrivals == 0) {
								Parameters prm = new Parameters();
								prm.setValue("Argc", "2");
								prm.setValue("Argv0", "PreEvent");
								prm.setValue("Argv1", "Published");
								SMARTSModule.broadcast(prm);
								owner.displayTitle();
							}
							
							_lastNArrivals = narrivals;
							// Activity time is taken from this pass's update time, so red means
							// more than 30000 ms of passes without the count changing.
							_timeOfLastSystemActivity = owner._lastStatusUpdateTime;
							owner.systemActivity.setBackground(Color.green);
							owner.activityColor = Color.green;
						}
						
						else if (_timeOfLastSystemActivity > 0
								&& owner._lastStatusUpdateTime > _timeOfLastSystemActivity + 30000
								&& owner.activityColor != Color.red) {
							// The color check makes the red repaint happen only once per outage.
							owner.systemActivity.setBackground(Color.red);
							owner.activityColor = Color.red;
						}

						// Check for a change in the time of the latest data processed
						boolean changed = false;
						long ltime = p.getLong("DataIntegrator.NewestNomTQueued", 0);
						if (ltime != _lastDataTime) {
							_lastDataTime = ltime;
							changed = true;
						}
						if (changed) {
							// A newest time of 0 is shown as "None".
							if (_lastDataTime == 0) {
								owner.lastDataTime.setText(Language.translate("None"));
							} else {
								GMTCalendar gCal = new GMTCalendar(_lastDataTime);
								owner.lastDataTime.setText(gCal.toShortString());
							}
							owner.statusPane.revalidate();
						}
					}

					// Check to see if we need to read in our LBB database info
					if (_icfg.getValue("LBBSN") == null) {
						// LBB not known to us.
						String lb = RuntimeParams.getParams().getValue(
								ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
						// When the sensor serial is known, the database is searched for an entry
						// whose SensorAULAN equals it, ignoring case, and the first match is
						// loaded.
						if (lb != null) {
							// We have it from somewhere, look in the database
							String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
							File fDir = new File(dbDir);
							// A missing directory gives an empty search instead of a null array.
							File[] files = fDir.listFiles();
							if (files == null) {
								files = new File[0];
							}
							for (int i=0; i<files.length; i++) {
								String fname = files[i].getName();
								if (!fname.toUpperCase().startsWith("LBB_")) continue;
								if (!fname.toUpperCase().endsWith(".CFG")) continue;
								ConfigFile lbbCfg = new ConfigFile(dbDir+fname);
								try {
									lbbCfg.read();
									String aLan = lbbCfg.getValue("SensorAULAN");
									if (aLan != null && aLan.equalsIgnoreCase(lb)) {
										// Got a match, this is our LBB
										_icfg.setValue("LBBSN", lbbCfg.getValue("LBBSN"));
										// lbbRead reloads the matched file into _lbb and refreshes
										// the title.
										owner.lbbRead(dbDir+fname);
										break;
									}
								} catch (IOException iox) {
									// Skip files that cannot be read.
								}
							}
							// With no match, the outcome is either a repeated serial request or a
							// console message.
							if (_icfg.getValue("LBBSN") == null) {
								if (lb.equals("0000000000000000")) {
									// Got all zeros, ask again
									System.out.println("Re-reading LBB serial number (got zeros)");
									Parameters p0 = new Parameters();
									p0.setValue("Argc", "1");
									p0.setValue("Argv0", "q330rqfixpkt");
									SMARTSModule.broadcast(p0);
								} else {
									System.out.println("New LBB "+lb+" found - not in database?");
								}
							} else {
								owner.displayTitle();
							}
						} else {
							// We have to go ask
							Parameters p0 = new Parameters();
							// With no serial reported yet, the fixed values are requested again on
							// each pass until one arrives.
							p0.setValue("Argc", "1");
							p0.setValue("Argv0", "q330rqfixed");
							SMARTSModule.broadcast(p0);
						}
					}

					// Keep test menu updated
					if (SMARTSModule.getTransientConfig().getBoolean("TestsActive", true)) {
						// While a run is active, only Abort is enabled. When no run is active, All
						// is enabled once data has arrived.
						owner.jTestA.setEnabled(true);
						owner.jTestB.setEnabled(false);
					} else {
						owner.jTestA.setEnabled(false);
						if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) > 0) {
							owner.jTestB.setEnabled(true);
						}
					}
					// The 2 s sleep sets the pass rate, and an interrupt during it ends the loop.
					sleep(2000);
				}
			} catch (InterruptedException ex) {}
		}
		public void pause() {
			_paused = true;
		}
		public void unpause() {
			_paused = false;
		}
	}

	/**
	 * Waits until data, an idle arrival state, the GPS lock (if configured) and a known LBB serial
	 * are all in place. It then runs the checked tests, logs their results, and finally writes the
	 * not-run list and the CSV row, clears the run keys and opens the report.
	 */
	static class TestWorker extends Thread {
		private final Q330TestGUI owner;

		TestWorker(Q330TestGUI qtg) {
			owner = qtg;
		}

		public void run() {
			while (true) {
				// The gates are checked in order, and each wait repeats every 10 s until its
				// condition holds.
				if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) <= 0) {
					owner.statusMessage("Waiting for data to be published");
					Misc.sleep(10000);
				} else if (owner._arrivalState != 0) {
					owner.statusMessage("Waiting for sample rate to be defined");
					Misc.sleep(10000);
				} else if (_cfg.getBoolean("WaitGPS", false)
						&& RuntimeParams.getParams().getValue(ParamsList.tokenize(
								"$sta$.LocalClockQuality", "sta", "dig1"),
								"0").equals("100") == false) {
					owner.statusMessage("Waiting for GPS at 100%");
					Misc.sleep(10000);
				} else if (_icfg.getValue("LBBSN", "").length() <= 0) {
					owner.statusMessage("Waiting for LBB to be discovered");
					Misc.sleep(10000);
				} else break;
			}
			// The loop runs all checked tests once, or keeps running while repeat mode is on.
			owner.statusMessage("Testing ready to start...");
			while (true) {
				// Tests run in the order 3, 2, 4, 6, 9, 5, not in number order. A null result, or
				// a non-OK result in loop mode (for test 5, a value it can't read), returns at once.
				// In that case no report is written and TestsActive stays set.
				String result = null;
				// Only the boxes are read, so a box that is checked or cleared while the run is in
				// progress changes what runs next.
				if (owner.jCheck3.isSelected()) {
					result = owner.doTest3();
					if (result == null) return;
					// In repeat mode a result other than OK stops the worker before logging,
					// leaving the run active and the report open for inspection.
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("3", "Low Span/Zero", result, owner.jCheck3);
				}
				if (owner.jCheck2.isSelected()) {
					result = owner.doTest2();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("2", "High Span/Zero", result, owner.jCheck2);
				}
				if (owner.jCheck4.isSelected()) {
					result = owner.doTest4();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("4", "DAC Span/Zero", result, owner.jCheck4);
				}
				if (owner.jCheck6.isSelected()) {
					result = owner.doTest6();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("6", "MPOS Span/Zero", result, owner.jCheck6);
				}
				if (owner.jCheck9.isSelected()) {
					result = owner.doTest9();
					if (result == null) return;
					if (owner.jCheck10.isSelected() && !result.equalsIgnoreCase("OK")) {
						return;
					}
					owner.accumTestResults("9", "Cal Filter", result, owner.jCheck9);
				}
				if (owner.jCheck5.isSelected()) {
					result = owner.doTest5();
					if (result == null) return;
					// For the temperature test, failure in repeat mode means any "Can't read" in
					// its text.
					if (owner.jCheck10.isSelected() && result.indexOf("Can't read") >= 0) {
						return;
					}
					owner.accumTestResults("5", "Temperature & ESN", result, owner.jCheck5);
				}

				// Still null only when no box was checked in this pass.
				if (result == null) {
					owner.statusMessage("Test will restart");
					return;
				}
				// Without repeat mode, accumTestResults has cleared each box that ran, and the
				// loop ends after one pass.
				if (owner.jCheck10.isSelected() == false) break;
			}

			// Test is over - update report
			boolean notRun;
			// The header flag is threaded through all six calls so "Tests not run" appears at most
			// once.
			notRun = owner.accumNotRun("3", "Low Span/Zero", false);
			notRun = owner.accumNotRun("2", "High Span/Zero", notRun);
			notRun = owner.accumNotRun("4", "DAC Span/Zero", notRun);
			notRun = owner.accumNotRun("6", "MPOS Span/Zero", notRun);
			notRun = owner.accumNotRun("9", "Cal Filter", notRun);
			owner.accumNotRun("5", "Temperature & ESN", notRun);
			ConfigFile cfg = SMARTSModule.getTransientConfig();
			// Uses the TestTime stored with the results header, or "NA" if no result was written.
			owner.writeCSV(cfg.getValue("TestTime", "NA"));
			// Clearing TestsActive and the lists ends the run, so a restart won't resume it.
			cfg.setValue("TestsActive", "false");
			cfg.setValue("DoTests", null);
			cfg.setValue("DontTests", null);
			cfg.setValue("TestName", null);
			cfg.setValue("TestTime", null);
			// The final report opens in notepad through displayReport.
			owner.displayReport();
		} /* Test worker thread */
	}

   /**
    * Modal dialog for manual LBB calibration. Each Cal button sets the switch word, asks for DMM
    * readings, checks their range and updates a shown value. OK stores every value in _lbb and
    * marks it NeedExport, while Cancel or OK sets the owner's word back to 0x08.
    */
   private class LBBCalDlg extends JDialog
   {

      JPanel panel1 = new JPanel();

      JPanel panel2 = new JPanel();
      JPanel insetsPanel1 = new JPanel();
      JPanel insetsPanel2 = new JPanel();
      JButton okButton = new JButton();
      JButton cancelButton = new JButton();

      /**
       * Pairs of test-point names: lookupTP returns the first for board revision NC (or none) and
       * the second for revision A.
       */
      String[] _e1Rev =
        new String[]{"E1", "TP31"};

      String[] _e2Rev =
        new String[]{"E2", "TP30"};

      String[] _e20Rev =
        new String[]{"E20", "TP33"};

      JPanel q330Temp = new JPanel();
      JLabel q330TempLabel = new JLabel("Q330S+ Temp: ");
      JTextField q330TempText = new JTextField(3);
      /**
       * The formatted strings shown in the fields are what OK writes to the database, so every Cal
       * action must update both.
       */
      String q330TempStr = null;

      JPanel tempA = new JPanel();
      JLabel tempALabel = new JLabel("Sensor A Temp: ");
      JTextField tempAText = new JTextField(3);
      String tempAStr = null;

      JPanel tempB = new JPanel();
      JLabel tempBLabel = new JLabel("Sensor B Temp: ");
      JTextField tempBText = new JTextField(3);
      String tempBStr = null;

      JPanel tp1Ref = new JPanel();
      JButton tp1RefCal = new JButton("Cal");
      JLabel tp1RefLabel = new JLabel("TP1 REF: ");
      JTextField tp1RefText = new JTextField(9);
      String tp1RefStr = null;

      JPanel tp4Ref = new JPanel();
      JButton tp4RefCal = new JButton("Cal");
      JLabel tp4RefLabel = new JLabel("TP4 REF: ");
      JTextField tp4RefText = new JTextField(9);
      String tp4RefStr = null;

      JPanel tp3Ref = new JPanel();
      JButton tp3RefCal = new JButton("Cal");
      JLabel tp3RefLabel = new JLabel("TP3 REF: ");
      JTextField tp3RefText = new JTextField(9);
      String tp3RefStr = null;

      JPanel gain4Plus = new JPanel();
      JButton gain4PlusCal = new JButton("Cal");
      JLabel gain4PlusLabel = new JLabel("Gain4+: ");
      JTextField gain4PlusText = new JTextField(9);
      String gain4PlusStr = null;

      JPanel gain4Minus = new JPanel();
      JButton gain4MinusCal = new JButton("Cal");
      JLabel gain4MinusLabel = new JLabel("Gain4-: ");
      JTextField gain4MinusText = new JTextField(9);
      String gain4MinusStr = null;

      JPanel gainStageGain = new JPanel();
      JLabel gainStageGainLabel = new JLabel("Gain stage gain: ");
      JTextField gainStageGainText = new JTextField(9);
      String gainStageGainStr = null;

      JPanel plus12 = new JPanel();
      JButton plus12Cal = new JButton("Cal");
      JLabel plus12Label = new JLabel("Plus 12V supply: ");
      JTextField plus12Text = new JTextField(6);
      String plus12Str = null;

      JPanel minus12 = new JPanel();
      JButton minus12Cal = new JButton("Cal");
      JLabel minus12Label = new JLabel("Minus 12V supply: ");
      JTextField minus12Text = new JTextField(7);
      String minus12Str = null;

      JPanel highRangeSpan = new JPanel();
      JButton highRangeSpanCal = new JButton("Cal");
      JLabel highRangeSpanLabel = new JLabel("High range span: ");
      JTextField highRangeSpanText = new JTextField(10);
      String highRangeSpanStr = null;

      JPanel lowRangeSpan = new JPanel();
      JButton lowRangeSpanCal = new JButton("Cal");
      JLabel lowRangeSpanLabel = new JLabel("Low range span: ");
      JTextField lowRangeSpanText = new JTextField(10);
      String lowRangeSpanStr = null;

      JPanel dacBufGain = new JPanel();
      JButton dacBufGainCal = new JButton("Cal");
      JLabel dacBufGainLabel = new JLabel("DAC buffer gain: ");
      JTextField dacBufGainText = new JTextField(9);
      String dacBufGainStr = null;

      BorderLayout borderLayout1 = new BorderLayout();
      BorderLayout borderLayout2 = new BorderLayout();
      FlowLayout flowLayout1 = new FlowLayout();
      FlowLayout flowLayout2 = new FlowLayout();
      GridLayout gridLayout1 = new GridLayout();

      /**
       * LBB serial shown in the title, taken from the station config when the dialog is built.
       */
      String _lbbsn = null;

      /**
       * Parent frame used to centre the dialog each time it is shown.
       */
      Frame _parent = null;

      /**
       * Set by any accepted reading. OK and Cancel use it to decide whether to ask about saving or
       * discarding.
       */
      boolean _dataChanged = false;

      /**
       * 186 is 0xBA, which sets A2, CE-A, B1, B2 and CE-B. The Cal actions adjust it: +4 sets A3,
       * -128 clears CE-B and -16 clears B1.
       */
      int STD_BITS = 186;

      private final Q330TestGUI owner;

      //Construct the dialog; owner is the test window whose _scBits the dialog sets
      public LBBCalDlg(Frame parent, Q330TestGUI owner)
      {
         // The dialog is built around this owner's switch word and the shared static LBB and
         // station configs.
         this.owner = owner;
         _parent = parent;
         // Window events are enabled so processWindowEvent sees the close request.
         enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
         try
         {
            jbInit();
         }
         catch(Exception e)
         {
            GUI.error("LBBCalDlg 1: " + e.toString());
            e.printStackTrace();
         }
         // Packed once after jbInit, and setVisible centres it each time it is shown.
         pack();
      }

      @Override
      public void setVisible(boolean b)
      {
         // Centres on the parent before showing.
         GUI.centerComponent(this, _parent);
         super.setVisible(b);
      }

      /**
       * Maps the BOMRev of the LBB entry to the right test-point name. Any revision other than NC
       * or A gives "UNK_TP".
       */
      private String lookupTP(String[] rev)
      {
         String brev = _lbb.getValue("BOMRev", "NC");
         if(brev == null || brev.length() <= 0 || brev.equalsIgnoreCase("NC"))
         {
            return rev[0];
         }
         if(brev.equalsIgnoreCase("A"))
         {
            return rev[1];
         }

         return "UNK_TP";
      }

      /**
       * Refreshes the three temperature fields from runtime parameters. Each Cal action calls it,
       * so the temperatures saved by OK are the ones read at the last measurement.
       */
      private void updDynamics()
      {
         tempAStr = RuntimeParams.getParams().
                    getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
         tempAText.setText(tempAStr);

         tempBStr = RuntimeParams.getParams().
                    getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));
         tempBText.setText(tempBStr);

         q330TempStr = RuntimeParams.getParams().
                       getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", "dig1"));
         q330TempText.setText(q330TempStr);
      }

    /**
     * Lays out 14 rows, each with a label and a read-only field, with a Cal button on the rows
     * that have one. It fills them from _lbb with defaults, takes the live temperatures, and sets
     * the standard switch word.
     */
    private void jbInit() throws Exception {
      // read the LBB serial number
      _lbbsn = _icfg.getValue("LBBSN", "Unknown");
      // The title shows the LBB serial, or "Unknown" when none is stored.
      setTitle("LBB " + _lbbsn + " Calibration");
      setResizable(false);

      q330Temp.setLayout(new FlowLayout(FlowLayout.LEFT));
      q330Temp.add(q330TempLabel);
      q330Temp.add(q330TempText);
      q330TempText.setEditable(false);

      tempA.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempA.add(tempALabel);
      tempA.add(tempAText);
      tempAText.setEditable(false);

      tempB.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempB.add(tempBLabel);
      tempB.add(tempBText);
      tempBText.setEditable(false);

      tp1Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp1RefCal.addActionListener(new LBBCalDlg_tp1refcal_actionAdapter(this));
      tp1Ref.add(tp1RefCal);
      tp1Ref.add(tp1RefLabel);
      // Reference and gain fields show six decimals, and the supply fields show two.
      tp1RefStr = Misc.places(_lbb.getDouble("TP1REF", 2.048),6);
      tp1RefText.setText(tp1RefStr);
      tp1Ref.add(tp1RefText);
      tp1RefText.setEditable(false);

      tp4Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp4RefCal.addActionListener(new LBBCalDlg_tp4refcal_actionAdapter(this));
      tp4Ref.add(tp4RefCal);
      tp4Ref.add(tp4RefLabel);
      tp4RefStr = Misc.places(_lbb.getDouble("TP4REF", 1.024), 6);
      tp4RefText.setText(tp4RefStr);
      tp4Ref.add(tp4RefText);
      tp4RefText.setEditable(false);

      tp3Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp3RefCal.addActionListener(new LBBCalDlg_tp3refcal_actionAdapter(this));
      tp3Ref.add(tp3RefCal);
      tp3Ref.add(tp3RefLabel);
      tp3RefStr = Misc.places(_lbb.getDouble("TP3REF", -1.024), 6);
      tp3RefText.setText(tp3RefStr);
      tp3Ref.add(tp3RefText);
      tp3RefText.setEditable(false);

      gain4Plus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4PlusCal.addActionListener(new LBBCalDlg_gain4pluscal_actionAdapter(this));
      gain4Plus.add(gain4PlusCal);
      gain4Plus.add(gain4PlusLabel);
      gain4PlusStr = Misc.places(_lbb.getDouble("Gain4Plus", 8.4396), 6);
      gain4PlusText.setText(gain4PlusStr);
      gain4Plus.add(gain4PlusText);
      gain4PlusText.setEditable(false);

      gain4Minus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4MinusCal.addActionListener(new LBBCalDlg_gain4minuscal_actionAdapter(this));
      gain4Minus.add(gain4MinusCal);
      gain4Minus.add(gain4MinusLabel);
      gain4MinusStr = Misc.places(_lbb.getDouble("Gain4Minus", -8.4396), 6);
      gain4MinusText.setText(gain4MinusStr);
      gain4Minus.add(gain4MinusText);
      gain4MinusText.setEditable(false);

      gainStageGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      gainStageGain.add(gainStageGainLabel);
      gainStageGainStr = Misc.places(_lbb.getDouble("GainStageGain", 8.0), 6);
      gainStageGainText.setText(gainStageGainStr);
      gainStageGain.add(gainStageGainText);
      gainStageGainText.setEditable(false);

      plus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      plus12Cal.addActionListener(new LBBCalDlg_plus12cal_actionAdapter(this));
      plus12.add(plus12Cal);
      plus12.add(plus12Label);
      plus12Str = Misc.places(_lbb.getDouble("Plus12Supply", 12.0), 2);
      plus12Text.setText(plus12Str);
      plus12.add(plus12Text);
      plus12Text.setEditable(false);

      minus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      minus12Cal.addActionListener(new LBBCalDlg_minus12cal_actionAdapter(this));
      minus12.add(minus12Cal);
      minus12.add(minus12Label);
      minus12Str = Misc.places(_lbb.getDouble("Minus12Supply", 12.0), 2);
      minus12Text.setText(minus12Str);
      minus12.add(minus12Text);
      minus12Text.setEditable(false);

      highRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      highRangeSpanCal.addActionListener(new LBBCalDlg_highrangespancal_actionAdapter(this));
      highRangeSpan.add(highRangeSpanCal);
      highRangeSpan.add(highRangeSpanLabel);
      highRangeSpanStr = Misc.places(_lbb.getDouble("HighRangeRef", 16.875), 6);
      highRangeSpanText.setText(highRangeSpanStr);
      highRangeSpan.add(highRangeSpanText);
      highRangeSpanText.setEditable(false);

      lowRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      lowRangeSpanCal.addActionListener(new LBBCalDlg_lowrangespancal_actionAdapter(this));
      lowRangeSpan.add(lowRangeSpanCal);
      lowRangeSpan.add(lowRangeSpanLabel);
      lowRangeSpanStr = Misc.places(_lbb.getDouble("LowRangeRef", 2.048), 6);
      lowRangeSpanText.setText(lowRangeSpanStr);
      lowRangeSpan.add(lowRangeSpanText);
      lowRangeSpanText.setEditable(false);

      dacBufGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      dacBufGainCal.addActionListener(new LBBCalDlg_dacbufgaincal_actionAdapter(this));
      dacBufGain.add(dacBufGainCal);
      dacBufGain.add(dacBufGainLabel);
      dacBufGainStr = Misc.places(_lbb.getDouble("DACBufferGain", 2.0), 6);
      dacBufGainText.setText(dacBufGainStr);
      dacBufGain.add(dacBufGainText);
      dacBufGainText.setEditable(false);

      // Temperatures are filled once here before any measurement.
      updDynamics();

      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      // Fourteen grid rows, one for each panel added below.
      gridLayout1.setRows(14);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      okButton.addActionListener(new LBBCalDlg_ok_actionAdapter(this));
      okButton.setText("OK");
      cancelButton.addActionListener(new LBBCalDlg_cancel_actionAdapter(this));
      cancelButton.setText("Cancel");

      getContentPane().add(panel1, null);
      insetsPanel2.add(q330Temp);
      insetsPanel2.add(tempA);
      insetsPanel2.add(tempB);
      insetsPanel2.add(tp1Ref);
      insetsPanel2.add(tp4Ref);
      insetsPanel2.add(tp3Ref);
      insetsPanel2.add(gain4Plus);
      insetsPanel2.add(gain4Minus);
      insetsPanel2.add(gainStageGain);
      insetsPanel2.add(plus12);
      insetsPanel2.add(minus12);
      insetsPanel2.add(highRangeSpan);
      insetsPanel2.add(lowRangeSpan);
      insetsPanel2.add(dacBufGain);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(okButton, null);
      insetsPanel1.add(cancelButton, null);
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);

      // Sets the outer frame's switch word, so BroadcastWorker sends the standard setting as soon
      // as the dialog opens.
      _scBits = STD_BITS;
    }

    /**
    * Does a simple range check on a value read in from a user input box, 
    * gives an error msg to the user and returns false if which incites 
    * the user to try again, true if it is ok
    *
    * @param r1 the value entered by the user
    * @param r2 the minimum value allowable
    * @param r3 the maximum value allowable
    */
    boolean rangeCheck(String r1, double r2, double r3) {
      // The value is parsed with Misc.atod for both bounds, and the bounds are inclusive: "2.3"
      // against 1.8..2.2 gives the too-high message and false.
      if (Misc.atod(r1) < r2) {
        GUI.error("Value of " + r1 + " is too low. Minimum is " + r2);
        return false;
      }

      if (Misc.atod(r1) > r3) {
        GUI.error ("Value of " + r1 + " is too high. Maximum is " + r3);
        return false;
      }
      return true;
    }

    /**
    * Action for TP1 Reference Calibration button
    */
    void tp1refcal_actionPerformed(ActionEvent e) {
      // Temperatures are refreshed and the standard word restored before each prompt, so the board
      // is in a known state.
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP1(+) and TP2(gnd)";
      String tit = "TP1 Ref";
      
      rval = GUI.getString(msg, tit);

      // A cancelled prompt (null) or an out-of-range value leaves both the stored string and
      // _dataChanged unchanged.
      if (rval != null && rangeCheck(rval, 1.8, 2.2)) {
        tp1RefStr = Misc.places(Misc.atod(rval), 6);
        tp1RefText.setText(tp1RefStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for TP4 Reference Calibration button
    */
    void tp4refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP4(+) and TP2(gnd)";
      String tit = "TP4 Ref";
      
      rval = GUI.getString(msg, tit);

      if (rval != null &&  rangeCheck(rval, 0.9, 1.1)) {
        tp4RefStr = Misc.places(Misc.atod(rval), 6);
        tp4RefText.setText(tp4RefStr);
        // The gain stage gain is recomputed from the current strings: (8.4396 - -8.4396) / (1.024
        // - -1.024) = 16.8792 / 2.048, about 8.2418.
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for TP3 Reference Calibration button
    */
    void tp3refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP3(+) and TP2(gnd)";
      String tit = "TP3 Ref";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, -1.1, -0.9)) {
        tp3RefStr = Misc.places(Misc.atod(rval), 6);
        tp3RefText.setText(tp3RefStr);
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for Gain Stage 4 Positive Plateau Calibration button
    */
    void gain4pluscal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP5(+) and TP2(gnd)";
      String tit = "Gain4+";
      
      rval = GUI.getString(msg, tit);

      // The positive plateau must read 8.0 to 9.0 V, and an accepted value also updates the
      // derived gain.
      if (rval != null && rangeCheck(rval, 8.0, 9.0)) {
        gain4PlusStr = Misc.places(Misc.atod(rval), 6);
        gain4PlusText.setText(gain4PlusStr);
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for Gain Stage 4 Negative Plateau Calibration button
    */
    void gain4minuscal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP7(+) and TP2(gnd)";
      String tit = "Gain4-";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, -9.0, -8.0)) {
        gain4MinusStr = Misc.places(Misc.atod(rval), 6);
        gain4MinusText.setText(gain4MinusStr);
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for -12V Power Supply Calibration button
    */
    void minus12cal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP12(+) and TP13(gnd)";
      String tit = "-12V Supply";
      
      rval = GUI.getString(msg, tit);

      // The negative supply reading must be -13 to -11 V, stored to two decimals.
      if (rval != null && rangeCheck(rval, -13.0, -11.0)) {
        minus12Str = Misc.places(Misc.atod(rval), 2);
        minus12Text.setText(minus12Str);
        _dataChanged = true;
      } 
    }

    /**
    * Action for +12V Power Supply Calibration button
    */
    void plus12cal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP9(+) and TP13(gnd)";
      String tit = "+12V Supply";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, 11.0, 13.0))  {
        plus12Str = Misc.places(Misc.atod(rval), 2);
        plus12Text.setText(plus12Str);
        _dataChanged = true;
      } 
    }

    /**
    * Action for High Range Span Calibration button
    */
    void highrangespancal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval1;
      String rval2;

      // get value one (positive tuning on)
      String msg = "Enter measurement using DMM between " + lookupTP(_e2Rev) + 
                "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      String tit = "High range+";

      // The first reading is taken with the standard word, with A3 clear.
      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // negative tuning on
      _scBits = STD_BITS + 4;

      // get value two (negative tuning on)
      msg = "Enter measurement using DMM between " + lookupTP(_e2Rev) + 
                        "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      // The second reading follows the word change to STD_BITS + 4, which sets A3.
      tit = "High range-";

      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 16.4, 17.5) && 
          rangeCheck(rval2, -17.5, -16.4)) {
        // The span is half the difference: 16.9 and -16.85 give 16.875.
        highRangeSpanStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        highRangeSpanText.setText(highRangeSpanStr);
        _dataChanged = true;
      } 
      // The word is restored after both readings whether or not they passed. An early cancel
      // leaves the changed word in place.
      _scBits = STD_BITS;
    }

    /**
    * Action for Low Range Span Calibration button
    */
    void lowrangespancal_actionPerformed(ActionEvent e) {
      updDynamics();
      String rval1;
      String rval2;

      // make sure LR gain is on
      _scBits = STD_BITS - 128;

      // get value one (positive tuning on)
      String msg = "Enter measurement using DMM between " + 
        lookupTP(_e2Rev) + "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      // STD_BITS - 128 is 58, which clears the CE-B bit for both low-range readings. The second
      // reading adds 4.
      String tit = "Low range+";

      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // negative tuning on
      _scBits = STD_BITS - 128 + 4;

      // get value two (negative tuning on)
      msg = "Enter measurement using DMM between " + 
         lookupTP(_e2Rev) + "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      tit = "Low range-";

      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 1.9, 2.2) &&
          rangeCheck(rval2, -2.2, -1.9)) {
        // Half the difference again: 2.05 and -2.046 give 2.048.
        lowRangeSpanStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        lowRangeSpanText.setText(lowRangeSpanStr);
        _dataChanged = true;
      }
      _scBits = STD_BITS;
    }

    /**
    * Action for DAC Buffer Gain Calibration button
    */
    void dacbufgaincal_actionPerformed(ActionEvent e) {
      updDynamics();
      String rval1;
      String rval2;

      // DAC on, direct mode
      _scBits = STD_BITS - 16;

      // get value one
      String msg = "Inject +1.0000V at " + lookupTP(_e20Rev) + 
           "(+) and TP13(gnd)\n\nEnter measurement using DMM between TP8(+) and TP6(gnd)";
      // STD_BITS - 16 is 170, which clears the B1 bit for both readings. The operator reverses the
      // input between them.
      String tit = "DAC gain+";

      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // get value two (input polarity reversed)
      msg = "Reverse the polarity of the input signal\n\nEnter measurement using DMM between TP8(+) and TP6(gnd)";
      tit = "DAC gain-";

      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 1.8, 2.2) &&
          rangeCheck(rval2, -2.2, -1.8)) {
        // Half the difference of the two readings, so 2.01 and -1.99 give 2.0.
        dacBufGainStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        dacBufGainText.setText(dacBufGainStr);
        _dataChanged = true;
      }
      _scBits = STD_BITS;
    }

    /**
    * Action for Cancel button
    */
    void cancel_actionPerformed(ActionEvent e) {
      // if data has changed, ask the user if he is sure
      if (_dataChanged && 
          (GUI.getYesNo("Exit without saving changes?", "Discard?") != true)) {
        return;
      }
  
      // Cancelling sets the word back to 0x08, the same value OK sets.
      _scBits = 8;
      dispose();
    }

		/**
		 * With changes, it asks to save. Saving also asks for initials and the DMM serial, where
		 * escaping either keeps the dialog open, then writes every value plus the time, operator
		 * and temperatures into _lbb. Declining to save asks whether to discard.
		 */
		void ok_actionPerformed(ActionEvent e) {
			if (_dataChanged) {
				if (GUI.getYesNo("Save changes to database?", "Save?")) {
					String who = GUI.getString("Enter your initials here", "Who are you?");
					if (who == null) {
						return;
					}
					String DMMSN = GUI.getString("Enter SN of the DMM used", "Details");
					if (DMMSN == null) {
						return;
					}
					// The time text is cut by its last three characters before it is stored as
					// CalDoneDate.
					String time = new LocalCalendar(System.currentTimeMillis()).toString();
					time = time.substring(0, time.length() - 3);
					_lbb.setValue("CalDoneDate", time);
					_lbb.setValue("CalWho", who);
					_lbb.setValue("Q330Temp", q330TempStr);
					_lbb.setValue("DMMSN", DMMSN);
					_lbb.setValue("SnsATemp", tempAStr);
					_lbb.setValue("SnsBTemp", tempBStr);
					_lbb.setValue("TP1REF", tp1RefStr);
					_lbb.setValue("TP4REF", tp4RefStr);
					_lbb.setValue("TP3REF", tp3RefStr);
					_lbb.setValue("Gain4Plus", gain4PlusStr);
					_lbb.setValue("Gain4Minus", gain4MinusStr);
					_lbb.setValue("GainStageGain", gainStageGainStr);
					_lbb.setValue("Plus12Supply", plus12Str);
					_lbb.setValue("Minus12Supply", minus12Str);
					_lbb.setValue("HighRangeRef", highRangeSpanStr);
					_lbb.setValue("LowRangeRef", lowRangeSpanStr);
					_lbb.setValue("DACBufferGain", dacBufGainStr);
					// NeedExport=Yes blocks the next calibration of this LBB until
					// lbbexport_actionPerformed writes it out.
					_lbb.setValue("NeedExport", "Yes");
				} else {
					if (!GUI.getYesNo("Exit without saving changes?", "Discard?")) {
						return;
					}
				}
			}
			// The owner's word goes back to 0x08 whether or not anything was saved.
			owner._scBits = 8;
			dispose();
		}

		/**
		 * Closing the window disposes the dialog directly, without the save or discard prompts and
		 * without setting the switch word back.
		 */
		protected void processWindowEvent(WindowEvent e) {
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				dispose();
			}
		}

		/**
		 * Forwards the OK button to ok_actionPerformed. The classes below do the same for Cancel
		 * and each Cal button.
		 */
		class LBBCalDlg_ok_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_ok_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.ok_actionPerformed(e);
			}
		}

		/**
		 * Forwards Cancel presses to cancel_actionPerformed.
		 */
		class LBBCalDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_cancel_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.cancel_actionPerformed(e);
			}
		}

		/**
		 * Forwards the DAC gain Cal button to dacbufgaincal_actionPerformed.
		 */
		class LBBCalDlg_dacbufgaincal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_dacbufgaincal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.dacbufgaincal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the low range span Cal button.
		 */
		class LBBCalDlg_lowrangespancal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_lowrangespancal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.lowrangespancal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the high range span Cal button.
		 */
		class LBBCalDlg_highrangespancal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_highrangespancal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.highrangespancal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the minus supply Cal button.
		 */
		class LBBCalDlg_minus12cal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_minus12cal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.minus12cal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the plus supply Cal button.
		 */
		class LBBCalDlg_plus12cal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_plus12cal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.plus12cal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the negative plateau Cal button.
		 */
		class LBBCalDlg_gain4minuscal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_gain4minuscal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.gain4minuscal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the positive plateau Cal button.
		 */
		class LBBCalDlg_gain4pluscal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_gain4pluscal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.gain4pluscal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the TP3 reference Cal button.
		 */
		class LBBCalDlg_tp3refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp3refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp3refcal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the TP4 reference Cal button.
		 */
		class LBBCalDlg_tp4refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp4refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp4refcal_actionPerformed(e);
			}
		}

		/**
		 * Forwards the TP1 reference Cal button.
		 */
		class LBBCalDlg_tp1refcal_actionAdapter implements java.awt.event.ActionListener {
			LBBCalDlg adaptee;

			LBBCalDlg_tp1refcal_actionAdapter(LBBCalDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.tp1refcal_actionPerformed(e);
			}
		}
   }

}
