package kmi.registration;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 RegInfoDlg is a non-modal dialog showing the registration information
 which closes itself after a timeout.
 */
public class RegInfoDlg extends JDialog
{
	/** Contains all fields panels */
	private JPanel mainPanel = new JPanel();
	/** Layout for contained fields in contained panel */
	private BoxLayout boxLayout1 = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
	/** Standard field widths */
	private Dimension fieldDim = new Dimension(500, 23);
	/** Program name and version field */
	private LabeledTextField pNameField = null;
	/** Program copyright info field */
	private LabeledTextField copyRField = null;
	/** Name program is registered to field */
	private LabeledTextField regToField = null;
	/** Serial number of registration */
	private LabeledTextField serNoField = null;
	/** Thread used as a timeout before disposing this dialog */
	private Thread _timeoutWorker = new TimeoutWorker(this);
	/** 
	 * state:<br>
	 *	<ul>
	 *  <li>0  : not yet deactivated</li>
	 * 	<li>1  : deactivated once, timer thread interrupted</li>
	 * </ul>
	 */
	private int _state = 0;

	/**
	 Constructor
	 Creates a non-modal dialog containing read-only fields with
	 the registration information
	 @param pinfo RegData with program information
	 @param cf ConfigFile with registration information
	 */
	public RegInfoDlg(RegData pinfo, ConfigFile cf)
	{
		super((Frame)null, "Registration Information", false);
		pNameField = new LabeledTextField("Program", pinfo.getProgramName() + ", " + pinfo.getVersion(), false, fieldDim);
		copyRField = new LabeledTextField("Copyright (c)", pinfo.getCopyrightCo() + ", " + pinfo.getCopyrightYr() + ".  All Rights Reserved.", false, fieldDim);
		regToField = new LabeledTextField("Registered To", cf.getValue("RegisteredTo", ""), false, fieldDim);
		serNoField = new LabeledTextField("Serial Number", cf.getValue("SerialNumber"), false, fieldDim);

		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		GUI.centerComponent(this, null);
		setVisible(true);
		Misc.sleep(1000);
		_timeoutWorker.start();
	}

	/**
	 Initializes this dialog.
	 */
	private void jbInit() throws Exception
	{
		mainPanel.setLayout(boxLayout1);
		mainPanel.add(pNameField);
		mainPanel.add(copyRField);
		mainPanel.add(regToField);
		mainPanel.add(serNoField);
		setResizable(false);
		addWindowListener(new RegInfoDlg_this_windowAdapter(this));

		getContentPane().add(mainPanel);
	}

	/** Close this dialog */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/** Close this dialog */
	void this_windowClosing(WindowEvent e)
	{
		closeDialog();
	}

	/** On first deactivation request focus and shorten the timeout */
	void this_windowDeactivated(WindowEvent e)
	{
		if(_state == 0)
		{
			requestFocus();
			_state = 1;
			_timeoutWorker.interrupt();
		}
	}
	
	static class RegInfoDlg_this_windowAdapter
		extends WindowAdapter 
	{
		private final RegInfoDlg dialog; 
	
		RegInfoDlg_this_windowAdapter(RegInfoDlg dlg)
		{
			this.dialog = dlg;
		}
	
		public void windowClosing(WindowEvent e)
		{
			dialog.this_windowClosing(e);
		}
		public void windowDeactivated(WindowEvent e)
		{
			dialog.this_windowDeactivated(e);
		}
	}

	/**
	 * Wait 14 seconds before automatically closing the registration dialog.
	 * If interrupted during the first 10 seconds, it closes the dialog
	 * 4 seconds later.
	 */
	private static class TimeoutWorker extends Thread
	{
		private final RegInfoDlg dialog; 
	
		private TimeoutWorker(RegInfoDlg dlg)
		{
			this.dialog = dlg;
		}

		public void run()
		{
			try
			{
				sleep(10000);
			}


			catch(Exception e){}
			try
			{
				sleep(4000);
			}
			catch(Exception e){}

			dialog.closeDialog();
		}
	}

}
