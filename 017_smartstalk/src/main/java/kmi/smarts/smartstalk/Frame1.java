/*
 * Main window of a configuration tool for networked units. The menu bar and toolbar reach the
 * handler methods through the small ActionListener adapter classes at the end of the file. All
 * handlers share one static config object, blrCfg, which holds the current layout, the list of
 * units, the chosen config path and a change status. Long jobs (open, save, registration,
 * firmware, waveform viewer) run on small Thread subclasses that call back into the frame. They
 * talk to a unit by connecting SimpleSocket to its command port, waiting for a first byte,
 * answering password prompts with sendPassword and then sending text commands. Files move by FTP,
 * by SCP or by a plain copy through a local path, as the unit's settings choose, and results go to
 * the text area and a static status bar label.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.WinMetricsMgr;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.smartsvision.SMARTSVisionFrame;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * Holds the window, its widgets and the handlers. primaryFrame, blrCfg and statusBar are static,
 * so the static helpers near the end of the class (statusMsg, choiceSelect, editParameters,
 * displayTitle) act on shared state rather than on a particular instance.
 */
public class Frame1 extends JFrame {
	/**
	 * Set in jbInit and again at the end of the constructor; it stays null until a frame is built,
	 * and the dialog helpers pass it as their owner window.
	 */
	static Frame1 primaryFrame = null;

	/**
	 * Created with true when the class loads, before any frame exists; the constructor checks
	 * createdOK afterwards and reports a failure in the status bar.
	 */
	static SMARTSConfig blrCfg = new SMARTSConfig(true);

	// Storage for various bits of info from the telemetry tee
	Parameters cpvValues = null;
	/**
	 * cpvValues and snsValues are replaced with fresh Parameters by every getTelemetryTeePort call
	 * and filled from CPV. and SNS. entries of the unit's reply; they stay null until the first
	 * viewer launch.
	 */
	Parameters snsValues = null;
	/**
	 * These viewer settings are reset by getTelemetryTeePort before each query and are then passed
	 * to the viewer. The reset matches these defaults except that diagnostics becomes "" instead
	 * of null and singlePane becomes false instead of true.
	 */
	boolean realTimeFFT = false;
	boolean negative = false;
	int minBitLevel = 15;
	int maxTxChannels = 24;
	String diagnostics = null;
	boolean singlePane = true;
	
    JPanel contentPane;
    JTextArea textArea = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Each button loads its icon by file name. Its listener and tooltip are attached in jbInit,
     * and some buttons (archive, de-archive, OS connect, file transfer) get them only under a
     * condition.
     */
    ToolBarButton aboutButton = new ToolBarButton(this, "help2.gif");
    ToolBarButton openButton = new ToolBarButton(this, "open.gif");
    ToolBarButton saveButton = new ToolBarButton(this, "save.gif");
    ToolBarButton editsmartsButton = new ToolBarButton(this, "editsmarts.gif");
    ToolBarButton editmodsButton = new ToolBarButton(this, "editmodules.gif");
    ToolBarButton advButton = new ToolBarButton(this, "advanced.gif");
    ToolBarButton archiveButton = new ToolBarButton(this, "archive.gif");
    ToolBarButton dearchiveButton = new ToolBarButton(this, "dearchive.gif");
	ToolBarButton lwizButton = new ToolBarButton(this, "layoutwizard.gif");
    ToolBarButton replaceButton = new ToolBarButton(this, "replace.gif");
    ToolBarButton terminalButton = new ToolBarButton(this, "terminal.gif");
    ToolBarButton osconnectButton = new ToolBarButton(this, "osconnect.gif");
    ToolBarButton filexferButton = new ToolBarButton(this, "filexfer.gif");
    ToolBarButton viewerButton = new ToolBarButton(this, "viewer.gif");
    JPanel jToolBarPanel = new JPanel();
    JToolBar toolBar = new JToolBar();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    /**
     * Static so that the static statusMsg can set it from any method, including the worker threads
     * started for open, save, registration and firmware.
     */
    static JLabel statusBar = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu jMenu1 = new JMenu();
    JMenuItem jMenuItem1 = new JMenuItem();
    JMenuItem jMenuItem2 = new JMenuItem();
    JMenuItem jMenuItem3 = new JMenuItem();
    JMenu jMenu2 = new JMenu();
    JMenuItem jMenuItem4 = new JMenuItem();
    JMenuItem jMenuItem5 = new JMenuItem();
    JMenu jMenu3 = new JMenu();
    JMenuItem jMenuItem6 = new JMenuItem();
    JMenu jMenu4 = new JMenu();
    JMenuItem jMenuItem7 = new JMenuItem();
    JMenuItem jMenuItem8 = new JMenuItem();
    JMenuItem jMenuItem9 = new JMenuItem();
    JMenuItem jMenuItem10 = new JMenuItem();
    JMenuItem jMenuItem11 = new JMenuItem();
    JMenuItem jMenuItem12 = new JMenuItem();
    JMenuItem jMenuItem13 = new JMenuItem();
    JMenuItem jMenuItem14 = new JMenuItem();
    JMenuItem jMenuItem15 = new JMenuItem();
    JMenuItem jMenuItem16 = new JMenuItem();
    JMenuItem jMenuItem18 = new JMenuItem();
    JMenuItem jMenuItem19 = new JMenuItem();
    JMenuItem jMenuItem20 = new JMenuItem();
    /**
     * Rebuilt on every setVisible(true) and used by setVisible(false) to store the window position
     * and size; null until the frame is first shown.
     */
    private WinMetricsMgr _wmm = null;
    
    //Construct the frame
    /** Starts the configuration tool. */
    public static void main(String[] args) {
        new Frame1().setVisible(true);
    }

    /**
     * Enables window events so processWindowEvent can intercept WINDOW_CLOSING. An exception from
     * jbInit is only printed, so the frame is still built and shown, maybe incomplete.
     */
    public Frame1() {
        enableEvents(WindowEvent.WINDOW_EVENT_MASK);
	    try {
	      jbInit();
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    // This runs after jbInit because jbInit sets the status bar to "Ready"; reporting the
	    // config error earlier would be overwritten.
	    if (!blrCfg.createdOK()) { 
	    	statusMsg( SMARTSCfgSupport.getError());
	    }
	    primaryFrame = this;
    }
    //Component initialization
    
    private void jbInit() throws Exception  {
		// Passes the icon name and this frame to the GUI helper before any GUI.info, GUI.error or
		// floater call can be made.
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
        setIconImage(Toolkit.getDefaultToolkit().getImage(Frame1.class.getResource("kmilogo.gif")));
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(650, 300));
        primaryFrame = this;
        blrCfg.displaySMARTSName();

        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");

        aboutButton.addActionListener(new kmi.smarts.smartstalk.Frame1_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");

        openButton.addActionListener(new kmi.smarts.smartstalk.Frame1_openButton_actionAdapter(this));
        openButton.setToolTipText("Open Layout");

        editsmartsButton.addActionListener(new kmi.smarts.smartstalk.Frame1_editsmartsButton_actionAdapter(this));
        editsmartsButton.setToolTipText("Edit Hardware Config");

        editmodsButton.addActionListener(new kmi.smarts.smartstalk.Frame1_editmodsButton_actionAdapter(this));
        editmodsButton.setToolTipText("Edit Parameters");

        saveButton.addActionListener(new kmi.smarts.smartstalk.Frame1_saveButton_actionAdapter(this));
        saveButton.setToolTipText("Save Layout");

        advButton.addActionListener(new kmi.smarts.smartstalk.Frame1_advButton_actionAdapter(this));
        advButton.setToolTipText("Advanced Features");

        // Bit 0x10000 of the advance level gates the archive features. The same test is repeated
        // when attaching menu listeners, when adding toolbar buttons and when adding menu items,
        // so all four places must change together.
        if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0) {
            archiveButton.addActionListener(new kmi.smarts.smartstalk.Frame1_archiveButton_actionAdapter(this));
            archiveButton.setToolTipText("Archive Layout");

            dearchiveButton.addActionListener(new kmi.smarts.smartstalk.Frame1_dearchiveButton_actionAdapter(this));
            dearchiveButton.setToolTipText("De-Archive Layout");
        }
        
        lwizButton.addActionListener(new kmi.smarts.smartstalk.Frame1_lwizButton_actionAdapter(this));
        lwizButton.setToolTipText("Layout Wizard");

        replaceButton.addActionListener(new kmi.smarts.smartstalk.Frame1_replaceButton_actionAdapter(this));
        replaceButton.setToolTipText("Replace Module");

        terminalButton.addActionListener(new kmi.smarts.smartstalk.Frame1_terminalButton_actionAdapter(this));
        terminalButton.setToolTipText("Terminal Window");

        // The OS connect button is wired only when a non-empty OS connect path is configured. The
        // same null-and-length check reappears for the menu item, the toolbar and the Setup menu,
        // and likewise for the file transfer path.
        if ((blrCfg.getOSConnectPath()!= null) && (blrCfg.getOSConnectPath().length()>0)) {
	        osconnectButton.addActionListener(new kmi.smarts.smartstalk.Frame1_osconnectButton_actionAdapter(this));
	        osconnectButton.setToolTipText("OS Connect Window");
	    }
        if ((blrCfg.getFileXferPath()!= null) && (blrCfg.getFileXferPath().length()>0)) {
	        filexferButton.addActionListener(new kmi.smarts.smartstalk.Frame1_filexferButton_actionAdapter(this));
	        filexferButton.setToolTipText("File Transfers");
	    }
        viewerButton.addActionListener(new kmi.smarts.smartstalk.Frame1_viewerButton_actionAdapter(this));
        viewerButton.setToolTipText("Waveform Viewer Window");

        jPanel1.setLayout(borderLayout2);

        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.blue);
        statusBar.setText("Ready");

        jPanel2.setLayout(borderLayout3);
        
        jPanel3.setLayout(borderLayout4);
        
        jMenu1.setText("File");
        // Menu items reuse the same adapter classes as the toolbar buttons, so a button and its
        // menu entry always reach the same handler.
        jMenuItem1.addActionListener(new kmi.smarts.smartstalk.Frame1_openButton_actionAdapter(this));
        jMenuItem1.setText("Open Layout");
        jMenuItem2.addActionListener(new kmi.smarts.smartstalk.Frame1_saveButton_actionAdapter(this));
        jMenuItem2.setText("Save Layout");
        jMenuItem3.addActionListener(new kmi.smarts.smartstalk.Frame1_exitButton_actionAdapter(this));
        jMenuItem3.setText("Exit");
        jMenu2.setText("Setup");
        // Registration send and fetch, setup and firmware update are reachable only from the Setup
        // menu; no toolbar button is wired to them.
        jMenuItem15.addActionListener(new kmi.smarts.smartstalk.Frame1_setRegInfoButton_actionAdapter(this));
        jMenuItem15.setText("Send registration Info");
        jMenuItem14.addActionListener(new kmi.smarts.smartstalk.Frame1_getRegInfoButton_actionAdapter(this));
        jMenuItem14.setText("Get registration Info");
        jMenuItem13.addActionListener(new kmi.smarts.smartstalk.Frame1_terminalButton_actionAdapter(this));
        jMenuItem13.setText("Terminal Window");
        if ((blrCfg.getOSConnectPath()!= null) && (blrCfg.getOSConnectPath().length()>0)) {
        	jMenuItem19.addActionListener(new kmi.smarts.smartstalk.Frame1_osconnectButton_actionAdapter(this));
        	jMenuItem19.setText("OS Connect Window");
        }
        if ((blrCfg.getFileXferPath()!= null) && (blrCfg.getFileXferPath().length()>0)) {
	        jMenuItem20.addActionListener(new kmi.smarts.smartstalk.Frame1_filexferButton_actionAdapter(this));
	        jMenuItem20.setText("File Transfers");
	    }
        jMenuItem16.addActionListener(new kmi.smarts.smartstalk.Frame1_viewerButton_actionAdapter(this));
        jMenuItem16.setText("Waveform Viewer Window");
        jMenuItem18.addActionListener(new kmi.smarts.smartstalk.Frame1_setupButton_actionAdapter(this));
        jMenuItem18.setText("ROCKTalk setup");
        jMenuItem4.addActionListener(new kmi.smarts.smartstalk.Frame1_firmwareButton_actionAdapter(this));
        jMenuItem4.setText("Firmware Update");
        jMenuItem5.addActionListener(new kmi.smarts.smartstalk.Frame1_lwizButton_actionAdapter(this));
        jMenuItem5.setText("Layout Wizard");
        jMenu3.setText("Help");
        jMenuItem6.addActionListener(new kmi.smarts.smartstalk.Frame1_aboutButton_actionAdapter(this));
        jMenuItem6.setText("About");
        jMenu4.setText("Edit");
        jMenuItem7.addActionListener(new kmi.smarts.smartstalk.Frame1_editsmartsButton_actionAdapter(this));
        jMenuItem7.setText("Edit Hardware Config");
        jMenuItem8.addActionListener(new kmi.smarts.smartstalk.Frame1_editmodsButton_actionAdapter(this));
        jMenuItem8.setText("Edit Parameters");
        
        if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0) {
            jMenuItem9.addActionListener(new kmi.smarts.smartstalk.Frame1_archiveButton_actionAdapter(this));
            jMenuItem9.setText("Archive Layout");
            jMenuItem10.addActionListener(new kmi.smarts.smartstalk.Frame1_dearchiveButton_actionAdapter(this));
	        jMenuItem10.setText("De-archive Layout");
        }
        
        jMenuItem11.addActionListener(new kmi.smarts.smartstalk.Frame1_advButton_actionAdapter(this));
        jMenuItem11.setText("Advanced Features");
        jMenuItem12.addActionListener(new kmi.smarts.smartstalk.Frame1_replaceButton_actionAdapter(this));
        jMenuItem12.setText("Replace Module");

        // jPanel3 stacks the menu bar above the toolbar in the NORTH region of the content pane;
        // the text area fills the CENTER and jPanel2 carries the status bar in the SOUTH.
        jPanel3.add(jMenuBar1, BorderLayout.NORTH);
        jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        jToolBarPanel.add(toolBar);
        jPanel3.add(jToolBarPanel, BorderLayout.SOUTH);
        contentPane.add(jPanel3, BorderLayout.NORTH);

        toolBar.add(openButton);
        toolBar.add(saveButton);
        toolBar.add(lwizButton);
        toolBar.add(terminalButton);
        if ((blrCfg.getOSConnectPath()!= null) && (blrCfg.getOSConnectPath().length()>0)) {
        	toolBar.add(osconnectButton);
        }
        if ((blrCfg.getFileXferPath()!= null) && (blrCfg.getFileXferPath().length()>0)) {
	        toolBar.add(filexferButton);
	    }
        toolBar.add(viewerButton);
        toolBar.add(editsmartsButton);
        toolBar.add(editmodsButton);
        if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0) {
	        toolBar.add(archiveButton);
	        toolBar.add(dearchiveButton);
	    }
        toolBar.add(replaceButton);
        toolBar.add(advButton);
        toolBar.add(aboutButton);
        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        // Puts the text area into the scroll pane's viewport so long layout reviews or
        // registration files can scroll.
        jScrollPane1.getViewport().add(textArea, null);
        contentPane.add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(statusBar, BorderLayout.SOUTH);
        jPanel2.add(jPanel1, BorderLayout.NORTH);
        jMenuBar1.add(jMenu1);
        jMenuBar1.add(jMenu2);
        jMenuBar1.add(jMenu4);
        jMenuBar1.add(jMenu3);
        jMenu1.add(jMenuItem1);
        jMenu1.add(jMenuItem2);
        if ((SMARTSCfgSupport.getAdvanceLevel() & 0x10000) != 0) {
	        jMenu1.add(jMenuItem9);
	        jMenu1.add(jMenuItem10);
        }
        jMenu1.add(jMenuItem3);
        jMenu2.add(jMenuItem5);
        jMenu2.add(jMenuItem13);
        if ((blrCfg.getOSConnectPath()!= null) && (blrCfg.getOSConnectPath().length()>0)) {
        	jMenu2.add(jMenuItem19);
        }
        if ((blrCfg.getFileXferPath()!= null) && (blrCfg.getFileXferPath().length()>0)) {
	        jMenu2.add(jMenuItem20);
	    }
        jMenu2.add(jMenuItem16);
        jMenu2.add(jMenuItem18);
        jMenu2.add(jMenuItem14);
        jMenu2.add(jMenuItem15);
        jMenu2.add(jMenuItem4);
        jMenu3.add(jMenuItem6);
        jMenu4.add(jMenuItem7);
        jMenu4.add(jMenuItem8);
        jMenu4.add(jMenuItem12);
        jMenu4.add(jMenuItem11);
    }

    /**
     * Showing restores the stored geometry before the frame appears; hiding saves the geometry
     * first. The metrics file lives in the user's home directory under a fixed name.
     */
    public void setVisible(boolean vis) {

        if (vis) {
        	String pathAndFile = System.getProperty("user.home") + File.separatorChar + "RockTalk_WinMetrics.cfg";
			int w = getWidth();
			int h = getHeight();
			// The default size handed to the manager is the current size widened by 40: for the
			// 650 by 300 size set in jbInit this gives 690 by 300.
			_wmm = new WinMetricsMgr(this, new Dimension(w + 40, h), pathAndFile);
			_wmm.setXYWH();
        }
        else {
        	if (_wmm != null) { _wmm.saveXYWH(); }
        }
    	super.setVisible(vis);
    }
    
    //File | Exit action performed
    public void fileExit_actionPerformed(ActionEvent e) {

		// bewareChanges returns true when unsaved changes exist and the user declined to lose
		// them, in which case the exit is abandoned.
		if( bewareChanges() ) { return; }

        System.exit(0);
    }
    //Overridden so we can exit when window is closed
    
    protected void processWindowEvent(WindowEvent e) {
	    // Returning before super.processWindowEvent drops the closing event entirely, so the
	    // window stays open when the user keeps unsaved changes.
	    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if( bewareChanges() ) { return; }
	    }
        super.processWindowEvent(e);
	    // After the default handling of a confirmed close, the whole process ends; closing this
	    // window is the same as File, Exit.
	    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	        System.exit(0);
	    }
    }

    //Help | About action performed
    void aboutButton_actionPerformed(ActionEvent e) {
         GUI.info( "Examplar ROCKTalk - v"+SMARTSVersion.getRockTalkVersion() + "\nCopyright (c) 2001-" +
         				SMARTSVersion.getCopyRightYear() + ", Examplar Instruments, Ltd." );
    }

    /**
     * Asks about unsaved changes on the event thread, then hands the slow dialog and network work
     * to OpenThread so the status bar can update meanwhile.
     */
    void openButton_actionPerformed(ActionEvent e) {
        
		if( bewareChanges() ) { return; }
		statusMsg("Opening...");
                
		OpenThread opener = new OpenThread(this, this);
                opener.start();
    }

    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class OpenThread extends Thread {
        Frame1 frame;
        public OpenThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.doTheOpen();
        } // end run()
    } // End of class
    
    /**
     * Shows the modal OpenChoice dialog, then loads a layout either from a local directory (choice
     * 0) or from the current unit (choice 1). Both paths read the module descriptors, then the
     * layout, reset the change status and show the layout review; any other choice is a cancel.
     */
    void doTheOpen() {
    
        OpenChoice opener = new OpenChoice(this, blrCfg);
        Dimension d = opener.getPreferredSize();
        Dimension d1 = this.getSize();
        Point p = this.getLocation();
        // Centres the dialog over the frame: for a 650 by 300 frame at (100, 50) and a 300 by 200
        // dialog, x = (650-300)/2+100 = 275 and y = (300-200)/2+50 = 100.
        opener.setLocation((d1.width-d.width)/2 + p.x, (d1.height-d.height)/2 + p.y);
        opener.setModal(true);
        opener.show();
        
		switch( opener.getChoice() ) {
			case 0: // Open from local disk

				// Selecting config path 0 before reading getConfigPath makes the chooser start in
				// the local config directory; the unit branch selects path 1 instead.
				blrCfg.chooseConfigPath( 0 );
				String initDir = blrCfg.getConfigPath();
				JFileChooser locdirChooser = new JFileChooser( initDir );
				locdirChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				locdirChooser.setDialogTitle( "Open config directory (should have a 'modules' subdirectory)");
				// Drops one trailing separator before the path is preselected in the chooser, for
				// example "/cfg/" becomes "/cfg".
				if( initDir.endsWith(System.getProperty("file.separator")) ) {
					initDir = initDir.substring(0, initDir.length()-1 );
				}
				locdirChooser.setSelectedFile( new File(initDir) );
				if( locdirChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) {
					// Cancelling the chooser leaves the switch and ends at the "Ready" message
					// below.
					break;
				}	
				blrCfg.setConfigPath( locdirChooser.getSelectedFile().getPath() );
	
				// The module descriptors are read before the layout in every load path in this
				// file; on failure the method returns without touching the change status, leaving
				// the error in the status bar.
				if( !blrCfg.readModuleDescr("") ) { 
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading module descriptor file.");
					return;
				}
	
				if( !blrCfg.readLayout() ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading layout file.");
					return;
				}
				
				// Resetting the change status only after both reads succeed means a freshly loaded
				// layout does not trigger the unsaved-changes warning.
				blrCfg.resetChangeStatus();
				textArea.setText(blrCfg.layoutReview());
				statusMsg("Open completed");
				
				return;
			case 1: // Open from unit
			
				blrCfg.chooseConfigPath( 1 );
		
			    // readConfigData fetches config.jar from the unit into the local config directory
			    // and unpacks it; when it fails it has already set the status message.
			    if( !readConfigData() ) { return; } // message already set
			    
				if( !blrCfg.readModuleDescr("") ) { 
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading module descriptor file.");
					return;
				}
				
				if( !blrCfg.readLayout() ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading layout file.");
					return;
				}
			
				blrCfg.resetChangeStatus();
				textArea.setText(blrCfg.layoutReview());
				statusMsg("Open completed");
								
				return;
			default: // via local CANCEL
				break;
				
		}
		// Reached only when a dialog was cancelled.
		statusMsg("Ready");
    }
    
    /**
     * Reads raw bytes while any are waiting; when input has paused for a second it decides.
     * Nothing read this round returns false; a '>' anywhere in the round returns true; otherwise
     * it sends the console password plus a newline, waits a second and starts a new round.
     * Example: "Password:" arrives, pause, password sent, "ok" then ">" arrives, pause, true.
     */
    private boolean sendPassword(int unitIndex, SimpleSocket s) throws IOException {
    
	    // Read until input stops; send the password whenever it stops without a prompt
	    
	    int b;
		    
	    while( true ) {
		    int bytesThisRound = 0;
		    boolean promptReceived = false;
		    while( true ) {
		        if( s.getInputStream().available() > 0 ) {
		            b = s.getInputStream().read();
		            bytesThisRound++;
		            if( b == '>' ) { promptReceived = true; } 
		        }
		        else {
		            Misc.sleep(1000);
		            // Rechecking after the sleep lets a slow burst of output continue the same
		            // round instead of being judged too early.
		            if( s.getInputStream().available() > 0 ) { continue; }
		            // A round with no bytes at all, for example on the round right after the
		            // password was sent, counts as a failure.
		            if( bytesThisRound == 0 ) { return false; } // Couldn't get anything - give up
		            if( promptReceived ) { 
		                return true;
		            }
		            // Didn't get a prompt - Send password and look again
	                String passSendStr = blrCfg.getConsolePassword(unitIndex)+"\n";
					OutputStream os = s.getOutputStream();
					os.write( passSendStr.getBytes() );
					os.flush();
					Misc.sleep(1000);
		            break;
		        }
		    }
	    } // end while
        
    }
    
	/**
	 * Ensures the unit's config.jar ends up as config.jar in the local config directory, then
	 * unpacks it. For FTP or SCP units it first asks the command port for the unit's base
	 * directory, then fetches outjar/config.jar over the chosen protocol; otherwise it copies
	 * outjar/config.jar through the unit's local path.
	 */
	private boolean readConfigData() {
	
		String fullConfigDir = blrCfg.getConfigPath();
		// Adding the separator lets file names be appended directly: "/cfg" becomes "/cfg/", so
		// the target is "/cfg/config.jar".
		if( !fullConfigDir.endsWith(System.getProperty("file.separator")) ) {
			fullConfigDir += System.getProperty("file.separator");
		}

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();

		if( blrCfg.getUseFTP( smartsIndex ) || blrCfg.getUseSCP( smartsIndex ) ) {
		
			String basedir = "";

			SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
												Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );
		    try {

				GUI.floater( "Connecting to command port" );

			    if( !s.isConnected() ) { s.connect(); }
			    
			    // Did we successfully connect?
			    
			    if( !s.isConnected() ) { 
				   	statusMsg("Not connected to command port anymore...");
				    GUI.floater(null);
			       	return false;
			    }
			    
				GUI.floater( "Waiting command port feedback" );
			    
			    // Blocks until the unit sends its first byte; the value is discarded and only the
			    // arrival matters.
			    s.getInputStream().read(); // Our failure socket connect trigger
			    Misc.sleep(1000);
			    // The reader is built here but first used only after sendPassword has consumed raw
			    // bytes from the same stream, so nothing is buffered away before the password
			    // exchange.
			    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

				GUI.floater( "Command port starting" );

                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
			    
				GUI.floater( "Asking for working directory" );
			    
			    // Connected OK -- lets send a couple of "hello" type commands
			    
	            String str = "ECHO ON\n";
	            String s1 = "BASEDIR\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( s1.getBytes() );
				os.flush();

				Misc.sleep(1000);
				GUI.floater( "Waiting response" );		
	    		// The loop runs only while the reader has data ready. With lines "ECHO ON",
	    		// "BASEDIR", "/opt/unit" the second pass sees the echo and reads "/opt/unit"; with
	    		// nothing ready basedir stays "".
	    		while( dis.ready() == true ) {
	    			basedir = dis.readLine();
	    			if( basedir.endsWith("BASEDIR") ) {
					    basedir = dis.readLine();
					    break;
	    			}
	    			Misc.sleep(1000);
	    		}

		    }
		    catch( Exception e ) {
		    	statusMsg("Unable to connect to command port...");
				GUI.floater(null);
		        return false;
		    }
		    finally {
				GUI.floater( "Disconnecting command port" );
			    if( s.isConnected() ) { s.disconnect(); }
		    }
		    
			GUI.floater( "Getting config information" );

			if( blrCfg.getUseFTP( smartsIndex ) ) {
				FTPCom ftp = new FTPCom( blrCfg.getSMARTSIPAddress( smartsIndex ) );
				// The remote directory comes from condDirectory, so it is either the bare "outjar"
				// or the base directory plus "/outjar", depending on the unit's FTP base directory
				// setting.
				int retCode = ftp.getBinaryFile( "config.jar", fullConfigDir+"config.jar", 
						condDirectory( basedir, "outjar", smartsIndex ), blrCfg.getSMARTSFTPName( smartsIndex ),
												blrCfg.getFTPPassword( smartsIndex ), 10 );
				// Only -1 (copy failed) and 0 (nothing found) stop here; any other return code
				// counts as success and falls through to unpacking.
				switch( retCode ) {
					case -1:
						statusMsg( "Unable to copy config from unit" );
						GUI.floater(null);
						ftp.quit();
						return false;
					case 0:
						statusMsg( "No config info found on unit" );
						GUI.floater(null);
						ftp.quit();
						return false;
				}
			}
			else {
				// The remote path is built with '/' since it names a file on the unit, while the
				// local target is the config directory; return codes 1, 2 and 3 are connection,
				// authentication and transfer failures, and any other code counts as success.
				int retCode = SCPCom.get( 30000, 
							blrCfg.getSMARTSIPAddress( smartsIndex ), 22,
							blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ),
							condDirectory( basedir, "outjar", smartsIndex ) + "/config.jar", fullConfigDir );
				switch( retCode ) {
					case 1:
						statusMsg( "SCP connection failed" );
						GUI.floater(null);
						return false;
					case 2:
						statusMsg( "SCP authentication failed" );
						GUI.floater(null);
						return false;
					case 3:
						statusMsg( "SCP transfer failed" );
						GUI.floater(null);
						return false;
				}
				
			}
		}
		else {
			// Without FTP or SCP, the unit's files are reached through a configured local or
			// mounted path.
			String smartsPath = blrCfg.getSMARTSPath( smartsIndex );

			// An empty unit path means none has been configured yet, so nothing is copied.
			if( smartsPath.length() == 0 ) {
				statusMsg( "No path selected yet!" );
				GUI.floater(null);
				return false;
			}
			if( !smartsPath.endsWith(System.getProperty("file.separator")) ) {
				smartsPath += System.getProperty("file.separator");
			}

			try {
				GUI.floater( "Getting config information" );
				FileUtil.copy( smartsPath + "outjar" + System.getProperty("file.separator") + "config.jar", 
											fullConfigDir+"config.jar");
			}
			catch (IOException e) {
				statusMsg( "Unable to copy config from unit" );
				GUI.floater(null);
				return false;
			}
		}
		
		GUI.floater(null);
		
		// 'F' selects the full restore, the same letter the de-archive dialog produces for "Full
		// unit specific restore"; the archive is unpacked into the current config path.
		boolean retVal = blrCfg.readArchive( fullConfigDir + "config.jar", blrCfg.getConfigPath(), 'F' );
		if( !retVal ) { statusMsg(SMARTSCfgSupport.getError()); }
		return retVal;
		
	}
	
    /**
     * Saving needs a loaded layout; the dialog and any network work then run on SaveThread.
     */
    void saveButton_actionPerformed(ActionEvent e) {
        
    	if( !layoutExists("saved") ) { return; }
    	statusMsg("Saving...");
		SaveThread opener = new SaveThread(this, this);
                opener.start();
    }

    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class SaveThread extends Thread {
        Frame1 frame;
        public SaveThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.doTheSave();
        } // end run()
    } // End of class
    
    
    /**
     * Shows the modal SaveChoice dialog. Choice 0 writes the layout into a chosen local directory;
     * choice 1 writes it under config path 1 and then writeConfigData packs it and sends it to the
     * unit. Any other choice is a cancel.
     */
    void doTheSave() {
        
		SaveChoice opener = new SaveChoice(this, blrCfg);
        Dimension d = opener.getPreferredSize();
        Dimension d1 = this.getSize();
        Point p = this.getLocation();
        opener.setLocation((d1.width-d.width)/2 + p.x, (d1.height-d.height)/2 + p.y);
        opener.setModal(true);
        opener.show();
        
		switch( opener.getChoice() ) {
			case 0: // Save to local disk
				blrCfg.chooseConfigPath( 0 );
				String initDir = blrCfg.getConfigPath();
				JFileChooser locdirChooser = new JFileChooser( initDir );
				locdirChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				locdirChooser.setDialogTitle( "Save to config directory (should have a 'modules' subdirectory)");
				if( initDir.endsWith(System.getProperty("file.separator")) ) {
					initDir = initDir.substring(0, initDir.length()-1 );
				}
				locdirChooser.setSelectedFile( new File(initDir) );
				// A save dialog is used for picking a directory; cancelling falls through to the
				// "Ready" message.
				if( locdirChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
					break;
				}	
				blrCfg.setConfigPath( locdirChooser.getSelectedFile().getPath() );
				if( !blrCfg.writeLayout(true) ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems writing layout file.");
					return;
				}
				statusMsg("Save completed");
				return;
			case 1: // Save to the unit and cause instantiation
				blrCfg.chooseConfigPath( 1 );
				// The layout must be written to disk before writeConfigData, because that method
				// packs the config directory into the archive it sends.
				if( !blrCfg.writeLayout(true) ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems writing layout file.");
					return;
				}
			    if( !writeConfigData() ) { return; } // message already set
				statusMsg("Save completed");
				return;
			default: // via local CANCEL
				break;
		}
		statusMsg("Ready");
		
    }
    
	/**
	 * Packs the config directory into config.jar, reloads the descriptors and layout from disk and
	 * refreshes the review, then uploads the archive to the unit's injar directory as
	 * ftpconfig.jar. It ends by telling the unit over the command port to take the new
	 * configuration and, on success, clears the change status.
	 */
	private boolean writeConfigData() {
	
		String fullConfigDir = blrCfg.getConfigPath();
		if( !fullConfigDir.endsWith(System.getProperty("file.separator")) ) {
			fullConfigDir += System.getProperty("file.separator");
		}

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();
		
		// One socket serves both the base directory query and the final command step. The first
		// try block does not disconnect on success, so for FTP or SCP units the final step finds
		// it still connected and skips reconnecting and the password exchange.
		SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
											Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );

		// The archive is written inside the directory it packs, as config.jar.
		if( !blrCfg.writeArchive( fullConfigDir, fullConfigDir + "config.jar" ) ) {
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems writing archive file");
			return false;
		}

		// Reloading after archiving makes the review show what was actually packed from disk.
		if( !blrCfg.readModuleDescr("") ) { 
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems reading module descriptor file");
			return false;
		}
		
		if( !blrCfg.readLayout() ) {
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems reading layout file");
			return false;
		}

		textArea.setText(blrCfg.layoutReview());

		if( blrCfg.getUseFTP( smartsIndex ) || blrCfg.getUseSCP( smartsIndex ) ) {

		    // Snag the basedir...
		    
		    String basedir = "";
		    try {
				
				GUI.floater( "Connecting to command port" );

			    if( !s.isConnected() ) { s.connect(); }
			    
			    // Did we successfully connect?
			    
			    if( !s.isConnected() ) { 
				   	statusMsg("Not connected to command port anymore...");
				    GUI.floater(null);
			        return false;
			    }
			    
				GUI.floater( "Waiting for command port feedback" );
			    
			    s.getInputStream().read(); // Our failure socket connect trigger
			    Misc.sleep(1000);
			    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

				GUI.floater( "Command port starting" );

                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
			    
				GUI.floater( "Asking for working directory" );
			    
			    // Connected OK -- lets send a couple of "hello" type commands
			    
	            String str = "ECHO ON\n";
	            String s1 = "BASEDIR\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( s1.getBytes() );
				os.flush();

				Misc.sleep(1000);
				GUI.floater( "Getting response" );		
	    		while( dis.ready() == true ) {
	    			basedir = dis.readLine();
	    			if( basedir.endsWith("BASEDIR") ) {
					    basedir = dis.readLine();
					    break;
	    			}
	    			Misc.sleep(1000);
	    		}

		    }
		    catch( Exception e ) {
		    	statusMsg("Unable to connect to command port...");
				GUI.floater(null);
			    // This try block has no finally clause, so the socket is closed here on failure;
			    // every failure return in the transfer code below closes it as well.
			    if( s.isConnected() ) { s.disconnect(); }
		        return false;
		    }
		
			GUI.floater( "Sending config information" );
			if( blrCfg.getUseFTP( smartsIndex ) ) {
				FTPCom ftp = new FTPCom( blrCfg.getSMARTSIPAddress( smartsIndex ) );
				// Uploads under the name ftpconfig.jar into the injar directory chosen by
				// condDirectory; a false result from putBinaryFile counts as failure.
				boolean bFailed = !ftp.putBinaryFile( fullConfigDir + "config.jar", "ftpconfig.jar", condDirectory( basedir, "injar", smartsIndex ),
										blrCfg.getSMARTSFTPName( smartsIndex ),
										blrCfg.getFTPPassword( smartsIndex ), 10, false );
				if( bFailed ) {
					statusMsg( "Unable to copy config to unit" );
					GUI.floater(null);
					ftp.quit();
				    if( s.isConnected() ) { s.disconnect(); }
					return false;
				}
			}
			else {
				int retCode = SCPCom.put( 30000, 
							blrCfg.getSMARTSIPAddress( smartsIndex ), 22,
							blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ),
							fullConfigDir + "config.jar",
							condDirectory( basedir, "injar", smartsIndex ),
							"ftpconfig.jar", "0644" );
				switch( retCode ) {
					case 1:
						statusMsg( "SCP connection failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 2:
						statusMsg( "SCP authentication failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 3:
						statusMsg( "SCP transfer failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
				}
			}
		}
		else {
			// For path units nothing has touched the socket yet, so the final step below connects
			// fresh.
			String smartsPath = blrCfg.getSMARTSPath( smartsIndex );
			if( smartsPath.length() == 0 ) {
				statusMsg( "No path selected yet!" );
				return false;
			}
			if( !smartsPath.endsWith(System.getProperty("file.separator")) ) {
				smartsPath += System.getProperty("file.separator");
			}
			try {
				GUI.floater( "Sending config information" );
				FileUtil.copy( fullConfigDir+"config.jar", 
								smartsPath + "injar" + System.getProperty("file.separator") + "ftpconfig.jar");
			}
			catch (IOException e) {
				statusMsg( "Unable to copy config to unit" );
			    GUI.floater(null);
				return false;
			}
		}

		// Tell the unit to pick up the new configuration
	
        try {
			GUI.floater( "Connecting to command port" );

		    // Only a fresh connection needs the first-byte wait and the password exchange; a
		    // socket kept open from the base directory query skips both.
		    if( !s.isConnected() ) { 
				s.connect();
			    s.getInputStream().read(); // Our failure socket connect trigger
				GUI.floater( "Command port starting" );
                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
            }

		    // Did we successfully connect?
		    
		    if( !s.isConnected() ) { 
				statusMsg("Not connected to command port anymore...");
		    	GUI.floater(null);
		        return false; 
		    }
		    
		    // When the config reports that a restart is required, VALIDATE UPDATE is sent and the
		    // method waits a further five seconds before disconnecting; otherwise VALIDATE
		    // RECONFIG is sent.
		    if( blrCfg.restartRequiredStatus() ) {
				GUI.floater( "Telling unit to restart" );
		        Misc.sleep(1000);
		        // Each command is written twice with a one second gap between the copies.
		        String str = "VALIDATE UPDATE\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(5000);
			}
			else {
				GUI.floater( "Telling unit to reconfigure" );
		        Misc.sleep(1000);
		        String str = "VALIDATE RECONFIG\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( str.getBytes() );
				os.flush();
			}
			// Reached only when the commands were written without an exception, so a failed send
			// leaves the layout marked as changed.
			blrCfg.resetChangeStatus();
	    }
	    catch( Exception e ) {
	    	statusMsg("Unable to connect to command port...");
			GUI.floater(null);
	        return false;
	    }
	    finally {
			GUI.floater( "Disconnecting command port" );
		    if( s.isConnected() ) { s.disconnect(); }
		    GUI.floater(null);
	    }
	    
		GUI.floater(null);
		
		return true;
		
	}
	
    /**
     * Runs the registration upload on SetRegInfoThread so the status bar can show progress.
     */
    void setRegInfoButton_actionPerformed(ActionEvent e) {
        statusMsg( "Setting Registration Info..." );
		SetRegInfoThread opener = new SetRegInfoThread(this, this);
        opener.start();
    }

    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class SetRegInfoThread extends Thread {
        Frame1 frame;
        public SetRegInfoThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.setTheRegInfo();
        } // end run()
    } // End of class

    /**
     * Switches to config path 1, then uploads; on success the message set here replaces the one
     * putRegInfo set.
     */
    void setTheRegInfo() {
        
		blrCfg.chooseConfigPath( 1 );
		if( !putRegInfo() ) { return; }
		statusMsg( "Registration Info set completed" );
		
    }
    
    /**
     * The user picks a local registration file; it is copied to the unit's config directory as
     * smartsregistration.cfg (ASCII FTP, SCP with mode 0644, or a copy through the unit path). The
     * unit is then sent VMEXIT over the command port. Returns false on cancel or any failure, with
     * the status bar explaining why.
     */
    private boolean putRegInfo() {
	
		JFileChooser locfileChooser = new JFileChooser( System.getProperty("user.dir") );
		locfileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		locfileChooser.setDialogTitle( "Open registration info file (.cfg file)");
		// The filter only narrows what the chooser lists; the chosen file is sent under the fixed
		// name whatever its extension.
		locfileChooser.setFileFilter( new ExtFileFilter(".cfg") );
		if( locfileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) {
			GUI.warning( "Registration info send skipped" );
			statusMsg( "Registration info send aborted" );
			return false;
		}	

		String fullConfigDir = blrCfg.getConfigPath();
		if( !fullConfigDir.endsWith(System.getProperty("file.separator")) ) {
			fullConfigDir += System.getProperty("file.separator");
		}

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();
		
		SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
											Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );

		// The base directory query matches the one in writeConfigData and leaves the socket open
		// on success for the restart step below.
		if( blrCfg.getUseSCP( smartsIndex ) || blrCfg.getUseFTP( smartsIndex ) ) {

		    // Snag the basedir...
		    
		    String basedir = "";
		    try {
				
				GUI.floater( "Connecting to command port" );

			    if( !s.isConnected() ) { s.connect(); }
			    
			    // Did we successfully connect?
			    
			    if( !s.isConnected() ) { 
				   	statusMsg("Not connected to command port anymore...");
				    GUI.floater(null);
			       	return false;
			    }
			    
				GUI.floater( "Waiting command port feedback" );
			    
			    s.getInputStream().read(); // Our failure socket connect trigger
			    Misc.sleep(1000);
			    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

				GUI.floater( "Command port starting" );

                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }

				GUI.floater( "Asking for working directory" );
			    
			    // Connected OK -- lets send a couple of "hello" type commands
			    
	            String str = "ECHO ON\n";
	            String s1 = "BASEDIR\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( s1.getBytes() );
				os.flush();

				Misc.sleep(1000);
				GUI.floater( "Waiting response" );		
	    		while( dis.ready() == true ) {
	    			basedir = dis.readLine();
	    			if( basedir.endsWith("BASEDIR") ) {
					    basedir = dis.readLine();
					    break;
	    			}
	    			Misc.sleep(1000);
	    		}

		    }
		    catch( Exception e ) {
		    	statusMsg("Unable to connect to command port...");
				GUI.floater(null);
			    // There is no finally here, so the socket is closed on the failure path to avoid
			    // leaving it open.
			    if( s.isConnected() ) { s.disconnect(); }
		        return false;
		    }
		
			GUI.floater( "Sending registration info to unit" );

			if( blrCfg.getUseFTP( smartsIndex ) ) {
				FTPCom ftp = new FTPCom( blrCfg.getSMARTSIPAddress( smartsIndex ) );
				boolean bFailed = !ftp.putAsciiFile( locfileChooser.getSelectedFile().getPath(), "smartsregistration.cfg", condDirectory( basedir, "config", smartsIndex ),
										blrCfg.getSMARTSFTPName( smartsIndex ),
										blrCfg.getFTPPassword( smartsIndex ), 10, false );
				if( bFailed ) {
					statusMsg( "Unable to copy registration info to unit" );
					GUI.floater(null);
					ftp.quit();
				    if( s.isConnected() ) { s.disconnect(); }
					return false;
				}
			}
			else {
				int retCode = SCPCom.put( 30000, 
							blrCfg.getSMARTSIPAddress( smartsIndex ), 22,
							blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ),
							locfileChooser.getSelectedFile().getPath(),
							condDirectory( basedir, "config", smartsIndex ),
							"smartsregistration.cfg", "0644" );
				switch( retCode ) {
					case 1:
						statusMsg( "SCP connection failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 2:
						statusMsg( "SCP authentication failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 3:
						statusMsg( "SCP transfer failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
				}
			}

		}
		else {
			String smartsPath = blrCfg.getSMARTSPath( smartsIndex );
			if( smartsPath.length() == 0 ) {
				statusMsg( "No path selected yet!" );
			    GUI.floater(null);
				return false;
			}
			if( !smartsPath.endsWith(System.getProperty("file.separator")) ) {
				smartsPath += System.getProperty("file.separator");
			}
			try {
				GUI.floater( "Sending registration info to unit" );
				FileUtil.copy( locfileChooser.getSelectedFile().getPath(), 
								smartsPath + "config" + System.getProperty("file.separator") + "smartsregistration.cfg");
			}
			catch (IOException e) {
				statusMsg( "Unable to send registration info to unit" );
			    GUI.floater(null);
				return false;
			}
		}

		// Tell the unit to restart
	
        try {
			GUI.floater( "Connecting to command port" );

		    if( !s.isConnected() ) { 
				s.connect();
			    s.getInputStream().read(); // Our failure socket connect trigger
				GUI.floater( "Command port starting" );
                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
            }

		    // Did we successfully connect?
		    
		    if( !s.isConnected() ) { 
				statusMsg("Not connected to command port anymore...");
		    	GUI.floater(null);
		        return false; 
		    }
		    
			GUI.floater( "Telling unit to restart" );
	        Misc.sleep(1000);
	        // VMEXIT is written once, unlike the VALIDATE commands, which are written twice; the
	        // five second wait follows before the finally block disconnects.
	        String str = "VMEXIT\n";
			OutputStream os = s.getOutputStream();
			os.write( str.getBytes() );
			os.flush();
			Misc.sleep(5000);
	    }
	    catch( Exception e ) {
	    	statusMsg("Unable to connect to command port...");
			GUI.floater(null);
	        return false;
	    }
	    finally {
			GUI.floater( "Disconnecting command port" );
		    if( s.isConnected() ) { s.disconnect(); }
		    GUI.floater(null);
	    }
	    
		GUI.floater(null);
		
		statusMsg( "Registration update completed" );

		return true;
	}

    void getRegInfoButton_actionPerformed(ActionEvent e) {
        statusMsg( "Getting Registration Info..." );
		GetRegInfoThread opener = new GetRegInfoThread(this, this);
        opener.start();
    }

    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class GetRegInfoThread extends Thread {
        Frame1 frame;
        public GetRegInfoThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.getTheRegInfo();
        } // end run()
    } // End of class

    /**
     * Shows the fetched registration file in the text area; readRegInfo returns null on cancel or
     * failure and has already set the status.
     */
    void getTheRegInfo() {
        
		blrCfg.chooseConfigPath( 1 );
		String getlist = readRegInfo();
		if( getlist == null ) { return; }
		textArea.setText(getlist);
		statusMsg( "Registration Info fetch completed" );
		
    }
    
    /**
     * Asks for a local file name, fetches the unit's config/smartsregistration.cfg into it, then
     * reads that file back and returns its text. Lines are joined with "\n" and no newline is
     * added after the last one. Returns null on cancel or any failure.
     */
    private String readRegInfo() {

		String fullConfigDir = blrCfg.getConfigPath();
		if( !fullConfigDir.endsWith(System.getProperty("file.separator")) ) {
			fullConfigDir += System.getProperty("file.separator");
		}

		JFileChooser locfileChooser = new JFileChooser( System.getProperty("user.dir") );
		locfileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		locfileChooser.setDialogTitle( "Save registration info file (as a .cfg file)");
		locfileChooser.setFileFilter( new ExtFileFilter(".cfg") );
		if( locfileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
			GUI.warning( "Fetch of registration info skipped" );
			statusMsg( "Fetch of registration info skipped" );
			return null;
		}	
		String localFilename = locfileChooser.getSelectedFile().getPath();
		// Forces the .cfg extension: "unit1" becomes "unit1.cfg", while "unit1.cfg" is kept as is.
		if( !localFilename.endsWith(".cfg") ) { localFilename += ".cfg"; }

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();
		
		if( blrCfg.getUseSCP( smartsIndex ) || blrCfg.getUseFTP( smartsIndex ) ) {
		
			String basedir = "";

			SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
												Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );
		    try {

				GUI.floater( "Connecting to command port" );

			    if( !s.isConnected() ) { s.connect(); }
			    
			    // Did we successfully connect?
			    
			    if( !s.isConnected() ) { 
				   	statusMsg("Not connected to command port anymore...");
				    GUI.floater(null);
			       	return null;
			    }
			    
				GUI.floater( "Waiting command port feedback" );
			    
			    s.getInputStream().read(); // Our failure socket connect trigger
			    Misc.sleep(1000);
			    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

				GUI.floater( "Command port starting" );

                if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
			    
				GUI.floater( "Asking for working directory" );
			    
			    // Connected OK -- lets send a couple of "hello" type commands
			    
	            String str = "ECHO ON\n";
	            String s1 = "BASEDIR\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( s1.getBytes() );
				os.flush();

				Misc.sleep(1000);
				GUI.floater( "Waiting response" );		
	    		while( dis.ready() == true ) {
	    			basedir = dis.readLine();
	    			if( basedir.endsWith("BASEDIR") ) {
					    basedir = dis.readLine();
					    break;
	    			}
	    			Misc.sleep(1000);
	    		}
		    }
		    catch( Exception e ) {
		    	statusMsg("Unable to connect to command port...");
				GUI.floater(null);
		        return null;
		    }
		    finally {
				GUI.floater( "Disconnecting command port" );
			    if( s.isConnected() ) { s.disconnect(); }
		    }
		    
			GUI.floater( "Getting registration info from unit" );

			if( blrCfg.getUseFTP( smartsIndex ) ) {
				FTPCom ftp = new FTPCom( blrCfg.getSMARTSIPAddress( smartsIndex ) );
				int retCode = ftp.getAsciiFile( "smartsregistration.cfg", localFilename, 
									condDirectory( basedir, "config", smartsIndex ),
										blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ), 10 );
				// Only -1 and 0 stop the fetch; other return codes count as success.
				switch( retCode ) {
					case -1:
						statusMsg( "Unable to copy registration info from unit" );
						GUI.floater(null);
						ftp.quit();
						return null;
					case 0:
						statusMsg( "No registration info found on unit" );
						GUI.floater(null);
						ftp.quit();
						return null;
				}
			}
			else {
				// Fetch into the system temporary directory first, then copy to the chosen file
				String saveDir = System.getProperty("java.io.tmpdir");
				int retCode = SCPCom.get( 30000, 
							blrCfg.getSMARTSIPAddress( smartsIndex ), 22,
							blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ),
							condDirectory( basedir, "config", smartsIndex ) + "/smartsregistration.cfg", saveDir );
				switch( retCode ) {
					case 1:
						statusMsg( "SCP connection failed" );
						GUI.floater(null);
						return null;
					case 2:
						statusMsg( "SCP authentication failed" );
						GUI.floater(null);
						return null;
					case 3:
						statusMsg( "SCP transfer failed" );
						GUI.floater(null);
						return null;
					// Any return code other than 1, 2 or 3 is success; the file then sits in the
					// temporary directory, for example "/tmp/smartsregistration.cfg", and is
					// copied to the chosen name.
					default:
						try {
							FileUtil.copy( saveDir+File.separatorChar+"smartsregistration.cfg", localFilename);
						}
						catch (IOException e) {
							statusMsg( "Could not rename the file locally" );
					        GUI.floater( null );
							return null;
						}
				}
			}
		}
		else {
			String smartsPath = blrCfg.getSMARTSPath( smartsIndex );

			if( smartsPath.length() == 0 ) {
				statusMsg( "No path selected yet!" );
			    GUI.floater(null);
				return null;
			}
			if( !smartsPath.endsWith(System.getProperty("file.separator")) ) {
				smartsPath += System.getProperty("file.separator");
			}

			try {
				GUI.floater( "Getting registration info from unit" );
				FileUtil.copy( smartsPath + "config" + System.getProperty("file.separator") + "smartsregistration.cfg", 
											localFilename);
			}
			catch (IOException e) {
				statusMsg( "Unable to copy registration info from unit" );
			    GUI.floater( null );
				return null;
			}
		}
		
		GUI.floater(null);

		// Builds the text line by line: a file "a", "b" gives "a\nb". Because a newline is added
		// only once rdbuf is non-empty, empty lines before the first non-empty line add nothing.
		String rdbuf = "";

		BufferedReader in;

		try {
			in = new BufferedReader( new FileReader(localFilename ) );
			while( true ) {
				String tmpbuf = in.readLine();
				if( tmpbuf == null ) { break; }
				if( rdbuf.length() > 0 ) { rdbuf += "\n"; }
				rdbuf += tmpbuf;
			}
			if( in != null ) { in.close(); }
		}
		catch (IOException e) {
			statusMsg( "Can't read local registration info file." );
			return null;
		}
		
		return rdbuf;
	}

	/**
	 * Starts an external terminal helper with the unit's IP and command port as arguments. A
	 * configured console connect program is preferred; otherwise a batch file is used on Windows
	 * and a shell script run by sh elsewhere.
	 */
	void terminalButton_actionPerformed(ActionEvent e) {

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();

		// A negative index means no current unit is selected, so there is no address to connect
		// to.
		if( smartsIndex < 0 ) {
			GUI.info("Missing current IP address and port." );
			return;
		}

        String ip = blrCfg.getSMARTSIPAddress( smartsIndex );
        String port = blrCfg.getSMARTSCommandPort( smartsIndex );

		try {
            String telnetconnecthere = blrCfg.getConsoleConnectPath();
            if ((telnetconnecthere!= null) && (telnetconnecthere.length()>0)) {
                String runargs[] = new String[3];
                runargs[0]=telnetconnecthere;
                runargs[1]=ip;
                runargs[2]=port;
                SystemCall.run( runargs, false );
            } else {
                if ( Misc.isWindows() ) {
                    String runargs[] = new String[3];
                    runargs[0]="winruntelnet.bat";
                    runargs[1]=ip;
                    runargs[2]=port;
                    SystemCall.run( runargs, false );
                } else {
                    String runargs[] = new String[4];
                    runargs[0]="sh";
                    runargs[1]="unixruntelnet.sh";
                    runargs[2]=ip;
                    runargs[3]=port;
                    SystemCall.run( runargs, false );
                }
            }
        }
        catch( Exception ee ) {
       		GUI.error("Unable to communicate with unit: " + ee.getMessage() );
        }
        
    }
    
	/**
	 * Starts the configured OS connect program with the unit's IP as its single argument; it
	 * reports an error when none is configured.
	 */
	void osconnectButton_actionPerformed(ActionEvent e) {

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();

		if( smartsIndex < 0 ) {
			GUI.info("Missing current IP address." );
			return;
		}

        String ip = blrCfg.getSMARTSIPAddress( smartsIndex );
		try {
            String osconnecthere = blrCfg.getOSConnectPath();
            if ((osconnecthere!= null) && (osconnecthere.length()>0)) {
            	String runargs[] = new String[2];
            	runargs[0]=osconnecthere;
            	runargs[1]=ip;
        		SystemCall.run( runargs, false );
            } else {
               		GUI.error("No OS Connect utility defined." );
            }
        }
        catch( Exception ee ) {
       		GUI.error("Unable to communicate with unit: " + ee.getMessage() );
        }
        
    }
    
	/**
	 * Same pattern as the OS connect handler, using the file transfer program path.
	 */
	void filexferButton_actionPerformed(ActionEvent e) {

		int smartsIndex = blrCfg.getCurrentSMARTSIndex();

		if( smartsIndex < 0 ) {
			GUI.info("Missing current IP address." );
			return;
		}

        String ip = blrCfg.getSMARTSIPAddress( smartsIndex );
		try {
            String filexferhere = blrCfg.getFileXferPath();
            if ((filexferhere!= null) && (filexferhere.length()>0)) {
            	String runargs[] = new String[2];
            	runargs[0]=filexferhere;
            	runargs[1]=ip;
        		SystemCall.run( runargs, false );
            } else {
               		GUI.error("No File Transfer utility defined." );
            }
        }
        catch( Exception ee ) {
       		GUI.error("Unable to communicate with unit: " + ee.getMessage() );
        }
        
    }
    
    
    /**
     * Resets the stored viewer settings, asks the unit for HOSTSERVICES on the command port and
     * parses the reply line of space-separated name:value tokens. It returns the TelemetryTee port
     * as an int, or 0 when the connection fails or no such token is present.
     */
    public int getTelemetryTeePort() {
    
    	String goodsvc = "";
    	// Kept as a string so the final atoi turns a missing entry into 0.
    	String retport = "0";

	    int smartsIndex = blrCfg.getCurrentSMARTSIndex();

	    SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
											Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );
		
		// Clear out our stored info from the last telemetry tee
		
		realTimeFFT = false;
		negative = false;
		minBitLevel = 15;
		maxTxChannels = 24;
		diagnostics = "";
                singlePane = false;

		cpvValues = new Parameters();
		snsValues = new Parameters();

	    try {
			GUI.floater( "Connecting to command port" );

		    if( !s.isConnected() ) { s.connect(); }
		    
		    // Did we successfully connect?
		    
		    if( !s.isConnected() ) { 
			   	statusMsg("Not connected to command port anymore...");
			    GUI.floater(null);
		       	return 0;
		    }
		    
			GUI.floater( "Waiting command port feedback" );
		    
		    s.getInputStream().read(); // Our failure socket connect trigger
		    Misc.sleep(1000);
		    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

			GUI.floater( "Command port starting" );

            if( !sendPassword(smartsIndex, s) ) { throw new Exception("Can't send password"); }
		    
			GUI.floater( "Asking for current services" );
		    
            String str = "ECHO ON\n";
            String s1 = "HOSTSERVICES\n";
   		    
			OutputStream os = s.getOutputStream();
			os.write( str.getBytes() );
			os.flush();
			Misc.sleep(1000);
			os.write( s1.getBytes() );
			os.flush();

			Misc.sleep(1000);
			GUI.floater( "Waiting response" );
    		while( dis.ready() == true ) {
    			// Unlike the base directory loops, each line read here is thrown away unless it is
    			// the echoed HOSTSERVICES command; the next line is the reply.
    			if( dis.readLine().endsWith("HOSTSERVICES") ) {
				    String mylin = dis.readLine();
			    	// Example reply "TelemetryTee:5001 RealTimeFFT:1 MinBitLevel:12 CPV.gain:3"
			    	// gives port 5001, realTimeFFT true, minBitLevel 12 and a cpvValues entry
			    	// CPV.gain=3.
			    	StringTokenizer myst = new StringTokenizer(mylin);
		    		int kttot = myst.countTokens();
		    		for( int kount=0 ; kount<kttot ; kount++ ) {
		    		 	String tk = myst.nextToken();
		    		 	StringTokenizer kst = new StringTokenizer(tk, ":", false);
		    		 	// Tokens without a colon are skipped; for a token with more than one colon
		    		 	// only the first two parts are used.
		    		 	if( kst.countTokens() > 1 ) {
		    		 		String ksvc = kst.nextToken();
							if( ksvc.equals("TelemetryTee") ) {
								retport = kst.nextToken();
							}
							else if( ksvc.equals("RealTimeFFT") ) {
								// Only the value 1 sets the flag; any other value leaves it false
								// after the reset above.
								if( Misc.atoi(kst.nextToken()) == 1 ) { realTimeFFT = true; }
							}
							else if( ksvc.equals("Negative") ) {
								if( Misc.atoi(kst.nextToken()) == 1 ) { negative = true; }
							}
							else if( ksvc.equals("MinBitLevel") ) {
								minBitLevel = Misc.atoi(kst.nextToken());
							}
							else if( ksvc.equals("MaxTxChannels") ) {
								maxTxChannels = Misc.atoi(kst.nextToken());
							}
							else if( ksvc.equals("Diagnostics") ) {
								diagnostics = kst.nextToken();
							}
							else if( ksvc.equals("SinglePane") ) {
								if( Misc.atoi(kst.nextToken()) == 1 ) { singlePane = true; }
							}
							else if( ksvc.startsWith("CPV.") ) {
								cpvValues.setValue(ksvc, kst.nextToken());
							}
							else if( ksvc.startsWith("SNS.") ) {
								snsValues.setValue(ksvc, kst.nextToken());
							}
		    		 	}
		    		}
    			    break;
    			}
    			Misc.sleep(1000);
	    	}
        }
		catch( Exception e ) {
		   	statusMsg("Unable to connect to command port...");
			GUI.floater(null);
		    return 0;
	    }
	    finally {
			GUI.floater( "Disconnecting command port" );
		    if( s.isConnected() ) { s.disconnect(); }
		    GUI.floater(null);
	    }
	    
	    return Misc.atoi(retport);
    	
    }

    /**
     * The viewer is started on its own thread because getTelemetryTeePort blocks on the network
     * for several seconds.
     */
    void viewerButton_actionPerformed(ActionEvent e) {
		ViewerInfoThread opener = new ViewerInfoThread(this, this);
        opener.start();
    }

    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class ViewerInfoThread extends Thread {
        Frame1 frame;
        public ViewerInfoThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.ViewerInfo();
        } // end run()
    } // End of class

    /**
     * Java evaluates the arguments left to right, so getTelemetryTeePort runs and refreshes the
     * fields before realTimeFFT, negative and the rest are read. Moving the port call after them
     * would pass the previous launch's values.
     */
    void ViewerInfo( ) {
    
	    int smartsIndex = blrCfg.getCurrentSMARTSIndex();

        // The port is turned into a string, for example 5001 becomes "5001"; a failed query passes
        // "0".
        SMARTSVisionFrame svf = new SMARTSVisionFrame( ""+blrCfg.getSMARTSIPAddress(smartsIndex),  ""+getTelemetryTeePort(), 
                realTimeFFT, negative, minBitLevel, maxTxChannels, cpvValues, snsValues, diagnostics, singlePane );
                
        svf.setVisible(true);
    	
    }

    /**
     * hardwareConfigEdit returns -1 on error, 0 when nothing was done and 1 when the edit
     * finished; the parameter and replace handlers use the same convention.
     */
    void editsmartsButton_actionPerformed(ActionEvent e) {
    
    	if( !layoutExists("edited") ) { return; }

        switch( blrCfg.hardwareConfigEdit() ) {
            case -1:
				GUI.error( SMARTSCfgSupport.getError() );
				statusMsg("Problems performing hardware config edit");
                break;
            case 0:
                break;
            case 1:
                statusMsg("Hardware config edit is complete");
                break;
        }
    }

    void editmodsButton_actionPerformed(ActionEvent e) {

    	if( !layoutExists("edited") ) { return; }

        switch( blrCfg.parameterEdit() ) {
            case -1:
				GUI.error( SMARTSCfgSupport.getError() );
				statusMsg("Problems performing parameter edit");
                break;
            case 0:
                break;
            case 1:
                statusMsg("Parameter edit is complete");
                break;
        }
    }

    /**
     * After a successful replacement the layout review is regenerated because the module list has
     * changed.
     */
    void editReplaceButton_actionPerformed(ActionEvent e) {

    	if( !layoutExists("edited") ) { return; }

        switch( blrCfg.moduleReplace() ) {
            case -1:
				GUI.error( SMARTSCfgSupport.getError() );
				statusMsg("Problems replacing modules");
                break;
            case 0:
                statusMsg("Module replacement aborted");
                break;
            case 1:
                textArea.setText( blrCfg.layoutReview() );
                statusMsg("Module replacement is complete");
                break;
        }
    }

	/**
	 * Selects local config path 0, checks unsaved changes, clears the current layout and reloads
	 * the module descriptors before running the wizard. A result of zero or less is reported and
	 * the partial layout cleared; on success the layout is marked changed so closing or opening
	 * will warn.
	 */
	void lwizButton_actionPerformed( ActionEvent e ) {

    	blrCfg.chooseConfigPath( 0 );
		
		if( bewareChanges() ) { return; }
		
        blrCfg.checkLayoutSaving(this);
        
		blrCfg.clearLayout( true );

		if( !blrCfg.readModuleDescr("") ) { 
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems reading module descriptor file.");
			return;
		}
		
		if( blrCfg.layoutWizard( "Select Layout", ".cannedlayout=", false, "" ) <= 0 ) { 
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems creating new layout");
			blrCfg.clearLayout( true );
			return;
		}
		
		blrCfg.changeStatus( true, true );
		textArea.setText( blrCfg.layoutReview() );
		statusMsg("Layout creation is complete");
		
	}
    
    /**
     * Writes the layout under local config path 0, asks for a .jar name and remembers the chosen
     * directory, then switches to config path 1, packs that path into the jar and reloads the
     * descriptors and layout from it. On success the change flags are cleared.
     */
    void archiveButton_actionPerformed(ActionEvent e) {

    	if( !layoutExists("archived") ) { return; }

        // First save the layout
        
        blrCfg.chooseConfigPath( 0 );
        
        if( !blrCfg.writeLayout( true ) ) { 
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems writing layout file.");
			return;
		}
        
		JFileChooser locfileChooser = new JFileChooser( blrCfg.getArchiveDirectory() );
		locfileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		locfileChooser.setDialogTitle( "Archive configuration info (as a .jar file)");
		locfileChooser.setFileFilter( new ExtFileFilter(".jar") );
		if( locfileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
			GUI.warning( "Archiving skipped" );
			return;
		}	
		blrCfg.chooseConfigPath( 1 );

		String jarName = locfileChooser.getSelectedFile().getPath();
		// Forces the .jar extension: "backup" becomes "backup.jar".
		if( !jarName.endsWith(".jar") ) { jarName += ".jar"; }
		blrCfg.setArchiveDirectory( locfileChooser.getCurrentDirectory().getPath() );
		
		String basedir = blrCfg.getConfigPath();
		if( !basedir.endsWith(System.getProperty("file.separator")) ) {
			basedir += System.getProperty("file.separator");
		}

        if( !blrCfg.writeArchive( basedir, jarName ) ) {
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems writing archive file");
			return;
        }
        
		if( !blrCfg.readModuleDescr("") ) {
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems reading module descriptor file");
			return;
		}
		
		if( !blrCfg.readLayout() ) {
			GUI.error( SMARTSCfgSupport.getError() );
			statusMsg("Problems reading layout file");
			return;
		}
		blrCfg.changeStatus( false, false );
		textArea.setText( blrCfg.layoutReview() );
		statusMsg("Layout has been successfully archived");
        
    }
    
	/**
	 * The user picks an archive and a restore method; the first letter of the chosen text, 'F' for
	 * full or 'M' for model, is passed to readArchive, which unpacks into config path 1. The
	 * descriptors and layout are then reloaded and marked changed, because the restored layout has
	 * not been saved yet.
	 */
	void dearchiveButton_actionPerformed(ActionEvent e) {

		blrCfg.chooseConfigPath( 0 );
		
		if( bewareChanges() ) { return; }
		
		JFileChooser locfileChooser = new JFileChooser( blrCfg.getArchiveDirectory() );
		locfileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		locfileChooser.setDialogTitle( "Open configuration archive file (.jar file)");
		locfileChooser.setFileFilter( new ExtFileFilter(".jar") );
		if( locfileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) {
			GUI.warning( "Archive Restore skipped" );
			return;
		}	
		blrCfg.chooseConfigPath( 1 );

		String jarName = locfileChooser.getSelectedFile().getPath();
		String archPrompt = "Select restore method";
		String archList[] = new String[2];
		archList[0] = "Full unit specific restore|"+
		    "Restores all aspects of the layout and configuration, including hardware "+
		    "and non-hardware specific components.";
		archList[1] = "Model restore based on another unit|"+
		    "Restores only those parts of the layout configuration that are not "+
		    "hardware specific - that is to say everything except hardware.cfg. This "+
		    "allows the information to be used as the basis for the layout and "+
		    "configuration of another similar unit.";
		// The switch below keys on the first letter of the returned choice, so each option's text
		// must keep its leading letter; null means the dialog was cancelled.
		String sSelection = Frame1.choiceSelect( archPrompt, archList, false, true );
		if(sSelection == null) {
			GUI.warning( "Archive Restore skipped" );
			return;
		}
		blrCfg.setArchiveDirectory( locfileChooser.getCurrentDirectory().getPath() );

        // Any other first letter does nothing, and none of the failure breaks leaves a partial
        // change mark.
        switch( sSelection.toUpperCase().charAt(0) ) {
        	case 'F':
        	case 'M':
				if( !blrCfg.readArchive( jarName, blrCfg.getConfigPath(),sSelection.toUpperCase().charAt(0) ) ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading archive file");
					break;
				}
		
				if( !blrCfg.readModuleDescr("") ) { 
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading module descriptor file");
					break;
				}
	
				if( !blrCfg.readLayout() ) {
					GUI.error( SMARTSCfgSupport.getError() );
					statusMsg("Problems reading layout file");
					break;
				}
				
				blrCfg.changeStatus( true, true );
				textArea.setText( blrCfg.layoutReview() );
				statusMsg("Archive has been restored");
				break;
		}
	}        

    /**
     * Open only to advanced users. The menu is rebuilt on each pass: two base items, then one item
     * for each advance level bit that is set, added in the order 0x8000, 0x1000, 0x2000, 0x400.
     * With bits 0x1000 and 0x400 set, for example, the menu lists Insert, Delete, Level of debug
     * and Subscription edit.
     */
    void advButton_actionPerformed(ActionEvent e) {
    
    	if( !SMARTSCfgSupport.getAdvanced() ) {
    		GUI.error("Sorry - Advanced users only");
    		return;
    	}
		
		// The menu comes back after each action until choiceSelect returns null.
		MENULOOP: while( true ) {

			int numbitems = 2;
			int totitems = numbitems;
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x1000) != 0 ) { totitems++; }
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x2000) != 0 ) { totitems++; }
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x400) != 0 ) { totitems++; }
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x8000) != 0 ) { totitems++; }

			String insDel[] = new String[totitems];
			insDel[0] = "Insert a module|"+
				"A method to insert modules into the layout. Be aware that a module can "+
				"publish data that is subscribed to by other modules. If you insert "+
				"module C into the data stream between modules A and B you may need to "+
				"edit the subscriptions such that module B now subscribes to the output "+
				"of the new module C and the new module C now subscribes to the output "+
				"of module A.";
			insDel[1] = "Delete a module|"+
				"A method to delete modules out of the layout. Be aware that a module "+
				"being deleted may publish data which is then in turn subscribed to by "+
				"other modules. If you delete module B of a data stream consisting of "+
				"modules A, B, and C you may need to first change module C so that "+
				"it now subscribes to module A and then delete module B.";

			int inum = numbitems;
		
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x8000) != 0 ) {
				insDel[inum++] = "Manage plug-in layouts|"+
					"A set of functions for handling plug-in layouts. These functions "+
					"allow you to create, edit, delete and rename plug-in layouts. Once plug-in "+
					"layouts are created, they may be edited to specify activities to be "+
					"performed on the data for each channel (the actual plug-ins). The created "+
					"plug-in layouts are available for selection from modules that support plug-ins.";
			}
		
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x1000) != 0 ) {
				insDel[inum++] = "Level of debug|"+
					"A method to set the debug levels of each module. Debug levels are "+
					"primarily intended for use by Examplar personnel and should only be used "+
					"by the customer under specific direction from Examplar personnel "+
					"(Special advanced level only). Debug levels and their meanings are subject to "+
					"change at any time.";
			}
		
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x2000) != 0 ) {
				insDel[inum++] = "Rename a module|"+
					"A method to rename modules. This should only be necessary under very "+
					"special test conditions. Module renaming is primarily intended for use by "+
					"Examplar personnel and should only be used by the customer under specific "+
					"direction from Examplar personnel "+
					"(Special advanced level only).";
			}
		
			if( (SMARTSCfgSupport.getAdvanceLevel() & 0x400) != 0 ) {
				insDel[inum++] = "Subscription edit|"+
					"A method for editing module subscriptions. This is something that "+
					"rarely, if ever, should need to be done by the customer. Editing "+
					"subscriptions alters the data flow in the system and could leave some "+
					"modules as orphans that no longer receive data. Although subscription "+
					"editing is not substantially restricted beyond requiring Advanced User "+
					"status, it is primarily intended for use by Examplar personnel and "+
					"should only be used by the customer under specific direction from "+
					"Examplar personnel "+
					"(Special advanced level only).";
			}
		
			String sSelection = Frame1.choiceSelect( "Advanced Features", insDel, true, true );
			if( sSelection == null ) { break MENULOOP; }
			
			// Dispatch is by first letter, so the leading letters I, D, M, L, R and S of the item
			// texts must stay distinct.
			switch( sSelection.toUpperCase().charAt(0) ) {
			
				case 'M' :
				
					String planman[] = new String[4];
					planman[0] = "Create a plug-in layout|"+
						"A Plug-in layout is always associated with a module, such as the "+
						"DATAINTEGRATOR, and provides a way for the data stream to be quickly "+
						"and efficiently routed out from the module - through the plug-in and "+
						"then back into the module for further processing.";
					planman[1] = "Edit a plug-in layout|"+
						"Defines the plug-in processing activities to be performed for each "+
						"group of channels.";
					planman[2] = "Rename a plug-in layout|"+
						"Changes the name of a plug-in layout.";
					planman[3] = "Delete a plug-in layout|"+
						"Deletes a plug-in layout and removes it from the system.";
					// The plug-in submenu keys on its own letters C, E, R and D and repeats until
					// cancelled, then control returns to the outer menu.
					planLoop: 	while( true ) {
						String planSel = Frame1.choiceSelect( "Manage Plug-in Layouts", planman, false, true );
						if( planSel == null ) { break planLoop; }
						switch( planSel.toUpperCase().charAt(0) ) {
							case 'C' :
								String sname = GUI.getString( "Enter Name of Plug-in Layout (no spaces or special characters)", "Manage Plug-in Layouts"); 
								if (sname != null) { // null when the dialog is cancelled
									// Only a space is rejected here; any other name goes straight
									// to newPlugin.
									if( sname.indexOf(' ') >= 0 ) {
										GUI.error( sname+": No special characters allowed!" );
										continue planLoop;
									}
									blrCfg.newPlugin( sname );
								}
								break;
							case 'E' :
								blrCfg.editPlugin();
								break;
							case 'R' :
								blrCfg.renamePlugin();
								break;
							case 'D' :
								blrCfg.deletePlugin();
								break;
						}
					}
					break;
					
				case 'I' :
					if( !layoutExists("edited") ) { break; }
					switch( blrCfg.moduleInsert() ) {
						case -1:
							GUI.error( SMARTSCfgSupport.getError() );
							statusMsg("Problems inserting a module");
							break;
						case 0:
							break;
						case 1:
							textArea.setText( blrCfg.layoutReview() );
							statusMsg("Insert is complete");
							break;
					}
					break;
					
				case 'D' :
					if( !layoutExists("edited") ) { break; }
					switch( blrCfg.moduleDelete() ) {
						case -1:
							GUI.error( SMARTSCfgSupport.getError() );
							statusMsg("Problems deleting a module");
							break;
						case 0:
							break;
						case 1:
							textArea.setText( blrCfg.layoutReview() );
							statusMsg("Delete is complete");
							break;
					}
					break;
					
				case 'L' :
					if( !layoutExists("edited") ) { break; }
					switch( blrCfg.debugEdit() ) {
						case -1:
							GUI.error( SMARTSCfgSupport.getError() );
							statusMsg("Problems performing debug levels edit");
							break;
						case 0:
							break;
						case 1:
							statusMsg("Debug levels edit is complete");
							break;
					}
					break;
					
				case 'R' :
					if( !layoutExists("edited") ) { break; }
					switch( blrCfg.moduleRename() ) {
						case -1:
							GUI.error( SMARTSCfgSupport.getError() );
							statusMsg("Problems renaming a module");
							break;
						case 0:
							break;
						case 1:
							textArea.setText( blrCfg.layoutReview() );
							statusMsg("Rename is complete - ** DOUBLE CHECK parameters that may have reverted to defaults **");
							break;
					}
					break;
					
				case 'S' :
					if( !layoutExists("edited") ) { break; }
					switch( blrCfg.alterSubscriptions() ) {
						case -1:
							GUI.error( SMARTSCfgSupport.getError() );
							statusMsg("Problems changing subscriptions");
							break;
						case 0:
							break;
						case 1:
							textArea.setText( blrCfg.layoutReview() );
							statusMsg("Subscription edit is complete");
							break;
					}
					break;
			}
		}
        
    }

    /**
     * Checks unsaved changes, then clears the layout, the text area and the change status before
     * opening the modal setup dialog centred over the frame, under local config path 0.
     */
    void setupButton_actionPerformed(ActionEvent e) {
    
		if( bewareChanges() ) { return; }
        blrCfg.clearLayout( true );
	    textArea.setText("");
	    blrCfg.resetChangeStatus();
    
		blrCfg.chooseConfigPath( 0 );
		
        SMARTSTalkConfig setupDlg = new SMARTSTalkConfig(this, blrCfg );
        Dimension d = setupDlg.getPreferredSize();
        Dimension d1 = this.getSize();
        Point p = this.getLocation();
        setupDlg.setLocation((d1.width-d.width)/2 + p.x, (d1.height-d.height)/2 + p.y);
        setupDlg.setModal(true);
        setupDlg.show();

    }
	/**
	 * The firmware selection and transfer run on UpdateThread so the status bar can be updated
	 * meanwhile.
	 */
	void firmwareButton_actionPerformed(ActionEvent e) {
        statusMsg("Updating firmware...");
		UpdateThread opener = new UpdateThread(this, this);
                opener.start();
    }
    
    /****
     * Break out so it can be threaded to be able to monitor the main GUI
     */
    private static class UpdateThread extends Thread {
        Frame1 frame;
        public UpdateThread(Frame1 mw, Frame1 frame) {
            this.frame = frame;
        }
        public void run() {
            frame.doTheUpdate();
        } // end run()
    } // End of class
    
    /**
     * Selects config path 1, asks for a firmware jar and remembers its directory, then works out
     * which units to update and updates them in order. It stops at the first failure, and warns
     * when any updated unit has the address 127.0.0.1.
     */
    void doTheUpdate() {
        
		blrCfg.chooseConfigPath( 1 );
		
		JFileChooser locfileChooser = new JFileChooser( blrCfg.getFirmwareDirectory() );
		locfileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		locfileChooser.setDialogTitle( "Open firmware update file (.jar file)");
		locfileChooser.setFileFilter( new ExtFileFilter(".jar") );
		if( locfileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) {
			GUI.warning( "Firmware update skipped" );
			statusMsg( "Firmware update aborted" );
			return;
		}
		String jarName = locfileChooser.getSelectedFile().getPath();
		blrCfg.setFirmwareDirectory( locfileChooser.getCurrentDirectory().getPath() );
		
		// Ask what unit(s)
		
		int[] unitFirm = null;
		
		// With exactly one unit, index 0 is used and the trailing -1 ends the update loop at the
		// sentinel check.
		if( blrCfg.getSMARTSSelectCount() == 1 ) {
			unitFirm = new int[2];
			unitFirm[0] = 0;
			unitFirm[1] = -1;
		}
		else {
			// Each unit gets a checkbox widget whose Name is the unit name, and the selected map
			// starts with every unit set to "false".
			Parameters selected = new Parameters();
			Parameters pList[] = new Parameters[ blrCfg.getSMARTSSelectCount() ];
		    for( int i=0 ; i<blrCfg.getSMARTSSelectCount() ; i++ ) {
		    	selected.setValue(blrCfg.getSMARTSName(i), "false");
		    	pList[i] = new Parameters();
		    	pList[i].setValue("Type", "BoolParamWidget" );
		    	pList[i].setValue("Prompt", blrCfg.getSMARTSName(i) );
		    	pList[i].setValue("Name", blrCfg.getSMARTSName(i) );
				pList[i].setValue( "Help", "Select each unit that you want to send updated firmware to." );
			}
			int snum = 0;
		    // For units A, B and C with A and C ticked, snum becomes 2 and unitFirm is {0, 2}.
		    // Cancelling the editor or ticking nothing leaves snum at 0 and aborts.
		    if( Frame1.editParameters("Select unit to Update",selected,pList) ) {
		    	for( int k=0 ; k<blrCfg.getSMARTSSelectCount() ; k++ ) {
		    		if( selected.getBoolean(blrCfg.getSMARTSName(k), false) ) { snum++; }
		    	}
		    	if( snum > 0 ) {
		    		int mn = 0;
		    		unitFirm = new int[snum];
					for( int k=0 ; k<blrCfg.getSMARTSSelectCount() ; k++ ) {
			    		if( selected.getBoolean(blrCfg.getSMARTSName(k), false) ) { 
			    			unitFirm[mn++] = k;
			    		}
			    	}
		    	}
		    }
			if( snum <= 0 ) {
				GUI.warning( "Firmware update skipped" );
				statusMsg( "Firmware update aborted" );
				return;
			}
		}
				
		// Ok update the unit(s)
		
		boolean bFailed = false;
		boolean bAppsUpdate = false;
		for( int q=0 ; q<unitFirm.length ; q++ ) {
			if( unitFirm[q] < 0 ) { break; }
			bFailed = !smartsFirmwareUpdate( unitFirm[q], jarName );
			if( bFailed ) { break; }
			// An exact string match, so only the literal loopback address triggers the local
			// install warning.
			if( blrCfg.getSMARTSIPAddress(unitFirm[q]).equals("127.0.0.1") ) {
				bAppsUpdate = true;
			}
		}
		
		// On failure the failing unit's own status message stays in the status bar.
		if( !bFailed ) {
			GUI.floater(null);
			statusMsg( "Firmware updates completed" );
		}
		
		if( bAppsUpdate ) {
			GUI.warning("NOTE! Updated software has been installed locally, including ROCKTalk.\n"+
											"ROCKTalk should be closed and restarted immediately after installation completes.");
		}
		
    }
    
    /**
     * Sends one firmware jar to one unit and tells it to restart. Path units get a file copy into
     * injar as ftpupdate.jar; FTP or SCP units first get the base directory query, whose socket
     * stays open for the restart step. Messages are prefixed with the unit name, for example
     * "Unit1: Sending updated firmware".
     */
    boolean smartsFirmwareUpdate( int smartsIndex, String jarName ) {

		String sPrefix = blrCfg.getSMARTSName( smartsIndex )+": ";

		SimpleSocket s = new SimpleSocket(blrCfg.getSMARTSIPAddress( smartsIndex ),
											Misc.atoi(blrCfg.getSMARTSCommandPort( smartsIndex )) );

		if( !blrCfg.getUseSCP( smartsIndex ) && !blrCfg.getUseFTP( smartsIndex ) ) {
			String smartsPath = blrCfg.getSMARTSPath( smartsIndex );
			if( smartsPath.length() == 0 ) {
				statusMsg( sPrefix + "No path selected yet!" );
				return false;
			}
			if( !smartsPath.endsWith(System.getProperty("file.separator")) ) {
				smartsPath += System.getProperty("file.separator");
			}
			try {
				GUI.floater( sPrefix + "Sending updated firmware" );
				FileUtil.copy( jarName, smartsPath + "injar" + System.getProperty("file.separator") + "ftpupdate.jar");
			}
			catch (IOException e) {
				statusMsg( sPrefix + "Unable to copy firmware to unit" );
			    GUI.floater(null);
				return false;
			}
		}
		else {

		    // Snag the basedir...
		    
		    String basedir = "";
		    try {
				
				GUI.floater( sPrefix + "Connecting to command port" );

			    if( !s.isConnected() ) { s.connect(); }
			    
			    // Did we successfully connect?
			    
			    if( !s.isConnected() ) { 
				   	statusMsg( sPrefix + "Not connected to command port anymore..." );
			    	GUI.floater(null);
			        return false;
			    }
			    
				GUI.floater( sPrefix + "Waiting feedback from command port" );
			    
			    s.getInputStream().read(); // Our failure socket connect trigger
			    Misc.sleep(1000);
			    BufferedReader dis = new BufferedReader(new InputStreamReader(s.getInputStream()));

				GUI.floater( sPrefix + "Command port starting" );

                // The exception text carries the unit prefix, but the catch below sets its own
                // prefixed message.
                if( !sendPassword(smartsIndex, s) ) { throw new Exception(sPrefix+"Can't send password"); }
			    
				GUI.floater( sPrefix + "Requesting working directory" );
			    
			    // Connected OK -- lets send a couple of "hello" type commands
			    
	            String str = "ECHO ON\n";
	            String s1 = "BASEDIR\n";
				OutputStream os = s.getOutputStream();
				os.write( str.getBytes() );
				os.flush();
				Misc.sleep(1000);
				os.write( s1.getBytes() );
				os.flush();

				Misc.sleep(1000);
				GUI.floater( sPrefix + "Getting response" );		
	    		while( dis.ready() == true ) {
	    			basedir = dis.readLine();
	    			if( basedir.endsWith("BASEDIR") ) {
					    basedir = dis.readLine();
					    break;
	    			}
	    			Misc.sleep(1000);
	    		}

		    }
		    catch( Exception e ) {
		    	statusMsg( sPrefix + "Unable to connect to command port..." );
				GUI.floater(null);
			    if( s.isConnected() ) { s.disconnect(); }
		        return false;
		    }
		    
			GUI.floater( sPrefix + "Sending updated firmware" );

			if( blrCfg.getUseFTP( smartsIndex ) ) {
				FTPCom ftp = new FTPCom( blrCfg.getSMARTSIPAddress( smartsIndex ) );
				boolean bFailed = !ftp.putBinaryFile( jarName, "ftpupdate.jar", condDirectory( basedir, "injar", smartsIndex ),
										blrCfg.getSMARTSFTPName( smartsIndex ),
										blrCfg.getFTPPassword( smartsIndex ), 10, false );
				if( bFailed ) {
					statusMsg( sPrefix + "Unable to copy firmware to unit" );
					GUI.floater(null);
					ftp.quit();
				    if( s.isConnected() ) { s.disconnect(); }
					return false;
				}
			}
			else {
				int retCode = SCPCom.put( 30000, 
							blrCfg.getSMARTSIPAddress( smartsIndex ), 22,
							blrCfg.getSMARTSFTPName( smartsIndex ), blrCfg.getFTPPassword( smartsIndex ),
							jarName, condDirectory( basedir, "injar", smartsIndex ),
									"ftpupdate.jar", "0644" );
				switch( retCode ) {
					case 1:
						statusMsg( "SCP connection failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 2:
						statusMsg( "SCP authentication failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
					case 3:
						statusMsg( "SCP transfer failed" );
						GUI.floater(null);
					    if( s.isConnected() ) { s.disconnect(); }
						return false;
				}
			}
		}

		// Tell the unit to restart
	
        try {
			GUI.floater( sPrefix + "Connecting to command port" );

		    // For path units the socket is still closed here, so this connects, waits for the
		    // first byte and sends the password.
		    if( !s.isConnected() ) { 
				s.connect();
			    s.getInputStream().read(); // Our failure socket connect trigger
				GUI.floater( sPrefix + "Command port starting" );
                if( !sendPassword(smartsIndex, s) ) { throw new Exception(sPrefix+"Can't send password"); }
            }
		    
		    // Did we successfully connect?
		    
		    if( !s.isConnected() ) { 
			   	statusMsg( sPrefix + "Not connected to command port anymore..." );
		    	GUI.floater(null);
		        return false;
		    }

			GUI.floater( sPrefix + "Telling unit to restart" );
	        Misc.sleep(1000);
	        // Firmware always uses VALIDATE UPDATE, written twice, followed by a five second wait
	        // before the finally block disconnects.
	        String str = "VALIDATE UPDATE\n";
			OutputStream os = s.getOutputStream();
			os.write( str.getBytes() );
			os.flush();
			Misc.sleep(1000);
			os.write( str.getBytes() );
			os.flush();
			Misc.sleep(5000);
			blrCfg.resetChangeStatus();
	    }
	    catch( Exception e ) {
	    	statusMsg( sPrefix + "Unable to connect to command port..." );
			GUI.floater(null);
	        return false;
	    }
	    finally {
			GUI.floater( sPrefix + "Disconnecting command port" );
		    if( s.isConnected() ) { s.disconnect(); }
		    GUI.floater(null);
	    }
	    
	    return true;
	}
    
    // Utility functions that we make visible to the core layer
    
    public static String choiceSelect( String prompt, String choices[], boolean allowMenu, 
    													boolean allowCancel) {
    													
    	// Allowing cancel sets bit 1 and allowing the menu sets bit 2, so passing true for both
    	// gives 3; the dialog is built for single selection.
    	int cFlag = 0;
    	if( allowCancel ) { cFlag |= 1; }
    	if( allowMenu ) { cFlag |= 2; }
    	
    	StringSelectDialog ssd = new StringSelectDialog( primaryFrame, prompt, "ROCKTalk", choices, false, cFlag );
    	return ssd.getSelection();
    	
    }
    
    public static String[] multiChoiceSelect( String prompt, String choices[], boolean allowCancel) {

    	// Here bit 1 is always set and allowing cancel adds bit 2, so allowCancel true gives 3;
    	// the dialog is built for multiple selection.
    	int cFlag = 1;
    	if( allowCancel ) { cFlag |= 2; }
    	
    	StringSelectDialog ssd = new StringSelectDialog( primaryFrame, prompt, "ROCKTalk", choices, true, cFlag );
    	return ssd.getSelections();

    }

    /**
     * The editor works on a copy loaded from params; params receives the edited values only when
     * the editor was not cancelled, so a cancel leaves the caller's values untouched.
     */
    public static boolean editParameters( String caption, Parameters params, Parameters widgets[] ) {

		Parameters fakeParams = new Parameters();
		fakeParams.load( params );

		ParamEditor pe = new ParamEditor(primaryFrame, caption, widgets, fakeParams);

		primaryFrame.repaint();

		if( pe.isCancelled() ) { return false; }

		params.load( fakeParams );

		return true;
	}
	
	/**
	 * Shows the prompt with a fixed "are you sure" message; the two-argument form lets the caller
	 * supply the message.
	 */
	public static boolean confirm( String prompt ) {
                return GUI.getYesNo("Are you sure you want to do this?",prompt);
	}

	public static boolean confirm( String prompt, String message ) {
                return GUI.getYesNo(message, prompt);
	}
	
	/**
	 * Does nothing before the first frame exists.
	 */
	public static void displayTitle( String newTitle ) {
		
		if( primaryFrame != null ) { primaryFrame.setTitle( newTitle ); }
		
	}
	
	/**
	 * Builds a remote directory for FTP or SCP. When the unit's FTP base directory flag is set,
	 * the bare name is used ("injar"); otherwise it is appended to the base directory with '/',
	 * for example "/opt/unit/injar", whatever the local file separator.
	 */
	String condDirectory( String basedir, String directory, int idx ) {
		if( blrCfg.getFTPBasedir( idx ) ) { return directory; }
		return basedir+"/"+directory;
	}
	
	/**
	 * Returns true to mean "stop": unsaved changes exist and the user did not confirm losing them.
	 * Without changes it returns false and asks nothing.
	 */
	boolean bewareChanges() {
	    if( blrCfg.somethingChangedStatus() ) {
		    if( !confirm("Unsaved changes have been made!", "If you continue, your changes will be lost!\nAre you sure you want to do this?") ) {
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * The action word completes the error text, so "saved" produces "A layout must be opened or
	 * created before it can be saved".
	 */
	boolean layoutExists(String action) {
		if( blrCfg.getLayoutCount() <= 0 ) {
			GUI.error( "A layout must be opened or created before it can be "+action);
			return false;
		}
		return true;
	}
	
    /**
     * Static so that worker threads and other classes can update the status bar without a frame
     * reference.
     */
    public static void statusMsg(String msg) {
        statusBar.setText(msg);
    }
    
	void initGUIForTest() {
		textArea.setText("");
    }
    
	/**
	 * Appends the message and a newline to the text area, keeping whatever it already shows.
	 */
	void addToGUI( String msg ) {
		textArea.append( msg );
		textArea.append( "\n" );
    }
    
    /**
     * Looks up a class by name and turns a ClassNotFoundException into a NoClassDefFoundError
     * carrying the same message.
     */
    static Class class$( String className ) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError( e.getMessage() );
      }
    }
    
}

/**
 * Each adapter below keeps the frame and forwards actionPerformed to one handler method. Because
 * the handlers are package-private, the adapters sit in the same package as the frame.
 */
class Frame1_aboutButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_aboutButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}

class Frame1_openButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_openButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.openButton_actionPerformed(e);
    }
}

/**
 * The Exit menu item reaches fileExit_actionPerformed, which still asks about unsaved changes.
 */
class Frame1_exitButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_exitButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.fileExit_actionPerformed(e);
    }
}

class Frame1_saveButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_saveButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.saveButton_actionPerformed(e);
    }
}

class Frame1_editsmartsButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_editsmartsButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.editsmartsButton_actionPerformed(e);
    }
}

class Frame1_editmodsButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_editmodsButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.editmodsButton_actionPerformed(e);
    }
}

class Frame1_advButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_advButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.advButton_actionPerformed(e);
    }
}

class Frame1_archiveButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_archiveButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.archiveButton_actionPerformed(e);
    }
}

class Frame1_dearchiveButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_dearchiveButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.dearchiveButton_actionPerformed(e);
    }
}

/**
 * Both the Replace Module button and its menu item reach editReplaceButton_actionPerformed.
 */
class Frame1_replaceButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_replaceButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.editReplaceButton_actionPerformed(e);
    }
}

class Frame1_lwizButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_lwizButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.lwizButton_actionPerformed(e);
    }
}

class Frame1_setupButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_setupButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.setupButton_actionPerformed(e);
    }
}

class Frame1_firmwareButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_firmwareButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.firmwareButton_actionPerformed(e);
    }
}

class Frame1_terminalButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_terminalButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.terminalButton_actionPerformed(e);
    }
}

class Frame1_osconnectButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_osconnectButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.osconnectButton_actionPerformed(e);
    }
}

class Frame1_filexferButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_filexferButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.filexferButton_actionPerformed(e);
    }
}

class Frame1_viewerButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_viewerButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.viewerButton_actionPerformed(e);
    }
}

class Frame1_getRegInfoButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_getRegInfoButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.getRegInfoButton_actionPerformed(e);
    }
}

class Frame1_setRegInfoButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_setRegInfoButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.setRegInfoButton_actionPerformed(e);
    }
}
