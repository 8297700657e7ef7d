/*
 * Builds the main Swing window, with a menu bar and toolbar at the top, a scrolling text area in
 * the centre and a status label at the bottom. The constructor lays out the components, shows any
 * config error in the status bar, then records itself in primaryFrame, which the static selection
 * helpers use as the owner of their dialogs. Menu items and toolbar buttons go through small
 * listener adapters to two handlers, and each handler opens a modal dialog centred over the frame.
 * One of those dialogs receives the shared static config object. Closing the window ends the JVM.
 */
package kmi.smarts.smartstalk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.smarts.lib.SMARTSCfgSupport;

/**
 * This class is the main class of the process
 */
public class Frame2 extends JFrame {
  /**
   * Assigned as the constructor's last step; until a Frame2 exists it is null, and choiceSelect
   * and multiChoiceSelect pass that null as the dialog owner.
   */
  static Frame2 primaryFrame = null;
  
  //The base config object for the application
  static SMARTSConfig blrCfg = new SMARTSConfig(true);
 
  JPanel contentPane;
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JButton aboutButton = new JButton();
  JButton lwizButton = new JButton();
  ImageIcon image3;
  ImageIcon image6;
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so that the static statusMsg can write to it without an instance; every Frame2 shares
   * this one label.
   */
  static JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenu2 = new JMenu();
  JMenuItem jMenuItem5 = new JMenuItem();
  JMenu jMenu3 = new JMenu();
  JMenuItem jMenuItem6 = new JMenuItem();

  /**Starts the module documentation tool*/
  public static void main(String[] args) {
    new Frame2().setVisible(true);
  }

  /**Construct the frame*/
  public Frame2() {
    // Needed so processWindowEvent receives window events even though no WindowListener is
    // registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // A failure in jbInit is only printed; construction carries on with whatever components were
    // already set up.
    try  {
      jbInit();
    }  catch(Exception e)  {
      e.printStackTrace();
    }
    
    // Runs after jbInit because jbInit sets the label to "Ready"; doing this first would have the
    // error overwritten.
    if (!blrCfg.createdOK()) {
      statusMsg(SMARTSCfgSupport.getError());
    }
    
    primaryFrame = this;
  }
  /**Component initialization*/
  private void jbInit() throws Exception  {
    
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    
    // getResource resolves the name relative to this class's package, so the images must sit
    // beside Frame2 on the classpath.
    setIconImage(Toolkit.getDefaultToolkit().getImage(Frame2.class.getResource("kmilogo.gif")));
    
    image3 = new ImageIcon(Frame2.class.getResource("help2.gif"));
    image6 = new ImageIcon(Frame2.class.getResource("layoutwizard.gif"));
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("KMI ModuleDoc");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    aboutButton.setIcon(image3);
    aboutButton.addActionListener(new Frame2_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    lwizButton.setIcon(image6);
    lwizButton.addActionListener(new Frame2_lwizButton_actionAdapter(this));
    lwizButton.setToolTipText("Layout Wizard");
    
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);
    
    jMenu2.setText("Process");
    // The menu item reuses the toolbar button's adapter type, so the menu and the toolbar both
    // reach lwizButton_actionPerformed.
    jMenuItem5.addActionListener(new Frame2_lwizButton_actionAdapter(this));
    jMenuItem5.setText("Modules Documentation");
    jMenu3.setText("Help");
    jMenuItem6.addActionListener(new Frame2_aboutButton_actionAdapter(this));
    jMenuItem6.setText("About");
    // jPanel3 stacks the menu bar above the toolbar, and the pair fills the NORTH region of the
    // content pane.
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jPanel3.add(toolBar, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    toolBar.add(lwizButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1,  BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    // In the SOUTH region the status label sits below the empty jPanel1.
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    jPanel2.add(jPanel1, BorderLayout.NORTH);
    jMenuBar1.add(jMenu2);
    jMenuBar1.add(jMenu3);
    jMenu2.add(jMenuItem5);
    jMenu3.add(jMenuItem6);
  }
  /**Exits the application*/
  public void fileExit_actionPerformed(ActionEvent e)  {
    System.exit(0);
  }
  /**Overridden so we can exit when window is closed*/
  protected void processWindowEvent(WindowEvent e)  {
    // The superclass runs first so normal window handling happens before the JVM exits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)  {
      System.exit(0);
    }
  }

  void aboutButton_actionPerformed(ActionEvent e)
  {
    Frame2_AboutBox dlg = new Frame2_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centres the dialog over the frame: a 600x300 frame at (100,50) with a 200x100 dialog gives
    // x=(600-200)/2+100=300 and y=(300-100)/2+50=150. A dialog larger than the frame gets a
    // negative offset.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
    // Modal, so show() blocks this handler until the dialog closes.
    dlg.setModal(true);
    dlg.show();
  }

  void lwizButton_actionPerformed(ActionEvent e)
  {
    // The process dialog gets the same static blrCfg that the constructor checked.
    ModulesDocProcess wiz = new ModulesDocProcess(this, blrCfg);
    Dimension wizSize = wiz.getPreferredSize();
    Dimension thisSize = getSize();
    Point loc = getLocation();
    wiz.setLocation((thisSize.width - wizSize.width) / 2 + loc.x,
                    (thisSize.height - wizSize.height) / 2 + loc.y);
    wiz.setModal(true);
    wiz.show();
  }

  /**
   * Returns whatever the dialog's getSelection yields; "ModuleDoc" is passed as the dialog's
   * second text.
   */
  static public String choiceSelect(String ttlText, String [] list) {
    StringSelectDialog sd = new StringSelectDialog(primaryFrame, ttlText, "ModuleDoc", list);
    return sd.getSelection();
  }

  static public String [] multiChoiceSelect(String ttlText, String [] list) {
    // The extra true argument builds the multi-selection form, whose results are read with
    // getSelections.
    StringSelectDialog sd = new StringSelectDialog(primaryFrame, ttlText, "ModuleDoc", list, true);
    return sd.getSelections();
  }

  static public boolean confirm(String question) {
    // The caller's question goes in as the second argument after a fixed prompt; the result is the
    // yes/no answer from the GUI utility.
    return GUI.getYesNo("Are you sure you want to do this?", question);
  }

  static public void statusMsg(String message) {
    statusBar.setText(message);
  }

  void initGUIForTest() {
    textArea.setText("");
  }

  /**
   * Adds a newline after the text, so each call ends on its own line.
   */
  void addToGUI(String text) {
    textArea.append(text);
    textArea.append("\n");
  }

  class Frame2_aboutButton_actionAdapter implements java.awt.event.ActionListener {
    Frame2 adaptee;

    Frame2_aboutButton_actionAdapter(Frame2 adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.aboutButton_actionPerformed(e);
    }
  }

  class Frame2_lwizButton_actionAdapter implements java.awt.event.ActionListener {
    Frame2 adaptee;

    Frame2_lwizButton_actionAdapter(Frame2 adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.lwizButton_actionPerformed(e);
    }
  }

  /**
   * Forwards to fileExit_actionPerformed, which ends the JVM with status 0.
   */
  class Frame2_exitButton_actionAdapter implements java.awt.event.ActionListener {
    Frame2 adaptee;

    Frame2_exitButton_actionAdapter(Frame2 adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.fileExit_actionPerformed(e);
    }
  }
}
