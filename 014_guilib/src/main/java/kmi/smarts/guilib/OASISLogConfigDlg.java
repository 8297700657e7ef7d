/*
 * Dialog that edits the parent OASISGUI's logging settings: whether logging is on, the maximum
 * size of each log file in kb, the minutes between entries, the initial row count of the log
 * display, and the log directory. Fields are filled from the parent when the dialog is built, and
 * Browse replaces the directory with a chosen folder. OK parses and checks the three numbers, then
 * for each setting calls the parent's setter and stores the parent's value in the shared
 * configuration. It then rebuilds the log files and refreshes and re-maximizes the parent. Cancel
 * or closing the window disposes without changing anything.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Misc;

public class OASISLogConfigDlg extends JDialog {
  JPanel panel1 = new JPanel();
  JPanel panel2 = new JPanel();
  JPanel insetsPanel1 = new JPanel();
  JPanel insetsPanel2 = new JPanel();
  JPanel insetsPanel3 = new JPanel();
  JPanel insetsPanel4 = new JPanel();
  JButton closeButton = new JButton();
  JButton cancelButton = new JButton();
  /**
   * These entry fields stay null until jbInit builds them.
   */
  LabeledChoiceField logsEnabled = null;
  LabeledTextField  logSizeInK = null;
  LabeledTextField logInterval = null;
  LabeledTextField logRows = null;
  JButton browseLogDirectory = new JButton();
  JTextField logDirectory = null;
  Border logDirBorder;
  Border titleBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  /**
   * The owner window: it supplies the initial values, receives the validated settings and is the
   * reference for centering.
   */
  OASISGUI _parent = null;

  public OASISLogConfigDlg(OASISGUI files) {
    super(files);
    _parent = files;
    // Needed so processWindowEvent below receives window events, which is how the close box
    // becomes Cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    // A failure while building is only printed, and pack still runs on whatever components were
    // added.
    try  {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  // center the window when it appears
  public void setVisible(boolean flag) {
    // Centering runs on every call, including setVisible(false).
    GUI.centerComponent(this, _parent);
    super.setVisible(flag);
  }

  private void jbInit() throws Exception  {
    this.setTitle("Log File Setup");
    this.setResizable(false);
   // setup the entry fields
    String yes_no[] = {"No", "Yes"};
    logsEnabled = new LabeledChoiceField("Enabled", yes_no, false, null);
    logsEnabled.setToolTipText("Logging enabled");
    // The combo index is used as the stored value, with 0 for "No" and 1 for "Yes", so the
    // parent's value must be 0 or 1 to match an entry.
    logsEnabled.getComboBox().setSelectedIndex(_parent.logsEnabled());
    // Numeric settings are shown as decimal text here and parsed back with Misc.atoi on OK.
    logSizeInK = new LabeledTextField("Max Log Size (kb)", ""+_parent.logSizeInK(), true, null);
    logSizeInK.setToolTipText("Maximum size of the log files (each) in kb");
    logInterval = new LabeledTextField("Log Entry Interval (minutes)", ""+_parent.logInterval(), true, null);
    logInterval.setToolTipText("Time interval (in minutes) between log entries");
    logRows = new LabeledTextField("Log display field size (rows)", ""+_parent.logRows(), true, null);
    logRows.setToolTipText("Initial height of log display field (in rows)");
    logDirectory = new JTextField(_parent.logDirectory(), 30);
    logDirectory.setToolTipText("Log File Directory (none is current directory)");
    browseLogDirectory.addActionListener(new LogConfigDlg_browse_actionAdapter(this));
    browseLogDirectory.setText("Browse");
   // create borders for the input areas
    titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Log File Properties",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    logDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Log Directory",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    // setup layouts
    panel1.setLayout(borderLayout1);
    insetsPanel1.setLayout(flowLayout1);
    // The outer grid stacks the properties panel above the directory panel.
    gridLayout1.setRows(2);
    gridLayout1.setColumns(1);
    // Four rows, one per setting, filled in the order the fields are added below.
    gridLayout2.setRows(4);
    gridLayout2.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
    insetsPanel3.setLayout(gridLayout2);
    // insetsPanel4 keeps JPanel's default FlowLayout, so the directory field and Browse sit side
    // by side.
    insetsPanel4.setBorder(logDirBorder);
    insetsPanel4.add(logDirectory);
    insetsPanel4.add(browseLogDirectory);
 	// setup the buttons
    closeButton.addActionListener(new LogConfigDlg_close_actionAdapter(this));
    closeButton.setText("OK");
    cancelButton.addActionListener(new LogConfigDlg_cancel_actionAdapter(this));
    cancelButton.setText("Cancel");
	// lay it out
    getContentPane().add(panel1, null);
    insetsPanel2.add(insetsPanel3);
    insetsPanel2.add(insetsPanel4);
    insetsPanel3.setBorder(titleBorder);
    insetsPanel3.add(logsEnabled);
    insetsPanel3.add(logSizeInK);
    insetsPanel3.add(logInterval);
    insetsPanel3.add(logRows);
    panel2.add(insetsPanel2,  BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    insetsPanel1.add(cancelButton, null);
    panel1.add(insetsPanel1,  BorderLayout.SOUTH);
    panel1.add(panel2,  BorderLayout.NORTH);
  }

  // find and select a log file directory
  void browse_actionPerformed(ActionEvent e)  {
      JFileChooser chooser = new JFileChooser(".");
      // Only folders can be chosen, and no extension is added to the path.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle("Select a log file directory");
   	  // Any result other than approval leaves the current directory text unchanged.
   	  if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
      logDirectory.setText(chooser.getSelectedFile().getPath()); // this is a directory
  }

  // update the log parameters and close up
  void close_actionPerformed(ActionEvent e)  {
        // Whatever Misc.atoi returns for text it cannot read is held to the same bounds as a typed
        // number.
        int kb = Misc.atoi(logSizeInK.getText());
        int min = Misc.atoi(logInterval.getText());
        int rows = Misc.atoi(logRows.getText());
        // All values are checked before any is applied. On an error return the dialog stays open
        // and nothing is applied or saved.
        if (kb <= 0) {GUI.error("Invalid maximum log size!"); return;}
        if (min <= 0) {GUI.error("Invalid log interval!"); return;}
        // At least 6 rows are required: 5 is rejected and 6 is accepted.
        if (rows <= 5) {GUI.error("Invalid log rows!"); return;}
        // update the parameters
        _parent.setLogsEnabled(logsEnabled.getComboBox().getSelectedIndex());
        OASISGUI.cfg().setValue("LogsEnabled", ""+_parent.logsEnabled());
        _parent.setLogSizeInK(kb);
        OASISGUI.cfg().setValue("LogSizeInK", ""+_parent.logSizeInK());
        _parent.setLogInterval(min);
        OASISGUI.cfg().setValue("LogInterval", ""+_parent.logInterval());
        _parent.setLogRows(rows);
        OASISGUI.cfg().setValue("LogRows", ""+_parent.logRows());
        // The directory text is stored without any check, so an empty field is saved as empty.
        _parent.setLogDirectory(logDirectory.getText());
        OASISGUI.cfg().setValue("LogDirectory", _parent.logDirectory());
        // set up the log files with the new parameters
        _parent.setUpLogfiles();
        // update the display
        _parent.updateDisplayOrganization();
        // The log message is written only after the log files have been set up again with the new
        // parameters and the display refreshed.
        _parent.systemLog("Log file configuration updated");
        // update screen manager and get out of town
        _parent.pack(); 
        // Packs the parent for its new content, then restores it to full screen.
        _parent.setExtendedState(Frame.MAXIMIZED_BOTH);
        this.dispose();
       }

   // do nothing and get out
   void cancel_actionPerformed(ActionEvent e)   {
        // No parent state is touched before OK, so disposing discards every edit.
        this.dispose();
   }

   // close if the close button clicked
   protected void processWindowEvent(WindowEvent e)  {
    // The superclass runs first so normal window handling still happens before the close request
    // is routed to Cancel.
    super.processWindowEvent(e);
    // Closing the window acts like Cancel.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) cancel_actionPerformed(null);
  }

  // event assignment classes

  class LogConfigDlg_cancel_actionAdapter implements ActionListener {
    /**
     * The dialog whose handler is called; each adapter forwards its single action to one
     * package-private method on it.
     */
    OASISLogConfigDlg adaptee;

    LogConfigDlg_cancel_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancel_actionPerformed(e);
    }
  }

  class LogConfigDlg_close_actionAdapter implements ActionListener {
    OASISLogConfigDlg adaptee;

    LogConfigDlg_close_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

  class LogConfigDlg_browse_actionAdapter implements ActionListener {
    OASISLogConfigDlg adaptee;

    LogConfigDlg_browse_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
  	adaptee.browse_actionPerformed(e);
    }
  }

}
