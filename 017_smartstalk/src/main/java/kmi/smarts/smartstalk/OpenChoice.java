/*
 * Shows a small dialog that offers to open the configuration from a file or from the SMARTS named
 * by getCurrentSMARTSName, plus a Cancel button. The constructor stores the SMARTSConfig, builds
 * the layout in jbInit and packs the window. Each button reports clicks through a small adapter
 * class that forwards to a handler on the dialog. Each handler records a code in retValue and
 * disposes the dialog, and the caller reads that code with getChoice after the dialog closes.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.smarts.lib.SMARTSCfgSupport;

/**A prompt asking where the configuration should be opened from */
public class OpenChoice extends JDialog {
  //Interface Components & Graphics Components
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  JButton fromFile = new JButton();
  JButton fromSMARTS = new JButton();
  JButton cancelButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  
  /**
   * jbInit reads this for the SMARTS button's label and tooltip, so it must be set and non-null
   * before jbInit runs.
   */
  SMARTSConfig _blrCfg = null;
  Frame _parent = null;
  
  /**
   * Stays CANCEL unless the file or SMARTS button is pressed, so closing the window any other way
   * reports CANCEL.
   */
  public int retValue = CANCEL;
  public final static int CANCEL = -1;
  public final static int FROMFILE = 0;
  public final static int FROMSMARTS = 1;
// Graphics Constructors and initialisers

/**Constructs a Dialog to let the user choose the source of the configuration */
  public OpenChoice(Frame frame, SMARTSConfig blrCfg) {
    super(frame);
    _blrCfg = blrCfg;
    _parent = frame;
    retValue = CANCEL;
    try {
      // Runs only after _blrCfg is assigned, because the button labels read from it. Any exception
      // is only printed, and pack still sizes whatever was built.
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

// Component initialization
  private void jbInit() throws Exception {
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle("Open from...");
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(1);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    // bit 0x800 of the advance level enables loading from a file
    if ((SMARTSCfgSupport.getAdvanceLevel()&0x800)!=0) gridLayout2.setRows(3);
    else gridLayout2.setRows(2);
    gridLayout2.setVgap(1);
    // Each button's adapter calls the matching handler below.
    cancelButton.addActionListener(new OpenChoice_cancelButton_actionAdapter(this));
    cancelButton.setText("Cancel");
    fromFile.addActionListener(new OpenChoice_fromFile_actionAdapter(this));
    fromFile.setToolTipText("Open configuration from a file");
    fromFile.setText("Open from a File");
    fromSMARTS.addActionListener(new OpenChoice_fromSMARTS_actionAdapter(this));
    fromSMARTS.setToolTipText("Open configuration from " + _blrCfg.getCurrentSMARTSName());
    fromSMARTS.setText("Open from " + _blrCfg.getCurrentSMARTSName());
    flowLayout1.setAlignment(FlowLayout.LEFT);
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, java.awt.BorderLayout.CENTER);
    innerPane.add(parametersPane, java.awt.BorderLayout.NORTH);
    // Repeats the bit test used for the row count. With the bit set, the file button sits above
    // the SMARTS button in a 3-row grid; without it, only the SMARTS button goes into a 2-row
    // grid.
    if ((SMARTSCfgSupport.getAdvanceLevel()&0x800)!=0) parametersPane.add(fromFile, null);
    parametersPane.add(fromSMARTS, null);
    innerPane.add(mainPane, java.awt.BorderLayout.SOUTH);
    mainPane.add(okCancelPane, java.awt.BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
  }
  
  //- Button Listeners
  void cancelButton_actionPerformed(ActionEvent e) {
    // Every handler sets retValue before dispose, so getChoice already holds the answer when the
    // dialog closes.
    retValue = CANCEL;
    this.dispose();
  }

  void fromFile_actionPerformed(ActionEvent e) {
    retValue = FROMFILE;
    this.dispose();
   
  }

  void fromSMARTS_actionPerformed(ActionEvent e) {
    retValue = FROMSMARTS;
    this.dispose();
  
  }

          
  public int getChoice() {
    return retValue;
  }

  
  
}

/**
 * Forwards Cancel clicks to cancelButton_actionPerformed; the two adapters below do the same for
 * the file and SMARTS buttons.
 */
class OpenChoice_cancelButton_actionAdapter implements java.awt.event.ActionListener {
  OpenChoice adaptee;

  OpenChoice_cancelButton_actionAdapter(OpenChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}

class OpenChoice_fromFile_actionAdapter implements java.awt.event.ActionListener {
  OpenChoice adaptee;

  OpenChoice_fromFile_actionAdapter(OpenChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.fromFile_actionPerformed(e);
  }
}

class OpenChoice_fromSMARTS_actionAdapter implements java.awt.event.ActionListener {
  OpenChoice adaptee;

  OpenChoice_fromSMARTS_actionAdapter(OpenChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.fromSMARTS_actionPerformed(e);
  }

}
