/*
 * Shows the state of three alarm outputs and the SOH output, the current SOH messages, and the
 * last data time per digitizer. broadcasts() keeps only broadcasts whose Argv0 is "PGA" and
 * applies them on the Swing thread. The alarm buttons and the reset action go out as broadcasts
 * through send(), so a button's colour changes only when the resulting state is broadcast back.
 * The static helpers take their state and owner as arguments, so other windows can call them with
 * their own maps and labels.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * PGA panel of the unit, created by module PGASOH. Shows the alarm 1..3 and SOH output states and
 * the SOH messages that module PGAGPIO broadcasts ("PGA Alarm<n>GPIO", "PGA SOHGPIO", "PGA MSG",
 * "PGA MSGOK"), and the last data time of each digitizer. Alarm reset broadcasts NOTIFY ALARM OFF;
 * the alarm buttons switch their output by hand (Alarm<n>GPIO On/Off).
 */
public class PGAGUI extends JFrame
{
  static final Color ALARM = Color.red;
  /**
   * Dark green for an output that is off.
   */
  static final Color QUIET = new Color(0, 160, 0);
  /**
   * Indexed by the item number in a message key; other numbers are shown as the bare number.
   */
  static final String[] SOH_ITEMS = { "Temperature", "Humidity", "Battery", "Voltage", "Data flow",
    "Clock quality", "Drift", "Storage" };

  JButton[] _alarm = { new JButton("Alarm 1"), new JButton("Alarm 2"), new JButton("Alarm 3") };
  /**
   * The last state reported by broadcasts rather than by button presses; toggleAlarm sends the
   * opposite of it.
   */
  boolean[] _alarmOn = new boolean[3];
  JLabel _soh = new JLabel("SOH OK", JLabel.CENTER);
  boolean _sohOn = false;
  /** SOH message per "item.digitizer" key, as the last PGA MSG left it. */
  TreeMap _sohMsgs = new TreeMap();
  JTextArea _msgArea = new JTextArea(8, 50);
  /** Last data time per digitizer. */
  TreeMap _lastData = new TreeMap();
  JLabel _status = new JLabel(" ");

  public PGAGUI()
  {
    super("PGA / SOH");
    addWindowListener(new PGAGUIWindowAdapter(this));
    // The frame does not close by itself, so closing goes only through the window listener added
    // above; exitForm disposes the frame.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setJMenuBar(menuBar());
    // One row of five cells: the three alarm buttons, the SOH label and the reset button.
    JPanel alarms = new JPanel(new GridLayout(1, 5, 4, 4));
    alarms.add(_alarm[0]);
    alarms.add(_alarm[1]);
    alarms.add(_alarm[2]);
    _alarm[0].addActionListener(new PGAGUI_alarm1_actionAdapter(this));
    _alarm[1].addActionListener(new PGAGUI_alarm2_actionAdapter(this));
    _alarm[2].addActionListener(new PGAGUI_alarm3_actionAdapter(this));
    for (int i = 0; i < 3; i++)
    {
      // Opaque so that the background colour is actually painted.
      _alarm[i].setOpaque(true);
      _alarm[i].setBackground(QUIET);
    }
    _soh.setOpaque(true);
    _soh.setBackground(QUIET);
    alarms.add(_soh);
    JButton reset = new JButton("Alarm Reset");
    reset.addActionListener(new PGAGUI_alarmReset_actionAdapter(this));
    alarms.add(reset);
    _msgArea.setEditable(false);
    getContentPane().add(alarms, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(_msgArea), BorderLayout.CENTER);
    getContentPane().add(_status, BorderLayout.SOUTH);
    pack();
  }

  private JMenuBar menuBar()
  {
    JMenuBar bar = new JMenuBar();
    JMenu setup = new JMenu("Setup");
    item(setup, "General...").addActionListener(new PGAGUI_general_actionAdapter(this));
    item(setup, "Logs...").addActionListener(new PGAGUI_logs_actionAdapter(this));
    item(setup, "Digitizers...").addActionListener(new PGAGUI_digitizers_actionAdapter(this));
    JMenu actions = new JMenu("Actions");
    item(actions, "Event Reset").addActionListener(new PGAGUI_eventReset_actionAdapter(this));
    item(actions, "Alarm Reset").addActionListener(new PGAGUI_alarmReset_actionAdapter(this));
    item(actions, "SOH Messages...").addActionListener(new PGAGUI_soh_actionAdapter(this));
    JMenu utils = new JMenu("Utilities");
    item(utils, "Local Unit...").addActionListener(new PGAGUI_local_actionAdapter(this));
    Parameters hw = SMARTSModule.getHardwareConfig();
    for (Enumeration e = hw.getTags(); e.hasMoreElements(); )
    {
      String tag = (String)e.nextElement();
      // Adds one Utilities item per hardware tag ending in ".RBServer"; the substring drops those
      // 9 characters, so a tag "Unit2.RBServer" is labelled "Unit2 (<value>)...", and the tag's
      // value is the host the item opens.
      if (tag.endsWith(".RBServer"))
        item(utils, tag.substring(0, tag.length() - 9) + " (" + hw.getValue(tag) + ")...")
          .addActionListener(new PGAGUI_rblink_actionAdapter(this, hw.getValue(tag)));
    }
    bar.add(setup);
    bar.add(actions);
    bar.add(utils);
    return bar;
  }

  static JMenuItem item(JMenu menu, String text)
  {
    JMenuItem mi = new JMenuItem(text);
    menu.add(mi);
    return mi;
  }

  public void arrivals(SMARTSData data)
  {
    lastData(_lastData, _status, data);
  }

  /** Keeps the last data time of each digitizer for the status line and the digitizer list (SOHGUI too). */
  static void lastData(final TreeMap lastData, final JLabel status, final SMARTSData data)
  {
    // Records with no digitizer id or no rate are ignored.
    if (data.getDigitizerId() == null || data.getSPS() <= 0)
      return;
    // The map and the label are changed only on the Swing thread, where the dialogs that read them
    // also run.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        lastData.put(data.getDigitizerId(), data.getStartTime());
        status.setText("Last data: " + data.getDigitizerId() + " "
          + new GMTCalendar(data.getStartTime()).toString());
      }
    });
  }

  /** Follows the PGA broadcasts of module PGAGPIO. */
  public void broadcasts(final Parameters p)
  {
    // Filtered on the caller's thread before anything is posted; all other broadcasts are dropped.
    if (!p.getValue("Argv0", "").equals("PGA"))
      return;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        String what = p.getValue("Argv1", "");
        boolean on = p.getBoolean("Argv2", false);
        if (what.equals("SOHGPIO"))
        {
          _sohOn = on;
          _soh.setText(on ? "SOH FAULT" : "SOH OK");
          _soh.setBackground(on ? ALARM : QUIET);
        }
        else if (what.equals("MSG"))
        {
          // The key is item number "." digitizer index, e.g. "3.0", which showMessages parses
          // back; a missing Argv6 removes that message.
          String key = p.getValue("Argv4", "") + "." + p.getValue("Argv5", "");
          if (p.getValue("Argv6") == null)
            _sohMsgs.remove(key);
          else
            _sohMsgs.put(key, p.getValue("Argv6"));
          showMessages();
        }
        else if (what.equals("MSGOK"))
        {
          _sohMsgs.clear();
          showMessages();
        }
        else
          for (int i = 0; i < 3; i++)
            if (what.equals("Alarm" + (i + 1) + "GPIO"))
            {
              _alarmOn[i] = on;
              _alarm[i].setBackground(on ? ALARM : QUIET);
            }
      }
    });
  }

  private void showMessages()
  {
    StringBuffer sb = new StringBuffer();
    // Keys come in TreeMap string order, so "10.0" comes before "2.0". Both sides of the dot must
    // be integers or parseInt throws. Key "3.0" prints as "dig1 Voltage: …", because the digitizer
    // index is shown plus one.
    for (Iterator it = _sohMsgs.keySet().iterator(); it.hasNext();)
    {
      String key = (String)it.next();
      int dot = key.indexOf('.');
      int item = Integer.parseInt(key.substring(0, dot));
      sb.append("dig" + (Integer.parseInt(key.substring(dot + 1)) + 1) + " "
        + (item < SOH_ITEMS.length ? SOH_ITEMS[item] : "" + item) + ": " + _sohMsgs.get(key) + "\n");
    }
    _msgArea.setText(sb.toString());
  }

  static void send(String... argv)
  {
    // Argc holds the count and Argv0.. hold the words, the same layout broadcasts() reads.
    Parameters p = new Parameters();
    p.setValue("Argc", "" + argv.length);
    for (int i = 0; i < argv.length; i++)
      p.setValue("Argv" + i, argv[i]);
    SMARTSModule.broadcast(p);
  }

  /** Switches alarm output n (0..2) to the opposite of the state shown. */
  private void toggleAlarm(int n)
  {
    // For example, alarm 1 shown on sends "Alarm1GPIO" "Off".
    send("Alarm" + (n + 1) + "GPIO", _alarmOn[n] ? "Off" : "On");
  }

  void alarm1_actionPerformed(ActionEvent e)
  {
    toggleAlarm(0);
  }

  void alarm2_actionPerformed(ActionEvent e)
  {
    toggleAlarm(1);
  }

  void alarm3_actionPerformed(ActionEvent e)
  {
    toggleAlarm(2);
  }

  void alarmReset_actionPerformed(ActionEvent e)
  {
    send("NOTIFY", "ALARM", "OFF");
  }

  void eventReset_actionPerformed(ActionEvent e)
  {
    eventReset();
  }

  /** Zeroes the persistent event count, as the OASIS status worker does. */
  static void eventReset()
  {
    SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
    UserMsg.log("Event counts reset");
  }

  void soh_actionPerformed(ActionEvent e)
  {
    // The text shown is the message area's text as showMessages last wrote it.
    JOptionPane.showMessageDialog(this, _sohMsgs.isEmpty() ? "No SOH messages" : _msgArea.getText(),
      "SOH Messages", _sohMsgs.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
  }

  void digitizers_actionPerformed(ActionEvent e)
  {
    showDigitizers(this, _lastData);
  }

  /** Lists the digitizers heard from, with their last data time. */
  static void showDigitizers(JFrame owner, TreeMap lastData)
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = lastData.keySet().iterator(); it.hasNext();)
    {
      String dig = (String)it.next();
      // Values are read back as Long, the type lastData stores.
      sb.append(dig + "  " + new GMTCalendar(((Long)lastData.get(dig)).longValue()).toString() + "\n");
    }
    JOptionPane.showMessageDialog(owner, sb.length() == 0 ? "No data yet" : sb.toString(), "Digitizers",
      JOptionPane.INFORMATION_MESSAGE);
  }

  void general_actionPerformed(ActionEvent e)
  {
    showGeneral(this);
  }

  /** The unit's hardware and site settings, read-only. */
  static void showGeneral(JFrame owner)
  {
    textWindow("General", "hardware.cfg\n" + SMARTSModule.getHardwareConfig().toSingleLine("\n")
      + "\n\nsite.cfg\n" + SMARTSModule.getSMARTSConfig().toSingleLine("\n"));
  }

  void logs_actionPerformed(ActionEvent e)
  {
    showLogs();
  }

  /** The station's run and error logs. */
  static void showLogs()
  {
    textWindow("Logs", readFile("SMARTSLog.txt") + "\n----- SMARTSError.txt -----\n" + readFile("SMARTSError.txt"));
  }

  static String readFile(String name)
  {
    try
    {
      // The file name is resolved against the working directory, and the bytes are decoded with
      // the platform default charset.
      return new String(Files.readAllBytes(new File(name).toPath()));
    }
    catch (Exception ex)
    {
      // A read failure becomes text, so the log window still opens and shows the error.
      return name + ": " + ex;
    }
  }

  static void textWindow(String title, String text)
  {
    JFrame f = new JFrame(title);
    JTextArea ta = new JTextArea(text, 25, 80);
    ta.setEditable(false);
    f.getContentPane().add(new JScrollPane(ta));
    f.pack();
    f.setVisible(true);
  }

  void local_actionPerformed(ActionEvent e)
  {
    utilities("localhost");
  }

  void rblink_actionPerformed(ActionEvent e, String ipaddr)
  {
    utilities(ipaddr);
  }

  /** Opens the console / OS / file transfer utilities for a unit. */
  static void utilities(String host)
  {
    SMARTSUtilsContainer c = new SMARTSUtilsContainer(host, host, "FULL");
    try
    {
      c.init();
    }
    catch (Exception ex)
    {
      // If init fails, the error is reported and no window is opened.
      UserMsg.error("Utilities for " + host + ": " + ex);
      return;
    }
    JFrame f = new JFrame(host);
    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    f.setContentPane(c);
    f.pack();
    f.setVisible(true);
  }

  void exitForm(WindowEvent e)
  {
    dispose();
  }
}
