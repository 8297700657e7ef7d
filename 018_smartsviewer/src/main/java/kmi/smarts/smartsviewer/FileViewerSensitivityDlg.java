/*
 * Asks for the bit-weight settings of one digitizer channel: the full-scale ADC count, the
 * full-scale voltage, and the sensor sensitivity in volts per g. The text fields start from the
 * FileViewerFrame's current values. OK writes them back, parsing the ADC count as an integer and
 * the other two as doubles. The checkbox for all remaining channels is not stored in the frame; a
 * caller reads it through allChannelsSame(), which still answers after the dialog is disposed.
 */
package kmi.smarts.smartsviewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Language;
import kmi.tools.Misc;

public class FileViewerSensitivityDlg extends JDialog {
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JButton closeButton = new JButton();
	LabeledTextField fullScaleADC = new LabeledTextField();
	LabeledTextField fullScaleVolts = new LabeledTextField();
	LabeledTextField sensitivity = new LabeledTextField();
	JCheckBox allChannelsSame = new JCheckBox();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();
	FileViewerFrame _fview = null;
	/**
	 * Channel identifier used only in the title; for example, chid 3 gives Digitizer 3 Bit Weight
	 * before translation.
	 */
	String _chid = null;

	public FileViewerSensitivityDlg(Frame frame, FileViewerFrame fview, String chid) {
		super(frame);
		_fview = fview;
		_chid = chid;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		pack();
	}
	public void setVisible(boolean b) {
		GUI.centerComponent(this, _fview);
		super.setVisible(b);
	}
	private void jbInit() throws Exception {
		this.setTitle(Language.translate("Digitizer")+" "+_chid+" "+Language.translate("Bit Weight"));
		this.setResizable(false);
		// Each field replaces the placeholder from its declaration; the frame value is turned into
		// text by concatenation, so a double shows in Java's default format.
		fullScaleADC = new LabeledTextField(Language.translate("Full Scale ADC:"), ""+_fview._fullScaleADC, true, null);
		fullScaleVolts = new LabeledTextField(Language.translate("Full Scale (Volts):"), ""+_fview._fullScaleVolts, true, null);
		sensitivity = new LabeledTextField(Language.translate("Sensitivity (Volts/g):"), ""+_fview._sensitivity, true, null);
		// Starts unselected in every new dialog, because no frame field feeds it.
		allChannelsSame.setText("All remaining channels are the same");
		allChannelsSame.setHorizontalAlignment(SwingConstants.LEADING);
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// Four rows hold the three fields and the checkbox.
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
		closeButton.addActionListener(new FileViewerSensitivityDlg_close_actionAdapter(this));
		closeButton.setText(Language.translate("OK"));
		this.getContentPane().add(panel1, null);
		insetsPanel2.add(fullScaleADC);
		insetsPanel2.add(fullScaleVolts);
		insetsPanel2.add(sensitivity);
		insetsPanel2.add(allChannelsSame);
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		insetsPanel1.add(closeButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2,  BorderLayout.NORTH);
	}

	/**
	 * Reports the checkbox only; the state stays readable after dispose, so a caller can ask once
	 * the dialog has closed whether the remaining channels should reuse these values.
	 */
	public boolean allChannelsSame()
	{
		return allChannelsSame.isSelected();
	}
	
	void close_actionPerformed(ActionEvent e) {
		// Only OK stores values, and all three frame fields are overwritten together.
		_fview._fullScaleADC = Misc.atoi(fullScaleADC.getText());
		_fview._fullScaleVolts = Misc.atod(fullScaleVolts.getText());
		_fview._sensitivity = Misc.atod(sensitivity.getText());
		dispose();
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// Closing from the title bar keeps the frame's old values.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
	}

	class FileViewerSensitivityDlg_close_actionAdapter implements java.awt.event.ActionListener {
		FileViewerSensitivityDlg adaptee;

		FileViewerSensitivityDlg_close_actionAdapter(FileViewerSensitivityDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.close_actionPerformed(e);
		}
	}
}
