package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.FileUtil;
import kmi.tools.IToA;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
*  F200Archiver: Archive F200 data-sets to tab-separated text files.
*  When ScaleDivisor (default 1000) is not 1, samples are divided by it and
*  written as floating point values; otherwise integer values are output
*  without scaling.
*/
public class F200Archiver extends SMARTSModule {
  /**
   * One slot per filed channel, indexed by sort position; the parallel arrays _digitizerNames,
   * _channelNumbers and _channelIDs describe the same slot.
   */
  private SMARTSData[] _chData = null;
  private BufferedWriter _out = null;
  private String _outputDir = null;
  private boolean _floatingPointOut = false;
  private boolean _forcedFlush = false;
  /**
   * Held in milliseconds after onInit, e.g. a configured 30 becomes 30000.
   */
  private int _dataRate = 30;
  private double _scaleDivisor = 0.0d;
  private int _nChannels = 0;
  protected int _selectChannels = 0;   // # ch. selected, 0 = all live.
  protected String[] _digitizerNames;
  protected String _masterDigitizer;   // Digitizer assigned "sortPos" 0
  protected int[] _channelNumbers;     // corresponding to digitizer names
  protected String[] _channelIDs;      // List of ChID matching Channel #'s
  protected String _smartsID;
  protected boolean _sortRequired = true;
  protected boolean _powerCycledMode = false;
  protected String _currentFileName = null;
  protected String _dirLayout = "BYDATE";

  private TimeZone _timeZone = TimeZone.getTimeZone("GMT");
  private StringBuffer _outBuf = new StringBuffer();
  private long _openT = 0L;
  private int _fullCount = 0;
  private int _nFilled = 0;
  private IToA _iToA = new IToA();

// =========================== Standard Callbacks ========================

  protected void onCreate() throws SMARTSException {
  }

  protected void onInit() {
    _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
        Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
    _dirLayout = getConfig().getValue("DirLayout", "BYDATE");
    // Converted from seconds to milliseconds for the alignment test in onArrival; open() divides
    // it back, so 30 gives the file suffix ".30.txt".
    _dataRate = 1000 * getConfig().getInt("DataRate", 30);
    _scaleDivisor = getConfig().getDouble("ScaleDivisor", 1000.0d);
    if (_scaleDivisor != 1.0d) {
      _floatingPointOut = true;
    }
    _nChannels = getLiveChannels();
    _forcedFlush = getConfig().getBoolean("ForcedFlush", false);
    _powerCycledMode = getHardwareConfig().getBoolean("PowerCycledMode", false);
    Parameters params = RuntimeParams.getParams();
    _smartsID = getConfig().getValue("SMARTSId", "");
    // Order of lookup: module config, then system runtime params, then "KMI".
    if (_smartsID.length() == 0) {
      _smartsID = params.getValue("SMARTSId", "");  // Fall back to system spec
      if (_smartsID.length() == 0) {
        _smartsID = "KMI";
      }
    }
    _digitizerNames = new String[_nChannels];
    _channelNumbers = new int[_nChannels];
    _channelIDs = new String[_nChannels];
    // A channel number of 0 marks a free slot; onArrival fills the first such slot.
    for (int i=0; i<_nChannels; i++) {
      _channelNumbers[i] = 0;
    }
    _selectChannels = SMARTSUtil.GetChanList(
        getConfig().getValue("Channels", "*"),
        _digitizerNames, _channelNumbers);
    // Requires at least one live channel, or index 0 does not exist.
    _masterDigitizer = _digitizerNames[0];
    // With all channels, slots fill in arrival order and must be sorted; a selected subset keeps
    // the order of the Channels list.
    if (_selectChannels == 0) {  // File all live channels into data file
      _chData = new SMARTSData[_nChannels];
      _fullCount = _nChannels;
      _sortRequired = true;
    } else {
      _chData = new SMARTSData[_selectChannels];  // Specified subset
      _fullCount = _selectChannels;
      _sortRequired = false;
    }

    // After a power cycle, continue writing to the file saved by onQuit()
    if (_powerCycledMode &&
            getConfig().getBoolean("PowerCycledDataSave", false)) {
      // Resume only if the slot count matches the saved one; otherwise the first packet opens a
      // new file.
      if (getConfig().getInt("SaveDataChanLength", 0)
              == _chData.length) {
        _currentFileName = getConfig().getValue("SaveCurrentFileName");
        if (_currentFileName != null && _currentFileName.length() > 0) {
          // Reopen existing file for append
          try {
            _out = new BufferedWriter(new FileWriter(_currentFileName,
                  true));
          } catch (IOException e) {
            UserMsg.error(e);
          }
        }
      }
      // Cleared at every start, so only a quit that sets it again allows the next resume.
      setTransientParam("PowerCycledDataSave", "false");
    }
    setReadyForShutdown();
  }

  protected void onQuit() {
    // State is saved only while a file is open; close() below still closes and announces it.
    if (_powerCycledMode && _out != null) {
      setTransientParam("SaveDataChanLength", "" + _chData.length);
      setTransientParam("SaveCurrentFileName", _currentFileName);
      setTransientParam("PowerCycledDataSave", "true");
    }
    close();
  }

  /**
  * Open a new output file named after the given nominal time.
  */
  private boolean open(long nominalTime) {
    boolean opened = false;
    String osName;
    String dirName;
    _openT = System.currentTimeMillis();  // Measure actual open-close time
    // Also drops any partial data-set and announces the previous file to listeners.
    close();  // Close existing, if any
    if (isShutdownPending()) {
      return opened;
    }
    if (isConfigChanged()) {
      rereadDynamicParameters();
    }
    if (isDebugMask(1)) {
      UserMsg.debug("F200Archiver: " + getName() + ", file open.");
    }
    try {
      // GMT calendar so file and directory names do not depend on the host's zone.
      Calendar cal = Calendar.getInstance(_timeZone);
      cal.setTime(new Date(nominalTime));
      String year = Misc.itoa(cal.get(Calendar.YEAR), 4);
      String monthDay = year +
          Misc.itoa(cal.get(Calendar.MONTH) + 1, 2) +
          Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
      String hourMin = Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2) +
          Misc.itoa(cal.get(Calendar.MINUTE), 2) +
          Misc.itoa(cal.get(Calendar.SECOND), 2);
      // Name is YYYYMMDDhhmmss of the nominal time plus the rate in seconds, e.g.
      // "...120000.30.txt".
      osName = monthDay + hourMin + "." + _dataRate / 1000 + ".txt";
      dirName = modifiedDirectory(_outputDir, _dirLayout, nominalTime);

      // Ensure directory structure exists ...
      File f = new File(dirName);
      // mkdirs() result is not checked; if creation fails, the FileWriter below throws and is
      // caught.
      if (!f.isDirectory()) {
        f.mkdirs();
      }
      _currentFileName = dirName + osName;
      // Not appending, so an existing file of the same name is overwritten.
      _out = new BufferedWriter(new FileWriter(_currentFileName));
      opened = true;
    } catch (IOException e) {
      UserMsg.error(e);
      _currentFileName = null;
    }
    return opened;
  }

  /**
  * Change any the specified parameters which a given installation might need
  * to tweak without shutting down the SMARTS server.
  */
  protected void rereadDynamicParameters() {
    _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
        Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
    // A missing DirLayout here falls back to BYDATE, as in onInit.
    _dirLayout = getConfig().getValue("DirLayout", "BYDATE");
  }

  /**
  * Add DATE or STATION subdirectory to specified base dir ...
  * The layout parameter determines what to append.
  * Use constant format (no locale config for this one!)
  */
  public String modifiedDirectory(String rawDir, String layout, long now) {
    String dirName = rawDir;
    // Case-insensitive; any other layout returns rawDir unchanged.
    String upperLayout = layout.toUpperCase();
    if (upperLayout.equals("BYDATE")) {
      Calendar cal = Calendar.getInstance(_timeZone);
      cal.setTime(new Date(now));
      int year = cal.get(Calendar.YEAR);
      String monthDay = Misc.itoa(year, 4) +
          Misc.itoa(cal.get(Calendar.MONTH) + 1, 2) +
          Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
      // Appended directly, so rawDir must already end in a separator.
      dirName = dirName + monthDay + Misc.FILESEP;
    } else if (upperLayout.equals("STATION")) {
      dirName = dirName + _smartsID + Misc.FILESEP;
    }
    return dirName;
  }

  /**
  * Close the current file, if any, and broadcast its name to listeners.
  */
  private void close() {
    // A data-set still incomplete at file change is lost.
    clearChData();   // Drop any partial data-set
    try {
      if (_out != null) {
        if (isDebugMask(1)) {
          UserMsg.debug("F200Archiver: " + getName() +
              ", file closed, mSecs=" +
              (System.currentTimeMillis() - _openT));
        }
        _out.close();
      }
    } catch (IOException e) {
      UserMsg.error(e);
    }
    // Listeners hear of every file that was named; the thumbnail message carries placeholder image
    // names.
    if (_currentFileName != null) {
      Parameters parm = new Parameters();
      parm.setValue("Argc", "2");
      parm.setValue("Argv0", "NewFile");
      parm.setValue("Argv1", _currentFileName);
      broadcast(parm);
      parm = new Parameters();
      parm.setValue("Argc", "4");
      parm.setValue("Argv0", "NewThumbnail");
      parm.setValue("Argv1", _currentFileName);
      parm.setValue("Argv2", "unused.png");
      parm.setValue("Argv3", "unused.png");
      broadcast(parm);
    }
    // Reset so a repeated close() neither closes nor broadcasts again.
    _currentFileName = null;
    _out = null;
  }

  protected void onDisable() {
    close();
  }

  /**
  *  Collect one packet per channel; once a complete data-set has arrived,
  *  write it to the output file as one line per sample.
  */
  protected void onArrival(String source, SMARTSData data) {
    // End of file marker closes the file; the next packet opens one named after its own time.
    if (SDManipulator.isEOFMarker(data)) {
      synchronized(this) {
        close();
      }
      return;
    }
    if (SDManipulator.isSysTriggerInfo(data)) {
      return;
    }
    if (isQuit() || !isEnabled()) {
      return;
    }
    // Serialise as only one packet can be written to file at a time ...
    synchronized(this) {
      // The file is named after the first arriving packet, even if that packet is then dropped as
      // unaligned.
      if (_out == null) {
        if (!open(data.getNominalStartTime())) {
          return;   // Can't file this packet
        }
      }
      // E.g. at 30000 ms only packets starting on a whole multiple of 30 s are filed.
      if (data.getNominalStartTime() % _dataRate != 0) {
        return;    // Only keep packets aligned to the data rate
      }
      String digName = data.getDigitizerId();
      int chNum = data.getChNumber();

      if (isDebugMask(4)) {
        UserMsg.debug(getName() + ": Data arrival from " + digName +
            ", ch" + chNum);
      }

      int sortPos = -1;
      // If digitizer & channel are already in the list, plug into that slot.
      int idx = 0;
      // Scan stops at the first match or at the first free slot, since slots fill from the front.
      while (idx < _chData.length) {
        if (_digitizerNames[idx] != null &&
                digName.equals(_digitizerNames[idx])) {
          if (chNum == _channelNumbers[idx]) {
            sortPos = idx;
            if (_channelIDs[idx] == null) {
              _channelIDs[idx] = SMARTSUtil.GetChID(_digitizerNames[idx],
                    _channelNumbers[idx], idx);
            }
            break;
          }
        }
        // In subset mode free slots are never filled, so an unlisted channel leaves sortPos at -1.
        if (_channelNumbers[idx] != 0) {
          idx++;
        } else {   // Blank entry, fill it
          if (_selectChannels == 0) {
            _digitizerNames[idx] = digName;
            _channelNumbers[idx] = chNum;
            // A new channel can change the order, so the next complete set is sorted again.
            _sortRequired = true;
            _channelIDs[idx] = SMARTSUtil.GetChID(_digitizerNames[idx],
                _channelNumbers[idx], idx);
            sortPos = idx;
          }
          break;
        }
      }
      if (sortPos < 0) {
        return;   // Ignore channels not selected by config request.
      }
      if (sortPos >= 0 && sortPos < _chData.length) {
        _chData[sortPos] = data;
        // Counts arrivals, including a repeat into a filled slot, so isChDataReady also checks
        // every slot.
        _nFilled++;
        if (isChDataReady()) {
          // Sorting moves data together with names, numbers and IDs, so later lookups find the
          // moved slots.
          if (_sortRequired) {
            sortChannelData();
            _sortRequired = false;
          }
          storeChData();
          clearChData();
        }
      } else {
        if (isDebugMask(2)) {
          UserMsg.debug("F200Archiver: " + getName() + " Ignored input.");
        }
      }
    }
  }
  
  /**
   * Bubble sort over all slots; needs every slot filled, as sortableName reads each name.
   */
  private void sortChannelData() {
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      for (int i=0; i<_chData.length-1; i++) {
        if (sortableName(i).compareTo(sortableName(i+1)) > 0) {
          String digName = _digitizerNames[i];  // Swap names to manage order
          int chNum = _channelNumbers[i];
          String chID = _channelIDs[i];
          SMARTSData data = _chData[i];
          
          _digitizerNames[i] = _digitizerNames[i+1];
          _channelNumbers[i] = _channelNumbers[i+1];
          _channelIDs[i] = _channelIDs[i+1];
          _chData[i] = _chData[i+1];
          
          _digitizerNames[i+1] = digName;
          _channelNumbers[i+1] = chNum;
          _channelIDs[i+1] = chID;
          _chData[i+1] = data;
          
          swapped = true;
        }
      }
    }
  }
  
  /**
  * Sort on digitizer, then on channel # for equal digitizers.
  * The digitizer name after its first 3 characters is zero-padded to 3 digits.
  */
  private String sortableName(int index) {
    // E.g. digitizer "dig7", channel 2 gives "dig007_C002", so string order matches numeric order
    // up to 3 digits.
    String chS = "" + _channelNumbers[index];
    while (chS.length() < 3) {
      chS = "0" + chS;
    }
    chS = "C" + chS;
    String digS = "dig";
    String hostname = _digitizerNames[index];
    // Digitizer names must be at least 3 characters long, or substring throws.
    String suffix = hostname.substring(3);
    while (suffix.length() < 3) {
      suffix = "0" + suffix;
    }
    return digS + suffix + "_" + chS;
  }
  
  private void clearChData() {
    for (int i=0; i<_chData.length; i++) {
      _chData[i] = null;   // Allow GC of all data-packets
    }
    _nFilled = 0;
  }
  
  private boolean isChDataReady() {
    // Cheap reject before scanning slots.
    if (_nFilled < _fullCount) {
      return false;   // Short-circuit test
    }
    for (int i=0; i<_chData.length; i++) {
      if (_chData[i] == null) {
        return false;
      }
    }
    return true;
  }

  /**
  * Write the collected data-packets to the output file, one line per
  * sample with one column per channel.
  */
  private void storeChData() {
    // Rows written equal the longest channel's sample count.
    int longest = _chData[0].getNSamples();
    int pos = 0;
    SMARTSData nominalData = null;

    for (int i = 0; i < _chData.length; i++) {
      SMARTSData data = _chData[i];
      if (longest < data.getNSamples()) {
        longest = data.getNSamples();
        pos = i;
      }
    }

    try {
      for (int i = 0; i < longest; i++) {
        _outBuf.setLength(0);  // Avoid reallocation by using append
        for (int j = 0; j < _chData.length; j++) {
          SMARTSData data = _chData[j];
          // A one-sample 1 SPS channel repeats its single value on every row; other short channels
          // write 0.
          if (i >= data.getNSamples()) {
            // Shorter channel: repeat a single 1 SPS sample, else write 0
            if (data.getSPS() == 1 && data.getNSamples() == 1) {
              int[] samples = data.getSamples();
              if (_floatingPointOut) {
                // E.g. 12345 / 1000 writes 12.345.
                _outBuf.append(samples[0] / _scaleDivisor);
              } else {
                _iToA.append(_outBuf, samples[0]);
              }
              // Every column, the last included, ends with " \t".
              _outBuf.append(" \t");   // Note trailing tab separator
            } else {
              _outBuf.append("0 \t");
            }
          } else {
            int[] samples = data.getSamples();
            if (_floatingPointOut) {
              _outBuf.append(samples[i] / _scaleDivisor);
            } else {
              _iToA.append(_outBuf, samples[i]);
            }
            _outBuf.append(" \t");   // Note trailing tab separator
          }
        }
        _out.write(_outBuf.toString());
        _out.newLine();
        // Flushing each line keeps the file current on disk at the cost of more writes.
        if (_forcedFlush) {
          _out.flush();
        }
      }
    } catch (Exception e) {
      // Any failure abandons the rest of this data-set; the caller still clears the slots.
      UserMsg.error(e);
    }
  }

  public String getCategory() {
    return "Debug";
  }
}
