/*
 * Shows a window listing channel names in a single-selection list backed by a
 * SortedChannelListModel, with a toolbar of four buttons above it and a status bar below. Callers
 * fill the list through addSelection and register StringCallback handlers through setHandlers.
 * Each toolbar button forwards to its handler only when that handler is non-null. View passes the
 * selected channel name, while Close All and the exit button pass an empty string. The constructor
 * builds, packs and centres the window, and closing the window disposes it without calling any
 * handler.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import kmi.guiutil.GUI;
import kmi.tools.StringCallback;

/**
 * Popup dialog to select among several possible digital (data) channels.
 * 
 */
public class ChannelSelectDialog extends JDialog
{
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel toolBarPanel = new JPanel();
	JButton viewButton = new JButton();
	JScrollPane jScrollPane1 = new JScrollPane();
	JLabel statusBar = new JLabel();
	JButton closeAllButton = new JButton();
	JButton exitSMARTSButton = new JButton();
	JList digChList = new JList<>();
	BorderLayout borderLayout2 = new BorderLayout();
	JButton helpButton = new JButton();

	/**
	 * Backs digChList, which jbInit binds to this model, so names added through addSelection show
	 * up in the list without further calls.
	 */
	private SortedChannelListModel _listModel = new SortedChannelListModel(false);
	/**
	 * All three handlers stay null until setHandlers is called, and while a handler is null its
	 * button does nothing.
	 */
	private StringCallback _viewHandler = null;
	private StringCallback _closeAllHandler = null;
	private StringCallback _exitSMARTSHandler = null;

	/**
	 * Constructor with parameters. This is how the dialog is expected to be used.
	 * 
	 * @param frame Parent frame
	 * @param title Window title
	 * @param modal Whether or not the dialog should be modal
	 */
	public ChannelSelectDialog(Frame frame, String title, boolean modal)
	{
		super(frame, title, modal);
		// Any exception from building the layout is printed and swallowed, so construction still
		// succeeds even if the dialog is only partly built.
		try
		{
			jbInit();
			pack();
			// Centring comes after pack so that it works from the final packed size.
			GUI.centerComponent(this, null);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Default constructor.
	 */
	public ChannelSelectDialog()
	{
		// No owner, empty title and non-modal.
		this(null, "", false);
	}

	/**
	 * Set callbacks for the buttons on the toolbar.
	 * 
	 * @param viewHandler
	 * @param closeAllHandler
	 * @param exitSMARTSHandler
	 */
	public void setHandlers(StringCallback viewHandler, StringCallback closeAllHandler, StringCallback exitSMARTSHandler)
	{
		// Each button reads its handler field at click time, so a later call takes effect on the
		// next click, and passing null turns that button off.
		_viewHandler = viewHandler;
		_closeAllHandler = closeAllHandler;
		_exitSMARTSHandler = exitSMARTSHandler;
	}

	/**
	 * Add a channel to the list of possible selections
	 * 
	 * @param selection The channel name
	 */
	public void addSelection(String selection)
	{
		_listModel.addElement(selection);
	}

	/**
	 * Initialize the GUI
	 * 
	 * @throws Exception
	 */
	void jbInit() throws Exception
	{
		panel1.setLayout(borderLayout1);
		// Minimum, maximum and preferred sizes are all set to the same value so the toolbar
		// buttons keep a fixed 65x25 size.
		viewButton.setMaximumSize(new Dimension(65, 25));
		viewButton.setMinimumSize(new Dimension(65, 25));
		viewButton.setPreferredSize(new Dimension(65, 25));
		viewButton.setText("View");
		viewButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				viewButton_actionPerformed(e);
			}
		});
		closeAllButton.setMaximumSize(new Dimension(90, 25));
		closeAllButton.setMinimumSize(new Dimension(90, 25));
		closeAllButton.setPreferredSize(new Dimension(90, 25));
		closeAllButton.setText("Close All");
		closeAllButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeAllButton_actionPerformed(e);
			}
		});
		exitSMARTSButton.setMaximumSize(new Dimension(110, 25));
		exitSMARTSButton.setMinimumSize(new Dimension(110, 25));
		exitSMARTSButton.setPreferredSize(new Dimension(110, 25));
		exitSMARTSButton.setText("Exit SMARTS");
		exitSMARTSButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exitSMARTSButton_actionPerformed(e);
			}
		});
		jPanel1.setLayout(borderLayout2);
		helpButton.setMaximumSize(new Dimension(65, 25));
		helpButton.setMinimumSize(new Dimension(65, 25));
		helpButton.setPreferredSize(new Dimension(65, 25));
		helpButton.setText("Help");
		helpButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				helpButton_actionPerformed(e);
			}
		});
		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar.setText(" ");
		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
		toolBarPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		getContentPane().add(panel1);
		getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		// Single selection means getSelectedValue yields at most one channel for the View button.
		digChList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.getViewport().add(digChList, null);
		getContentPane().add(toolBarPanel, BorderLayout.NORTH);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		toolBarPanel.add(viewButton, null);
		toolBarPanel.add(closeAllButton, null);
		toolBarPanel.add(exitSMARTSButton, null);
		toolBarPanel.add(helpButton, null);
		// Binding the model here makes the list display everything already added and anything
		// added later.
		digChList.setModel(_listModel);
	}

	void viewButton_actionPerformed(ActionEvent e)
	{
		if (_viewHandler != null)
		{
			// The cast relies on the model holding the String names passed to addSelection, and
			// the result is null when no row is selected.
			String ch = (String) digChList.getSelectedValue();

			if (ch != null)
				_viewHandler.handle(ch);
		}
	}

	void closeAllButton_actionPerformed(ActionEvent e)
	{
		// No channel applies to Close All, so the handler receives an empty string.
		if (_closeAllHandler != null)
			_closeAllHandler.handle("");
	}

	void exitSMARTSButton_actionPerformed(ActionEvent e)
	{
		if (_exitSMARTSHandler != null)
			_exitSMARTSHandler.handle("");
	}

	void helpButton_actionPerformed(ActionEvent e)
	{
		GUI.info("TODO");
	}

	void this_windowClosing(WindowEvent e)
	{
		// Disposing releases the window; none of the handlers is told about the close.
		this.dispose();
	}
}
