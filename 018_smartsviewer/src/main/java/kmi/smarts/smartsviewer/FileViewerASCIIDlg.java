/*
 * Shows a small dialog that edits the frame's ASCII input settings: the sample rate, the number of
 * channels to include, and whether the first column is skipped. The constructor copies the current
 * values from the FileViewerFrame into the widgets. Only the OK button copies them back, parsing
 * the two numbers with Misc.atoi before disposing. Closing the window from its title bar disposes
 * it without writing anything, so the frame keeps its old values.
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

public class FileViewerASCIIDlg extends JDialog {
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JButton closeButton = new JButton();
	LabeledTextField sampleRate = new LabeledTextField();
	LabeledTextField channelCount = new LabeledTextField();
	JCheckBox skipTimeChannel = new JCheckBox();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();
	/**
	 * Frame whose _ascii fields are read when the widgets are built and written on OK; it is also
	 * the component the dialog centres on.
	 */
	FileViewerFrame _fview = null;

	public FileViewerASCIIDlg(Frame frame, FileViewerFrame fview) {
		super(frame);
		_fview = fview;
		// Without this mask processWindowEvent below would not receive the close event, and the
		// dialog could not dispose itself from the title bar.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Sizes the dialog to the preferred sizes of the widgets just built; it runs even if
		// jbInit threw part way, so a partly built dialog can still be shown.
		pack();
	}
	public void setVisible(boolean b) {
		// Centres on the viewer frame every time, before the base call shows or hides it.
		GUI.centerComponent(this, _fview);
		super.setVisible(b);
	}
	private void jbInit() throws Exception {
		this.setTitle(Language.translate("ASCII File Input Setup"));
		this.setResizable(false);
		// Replaces the placeholder created at the field declaration; this new instance is the one
		// added to the panel and read on OK, with the frame's number turned into text by string
		// concatenation.
		sampleRate = new LabeledTextField(Language.translate("Sample Rate:"), ""+_fview._asciiSampleRate, true, null);
		channelCount = new LabeledTextField(Language.translate("Channels to Include:"), ""+_fview._asciiChannelCount, true, null);
		skipTimeChannel.setText("Skip the Time Column");
		skipTimeChannel.setHorizontalAlignment(SwingConstants.LEADING);
		skipTimeChannel.setSelected(_fview._skipTheTimeChannel);
		skipTimeChannel.setToolTipText(Language.translate("Select this if the first column in the file is a timestamp and should be skipped when reading the data in."));
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
		closeButton.addActionListener(new FileViewerASCIIDlg_close_actionAdapter(this));
		closeButton.setText(Language.translate("OK"));
		this.getContentPane().add(panel1, null);
		insetsPanel2.add(sampleRate);
		insetsPanel2.add(channelCount);
		insetsPanel2.add(skipTimeChannel);
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		insetsPanel1.add(closeButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2,  BorderLayout.NORTH);
	}

	void close_actionPerformed(ActionEvent e) {
		// All three settings are written back together here, and only here; the dialog keeps no
		// copy that the frame could read later.
		_fview._asciiSampleRate = Misc.atoi(sampleRate.getText());
		_fview._skipTheTimeChannel = skipTimeChannel.isSelected();
		_fview._asciiChannelCount = Misc.atoi(channelCount.getText());
		dispose();
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// A window close is treated as cancel: it disposes the dialog with no write-back.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
	}

	/**
	 * Forwards the OK button's click to close_actionPerformed.
	 */
	class FileViewerASCIIDlg_close_actionAdapter implements java.awt.event.ActionListener {
		FileViewerASCIIDlg adaptee;

		FileViewerASCIIDlg_close_actionAdapter(FileViewerASCIIDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.close_actionPerformed(e);
		}
	}
}
