/*
 * Shows a dialog for entering a date and time: five text fields for year, day, hour, minute and
 * second, a month combo box, and OK and Cancel buttons. The constructor stores the parent, title,
 * initial time and seconds flag, then builds the layout, and that build fills the fields from the
 * initial time read as GMT. OK reads the fields into a LocalCalendar, stores the result in _time
 * and disposes the dialog, while Cancel sets _time to -1. The caller reads getTime after the
 * dialog closes, where -1 means the user cancelled. The field strings are cached in static
 * members, so they are shared by all instances and overwritten by every setTime.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

class DateTimeDlg extends JDialog
{
	Border titledBorder1;
	Border titledBorder2;
	Border timeDateBorder;
	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel timeDatePane = new JPanel();
	JPanel mainPane = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel okCancelPane = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	GridLayout gridLayout3 = new GridLayout();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();

	LabeledTextField year = new LabeledTextField(Language.translate("Year:"), "", true, null, true);
	/**
	 * The order must match Calendar.MONTH's zero-based numbering, because setTime uses that value
	 * as the combo index and OK reads the index back as the month.
	 */
	String monthChoices[] = { Language.translate("January"), Language.translate("February"),
			Language.translate("March"), Language.translate("April"), Language.translate("May"),
			Language.translate("June"), Language.translate("July"), Language.translate("August"),
			Language.translate("September"), Language.translate("October"), Language.translate("November"),
			Language.translate("December") };
	LabeledChoiceField month = new LabeledChoiceField(Language.translate("Month:"), monthChoices, true, null, true);
	LabeledTextField day = new LabeledTextField(Language.translate("Day:"), "", true, null, true);
	LabeledTextField hour = new LabeledTextField(Language.translate("Hour:"), "", true, null, true);
	LabeledTextField minute = new LabeledTextField(Language.translate("Minute:"), "", true, null, true);
	LabeledTextField second = new LabeledTextField(Language.translate("Second:"), "", true, null, true);
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Guards setVisible so that pack runs at most once from there.
	 */
	private boolean _packed = false;

	// Date/time fields
	static String _year = "";
	/**
	 * Stays -1 until setTime runs, and then holds 0 for January through 11 for December.
	 */
	static int _month = -1;
	static String _day = "";
	static String _hour = "";
	static String _minute = "";
	static String _second = "";
	JFrame _parent = null;
	String _title = "Set time";
	/**
	 * Holds the initial time until OK or Cancel replaces it with the entered time or -1.
	 */
	long _time = 0;
	/**
	 * When false, the seconds field is disabled and always shows "00".
	 */
	boolean _secondsEnabled = true;

	/**
	 * Open a date/time dialog. The frame is used for centering, and the title possibly
	 * indicates the function calling the dialog.
	 * 
	 * @param frame Parent frame of the dialog
	 * @param title The title
	 * @param t The initial time in milliseconds
	 * @param secondsEnabled Whether or not to enable entering seconds
	 */
	public DateTimeDlg(JFrame frame, String title, long t, boolean secondsEnabled)
	{
		super(frame);

		_parent = frame;
		_title = title;
		_time = t;
		_secondsEnabled = secondsEnabled;

		try
		{
			jbInit();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs even if jbInit threw, so the dialog still gets a size.
		pack();
	}

	/**
	 * Overloaded to pack as needed.
	 */
	public void setVisible(boolean visible)
	{
		// Packs only on the first show through this method.
		if (visible)
		{
			if (!_packed)
			{
				pack();
				_packed = true;
			}
		}

		// Center the window on the parent
		GUI.centerComponent(this, _parent);
		super.setVisible(visible);
	}

	/**
	 * System-mandated GUI initialization.
	 */
	private void jbInit() throws Exception
	{
		this.getContentPane().setBackground(SystemColor.control);
		setTitle(Language.translate(_title));

		timeDateBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				Language.translate("Date/Time:"), 1, 2, new Font("Dialog", 0, 12), Color.black);
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 91));
		innerPane.setLayout(borderLayout1);
		timeDatePane.setLayout(gridLayout3);
		// Three columns by two rows fit the six fields in the order they are added: year, month,
		// day, then hour, minute, second.
		gridLayout3.setColumns(3);
		gridLayout3.setRows(2);
		gridLayout3.setVgap(5);
		gridLayout3.setHgap(5);
		cancelButton.addActionListener(new DateTimeDlg_cancelButton_actionAdapter(this));
		cancelButton.setToolTipText(Language.translate("Exit and discard changes"));
		cancelButton.setText(Language.translate("Cancel"));
		okButton.addActionListener(new DateTimeDlg_okButton_actionAdapter(this));
		okButton.setText(Language.translate("OK"));
		okButton.setToolTipText(Language.translate("Set the time as shown"));
		flowLayout1.setAlignment(FlowLayout.LEFT);
		this.getContentPane().setLayout(borderLayout4);

		// Add GUI components
		this.getContentPane().add(innerPane, BorderLayout.CENTER);
		innerPane.add(parametersPane, BorderLayout.NORTH);
		parametersPane.add(timeDatePane, null);
		parametersPane.setBorder(timeDateBorder);
		year.setBorders(null, null);
		timeDatePane.add(year, null);
		month.setBorders(null, null);
		timeDatePane.add(month, null);
		day.setBorders(null, null);
		timeDatePane.add(day, null);
		hour.setBorders(null, null);
		timeDatePane.add(hour, null);
		minute.setBorders(null, null);
		timeDatePane.add(minute, null);
		second.setBorders(null, null);

		// Some implementations don't handle seconds
		if (!_secondsEnabled)
		{
			second.setEnabled(false);
			second.getTextField().setEnabled(false);
			second.setFocusable(false);
		}

		timeDatePane.add(second, null);
		innerPane.add(mainPane, BorderLayout.SOUTH);
		mainPane.add(okCancelPane, BorderLayout.EAST);
		okCancelPane.add(okButton, null);
		okCancelPane.add(cancelButton, null);
		// Fills the fields from the constructor's time, read as GMT.
		setTime(_time, true);
	}

	/**
	 * Set the values for the time field.
	 * 
	 * @param in The time in milliseconds
	 * @param gmtDisplay If true the time is in GMT, otherwise local
	 */
	void setTime(long in, boolean gmtDisplay)
	{
		Calendar cal = null;

		// The flag picks the calendar class, and the fields below are read from whichever calendar
		// is built.
		if (gmtDisplay)
			cal = new GMTCalendar(in);

		else
			cal = new LocalCalendar(in);

		_year = "" + cal.get(Calendar.YEAR);
		_month = cal.get(Calendar.MONTH);
		_day = "" + cal.get(Calendar.DAY_OF_MONTH);
		_hour = "" + cal.get(Calendar.HOUR_OF_DAY);
		_minute = "" + cal.get(Calendar.MINUTE);

		// With seconds disabled, "00" is cached and shown, so OK reads a seconds value of 0.
		if (_secondsEnabled)
			_second = "" + cal.get(Calendar.SECOND);

		else
			_second = "00";

		year.setText(_year);
		month.getComboBox().setSelectedIndex(_month);
		day.setText(_day);
		hour.setText(_hour);
		minute.setText(_minute);

		if (_secondsEnabled)
			second.setText(_second);

		else
			second.setText("00");
	}

	/**
	 * Get the time set by the dialog.
	 * 
	 * @return The time
	 */
	public long getTime()
	{
		// -1 is the Cancel marker and is returned unchanged.
		if (_time == -1)
			return -1;

		// Otherwise the result is the stored milliseconds plus getTimeZoneOffset of a
		// LocalCalendar built at that same instant.
		return _time + (new LocalCalendar(_time)).getTimeZoneOffset();
	}

	/**
	 * Callback. Stash the date/time value and close the dialog.
	 */
	void okButton_actionPerformed(ActionEvent e)
	{
		// With gmt set to false, the else branch runs and a LocalCalendar receives the entered
		// fields.
		boolean gmt = false;
		Calendar c = null;

		if (gmt)
			c = new GMTCalendar();

		else
			c = new LocalCalendar();

		// Each text field is converted with Misc.atoi and the month comes from the combo index, so
		// for example selecting March sets MONTH to 2.
		c.set(Calendar.YEAR, Misc.atoi(year.getText()));
		c.set(Calendar.MONTH, month.getComboBox().getSelectedIndex());
		c.set(Calendar.DAY_OF_MONTH, Misc.atoi(day.getText()));
		c.set(Calendar.HOUR_OF_DAY, Misc.atoi(hour.getText()));
		c.set(Calendar.MINUTE, Misc.atoi(minute.getText()));
		c.set(Calendar.SECOND, Misc.atoi(second.getText()));
		// Zeroing milliseconds leaves the result in whole seconds, with nothing left over from the
		// calendar's starting value.
		c.set(Calendar.MILLISECOND, 0);
		// The stored value is what getTime later reads, after dispose closes the dialog.
		_time = c.getTimeInMillis();
		dispose();
	}

	/**
	 * Callback. Bail out.
	 */
	void cancelButton_actionPerformed(ActionEvent e)
	{
		// -1 tells the getTime caller that the user cancelled.
		_time = -1;
		dispose();
	}

	/**
	 * Listener for the cancel button.
	 */
	class DateTimeDlg_cancelButton_actionAdapter implements ActionListener
	{
		/**
		 * The dialog whose cancel handler this listener calls.
		 */
		DateTimeDlg adaptee;

		DateTimeDlg_cancelButton_actionAdapter(DateTimeDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	/**
	 * Listener for the OK button
	 */
	class DateTimeDlg_okButton_actionAdapter implements ActionListener
	{
		/**
		 * The dialog whose OK handler this listener calls.
		 */
		DateTimeDlg adaptee;

		DateTimeDlg_okButton_actionAdapter(DateTimeDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.okButton_actionPerformed(e);
		}
	}
}
