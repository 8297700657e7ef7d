package kmi.smarts.module;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import kmi.altus.GenericEvent;
import kmi.smarts.lib.FileFrontEndBase;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.LogFile;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * This module processes ALTUS/GenericEvent files (.evt) and translates them into
 * SMARTSData records, one record per channel and second. <p>
 *
 * Each sample is scaled by the channel's ADC full scale divided by its full scale
 * and by 1000 before being stored as an integer.
 * <p>
 * The state of health information of every file is stored in the runtime parameters,
 * broadcast to the other modules and written to a SOH logfile.
 */

public class EvtFileFrontEnd extends FileFrontEndBase
{
  /**
   * readTimeSeriesFromFile writes its error text here, and that text becomes the IOException
   * message.
   */
  private StringBuffer _errMsg = new StringBuffer();
  private LogFile _sohLog = null;

  protected void onCreate() throws SMARTSException
  {
    super.onCreate();
    // open SOH logfile
    int maxSize = getConfig().getInt("SOHLogMaxBytes", 1000000);
    try { _sohLog =  new LogFile(getName() + "_SOHLog.txt"); }
    catch (java.io.IOException ex) 
    {
      throw new SMARTSException(ex.getMessage());
    }
 	// The second limit is derived from the first: 1,000,000 gives 1250.
 	_sohLog.setMaxSize(maxSize, maxSize/800);
    setFileExtension(".evt");
    // Nothing needs flushing before shutdown, so the module is ready immediately.
    setReadyForShutdown();
  }

  protected void onQuit()
  {
    if (_sohLog != null)
      _sohLog.close();
  }
  
  /**
   * Records are ordered by second, then by channel, with channel numbers starting at 1.
   */
  protected Vector processFile(String fileName) throws java.io.IOException
  {
    GenericEvent evt = new GenericEvent();
    try {
      evt.loadFromFile(fileName);
      if (!evt.readTimeSeriesFromFile(fileName, _errMsg)) 
        throw new IOException(_errMsg.toString()); // throw out the rest
      // now convert our binary arrays into SMARTSData records
      Vector lDataToPublish = new Vector();
      // gather required info
      int channels = evt.getUsedChannels(); // number of used channels
      int scanCount = evt.getScanCount(); // number of samples per channel
      // The start time is taken in milliseconds, and each block of sps samples is stamped 1000 ms
      // later than the previous one.
      long ts = evt.getStartTime(); // start time of current sample
      int sps = evt.getSampleRate();         

      String sensorID = digNameToTagName(evt.getStationID());
      if (isDebugMask(1)) 
        UserMsg.debug(getName()+": Processing "+fileName+" ("+scanCount/sps+" sec/"+ sps + " sps)");
      // process SOH info
      processSOHInfo(evt);
      // convert 
      for (int n = 0; n < scanCount; n += sps) 
      {               
        // consider as many as 'sps' samples at a time
        for (int ch = 0; ch < channels; ++ch) 
        {
          // Example: ADC full scale 8,388,608 over full scale 2.5 and 1000 gives a factor of
          // 3355.4432. The int cast truncates toward zero.
          double dbMilliVoltsPerUnit = evt.getFullScaleADC(ch) / evt.getFullScale(ch)/
                                             1000.0;
          int[] data = new int[Math.min(sps, scanCount - n)];
          for (int i = 0; i < data.length; ++i)
        	{
           	data[i] = (int)((evt.getEvtData(ch, n + i) * dbMilliVoltsPerUnit));
          }
          lDataToPublish.add(new SMARTSData(data, ts, sps, ch + 1 , sensorID));
        }//for ch
        ts += 1000; // step up time index by one second
      }//for n      
      
      // return vector to caller thread
      return lDataToPublish;
    }
    finally {
      // Runs even when loading or reading fails.
      evt.cleanupBeforeExit(); // done with data 
    }
  }
  
  
  // parse the EVT file for SOH information 
  private void processSOHInfo(GenericEvent evt) 
  {
    StringBuffer buff = new StringBuffer();
    String stationID = evt.getStationID();
    buff.append(stationID).append("; ");
    buff.append((float)evt.getBatteryVoltage()).append("V; ");
    // Temperature is truncated to whole degrees and printed as a float, as in 23.0C.
    buff.append((float)(int)evt.getTemperature()).append("C; ");
    buff.append(evt.getClockSource()).append("; ");
    long t = evt.getGpsLastLock(0);
    // A non-positive last-lock time is reported as "Never".
    if (t <= 0) 
      buff.append("Never");
    else 
      buff.append(new Date(t).toString());
    String info = buff.toString();
    // Save info in runtime params..
    RuntimeParams.setParam(stationID + ".SOH", info);
    // broadcast the info
    Parameters p = new Parameters();
    p.setValue("Argc","2");
    p.setValue("Argv0","EvtSOHInfo");
    p.setValue("Argv1",info);
    broadcast(p);
    // Also write info to a SOH logfile
    _sohLog.append(null, info);
  }
}
