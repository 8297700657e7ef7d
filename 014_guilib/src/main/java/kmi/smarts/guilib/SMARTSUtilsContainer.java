package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.SystemCall;

/**
 * Panel of four buttons that start external utilities for the station, plus a status bar. The
 * chosen utility paths are kept in a per-user config file.
 */
public class SMARTSUtilsContainer extends Container
{
  /** Member variables, including GUI components */
  private BorderLayout borderLayout1 = new BorderLayout();
  private BorderLayout borderLayout4 = new BorderLayout();
  private GridLayout gridLayout1 = new GridLayout();
  private JButton consoleButton = new JButton();
  private JButton osConnectButton = new JButton();
  private JButton fileTransferButton = new JButton();
  private JButton eraseSavedProgs = new JButton();
  private JPanel centerPanel = new JPanel();
  private JPanel statusPanel = new JPanel();
  private JLabel statusBar = new JLabel();

  private String _hostAddr = null;
  private String _outsideAddr = null;
  
  /** Access, set at construction, but can be used for local decisions */
  private String _access = null;

  /** System-dependent utility names */
  private String _consoleUtil = null;
  private String _osUtil = null;
  private String _ftpUtil = null;
  private ConfigFile _cfg = null;

  /**
   * access must be non-null before init() is called, because init compares it with "FULL".
   */
  public SMARTSUtilsContainer(String hostaddr, String outsideAddr, String access )
  /*******************************************************************************
  * Constructor just copies the station information supplied
  *
  * Input: host's internal address, outside address, access level
  * Output: None
  * Returns: Nothing
  *******************************************************************************/
  {
    _hostAddr = hostaddr;
    _outsideAddr = outsideAddr;
    _access = access;
  }

  public void init() throws Exception
  /*******************************************************************************
  * Initialization here, and also done in Swing for visual components
  *
  * Input: None
  * Output: None
  * Returns: Nothing
  *******************************************************************************/
  {
    //---------
    // Config file, where we can remember utility names
    //---------
    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar +
                          "utilitypreferences.cfg");
    // A missing config file is accepted and all three utilities then start as null. Other read
    // errors leave init() through its throws clause.
    try
    {
      _cfg.read();
      
    }
    catch (FileNotFoundException fnfe)
    {
      // That's OK
    }
    // A null result means no utility is remembered, so the first click on that button prompts for
    // one.
    _consoleUtil = _cfg.getValue("CONSOLEUTIL", null);
    _osUtil = _cfg.getValue("OSUTIL", null);
    _ftpUtil = _cfg.getValue("FTPUTIL", null);

    //---------
    //Visual components
    //---------
    this.setLayout(borderLayout1);
    // Four rows by one column give one row per button, filled in the add order used below.
    centerPanel.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(4);
    consoleButton.setToolTipText(Language.translate("Connect to the Rockhound console. You may be asked to select the utility used for this connection."));
    consoleButton.setText(Language.translate("Rockhound Console"));
    consoleButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        consoleButton_actionPerformed(e);
      }
    });
    // Only the console button depends on access: it is enabled just for "FULL", in any case. The
    // other buttons are always enabled.
    consoleButton.setEnabled(_access.equalsIgnoreCase("FULL"));
    
    osConnectButton.setToolTipText(Language.translate("Connect to the Operating System shell prompt. You may be asked to select the utility used for this connection."));
    osConnectButton.setText(Language.translate("OS Connect"));
    osConnectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        osConnectButton_actionPerformed(e);
      }
    });
    fileTransferButton.setToolTipText(Language.translate("Open File Transfer program. You may be asked to select the utility used for this connection."));
    fileTransferButton.setText(Language.translate("File Transfers"));
    fileTransferButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fileTransferButton_actionPerformed(e);
      }
    });
    eraseSavedProgs.setToolTipText(Language.translate("Clear memory of utilities used. You may be asked to select the utility used for this connection."));
    eraseSavedProgs.setText(Language.translate("Clear Remembered Utilities"));
    eraseSavedProgs.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        eraseSavedProgs_actionPerformed(e);
      }
    });
    statusPanel.setLayout(borderLayout4);
    statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
    statusBar.setToolTipText(Language.translate("Status bar"));

    //---------
    //Now the layout of the visual components
    //---------
    this.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(consoleButton, null);
    centerPanel.add(osConnectButton, null);
    centerPanel.add(fileTransferButton, null);
    centerPanel.add(eraseSavedProgs, null);
    this.add(statusPanel, BorderLayout.SOUTH);
    statusPanel.add(statusBar, BorderLayout.CENTER);

    //---------
    //Lastly, the status bar
    //---------
    statusBar.setForeground(Color.blue);
    statusBar.setText(Language.translate("Ready"));
  }

  void status(String msg)
  /*******************************************************************************
  * Shows a translated message in the status bar and repaints
  *
  * Input: message
  * Output: sets status bar text
  * Returns: Nothing
  *******************************************************************************/
  {
    statusBar.setText(Language.translate(msg));
    // Paints right away, so the new text shows without waiting for the next repaint.
    paintComponents(getGraphics());
  }
  
  /**
   * Returns null when the user answers No or the file cannot be written, and the caller then falls
   * back to a file chooser.
   */
  String useABatchFile(String tool)
  /*******************************************************************************
  * Asks if the local OS telnet tool should be used (implied by using a batch file)
  *
  * Input: The tool name (without the .bat)
  * Output: Writes the batch file in the user's home directory
  * Returns: String with null on error, otherwise string with tool full path and name
  *******************************************************************************/
  {
    if (GUI.getYesNo(Language.translate("Do you want to use the OS supplied Telnet?"),
      Language.translate(tool)) == false) return(null);
    // For example, tool "RHConsole" gives utilRHConsole.bat in the home directory.
    String fname = System.getProperty("user.home") + File.separatorChar + "util" + tool + ".bat";
    try
    {
      File tf = new File(fname);
      // Any earlier copy is removed, so the file always holds just the single line below.
      if (tf.exists()) tf.delete();
      FileWriter fw = new FileWriter(fname);
      try
      {
        // Up to four call arguments go on to telnet, e.g. "utilRHConsole.bat host 9900" runs "start
        // telnet host 9900".
        fw.write("@start telnet %1 %2 %3 %4");
      }
      finally
      {
        fw.close();
      }
    }
    catch (IOException ex)
    {
      GUI.error("Could not create output file " + fname);
      return(null);
    }
    return(fname);
  }

  void consoleButton_actionPerformed(ActionEvent e)
  /*******************************************************************************
  * Connects to the Rockhound console
  *
  * Input: None
  * Output: Starts the console utility
  * Returns: Nothing
  *******************************************************************************/
  {
    try
    {
      // The lookup order is the remembered path first, then the batch file, then the file chooser.
      if (_consoleUtil == null)
      {
        //---------
        // No console utility set, try the batch file
        //---------
        _consoleUtil = useABatchFile("RHConsole");
        
        //---------
        //The utility was not set, need user to define it once
        //---------
        if (_consoleUtil == null)
        {
          statusBar.setText(Language.translate("Select Rockhound Console Utility"));
          JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
          chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          chooser.setDialogTitle(Language.translate("Select Rockhound Console Utility"));
          int returnVal = chooser.showOpenDialog(this);
          // On cancel nothing is stored and _consoleUtil stays null, so the next click asks again
          // from the start.
          if (returnVal != JFileChooser.APPROVE_OPTION)
          {
            statusBar.setText(Language.translate("Utility selection aborted"));
            paintComponents(getGraphics());
            return;
          }
          _consoleUtil = chooser.getSelectedFile().getPath();
        }
        // This runs only when a utility was newly picked, and stores either the batch file path or
        // the chosen file.
        _cfg.setValue("CONSOLEUTIL", _consoleUtil);
      }
      // The console utility is given the internal host address and 9900. The other two utilities
      // are given the outside address.
      String[] args = new String[3];
      args[0] = _consoleUtil;
      args[1] = _hostAddr;
      args[2] = "9900";
      SystemCall.run(args, false);
      status("Ready");
    }
    catch (Exception ex)
    {
      // Errors from the chooser, the config file or the launch end up here as a status bar message
      // rather than a dialog.
      status("Could not start Rockhound Console: " + ex.toString());
    }
  }
  
  void osConnectButton_actionPerformed(ActionEvent e)
  /*******************************************************************************
  * Connects to the OS console program
  *
  * Input: None
  * Output: Starts the OS console
  * Returns: Nothing
  *******************************************************************************/
  {
    try
    {
      //---------
      //OK to connect to the OS
      //---------
      if (_osUtil == null)
      {
        //---------
        // No OS connect utility set, try the batch file
        //---------
        _osUtil = useABatchFile("OSConnect");

        //---------
        //The utility was not set, need user to define it once
        //---------
        if (_osUtil == null)
        {
          statusBar.setText(Language.translate("Select OS Connect Utility"));
          JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
          chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          chooser.setDialogTitle(Language.translate("Select OS Connect Utility"));
          int returnVal = chooser.showOpenDialog(this);
          // A cancel leaves _osUtil null, so the next click asks again.
          if (returnVal != JFileChooser.APPROVE_OPTION) 
          {
            statusBar.setText(Language.translate("Utility selection aborted"));
            paintComponents(getGraphics());
            return;
          }
          _osUtil = chooser.getSelectedFile().getPath();
        }
        _cfg.setValue("OSUTIL", _osUtil);
      }

      String[] args = new String[2];
      args[0] = _osUtil;
      args[1] = _outsideAddr;
      SystemCall.run(args, false);
      status("Ready");
    }
    catch (Exception ex)
    {
      status("Could not start OS Connection: " + ex.toString());
    }
  }

  void fileTransferButton_actionPerformed(ActionEvent e)
  /*******************************************************************************
  * Opens the file transfer utility
  *
  * Input: None
  * Output: None
  * Returns: Nothing
  *******************************************************************************/
  {
    try
    {
      //---------
      //Connection to file transfer program
      //---------
      if (_ftpUtil == null)
      {
        statusBar.setText(Language.translate("Select File Transfer Utility"));
        JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(Language.translate("Select File Transfer Utility"));
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) 
        {
          statusBar.setText(Language.translate("Utility selection aborted"));
          paintComponents(getGraphics());
          return;
        }
        _ftpUtil = chooser.getSelectedFile().getPath();
        // Stored only after an approved selection. A cancel returns before this line.
        _cfg.setValue("FTPUTIL", _ftpUtil);
      }

      String[] args = new String[2];
      args[0] = _ftpUtil;
      args[1] = _outsideAddr;
      SystemCall.run(args, false);
      status("Ready");
    }
    catch (Exception ex)
    {
      status("Could not start file transfer program: " + ex.toString());
    }
  }

  void eraseSavedProgs_actionPerformed(ActionEvent e)
  /*******************************************************************************
  * Erases the saved utility names based on user selection
  *
  * Input: None
  * Output: Blanks three config file entries
  * Returns: Nothing
  *******************************************************************************/
  {
    //---------
    // Will erase saved utilities
    //---------
    if (GUI.getYesNo(Language.translate("Do you want to erase links to the utilities used for these connections?"),
      Language.translate("Erase Utilities?")) == true)
    {
      // The fields are nulled as well as the config entries, so the next click on each button asks
      // again in this session.
      _consoleUtil = null;
      _cfg.setValue("CONSOLEUTIL", "");
      _osUtil = null;
      _cfg.setValue("OSUTIL", "");
      _ftpUtil = null;
      _cfg.setValue("FTPUTIL", "");
    }
  }
}
