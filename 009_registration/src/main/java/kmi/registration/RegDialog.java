package kmi.registration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.jsupport.JSupport;
import kmi.tools.Misc;

/**
     Dialog which prompts the user for the data needed for the program to 
     validate the program key.
*/
public class RegDialog
    extends JDialog
{
	/** Panel contained within JDialog which gets the BorderLayout */
	private JPanel mainPanel = new JPanel();
	
	/** Panel contained within JDialog which gets the BoxLayout */
	private JPanel centerPanel = new JPanel();

	/**Border layout for the main panel*/
	private BorderLayout borderLayout1 = new BorderLayout();

	/** Box layout used to arrange all user entry fields vertically */
	private BoxLayout boxLayout1 = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);

	/**	Southern Panel contained within main panel */
	private JPanel southPanel = new JPanel();

	/** Button: close dialog without changes */
	private JButton cancelButton = new JButton();

	/** Button: validate entries and dispose dialog */
	private JButton okButton = new JButton();

	/**The data dialog is working on.	*/
	private RegData _regData;

	/** True until the user confirms the dialog with valid entries. */
	private boolean _cancelled = true;

	/** Standard size to make the fields */
	private Dimension fieldDim = new Dimension(400, 23);

	/** RegisteredTo Field */
	private LabeledTextField regToField = new LabeledTextField("Registered To", "", true, fieldDim);

	/** Serial Number Field */
	private LabeledTextField serNoField = new LabeledTextField("Serial Number", "", true, fieldDim);

	/** Unlock Code Field */
	private LabeledTextField uCodeField = new LabeledTextField("Unlock Code", "", true, fieldDim);

	/**
	 * Constructor
	 * @param regData data to be filled in or changed
	 * @param parent parent frame
	 * @param modal true if the dialog is modal
	 */
	public RegDialog(RegData regData, Frame parent, boolean modal)
	{
		super(parent, modal);
		_regData = regData;
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		GUI.centerComponent(this, parent);
	}

	/**
	 * Get the data the dialog is working on.
	 * @return the registration data
	 */
	public RegData getRegData()
	{
		return _regData;
	}

	/**
	 * Constructor
	 * Modal with no parent; shows the dialog immediately.
	 * @param regData "registered to" data to be filled in or changed
	 */
	public RegDialog(RegData regData)
	{
		this(regData, null, true);
		setVisible(true);
	}

	/**
	 * Get cancel status.  If true than user cancelled dialog and no changes.
	 * @return true if user cancelled dialog.
	 */
	public boolean isCancelled()
	{
		return _cancelled;
	}

	/**
	 * Initialize dialog and layout panels
	 * @throws Exception 
	 */
	private void jbInit() throws Exception
	{
		mainPanel.setLayout(borderLayout1);
		centerPanel.setLayout(boxLayout1);

		centerPanel.add(regToField);
		centerPanel.add(serNoField);
		centerPanel.add(uCodeField);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new RegDialog_cancelButton_actionAdapter(this));
		okButton.setText("OK");
		okButton.addActionListener(new RegDialog_okButton_actionAdapter(this));
		setResizable(false);
		addWindowListener(new RegDialog_this_windowAdapter(this));

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(okButton, null);
		southPanel.add(cancelButton, null);
		getContentPane().add(mainPanel);

		setTitle("Registration - Machine Id: " + JSupport.getMACAddr(Misc.isWindows() ? false : true));
	}

	/**
	 * Validate dialog entries and if valid, store them, close dialog
	 * @param e ActionEvent
	 */
	void okButton_actionPerformed(ActionEvent e)
	{
		String emsg = "Missing required information.";

		if(regToField.getText().length() < 1)
		{
			GUI.error(emsg);
			return;
		}

		if(serNoField.getText().length() < 1)
		{
			GUI.error(emsg);
			return;
		}

		if(uCodeField.getText().length() < 1)
		{
			GUI.error(emsg);
			return;
		}

		_regData.setRegisteredTo(regToField.getText());
		_regData.setSerialNumber(serNoField.getText());
		_regData.setUnlockCode(uCodeField.getText());

		_cancelled = false;
		dispose();
	}

	/** Close dialog */
	void cancelButton_actionPerformed(ActionEvent e)
	{
		dispose();
	}

	/** Close dialog */
	void this_windowClosing(WindowEvent e)
	{
		dispose();
	}

}
