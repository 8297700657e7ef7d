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
 *  A module that works like a TextSampleArchiver but writes the samples
 *  of all the channels into one text file, one tab separated column per
 *  channel and one row per sample. A row block is written once every
 *  expected channel has delivered data.
 *
 *  <P>
 *  File names look like this-
 *
 *  <P>
 *  &lt;OutputDir&gt;[&lt;subdir&gt;/]&lt;date&gt;&lt;time&gt;[.&lt;digitizer&gt;].&lt;SMARTSId&gt;.&lt;ext&gt;
 *
 *  <P>
 *   &lt;date&gt; and &lt;time&gt; come from the GMT nominal start time of the data.<br>
 *   &lt;digitizer&gt; is the first selected digitizer, see IncludeDig.<br>
 *   &lt;ext&gt; is ".txt", or ".tmp" while the file is open if Rename is set.<br>
 *
 *  <H2>Parameters</H2>
 *  <DL>
 *      <DT>PowerCycledMode</DT>
 *      <DD>Hardware parameter. If true, an open file is remembered at
 *      quit ("PowerCycledDataSave", "SaveCurrentFileName",
 *      "SaveDataChanLength") and appended to after the restart, as long
 *      as the number of channels is the same.</DD>
 *
 *      <DT>SMARTSId</DT>
 *      <DD>The site name of the data source. Taken from the runtime
 *      parameters if not set here; "KMI" if set in neither.</DD>
 *
 *      <DT>OutputDir</DT>
 *      <DD>Directory the files are saved in. Default is "/data/events/".</DD>
 *
 *      <DT>DirLayout</DT>
 *      <DD>Effects how the files are saved. Possible values:
 *              <BR><SPAN CLASS="initialvalue">FLAT</SPAN>
 *                  All saved files are put in the OutputDir
 *              <BR><SPAN CLASS="initialvalue">BYDATE</SPAN>
 *                  Each day has it's own directory.
 *              <BR><SPAN CLASS="initialvalue">STATION</SPAN>
 *                  The SMARTSId has it's own directory.
 *      </DD>
 *
 *      <DT>TimeColumn</DT>
 *      <DD>A time value for the sample is the first numeric value in the
 *       record</DD>
 *
 *      <DT>Julian</DT>
 *      <DD>The date printed in the filename is in the form
 *      <i>yyyyddd</i>, where <i>ddd</i> is the day of the year.
 *      Default is false.
 *      </DD>
 *
 *      <DT>IncludeDig</DT>
 *      <DD>Include the digitizer name in the filename. Default is false.
 *      Only used when UniqueFilenames is true and Channels is not "*".</DD>
 *
 *      <DT>UniqueFilenames</DT>
 *      <DD>If <SPAN CLASS="initialvalue">false</SPAN> saves data to
 *          "&lt;OutputDir&gt;/ModuleName_Output.txt".
 *          If <SPAN CLASS="initialvalue">true</SPAN> filenames use the GMT time
 *          of the data. Default is false.
 *      </DD>
 *
 *      <DT>ForcedFlush</DT>
 *      <DD>Does a forced flush of the file after each row. Default is
 *      false.</DD>
 *
 *      <DT>Rename</DT>
 *      <DD>
 *      Rename the file when it is closed. If true, the temporary
 *      extension is ".tmp" and the final extension (which is always ".txt")
 *      will be added when the file is closed. Defaults to false.
 *      </DD>
 *
 *      <DT>Channels</DT>
 *      <DD>
 *      Optional: the subset of channels that this module will archive,
 *      as read by SMARTSUtil.GetChanList, or a single "*" to archive all
 *      live channels. The default is "*".
 *      </DD>
 *      <DT>ScaleDivisor</DT>
 *      <DD>
 *      If this optional parameter is included, the integer samples are
 *      divided by the parameter before being saved and a floating point
 *      string is generated.
 *      </DD>
 *      <DT>ScaleMultiplier</DT>
 *      <DD>
 *      If this optional parameter is included, the integer samples are
 *      multiplied by the parameter before being saved and a floating point
 *      string is generated. Default is 1.
 *      </DD>
 *  </DL>
 *
 *  <P>
 *  <H2>Arguments</H2>
 *  None
 */
public class MultiChTextSampleArchiver extends SMARTSModule {
    /**
     * One slot per archived channel. The slots run parallel by index to _digitizerNames,
     * _channelNumbers and _channelIDs, and sortChannelData swaps all four together.
     */
    private SMARTSData _chData[] = null;    // list of signals we're saving
    private BufferedWriter _out = null;

    private String _outputDir = null;
    private boolean _floatingPointOut = false;
    private boolean _forcedFlush = false;
    private boolean _uniqueFilenames = false;
    private boolean _renameAtEnd = false;
    private double _scaleDivisor = 0.0;
    private double _scaleMultiplier = 0.0;
    private double _scaleFactor = 0.0;
    private int _nChannels = 0;

    protected int _selectChannels = 0;
    protected String _digitizerNames[];
    protected String _masterDigitizer;
    protected int _channelNumbers[];
    protected String _channelIDs[];
    protected String _smartsID;
    protected boolean _sortRequired = true;

    protected boolean _julianDay = false;
    protected boolean _powerCycledMode = false;

    protected String _currentFileName = null;
    protected String _currentBaseName = null;   // name without extension

    protected String _dirLayout = "FLAT";       // FLAT, BYDATE, STATION
    protected boolean _timeColumn = false;
    protected boolean _includeDig = false;

    private TimeZone _timeZone = TimeZone.getTimeZone("GMT");
    private StringBuffer _outBuf = new StringBuffer();  // output buffer
    private long _openT = 0;   // time file was opened
    private int _fullCount = 0; // # channels that need data before rows can print
    /**
     * This counts arrivals, not distinct channels, so isChDataReady recounts the filled slots.
     */
    private int _nFilled;       // # channels currently having data
    private IToA _iToA = new IToA();

    protected void onCreate() throws SMARTSException {
    }

    /**
     *  <I>Called when the module starts running. Implement startup
     *  functionality here.</I>
     */
    protected void onInit() {
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
            Misc.FILESEP+"data"+Misc.FILESEP+"events"+Misc.FILESEP));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _timeColumn = getConfig().getBoolean("TimeColumn", false);
        _includeDig = getConfig().getBoolean("IncludeDig", false);
        _julianDay = getConfig().getBoolean("Julian", false);

        _scaleFactor = 1.;
        _scaleDivisor = getConfig().getDouble("ScaleDivisor", 1.);
        if (_scaleDivisor != 1.) { _floatingPointOut = true; }

        _scaleMultiplier = getConfig().getDouble("ScaleMultiplier", 1.);
        if (_scaleMultiplier != 1.) { _floatingPointOut = true; }

        // Dividing by divisor/multiplier is the same as multiplying by the multiplier and then
        // dividing by the divisor. Divisor 10 and multiplier 2 give a factor of 5, so sample 100
        // is written as 20.0. Any value other than 1 switches the output to floating point text.
        if (_floatingPointOut) {
            _scaleFactor = _scaleDivisor / _scaleMultiplier;
        }

        _nChannels = getLiveChannels();

        _forcedFlush = getConfig().getBoolean("ForcedFlush", false);
        _uniqueFilenames = getConfig().getBoolean("UniqueFilenames", false);
        _renameAtEnd = getConfig().getBoolean("Rename", false);

        // no dig ID in filenames when all channels are saved or the
        // filenames are not unique
        if (getConfig().getValue("Channels", "*").equals("*") || !_uniqueFilenames) {
            _includeDig = false;
        }
        _powerCycledMode = getHardwareConfig().getBoolean("PowerCycledMode", false);
        Parameters runtimeParams = RuntimeParams.getParams();
        String smarts = getConfig().getValue("SMARTSId", "");
        if(smarts.length()==0) {
            smarts = runtimeParams.getValue("SMARTSId", "");
            if(smarts.length()==0) {
                smarts = "KMI";
            }
        }
        _smartsID = smarts;
                        
        // if we're not using channel selection (e.g. "Channels=*"), then
        // assume we're using all channels
        _digitizerNames = new String[_nChannels];
        _channelNumbers = new int[_nChannels];
        _channelIDs = new String[_nChannels];
        for(int i=0; i<_nChannels; ++i) {
            // Channel number 0 marks a free slot, and the lookup in onArrival stops at the first
            // one.
            _channelNumbers[i] = 0;
        }

        // A result of 0 means no selection: all live channels, with slots assigned in arrival
        // order.
        _selectChannels = SMARTSUtil.GetChanList(
            getConfig().getValue("Channels", "*"),
            _digitizerNames, _channelNumbers); 
        // This is only used in filenames when IncludeDig is in effect, which needs a channel
        // selection.
        _masterDigitizer = _digitizerNames[0];
 
        if(_selectChannels == 0) {
            _chData = new SMARTSData[_nChannels];
            _fullCount = _nChannels;
            // Slots filled in arrival order must be sorted before the first row block; a selection
            // keeps its listed order.
            _sortRequired = true;
        } else {
            _chData = new SMARTSData[_selectChannels];
            _fullCount = _selectChannels;
            _sortRequired = false;
        }

        if (_powerCycledMode) {
            if (getConfig().getBoolean("PowerCycledDataSave", false)) {
                // Append to the saved file only if the column count still matches, so rows keep
                // the same layout.
                if (getConfig().getInt("SaveDataChanLength", 0) == _chData.length) {

                    // continue the file across the power cycle
                    _currentFileName = getConfig().getValue("SaveCurrentFileName");
                    if (_currentFileName != null && _currentFileName.length() > 0) {
                        if (_renameAtEnd && (_currentFileName.endsWith(".txt") || _currentFileName.endsWith(".tmp"))) {
                            // reopen under the temporary extension so close() renames it again
                            _currentBaseName = _currentFileName.substring(0, _currentFileName.length() - 4);
                            new File(_currentBaseName + ".txt").renameTo(new File(_currentBaseName + ".tmp"));
                            _currentFileName = _currentBaseName + ".tmp";
                        }
                        try {
                            _out = new BufferedWriter(new FileWriter(_currentFileName, true));
                        } catch (IOException e) {
                            UserMsg.error(e);
                        }
                    }
                }
                // Cleared so that a later start without a fresh quit opens a new file instead.
                setTransientParam("PowerCycledDataSave", "false");  // just turn it off
            }
        }

        setReadyForShutdown();
    }

    /**
     *  <I>Called when the module stops running. Modules implement this method
     *  to provide additional functionality at shutdown..</I>
     */
    protected void onQuit() {
        // These are saved before close(), which clears _out and _currentFileName.
        if (_powerCycledMode) {
            if (_out != null) { 
                setTransientParam("SaveDataChanLength", _chData.length+"");
                setTransientParam("SaveCurrentFileName",
                    (_renameAtEnd && _currentBaseName != null) ? _currentBaseName + ".txt" : _currentFileName);
                setTransientParam("PowerCycledDataSave", "true");
            }
        }
        close();
    }

    /**
     *  Open up a new output file. Will not be created if there is no data
     *  to save.
     */
    private boolean open(long nominal) {
        boolean rval = false;
        _openT = System.currentTimeMillis();
        // Closing first announces any previous file and drops partial channel data. If a shutdown
        // is pending after that, no file is left open and false is returned.
        close();
        if(isShutdownPending() == true) { return rval; }

        // Dynamic settings are only picked up between files.
        if (isConfigChanged()) {
            rereadDynamicParameters();
        }

        if (isDebugMask(1)) {
            UserMsg.debug("MultiChTextSampleArchiver: "+
                getName()+", file open.");
        }

        try {
            String ext = ".txt";
            if (_renameAtEnd) { ext = ".tmp"; } // temporary extension

            String baseName;
            if (_uniqueFilenames) {
                // GMT keeps the names independent of the host time zone. Calendar months start at
                // 0, hence the +1.
                Calendar cal = Calendar.getInstance(_timeZone);
                cal.setTime(new Date(nominal));

                // from the nominal start time of the data
                String s = Misc.itoa(cal.get(Calendar.YEAR), 4);
                if (_julianDay) {
                    s = s + Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3);
                } else {
                    s = s + Misc.itoa(cal.get(Calendar.MONTH)+1, 2) +
                            Misc.itoa(cal.get(Calendar.DATE), 2);
                }
                if (_includeDig) {
                    baseName = s + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2) +
                       Misc.itoa(cal.get(Calendar.MINUTE), 2) +
                       Misc.itoa(cal.get(Calendar.SECOND), 2) + "." +
                       _masterDigitizer + "." + _smartsID;
                } else {
                    baseName = s + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2) +
                       Misc.itoa(cal.get(Calendar.MINUTE), 2) +
                       Misc.itoa(cal.get(Calendar.SECOND), 2) + "." +
                       _smartsID;
                }
            } else {
                // Without unique names every open reuses this name, and FileWriter truncates the
                // existing file.
                baseName = getName() + "_Output";
            }

            String dirName = modifiedDirectory(_outputDir, _dirLayout, nominal);
            File fDir = new File(dirName);
            // A failed mkdirs shows up as an IOException from FileWriter below, and no file is
            // left open.
            if(fDir.isDirectory() == false) { fDir.mkdirs(); }
            _currentFileName = dirName + baseName + ext;
            // close() needs the base name to rename .tmp to .txt.
            _currentBaseName = dirName + baseName; // name without extension

            _out = new BufferedWriter(new FileWriter(_currentFileName));
            rval = true;
        } catch(IOException ex) {
            UserMsg.error(ex);
            // Set to null so close() does not announce a file that was never created.
            _currentFileName = null;
        }
        return rval;
    }

    /**
     *  Rereads all parameters that can be changed while running
     */
    protected void rereadDynamicParameters() {
        // Scaling, ForcedFlush, UniqueFilenames and the channel list keep their onInit values.
        _outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir",
            Misc.FILESEP+"data"+Misc.FILESEP+"events"+Misc.FILESEP));
        _dirLayout = getConfig().getValue("DirLayout", "FLAT");
        _timeColumn = getConfig().getBoolean("TimeColumn", false);
        _julianDay = getConfig().getBoolean("Julian", false);
        _renameAtEnd = getConfig().getBoolean("Rename", false);
        _includeDig = getConfig().getBoolean("IncludeDig", false);

        // no dig ID in filenames when all channels are saved or the
        // filenames are not unique
        if (getConfig().getValue("Channels", "*").equals("*") || !_uniqueFilenames) {
            _includeDig = false;
        }
    }

    /**
     * @return A modified directory name based on the options
     */
    public String modifiedDirectory(String dir, String dirLayout, long nominal) {
        // Layout names are case-insensitive, and any other value behaves as FLAT. dir is appended
        // to as it is, so it must already end with a separator.
        String layout = dirLayout.toUpperCase();
        if(layout.equals("BYDATE")) {
            Calendar cal = Calendar.getInstance(_timeZone);
            cal.setTime(new Date(nominal));
            // from the nominal start time of the data
            String s = Misc.itoa(cal.get(Calendar.YEAR), 4);
            if (_julianDay) {
                s = s + Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3);
            } else {
                s = s + Misc.itoa(cal.get(Calendar.MONTH)+1, 2) +
                        Misc.itoa(cal.get(Calendar.DATE), 2);
            }
            dir = dir + s + Misc.FILESEP;
        } else if(layout.equals("STATION")) {
            dir = dir + _smartsID + Misc.FILESEP;
        }
        return dir;
    }

    /**
     *  Close up any open file and announce it to the listeners.
     */
    private void close() {
        // Partial row blocks are never carried into the next file.
        clearChData();
        try {
            if(_out != null) {
                if(isDebugMask(1)) {
                    UserMsg.debug("MultiChTextSampleArchiver: "+
                        getName()+", file closed, mSecs=" +
                        (System.currentTimeMillis() - _openT));
                }
                _out.close();
            }
        } catch(IOException ex) { UserMsg.error(ex); }

        // The base name is used here because _currentFileName still ends in .tmp.
        if (_renameAtEnd && _currentBaseName != null) {
            // rename the temp filename (extension is .tmp) to
            // final extension (.txt)
            new File(_currentBaseName + ".tmp").renameTo(new File(_currentBaseName +".txt"));
            _currentFileName = _currentBaseName +".txt";
        }

        // Nothing is announced when no file was opened.
        if (_currentFileName != null) {

            // Notify any listeners that there is a new file.
            Parameters args = new Parameters();

            // The "Argc" parameter message tells us how many arguments are
            // to follow.
            args.setValue("Argc", "2");
            args.setValue("Argv0", "NewFile");
            args.setValue("Argv1", _currentFileName);
            broadcast(args);

            // Also tell the thumbnail exporter that there is a new file
            args = new Parameters();
            args.setValue("Argc", "4");
            args.setValue("Argv0", "NewThumbnail");
            args.setValue("Argv1", _currentFileName);
            args.setValue("Argv2", "unused.png");
            args.setValue("Argv3", "unused.png");
            broadcast(args);
        }

        // Reset so that a second close() neither renames nor announces again.
        _currentFileName = null;
        _currentBaseName = null;
        _out = null;
    }

    /**
     *  Called when the module is disabled. Modules override this
     *  method to provide additional functionality when they are
     *  disabled.
     */
    protected void onDisable() { close(); }

    /** 
     *  Called when data arrives at a module. The module determines if
     *  the data is of interest and takes any required action.
     *  @param sourceName the name of the source module
     *  @param data the data available at the module
     */ 
    protected void onArrival(String sourceName, SMARTSData data) {
        // EOF closes the file even when the module is disabled or quitting.
        if (SDManipulator.isEOFMarker(data)) {
            // always want to close files w/ this marker
            close();

        } else if (SDManipulator.isSysTriggerInfo(data)) {

            // we don't care about these msgs

        } else if (isQuit() == false && isEnabled() == true) {

            // Opening, slot assignment and row output are serialised per module instance.
            synchronized(this) {
                if (_out == null) {
                    // If the file cannot be opened, this data block is dropped.
                    if (open(data.getNominalStartTime()) == false) {
                        // error on open, can't write.  This is a problem because
                        // it is probable that data will be lost.
                        return;
                    }
                }
                String digID = data.getDigitizerId();
                int ch = data.getChNumber();
                if (isDebugMask(4)) {
                    UserMsg.debug(getName()+": Data arrival from " + digID +
                                    ", ch" + ch);
                }
                int index = -1;
                // Slots are searched in order, and the first slot with channel number 0 ends the
                // search.
                for(int i=0; i<_chData.length; ++i) {
                    if(_digitizerNames[i] != null && digID.equals(_digitizerNames[i]) && ch == _channelNumbers[i]) {
                        index = i;
                        if(_channelIDs[i] == null) {
                            // no channel ID set yet, derive one from the
                            // digitizer and channel
                            _channelIDs[i] = SMARTSUtil.GetChID(
                                _digitizerNames[i], _channelNumbers[i], i);
                        }
                        break;
                    } else if(_channelNumbers[i] == 0) {
                        // no more channels
                        if(_selectChannels == 0) {
                            // A new channel only takes the free slot when there is no selection.
                            // With a selection, an unlisted channel is ignored.
                            _digitizerNames[i] = digID;
                            _channelNumbers[i] = ch;
                            // A new channel can land out of order, so the next complete block is
                            // sorted again.
                            _sortRequired = true;

                            // no channel ID set yet, derive one from the
                            // digitizer and channel
                            _channelIDs[i] = SMARTSUtil.GetChID(
                                _digitizerNames[i], _channelNumbers[i], i);

                            index = i;
                        }
                        break;
                    }
                }

                // Data from a channel with no slot is dropped.
                if (index < 0) {
                    return;
                } else if(index >= 0 && index < _chData.length) {
                    _chData[index] = data;
                    // A channel that repeats before the block is complete overwrites its slot but
                    // is counted again.
                    _nFilled++;
                    if(isChDataReady()) {
                        if(_sortRequired == true) {
                            sortChannelData();
                            _sortRequired = false;
                        }
                        storeChData();
                        // Every row block needs fresh data from each channel.
                        clearChData();
                    }
                } else {
                    // index outside of the channel data array
                    if(isDebugMask(2) == true) {
                        UserMsg.debug("MultiChTextSampleArchiver: " +
                            getName() + " Ignored input.");
                    }
                } 
            } 
            return;
        }
    }

    /**
     * Orders the slots by sortableName so columns follow digitizer and channel. The four parallel
     * arrays are swapped together to keep each slot's name, number, id and data in step.
     */
    private void sortChannelData() {
        //
        //  This is a very simple bubble sort, but that is not a problem here,
        //  as _nChannels is unlikely to be very large.
        //
        boolean done = false;
        while(done == false) {
            done = true;
            for(int i=0; i<_chData.length-1; ++i) {
                String s[] = new String[2];
                s[0] = sortableName(i);
                s[1] = sortableName(i+1);
                if(s[0].compareTo(s[1]) > 0) {
                    // swap
                    String tmpDN = _digitizerNames[i];
                    int tmpCN = _channelNumbers[i];
                    String tmpID = _channelIDs[i];
                    SMARTSData tmpCH = _chData[i];
                    _digitizerNames[i] = _digitizerNames[i+1];
                    _channelNumbers[i] = _channelNumbers[i+1];
                    _channelIDs[i] = _channelIDs[i+1];
                    _chData[i] = _chData[i+1];
                    _digitizerNames[i+1] = tmpDN;
                    _channelNumbers[i+1] = tmpCN;
                    _channelIDs[i+1] = tmpID;
                    _chData[i+1] = tmpCH;
                    done = false;
                }
            }
        }
    }
    /**
     * Builds "dig" plus the digitizer name after its first three characters, zero padded to three,
     * then "_C" plus the channel number zero padded to three. This makes numeric order match
     * string order: "dig7" channel 5 gives "dig007_C005". Digitizer names need at least three
     * characters.
     */
    private String sortableName(int i) {
        if(_chData[i] == null) {
            return "ZZZZZZ";
        } else {
            String chStr = _channelNumbers[i]+"";
            while(chStr.length()<3) {
                chStr = "0" + chStr;
            }
            chStr = "C" + chStr;
            String digStr = _digitizerNames[i].substring(3);
            String digPref = "dig";
            while(digStr.length()<3) {
                digStr = "0" + digStr;
            }
            return digPref + digStr + "_" + chStr;
        }
    }


    /**
     *  Forget the data of all channels.
     */
    private void clearChData() {
        for(int i=0; i<_chData.length; ++i) {
            _chData[i] = null;
        }
        _nFilled = 0;
    }

    /**
     *  @return true when every expected channel has data
     */
    private boolean isChDataReady() {
        // check current count of channels with data against minimum
        // requirement
        if (_nFilled < _fullCount) { return false; }

        // Recounted from the slots because _nFilled counts arrivals, not channels.
        int currentLiveChans=0;
        for(int i=0; i<_chData.length; ++i) {
            if (_chData[i] != null) { ++currentLiveChans; }
        }
        // check count of channels with data against count of channels
        // currently alive
        if (_selectChannels == 0) {
            // Without a selection, this waits for as many channels as are live right now, a number
            // that can change while running.
            if (currentLiveChans < getLiveChannels()) { return false; }
        } else {
            if (currentLiveChans < _selectChannels) { return false; }
        }
        return true;
    }

    /**
     *  Save the data as one tab separated row per sample, with a column
     *  per channel. Channels with fewer samples are padded with "0".
     */
    private void storeChData() {
        // The longest channel sets the row count and, with TimeColumn, the row times. With no data
        // nAllSamples stays -1 and nothing is written.
        int nAllSamples = -1;
        int samplesIndex = -1;
        SMARTSData chData;
        for(int i=0; i<_chData.length; ++i) {
            chData = _chData[i];
            if(chData != null) {
                if(nAllSamples < chData.getNSamples()) {
                    nAllSamples = chData.getNSamples();
                    samplesIndex = i;
                }
            }
        }
        try {
            for(int i=0; i<nAllSamples; ++i) {
                _outBuf.setLength(0);
                if (_timeColumn) {
                    long rowTime = _chData[samplesIndex].getSampleTime(i);
                    _outBuf.append(Misc.places(rowTime, 3));
                }
                for(int k=0; k<_chData.length; ++k) {
                    chData = _chData[k];
                    if(chData != null) {
                        // Tabs go only between fields, so rows have no leading tab when there is
                        // no time column.
                        if (_outBuf.length() > 0) { _outBuf.append("\t"); }
                        if (i >= chData.getNSamples()) {
                            // A single sample at 1 sps is repeated on every row instead of being
                            // padded with 0.
                            if (chData.getSPS() == 1 && chData.getNSamples() == 1) {
                                // not real data, but raw state data
                                int[] iSamples = chData.getSamples();
                                if (_floatingPointOut) {
                                    _outBuf.append(iSamples[0] / _scaleFactor);
                                } else {
                                    _iToA.append(_outBuf, iSamples[0]);
                                }
                            } else {
                                _outBuf.append("0");
                            }
                        } else {
                            int[] iSamples = chData.getSamples();
                            if (_floatingPointOut) {
                                _outBuf.append(iSamples[i] / _scaleFactor);
                            } else {
                                _iToA.append(_outBuf, iSamples[i]);
                            }
                        }
                    }
                }
                _out.write(_outBuf.toString());
                _out.newLine();
                // Without ForcedFlush, rows reach the disk when the buffer fills or the file
                // closes.
                if (_forcedFlush) { _out.flush(); }
            }
        } catch(Exception ex) { UserMsg.error(ex); }
    }

    /** 
     *  Get module category 
     *  @return the module category
     */ 
    public String getCategory() { return "Debug"; }
}
