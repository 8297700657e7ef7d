package kmi.smarts.lib;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Base of the event archivers. Each event of the recorder stream (SysTriggerInfo, data, EOF)
 * is written as one fragment per channel in the KMI temp directory:
 * <tt>&lt;module&gt;_&lt;uniqId&gt;_&lt;nominal start&gt;&lt;prefix&gt;dat</tt> holds the samples
 * (4-byte big-endian ints), and the <tt>&lt;prefix&gt;hdr</tt> beside it, written when the
 * event ends, holds <tt>Key=Value</tt> lines (SPS, Start, NomStart, SMARTS, Samples, Module,
 * Station, Network, Chnum) followed by what writeTriggerInfo() adds. The subclass's
 * FormatterThread then assembles the fragments of one nominal start into the output file.
 * <p>
 * Configuration: <tt>OutputDir</tt> (default /data/events/), <tt>DirLayout</tt> (FLAT, BYDATE
 * or STATION), <tt>Julian</tt> (day of year in BYDATE folders), <tt>SMARTSId</tt> (STATION
 * folder name; else the runtime SMARTSId, else KMI).
 */
public abstract class EvtArchiver extends SMARTSModule
{
  protected FormatterThread _Thread = null;

  protected String _outputDir = null;
  protected String _dirLayout = null;
  protected boolean _julianDay = false;
  private String _smartsId = null;

  /** Open fragments of the current event, by unique channel id. */
  private Hashtable _fragments = new Hashtable();
  private long _eventNomStart = 0;

  /** Extension prefix of the fragments, e.g. ".p" for .pdat/.phdr. */
  protected abstract String GetExtensionPrefix();

  /** Called with the SysTriggerInfo record that opens each event. */
  protected abstract void onSysTriggerInfo(SMARTSData sysTriggerInfo);

  /** Adds trigger lines to each fragment header. */
  protected abstract void writeTriggerInfo(BufferedWriter out) throws IOException;

  protected void onCreate()
  {
    rereadDynamicParameters();
    setReadyForShutdown();
  }

  protected void rereadDynamicParameters()
  {
    _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
    if (!_outputDir.endsWith(File.separator))
      _outputDir += File.separator;
    _dirLayout = getConfig().getValue("DirLayout", "FLAT");
    _julianDay = getConfig().getBoolean("Julian", false);
    _smartsId = getConfig().getValue("SMARTSId", RuntimeParams.getParam(ParamsList.SMARTSID, ""));
    if (_smartsId.length() == 0)
      _smartsId = "KMI";
  }

  /**
   * The output folder for data of the given nominal time: BYDATE adds yyyyMMdd/ (yyyyDDD/ with
   * Julian), STATION adds the SMARTSId. The folder is made if missing.
   */
  protected String modifiedDirectory(String dir, String dirLayout, long nominal)
  {
    String layout = dirLayout.toUpperCase();
    if (layout.equals("BYDATE"))
    {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.setTime(new Date(nominal));
      String s = Misc.itoa(cal.get(Calendar.YEAR), 4);
      if (_julianDay)
        s = s + Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3);
      else
        s = s + Misc.itoa(cal.get(Calendar.MONTH) + 1, 2) + Misc.itoa(cal.get(Calendar.DATE), 2);
      dir = dir + s + File.separator;
    }
    else if (layout.equals("STATION"))
      dir = dir + _smartsId + File.separator;
    new File(dir).mkdirs();
    return dir;
  }

  protected void onArrival(String source, SMARTSData sd)
  {
    if (SDManipulator.isSysTriggerInfo(sd))
    {
      closeFragments();
      onSysTriggerInfo(sd);
      return;
    }
    if (SDManipulator.isEOFMarker(sd))
    {
      closeFragments();
      return;
    }
    if (sd.getNSamples() <= 0 || !isEnabled())
      return;

    synchronized (this)
    {
      if (_fragments.isEmpty())
        _eventNomStart = sd.getNominalStartTime();
      Fragment f = (Fragment) _fragments.get(sd.getUniqId());
      try
      {
        if (f == null)
        {
          f = new Fragment(sd);
          _fragments.put(sd.getUniqId(), f);
        }
        int[] samples = sd.getSamples();
        for (int i = 0; i < sd.getNSamples(); i++)
          f._out.writeInt(samples[i]);
        f._nSamples += sd.getNSamples();
      }
      catch (IOException e)
      {
        UserMsg.error(getName() + ": " + e.getMessage());
      }
    }
  }

  /** Ends the event: closes every fragment, writes its header and wakes the formatter. */
  private synchronized void closeFragments()
  {
    if (_fragments.isEmpty())
      return;
    Enumeration en = _fragments.elements();
    while (en.hasMoreElements())
    {
      Fragment f = (Fragment) en.nextElement();
      try
      {
        f._out.close();
        File tmp = new File(f._base + GetExtensionPrefix() + "hdr.tmp");
        BufferedWriter out = new BufferedWriter(new FileWriter(tmp));
        boolean written = false;
        try
        {
          out.write("SPS=" + f._sps); out.newLine();
          out.write("Start=" + f._start); out.newLine();
          out.write("NomStart=" + _eventNomStart); out.newLine();
          out.write("SMARTS=" + _smartsId); out.newLine();
          out.write("Samples=" + f._nSamples); out.newLine();
          out.write("Module=" + getName()); out.newLine();
          out.write("Station=" + f._station); out.newLine();
          out.write("Network=" + RuntimeParams.getParam(ParamsList.NETWORKID, "UNK")); out.newLine();
          out.write("Chnum=" + f._chNumber); out.newLine();
          writeTriggerInfo(out);
          out.close();
          written = true;
        }
        finally
        {
          if (!written)
          {
            try
            {
              out.close();
            }
            catch (IOException ignored)
            {
            }
            tmp.delete();
          }
        }
        tmp.renameTo(new File(f._base + GetExtensionPrefix() + "hdr"));
      }
      catch (IOException e)
      {
        UserMsg.error(getName() + ": " + e.getMessage());
      }
    }
    _fragments.clear();
    if (_Thread != null)
      _Thread._newFiles = true;
  }

  /** The event under way is closed, and the formatter gets up to 30 s to write it out. */
  protected void onQuit()
  {
    closeFragments();
    if (_Thread != null)
    {
      _Thread._terminate = true;
      try
      {
        _Thread.join(30000);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /** The sample file of one channel of the event under way. */
  private class Fragment
  {
    String _base;
    DataOutputStream _out;
    int _sps;
    long _start;
    int _nSamples = 0;
    String _station;
    int _chNumber;

    Fragment(SMARTSData sd) throws IOException
    {
      _base = FileUtil.getKMITempDir() + getName() + "_" + sd.getUniqId() + "_" + _eventNomStart;
      _out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_base + GetExtensionPrefix() + "dat")));
      _sps = sd.getSPS();
      _start = sd.getStartTime();
      _station = sd.getDigitizerId();
      _chNumber = sd.getChNumber();
    }
  }

  /**
   * Base of the thread that turns the fragments into output files. The archiver raises
   * _newFiles when an event's fragments are complete and _terminate at quit; the thread keeps
   * _formattingIsIdle up to date.
   */
  protected static abstract class FormatterThread extends Thread
  {
    protected volatile boolean _terminate = false;
    protected volatile boolean _newFiles = false;
    protected volatile boolean _formattingIsIdle = true;
    protected volatile boolean _formattingLoopFirstPass = true;

    private final EvtArchiver _archiver;

    protected FormatterThread(EvtArchiver arch)
    {
      _archiver = arch;
    }

    /** True for a fragment (data or header) of this archiver. */
    private boolean isOwnFragment(String name)
    {
      String prefix = _archiver.GetExtensionPrefix();
      return name.startsWith(_archiver.getName() + "_")
          && (name.endsWith(prefix + "dat") || name.endsWith(prefix + "hdr"));
    }

    /** Deletes the fragments this archiver left behind. */
    protected void cleanupTempFiles()
    {
      File[] files = new File(FileUtil.getKMITempDir()).listFiles();
      for (int i = 0; i < files.length; i++)
      {
        if (isOwnFragment(files[i].getName()))
          files[i].delete();
      }
    }

    /**
     * Deletes the fragments used for an output file and announces the file (outPath null: the
     * write failed). If more fragments of this archiver wait, another pass is asked for.
     */
    protected void finalFileProcessing(String outPath, ArrayList dataFiles,
                                       Vector dataNames, Vector hdrNames)
    {
      for (int i = 0; i < dataFiles.size(); i++)
        new File((String)dataFiles.get(i)).delete();
      for (int i = 0; i < dataNames.size(); i++)
        new File((String)dataNames.get(i)).delete();
      for (int i = 0; i < hdrNames.size(); i++)
        new File((String)hdrNames.get(i)).delete();

      if (outPath != null)
      {
        UserMsg.log(_archiver.getName() + ": wrote " + outPath);
        Parameters args = new Parameters();
        args.setValue("Argc", "2");
        args.setValue("Argv0", "NewFile");
        args.setValue("Argv1", outPath);
        broadcast(args);
        args = new Parameters();
        args.setValue("Argc", "4");
        args.setValue("Argv0", "NewThumbnail");
        args.setValue("Argv1", outPath);
        args.setValue("Argv2", "unused.png");
        args.setValue("Argv3", "unused.png");
        broadcast(args);
      }

      String hdr = _archiver.GetExtensionPrefix() + "hdr";
      File[] files = new File(FileUtil.getKMITempDir()).listFiles();
      for (int i = 0; i < files.length; i++)
      {
        if (isOwnFragment(files[i].getName()) && files[i].getName().endsWith(hdr))
          _newFiles = true;
      }
    }
  }
}
