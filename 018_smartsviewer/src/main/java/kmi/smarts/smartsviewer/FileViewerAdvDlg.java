/*
 * Builds a dialog whose three combo boxes change the viewer's column count, mean removal and
 * autoscale mode. No value is copied back on OK. Instead, each combo box has a listener that
 * passes its choice field straight to a FileViewerFrame handler as soon as the selection changes,
 * so edits take effect live and OK only disposes. When an OASIS ConfigFile is supplied, a fourth
 * row holds a button that opens FileViewerOASISDlg modally on that same config.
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
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

public class FileViewerAdvDlg extends JDialog {
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JButton msbButton = new JButton();
	JButton closeButton = new JButton();
	LabeledChoiceField columnsSelect = new LabeledChoiceField();
	LabeledChoiceField meanRemovalSelect = new LabeledChoiceField();
	LabeledChoiceField autoScaleSelect = new LabeledChoiceField();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();
	/**
	 * Owner frame passed on to the OASIS dialog, so that dialog gets the same parent as this one.
	 */
	Frame _parent = null;
	FileViewerFrame _fview = null;
	/**
	 * May be null; it decides both the grid row count and whether the OASIS button is added.
	 */
	ConfigFile _msbCfg = null;

	public FileViewerAdvDlg(Frame frame, FileViewerFrame fview, ConfigFile msbCfg) {
		super(frame);
		_parent = frame;
		_fview = fview;
		_msbCfg = msbCfg;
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
		this.setTitle(Language.translate("File Viewer Advanced Setup"));
		this.setResizable(false);
		// Entry i stands for i+1 columns, so the frame's _columns is shown at index _columns-1;
		// for _columns 3 the index is 2, the last entry. A value outside 1 to 3 makes
		// setSelectedIndex throw, which ends jbInit early and is only printed by the constructor.
		String[] cs = {"1", "2", "3"};
		columnsSelect = new LabeledChoiceField(Language.translate("Columns:"), cs, false, null, false);
		// The listener is attached before the selection is set, so setting the index below also
		// reaches the frame as an action event carrying the value it already holds.
		columnsSelect.getComboBox().addActionListener(new FileViewerFrame_columns_actionAdapter(_fview));
		columnsSelect.setToolTipText(Language.translate("Graphic columns"));
		columnsSelect.getComboBox().setSelectedIndex(_fview._columns-1);
			
		// Index 0 keeps the data as read and index 1 removes the mean, matching _meanRemoval
		// directly with no offset.
		String[] mrs = {Language.translate("As Read"), Language.translate("Removed")};
		meanRemovalSelect = new LabeledChoiceField(Language.translate("Mean:"), mrs, false, null, false);
		meanRemovalSelect.getComboBox().addActionListener(new FileViewerFrame_meanRemoval_actionAdapter(_fview));
		meanRemovalSelect.setToolTipText(Language.translate("Mean Removal"));
		meanRemovalSelect.getComboBox().setSelectedIndex(_fview._meanRemoval);
		
		// Indices 0, 1 and 2 map to none, global and individual autoscaling, the same numbers held
		// in _autoScale.
		String[] sas = {Language.translate("None"), Language.translate("Global"), Language.translate("Individual")};
		autoScaleSelect = new LabeledChoiceField(Language.translate("Autoscale:"), sas, false, null, false);
		autoScaleSelect.getComboBox().addActionListener(new FileViewerFrame_autoScale_actionAdapter(_fview));
		autoScaleSelect.setToolTipText(Language.translate("Autoscale mode"));
		autoScaleSelect.getComboBox().setSelectedIndex(_fview._autoScale);
		
		
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// The row count follows the components added below: the three choice fields, plus the
		// OASIS button only when a config exists.
		if(_msbCfg != null)
			gridLayout1.setRows(4);
		else
			gridLayout1.setRows(3);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
		closeButton.addActionListener(new FileViewerAdvDlg_close_actionAdapter(this));
		closeButton.setText(Language.translate("OK"));
		msbButton.addActionListener(new FileViewerAdvDlg_msb_actionAdapter(this));
		msbButton.setText(Language.translate("OASIS Preferences"));
		this.getContentPane().add(panel1, null);
		insetsPanel2.add(columnsSelect);
		insetsPanel2.add(meanRemovalSelect);
		insetsPanel2.add(autoScaleSelect);
		if(_msbCfg != null)
			insetsPanel2.add(msbButton);
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		insetsPanel1.add(closeButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2,  BorderLayout.NORTH);
	}

	void msb_actionPerformed(ActionEvent e) {
		// Calling setModal before setVisible makes this call block until the OASIS dialog closes;
		// that dialog edits _msbCfg in place, so nothing needs copying back here.
		FileViewerOASISDlg dlg = new FileViewerOASISDlg(_parent, _fview, _msbCfg);
		dlg.setModal(true);
		dlg.setVisible(true);
	}
	
	/**
	 * The combo listeners have already applied every setting, so OK only disposes.
	 */
	void close_actionPerformed(ActionEvent e) {
		dispose();
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
	}

	class FileViewerAdvDlg_close_actionAdapter implements java.awt.event.ActionListener {
		FileViewerAdvDlg adaptee;

		FileViewerAdvDlg_close_actionAdapter(FileViewerAdvDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.close_actionPerformed(e);
		}
	}

	class FileViewerAdvDlg_msb_actionAdapter implements java.awt.event.ActionListener {
		FileViewerAdvDlg adaptee;
		
		FileViewerAdvDlg_msb_actionAdapter(FileViewerAdvDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.msb_actionPerformed(e);
		}
	}

	/**
	 * Being an inner class rather than a static one, it reads the dialog's columnsSelect field at
	 * click time, which by then refers to the instance built in jbInit.
	 */
	class FileViewerFrame_columns_actionAdapter implements java.awt.event.ActionListener {
		FileViewerFrame adaptee;
		
		FileViewerFrame_columns_actionAdapter(FileViewerFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.columns_actionPerformed(columnsSelect);
		}
	}

	class FileViewerFrame_meanRemoval_actionAdapter implements java.awt.event.ActionListener {
		FileViewerFrame adaptee;
		
		FileViewerFrame_meanRemoval_actionAdapter(FileViewerFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.meanRemoval_actionPerformed(meanRemovalSelect);
		}
	}

	class FileViewerFrame_autoScale_actionAdapter implements java.awt.event.ActionListener {
		FileViewerFrame adaptee;
		
		FileViewerFrame_autoScale_actionAdapter(FileViewerFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.autoScale_actionPerformed(autoScaleSelect);
		}
	}
}
