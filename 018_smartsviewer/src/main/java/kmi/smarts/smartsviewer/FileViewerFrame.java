/*
 * Reads waveform files into per-channel sample arrays and draws them as a grid of graphs in a
 * Swing frame, with menus for display options, ASCII input, bit weight and FFT/PSD windows. open
 * fills the channel list from the files and hands it to layoutGraphs, which rebuilds every graph
 * from that list and the current option fields. After the ASCII dialog the files are read again;
 * after the column, mean and scale handlers or the bit-weight dialog only the graphs are rebuilt.
 * Each Channel carries its own bit weight, so channels from different files and formats can scale
 * differently. Closing from the menu or the window deletes the files while they are still marked
 * temporary.
 */
package kmi.smarts.smartsviewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.smarts.guilib.FFTScopeFrame;
import kmi.smarts.guilib.PSDScopeFrame;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.PSDDataSet;

/**
 * Shows the channels of one or more waveform files, one graph per channel in 1 to 3 columns.
 * The type comes from the name: ".evt" files are read with GenericEvent (bit weight from the
 * header); any other file is an ASCII column file (one row per sample, whitespace or comma
 * separated, as MultiChTextSampleArchiver writes), read with the ASCII settings (sample rate,
 * channels to include, 0 = all, time column skipped). Graphs keep counts and label the Y axis in
 * g: counts * full scale volts / full scale ADC / sensitivity. The files are deleted on close
 * unless filesAreTemporary(false).
 */
public class FileViewerFrame extends JFrame {
	private static final Font TITLE_FONT = new Font("Dialog", Font.PLAIN, 11);
	// Display options, set by FileViewerAdvDlg
	int _columns = 1;
	/**
	 * 1 draws each channel with its mean removed; any other value draws the samples as read.
	 */
	int _meanRemoval = 0;
	/**
	 * Y range per graph in layoutGraphs: 0 is the channel's full-scale ADC, 1 is the largest peak
	 * of all channels in g, and any other value is the channel's own peak.
	 */
	int _autoScale = 2;
	// ASCII input, set by FileViewerASCIIDlg
	int _asciiSampleRate = 100;
	/**
	 * Upper limit on the numbers taken from each row; 0 or less takes every number on the row.
	 */
	int _asciiChannelCount = 0;
	boolean _skipTheTimeChannel = false;
	// Bit weight of ASCII channels, set by FileViewerSensitivityDlg
	int _fullScaleADC = 8388608;
	double _fullScaleVolts = 2.5;
	double _sensitivity = 1.25;

	private String[] _names = null;
	private String[] _files = null;
	/**
	 * When true, close also ends the JVM after disposing the frame.
	 */
	private boolean _sysExitEnabled = false;
	private boolean _temporary = true;
	/**
	 * True only when the last open read every file and produced at least one channel.
	 */
	private boolean _openSuccess = false;
	/**
	 * Holds Channel objects in file order, and within a file in column or channel order;
	 * layoutGraphs, bitWeightSetup and spectrum all index into it.
	 */
	private Vector _channels = new Vector();
	private JPanel _graphs = new JPanel();
	private JLabel _statusBar = new JLabel();

	/** One channel as read. */
	private static class Channel {
		String id;
		double[] counts;
		int sps;
		long start;
		boolean ascii;
		double fsadc, fsv, sens;
		/**
		 * The panel is reused across layouts, so layoutGraphs only replaces its data and limits.
		 */
		KGraphicPanel panel = new KGraphicPanel();

		/**
		 * Converts counts to g: volts per count divided by sensitivity. For example, 2.5 V over
		 * 8388608 counts at 1.25 gives about 2.38e-7 g per count.
		 */
		double gPerCount() {
			return fsv / fsadc / sens;
		}
	}

	public FileViewerFrame(String[] names, String[] files) {
		// Window events are enabled so processWindowEvent receives WINDOW_CLOSING and runs close.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setTitle(Language.translate("File Viewer"));
		setSize(new Dimension(800, 600));
		jbInit();
		// With null files the frame starts empty until File > Open is used.
		if(files != null)
			open(names, files);
	}

	private void jbInit() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(Language.translate("File"));
		file.add(item(Language.translate("Open..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { openDialog(); }
		}));
		file.add(item(Language.translate("Exit"), new ActionListener() {
			public void actionPerformed(ActionEvent e) { close(); }
		}));
		JMenu view = new JMenu(Language.translate("View"));
		view.add(item(Language.translate("Advanced..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { new FileViewerAdvDlg(FileViewerFrame.this, FileViewerFrame.this, null).setVisible(true); }
		}));
		view.add(item(Language.translate("ASCII Input..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { asciiSetup(); }
		}));
		view.add(item(Language.translate("Bit Weight..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { bitWeightSetup(); }
		}));
		view.add(item(Language.translate("FFT..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { spectrum(false); }
		}));
		view.add(item(Language.translate("PSD..."), new ActionListener() {
			public void actionPerformed(ActionEvent e) { spectrum(true); }
		}));
		bar.add(file);
		bar.add(view);
		setJMenuBar(bar);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(_graphs, BorderLayout.CENTER);
		getContentPane().add(_statusBar, BorderLayout.SOUTH);
	}

	private static JMenuItem item(String text, ActionListener l) {
		JMenuItem mi = new JMenuItem(text);
		mi.addActionListener(l);
		return mi;
	}

	public void setSysExitEnabled(boolean sysExitEnabled) {
		_sysExitEnabled = sysExitEnabled;
	}

	public void filesAreTemporary(boolean temporary) {
		_temporary = temporary;
	}

	public boolean openSuccess() {
		return _openSuccess;
	}

	/** Reads the files (type from the names) and shows their channels. */
	private void open(String[] names, String[] files) {
		// The names and files are kept before reading so asciiSetup can read the same files again.
		// On a read error the method returns with the previous channels still drawn.
		_names = names;
		_files = files;
		Vector channels = new Vector();
		try {
			for(int i=0; i<files.length; i++) {
				// The suffix test is on the display name, not the file path, because the file may
				// be a temporary copy with another name.
				if(names[i].toLowerCase().endsWith(".evt"))
					readEvt(files[i], channels);
				else
					readAscii(names[i], files[i], channels);
			}
		} catch(IOException e) {
			GUI.error(e.getMessage());
			_openSuccess = false;
			return;
		}
		_channels = channels;
		_openSuccess = channels.size() > 0;
		// The title uses the first name and, when at least one channel was read, the start time of
		// the first channel.
		String title = names[0];
		if(_openSuccess)
			title = title+"  "+new GMTCalendar(((Channel)channels.get(0)).start).toShortString();
		setTitle(Language.translate("File Viewer")+" - "+title);
		layoutGraphs();
	}

	private void readEvt(String file, Vector channels) throws IOException {
		GenericEvent evt = new GenericEvent();
		StringBuffer err = new StringBuffer();
		if(!evt.loadFromFile(file))
			throw new IOException(file+": not an EVT file");
		if(!evt.readTimeSeriesFromFile(file, err))
			throw new IOException(err.toString());
		for(int ch=0; ch<evt.getUsedChannels(); ch++) {
			Channel c = new Channel();
			String id = evt.getChannelID(ch);
			c.id = evt.getStationID()+"."+(id.length() > 0 ? id : "ch"+(ch+1));
			c.counts = new double[evt.getScanCount()];
			for(int i=0; i<c.counts.length; i++)
				c.counts[i] = evt.getEvtData(ch, i)*evt.getFullScaleADC(ch)/evt.getFullScale(ch)/1000.0;
			c.sps = evt.getSampleRate();
			c.start = evt.getStartTime();
			c.fsadc = evt.getFullScaleADC(ch);
			c.fsv = evt.getFullScale(ch);
			// A channel without a positive sensitivity in the header takes the current sensitivity
			// setting.
			c.sens = evt.getSensitivity(ch) > 0 ? evt.getSensitivity(ch) : _sensitivity;
			channels.add(c);
		}
		evt.cleanupBeforeExit();
	}

	private void readAscii(String name, String file, Vector channels) throws IOException {
		Vector rows = new Vector();
		int ncol = 0;
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while((line = in.readLine()) != null) {
				// Space, tab, comma and semicolon all separate numbers.
				StringTokenizer st = new StringTokenizer(line, " \t,;");
				// The first token is dropped before parsing, so with the time column skipped the
				// next number becomes ch1.
				if(_skipTheTimeChannel && st.hasMoreTokens())
					st.nextToken();
				Vector row = new Vector();
				try {
					while(st.hasMoreTokens() && (_asciiChannelCount <= 0 || row.size() < _asciiChannelCount))
						row.add(Double.valueOf(st.nextToken()));
				} catch(NumberFormatException e) {
					// This continue skips the whole line, so a line with any non-numeric token
					// contributes no samples at all.
					continue; // a heading or comment line
				}
				if(row.size() == 0)
					continue;
				// The column count comes from the first numeric row. Later rows that are shorter
				// are padded with 0 below, and their extra numbers are ignored.
				if(ncol == 0)
					ncol = row.size();
				rows.add(row);
			}
		} finally {
			in.close();
		}
		if(ncol == 0)
			throw new IOException(name+": no numeric columns");
		String base = new File(name).getName();
		for(int k=0; k<ncol; k++) {
			Channel c = new Channel();
			c.id = base+" ch"+(k+1);
			c.counts = new double[rows.size()];
			for(int i=0; i<rows.size(); i++) {
				Vector row = (Vector)rows.get(i);
				c.counts[i] = k < row.size() ? ((Double)row.get(k)).doubleValue() : 0;
			}
			c.sps = _asciiSampleRate;
			// ASCII files have no start time, so the file's last-modified time is used for the
			// title.
			c.start = new File(file).lastModified();
			c.ascii = true;
			c.fsadc = _fullScaleADC;
			c.fsv = _fullScaleVolts;
			c.sens = _sensitivity;
			channels.add(c);
		}
	}

	/** Builds the grid of graphs from the channels and the display options. */
	private void layoutGraphs() {
		_graphs.removeAll();
		// Ceiling division: 5 channels in 2 columns give (5+1)/2 = 3 rows. At least one row is
		// kept so GridLayout is valid with no channels.
		int rows = (_channels.size()+_columns-1)/Math.max(_columns, 1);
		_graphs.setLayout(new GridLayout(Math.max(rows, 1), _columns));
		double globalPeak = 0;
		for(int i=0; i<_channels.size(); i++) {
			Channel c = (Channel)_channels.get(i);
			// Peaks are compared in g, not counts, so channels with different bit weights share
			// one scale.
			globalPeak = Math.max(globalPeak, peak(shown(c))*c.gPerCount());
		}
		for(int i=0; i<_channels.size(); i++) {
			Channel c = (Channel)_channels.get(i);
			KGraphicPanel p = c.panel;
			double[] v = shown(c);
			p.setDataSet(0, new DataSet(v));
			p.setSps(c.sps);
			p.setYAxisFormat(c.gPerCount(), 4);
			p.setTopTitle(c.id+"  ("+c.sps+" sps, g)", TITLE_FONT, Color.black);
			double top;
			if(_autoScale == 0) top = c.fsadc; // full scale
			else if(_autoScale == 1) top = globalPeak/c.gPerCount();
			else top = peak(v);
			// An all-zero channel would give a zero-height range, so 1 is used instead.
			if(top <= 0) top = 1;
			// Symmetric limits around zero over the full sample count.
			p.setLinearDataLimits(0, top, v.length, -top);
			_graphs.add(p);
		}
		_statusBar.setText(_channels.size()+" "+Language.translate("channels"));
		_graphs.revalidate();
		_graphs.repaint();
	}

	/** The samples as drawn: as read, or with the mean removed. */
	private double[] shown(Channel c) {
		// Works on a copy so that removing the mean never alters the counts as read, and each
		// layout starts from the original samples.
		double[] v = c.counts.clone();
		if(_meanRemoval == 1)
			new DataSet(v).removeMean();
		return v;
	}

	private static double peak(double[] v) {
		double p = 0;
		for(int i=0; i<v.length; i++)
			p = Math.max(p, Math.abs(v[i]));
		return p;
	}

	void columns_actionPerformed(LabeledChoiceField f) {
		// The list index is zero-based, so entry 0 means one column.
		_columns = f.getComboBox().getSelectedIndex()+1;
		layoutGraphs();
	}

	void meanRemoval_actionPerformed(LabeledChoiceField f) {
		_meanRemoval = f.getComboBox().getSelectedIndex();
		layoutGraphs();
	}

	void autoScale_actionPerformed(LabeledChoiceField f) {
		_autoScale = f.getComboBox().getSelectedIndex();
		layoutGraphs();
	}

	/** ASCII settings; the files are read again with them. */
	private void asciiSetup() {
		FileViewerASCIIDlg dlg = new FileViewerASCIIDlg(this, this);
		// The modal dialog blocks here until it is closed, so the new ASCII settings are already
		// in place when the files are read again. EVT files in the set are read again too.
		dlg.setModal(true);
		dlg.setVisible(true);
		if(_files != null)
			open(_names, _files);
	}

	/** Asks the bit weight of each ASCII channel until "all remaining channels are the same". */
	private void bitWeightSetup() {
		boolean same = false;
		// EVT channels are skipped and keep the bit weight from their header.
		for(int i=0; i<_channels.size(); i++) {
			Channel c = (Channel)_channels.get(i);
			if(!c.ascii)
				continue;
			if(!same) {
				FileViewerSensitivityDlg dlg = new FileViewerSensitivityDlg(this, this, c.id);
				dlg.setModal(true);
				dlg.setVisible(true);
				// Once the dialog reports all channels as the same, the remaining ASCII channels
				// take the last values entered without another dialog.
				same = dlg.allChannelsSame();
			}
			c.fsadc = _fullScaleADC;
			c.fsv = _fullScaleVolts;
			c.sens = _sensitivity;
		}
		layoutGraphs();
	}

	/** FFT or PSD of a chosen channel (the samples as drawn, mean removed) in the scope frames. */
	private void spectrum(boolean psd) {
		if(_channels.size() == 0)
			return;
		String[] ids = new String[_channels.size()];
		for(int i=0; i<ids.length; i++)
			ids[i] = ((Channel)_channels.get(i)).id;
		// A cancelled choice leaves id null, which stops the loop below before any window opens.
		String id = GUI.getChoice(Language.translate("Channel:"), psd ? "PSD" : "FFT", ids, ids[0]);
		// The loop does not stop at the first match, so every channel whose id equals the choice
		// gets its own window.
		for(int i=0; id != null && i<ids.length; i++) {
			if(!ids[i].equals(id))
				continue;
			Channel c = (Channel)_channels.get(i);
			// Counts per volt given to the scope: 8388608 / 2.5 gives 3355443.2.
			double cpv = c.fsadc/c.fsv;
			if(psd) {
				PSDScopeFrame f = new PSDScopeFrame(id, id, false, false, cpv, c.sens);
				PSDDataSet d = new PSDDataSet(shown(c), c.sps);
				d.psdParams(6, c.sps, 0.625);
				d.removeMean();
				f.setPSDDataSet(d);
				GUI.centerComponent(f, this);
				f.setVisible(true);
				f.render();
			} else {
				FFTScopeFrame f = new FFTScopeFrame(id, id, false, false, cpv, c.sens);
				FFTDataSet d = new FFTDataSet(shown(c), c.sps);
				d.removeMean();
				f.setFFTDataSet(d);
				GUI.centerComponent(f, this);
				f.setVisible(true);
				f.render();
			}
		}
	}

	private void openDialog() {
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File[] sel = fc.getSelectedFiles();
		String[] files = new String[sel.length];
		for(int i=0; i<sel.length; i++)
			files[i] = sel[i].getPath();
		// The previous files are deleted while _files still names them, and files picked by the
		// user are then marked non-temporary so close leaves them in place.
		deleteTemporaryFiles();
		_temporary = false;
		// The full paths serve as both names and files, so the ".evt" test in open applies to the
		// path.
		open(files, files);
	}

	private void deleteTemporaryFiles() {
		if(_temporary && _files != null)
			for(int i=0; i<_files.length; i++)
				new File(_files[i]).delete();
	}

	private void close() {
		deleteTemporaryFiles();
		dispose();
		if(_sysExitEnabled)
			System.exit(0);
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
			close();
	}
}
