/*
 * Lists the files on a remote unit and downloads chosen ones either to view them or to prepare
 * them for analysis. init() builds the toolbar, the file list and the buttons. Refresh calls
 * connect(), which queues a ConnectRunner on the event thread; that runner starts a
 * RemoteSMARTSConnectionWorker, which requests the file list and fills fileList and obeFiles. View
 * and Analyze build index-paired arrays of remote paths and local destinations and call
 * download(), whose DownloadRunner starts a RemoteDownloadWorker. That worker fetches each file,
 * strips the HTTP response header, and then opens a FileViewerFrame, or splits the files under the
 * Condor tree and opens an AnalysisFrame. _analysis must be set before download() is called,
 * because each runner copies it when it is built.
 */
package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import kmi.condor.analysis.AnalysisFrame;
import kmi.condor.reaper.ThreeFrom6to36;
import kmi.guiutil.GUI;
import kmi.smarts.guilib.SortedChannelListModel;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * Holds the components and the state that the worker threads read and write directly, such as
 * statusBar, fileList, obeFiles and _localHost.
 */
public class SMARTSViewerContainer extends java.awt.Container 
{
	/**
	 * Text that the "?" button shows through GUI.info.
	 */
	private static final String _about = "ROCKViewer v1.1\n"+
		"Copyright (C) Example Instruments, 2001-2013\n"+
		"All rights reserved.";

	private BorderLayout borderLayout1 = new BorderLayout();
	private BorderLayout borderLayout3 = new BorderLayout();
	private BorderLayout borderLayout4 = new BorderLayout();
	private GridLayout gridLayout1 = new GridLayout();
	private GridLayout gridLayout2 = new GridLayout();
	private JButton aboutButton = new JButton();
	private JButton refreshButton = new JButton();
	private JButton viewButton = new JButton();
	private JButton analysisButton = new JButton();
	private JTextField hostTextField = new JTextField();
	private JTextField portTextField = new JTextField();
	private JPanel centerPanel = new JPanel();
	private JPanel leftPanel = new JPanel();
	private JPanel statusPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JList fileList = new JList();
	private JScrollPane fileListScrollPane = new JScrollPane();
	private JLabel fileListLabel = new JLabel();
	/**
	 * Remote paths that the latest listing reported with type "obe". It is null until the first
	 * listing runs, and Analyze appends every entry to its download batch.
	 */
	private Vector obeFiles = null;
	private JLabel hostLabel = new JLabel();
	private JLabel portLabel = new JLabel();
	private JLabel statusBar = new JLabel();
	private JToolBar jToolBar1 = new JToolBar();
	/**
	 * Model installed on fileList by init(); disconnect() clears it and updateStationAndChannels
	 * adds to it, while the listing worker sets the list's data with setListData.
	 */
	private SortedChannelListModel _listModel = 
		new SortedChannelListModel(false);	
	private Hashtable _uniqStaChList = new Hashtable();
	private Vector _chDataQueue = new Vector();
	private String _localHost = "127.0.0.1";
	/**
	 * Only the value "true" (in any case) adds the Analyze button and gives the button panel two
	 * columns.
	 */
	private String _ext = "";
	/**
	 * false leads to the file viewer and true to analysis; each DownloadRunner copies this value
	 * when it is constructed.
	 */
	private boolean _analysis = false;

	/**
	 * The newest listing worker. A worker's onDisconnect acts only if it is still the one stored
	 * here.
	 */
	private RemoteSMARTSConnectionWorker	_conWorker = null;
	private RemoteDownloadWorker			_dnlWorker = null;
	/**
	 * Set by ConnectRunner; disconnect() acts only while it is true, so repeated calls stop the
	 * worker and clear the model only once.
	 */
	private boolean _connected = false;

	/**
	 * Prefills the host and port fields, then deletes every RFv_ file left in the JVM temp
	 * directory by earlier View downloads.
	 */
	public SMARTSViewerContainer(String host, String port, String ext) {
		hostTextField.setText(host);
		portTextField.setText(port);
		_ext = ext;

		// Remove the previously downloaded temp files
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File[] lstFiles = tmpDir.listFiles();
		// listFiles() returns null when the temp directory cannot be read. In that case no cleanup is
		// done.
		if(lstFiles != null) {
			for(int i=0; i<lstFiles.length; i++)
				if(lstFiles[i].isFile() && lstFiles[i].getName().startsWith("RFv_"))
					lstFiles[i].delete();
		}
	}

	/**
	 * Must run before the container is shown, because the constructor adds no components. It
	 * throws if the local host name cannot be resolved.
	 */
	public void init() throws Exception {
		InetAddress inetHosts[] = 
			InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		for(int i=0; i<inetHosts.length; i++) {
			String hostIP = inetHosts[i].getHostAddress();
			if(hostIP.indexOf("127.0.0.1") == -1) { 
				// Ignore the host at the loop back
				_localHost = hostIP;
				break;
			} 
		}
		if(_localHost == null) _localHost = inetHosts[0].getHostAddress();

		setLayout(borderLayout1);
		refreshButton.setMaximumSize(new Dimension(150, 23));
		refreshButton.setMinimumSize(new Dimension(90, 23));
		refreshButton.setPreferredSize(new Dimension(90, 23));
		refreshButton.setToolTipText("Refresh viewable files list");
		refreshButton.setMargin(new Insets(1, 1, 1, 1));
		refreshButton.setText("Refresh");
		refreshButton.addActionListener
			(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) { refreshButton_actionPerformed(e); }
			});
		hostLabel.setText(" Host:");
		portLabel.setText(" Port:");
		hostTextField.setMaximumSize(new Dimension(500, 25));
		hostTextField.setMinimumSize(new Dimension(10, 25));
		hostTextField.setPreferredSize(new Dimension(150, 25));
		hostTextField.setToolTipText("Address of remote unit");
		portTextField.setMaximumSize(new Dimension(250, 25));
		portTextField.setMinimumSize(new Dimension(10, 25));
		portTextField.setPreferredSize(new Dimension(60, 25));
		portTextField.setToolTipText("Port number of remote unit");
		centerPanel.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		leftPanel.setLayout(borderLayout3);
		buttonPanel.setLayout(gridLayout2);
		if(_ext.equalsIgnoreCase("true")) gridLayout2.setColumns(2);
		else gridLayout2.setColumns(1);
		viewButton.setToolTipText("View the selected file");
		viewButton.setText("View");
		viewButton.addActionListener
			(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) { viewButton_actionPerformed(e); }
			});
		analysisButton.setToolTipText("Launch Analysis with selected file");
		analysisButton.setText("Analyze");
		analysisButton.addActionListener
			(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) { analysisButton_actionPerformed(e); }
			});
		fileListLabel.setToolTipText("List of Viewable Files");
		fileListLabel.setHorizontalAlignment(SwingConstants.CENTER);
		fileListLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		fileListLabel.setText("Viewable Files");
		aboutButton.setMaximumSize(new Dimension(25, 23));
		aboutButton.setMinimumSize(new Dimension(25, 23));
		aboutButton.setPreferredSize(new Dimension(25, 23));
		aboutButton.setToolTipText("About");
		aboutButton.setMargin(new Insets(1, 1, 1, 1));
		aboutButton.setText("?");
		aboutButton.addActionListener
			(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) { aboutButton_actionPerformed(e); }
			});
		fileListScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		statusPanel.setLayout(borderLayout4);
		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar.setMaximumSize(new Dimension(65535, 25));
		statusBar.setMinimumSize(new Dimension(10, 25));
		statusBar.setPreferredSize(new Dimension(65535, 25));
		statusBar.setToolTipText("Status bar");		
		fileList.setToolTipText("Select a file to view");
		// Multiple selection lets View and Analyze send several files in a single download batch.
		fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fileList.setModel(_listModel);	
		jToolBar1.setBorder(null);
		add(jToolBar1, BorderLayout.NORTH);
		jToolBar1.add(hostLabel, null);
		jToolBar1.add(hostTextField, null);
		jToolBar1.add(portLabel, null);
		jToolBar1.add(portTextField, null);
		jToolBar1.add(refreshButton);		
		jToolBar1.add(aboutButton, null);
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(leftPanel, null);
		leftPanel.add(fileListScrollPane, java.awt.BorderLayout.CENTER);
		fileListScrollPane.getViewport().add(fileList, null);
		buttonPanel.add(viewButton);
		if(_ext.equalsIgnoreCase("true"))
			buttonPanel.add(analysisButton);
		leftPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
		leftPanel.add(fileListLabel, java.awt.BorderLayout.NORTH);
		add(statusPanel, java.awt.BorderLayout.SOUTH);
		statusPanel.add(statusBar, java.awt.BorderLayout.CENTER);
		statusBar.setForeground(Color.blue);
	}
	
	void refreshButton_actionPerformed(ActionEvent e) {
		connect();
	}
	
	void aboutButton_actionPerformed(ActionEvent e) {
		GUI.info(_about,"About");
	}
	
	/**
	 * Each selected remote path gets a fresh temp file as its destination, so dfiles[i] and
	 * tfiles[i] stay paired by index. If one temp file cannot be created the request is dropped,
	 * and the files already created remain until the next startup cleanup.
	 */
	void viewButton_actionPerformed(ActionEvent e) {
		Object selected[] = fileList.getSelectedValues();
		if(selected.length == 0) {
			GUI.error("You must select a file first!");
			return;
		}
		if(selected.length > 1) // If user selects multiple lines to view
			GUI.info("Please note that selection of\n"+
					 "multiple files has some restrictions.\n"+
					 "\n"+
					 "Among them that all files must be the same type\n"+
					 "and have the same starting time.\n"+
					 "\n"+
					 "In addition, selection of multiple\n"+
					 "multi-channel files is not supported.");
		String[] dfiles = new String[selected.length]; // Remote files
		String[] tfiles = new String[selected.length]; // Temporary files
		for(int i=0; i<selected.length; i++) {
			dfiles[i] = (String)selected[i];
			try { 
				// A null suffix makes createTempFile use ".tmp", so the files carry the RFv_
				// prefix that the constructor deletes.
				File tempFile = File.createTempFile("RFv_",null);
				tfiles[i] = tempFile.getPath();
			} catch (java.io.IOException exception) { 
				GUI.error("Cannot create temp files."); 
				return; 
			}
		}
		// Set before download() because download() records this flag for its worker, which uses it
		// after all files are fetched, to choose between the viewer and analysis.
		_analysis = false;
		download(dfiles, tfiles);
	}

	void analysisButton_actionPerformed(ActionEvent e) {
		Object selected[] = fileList.getSelectedValues();
		if(selected.length == 0) {
			GUI.error("You must select a file first!");
			return;
		}
		if(selected.length > 1) // If user selects multiple lines to view
			GUI.info("Please note that selection of\n"+
					 "multiple files has some restrictions.\n"+
					 "\n"+
					 "Among them that all files must be EVT files\n"+
					 "and must have the same approximate starting time.");

		// Creates the directories that the download worker writes into; each name goes through
		// FileUtil.fixPath before mkdirs.
		mkCondorDir("\\Condor");
		mkCondorDir("\\Condor\\Analysis");
		mkCondorDir("\\Condor\\bin");
		mkCondorDir("\\Condor\\Events");

		String cdir = FileUtil.fixPath("\\Condor\\Events"); // Condor directory
		// A trailing separator is needed because destinations are built as cdir+fng.
		if(!cdir.endsWith(File.separator)) cdir = cdir+File.separator;

		int obeFileCount = 0;
		if(obeFiles != null) obeFileCount = obeFiles.size();
		// Selected files come first and OBE files last. The worker relies on this order: it splits
		// only the first length-obeFileCount entries and treats the rest as support files.
		String[] dfiles = new String[selected.length+obeFileCount];
		String[] tfiles = new String[selected.length+obeFileCount];

		// Add selected files to the download list. Their actual destination
		// will be changed later: We do not know the event name yet.
		for(int i=0; i<selected.length; i++) {
			dfiles[i] = (String)selected[i];
			String fng = FileUtil.fixPath(dfiles[i]);
			int idx = fng.lastIndexOf(File.separator);
			// Keeps only the last path segment when a separator occurs after index 0; for example
			// "dir" + separator + "x.evt" becomes "x.evt".
			if(idx>0) fng = fng.substring(idx+1);
			tfiles[i] = cdir+fng;
		}
		
		// Add all OBE files to the download list
		if(obeFiles != null) {
			for(int i=0; i<obeFileCount; i++) {
				int j = selected.length+i;
				dfiles[j] = (String)obeFiles.get(i);
				String fng = FileUtil.fixPath(dfiles[j]);
				int idx = fng.lastIndexOf(File.separator);
				if(idx>0) fng = fng.substring(idx+1);
				// OBE files land in the Analysis directory, where copyCondorSupportFiles later
				// finds them by their .obe ending.
				tfiles[j] = "\\Condor\\Analysis\\" + fng;
			}
		}

		_analysis = true;
		download(dfiles, tfiles);
	}

	/**
	 * The result of mkdirs is not checked; mkdirs also creates any missing parent directories.
	 */
	void mkCondorDir(String name) {
		File dir = null;
		name = FileUtil.fixPath(name);
		dir = new File(name);
		if(!dir.exists()) dir.mkdirs();
	}

	/**
	 * Stops only the listing worker through disconnect(); a running download worker is left alone.
	 */
	public void cleanup() {
		disconnect();
    }

	/**
	 * Locks the host and port fields so they stay as typed until the listing worker's onDisconnect
	 * unlocks them. The worker is created later on the event thread.
	 */
	public synchronized void connect() {
		statusBar.setText(null);
		statusBar.setText("Connecting...");
		hostTextField.setEditable(false);
		portTextField.setEditable(false);
		SwingUtilities.invokeLater(new ConnectRunner());
	}

	/**
	 * Leaves the fields editable; the DownloadRunner reads host and port when it runs on the event
	 * thread, not when download() is called.
	 */
	public synchronized void download(String[] dfiles, String[] tfiles) {
		statusBar.setText(null);
		statusBar.setText("Connecting...");
		SwingUtilities.invokeLater(new DownloadRunner(dfiles, tfiles));
	}
	
	/**
	 * Stops the worker, then clears the listed files; the worker's own onDisconnect calls this as
	 * well.
	 */
	private synchronized void disconnect() {
		if(_connected) {
			_connected = false;
			if(_conWorker != null) _conWorker.quit();
			_listModel.clear();
		}
	}

	/**
	 * Adds each whitespace-separated token of chList to _listModel and returns the count; "A B C"
	 * adds three entries and returns 3. The count message is replaced at once by "Ready."
	 */
	private synchronized int updateStationAndChannels(String chList) {
		StringTokenizer st = new StringTokenizer(chList);
		int chCount = 0;
		while(st.hasMoreTokens()) {
			chCount++;
			String id = st.nextToken();
			_listModel.addElement(id);
		}
		statusBar.setText(chCount+" channels detected.");
		statusBar.setText("Ready.");
		return chCount;
	}
	
	private class ConnectRunner implements Runnable {
		/**
		 * Misc.atoi parses the port text. _conWorker is assigned before _connected is set, so
		 * disconnect() can reach the worker.
		 */
		public void run() {
			String host = hostTextField.getText();
			int port = Misc.atoi(portTextField.getText());
			_conWorker = new RemoteSMARTSConnectionWorker
				(SMARTSViewerContainer.this, host, port);
			_connected = true;
			_conWorker.start();
		}
	}

	private class DownloadRunner implements Runnable {
		String _dfiles[];
		String _tfiles[];
		boolean _anl;
		DownloadRunner(String dfiles[], String tfiles[]) { 
			_dfiles = dfiles;
			_tfiles = tfiles;
			// Copied on the thread that calls download(), so a later click that changes _analysis
			// does not affect this batch.
			_anl = _analysis;
		}
		public void run() {
			String host = hostTextField.getText();
			int port = Misc.atoi(portTextField.getText());
			// Each new download overwrites _dnlWorker; an earlier worker's onDisconnect then does
			// nothing.
			_dnlWorker = new RemoteDownloadWorker
					(SMARTSViewerContainer.this,host,port,_dfiles,_tfiles);
			_dnlWorker._analysis = _anl;
			_dnlWorker.start();
		}
	}

	/**
	 * Thread that opens one SimpleSocket, sends GET /filelist and reads the reply line by line for
	 * as long as the connection reports itself connected.
	 */
	static class RemoteSMARTSConnectionWorker extends Thread {
		DataConnection _dataCon = null;
		private final SMARTSViewerContainer _viewer;

		RemoteSMARTSConnectionWorker(SMARTSViewerContainer viewer,
										String host, int port) {
			_viewer = viewer;
			_dataCon = new SimpleSocket(host, port);
		}
	
		/**
		 * Interrupting is checked only right after connect(); closing the connection is what ends
		 * the read loop, since that loop runs only while isConnected() is true.
		 */
		public void quit() {
			interrupt();
			_dataCon.disconnect();
		}

		public boolean isConnected() {
			return _dataCon.isConnected();
		}

		public void run() {
			try {
				_dataCon.connect();
				if(isInterrupted()) return; // user has requested quit.
				
				String msg = "GET /filelist" + " HTTP/1.1\r\n" +
							 "User-Agent: Example File Viewer\r\n" +
							 "Host: " + _viewer._localHost + "\r\n" +
							 "Connection: Keep-Alive\r\n";
				_dataCon.getOutputStream().write(msg.getBytes());

				_viewer.statusBar.setText("Connected");

				String inLine = null;
				Vector filenames = new Vector();
				_viewer.fileList.removeAll();
				// Reset for every listing, so it holds only the OBE files from this reply.
				_viewer.obeFiles = new Vector();
				while(_dataCon.isConnected()) {
					DataInputStream in = new 
						DataInputStream(_dataCon.getInputStream());
					synchronized(this) {
						inLine = in.readLine();
						if(inLine != null) {
							// Lines are split on '|'. Three fields mean a viewable file whose
							// first field is its path: "a.evt|x|y" adds "a.evt". Four fields whose
							// first is "obe" add the second field to obeFiles. Any other field
							// count is ignored.
							StringTokenizer st = new StringTokenizer(inLine, "|");
							if(st.countTokens() == 3)
								filenames.add(st.nextToken());
							else if(st.countTokens() == 4) { 
								String type = st.nextToken();
								if(type.equals("obe")) _viewer.obeFiles.add(st.nextToken());
							}
						} else 
							Misc.sleep(100);
					}
				}
				// The list is updated only after the connection ends and only if at least one file
				// arrived.
				if(filenames.size() > 0) _viewer.fileList.setListData(filenames);
			} catch(Exception e) { 
				// Errors are shown in a dialog; the finally block still resets the status and
				// releases the fields.
				GUI.error(e.getMessage()); 
			} finally {
				_viewer.statusBar.setText("Disconnecting...");
				_dataCon.disconnect();
				onDisconnect();
				_viewer.statusBar.setText("Ready");
			}
		}

		/**
		 * Only the worker still stored in _conWorker resets the shared state and unlocks the
		 * fields, so an older worker that ends later cannot undo a newer Refresh.
		 */
		private void onDisconnect() {
			if(_viewer._conWorker == this) {
				_viewer.disconnect();
				_viewer.hostTextField.setEditable(true);
				_viewer.portTextField.setEditable(true);
			}
		}
	}
	
	/**
	 * Thread that downloads each _dfiles[i] into _tfiles[i], reusing one SimpleSocket with a
	 * connect and disconnect per file, then opens the viewer or the analysis window.
	 */
	static class RemoteDownloadWorker extends Thread {
		String _host;
		String _dfiles[];
		String _tfiles[];
		DataConnection _dataCon = null;
		boolean _analysis = false;
		private final SMARTSViewerContainer _viewer;

		RemoteDownloadWorker(SMARTSViewerContainer viewer, String host, int port, 
			String dfiles[], String tfiles[]) {
			_viewer = viewer;
			_dataCon = new SimpleSocket(host, port);
			_host = host;
			_dfiles = dfiles;
			_tfiles = tfiles;
		}
	
		public void quit() {
			interrupt();
			_dataCon.disconnect();
		}

		public boolean isConnected() {
			return _dataCon.isConnected();
		}

		public void run() {
			int obeFileCount = 0;
			try {
				// An exception for one file is shown and the loop moves on to the next file, which
				// may leave a partial or empty destination.
				for(int i=0; i<_dfiles.length; i++) {
					DataOutputStream out = null;
					try {
						_dataCon.connect();
						// Returning here still runs the outer finally, and no viewer or analysis
						// window opens.
						if(isInterrupted()) 
							return; // user has requested quit.

						String fng = _dfiles[i];
						fng = fng.replace('\\','/');
						String msg = "GET /" + _host + "/" +
									 _host + "/" + fng + " HTTP/1.1\r\n" +
									 "User-Agent: Example File Viewer\r\n" +
									 "Host: " + _viewer._localHost + "\r\n" +
									 "Connection: Keep-Alive\r\n";
						_dataCon.getOutputStream().write(msg.getBytes());
						_viewer.statusBar.setText("Downloading"+
							" " + _dfiles[i]+"...");
	
						boolean firstBuffer = true;
						String header = "";
						byte[] outbuf = new byte[2048];
						DataInputStream in = null;
						int downloaded = 0;
						long time = System.currentTimeMillis();
						// The output file is opened only when connected; otherwise the read loop
						// is skipped and nothing is written.
						if(_dataCon.isConnected()) {
							in = new 
								DataInputStream(_dataCon.getInputStream());
							out = new DataOutputStream
								(new BufferedOutputStream
									(new FileOutputStream(_tfiles[i])));
						}
						while(_dataCon.isConnected()) {
							synchronized(this) {
								int bytesRead = in.read(outbuf);
								if(bytesRead > 0) {
									if(firstBuffer) {
										// Skip the HTTP response header
										String tmpStr = 
											header + new String(outbuf,0,bytesRead);
										// Reads are gathered until the blank line ending the
										// header is found. Example: if "\r\n\r\n" starts at
										// index 120 of a first 2048-byte read, position is 124
										// and 1924 bytes are written. If the header ends with
										// the read, nothing is written from it.
										int position = 
											tmpStr.indexOf("\r\n\r\n");
										if(position < 0) header = tmpStr;
										else {
											firstBuffer = false;
											// Subtracts the bytes that earlier reads kept in
											// header. Example: a first 100-byte read holds no
											// blank line and becomes header; the next 2048-byte
											// read has "\r\n\r\n" at combined index 130, so
											// position = 134-100 = 34 and 2014 bytes are written.
											position = position+4-header.length();
											if(position < bytesRead) { 
												out.write( outbuf, position, 
															bytesRead-position);
												downloaded += bytesRead-position;
											}
										}
									} else {
										out.write(outbuf, 0, bytesRead);
										downloaded+=bytesRead;
									}
									// Shows the running byte count at most once every 500 ms.
									if(System.currentTimeMillis()-time > 500) {
										_viewer.statusBar.setText("Downloading"+
											" " + _dfiles[i]+
											"... ("+downloaded+")");
										time=System.currentTimeMillis();
									}
								}
							}
						}
						// Closing before the disconnect flushes the buffered file before the next
						// file or the viewer uses it; the finally block closes it on error paths.
						if(out != null) out.close();
						_dataCon.disconnect();
					} catch(Exception e) { 
						GUI.error(e.getMessage()); 
					} finally {
						if(out != null) try { out.close(); } catch(IOException ce) { }
					}
				}
				
				// All files downloaded. Prepare them for Condor analysis 
				if(_analysis) {
					ThreeFrom6to36 split3x6to3x36 = null;
					String[] path = null;
					String cdir = null;	// Condor directory
					String edir = null; // Event directory
					Vector allEvFiles = new Vector();
					// Only the first _tfiles.length-obeFileCount entries are processed, matching
					// the order built by analysisButton_actionPerformed.
					if(_viewer.obeFiles != null) obeFileCount = _viewer.obeFiles.size();
					for(int i=0;i<_tfiles.length-obeFileCount;i++) {
						split3x6to3x36 = new ThreeFrom6to36(_tfiles[i]);
						// On a successful split, the created files move into an event directory
						// named from the trigger time and are added to allEvFiles. Support files
						// are copied there, and the original file moves into the "M" subdirectory
						// without being listed.
						if(split3x6to3x36.split()) {
							cdir = FileUtil.fixPath("\\Condor\\Events\\");
							path = ThreeFrom6to36.createdFiles();
							long tt = ThreeFrom6to36.triggerTime();
							GMTCalendar gmt = new GMTCalendar(tt);
							edir = cdir+gmt.toFileName(); // Event directory
							_viewer.mkCondorDir(edir);
							edir = edir+File.separator;
							for(int k=0; k<path.length; k++) {
								String fng = FileUtil.fixPath(path[k]);
								int idx = fng.lastIndexOf(File.separator);
								if(idx>0) fng = fng.substring(idx+1);
								moveFile(path[k],edir+fng);
								allEvFiles.add(edir+fng);
							}
							copyCondorSupportFiles("\\Condor\\Analysis", edir);
							// Finally move the original EVT file
							edir = edir + "M";
							_viewer.mkCondorDir(edir);
							edir = edir+File.separator;
							String fng = FileUtil.fixPath(_tfiles[i]);
							int idx = fng.lastIndexOf(File.separator);
							if(idx>0) fng = fng.substring(idx+1);
							moveFile(_tfiles[i],edir+fng);
						} else {
							// A split error drops the whole analysis. With no error, the unsplit
							// file itself moves into its event directory and is listed.
							if(ThreeFrom6to36.error()) {
								GUI.error("There was a problem splitting files");
								allEvFiles = null;
								break;								
							} else {
								cdir = FileUtil.fixPath("\\Condor\\Events\\");
								long tt = ThreeFrom6to36.triggerTime();
								GMTCalendar gmt = new GMTCalendar(tt);
								edir = cdir+gmt.toFileName(); // Event directory
								_viewer.mkCondorDir(edir);
								edir = edir+File.separator;
								String fng = FileUtil.fixPath(_tfiles[i]);
								int idx = fng.lastIndexOf(File.separator);
								if(idx>0) fng = fng.substring(idx+1);
								moveFile(_tfiles[i],edir+fng);
								allEvFiles.add(edir+fng);
								copyCondorSupportFiles("\\Condor\\Analysis",edir);
							}
						}
					}
					if(allEvFiles != null) {
						// The event file paths replace _tfiles and are passed to AnalysisFrame as
						// both arguments.
						_tfiles = new String[allEvFiles.size()];
						for(int i=0; i<allEvFiles.size(); i++) 
							_tfiles[i] = (String)allEvFiles.get(i);
						AnalysisFrame analysisFrame = 
							new AnalysisFrame(_tfiles, _tfiles, false);
						// packFrame is always false here, so the frame is validated instead of
						// packed.
						boolean packFrame = false;				
						analysisFrame.setSysExitEnabled(false);
						analysisFrame.filesAreTemporary(false);
						if (packFrame) analysisFrame.pack();
						else analysisFrame.validate();
						analysisFrame.setExtendedState(
							analysisFrame.getExtendedState()| 
							Frame.MAXIMIZED_HORIZ| Frame.MAXIMIZED_VERT);
						analysisFrame.setVisible(true);
					}
				} else {
					// The viewer gets the remote names and the local temp paths paired by index;
					// the maximized frame is shown only if the files opened.
					FileViewerFrame fileViewerFrame = 
						new FileViewerFrame(_dfiles,_tfiles);
					if(fileViewerFrame.openSuccess()) { 
						fileViewerFrame.setExtendedState(
								fileViewerFrame.getExtendedState()| 
								Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
						fileViewerFrame.setVisible(true);
					}
				}
	
			} finally {
				// Runs even after the early return, so the status always ends at "Ready".
				_viewer.statusBar.setText("Disconnecting...");
				_dataCon.disconnect();
				onDisconnect();
				_viewer.statusBar.setText("Ready");
			}
		}

		private void onDisconnect() {
			// This quits the download worker the container holds only when it is this thread.
			if(_viewer._dnlWorker == this)
				_viewer._dnlWorker.quit();
		}

		/**
		 * Copies into dest (which must end with a separator, since names are appended) every file
		 * named AnalysisCfg.cfg, or ending in .obe, .sse or .frq, in any case. A missing src
		 * copies nothing, and each failed copy is reported and skipped.
		 */
		private void copyCondorSupportFiles(String src, String dest) {
			File srcDir = new File(src);
			if(srcDir.exists()) {
				String[] files = srcDir.list();
				for(int i=0; i<files.length; i++) {
					String fng = files[i].toLowerCase();
					if(fng.equalsIgnoreCase("AnalysisCfg.cfg") ||
					   fng.endsWith(".obe") || fng.endsWith(".sse") ||
					   fng.endsWith(".frq")) {
						try {
							FileUtil.copy(src+File.separator+files[i],dest+files[i]);
						} catch(Exception exc) { UserMsg.error(exc); }
					}
				}
			}
		}
		
		/**
		 * Copies and then deletes the source. It returns false, leaving the source in place, when
		 * the copy throws; the delete result is not checked and callers ignore the return value.
		 */
		private boolean moveFile(String src, String dest) {
			try { 
				FileUtil.copy(src, dest);
				new File(src).delete();
			} catch(Exception e) { 
				UserMsg.error(e);
				return false; 
			}
			return true;
		}
	}
}
