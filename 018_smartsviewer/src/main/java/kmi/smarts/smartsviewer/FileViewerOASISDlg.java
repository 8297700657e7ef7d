/*
 * Lets the user edit three entries of an OASIS ConfigFile, the Velocity, Displacement and Drift
 * channel lists, each in its own bordered text area. jbInit loads each key's current value and
 * leaves the area empty when the key returns null. OK writes all three areas back with setValue,
 * while Cancel or closing the window disposes without touching the config. FileViewerAdvDlg opens
 * this dialog modally and only when it holds a config, so the caller's ConfigFile object is
 * changed in place and no result is returned.
 */
package kmi.smarts.smartsviewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

public class FileViewerOASISDlg extends JDialog
{
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JButton closeButton = new JButton();
	JButton cancelButton = new JButton();
	/**
	 * Titled line borders built once per dialog and set on the text areas in jbInit.
	 */
	Border velocityBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Velocity Channels:", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), new Color(0, 0, 0));
	Border displacementBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Displacement Channels:", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), new Color(0, 0, 0));
	Border driftBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Drift Channels:", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), new Color(0, 0, 0));
	/* Text areas for each channel type
	 */
	JTextArea velocity = new JTextArea();
	JTextArea displacement = new JTextArea();
	JTextArea drift = new JTextArea();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();

    /** Parent viewer frame
     */	
	FileViewerFrame _fview = null;
	
	/** MSB Collection parameters
	 */
	ConfigFile _msbCfg = null;

	/**
	 * msbCfg must not be null: jbInit reads from it at once, and a null would throw there, be
	 * printed by the catch below, and leave the dialog mostly unbuilt.
	 */
	public FileViewerOASISDlg(Frame frame, FileViewerFrame fview, ConfigFile msbCfg)
	{
		super(frame);
		
		_fview = fview;
		_msbCfg = msbCfg;
		
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		pack();
	}
	
	public void setVisible(boolean b)
	{
		GUI.centerComponent(this, _fview);
		super.setVisible(b);
	}
	
	private void jbInit() throws Exception
	{
		this.setTitle(Language.translate("File Viewer OASIS Setup"));
		this.setResizable(false);

		// Five rows by sixty columns sets the preferred size that pack uses; line wrap keeps long
		// channel lists inside that width instead of widening the area.
		velocity = new JTextArea("", 5, 60);
		velocity.setBorder(velocityBorder);
		velocity.setLineWrap(true);
		String vel = _msbCfg.getValue("Velocity");
		// A missing key leaves the area empty rather than showing the text null.
		if(vel != null)
		{
			velocity.setText(vel);
		}
		
		displacement = new JTextArea("", 5, 60);
		displacement.setBorder(displacementBorder);
		displacement.setLineWrap(true);
		String dis = _msbCfg.getValue("Displacement");
		if(dis != null)
		{
			displacement.setText(dis);
		}		

		drift = new JTextArea("", 5, 60);
		drift.setBorder(driftBorder);
		drift.setLineWrap(true);
		String dri = _msbCfg.getValue("Drift");
		if(dri != null)
		{
			drift.setText(dri);
		}		
		
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// One column with one row per channel type, matching the three text areas added below.
		gridLayout1.setRows(3);
	
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
		
		closeButton.addActionListener(new FileViewerOASISDlg_close_actionAdapter(this));
		closeButton.setText(Language.translate("OK"));
		
		cancelButton.addActionListener(new FileViewerOASISDlg_cancel_actionAdapter(this));
		cancelButton.setText(Language.translate("Cancel"));
		
		
		/** Add the entry panels to the insets panel
		*/
		this.getContentPane().add(panel1, null);
		insetsPanel2.add(velocity);
		insetsPanel2.add(displacement);
		insetsPanel2.add(drift);
					
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		
		insetsPanel1.add(closeButton, null);
		insetsPanel1.add(cancelButton, null);
		
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2,  BorderLayout.NORTH);
	}

	/**
	 * Discards edits, so the config keeps the values it had when the dialog opened.
	 */
	void cancel_actionPerformed(ActionEvent e)
	{
		dispose();
	}

	void close_actionPerformed(ActionEvent e)
	{
		// Every key is passed to setValue, including areas left empty, so an emptied area is sent
		// as an empty string rather than skipped.
		String vel_txt = velocity.getText();
		_msbCfg.setValue("Velocity", vel_txt);
		String dis_txt = displacement.getText();
		_msbCfg.setValue("Displacement", dis_txt);
		String dri_txt = drift.getText();
		_msbCfg.setValue("Drift", dri_txt);
		
		dispose();
	}

	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Closing from the title bar behaves like Cancel.
			dispose();
		}
	}

	class FileViewerOASISDlg_close_actionAdapter implements java.awt.event.ActionListener
	{
		FileViewerOASISDlg adaptee;

		FileViewerOASISDlg_close_actionAdapter(FileViewerOASISDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e)
		{
			adaptee.close_actionPerformed(e);
		}
	}

	class FileViewerOASISDlg_cancel_actionAdapter implements java.awt.event.ActionListener
	{
		FileViewerOASISDlg adaptee;

		FileViewerOASISDlg_cancel_actionAdapter(FileViewerOASISDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e)
		{
			adaptee.cancel_actionPerformed(e);
		}
	}
}
