/*
 * Builds the main window with one MonitorWidget for each configured host in a scrolling grid, and
 * runs a background thread that polls the widgets in turn once per sample period. In each round
 * the thread calls doRequest and then updateDisplay on each widget, and it turns the status bar
 * pink if any widget reported a problem. Closing the window sets a shared quit flag and interrupts
 * that thread.
 */
package kmi.smarts.smartsmonitor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import kmi.guiutil.GUI;
import kmi.smarts.lib.StatusPkt_0;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class SMARTSMonitorFrame extends JFrame
{
	private JPanel contentPane = null;
    private JPanel bottomPane = new JPanel();
	private JLabel statusBar = new JLabel();
    private JButton helpButton = new JButton();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JPanel jPanel1 = new JPanel();
    private GridLayout gridLayout1 = new GridLayout();

    /**
     * Maps "address:port" to its widget; addWidgets fills it once and the polling thread reads it.
     */
    private Hashtable _widgetList = new Hashtable();
    private Parameters _stationParams = null;
    private boolean _allowSysExit = false;
    /**
     * Set when the window closes; the polling thread checks it before each round and before each
     * widget.
     */
    private boolean _quit = false;
    private int _nMonitored = 0;

    StatusRequester _statusRequester = new StatusRequester(this);

	public SMARTSMonitorFrame(Parameters p, boolean allowSysExit)
	{
		_stationParams = p;
		_allowSysExit = allowSysExit;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// The thread starts only after jbInit, so the widget table is complete before polling
		// begins.
		_statusRequester.start();
	}

    //Component initialization
	private void jbInit() throws Exception
	{
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 200));
		this.setTitle("ROCKMonitor");
		_nMonitored = addWidgets();

        statusBar.setText("Stations monitored: "+_nMonitored);
        jPanel1.setLayout(gridLayout1);
        // The column count grows with the station count, so 30 stations give 8 columns; 0 rows
        // lets the grid add rows as needed.
        int ncols = 2;
        if(_nMonitored>96) ncols = 16;
        else if(_nMonitored>24) ncols = 8;
        else if(_nMonitored>4) ncols = 4;
        gridLayout1.setColumns(ncols);
        gridLayout1.setRows(0);
        statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
        helpButton.setText("Help");
        bottomPane.setLayout(new BorderLayout());
        bottomPane.add(statusBar, BorderLayout.CENTER);
        bottomPane.add(helpButton, BorderLayout.EAST);
		contentPane.add(bottomPane, BorderLayout.SOUTH);
		contentPane.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(jPanel1, null);

        helpButton.addActionListener(new ButtonClickListener());

		Enumeration e = _widgetList.elements();
		while(e.hasMoreElements()) {
			MonitorWidget w = (MonitorWidget) e.nextElement();
			jPanel1.add(w, null);
		}

		try {
			URL url = SMARTSMonitorFrame.class.getResource("SMARTSMonitorIcon.gif");
			this.setIconImage((new ImageIcon(url)).getImage());
		}
		catch(Exception e2) {
			GUI.error("Unable to access SMARTSMonitorIcon.gif");
		}

		this.validate();
		GUI.setGUIObject(this);
		GUI.centerComponent(this,null);
	}

	private int addWidgets()
	{
		int n=0;
		// Reads Host1 through Host256 and skips missing numbers; the port defaults to 9007.
		for(int i=1; i<=256; ++i) {
			String ipAddr = _stationParams.getValue("Host"+i);
			if(ipAddr==null) continue;

			//IPv6 addresses contain ':' so the port is separated by ',' instead
			String delim = ":";
			if((new StringTokenizer(ipAddr,":")).countTokens()>2) delim = ",";
			int idx = ipAddr.indexOf(delim);

			int port = 9007;
			// A delimiter with nothing after it keeps the default port, and an empty address
			// before it skips the entry.
			if(idx!=-1) {
				if(idx<ipAddr.length()-1) port = Misc.atoi(ipAddr.substring(idx+1,ipAddr.length()));
				ipAddr = ipAddr.substring(0,idx);
				if(ipAddr==null || ipAddr.length()<1) continue;
			}

			try {
				// Construction resolves the host; if that fails, the message is shown and the
				// entry is skipped.
				MonitorWidget w = new MonitorWidget("    ???    ",ipAddr,port);
				// A repeated address and port replaces the earlier widget in the table, and n
				// counts each address and port once.
				if(_widgetList.put(w.getIPAddr()+":"+w.getPort(), w)==null) ++n;
			}
			catch(IOException e) {
				GUI.error(e.getMessage());
			}
		}

		return n;
	}

    //Overridden so we can exit on System Close
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if(e.getID()==WindowEvent.WINDOW_CLOSING) {
			_quit = true;

			// The interrupt wakes the polling thread's sleep with InterruptedException, which ends
			// it; otherwise the _quit flag stops it at its next check.
			_statusRequester.interrupt();

			Enumeration iter = _widgetList.elements();
			while(iter.hasMoreElements()) {
				MonitorWidget w = (MonitorWidget) iter.nextElement();
			}

			// Exits only when allowed, so the frame can close without ending the process.
			if(_allowSysExit) System.exit(0);
		}
	}

	private static class StatusRequester extends Thread
	{
		private final SMARTSMonitorFrame frame;

		private StatusRequester(SMARTSMonitorFrame frame)
		{
			this.frame = frame;
		}

		/**
		 * After a 1 s start delay, runs polling rounds until _quit is set, reusing one request
		 * packet for every widget because doRequest restamps its echo each time.
		 */
		public void run()
		{
			Misc.sleep(1000L);
			try {
				StatusPkt_0 statusPkt = new StatusPkt_0();

				// Saved once so that each round can restore the normal label and color after
				// showing "Polling stations...".
				String statusLabel = frame.statusBar.getText();
				Color statusColor = frame.statusBar.getBackground();
				long period = Global.SAMPLE_PERIOD_SEC*1000L;
				MonitorWidget w;

				while(!frame._quit) {
					int nErrors = 0;
					frame.statusBar.setText("Polling stations...");
					long now = System.currentTimeMillis();

					Enumeration iter = frame._widgetList.elements();
					while(iter.hasMoreElements()) {
						if(frame._quit) return;

						w = (MonitorWidget) iter.nextElement();
						try {
							w.doRequest(statusPkt);
						}
						catch(IOException e) {
							UserMsg.error(e);
						}

						// updateDisplay runs even when doRequest threw, so a failed poll is still
						// recorded as a timeout.
						nErrors += w.updateDisplay();
						sleep(20L);
					}

					frame.statusBar.setText(statusLabel);

					if(nErrors==0) {
						frame.statusBar.setOpaque(false);
						frame.statusBar.setBackground(statusColor);
					}
					else {
						frame.statusBar.setOpaque(true);
						frame.statusBar.setBackground(Color.pink);
					}

					// The wait is measured from the round's start, so polling time counts toward
					// the 60 s period.
					Misc.waitUntil(now+period);
				}
			}
			catch(InterruptedException e) {}
		}
	}
    /**
     * The Help button shows the version and the color legend.
     */
    private class ButtonClickListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            GUI.info("ROCKMonitor, v0.3\n" +
                     "Copyright (c) Example Instruments, 2001-2013.  All rights reserved.\n" +
                     "Green = OK\n"+
                     "Magenta = Event\n" +
                     "Yellow = Warning\n" +
                     "Red = Error\n" +
                     "Blue = No Communication");
        }
    }
}
