/*
 * Shows a Swing window with a scrollable grid of station buttons in the top half and four
 * read-only tabbed logs (SMARTS, pick, SOH, error) in the bottom half. Each append method adds
 * text to one log and scrolls it. addSOHMsg also parses the message into an SOHInfo, keyed in
 * _sohTable by the text before its first semicolon. A StatusUpdateWorker thread, started at the
 * end of initComponents, wakes every 10 seconds and recolours each button from the time since that
 * station's last SOH message. Clicking a button looks up the same table and shows a formatted
 * health dialog. quit interrupts the worker and exits the JVM.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import kmi.guiutil.ButtonGridPanel;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.Misc;
import kmi.tools.StrUtil;
import kmi.tools.StringCallback;

public class SEISANBridgeGUI extends JFrame {

   public SEISANBridgeGUI(int numButtons) {
      try {
         // If the system look and feel cannot be set, the exception is swallowed and the default
         // look and feel stays.
         UIManager.setLookAndFeel(UIManager
                        .getSystemLookAndFeelClassName());
      }
      catch (Exception e) {
      }
      _frame = this;
      // Must be created before initComponents, which places this panel in the top scroll pane;
      // numButtons is passed straight to the panel.
      _buttonGridPanel = new ButtonGridPanel(numButtons);
      initComponents ();
      setTitle("SEISAN Bridge");
      
      // Set button click callback
      _buttonGridPanel.setClickCallback(new ButtonClickHandler());
   }
 
   /** 
    * Add a button to the grid
    * @param name button label
    */
   public void addButtonToGrid(String name) {
      // The worker passes each SOH entry's digitizer name to setButtonBGColor, and the click
      // handler looks up _sohTable by the string it receives, so a button only lines up with SOH
      // data when its label matches that name, as Station1 does in main.
      _buttonGridPanel.addButton(name);
   }

   /** 
    * Add a pick event to the pick log
    * @param log log info
    */
   public void appendPickLog(String log) {
      // Relies on _pickLogScroller, which is created in initComponents, so this must not be called
      // before the constructor finishes.
      jTextArea1.append(log);
      // Only a trailing \n counts as a line end, so text ending in a lone \r still gets \r\n
      // added.
      if (!log.endsWith("\n"))
         jTextArea1.append("\r\n");
      _pickLogScroller.scroll();
   }
   
   /** 
    * Add SOH info to the SOH Log.  
    * @param msg SOH info
    */
   public void addSOHMsg(String msg) {
      // The contact time is taken now; a message with no ';' makes indexOf return -1, so substring
      // throws and nothing is stored or logged.
      SOHInfo sohInfo = new SOHInfo(msg);
      // A later message for the same digitizer replaces the earlier entry and so resets its
      // contact time; Hashtable.put locks the table, the same monitor the worker holds while
      // iterating.
      _sohTable.put(sohInfo.getDigitizerName(), sohInfo);
      jTextArea2.append(msg);
      if (!msg.endsWith("\n"))
         jTextArea2.append("\r\n");
      _sohLogScroller.scroll();
   }
   
   /** 
    * Add a SMARTS log info
    * @param log log info
    */   
   public void appendSMARTSLog(String log) {
      jTextArea3.append(log);
      if (!log.endsWith("\n"))
         jTextArea3.append("\r\n");
      _smartsLogScroller.scroll();
   }
   
   /** 
    * Add an error log msg
    * @param log log info
    */
   public void appendErrorLog(String log) {
      jTextArea4.append(log);
      if (!log.endsWith("\n"))
         jTextArea4.append("\r\n");
      _errorLogScroller.scroll();
   }
  
    
   /**
    * Called once from the constructor: builds the split pane, logs, menus, colours and scrollers,
    * then starts the status worker last, after everything it reads exists.
    */
   private void initComponents () {//GEN-BEGIN:initComponents
      jSplitPane1 = new javax.swing.JSplitPane();
      jTabbedPane1 = new javax.swing.JTabbedPane();
      jScrollPane2 = new javax.swing.JScrollPane();
      jTextArea1 = new javax.swing.JTextArea();
      jScrollPane3 = new javax.swing.JScrollPane();
      jTextArea2 = new javax.swing.JTextArea();
      jScrollPane4 = new javax.swing.JScrollPane ();
      jTextArea3 = new javax.swing.JTextArea ();
      jScrollPane5 = new javax.swing.JScrollPane ();
      jTextArea4 = new javax.swing.JTextArea ();
      jScrollPane1 = new javax.swing.JScrollPane();
      menuBar = new javax.swing.JMenuBar();
      fileMenu = new javax.swing.JMenu();
      openMenuItem = new javax.swing.JMenuItem();
      saveMenuItem = new javax.swing.JMenuItem();
      saveAsMenuItem = new javax.swing.JMenuItem();
      exitMenuItem = new javax.swing.JMenuItem();
      editMenu = new javax.swing.JMenu();
      cutMenuItem = new javax.swing.JMenuItem();
      copyMenuItem = new javax.swing.JMenuItem();
      pasteMenuItem = new javax.swing.JMenuItem();
      deleteMenuItem = new javax.swing.JMenuItem();
      helpMenu = new javax.swing.JMenu();
      contentsMenuItem = new javax.swing.JMenuItem();
      aboutMenuItem = new javax.swing.JMenuItem();
      
      // Closing the window goes through quit, so the worker is interrupted and the VM exits rather
      // than only hiding the frame.
      addWindowListener (new java.awt.event.WindowAdapter () {
            public void windowClosing (java.awt.event.WindowEvent evt) {
               exitForm (evt);
            }
         }
      );
      // In a vertical split the left component is shown on top and the right one below.
      jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
      // A weight of 0.5 splits extra space equally between the button grid and the logs when the
      // window is resized.
      jSplitPane1.setResizeWeight(0.5);
      jTabbedPane1.setTabPlacement(3);
      
      // With no horizontal scroll bar, the word wrapping set on each text area keeps long lines
      // visible by breaking them instead of scrolling sideways.
      jScrollPane2.setHorizontalScrollBarPolicy(
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
               jScrollPane2.setVerticalScrollBarPolicy(
         ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         
      jTextArea1.setEditable(false);
      jTextArea1.setLineWrap(true);
      jTextArea1.setTabSize(4);
      jTextArea1.setWrapStyleWord(true);
      jScrollPane2.setViewportView(jTextArea1);

      
      jScrollPane3.setHorizontalScrollBarPolicy(
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
               jScrollPane3.setVerticalScrollBarPolicy(
         ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         
         jTextArea2.setEditable(false);
         jTextArea2.setLineWrap(true);
         jTextArea2.setTabSize(4);
         jTextArea2.setWrapStyleWord(true);
         jScrollPane3.setViewportView(jTextArea2);
         
      jScrollPane4.setHorizontalScrollBarPolicy(
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
               jScrollPane4.setVerticalScrollBarPolicy(
         ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);                           
         
         jTextArea3.setEditable(false);
         jTextArea3.setLineWrap(true);
         jTextArea3.setTabSize(4);
         jTextArea3.setWrapStyleWord(true);
         jScrollPane4.setViewportView(jTextArea3);

      jScrollPane5.setHorizontalScrollBarPolicy(
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
               jScrollPane5.setVerticalScrollBarPolicy(
         ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);   
         
         jTextArea4.setEditable(false);
         jTextArea4.setLineWrap(true);
         jTextArea4.setTabSize(4);
         jTextArea4.setWrapStyleWord(true);
         jScrollPane5.setViewportView(jTextArea4);

         // The SMARTS Log tab is added first, so it is the one selected when the window opens.
         jTabbedPane1.addTab("SMARTS Log", jScrollPane4);
         jTabbedPane1.addTab("Pick Log", jScrollPane2);
         jTabbedPane1.addTab("SOH Log", jScrollPane3);
         jTabbedPane1.addTab("Error Log", jScrollPane5);
         jSplitPane1.setRightComponent(jTabbedPane1);

      // Wrapping the grid in a scroll pane keeps every button reachable when the grid is larger
      // than its half of the split.
      jScrollPane1.setViewportView(_buttonGridPanel);  
      jSplitPane1.setLeftComponent(jScrollPane1);

      getContentPane().add(jSplitPane1, BorderLayout.CENTER);

      
      fileMenu.setText("File");
      exitMenuItem.setText("Exit");
      exitMenuItem.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed (java.awt.event.ActionEvent evt) {
               exitMenuItemActionPerformed (evt);
            }
         }
      );

      fileMenu.add(exitMenuItem);

      menuBar.add(fileMenu);
      helpMenu.setText("Help");
      aboutMenuItem.setText("About");
      aboutMenuItem.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed (java.awt.event.ActionEvent evt) {
               aboutMenuItemActionPerformed (evt);
            }
         }
      );

      helpMenu.add(aboutMenuItem);

      menuBar.add(helpMenu);

      setJMenuBar(menuBar);

      // Fixed starting size of 750 by 550 pixels; the split then gives each half about half the
      // height.
      setSize(750, 550);

      jTextArea1.setBackground(pickLogBG);
      jTextArea2.setBackground(sohLogBG);
      jTextArea3.setBackground(smartsLogBG);
      jTextArea4.setBackground(errorLogBG);
      
      // Each scroller is bound to one scroll pane and its own text area; the append methods call
      // scroll() on these after every append.
      _pickLogScroller = new ScrollPaneScroller(jScrollPane2, jTextArea1, 32000);
      _sohLogScroller = new ScrollPaneScroller(jScrollPane3, jTextArea2, 32000);
      _smartsLogScroller = new ScrollPaneScroller(jScrollPane4, jTextArea3, 32000);   
      _errorLogScroller = new ScrollPaneScroller(jScrollPane5, jTextArea4, 32000);  
      // The first recolouring happens only after the worker's first 10-second sleep.
      _statusUpdateWorker.start();
      
   }//GEN-END:initComponents

   private void aboutMenuItemActionPerformed (java.awt.event.ActionEvent evt) {

      // Shows the _about text in a modal dialog centred on this frame.
      JOptionPane.showMessageDialog(_frame, 
         _about,  "About SEISAN Bridge", 
         JOptionPane.INFORMATION_MESSAGE);
   }
   

   private void exitMenuItemActionPerformed (java.awt.event.ActionEvent evt) {
      quit();
   }

   private ButtonGridPanel _buttonGridPanel = null;
   /**
    * Button colour once a station has been silent for 3600 seconds or more.
    */
   private Color errorButtonBG = new Color(255, 180, 180);
   private Color errorLogBG = new Color(255, 180, 180);
   /**
    * Button colour for a station heard from within the last 120 seconds.
    */
   private Color greatButtonBG = new Color(180, 255, 180);
   /**
    * Button colour for 120 to 599 seconds since the last contact.
    */
   private Color okButtonBG = new Color(180, 220, 255);
   private Color pickLogBG = new Color(255, 255, 180);
   private Color smartsLogBG = Color.white;
   private Color sohLogBG = new Color(180, 220, 255);
   /**
    * Button colour for 600 to 3599 seconds since the last contact.
    */
   private Color warnButtonBG = new Color(255, 255, 180);
   /**
    * Maps digitizer name to its latest SOHInfo; it is written by addSOHMsg, read by the click
    * handler and iterated by the worker thread, which locks it during the loop.
    */
   private Hashtable _sohTable = new Hashtable();
   /**
    * Same object as this; used as the parent of the dialogs, including from the inner handler
    * class.
    */
   private JFrame _frame = null;
   private ScrollPaneScroller _errorLogScroller = null;
   private ScrollPaneScroller _pickLogScroller = null;
   private ScrollPaneScroller _smartsLogScroller = null;
   private ScrollPaneScroller _sohLogScroller = null;
   /**
    * Field initializers run before the constructor body, so the worker already exists when
    * initComponents starts it.
    */
   private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker(this);
   private String _about = "SEISAN Bridge, v0.0.2 beta\r\nCopyright (c) 2002, Example Instruments, Inc.\r\nAll rights reserved.";

   /**
    * Exit the Application
    */
   private void exitForm (java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
      quit();
   }//GEN-LAST:event_exitForm
   
   /**
    * Interrupting first ends the worker's sleep with InterruptedException; System.exit(0) then
    * stops the VM whatever other threads are running.
    */
   private void quit() {
      _statusUpdateWorker.interrupt();
      System.exit (0);
   }

   /**
   * @param args the command line arguments
   */
   public static void main (String args[]) {
   
      // Demo run: 16 buttons named Station1 to Station16, one line in each log, and one SOH
      // message so that Station1 turns green on the first worker pass and shows a dialog when
      // clicked.
      SEISANBridgeGUI ap = new SEISANBridgeGUI(16);
      ap.show();
      for (int i = 1; i <= 16; i++) 
         ap.addButtonToGrid("Station" + i);
      
      ap.appendPickLog("Pick Log");
      // SOH messages are semicolon-separated as name; supply voltage; temperature; clock source
      // code; GPS lock time, which is the field order getFormattedStr reads.
      ap.addSOHMsg("Station1; 0.0v; 30.0C; 1; Never");
      ap.appendSMARTSLog("SMARTS Log");
      ap.appendErrorLog("Error Log");
      ap.paintComponents(ap.getGraphics());
     
   }

   /**
    * Static nested thread that reaches the parent's private table, panel and colours through
    * _parent.
    */
   static class StatusUpdateWorker extends Thread {
      
      StatusUpdateWorker(SEISANBridgeGUI parent) {
         _parent = parent;
      }
      
      public void run() {
         try {
            // An interrupt during sleep throws and leaves the loop through the empty catch; an
            // interrupt while colouring sets the flag, so the next sleep throws at once.
            while (!isInterrupted()) {
               sleep(10000);
               // Holding the table's own monitor keeps addSOHMsg's put from changing the table
               // while it is being iterated.
               synchronized (_parent._sohTable) {
                  for (Iterator it = _parent._sohTable.values().iterator(); it.hasNext();) {
                     SOHInfo sohInfo = (SOHInfo) it.next();
                     long secSinceContact = sohInfo.getSecsSinceContact();
                     // Example: 90 s gives green, 300 s blue, 1800 s yellow, and 3600 s or more
                     // red.
                     if (secSinceContact < 120) {
                        _parent._buttonGridPanel.setButtonBGColor(sohInfo.getDigitizerName(),
                           _parent.greatButtonBG);
                     } else if (secSinceContact < 600) {
                        _parent._buttonGridPanel.setButtonBGColor(sohInfo.getDigitizerName(),
                           _parent.okButtonBG);
                     } else if (secSinceContact < 3600) {
                        _parent._buttonGridPanel.setButtonBGColor(sohInfo.getDigitizerName(),
                           _parent.warnButtonBG);
                     } else {
                        _parent._buttonGridPanel.setButtonBGColor(sohInfo.getDigitizerName(),
                           _parent.errorButtonBG);
                     }
                  }
               }
            }
         } catch (InterruptedException e) {
         }
      }
      
      private final SEISANBridgeGUI _parent;
   }

   /**
    * Inner class holding one raw SOH message, the digitizer name parsed from it and its arrival
    * time in milliseconds.
    */
   class SOHInfo {
      
      SOHInfo(String msg, long contactT) {
         _msg = msg;
         // The name is the trimmed text before the first ';', for example "Station1" from
         // "Station1; 0.0v; ...".
         _digName = msg.substring(0, msg.indexOf(';')).trim();
         _lastContatctT = contactT;
      }
      
      SOHInfo(String msg) {
         this(msg, System.currentTimeMillis());
      }
      
      public String getDigitizerName() {
         return _digName;
      }
      
      public long getSecsSinceContact() {
         // Integer division truncates toward zero, so 119999 ms since contact reports 119 seconds.
         return (System.currentTimeMillis() - _lastContatctT) / 1000;
      }
      
      public String getFormattedStr() {
         // Fields 1 to 4 are read below; if the returned array has fewer than five entries, the
         // indexing throws.
         String tokens[] = StrUtil.getTrimmedTokens(_msg, ';');
         StringBuffer sb = new StringBuffer();
         sb.append("Power Supply: ");
         float supVoltage = Misc.atof(tokens[1]);
         // A voltage of zero or less is shown as Charging instead of a number, as for "0.0v" in
         // the demo message.
         if (supVoltage <= 0) {
            sb.append("Charging");
         } else {
            sb.append("" + supVoltage);
         }
         sb.append("\nTemp: ");
         sb.append(tokens[2]);
         sb.append("\nClock Source: ");
         int clkSrc = Misc.atoi(tokens[3]);
         // Codes 0 to 3 get a name; any other code is printed as its number.
         switch (clkSrc) {
            case 0 :
               sb.append("RTC");
               break;
            case 1 :
               sb.append("Keyboard");
               break;
            case 2 :
               sb.append("External Trigger");
               break;
            case 3 :
               sb.append("GPS");
               break;
            default :
               sb.append(clkSrc);
         }
         sb.append("\nGPS Lock Time: ");
         sb.append(tokens[4]);
         sb.append("\nLast Contact: ");
         // Minutes, truncated to one decimal place
         float cont = (int) (getSecsSinceContact() / 6F) / 10F;
         sb.append(cont + "");
         sb.append(" Minutes");
         // Compute comqual percentage
         int comQual = (int) (100 - getSecsSinceContact() / 120);
         if (comQual < 0)
            comQual = 0;
         sb.append("\nCom Quality: ");
         sb.append(comQual);
         
         return sb.toString();
      }
      
      private String _msg = null;
      private String _digName = null;
      private long _lastContatctT = 0L;
   }

   /**
    * Receives the digitizer name from the button grid; a click on a station with no SOH message
    * yet does nothing.
    */
   class ButtonClickHandler implements StringCallback {

      public void handle(String digName) {
         SOHInfo sohInfo = (SOHInfo) _sohTable.get(digName);
         if (sohInfo != null)
            JOptionPane.showMessageDialog(_frame, 
               sohInfo.getFormattedStr(),  digName + " State Of Health Info", 
               JOptionPane.INFORMATION_MESSAGE);
      }
      
   }
   // Variables declaration - do not modify
   private javax.swing.JMenuItem aboutMenuItem;
   private javax.swing.JMenuItem contentsMenuItem;
   private javax.swing.JMenu editMenu;
   private javax.swing.JMenuItem copyMenuItem;
   private javax.swing.JMenuItem cutMenuItem;
   private javax.swing.JMenuItem pasteMenuItem;
   private javax.swing.JMenuItem deleteMenuItem;
   private javax.swing.JMenu fileMenu;
   private javax.swing.JMenu helpMenu;
   private javax.swing.JMenuItem exitMenuItem;
   private javax.swing.JMenuItem openMenuItem;
   private javax.swing.JMenuItem saveAsMenuItem;
   private javax.swing.JMenuBar menuBar;
   private javax.swing.JMenuItem saveMenuItem;
   private javax.swing.JSplitPane jSplitPane1;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JTabbedPane jTabbedPane1;
   private javax.swing.JScrollPane jScrollPane2;
   private javax.swing.JTextArea jTextArea1;
   private javax.swing.JScrollPane jScrollPane3;
   private javax.swing.JTextArea jTextArea2;
   private javax.swing.JScrollPane jScrollPane4;
   private javax.swing.JTextArea jTextArea3;
   private javax.swing.JScrollPane jScrollPane5;
   private javax.swing.JTextArea jTextArea4;
   // End of variables declaration//GEN-END:variables

}
