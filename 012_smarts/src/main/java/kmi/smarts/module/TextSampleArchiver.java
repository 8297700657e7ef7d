/*
 * Writes incoming sample records as text, one sample per line, into a file opened when the first
 * data arrives while the module is enabled. A tagged header line precedes a block whenever the
 * channel or digitizer differs from the previous record. The file is closed on an end-of-file
 * marker and on disable, init and quit. Each close broadcasts a NewFile command carrying the
 * file's path.
 */
package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class TextSampleArchiver extends SMARTSModule
{
	static final String SAMPLE_TAG = "#TSA|";
	private BufferedWriter _out = null;
	private String _outputDir = null;
	private String _prevDigitizer = "/001";
	private String _outFileName = "";
	private boolean _floatingPointOut = false;
	private boolean _forcedFlush = false;
	private boolean _uniqueFilenames = false;
	private double _scaleDivisor = 0.0;
	private int _prevChNumber = -1;

	@Override
	protected void onCreate() throws SMARTSException
	{
		_outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
		_scaleDivisor = getConfig().getDouble("ScaleDivisor", 1.0);
		// Any ScaleDivisor other than exactly 1.0 switches output to rounded floating-point
		// values; with 1.0, samples are written as integers.
		if (_scaleDivisor != 1.0) {
			_floatingPointOut = true;
		}
		_forcedFlush = getConfig().getBoolean("ForcedFlush", false);
		_uniqueFilenames = getConfig().getBoolean("UniqueFilenames", false);
		setReadyForShutdown();
	}

	@Override
	protected void onQuit()
	{
		close();
	}

	@Override
	protected void onInit()
	{
		close();
	}

	private boolean open()
	{
		boolean retval = false;
		try {
			// Closing first flushes and announces any previous file, and resets header tracking so
			// the new file begins with a header.
			close();
			if (isShutdownPending()) {
				return retval;
			}
			// OutputDir can change between files, but it is reread only when the configuration has
			// changed.
			if (isConfigChanged()) {
				rereadDynamicParameters();
			}
			if (isDebugMask(4)) {
				UserMsg.debug("TextSampleArchiver: " + getName() + " Opening file.");
			}
			if (_uniqueFilenames) {
				// Names carry seconds since the epoch. FileWriter without append truncates an
				// existing file of the same name.
				// A numeric suffix is added when the name is already taken.
				String base = _outputDir + getName() + "_" + (System.currentTimeMillis()/1000);
				_outFileName = base + ".txt";
				for (int n = 1; new File(_outFileName).exists(); n++) {
					_outFileName = base + "_" + n + ".txt";
				}
			} else {
				// Without UniqueFilenames, every reopen reuses this one name and replaces the
				// previous file's content.
				_outFileName = _outputDir + getName() + "_Output.txt";
			}
			_out = new BufferedWriter(new FileWriter(_outFileName));
			retval = true;
		} catch (IOException e) {
			UserMsg.error(e);
		}
		return retval;
	}

	private void close()
	{
		// Resetting the tracked channel and digitizer forces a header at the top of the next file.
		_prevChNumber = -1;
		_prevDigitizer = "/001";
		try {
			if (_out != null) {
				if (isDebugMask(4)) {
					UserMsg.debug("TextSampleArchiver: " + getName() + " Closing file.");
				}
				_out.close();
				// Broadcast only when a file was open, with Argv1 holding the closed file's path.
				Parameters newFile = new Parameters();
				newFile.setValue("Argc", "2");
				newFile.setValue("Argv0", "NewFile");
				newFile.setValue("Argv1", _outFileName);
				broadcast(newFile);
			}
		} catch (IOException e) {
			UserMsg.error(e);
		}
		_out = null;
	}

	@Override
	protected void rereadDynamicParameters() {
		_outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
	}

	@Override
	protected void onDisable()
	{
		close();
	}

	@Override
	final protected void onArrival(String src, SMARTSData data)
	{
		// End-of-file markers close the file even while disabled, and trigger-info records are
		// never written.
		if (SDManipulator.isEOFMarker(data)) {
			close();
			return;
		} else if (SDManipulator.isSysTriggerInfo(data)) {
			return;
		}
		if (!isEnabled()) {
			return;
		}
		// Opening the file and writing to it both happen under the module's lock.
		synchronized(this) {
			if ((_out == null) && !open()) {
				return;
			}
			try {
				int nSamples = data.getNSamples();
				// A header is written when either the channel number or the digitizer id differs
				// from the last record.
				if ((_prevChNumber != data.getChNumber())  || !(_prevDigitizer.equals(data.getDigitizerId()))) {
					_prevChNumber = data.getChNumber();
					_prevDigitizer = data.getDigitizerId();
					_out.write(SAMPLE_TAG + data.toShortString());
					_out.newLine();
				}
				if (nSamples > 0) {
					int[] samples = data.getSamples();
					StringBuffer linebuff;
					for (int i = 0; i < nSamples; i++) {
						if (_floatingPointOut) {
							final double precision = 1000000000000.0;
							// Rounds to 12 decimal places; for example, sample 7 with divisor 3
							// gives 2.333333333333.
							double value = Math.floor(samples[i] / _scaleDivisor * precision + 0.5) / precision;
							linebuff = new StringBuffer();
							linebuff.append(value);
							int len = linebuff.length();
							if (len > 1 && linebuff.charAt(len-1) == '0' && linebuff.charAt(len-2) != '.') {
								linebuff.setLength(len-1);
							}
							_out.write(linebuff.toString());
						} else {
							// Reached only when the divisor is exactly 1.0, so this writes the raw
							// integer.
							_out.write("" + samples[i] / (int) _scaleDivisor);
						}
						_out.newLine();
					}
				} else {
					// An empty record resets tracking so that the next record with data gets a
					// fresh header.
					_prevChNumber = -1;
					_prevDigitizer = "/001";
				}
				// Without ForcedFlush, lines stay buffered until the writer fills or the file is
				// closed.
				if (_forcedFlush) {
					_out.flush();
				}
			} catch (Exception e) {
				UserMsg.error(e);
			}
		}
	}
	public String getCategory() {
		return "Archiver";
	}
}
