package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * State-of-health window of the unit, created by module SOHView. Lists the broadcasts it hears and
 * the last data time of each digitizer; its Tools menu opens the channel ID decoder (DecodeDlg),
 * the file viewer, the filter designer and the unit utilities. The decoder's lists come from the
 * module's keys Sources (3 channels per site: Z,N,E), Structures (3 per site: V,Y,X; any entry turns
 * structure mode on) and Frequencies (Hz), each a comma list; InfoLink and CimarronLink are the
 * addresses the Help menu opens.
 */
public class SOHGUI extends JFrame
{
  boolean _vimStruct = false;
  private Parameters _cfg;
  private JTextArea _log = new JTextArea(12, 60);
  private JLabel _status = new JLabel(" ");
  private TreeMap _lastData = new TreeMap();

  public SOHGUI(Parameters cfg)
  {
    super("State of Health");
    _cfg = cfg;
    _vimStruct = readStructs().length > 0;
    addWindowListener(new SOHGUIWindowAdapter(this));
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    JMenuBar bar = new JMenuBar();
    JMenu setup = new JMenu("Setup");
    PGAGUI.item(setup, "General...").addActionListener(new SOHGUI_general_actionAdapter(this));
    PGAGUI.item(setup, "Logs...").addActionListener(new SOHGUI_logs_actionAdapter(this));
    PGAGUI.item(setup, "Digitizers...").addActionListener(new SOHGUI_digitizers_actionAdapter(this));
    PGAGUI.item(setup, "Filters...").addActionListener(new SOHGUI_filters_actionAdapter(this));
    JMenu tools = new JMenu("Tools");
    PGAGUI.item(tools, "Decode Channel ID...").addActionListener(new SOHGUI_decode_actionAdapter(this));
    PGAGUI.item(tools, "Extract...").addActionListener(new SOHGUI_extract_actionAdapter(this));
    PGAGUI.item(tools, "File Viewer...").addActionListener(new SOHGUI_viewer_actionAdapter(this));
    PGAGUI.item(tools, "Event Reset").addActionListener(new SOHGUI_eventReset_actionAdapter(this));
    PGAGUI.item(tools, "Local Unit...").addActionListener(new SOHGUI_local_actionAdapter(this));
    Parameters hw = SMARTSModule.getHardwareConfig();
    for (Enumeration e = hw.getTags(); e.hasMoreElements(); )
    {
      String tag = (String)e.nextElement();
      if (tag.endsWith(".RBServer"))
        PGAGUI.item(tools, tag.substring(0, tag.length() - 9) + " (" + hw.getValue(tag) + ")...")
          .addActionListener(new SOHGUI_rblink_actionAdapter(this, hw.getValue(tag)));
    }
    JMenu help = new JMenu("Help");
    PGAGUI.item(help, "Information...").addActionListener(new SOHGUI_infolink_actionAdapter(this));
    PGAGUI.item(help, "Cimarron...").addActionListener(new SOHGUI_cimarron_actionAdapter(this));
    bar.add(setup);
    bar.add(tools);
    bar.add(help);
    setJMenuBar(bar);
    _log.setEditable(false);
    getContentPane().add(new JScrollPane(_log), BorderLayout.CENTER);
    getContentPane().add(_status, BorderLayout.SOUTH);
    pack();
  }

  public void arrivals(SMARTSData data)
  {
    PGAGUI.lastData(_lastData, _status, data);
  }

  public void broadcasts(final Parameters p)
  {
    final String line = new GMTCalendar().toString() + "  " + p.toSingleLine(" ");
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _log.append(line + "\n");
      }
    });
  }

  private String[] list(String key)
  {
    String v = _cfg.getValue(key, "").trim();
    return v.length() == 0 ? new String[0] : v.split("\\s*,\\s*");
  }

  /** A fresh array each call: DecodeDlg appends " Hz" to the entries. */
  String[] readFrequencies()
  {
    return list("Frequencies");
  }

  String[] readSources()
  {
    return list("Sources");
  }

  String[] readStructs()
  {
    return list("Structures");
  }

  /** The channel behind a selection (type 0 source, 1 structure), or "--". */
  String lookupRaw(int type, int comp, int site, int freq)
  {
    String[] l = type == 0 ? readSources() : readStructs();
    int i = site * 3 + comp;
    return (i < 0 || i >= l.length) ? "--" : l[i];
  }

  /** The 3-character ID: component letter, site and frequency as 1-based base-36 digits. */
  String lookupName(int type, int comp, int site, int freq)
  {
    String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    return "" + (type == 0 ? "ZNE" : "VYX").charAt(comp) + digits.charAt(site + 1) + digits.charAt(freq + 1);
  }

  void decode_actionPerformed(ActionEvent e)
  {
    new DecodeDlg(this).setVisible(true);
  }

  /** Asks for the start time of an extraction; only logs it, as no module takes the request. */
  void extract_actionPerformed(ActionEvent e)
  {
    DateTimeDlg dlg = new DateTimeDlg(this, "Extract from", System.currentTimeMillis(), true);
    dlg.setVisible(true);
    long t = dlg.getTime();
    if (t >= 0)
      UserMsg.log("SOHGUI: extract from " + new GMTCalendar(t).toString());
  }

  void viewer_actionPerformed(ActionEvent e)
  {
    launch("kmi.smarts.smartsviewer.SMARTSViewerApp");
  }

  void filters_actionPerformed(ActionEvent e)
  {
    launch("kmi.filtergen.Filter");
  }

  /** Starts a desktop program of the suite in a process of its own. */
  static void launch(String mainClass)
  {
    try
    {
      new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), mainClass).inheritIO().start();
    }
    catch (Exception ex)
    {
      UserMsg.error("SOHGUI: " + mainClass + ": " + ex);
    }
  }

  void infolink_actionPerformed(ActionEvent e)
  {
    browse("InfoLink");
  }

  void cimarron_actionPerformed(ActionEvent e)
  {
    browse("CimarronLink");
  }

  private void browse(String key)
  {
    try
    {
      Desktop.getDesktop().browse(new URI(_cfg.getValue(key, "")));
    }
    catch (Exception ex)
    {
      UserMsg.error("SOHGUI: " + key + ": " + ex);
    }
  }

  void digitizers_actionPerformed(ActionEvent e)
  {
    PGAGUI.showDigitizers(this, _lastData);
  }

  void eventReset_actionPerformed(ActionEvent e)
  {
    PGAGUI.eventReset();
  }

  void general_actionPerformed(ActionEvent e)
  {
    PGAGUI.showGeneral(this);
  }

  void logs_actionPerformed(ActionEvent e)
  {
    PGAGUI.showLogs();
  }

  void local_actionPerformed(ActionEvent e)
  {
    PGAGUI.utilities("localhost");
  }

  void rblink_actionPerformed(ActionEvent e, String ipaddr)
  {
    PGAGUI.utilities(ipaddr);
  }

  void exitForm(WindowEvent e)
  {
    dispose();
  }
}
