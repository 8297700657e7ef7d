/*
 * Builds the OASIS monitor from ./config/OASIS.cfg, then keeps it current as module data and
 * broadcasts arrive. Arrivals record a time per source rbN; broadcasts record trigger levels per
 * contributor. The status worker reads this state through the package accessors and updates the
 * components, and it adds digitizer rows through checkForNewDigitizers. The row vectors _srcList,
 * _nameList, _digList and _digitizerLogFiles are kept parallel, one entry per row, and are filled
 * only by addRow. Writes to the screen log go through the event thread, while the log files are
 * written on the calling thread under this object's lock.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 *  The OASIS monitor window (module OASIS): one status row per digitizer source, the system
 *  data-flow / trigger indicator, last data time, event count, last event and the running log.
 *  OASISStatusUpdateWorker refreshes it every 2 s.
 *
 *  Sources are the digitizer ids rb1, rb2 ... (rows rb1..rbN, N = highest source seen in the
 *  arrivals or named by a RuntimeParams rbN.Name). With the runtime parameter Republish=true the
 *  rows are the remote digitizers rbN.dig named by RuntimeParams rbN.dig.Name.
 *
 *  Settings live in ./config/OASIS.cfg (cfg()): the title, logo and log settings of the two
 *  dialogs, and the status columns: Parameters=key1,key2,... and for each key
 *  key.Title, key.Enable (1 shows the column), key.Type (OASISDigitizerParameters type),
 *  key.HighLimit, key.LowLimit, key.Alerts (hex), key.Tooltip. The value of a column is the
 *  runtime parameter rbN.Local<key>. The waveform windows keep theirs in ./config/OASISWaveform.cfg.
 */
public class OASISGUI extends JFrame
{
  /**
   * Loaded lazily and shared by every instance; see cfg() and wfCfg().
   */
  private static ConfigFile _cfg = null;
  private static ConfigFile _wfCfg = null;

  private String _customerTitle;
  private String _customerLogo;
  private int _logsEnabled;
  private int _logSizeInK;
  private int _logInterval;
  private int _logRows;
  private String _logDirectory;

  private LogFile _systemLogFile = null;
  /**
   * Index i belongs to row i of _srcList, _nameList and _digList.
   */
  private final Vector _digitizerLogFiles = new Vector(); // LogFile per row, null when logs are off

  private final Vector _srcList = new Vector();
  private final Vector _nameList = new Vector();
  private final Vector _digList = new Vector();
  /**
   * Slot n-1 holds the last arrival time in milliseconds for source rbN, and 0 if none has arrived
   * yet; the length is the source count returned by nSources().
   */
  private long[] _arrivalTimes = new long[0];
  private final Vector _parameters = new Vector();
  private final Hashtable _contributors = new Hashtable(); // contributor -> OASISContributorInfo

  private final OASISStatusTable _digitizerActivity;
  private final JButton _systemActivity = new JButton();
  private Color _activityColor = Color.gray;
  private Color _statusColor = null;
  private final LabeledTextField _lastDataTime = new LabeledTextField("Last Data Time", "None", false, null, true);
  private final LabeledTextField _eventCount = new LabeledTextField("Event Count", "0", false, null, true);
  private final LabeledTextField _lastEvent = new LabeledTextField("Last Event", "None", false, null, true);
  private final JPanel _statusPane = new JPanel();
  private final JTextArea _logArea = new JTextArea();
  private OASISBuildingFrame _building = null;
  private OASISWaveformDlg _waveform = null;

  private final OASISStatusUpdateWorker _statusUpdateWorker = new OASISStatusUpdateWorker(this);

  public OASISGUI()
  {
    super("OASIS " + RuntimeParams.getParams().getValue("SMARTSId", ""));
    ConfigFile c = cfg();
    _customerTitle = c.getValue("CustomerTitleText", "OASIS");
    _customerLogo = c.getValue("CustomerLogo", "");
    _logsEnabled = c.getInt("LogsEnabled", 1);
    _logSizeInK = c.getInt("LogSizeInK", 1024);
    _logInterval = c.getInt("LogInterval", 10);
    _logRows = c.getInt("LogRows", 8);
    _logDirectory = c.getValue("LogDirectory", "");
    // Column keys are comma separated and trimmed. Every key gets a parameters entry, but only
    // those with Enable 1 get a column title, after the fixed Source and Name columns.
    StringTokenizer keys = new StringTokenizer(c.getValue("Parameters", ""), ",");
    Vector titles = new Vector();
    titles.add("Source");
    titles.add("Name");
    while (keys.hasMoreTokens())
    {
      String key = keys.nextToken().trim();
      OASISDigitizerParameters p = new OASISDigitizerParameters(key);
      p.setTitle(c.getValue(key + ".Title", key));
      p.setEnable(c.getInt(key + ".Enable", 1));
      p.setType(c.getInt(key + ".Type", OASISDigitizerParameters.TEXT));
      p.setHighLimit(c.getValue(key + ".HighLimit", "0"));
      p.setLowLimit(c.getValue(key + ".LowLimit", "0"));
      p.setAlerts(c.getValue(key + ".Alerts", "0"));
      p.setTooltip(c.getValue(key + ".Tooltip", ""));
      _parameters.add(p);
      if (p.getEnable() == 1)
        titles.add(p.getTitle());
    }
    _digitizerActivity = new OASISStatusTable((String[]) titles.toArray(new String[titles.size()]));

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        if (GUI.getYesNo("Stop the station?", "Exit"))
          SystemExit.exit();
      }
    });
    setJMenuBar(menuBar());
    _systemActivity.setBackground(_activityColor);
    _systemActivity.setText("System Status");
    _systemActivity.setFont(new Font("Dialog", Font.BOLD, 16));
    _logArea.setEditable(false);
    // Logs are opened before the first systemLog call so that the "OASIS started" line also
    // reaches the system log file.
    setUpLogfiles();
    updateDisplayOrganization();
    pack();
    setSize(GUI.SCREEN_SIZE);
    setExtendedState(Frame.MAXIMIZED_BOTH);
    systemLog("OASIS started");
    // The worker is started last, once all components and logs exist.
    _statusUpdateWorker.start();
  }

  /** Shown on the event thread (module OASIS calls show() from its own, which deadlocks with the log appends). */
  public void show()
  {
    if (SwingUtilities.isEventDispatchThread())
      super.show();
    else
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          OASISGUI.super.show();
        }
      });
  }

  private JMenuBar menuBar()
  {
    JMenuBar bar = new JMenuBar();
    JMenu setup = new JMenu("Setup");
    VScopeFrame.addItem(setup, "General...", new ActionListener() { public void actionPerformed(ActionEvent e) { new OASISGeneralConfigDlg(OASISGUI.this).setVisible(true); } });
    VScopeFrame.addItem(setup, "Logs...", new ActionListener() { public void actionPerformed(ActionEvent e) { new OASISLogConfigDlg(OASISGUI.this).setVisible(true); } });
    JMenu view = new JMenu("View");
    VScopeFrame.addItem(view, "Waveforms", new ActionListener() { public void actionPerformed(ActionEvent e) { openWaveforms(); } });
    VScopeFrame.addItem(view, "Building Display", new ActionListener() { public void actionPerformed(ActionEvent e) { openBuilding(); } });
    JMenu actions = new JMenu("Actions");
    VScopeFrame.addItem(actions, "Event Reset", new ActionListener() { public void actionPerformed(ActionEvent e) { _statusUpdateWorker.eventReset(); } });
    VScopeFrame.addItem(actions, "Alarm Reset", new ActionListener() { public void actionPerformed(ActionEvent e) { _statusUpdateWorker.alarmReset(); } });
    bar.add(setup);
    bar.add(view);
    bar.add(actions);
    return bar;
  }

  synchronized void openWaveforms()
  {
    // A dialog that has been disposed is no longer displayable, so a fresh one is built instead of
    // showing the dead one.
    if (_waveform == null || !_waveform.isDisplayable())
      _waveform = new OASISWaveformDlg(this);
    _waveform.setVisible(true);
  }

  void openBuilding()
  {
    if (_building != null)
    {
      _building.toFront();
      return;
    }
    OASISBuildingFrame b = new OASISBuildingFrame(_customerTitle);
    // Clearing the reference when the building window is closed makes the next openBuilding build
    // a new frame instead of calling toFront on a disposed one.
    b.addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent e)
      {
        _building = null;
      }
    });
    b.setVisible(true);
    _building = b;
  }

  // -------------------------------------------------------------------------------------------
  // Module side
  // -------------------------------------------------------------------------------------------

  /** Notes the arrival time of its source (rbN) and hands the data to the waveform window. */
  public void arrivals(SMARTSData d)
  {
    String id = d.getDigitizerId();
    if (id != null && id.startsWith("rb"))
    {
      // For "rb3" this gives n = 3, which is stored at index 2; n must be positive so that n - 1
      // is a valid index.
      int n = Misc.atoi(id.substring(2));
      if (n > 0)
      {
        synchronized (this)
        {
          // Growing and writing happen under the same lock as nSources and arrivalTimes, so
          // readers see a consistent array.
          growSources(n);
          _arrivalTimes[n - 1] = System.currentTimeMillis();
        }
      }
    }
    // Reads the field once, so the same dialog is both tested and called even if openWaveforms
    // replaces it in between.
    OASISWaveformDlg w = _waveform;
    if (w != null && w.isDisplayable())
      w.arrivals(d);
  }

  /**
   * "OASIS Trigger level contributors" raises the level of each contributor (~ separated), never
   * lowers it; "OASIS AlarmReset" clears them all.
   */
  public void broadcasts(Parameters p)
  {
    // Only messages whose Argv0 is OASIS (in any case) are handled. Argv1 is the command, Argv2
    // the level and Argv3 the contributor list.
    if (!p.getValue("Argv0", "").equalsIgnoreCase("OASIS"))
      return;
    String cmd = p.getValue("Argv1", "");
    if (cmd.equalsIgnoreCase("Trigger"))
    {
      int level = p.getInt("Argv2", 0);
      StringTokenizer st = new StringTokenizer(p.getValue("Argv3", ""), "~");
      while (st.hasMoreTokens())
      {
        String who = st.nextToken();
        OASISContributorInfo info = (OASISContributorInfo) _contributors.get(who);
        if (info == null)
        {
          info = new OASISContributorInfo();
          _contributors.put(who, info);
        }
        // Levels only rise: after "Trigger 3 A~B" then "Trigger 2 A", A stays at 3.
        if (info._triggerLevel < level)
          info._triggerLevel = level;
      }
      systemLog("Trigger level " + level + ": " + p.getValue("Argv3", ""));
    }
    else if (cmd.equalsIgnoreCase("AlarmReset"))
    {
      _contributors.clear();
      systemLog("Alarms reset");
    }
  }

  /** Highest trigger level of any contributor since the last alarm reset (0 = none). */
  int triggerLevel()
  {
    int level = 0;
    for (Enumeration e = _contributors.elements(); e.hasMoreElements();)
      level = Math.max(level, ((OASISContributorInfo) e.nextElement())._triggerLevel);
    return level;
  }

  // -------------------------------------------------------------------------------------------
  // Sources and digitizers
  // -------------------------------------------------------------------------------------------

  private void growSources(int n)
  {
    // Only grows: old times are copied across and the new slots start at 0, so a smaller n leaves
    // the array untouched.
    if (n > _arrivalTimes.length)
    {
      long[] t = new long[n];
      System.arraycopy(_arrivalTimes, 0, t, 0, _arrivalTimes.length);
      _arrivalTimes = t;
    }
  }

  /** Adds the rows of sources (and, with Republish, remote digitizers) not shown yet. */
  void checkForNewDigitizers()
  {
    Parameters params = RuntimeParams.getParams();
    synchronized (this)
    {
      // Extends the sources over consecutive rbN.Name parameters and stops at the first missing N;
      // with rb1 and rb2 present, a gap at rb3 leaves rb4 unseen.
      for (int n = _arrivalTimes.length + 1; params.getValue("rb" + n + ".Name") != null; n++)
        growSources(n);
    }
    if (params.getBoolean("Republish", false))
    {
      for (Enumeration e = params.getTags(); e.hasMoreElements();)
      {
        String tag = (String) e.nextElement();
        int dot = tag.indexOf('.');
        // Keeps only rbX.Y.Name tags. For "rb2.Name" the first dot is the dot of ".Name" (3 == 8 -
        // 5), so the plain source name is skipped. For "rb2.A.Name", src is "rb2" and dig is "A".
        if (!tag.startsWith("rb") || !tag.endsWith(".Name") || dot < 0 || dot == tag.length() - 5)
          continue;
        String src = tag.substring(0, dot);
        String dig = tag.substring(dot + 1, tag.length() - 5);
        boolean known = false;
        for (int i = 0; i < _srcList.size(); i++)
          known |= _srcList.get(i).equals(src) && _digList.get(i).equals(dig);
        if (!known)
          addRow(src, params.getValue(tag), dig);
      }
    }
    else
    {
      // Adds rows from the current row count up to the source count: with 2 rows and an arrival
      // from rb4, rows rb3 and rb4 are added, and rb3 is named "rb3" when it has no rb3.Name.
      for (int n = _srcList.size() + 1; n <= nSources(); n++)
        addRow("rb" + n, params.getValue("rb" + n + ".Name", "rb" + n), "rb" + n);
    }
  }

  private synchronized void addRow(String src, String name, String dig)
  {
    _srcList.add(src);
    _nameList.add(name);
    _digList.add(dig);
    // The log name uses the display name, as setUpLogfiles does when it reopens the logs.
    _digitizerLogFiles.add(openLog("OASIS_" + name + ".log"));
    systemLog("New digitizer " + name + " (" + src + ")");
  }

  Vector srcList() { return _srcList; }

  Vector nameList() { return _nameList; }

  Vector digList() { return _digList; }

  synchronized int nSources() { return _arrivalTimes.length; }

  int nDigitizers() { return _srcList.size(); }

  /**
   * Returns the array itself, not a copy.
   */
  synchronized long[] arrivalTimes() { return _arrivalTimes; }

  Vector parameters() { return _parameters; }

  OASISStatusTable digitizerActivity() { return _digitizerActivity; }

  // -------------------------------------------------------------------------------------------
  // Status display
  // -------------------------------------------------------------------------------------------

  Color activityColor() { return _activityColor; }

  void setActivityColor(Color c) { _activityColor = c; }

  Color statusColor() { return _statusColor; }

  void setStatusColor(Color c) { _statusColor = c; }

  JComponent systemActivity() { return _systemActivity; }

  OASISBuildingFrame building() { return _building; }

  LabeledTextField lastDataTime() { return _lastDataTime; }

  LabeledTextField eventCount() { return _eventCount; }

  LabeledTextField lastEvent() { return _lastEvent; }

  JComponent statusPane() { return _statusPane; }

  /** Title (with logo), status line, digitizer table and log area. */
  void updateDisplayOrganization()
  {
    // The worker is paused while the content pane is emptied and rebuilt, and resumed only after
    // validate(), so its refreshes do not run against a half-built layout.
    _statusUpdateWorker.pause();
    getContentPane().removeAll();
    getContentPane().setLayout(new BorderLayout(10, 10));

    JLabel title = new JLabel(_customerTitle, JLabel.CENTER);
    title.setFont(new Font("Dialog", Font.BOLD, 24));
    // The logo is a file path and is shown only if the file exists; otherwise the title is text
    // only.
    if (_customerLogo.length() > 0 && new File(_customerLogo).exists())
      title.setIcon(new ImageIcon(_customerLogo));
    getContentPane().add(title, BorderLayout.NORTH);

    _statusPane.removeAll();
    _statusPane.setLayout(new GridLayout(1, 4, 10, 0));
    _statusPane.add(_systemActivity);
    _statusPane.add(_lastDataTime);
    _statusPane.add(_eventCount);
    _statusPane.add(_lastEvent);
    JPanel table = new JPanel(new FlowLayout(FlowLayout.LEFT));
    table.add(_digitizerActivity);
    JScrollPane tableScroll = new JScrollPane(table);
    tableScroll.setPreferredSize(new Dimension(900, 300));
    JPanel center = new JPanel(new BorderLayout(10, 10));
    center.add(_statusPane, BorderLayout.NORTH);
    center.add(tableScroll, BorderLayout.CENTER);
    getContentPane().add(center, BorderLayout.CENTER);

    _logArea.setRows(_logRows);
    getContentPane().add(new JScrollPane(_logArea), BorderLayout.SOUTH);
    setTitle("OASIS " + _customerTitle);
    validate();
    _statusUpdateWorker.unpause();
  }

  // -------------------------------------------------------------------------------------------
  // Logs
  // -------------------------------------------------------------------------------------------

  private LogFile openLog(String name)
  {
    // Logs are off for any value other than 1. Callers store the null, and digitizerLog and
    // setUpLogfiles skip null entries.
    if (_logsEnabled != 1)
      return null;
    try
    {
      LogFile f = new LogFile(new File(_logDirectory.length() > 0 ? _logDirectory : ".", name).getPath());
      // The long multiply keeps large sizes from overflowing int; the default of 1024 K gives
      // 1048576 bytes.
      f.setMaxSize(_logSizeInK * 1024L, 10);
      return f;
    }
    catch (IOException e)
    {
      // A log that cannot be opened is reported and left null, so the monitor keeps running
      // without it.
      UserMsg.error("OASISGUI: " + name + ": " + e);
      return null;
    }
  }

  /** (Re)opens the system log and one log per digitizer with the current settings. */
  synchronized void setUpLogfiles()
  {
    if (_systemLogFile != null)
      _systemLogFile.close();
    _systemLogFile = openLog("OASISSystem.log");
    for (int i = 0; i < _digitizerLogFiles.size(); i++)
    {
      if (_digitizerLogFiles.get(i) != null)
        ((LogFile) _digitizerLogFiles.get(i)).close();
      // Reopening uses the current directory, size and enable settings, so changes from the log
      // dialog take effect here; with logs off, every entry becomes null.
      _digitizerLogFiles.set(i, openLog("OASIS_" + _nameList.get(i) + ".log"));
    }
  }

  /** Time-stamped line on the screen and in the system log. */
  synchronized void systemLog(String line)
  {
    // The screen line carries a GMT time stamp and is built before the file write.
    final String s = new GMTCalendar(System.currentTimeMillis()).toShortString() + "  " + line + "\n";
    if (_systemLogFile != null)
    {
      _systemLogFile.append(null, line);
      _systemLogFile.flush();
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _logArea.append(s);
        // Once the area passes 500 lines, each append removes the first line, so the area stays
        // near that length.
        if (_logArea.getLineCount() > 500)
          _logArea.replaceRange("", 0, _logArea.getText().indexOf('\n') + 1);
        _logArea.setCaretPosition(_logArea.getDocument().getLength());
      }
    });
  }

  synchronized void digitizerLog(int i, String line)
  {
    // An index past the rows, or a row whose log is null, writes nothing.
    LogFile f = i < _digitizerLogFiles.size() ? (LogFile) _digitizerLogFiles.get(i) : null;
    if (f != null)
    {
      f.append(null, line);
      f.flush();
    }
  }

  // -------------------------------------------------------------------------------------------
  // Settings
  // -------------------------------------------------------------------------------------------

  private static ConfigFile load(String name)
  {
    ConfigFile c = new ConfigFile(name);
    try
    {
      // A missing or unreadable file leaves an empty config, so every lookup returns its default.
      c.read();
    }
    catch (IOException e)
    {
      // a new file is written on the first change
    }
    return c;
  }

  /**
   * Static and synchronized so the file is read only once even if several threads ask for it first
   * at the same time.
   */
  public static synchronized ConfigFile cfg()
  {
    if (_cfg == null)
      _cfg = load("./config/OASIS.cfg");
    return _cfg;
  }

  public static synchronized ConfigFile wfCfg()
  {
    if (_wfCfg == null)
      _wfCfg = load("./config/OASISWaveform.cfg");
    return _wfCfg;
  }

  String customerTitle() { return _customerTitle; }

  void setCustomerTitle(String s) { _customerTitle = s; }

  String customerLogo() { return _customerLogo; }

  void setCustomerLogo(String s) { _customerLogo = s; }

  int logsEnabled() { return _logsEnabled; }

  void setLogsEnabled(int i) { _logsEnabled = i; }

  int logSizeInK() { return _logSizeInK; }

  void setLogSizeInK(int i) { _logSizeInK = i; }

  int logInterval() { return _logInterval; }

  void setLogInterval(int i) { _logInterval = i; }

  int logRows() { return _logRows; }

  void setLogRows(int i) { _logRows = i; }

  String logDirectory() { return _logDirectory; }

  void setLogDirectory(String s) { _logDirectory = s; }
}
