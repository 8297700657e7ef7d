/*
 * Keeps a station's firmware, configuration and documentation up to date from an FTP server, and
 * reports the station's status back to that server. A worker thread first merges any customer
 * module and canned-layout files and rebuilds config.jar. It then loops through a stage machine
 * that watches the injar directory for downloaded jars, waits until their sizes stop changing,
 * checks their entry names, and installs them. When no jars are waiting and a scan is due, the
 * worker logs in to the server, compares each remote file's timestamp text with the value stored
 * in persistent config, downloads newer files, and uploads a status file. The module and the
 * worker share the FTP settings and the listing dates; broadcasts and downloads move the worker's
 * volatile stage fields directly.
 */
package kmi.smarts.module;

import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPFile;
import com.oroinc.net.ftp.FTPFileListParser;
import com.oroinc.net.ftp.FTPReply;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSConfigNonGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.ConfigFile;
import kmi.tools.DiskStringVector;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Module with no inbound data; its fields hold the FTP settings that the worker thread reads on
 * every scan.
 */
public class UpdateMonitor extends SMARTSModule
{
	/**
	 * Created and started in onCreate; onBroadcast forwards requests to it.
	 */
	private UpdateWorker _worker = null;
	/**
	 * Milliseconds between integrity and update scans; zero or less turns scanning off.
	 */
	private long 		_scanFrequency = 0;
	/**
	 * Station id used to build per-station remote names such as config_<id>.jar and the uploaded
	 * stat_<id>.txt.
	 */
	private String		_smartsId = null;
	/**
	 * When null, doIntegrityAndUpdateTest skips FTP entirely and reports success.
	 */
	private String 		_hostName = null;
	private String		_userName = null;
	private String		_password = null;
	/**
	 * When null, the session stays in the login directory.
	 */
	private String		_baseDir = null;
	private boolean		_passiveMode = false;
	/**
	 * Set on every listing; tells getTimeString to read _iisDateTime by index instead of the
	 * FTPFile timestamp.
	 */
	private boolean		_isIIS = false;
	/**
	 * Filled by IISFTPFileListParser in the same order as the FTPFile array it returns, so an
	 * index into one is an index into the other.
	 */
	private String[] _iisDateTime = null;
	/**
	 * Persisted list of saved config jar names, oldest first, trimmed by queueConfigFiles.
	 */
	private DiskStringVector _configSaveQueue = null;

	/**
	 * Upper bound on saved config snapshots; older ones are deleted from disk.
	 */
	private static final int MAX_CONFIG_SAVES = 5;

	/**
	 * Reads the station id and settings before starting the worker, because the worker reads those
	 * fields from its first scan. The save list uses deferred writes, so it reaches disk only when
	 * queueConfigFiles calls write() after trimming.
	 */
	protected void onCreate()
			throws SMARTSException
	{
		_smartsId = getHardwareConfig().getValue("SMARTSId", "Unk");
		rereadDynamicParameters();
		String saveListPath = System.getProperty("user.dir")+File.separatorChar+"save"+File.separatorChar+"config_save.list";
		_configSaveQueue = new DiskStringVector(saveListPath);
		_configSaveQueue.setDeferredWrite(true);

		_worker = new UpdateWorker(this);
		_worker.setName(getName());
		_worker.start();
	}

	protected void onInit()
	{
	}

	/**
	 * All work is driven by the worker thread and broadcasts, so any data message is only logged
	 * as an error.
	 */
	protected final void onArrival(String src, SMARTSData msg)
	{
		// this shouldn't happen
		UserMsg.error(getName()+": Unexpected call to onArrival()");
	}

	/**
	 * Runs on the broadcaster's thread and only flips the worker's volatile stage fields.
	 * VALIDATION asks for a restart after install and RECONFIG asks for a live reconfig; for
	 * example, "UPDATE RECONFIG" calls immediateValidation(false). Any other Argv0/Argv1 pair is
	 * ignored.
	 */
	protected void onBroadcast(Parameters params)
	{
		if (params.getValue("Argv0", "none").equalsIgnoreCase("UPDATE"))
		{
			if (params.getValue("Argv1", "none").equalsIgnoreCase("VALIDATION"))
			{
				UserMsg.debug(getName()+": Requesting validation and restart");
				_worker.immediateValidation(true);
			}
			if (params.getValue("Argv1", "none").equalsIgnoreCase("RECONFIG"))
			{
				UserMsg.debug(getName()+": Requesting validation and reconfig");
				_worker.immediateValidation(false);
			}
		}
		// NEWPARAMS sends the worker to REJARRING, which rebuilds config.jar from the current
		// settings before installing it.
		if (params.getValue("Argv0", "none").equalsIgnoreCase("NEWPARAMS"))
		{
			if (params.getValue("Argv1", "none").equalsIgnoreCase("VALIDATION"))
			{
				UserMsg.debug(getName()+": Requesting parameter update and restart");
				_worker.immediateNewParameters(true);
			}
			if (params.getValue("Argv1", "none").equalsIgnoreCase("RECONFIG"))
			{
				UserMsg.debug(getName()+": Requesting parameter update and reconfig");
				_worker.immediateNewParameters(false);
			}
		}
	}

	/**
	 * Called at creation and again by the worker whenever the config reports a change while the
	 * worker is idle.
	 */
	protected void rereadDynamicParameters()
	{
		// Hours to milliseconds: the default of 24 gives 3600*1000*24 = 86,400,000 ms between
		// scans.
		_scanFrequency = 3600 * 1000 * getConfig().getInt("ScanFrequency", 24);
		_hostName = getConfig().getValue("Host");
		_userName = getConfig().getValue("User", "anonymous");
		_password = getConfig().getValue("Password", "ROCK");
		_baseDir = getConfig().getValue("BaseDir");
		_passiveMode = getConfig().getBoolean("PassiveMode", false);
	}

	public String getCategory()
	{
		return "Monitor";
	}

	/**
	 * Background thread that runs the install stage machine and the periodic FTP scan; it reaches
	 * the module's settings through owner.
	 */
	private static class UpdateWorker extends Thread
	{
		/**
		 * Milliseconds slept per loop pass; every countdown below is measured in these passes.
		 */
		private long _scanGranularity;
		/**
		 * Seconds between file checks; run() turns it into a pass count in _pollCounter.
		 */
		private long _pollInterval;
		private long _pollCounter;
		/**
		 * Countdown of passes left before the next file check; it is reset to _pollCounter after
		 * each check.
		 */
		private long _pollValue;
		/**
		 * Starts at zero, so the first due check after startup runs an FTP scan at once.
		 */
		private long _lastIntegrityTestTime;
		private final UpdateMonitor owner;

		private static final int LOOKING_FOR_FILES = 1;
		private static final int CHECKING_STABILITY = 2;
		private static final int VALIDATING = 3;
		private static final int READY_TO_GO = 4;
		private static final int REJARRING = 5;

		/**
		 * Volatile because onBroadcast on another thread and this worker both write these fields.
		 */
		volatile int _stage;
		/**
		 * Reset to true after each cycle, so only an explicit RECONFIG request leads to an install
		 * without a restart.
		 */
		volatile boolean _restartRequired;

		private UpdateWorker(UpdateMonitor owner_)
		{
			owner = owner_;
			_pollInterval = 300;
			_scanGranularity = 5000;
			_pollCounter = 0;
			_pollValue = 0;
			_lastIntegrityTestTime = 0;
			_stage = LOOKING_FOR_FILES;
			_restartRequired = true;
		}

		/**
		 * Startup order matters: merge the customer files, rebuild config.jar and copy it to
		 * outjar, and only then enter the polling loop. Any failure to build or copy the
		 * configuration shuts the whole system down.
		 */
		public void run()
		{
			long	lastUpdateLen;
			long	lastConfigLen;
			long	lastDocsLen;
			long 	updateLen;
			long	configLen;
			long	docsLen;
			long    minute = 60000L;

			// One minute before any work starts.
			long initialDelaySleep = minute;
			_stage = LOOKING_FOR_FILES;

			// Sleep awhile to let the system catch its breath
			Misc.sleep(initialDelaySleep);
			// A shutdown requested during the startup delay ends the thread before any file is
			// touched.
			if (isShutdownPending())
			{
				owner.setReadyForShutdown();
				return;
			}
			mergeCustomerModules();
			mergeCustomerCanned();
			// 300 s * 1000 / 5000 ms = 60 passes, so files are checked about every five minutes.
			_pollCounter = _pollInterval * 1000 / _scanGranularity;
			_pollValue = 0;
			lastUpdateLen=0L;
			lastConfigLen=0L;
			lastDocsLen=0L;
			updateLen=0L;
			configLen=0L;
			docsLen=0L;

			String injarDir = System.getProperty("user.dir")+File.separatorChar+"injar"+File.separatorChar;
			String outjarDir = System.getProperty("user.dir")+File.separatorChar+"outjar"+File.separatorChar;
			String configDir = System.getProperty("user.dir")+File.separatorChar+"config"+File.separatorChar;

			if (!isShutdownPending())
			{
				// Removes any stale result so that handleNewConfig writes a fresh archive.
				new File(configDir+"newconfig.jar").delete();

				// short pause before rebuilding the configuration
				Misc.sleep(2000L);
				if (!handleNewConfig(configDir+"newconfig.jar"))
				{
					owner.setReadyForShutdown();
					SMARTSModuleFactory.shutdown();
					return;
				}
				// The old config.jar is deleted first because File.renameTo can fail on some
				// platforms when the target already exists.
				new File(configDir+"config.jar").delete();
				(new File(configDir+"newconfig.jar")).renameTo(new File(configDir+"config.jar"));
				if (!copyConfigToOutJar(configDir+"config.jar"))
				{
					owner.setReadyForShutdown();
					SMARTSModuleFactory.shutdown();
					return;
				}
			}

			// A disabled module keeps looping and sleeping but stays in its current stage.
			while (!owner.isQuit())
			{
				// A shutdown is honoured only while idle, so an install that has started runs to
				// the end first.
				if ((_stage==LOOKING_FOR_FILES) && isShutdownPending())
				{
					owner.setReadyForShutdown();
					return;
				}

				if (owner.isEnabled())
				{
					switch (_stage)
					{
						case LOOKING_FOR_FILES:
							if (owner.isConfigChanged())
								owner.rereadDynamicParameters();

							// Counts down passes; with _pollCounter at 60, the body below runs
							// once in 60 passes.
							if (_pollValue > 1)
							{
								_pollValue--;
								break;
							}
							_pollValue = _pollCounter;
							// File.length returns 0 for a missing file, so a zero length here
							// means that jar is absent or empty.
							lastUpdateLen = new File(injarDir+"ftpupdate.jar").length();
							lastConfigLen = new File(injarDir+"ftpconfig.jar").length();
							lastDocsLen = new File(injarDir+"ftpdocs.jar").length();
							// No downloaded jars, so this pass may run the FTP scan instead.
							if (lastUpdateLen==0L && lastConfigLen==0L && lastDocsLen==0L)
							{
								// nothing to do with .jar files, so run the integrity check if enabled
								if (owner._scanFrequency > 0)
								{
									// check to see if it's time to look at integrity again
									if (((_lastIntegrityTestTime + owner._scanFrequency) < System.currentTimeMillis()) && doIntegrityAndUpdateTest())
									{
										// Recorded only when the scan succeeds, so a failed scan
										// is retried at the next check, about five minutes later,
										// instead of after a full ScanFrequency period.
										_lastIntegrityTestTime = System.currentTimeMillis();
									}
								}
								break;
							}
							// the ftp stuff puts files in a special place, so we come here when we know
							// we have updates (or anything downloaded)
							_stage = CHECKING_STABILITY;
							// The sizes just read become the baseline; stability is judged one
							// full countdown later.
							break;
						// Waits until no jar has changed size between two checks. A check that
						// finds a change updates only the first changed length and waits again, so
						// three growing files need several quiet intervals. Once all sizes are
						// equal, control falls through to VALIDATING with no break.
						case CHECKING_STABILITY:
							if (_pollValue > 1)
							{
								_pollValue--;
								break;
							}
							_pollValue = _pollCounter;
							updateLen = new File(injarDir+"ftpupdate.jar").length();
							configLen = new File(injarDir+"ftpconfig.jar").length();
							docsLen = new File(injarDir+"ftpdocs.jar").length();
							if (lastUpdateLen!=updateLen) {lastUpdateLen=updateLen; break;}
							if (lastConfigLen!=configLen) {lastConfigLen=configLen; break;}
							if (lastDocsLen!=docsLen) {lastDocsLen=docsLen; break;}

							// It appears that we're done downloading stuff
							_stage = VALIDATING;
						// Reached by fall-through, or directly through immediateValidation from a
						// broadcast or from a download in doIntegrityAndUpdateTest. The direct
						// routes skip the stability wait.
						case VALIDATING:
							boolean good = true;
							lastUpdateLen = new File(injarDir+"ftpupdate.jar").length();
							lastConfigLen = new File(injarDir+"ftpconfig.jar").length();
							lastDocsLen = new File(injarDir+"ftpdocs.jar").length();

							// be sure we have at least one .jar to look at
							if (lastUpdateLen==0L && lastConfigLen==0L && lastDocsLen==0L)
							{
								_pollValue = _pollCounter;
								_restartRequired = true;
								_stage = LOOKING_FOR_FILES;
								break;
							}
							// Each jar that is present must pass validate; absent ones are
							// skipped.
							if (lastUpdateLen!=0L && !validate(injarDir+"ftpupdate.jar")) good = false;
							if (lastConfigLen!=0L && !validate(injarDir+"ftpconfig.jar")) good = false;
							if (lastDocsLen!=0L && !validate(injarDir+"ftpdocs.jar")) good = false;
							// One bad jar discards all three, so a partial set is never installed.
							if (!good)
							{
								new File(injarDir+"ftpupdate.jar").delete();
								new File(injarDir+"ftpconfig.jar").delete();
								new File(injarDir+"ftpdocs.jar").delete();
								UserMsg.warning(getName()+": Partial or invalid files ignored and deleted");
								_pollValue = _pollCounter;
								_restartRequired = true;
								_stage = LOOKING_FOR_FILES;
								break;
							}
							// Falls through so that validated files are installed in the same
							// pass.
							_stage = READY_TO_GO;
							// validated files are installed right away
						case READY_TO_GO:
							// rename files
							(new File(injarDir+"ftpupdate.jar")).renameTo(new File(injarDir+"update.jar"));
							(new File(injarDir+"ftpconfig.jar")).renameTo(new File(injarDir+"config.jar"));
							(new File(injarDir+"ftpdocs.jar")).renameTo(new File(injarDir+"docs.jar"));
							// The config path is: copy to outjar, extract into the config
							// directory (handleInjarConfig deletes the injar copy), then snapshot
							// the outjar copy into save.
							if ((new File(injarDir+"config.jar")).exists())
							{
								// copyConfigToOutJar has already requested shutdown on failure, so
								// this only drops the jar and goes idle.
								if (!copyConfigToOutJar(injarDir+"config.jar"))
								{
									(new File(injarDir+"config.jar")).delete();
									_restartRequired = true;
									_stage = LOOKING_FOR_FILES;
									break;
								}
								if (!handleInjarConfig(injarDir+"config.jar", false))
								{
									// something did not work
									_restartRequired = true;
									_stage = LOOKING_FOR_FILES;
									break;
								}
								queueConfigFiles(outjarDir+"config.jar");
							}
							// Documentation is extracted after the config; a failure returns to
							// idle without resetting _restartRequired.
							if ((new File(injarDir+"docs.jar")).exists())
							{
								if (!handleInjarDocs(injarDir+"docs.jar", false))
								{
									_stage = LOOKING_FOR_FILES;
									break;
								}
							}
							// Restart path: sets the persistent ForceDSPReconfig flag to "true"
							// before shutting the system down, so the value is already stored when
							// shutdown begins.
							if (_restartRequired)
							{
								getPersistentConfig().setValue("ForceDSPReconfig", "true");
								UserMsg.info(getName()+": Validation completed - Update restart requested");
								owner.setReadyForShutdown();
								SMARTSModuleFactory.shutdown();
								return;
							}
							// Reconfig path: the modules reconfigure in place, and the worker
							// re-arms its countdown and restart default.
							UserMsg.info(getName()+": Validation completed - Reconfig requested");
							SMARTSModuleFactory.reconfigAll();
							_pollValue = _pollCounter;
							_restartRequired = true;
							_stage = LOOKING_FOR_FILES;
							break;
						// Rebuilds injar/config.jar from the current module descriptions and
						// layout; on success the next pass, about five seconds later, installs it
						// through READY_TO_GO.
						case REJARRING:
							new File(injarDir+"config.jar").delete();
							// short pause before rebuilding the configuration
							Misc.sleep(2000L);
							if (!handleNewConfig(injarDir+"config.jar"))
							{
								// could not rebuild the configuration, so go for a restart
								_restartRequired = true;
								_stage = LOOKING_FOR_FILES;
								break;
							}
							_stage = READY_TO_GO;
							break;
						default:
							break;
					}
				}
				// One pass every _scanGranularity ms, whatever the stage or enabled state.
				Misc.sleep(_scanGranularity);
			}
		}

		/**
		 * Copies the installed config jar into save under a GMT timestamped name, appends that
		 * name to the queue, and deletes the oldest snapshots until at most MAX_CONFIG_SAVES
		 * remain. For example, the sixth save removes the first entry and its file. On a copy
		 * failure it returns false without touching the queue.
		 */
		private boolean queueConfigFiles(String configJar)
		{
			String saveDir = System.getProperty("user.dir")+File.separatorChar+"save"+File.separatorChar;
			File f = new File("save");
			if (!f.isDirectory()) f.mkdirs();
			GMTCalendar now = new GMTCalendar(System.currentTimeMillis());
			String configSave = "config_"+now.toFileName()+".jar";
			String conSave = saveDir+configSave;
			try
			{
				FileUtil.copy(configJar, conSave);
			}
			catch (IOException ioe)
			{
				return false;
			}
			owner._configSaveQueue.put(configSave);
			// Trims from the front, because entries are appended in time order.
			while (owner._configSaveQueue.size() > MAX_CONFIG_SAVES)
			{
				String oldSave = owner._configSaveQueue.remove(0);
				String oldPath = saveDir+oldSave;
				File old = new File(oldPath);
				old.delete();
			}
			// Needed because the queue uses deferred writes.
			owner._configSaveQueue.write();
			return true;
		}

		/**
		 * Merges custmodules.cfg into mergedcustmodules.cfg, one block per "Type=" line. Blocks
		 * already in the merged file survive only if the custom file has no block with the same
		 * type (compared without case), and they are written first, followed by all custom blocks.
		 * Deleting the custom file afterwards makes the merge run once; after an IO error it is
		 * left in place to try again at the next start.
		 */
		private void mergeCustomerModules()
		{
			String custModules = System.getProperty("user.dir")+File.separatorChar+"custmodules.cfg";
			String mergedModules = System.getProperty("user.dir")+File.separatorChar+"mergedcustmodules.cfg";

			File f = new File(custModules);
			if (!f.exists())
				return;

			Vector oldV = new Vector();
			Vector newV = new Vector();
			ModulesBlock oldM;
			ModulesBlock newM;
			BufferedReader in;
			String line;
			try
			{
				in = new BufferedReader(new FileReader(custModules));
				oldM = null;
				while ((line = in.readLine())!=null)
				{
					// Lines of two characters or fewer are dropped, which includes the blank
					// separator lines this method writes.
					if (line.length() > 2)
					{
						// A block starts at its "Type=" line and keeps that line; any lines before
						// the first one are ignored.
						if (line.startsWith("Type="))
						{
							oldM = new ModulesBlock();
							oldV.add(oldM);
							oldM.type(line.substring(5));
						}
						if (oldM != null)
						{
							oldM.line(line);
						}
					}
				}
				in.close();
				in = null;

				if ((new File(mergedModules)).exists())
				{
					// we have some potential new modules
					newM = null;
					int i;

					in = new BufferedReader(new FileReader(mergedModules));
					while ((line = in.readLine())!=null)
					{
						if (line.length() > 2)
						{
							if (line.startsWith("Type="))
							{
								boolean found = false;
								for (i=0; i<oldV.size(); i++)
								{
									oldM = (ModulesBlock)oldV.get(i);
									// A matching type means the custom file replaces this block,
									// so newM is cleared and the block's remaining lines are
									// skipped.
									if (oldM.type().equalsIgnoreCase(line.substring(5)))
									{
										found=true;
										newM = null;
										break;
									}
								}
								if (!found)
								{
									newM = new ModulesBlock();
									newV.add(newM);
									newM.type(line.substring(5));
								}
							}
							if (newM != null)
							{
								newM.line(line);
							}
						}
					}
					in.close();
					in = null;
				}

				// Rewrites the merged file from scratch, with two blank lines after each block.
				BufferedWriter out = new BufferedWriter(new FileWriter(mergedModules));
				int i, j;
				for (i=0; i<newV.size(); i++)
				{
					newM = (ModulesBlock)newV.get(i);
					for (j=0; j<newM.size(); j++)
					{
						out.write(newM.line(j));
						out.newLine();
					}
					out.newLine();
					out.newLine();
				}
				for (i=0; i<oldV.size(); i++)
				{
					oldM = (ModulesBlock)oldV.get(i);
					for (j=0; j<oldM.size(); j++)
					{
						out.write(oldM.line(j));
						out.newLine();
					}
					out.newLine();
					out.newLine();
				}
				out.close();
				out = null;

				UserMsg.info(getName()+": Custom module information merged");
				f = new File(custModules);
				f.delete();
			}
			catch (IOException ioe)
			{
				return;
			}
		}

		/**
		 * One module entry: its type text and every raw line, the "Type=" line included.
		 */
		private class ModulesBlock
		{
			String type;
			Vector v = new Vector();
			void type(String t) {type = t;}
			String type() {return type;}
			void line(String l) {v.add(l);}
			String line(int i){return (String)v.get(i);}
			int size() {return v.size();}
		}

		/**
		 * Merges custcanned.cfg into mergedcustcanned.cfg using two kinds of entry: single
		 * ".category=" lines and ".cannedlayout=" blocks. Entries in the merged file whose name
		 * (compared without case) appears in the custom file are dropped. The output lists the
		 * surviving merged categories, then the custom categories, two blank lines, then the
		 * surviving merged layouts, then the custom layouts. Once a layout block has started,
		 * every later line longer than two characters is added to that block.
		 */
		private void mergeCustomerCanned()
		{
			String customFile = System.getProperty("user.dir")+File.separatorChar+"custcanned.cfg";
			String mergedFile = System.getProperty("user.dir")+File.separatorChar+"mergedcustcanned.cfg";

			File f = new File(customFile);
			if (!f.exists())
				return;

			Vector custCat = new Vector();
			Vector custCanned = new Vector();
			Vector mergedCat = new Vector();
			Vector mergedCanned = new Vector();
			CatBlock cb;
			CannedBlock current;
			CannedBlock cannedBlock;
			BufferedReader in;
			String line;
			try
			{
				in = new BufferedReader(new FileReader(customFile));
				cb = null;
				current = null;
				while ((line = in.readLine())!=null)
				{
					// Short lines, including blank separators, are ignored.
					if (line.length() > 2)
					{
						if (line.startsWith(".category="))
						{
							cb = new CatBlock();
							custCat.add(cb);
							cb.type(line.substring(10));
						}
						if (line.startsWith(".cannedlayout="))
						{
							current = new CannedBlock();
							custCanned.add(current);
							current.type(line.substring(14));
						}
						if (current != null)
						{
							current.line(line);
						}
					}
				}
				in.close();
				in = null;
				cb = null;
				current = null;

				if ((new File(mergedFile)).exists())
				{
					// we have some potential new canned layouts
					int i;
					cannedBlock = null;

					in = new BufferedReader(new FileReader(mergedFile));
					while ((line = in.readLine())!=null)
					{
						if (line.length() > 2)
						{
							if (line.startsWith(".category="))
							{
								boolean found = false;
								for (i=0; i<custCat.size(); i++)
								{
									cb = (CatBlock)custCat.get(i);
									// A category with the same name in the custom file replaces
									// this one, so it is not kept.
									if (cb.type().equalsIgnoreCase(line.substring(10)))
									{
										found=true;
										cb = null;
										break;
									}
								}
								if (!found)
								{
									cb = new CatBlock();
									mergedCat.add(cb);
									cb.type(line.substring(10));
								}
							}
							if (line.startsWith(".cannedlayout="))
							{
								boolean found = false;
								for (i=0; i<custCanned.size(); i++)
								{
									cannedBlock = (CannedBlock)custCanned.get(i);
									// A matching layout name clears cannedBlock, so the lines of
									// the replaced layout are skipped until the next
									// ".cannedlayout=".
									if (cannedBlock.type().equalsIgnoreCase(line.substring(14)))
									{
										found=true;
										cannedBlock = null;
										break;
									}
								}
								if (!found)
								{
									cannedBlock = new CannedBlock();
									mergedCanned.add(cannedBlock);
									cannedBlock.type(line.substring(14));
								}
							}
							if (cannedBlock != null)
							{
								cannedBlock.line(line);
							}
						}
					}
					in.close();
					in = null;
					cb = null;
					cannedBlock = null;
				}

				// Categories are written back as bare ".category=" lines, since CatBlock keeps
				// only the name.
				BufferedWriter out = new BufferedWriter(new FileWriter(mergedFile));
				int i, j;

				for (i=0; i<mergedCat.size(); i++)
				{
					cb = (CatBlock)mergedCat.get(i);
					out.write(".category="+cb.type());
					out.newLine();
				}
				for (i=0; i<custCat.size(); i++)
				{
					cb = (CatBlock)custCat.get(i);
					out.write(".category="+cb.type());
					out.newLine();
				}
				out.newLine();
				out.newLine();
				for (i=0; i<mergedCanned.size(); i++)
				{
					cannedBlock = (CannedBlock)mergedCanned.get(i);
					for (j=0; j<cannedBlock.size(); j++)
					{
						out.write(cannedBlock.line(j));
						out.newLine();
					}
					out.newLine();
					out.newLine();
				}
				for (i=0; i<custCanned.size(); i++)
				{
					cannedBlock = (CannedBlock)custCanned.get(i);
					for (j=0; j<cannedBlock.size(); j++)
					{
						out.write(cannedBlock.line(j));
						out.newLine();
					}
					out.newLine();
					out.newLine();
				}
				out.close();
				out = null;

				UserMsg.info(getName()+": Custom canned layout information merged");
				f = new File(customFile);
				f.delete();
			}
			catch (IOException ioe)
			{
				return;
			}
		}

		/**
		 * One category name; categories carry no other lines.
		 */
		private class CatBlock
		{
			String type;
			void type(String t) {type = t;}
			String type() {return type;}
		}

		/**
		 * One canned layout: its name and all raw lines, the ".cannedlayout=" line included.
		 */
		private class CannedBlock
		{
			String type;
			Vector v = new Vector();
			void type(String t) {type = t;}
			String type() {return type;}
			void line(String l) {v.add(l);}
			String line(int i){return (String)v.get(i);}
			int size() {return v.size();}
		}


		/**
		 * Publishes a config jar to outjar/config.jar. On a copy failure it deletes any partial
		 * copy, logs, and itself starts a system shutdown before returning false, so callers only
		 * need to stop.
		 */
		private boolean copyConfigToOutJar(String configJar)
		{
			String outConfigJar = System.getProperty("user.dir")+File.separatorChar+"outjar"+File.separatorChar
									+"config.jar";
			try
			{
				FileUtil.copy(configJar, outConfigJar);
			}
			catch (IOException ioe)
			{
				(new File(outConfigJar)).delete();
				UserMsg.error(getName()+": config.jar missing. Restarting to get defaults.");
				owner.setReadyForShutdown();
				SMARTSModuleFactory.shutdown();
				return false;
			}

			return true;
		}

		/**
		 * Copies the jar to config/config.jar, then extracts it into the config directory with
		 * SMARTSCfgSupport.readArchive. With validate set, extraction runs only if the entry names
		 * pass validate. The source jar is deleted on every path.
		 */
		private boolean handleInjarConfig(String configJar, boolean validate)
		{
			boolean ok = true;
			String configDir = System.getProperty("user.dir")+File.separatorChar+"config"+File.separatorChar;
			try
			{
				FileUtil.copy(configJar, configDir+"config.jar");
				if (validate)
				{
					if (validate(configJar))
					{
						ok = new SMARTSCfgSupport().readArchive(configJar, configDir, 'F');
					}
					else
					{
						UserMsg.warning(getName()+": Deleting non-validated configuration.");
					}
				}
				else
				{
					ok = new SMARTSCfgSupport().readArchive(configJar, configDir, 'F');
				}
			}
			catch (IOException ioe)
			{
				UserMsg.error(getName()+": Could not copy config.jar.");
				ok = false;
			}
			(new File(configJar)).delete();
			return ok;
		}

		/**
		 * Unpacks a docs jar into the docs directory, reading entries in order. ".pdf" entries are
		 * written as files, and an "append.cfg" entry is merged into docs/docserver.cfg. The first
		 * entry of any other kind ends the walk. IO errors end extraction quietly, and the jar is
		 * deleted in all cases.
		 */
		private boolean handleInjarDocs(String docsJarName, boolean validate)
		{
			boolean ok = true;
			if (validate)
			{
				if (!validate(docsJarName))
				{
					UserMsg.warning(getName()+": Deleting non-validated documentation.");
				}
			}
			int b;
			JarInputStream j = null;
			OutputStream out = null;
			File f;

			BufferedWriter appendF = null;
			try
			{
				f = new File("docs");
				if (!f.isDirectory())
					f.mkdirs();

				// 16 KB copy buffer for the PDF entries.
				byte buff[] = new byte[1024*16];
				j = new JarInputStream(new FileInputStream(docsJarName));
				ZipEntry e = null;
				while ((e=j.getNextEntry())!=null)
				{
					if (e.getName().endsWith(".pdf"))
					{
						// The entry name becomes the path under docs; the VALIDATING stage rejects
						// names with a leading separator, "..", or "~" before this runs.
						out = new BufferedOutputStream(new FileOutputStream("docs"+File.separator+e.getName()));
						b=0;
						// JarInputStream.read returns -1 at the end of the current entry, which
						// ends the copy.
						while ((b=j.read(buff, 0, buff.length)) >= 0)
						{
							out.write(buff, 0, b);
						}
						j.closeEntry();
						out.close();
						out = null;
					}
					else if (e.getName().equalsIgnoreCase("append.cfg"))
					{
						// Closes any earlier writer so that each append.cfg entry starts a fresh
						// temp file.
						if (appendF != null)
						{
							appendF.close();
							appendF = null;
						}
						String kmiTempDir = FileUtil.getKMITempDir();
						f = new File(kmiTempDir+File.separator+"append.cfg");
						f.delete();
						appendF = new BufferedWriter(new FileWriter(kmiTempDir+File.separator+"append.cfg"));
						while ((b=j.read())>=0)
						{
							appendF.write(b);
						}
						if (appendF != null)
						{
							appendF.close();
							appendF = null;
						}

						// Read failures are ignored, so the merge still writes whatever entries
						// were loaded.
						ConfigFile docserver = new ConfigFile("docs"+File.separator+"docserver.cfg");
						try { docserver.read(); } catch (IOException ioe_ignore) {}
		
						ConfigFile add = new ConfigFile(kmiTempDir+File.separator+"append.cfg");
						try { add.read(); } catch (IOException np) {}
		
						String tag, dir;
						Enumeration enumn;
						StringTokenizer token;
						enumn =  add.getTags();
						while(enumn.hasMoreElements())
						{
							// Tags containing '/', '\\', '.' or '~' are skipped.
							tag = (String) enumn.nextElement();
							// verify that tag is a safe name
							if (tag.indexOf("/")>=0 || tag.indexOf("\\")>=0 || tag.indexOf(".")>=0 || tag.indexOf("~")>=0)
								continue;
							dir = add.getValue(tag);
							// verify that dir is a safe docserver.cfg entry
							if (dir==null || (token=new StringTokenizer(dir, "|")).countTokens()!=2)
								continue;
							// Accepted entries overwrite existing docserver.cfg values with the
							// same tag.
							docserver.setValue(tag, dir);
						}
						// Written once for each append.cfg entry found.
						docserver.write();
					}
					else
					{
						// stop at the first entry that is neither a PDF nor append.cfg
						break;
					}
				}
				if (appendF != null)
				{
					appendF.close();
					appendF = null;
				}
			}
			catch (IOException ioe) {}
			finally
			{
				if (j!=null)
				{
					try { j.close(); } catch (IOException ignore) {}
				}
				if (out!=null)
				{
					try { out.close(); } catch (IOException ignore) {}
				}
			}
			(new File(docsJarName)).delete();
			return ok;
		}

		/**
		 * Builds a configuration archive at configJar from the module descriptions and layout
		 * through SMARTSConfigNonGUI. Each step must succeed before the next runs, and any failure
		 * is logged and returns false.
		 */
		private boolean handleNewConfig(String configJar)
		{
			String configDir = System.getProperty("user.dir")+File.separatorChar+"config"+File.separatorChar;
			SMARTSConfigNonGUI config = new SMARTSConfigNonGUI(false);

			boolean ok;
			if (config.readModuleDescr(""))
			{
				if (config.readLayout())
				{
					ok = config.writeArchive(configDir, configJar);
				}
				else
					ok = false;
			}
			else
				ok = false;
			
			if (!ok)
			{
				// something did not work
				UserMsg.error(getName()+": Could not create config.jar.");
			}

			return ok;
		}
		
		/**
		 * Accepts a jar only if every entry name passes the checks: no leading '/' or '\\', no
		 * "..", no "~". Each entry's data is read in full, so a read error anywhere in the archive
		 * raises an IOException and fails validation. A jar with no entries passes.
		 */
		private boolean validate(String jarName)
		{
			int l, b;
			JarInputStream j = null;

			byte buff[] = new byte[512];
			try
			{
				j = new JarInputStream(new BufferedInputStream(new FileInputStream(jarName)));
				ZipEntry e = null;
				while ((e=j.getNextEntry())!=null)
				{
					l=0;
					if (e.getName().startsWith("/") || e.getName().startsWith("\\")
							|| e.getName().indexOf("..")>=0 || e.getName().indexOf("~")>=0)
					{
						// possible security breach, we just don't allow it
						UserMsg.error(getName()+": Potential security problem with update file: "+e.getName());
						return false;
					}
					while ((b=j.read(buff))==buff.length)
						l+=b;
					l+=b;
				}
				return true;
			}
			catch (IOException ioe)
			{
				return false;
			}
			finally
			{
				if (j != null)
				{
					try { j.close(); } catch (IOException ignore) {}
				}
			}
		}

		/**
		 * Runs one FTP session. It logs in, lists the directory (falling back to the fixed-format
		 * parser when the list is empty), and picks the remote files whose timestamp text differs
		 * from the value stored in persistent config. It downloads those files, writes the stat
		 * file and uploads it. It returns false when the connection is refused, on an IO error, or
		 * when a command fails before the status upload starts; run() uses that result to decide
		 * whether to record the scan time.
		 */
		protected boolean doIntegrityAndUpdateTest()
		{
			boolean noErr = true;
			boolean connected = false;
			boolean loggedIn = false;
			boolean wroteOutputCmd = false;
			boolean rebootNeeded = false;  // this is status for Linux/Tsa OS updates
			String injarDir = System.getProperty("user.dir")+File.separatorChar+"injar"+File.separatorChar;
			String configDir = System.getProperty("user.dir")+File.separatorChar+"config"+File.separatorChar;

			if (owner._hostName!=null)
			{
				FTPClient ftp = null;

				String itsUpd = null;
				String linuxUpdateFile = null;
				String linuxUpdateTimeStamp = null;
				String updateTimeStamp = null;
				String linuxTransFile = null;
				String linuxTransTimeStamp = null;
				String transTimeStamp = null;
				String itsCfg = null;
				String configTimeStamp = null;
				String itsDocs = null;
				String docsTimeStamp = null;
				String unknown = "N/A";

				try
				{
					try
					{
						ftp = new FTPClient();
						FileOutputStream out = null;
						String f, tmpLinuxUpdate;
						FTPFile[] files;
						ftp.connect(owner._hostName);
						// Only a positive connect reply counts as connected; otherwise the scan
						// fails without cleanup.
						if (FTPReply.isPositiveCompletion(ftp.getReplyCode()))
						{
							connected = true;
							// verifyFTPCmd throws on a false result, and the catch below turns
							// that into a logged failure.
							verifyFTPCmd(ftp.login(owner._userName, owner._password), "login");
							loggedIn = true;
							if (owner._passiveMode)
								ftp.enterLocalPassiveMode();
							else
								ftp.enterLocalActiveMode();
							if (owner._baseDir != null)
								verifyFTPCmd(ftp.changeWorkingDirectory(owner._baseDir), "cwd "+owner._baseDir);
							files = ftp.listFiles();
							owner._isIIS = false;
							// An empty or null standard listing is retried with the fixed-format
							// parser, which also fills _iisDateTime for getTimeString.
							if (files==null || files.length==0)
							{
								files = ftp.listFiles(owner.new IISFTPFileListParser());
								owner._isIIS = true;
							}

							int i;
							// OS patch files are looked for only on Rock or TSA units. The tag
							// defaults to "RockFS", becomes "Rock1EABI" unless the VM name
							// property equals "J9", and is "TSASMA" on a FireFly unit.
							if (files != null && SMARTSUtil.iAmARockOrTSA())
							{
								String tag = "RockFS";
								if (!System.getProperty("java.vm.name").equalsIgnoreCase("J9"))
									tag = "Rock1EABI";
								if (SMARTSUtil.iAmAFireFly())
									tag = "TSASMA";

								int count = 0;
								String fName = null;
								for (i=0; i<files.length; i++)
								{
									fName = files[i].getName();
									// indexOf > 0 needs at least one character before the tag:
									// "x-Trans-RockFS.tgz" matches but "Trans-RockFS.tgz" does
									// not. isPlainFileName keeps the name usable as a local file
									// name.
									if (fName.indexOf("Trans-"+tag) > 0 && isPlainFileName(fName))
									{
										linuxTransFile = fName;
										linuxTransTimeStamp = getTimeString(files[i], i);
										count++;
									}
								}
								// More than one match is ambiguous, so none is taken.
								if (count>1)
								{
									UserMsg.error(getName()+": There are multiple Linux transition files");
									linuxTransFile = null;
								}
								// Text equal to the stored LinuxTransTimeStamp means this file was
								// already fetched, so it is dropped.
								if (linuxTransFile!=null)
								{
									if (!linuxTransTimeStamp.equalsIgnoreCase(
											getPersistentConfig().getValue(getName()+".LinuxTransTimeStamp", unknown)))
									{
										// it looks new to me
										// (want to keep linuxTransFile that is found)
									}
									else
									{
										linuxTransFile = null;
									}
								}
							
								// An OS update is looked for only when no new transition file was
								// found.
								if (linuxTransFile==null)
								{
									count = 0;
									for (i=0; i<files.length; i++)
									{
										fName = files[i].getName();
										if (fName.indexOf("Update-"+tag) > 0 && isPlainFileName(fName))
										{
											linuxUpdateFile = fName;
											linuxUpdateTimeStamp = getTimeString(files[i], i);
											count++;
										}
									}
									if (count>1)
									{
										UserMsg.error(getName()+": There are multiple Linux update files");
										linuxUpdateFile = null;
									}
									if (linuxUpdateFile!=null)
									{
										if (!linuxUpdateTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".LinuxOSTimeStamp", unknown)))
										{
											// it looks new to me
											// (want to keep linuxUpdateFile that is found)
										}
										else
										{
											linuxUpdateFile = null;
										}
									}
								}
							}
							// Firmware is checked in two passes, the all-units file and then the
							// station file, and both share the FirmwareTimeStamp key. The station
							// file wins when present: if firmware_allunits.jar is new but
							// firmware_<id>.jar exists with an unchanged stamp, itsUpd ends up
							// null.
							if (files != null && files.length > 0)
							{
								String target = "firmware_allunits.jar";
								for (int i2=0; i2<files.length; i2++)
								{
									if (owner.isDebugMask(2))
										UserMsg.debug(getName()+": Saw "+files[i2].getName()+", "+getTimeString(files[i2], i2));
									if (files[i2].getName().equalsIgnoreCase(target))
									{
										updateTimeStamp = getTimeString(files[i2], i2);
										if (!updateTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", unknown)))
										{
											itsUpd = target;
										}
									}
								}
								target = "firmware_"+owner._smartsId+".jar";
								for (int i2=0; i2<files.length; i2++)
								{
									if (files[i2].getName().equalsIgnoreCase(target))
									{
										updateTimeStamp = getTimeString(files[i2], i2);
										if (!updateTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", unknown)))
										{
											itsUpd = target;
										}
										else
										{
											itsUpd = null;
										}
									}
								}

								// Configuration exists only per station.
								target = "config_"+owner._smartsId+".jar";
								for (int i2=0; i2<files.length; i2++)
								{
									if (files[i2].getName().equalsIgnoreCase(target))
									{
										configTimeStamp = getTimeString(files[i2], i2);
										if (!configTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".ConfigTimeStamp", unknown)))
										{
											itsCfg = target;
										}
									}
								}

								// Docs follow the same all-units then per-station override as
								// firmware.
								target = "docs_allunits.jar";
								for (int i2=0; i2<files.length; i2++)
								{
									if (files[i2].getName().equalsIgnoreCase(target))
									{
										docsTimeStamp = getTimeString(files[i2], i2);
										if (!docsTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".DocsTimeStamp", unknown)))
										{
											itsDocs = target;
										}
									}
								}
								target = "docs_"+owner._smartsId+".jar";
								for (int i2=0; i2<files.length; i2++)
								{
									if (files[i2].getName().equalsIgnoreCase(target))
									{
										docsTimeStamp = getTimeString(files[i2], i2);
										if (!docsTimeStamp.equalsIgnoreCase(
												getPersistentConfig().getValue(getName()+".DocsTimeStamp", unknown)))
										{
											itsDocs = target;
										}
										else
										{
											itsDocs = null;
										}
									}
								}
							}
							else
							{
								if (owner.isDebugMask(2))
									UserMsg.debug(getName()+": No files found");
							}

							// Binary mode for all downloads; the text status upload switches to
							// ASCII later.
							verifyFTPCmd(ftp.setFileType(FTPClient.BINARY_FILE_TYPE), "bin");
							if (linuxTransFile!=null)
							{
								transTimeStamp = linuxTransTimeStamp;
								f = linuxTransFile;
								// OS patches go straight into the pending updates directory rather
								// than injar.
								tmpLinuxUpdate = new String("/opt/kmi/updates/pending/"+linuxTransFile);
								out = new FileOutputStream(tmpLinuxUpdate);
								if (retrieveTo(ftp, f, out, tmpLinuxUpdate))
								{
									if (out!=null)
									{
										out.close();
										out=null;
										// we got one, so we will need to reboot
										(new File("/opt/kmi/updates/update.failure")).delete();
										String[] files2;
										files2 = (new File("/opt/kmi/updates/pending")).list();
										boolean changePermsWorked = false;
										// Every file in the pending directory is made executable;
										// one chmod that does not throw is enough to count as
										// success.
										for (i=0; i<files2.length; i++)
										{
											try
											{
												SystemCall.run("chmod 755 /opt/kmi/updates/pending/"+files2[i], false);
												changePermsWorked = true;
											}
											catch (Exception e) {}
										}
										// With no successful chmod, this round's other downloads
										// are dropped and no timestamp is stored, so the same file
										// is fetched again at the next scan.
										if (!changePermsWorked)
										{
											if (owner.isDebugMask(1))
												UserMsg.debug(getName()+": No transition patch exists to be installed");
											linuxUpdateFile = null;
											itsUpd = null;
											itsCfg = null;
											itsDocs = null;
										}
										else
										{
											// Stores the stamp and cancels every other download
											// this round, because the unit will reboot after the
											// session.
											getPersistentConfig().setValue(
												getName()+".LinuxTransTimeStamp", transTimeStamp);
											if (owner.isDebugMask(1))
												UserMsg.debug(getName()+": Got "+f);
											linuxTransFile = null;
											linuxUpdateFile = null;
											itsUpd = null;
											itsCfg = null;
											itsDocs = null;
											rebootNeeded = true;
										}
									}
								}
								else
								{
									// A refused retrieval leaves a partial local file, which is
									// removed.
									if (out!=null)
									{
										out.close();
										out=null;
										(new File(tmpLinuxUpdate)).delete();
									}
								}
							}
							if (linuxUpdateFile!=null)
							{
								f = linuxUpdateFile;
								tmpLinuxUpdate = new String("/opt/kmi/updates/pending/"+linuxUpdateFile);
								out = new FileOutputStream(tmpLinuxUpdate);
								if (retrieveTo(ftp, f, out, tmpLinuxUpdate))
								{
									if (out!=null)
									{
										out.close();
										out=null;
										// we got one, so we will need to reboot
										(new File("/opt/kmi/updates/update.failure")).delete();
										String[] files2;
										files2 = (new File("/opt/kmi/updates/pending")).list();
										boolean changePermsWorked = false;
										for (i=0; i<files2.length; i++)
										{
											try
											{
												SystemCall.run("chmod 755 /opt/kmi/updates/pending/"+files2[i], false);
												changePermsWorked = true;
											}
											catch (Exception e) {}
										}
										if (!changePermsWorked)
										{
											if (owner.isDebugMask(1))
												UserMsg.debug(getName()+": No OS patch exists to be installed");
											itsUpd = null;
											itsCfg = null;
											itsDocs = null;
										}
										else
										{
											getPersistentConfig().setValue(
												getName()+".LinuxOSTimeStamp", linuxUpdateTimeStamp);
											if (owner.isDebugMask(1))
												UserMsg.debug(getName()+": Got "+f);
											linuxUpdateFile = null;
											itsUpd = null;
											itsCfg = null;
											itsDocs = null;
											rebootNeeded = true;
										}
									}
								}
								else
								{
									if (out!=null)
									{
										out.close();
										out=null;
										(new File(tmpLinuxUpdate)).delete();
									}
								}
							}
							// Firmware goes to injar/ftpupdate.jar. immediateValidation(true) runs
							// on this same thread, so the worker moves to VALIDATING as soon as
							// this scan returns and skips the stability wait. The stamp is stored
							// at download time, before install.
							if (itsUpd != null)
							{
								f = itsUpd;
								// Retrieve it to services "inbox" (make it update.jar)
								out = new FileOutputStream(injarDir+"ftpupdate.jar");
								if (retrieveTo(ftp, f, out, injarDir+"ftpupdate.jar"))
								{
									if (out!=null)
									{
										out.close();
										out=null;
										immediateValidation(true);
										getPersistentConfig().setValue(
											getName()+".FirmwareTimeStamp", updateTimeStamp);
										if (owner.isDebugMask(1))
											UserMsg.debug(getName()+": Got "+f);
									}
								}
								else
								{
									if (out!=null)
									{
										out.close();
										out=null;
										(new File(injarDir+"ftpupdate.jar")).delete();
									}
								}
							}
							if (itsCfg != null)
							{
								f = itsCfg;
								// Retrieve it to services "inbox" (make it config.jar)
								out = new FileOutputStream(injarDir+"ftpconfig.jar");
								if (retrieveTo(ftp, f, out, injarDir+"ftpconfig.jar"))
								{
									if (out!=null)
									{
										out.close();
										out=null;
										immediateValidation(true);
										getPersistentConfig().setValue(
											getName()+".ConfigTimeStamp", configTimeStamp);
										if (owner.isDebugMask(1))
											UserMsg.debug(getName()+": Got "+f);
									}
								}
								else
								{
									if (out!=null)
									{
										out.close();
										out=null;
										(new File(injarDir+"ftpconfig.jar")).delete();
									}
								}
							}
							if (itsDocs != null)
							{
								f = itsDocs;
								// Retrieve it to services "inbox" (make it docs.jar)
								out = new FileOutputStream(injarDir+"ftpdocs.jar");
								if (retrieveTo(ftp, f, out, injarDir+"ftpdocs.jar"))
								{
									if (out!=null)
									{
										out.close();
										out=null;
										immediateValidation(true);
										getPersistentConfig().setValue(
											getName()+".DocsTimeStamp", docsTimeStamp);
										if (owner.isDebugMask(1))
											UserMsg.debug(getName()+": Got "+f);
									}
								}
								else
								{
									if (out!=null)
									{
										out.close();
										out=null;
										(new File(injarDir+"ftpdocs.jar")).delete();
									}
								}
							}

							// The status report is written to the working directory as
							// stat_<id>.txt and then uploaded under the same name.
							BufferedWriter statF;
							f = "stat_"+owner._smartsId+".txt";
							// Set before the file is written, so from here on a failed command,
							// the upload included, no longer makes the scan count as failed.
							wroteOutputCmd = true;
							if (owner.isDebugMask(1))
								UserMsg.debug(getName()+": Creating FTP status file");
							statF = new BufferedWriter(new FileWriter(f));
							statF.write("Station: "+owner._smartsId);
							statF.newLine();
							statF.write("Events count: "+ getPersistentConfig().getValue("EventCount", "0"));
							statF.newLine();
							statF.write("Last trigger data time: "+ RuntimeParams.getParams().getValue("LastTriggerTime", unknown));
							statF.newLine();
							statF.write("Last checkin: "+ new Date().toString());
							statF.newLine();
							statF.write("System started on: "+ new Date(RuntimeParams.getSystemStartTime()).toString());
							statF.newLine();
							statF.write("Restart count: "+ getPersistentConfig().getInt("NStartups", 1));
							statF.newLine();
							statF.write("Software version: "+SMARTSVersion.getSWVersionStr());
							statF.newLine();
							String hwVer = SMARTSVersion.getHWVersionStr();
							// The hardware line is included only when a version other than "N/A"
							// is known.
							if (!hwVer.equals(unknown))
							{
								statF.write("Hardware version: "+hwVer);
								statF.newLine();
							}
							if (SMARTSUtil.iAmARockOrTSA())
							{
								statF.write("Last FTP Linux Update fetch: "+ getPersistentConfig().getValue(getName()+".LinuxOSTimeStamp", unknown));
								statF.newLine();
							}
							statF.write("Last FTP firmware fetch: "+ getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", unknown));
							statF.newLine();
							statF.write("Last FTP config fetch: "+ getPersistentConfig().getValue(getName()+".ConfigTimeStamp", unknown));
							statF.newLine();
							statF.write("Last FTP docs fetch: "+ getPersistentConfig().getValue(getName()+".DocsTimeStamp", unknown));
							statF.newLine();
							statF.close();
							statF=null;
							verifyFTPCmd(ftp.setFileType(FTPClient.ASCII_FILE_TYPE), "ascii");
							// The stream is closed in finally whether or not the upload succeeds.
							FileInputStream statIn = new FileInputStream(f);
							try
							{
								verifyFTPCmd(ftp.storeFile(f, statIn), "put "+f);
							}
							finally
							{
								statIn.close();
							}
							if (owner.isDebugMask(1))
								UserMsg.debug(getName()+": Sent "+f);

							verifyFTPCmd(ftp.logout(), "quit");
							ftp.disconnect();
							// Cleared so that the cleanup block below does not log out a second
							// time.
							connected = false;
						}
						else
						{
							noErr = false;
						}
					}
					catch (FTPCommandException e)
					{
						// Upload failures are logged only at debug level; any other command
						// failure is logged as an error.
						if (!e.getMessage().startsWith("put "))
							UserMsg.error(getName()+": FTP command failed: "+e.getMessage());
						else if (owner.isDebugMask(1))
							UserMsg.debug(getName()+": FTP command failed: "+e.getMessage());
						if (!wroteOutputCmd) noErr = false;
					}
				}
				catch (IOException ioe)
				{
					UserMsg.error(getName()+": IO Error: "+ioe.getMessage());
					noErr = false;
				}
				// Cleanup after an exception: logs out if login succeeded, then always tries to
				// disconnect.
				if (connected)
				{
					try
					{
						if (loggedIn)
							verifyFTPCmd(ftp.logout(), "quit");
					}
					catch (FTPCommandException e)
					{
						UserMsg.error(getName()+": FTP command failed: "+e.getMessage());
					}
					catch (IOException ignore) {}
					try
					{
						ftp.disconnect();
					}
					catch (IOException ignore) {}
				}
			}
			// The reboot is issued only after the FTP session has ended.
			if (rebootNeeded)
			{
				try
				{
					SystemCall.run("reboot", false);
					UserMsg.debug(getName()+": The system will now reboot");
				}
				catch (Exception e)
				{
					UserMsg.error(getName()+": Unable to send command to reboot the OS");
				}
			}

			return noErr;
		}

		/**
		 * Accepts a bare name only. "a.tgz" passes, while "", ".", "..", "dir/a.tgz",
		 * "dir\\a.tgz", and any name that File.getName would shorten are rejected.
		 */
		private boolean isPlainFileName(String name)
		{
			return name != null && name.length() > 0
					&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
					&& !name.equals(".") && !name.equals("..")
					&& name.equals(new File(name).getName());
		}

		/**
		 * On an IOException it closes the stream, deletes the partial local file, and rethrows. A
		 * false result from the server leaves cleanup to the caller.
		 */
		private boolean retrieveTo(FTPClient ftp, String remote, OutputStream out, String local)
			throws IOException
		{
			try
			{
				return ftp.retrieveFile(remote, out);
			}
			catch (IOException ioe)
			{
				try { out.close(); } catch (IOException ignore) {}
				(new File(local)).delete();
				throw ioe;
			}
		}

		/**
		 * The exception message is the command text, which the handler in doIntegrityAndUpdateTest
		 * checks for a "put " prefix.
		 */
		private void verifyFTPCmd(boolean ok, String cmd)
			throws FTPCommandException
		{
			if (!ok) throw new FTPCommandException(cmd);
		}

		/**
		 * Called from onBroadcast and from this worker's own downloads. The stage is written
		 * before the flag, so the loop may briefly see VALIDATING with the old flag value.
		 */
		public void immediateValidation(boolean reboot)
		{
			_stage = VALIDATING;
			_restartRequired = reboot;
		}
		/**
		 * Sends the next pass to REJARRING, which rebuilds config.jar and then installs it.
		 */
		public void immediateNewParameters(boolean reboot)
		{
			_stage = REJARRING;
			_restartRequired = reboot;
		}
		/**
		 * Produces the text that is compared with, and stored in, persistent config. With the
		 * fallback parser it is the raw date and time from the listing line at index num;
		 * otherwise it is Date.toString of the server timestamp. num must be the file's position
		 * in the array from the same listing.
		 */
		public String getTimeString(FTPFile f, int num)
		{
			if (owner._isIIS)
			{
				return owner._iisDateTime[num];
			}
			else
			{
				return new Date((f.getTimestamp().getTime()).getTime()).toString();
			}
		}
	}

	/**
	 * Non-static inner class so that parsing can store per-line dates into the module's
	 * _iisDateTime; it is created through owner.new.
	 */
	private class IISFTPFileListParser implements FTPFileListParser
	{
		public IISFTPFileListParser()
		{
		}


		/**
		 * Reads the whole listing and turns each line into an FTPFile. A line with exactly four
		 * tokens gives date, time, size or "<DIR>", and name. Any other line becomes a placeholder
		 * named "noname" with size 0, the current time, and date text "Unknown"; a name containing
		 * spaces produces more tokens and so becomes a placeholder. An empty listing returns null
		 * and leaves _iisDateTime as it was.
		 */
		public FTPFile[] parseFileList(InputStream is)
			throws IOException
		{
			// IIS server returns listfile in fixed format:
			//   10-05-06  10:49AM               358539 filename.ext
			ArrayList lines = new ArrayList();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line=br.readLine())!=null)
				lines.add(line);
			if (lines.size()==0)
				return null;
			FTPFile[] files = new FTPFile[lines.size()];
			// Replaced on every parse so that its indices line up with the returned array.
			_iisDateTime = new String[lines.size()];
			for (int i=0; i<lines.size(); i++)
			{
				line = (String)lines.get(i);
				StringTokenizer s = new StringTokenizer(line);
				files[i] = new FTPFile();
				files[i].setGroup("ftp");
				files[i].setUser("ftp");
				files[i].setName("noname");
				files[i].setSize(0L);
				files[i].setTimestamp(Calendar.getInstance());
				files[i].setType(FTPFile.FILE_TYPE);
				_iisDateTime[i] = "Unknown";
				if (s.countTokens()==4)
				{
					String date = s.nextToken();
					String time = s.nextToken();
					_iisDateTime[i] = date+" "+time;
					String size = s.nextToken();
					if (size.equalsIgnoreCase("<DIR>"))
					{
						files[i].setType(FTPFile.DIRECTORY_TYPE);
					}
					else
					{
						// A "<DIR>" size field marks a directory; otherwise the size text is
						// converted with Misc.atol.
						files[i].setSize(Misc.atol(size));
					}
					String fname = s.nextToken();
					files[i].setName(fname);
				}
			}
			return files;
		}
	}
}
