/*
 * Shows a small dialog asking whether to save the configuration to a file or to the SMARTS named
 * by getCurrentSMARTSName, or to cancel. The constructor keeps the SMARTSConfig, lays out the
 * buttons in jbInit and packs the window. The buttons reach their handlers through forwarding
 * adapter classes. Each handler stores TOFILE, TOSMARTS or CANCEL in retValue and disposes the
 * dialog, and the caller then reads it through getChoice. The file option appears only when bit
 * 0x800 of SMARTSCfgSupport's advance level is set.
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

public class SaveChoice extends JDialog {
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
  JButton fromDigitizer = new JButton();
  JButton cancelButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  
  /**
   * Supplies the name used in fromDigitizer's label and tooltip, so it must be non-null when
   * jbInit runs.
   */
  SMARTSConfig _blrCfg = null;
  Frame _parent = null;
  
  /**
   * Left at CANCEL unless a save button is clicked, so dismissing the window without a button also
   * yields CANCEL.
   */
  public int retValue = CANCEL;
  public final static int CANCEL = -1;
  public final static int TOFILE = 0;
  public final static int TOSMARTS = 1;
// Graphics Constructors and initialisers

/**Constructs a Dialog to let the user choose where the configuration is saved */
  public SaveChoice(Frame frame, SMARTSConfig blrCfg) {
    super(frame);
    _blrCfg = blrCfg;
    _parent = frame;
    retValue = CANCEL;
    try {
      // Called after _blrCfg is stored because the labels depend on it. A failure here is printed
      // and the dialog is still packed.
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

// Component initialization
  private void jbInit() throws Exception {
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle("Save to...");
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(1);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    // bit 0x800 of the advance level enables saving to a file
    if ((SMARTSCfgSupport.getAdvanceLevel()&0x800)!=0) gridLayout2.setRows(3);
    else gridLayout2.setRows(2);
    gridLayout2.setVgap(1);
    // fromFile is wired to the to-file handler and fromDigitizer to the to-SMARTS handler through
    // the adapters below.
    cancelButton.addActionListener(new SaveChoice_cancelButton_actionAdapter(this));
    cancelButton.setText("Cancel");
    fromFile.addActionListener(new SaveChoice_toFile_actionAdapter(this));
    fromFile.setToolTipText("Save configuration to a file");
    fromFile.setText("Save to File");
    fromDigitizer.addActionListener(new SaveChoice_toSMARTS_actionAdapter(this));
    fromDigitizer.setToolTipText("Save configuration to " + _blrCfg.getCurrentSMARTSName());
    fromDigitizer.setText("Save to " + _blrCfg.getCurrentSMARTSName());
    flowLayout1.setAlignment(FlowLayout.LEFT);
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, java.awt.BorderLayout.CENTER);
    innerPane.add(parametersPane, java.awt.BorderLayout.NORTH);
    // Uses the same bit check as the row count: with the bit set, there are 3 grid rows holding
    // fromFile then fromDigitizer; otherwise, 2 rows holding only fromDigitizer.
    if ((SMARTSCfgSupport.getAdvanceLevel()&0x800)!=0) parametersPane.add(fromFile, null);
    parametersPane.add(fromDigitizer, null);
    innerPane.add(mainPane, java.awt.BorderLayout.SOUTH);
    mainPane.add(okCancelPane, java.awt.BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
  }
  
  //- Button Listeners
  void cancelButton_actionPerformed(ActionEvent e) {
    // The result is written before dispose, so it is in place by the time the caller queries
    // getChoice.
    retValue = CANCEL;
    this.dispose();
  }

  void toFile_actionPerformed(ActionEvent e) {
    retValue = TOFILE;
    this.dispose();
  }

  void toSMARTS_actionPerformed(ActionEvent e) {
    retValue = TOSMARTS;
    this.dispose();
  }

          
  public int getChoice() {
    return retValue;
  }

  
  
}

/**
 * Passes Cancel clicks to cancelButton_actionPerformed; the next two adapters route to
 * toFile_actionPerformed and toSMARTS_actionPerformed.
 */
class SaveChoice_cancelButton_actionAdapter implements java.awt.event.ActionListener {
  SaveChoice adaptee;

  SaveChoice_cancelButton_actionAdapter(SaveChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}

class SaveChoice_toFile_actionAdapter implements java.awt.event.ActionListener {
  SaveChoice adaptee;

  SaveChoice_toFile_actionAdapter(SaveChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.toFile_actionPerformed(e);
  }
}

class SaveChoice_toSMARTS_actionAdapter implements java.awt.event.ActionListener {
  SaveChoice adaptee;

  SaveChoice_toSMARTS_actionAdapter(SaveChoice adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.toSMARTS_actionPerformed(e);
  }

}
