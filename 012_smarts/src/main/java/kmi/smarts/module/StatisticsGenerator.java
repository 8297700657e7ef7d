/*
 * Buffers incoming sample packets per digitizer channel into temporary files, and when an
 * end-of-file marker arrives it reads each file back, converts ADC counts to volts and publishes
 * summary statistics as runtime parameters. onArrival opens a session on the first enabled data
 * packet, maps each (digitizer id, channel number) pair to a slot and serializes the packet into
 * that slot's file. close detaches the shared SessionData and hands it to finishProcessing, which
 * builds a DataSet per channel, records overall start, end and duration, then deletes the temp
 * files. onInit must run before data arrives, because it sizes the slot tables from the live
 * channel count.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class StatisticsGenerator extends SMARTSModule
{
  /**
   * Slot table indexed like the SessionData arrays; a slot whose channel number is 0 counts as
   * free and is claimed by the next unknown pair.
   */
  private String[] _digitizerNames = null;
  private int[] _channelNumbers = null;
  /**
   * Current session, or null when closed; close nulls it before processing so the next arrival
   * opens a fresh session.
   */
  protected SessionData _sessionData = null;
  private int _nChannels = 0;
  private boolean _opened = false;
  /**
   * Wall-clock time of the last pause taken by conditionalSleep.
   */
  protected long _lastSleepTime = 0L;

  /**
   * Per-slot state of one recording session: outSMARTSData counts the packets written to each
   * slot's temp file, and finishProcessing reads back exactly that many.
   */
  private class SessionData
  {
    public int[] outSMARTSData;
    public String[] tempFileName;
    public FileOutputStream[] outFile;
    public ObjectOutputStream[] outStream;

    public void init()
    {
      outSMARTSData = new int[_nChannels];
      tempFileName = new String[_nChannels];
      outFile = new FileOutputStream[_nChannels];
      outStream = new ObjectOutputStream[_nChannels];
      for (int ch = 0; ch < _nChannels; ch++) {
        outSMARTSData[ch] = 0;
        outFile[ch] = null;
        outStream[ch] = null;
        // Each name is built from the temp dir, module name, current millis and slot, e.g.
        // "<tmp>/<name>_<millis>_C2.stattmp", so every session gets new files.
        tempFileName[ch] = FileUtil.getKMITempDir();
        // Adds a separator when the temp dir lacks one, so the name is not glued onto the
        // directory name.
        if (!tempFileName[ch].endsWith(File.separator)) {
          tempFileName[ch] = (new StringBuffer()).append(tempFileName[ch]).append(File.separator).toString();
        }
        tempFileName[ch] = (new StringBuffer()).append(tempFileName[ch]).append(getName()).append("_").append(System.currentTimeMillis()).append("_C").append(ch).append(".stattmp").toString();
      }
    }
  }

  protected void onCreate() throws SMARTSException
  {
  }

  protected void onInit()
  {
    // Any open session is summarized first, since the slot tables are about to be rebuilt for the
    // current channel count.
    close();
    _nChannels = getLiveChannels();
    _digitizerNames = new String[ _nChannels ];
    _channelNumbers = new int[ _nChannels ];
    for (int ch = 0; ch < _nChannels; ch++) {
      _digitizerNames[ch] = null;
      _channelNumbers[ch] = 0;
    }
    _opened = false;
    setReadyForShutdown();
  }

  protected void onQuit()
  {
  }

  /**
   * Opens the station accumulator in preparation for receiving data.
   * Any accumulator already open is closed first. Returns false if a
   * shutdown is pending.
   */
  private boolean open()
  {
    boolean result = false;
    close();
    if (isShutdownPending()) {
      return result;
    }
    if (isDebugMask(4)) {
      UserMsg.debug((new StringBuffer()).append( "StatisticsGenerator: ").append( getName()).append( " Opening.").toString());
    }
    // A new SessionData per open gives fresh temp file names and zeroed counts.
    _sessionData = new SessionData();
    _sessionData.init();
    _opened = true;
    return _opened;
  }

  /**
   * Synchronized on this, like the block in onArrival, so arrivals wait while finishProcessing
   * runs rather than writing into a session being read back.
   */
  private synchronized void close()
  {
    if (_opened == false || _sessionData == null) {
      return;
    }
    SessionData tempSession = _sessionData;
    _sessionData = null;
    finishProcessing(tempSession);
    _opened = false;
    if (isDebugMask(4)) {
      UserMsg.debug((new StringBuffer()).append( "StatisticsGenerator: ").append( getName()).append( " Closing.").toString());
    }
  }

  protected final void onArrival(String source, SMARTSData curData)
  {
    int channelIndex;

    if (curData == null) {
      return;
    }
    else if (SDManipulator.isEOFMarker(curData)) {
      // The marker closes on a separate thread, so the arrival thread is not held while the files
      // are read back and summarized.
      new Thread(
        new Runnable()
        {
          public void run()
          {
            close();
          }
        }
      ).start();
      return;
    }
    else if (SDManipulator.isSysTriggerInfo(curData)) {
      return;
    }

    if (isEnabled() == false) {
      return;
    }
    synchronized(this) {
      if (_opened == false) {
        if (open() == false) {
          return;
        }
      }
      String curName = curData.getDigitizerId();
      int curChanNum = curData.getChNumber();
      if (isDebugMask(1)) {
        UserMsg.debug( (new StringBuffer()).append( getName()).append( ": ").append( "Data arrival from " ).append( curName ).append( ", ch" ).append( curChanNum).toString());
      }
     // Scans slots in order: the first slot matching both id and channel wins, otherwise the first
     // free slot is claimed. With slots (A,1), (A,2), free, a packet from (B,1) gets slot 2; with
     // no free slot the packet is dropped.
     channelIndex = -1;
     for (int ch = 0; ch < _nChannels; ch++) {
        if (_digitizerNames[ch] != null &&
            curName.equals(_digitizerNames[ch]) &&
            curChanNum == _channelNumbers[ch]) {
          channelIndex = ch;
          break;
        }
        if (_channelNumbers[ch] == 0) {
          _digitizerNames[ch] = curName;
          _channelNumbers[ch] = curChanNum;
          channelIndex = ch;
          break;
        }
      }
      if (channelIndex < 0) {
        return;
      }
      try {
        // The writer is created on the slot's first packet; if the file cannot be created the
        // packet is dropped and the next packet tries again.
        if (_sessionData.outStream[channelIndex] == null) {
          try {
            _sessionData.outFile[channelIndex] =
              new FileOutputStream(_sessionData.tempFileName[channelIndex]);
            _sessionData.outStream[channelIndex] =
              new ObjectOutputStream(
                new BufferedOutputStream(
                  _sessionData.outFile[channelIndex]));
          }
          catch (FileNotFoundException e) {
            _sessionData.outFile[channelIndex] = null;
            _sessionData.outStream[channelIndex] = null;
            return;
          }
          _sessionData.outSMARTSData[channelIndex] = 0;
        }
        _sessionData.outStream[channelIndex].writeObject(curData);
        _sessionData.outSMARTSData[channelIndex]++;
      }
      catch (IOException e) {
        // After a write failure the slot's file is closed and its count reset, so finishProcessing
        // reads nothing from it; a later packet recreates the file from empty.
        if (_sessionData.outFile[channelIndex] != null) {
          try {
            _sessionData.outFile[channelIndex].close();
          }
          catch (IOException e2) {
          }
        }
        _sessionData.outFile[channelIndex] = null;
        _sessionData.outStream[channelIndex] = null;
        _sessionData.outSMARTSData[channelIndex] = 0;
      }
    }
  }
  
  /**
   * Defaults: 2^23 = 8388608 full-scale counts and 2.5 full scale give adcToVolts = 2.5 / 8388608,
   * about 2.98e-7 volts per count.
   */
  protected void finishProcessing(SessionData sessionData)
  {
    double[] dataArray = null;
    int nData = 0, ch;
    String uniqId = "";
    Parameters params = RuntimeParams.getParams();
    boolean recData = false;
    long earliest = Long.MAX_VALUE, latest = Long.MIN_VALUE;

    for (ch = 0; ch < _nChannels; ch++) {
      double FullScaleADCCounts = (1<<23);
      double Sensitivity = 1.25;
      double FullScale = 2.5;
      double adcToVolts = FullScale / FullScaleADCCounts;
      boolean doSummary = false;
      SMARTSData curData;
      ObjectInputStream inStream = null;

      // The writer is flushed and closed before reopening the file, so every buffered object is on
      // disk for the reader.
      if (sessionData.outStream[ch] != null) {
        try {
          sessionData.outStream[ch].flush();
          sessionData.outFile[ch].close();
          sessionData.outStream[ch] = null;
          sessionData.outFile[ch] = null;
          FileInputStream inFile = new FileInputStream(sessionData.tempFileName[ch]);
          inStream = new ObjectInputStream(new BufferedInputStream(inFile));
        }
        catch (IOException e) {
          break;
        }
      }

      // Reads as many objects as were counted when writing; doSummary becomes true once any packet
      // is read.
      for (int nSMARTSData = 0; ; nSMARTSData++) {
        if (nSMARTSData < sessionData.outSMARTSData[ch]) {
          recData = true;
        }
        else break;
        if (inStream != null) {
          try {
            curData = (SMARTSData)inStream.readObject();
            doSummary = true;
            // Reading back can be long, so the loop pauses now and then.
            conditionalSleep();
          }
          catch (ClassNotFoundException e) {
            recData = false;
            break;
          }
          catch (IOException e) {
            recData = false;
            break;
          }
        }
        else {
          break;
        }
        // earliest and latest span packet start times across all channels, not per channel.
        long curStart = curData.getStartTime();
        if (curStart < earliest) {
          earliest = curStart;
        }
        if (curStart > latest) {
          latest = curStart;
        }
        
        // The first packet of a channel sets uniqId and loads calibration keyed by it, e.g.
        // "<uniqId>.Sensitivity"; if "<uniqId>.SOH" is true the channel gets no summary.
        if (nSMARTSData == 0) {
          uniqId = curData.getUniqId();
          if (params.getBoolean((new StringBuffer()).append(uniqId).append(".SOH").toString(), false)) {
            doSummary = false;
            break;
          }
          FullScaleADCCounts = 
            (params.getDouble((new StringBuffer()).append(uniqId).append(".FullScaleADCCounts").toString(), FullScaleADCCounts));
          Sensitivity = params.getDouble((new StringBuffer()).append(uniqId).append(".Sensitivity").toString(), Sensitivity);
          FullScale = params.getDouble((new StringBuffer()).append(uniqId).append(".FullScale").toString(), FullScale);
          adcToVolts = FullScale / FullScaleADCCounts;
          // Holds SPS × packet count samples, e.g. 100 sps and 60 packets give 6000 values;
          // samples past that are ignored by the length check below.
          dataArray = new double[ curData.getSPS() * sessionData.outSMARTSData[ch] ];
          nData = 0;
        }

        int[] curSamples = curData.getSamples();
        for (int n = 0; n < curData.getNSamples(); n++) {
          if (nData < dataArray.length) {
            dataArray[nData++] = ((double)curSamples[n] * adcToVolts);
          }
        }
      }

      // release the temp file so it can be deleted below
      if (inStream != null) {
        try {
          inStream.close();
        }
        catch (IOException e) {
        }
      }

      // A summary needs at least one packet read back and no SOH flag.
      if (doSummary == true) {
        DataSet dataSet = new DataSet(dataArray);
        doDataSetProcessing(dataSet, uniqId, Sensitivity, FullScale);
      }
    }
    // Times are in milliseconds: with earliest 0 and latest 59000, EndTime is latest plus 1000 and
    // Duration is (59000 + 1500) / 1000 = 60 by integer division.
    if (recData == true) {
      RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append("StartTime").toString(), (new GMTCalendar(earliest)).toString());
      RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append("EndTime").toString(), (new GMTCalendar(latest+1000L)).toString());
      RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append("Duration").toString(), (new StringBuffer()).append("").append( ( ( (latest-earliest) + 1500L)/1000L ) ).toString());
    }
    // Closes any writer still open and deletes each slot's temp file, whether or not it was
    // summarized.
    for (ch = 0; ch < _nChannels; ch++) {
      try {
        if (sessionData.outStream[ch] != null) {
          sessionData.outStream[ch].flush();
          sessionData.outFile[ch].close();
          sessionData.outStream[ch] = null;
          sessionData.outFile[ch] = null;
        }
        sessionData.outSMARTSData[ch] = 0;
        new File(sessionData.tempFileName[ch]).delete();
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Pauses 100 ms at most once per second of wall time, leaving the CPU to other threads during
   * long read-backs.
   */
  protected void conditionalSleep() {
    long currentTime = System.currentTimeMillis();

    if ( (currentTime - _lastSleepTime) > 1000L) {
      _lastSleepTime = currentTime;
      Misc.sleep(100L);
    }
  }

  protected void doDataSetProcessing(DataSet s, String uniqId, double Sensitivity,
                                     double FullScale)
  {
    // Mean is taken before removeMean, and the peaks after it; values are divided by Sensitivity,
    // so a 0.625 V mean with sensitivity 1.25 is stored as 0.5 under "<name>.<uniqId>.Mean".
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("Mean").toString(), (new StringBuffer()).append("").append( s.mean() / Sensitivity ).toString());
    s.removeMean();
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("AbsPeak").toString(), (new StringBuffer()).append("").append( s.absPeak() / Sensitivity ).toString());
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("MaxPeak").toString(), (new StringBuffer()).append("").append( s.maxPeak() / Sensitivity ).toString());
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("MinPeak").toString(), (new StringBuffer()).append("").append( s.minPeak() / Sensitivity ).toString());
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("RmsInG").toString(), (new StringBuffer()).append("").append( s.rmsInG(Sensitivity) ).toString());
    RuntimeParams.setParam( (new StringBuffer()).append(getName()).append(".").append( uniqId ).append(".").append("RmsIndB").toString(), (new StringBuffer()).append("").append(s.rmsIndB(FullScale)).toString());
  }

  public String getCategory()
  {
    return "Statistics";
  }

}
