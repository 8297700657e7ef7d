/*
 * Dialog that edits two settings of the owning OASISGUI window: its display title and a logo file
 * path. The text fields are filled from the parent's current values when the dialog is built, and
 * Browse can replace the logo path with a chosen .gif file. OK writes both values to the parent
 * and to the shared configuration under CustomerTitleText and CustomerLogo, then refreshes and
 * re-maximizes the parent. Cancel and the window's close box discard edits by just disposing. Each
 * button reaches its handler through a small inner adapter class.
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

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;

public class OASISGeneralConfigDlg extends JDialog {
  JPanel panel1 = new JPanel();
  JPanel panel2 = new JPanel();
  JPanel insetsPanel1 = new JPanel();
  JPanel insetsPanel2 = new JPanel();
  JPanel insetsPanel3 = new JPanel();
  JPanel insetsPanel4 = new JPanel();
  JButton closeButton = new JButton();
  JButton cancelButton = new JButton();
  JButton browseLogo = new JButton();
  JTextField customerTitle;
  JTextField customerLogo;
  Border logoBorder;
  Border titleBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  FlowLayout flowLayout2 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();
  /**
   * The owner window: it supplies the initial values, receives the updates and is the reference
   * for centering.
   */
  OASISGUI _parent = null;

  public OASISGeneralConfigDlg(OASISGUI files) {
    super(files);
    _parent = files;
	// Needed so processWindowEvent below receives window events, which is how the close box is
	// turned into Cancel.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    // A failure while building is only printed, and pack still runs on whatever components were
    // added before it.
    try  {
      jbInit();
    }
    catch(Exception e) {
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
    this.setTitle("General Setup");
    this.setResizable(false);
    // setup the entry fields
    customerTitle = new JTextField(_parent.customerTitle(), 30);
    customerTitle.setToolTipText("Customizable window title");
    customerLogo = new JTextField(_parent.customerLogo(), 30);
    customerLogo.setToolTipText("Customizable display logo file (blank is none)");
   // create borders for the input areas
    titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Display Title",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    logoBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Logo File",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    // setup layouts
    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    // Two rows and one column: the title panel sits above the logo panel.
    gridLayout1.setRows(2);
    gridLayout1.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));

    // flowLayout2 is shared by insetsPanel3 and insetsPanel4, so changing it changes both rows.
    flowLayout2.setAlignment(FlowLayout.LEFT);
    insetsPanel3.setLayout(flowLayout2);
    insetsPanel4.setLayout(flowLayout2);
	// setup the buttons
    closeButton.addActionListener(new GeneralConfigDlg_close_actionAdapter(this));
    closeButton.setText("OK");
    cancelButton.addActionListener(new GeneralConfigDlg_cancel_actionAdapter(this));
    cancelButton.setText("Cancel");
    browseLogo.addActionListener(new GeneralConfigDlg_browse_actionAdapter(this));
    browseLogo.setText("Browse");
	// lay it out
    getContentPane().add(panel1, null);
    insetsPanel2.add(insetsPanel3);
    insetsPanel2.add(insetsPanel4);
    insetsPanel3.setBorder(titleBorder);
    insetsPanel3.add(customerTitle);
    insetsPanel4.setBorder(logoBorder);
    insetsPanel4.add(customerLogo);
    insetsPanel4.add(browseLogo);
    panel2.add(insetsPanel2,  BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    insetsPanel1.add(cancelButton, null);
    panel1.add(insetsPanel1,  BorderLayout.SOUTH);
    panel1.add(panel2,  BorderLayout.NORTH);
  }

  // find and select a logo file
  void browse_actionPerformed(ActionEvent e)  {
      JFileChooser chooser = new JFileChooser(".");
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle("Select a custom logo file");
      chooser.setFileFilter(new ExtFileFilter(".gif"));
   	  // Any result other than approval leaves the current path unchanged.
   	  if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
	  String file = chooser.getSelectedFile().getPath();
	  // The test ignores case, so "LOGO.GIF" is kept as is while a chosen "logo" becomes
	  // "logo.gif".
	  if (!file.toLowerCase().endsWith(".gif"))
		file = file+".gif";
      customerLogo.setText(file);
  }

   // update the general parameters and close up
   void close_actionPerformed(ActionEvent e)  {
        // update the settings
        _parent.setCustomerTitle(customerTitle.getText());
        // The saved value is read back from the parent after its setter, so configuration holds
        // whatever the parent kept.
        OASISGUI.cfg().setValue("CustomerTitleText", _parent.customerTitle());
        _parent.setCustomerLogo(customerLogo.getText());
        OASISGUI.cfg().setValue("CustomerLogo", _parent.customerLogo());
        // update the display
        _parent.updateDisplayOrganization();
        _parent.systemLog("General configuration updated");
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
    super.processWindowEvent(e);
    // The superclass runs first so normal window handling still happens; the close request then
    // goes to Cancel with a null event, which that handler never reads.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) cancel_actionPerformed(null);
    }

  // event assignment classes

  class GeneralConfigDlg_cancel_actionAdapter implements ActionListener {
    /**
     * The dialog whose handler is called; each adapter forwards its single action to one
     * package-private method on it.
     */
    OASISGeneralConfigDlg adaptee;

    GeneralConfigDlg_cancel_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancel_actionPerformed(e);
    }
  }

  class GeneralConfigDlg_close_actionAdapter implements ActionListener {
    OASISGeneralConfigDlg adaptee;

    GeneralConfigDlg_close_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

  class GeneralConfigDlg_browse_actionAdapter implements ActionListener {
    OASISGeneralConfigDlg adaptee;

    GeneralConfigDlg_browse_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.browse_actionPerformed(e);
    }
  }
}
