package kmi.smarts.module;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
This class handles the task of recording events.
<br>
<p>
This module does not have an associated data buffer.  Data is instead requested
from already existing buffers once a trigger arrives.  The replies are published
as the event data, starting with the system trigger information and ending with
an EOF marker.

<p>
Events are initiated in response to trigger data arriving at this module.
A recording is not started if the data directory lacks free space or a
calibration is in progress.

<h3> Configuration Parameters </h3>

<table BORDER=1 cellpadding="2">
    
 
<tr><td><tt>MinRunTime</tt></td>
    <td> Specifies the miminum run time for an event recording in seconds,
    counted from the event start time.
    </td></tr>

 <tr><td><tt>MaxSeconds</tt></td>
    <td> The maximum allowable time interval for an event in seconds (default 1800).
 </td></tr>
</table>

@see kmi.smarts.lib.SDManipulator#isTriggered
@see kmi.smarts.lib.SDManipulator#setSysTriggerInfo
@see kmi.smarts.lib.SDManipulator#setEOFMarker

**/

public class EventRecorder extends SMARTSModule
{
  /**
   * All durations are held in milliseconds. The configuration gives them in whole seconds, which
   * are multiplied by 1000; for example, PreEventSec 1 becomes 1000.
   */
  private long _preEventMS = 0;
  private long _postEventMS = 0;
  private long _minRunTimeMS = 0;
  private long _maxMS= 0;
  private int _nChannels = 0;
  private int _nChSubscribedTo = 0;
  private int _nPossibleReplies = 0;
  private int _nArrivals = 0;
  private RetrievalWorker _retrievalWorker = new RetrievalWorker(this);
  private String _utcTZ = null;
  private long _utcOffset = 0;

  protected void onCreate() throws SMARTSException
  {
  }

  protected void onInit()
  {
    _nChannels = RuntimeParams.getParams().getInt("NChannels", 1);
    _nChSubscribedTo = getConfig().getInt("NChSubscribedTo", _nChannels);
    _preEventMS = 1000 * getSMARTSConfig().getInt("PreEventSec", 1);
    _postEventMS = 1000 * getSMARTSConfig().getInt("PostEventSec", 1);
    _minRunTimeMS= 1000 * getConfig().getInt("MinRunTime", 0);
    // MinRunTime is also published in seconds as MinRunTimeSec, so other modules can read it from
    // the runtime parameters.
    RuntimeParams.getParams().setValue("MinRunTimeSec", ""+getConfig().getInt("MinRunTime", 0));
    _maxMS= 1000 * getConfig().getInt("MaxSeconds", 1800);
    // With AQClearEvent set, every init resets the persistent EventCount to 0. TotalEvents is left
    // as it is.
    if (getConfig().getBoolean("AQClearEvent", false))
    {
      RuntimeParams.getParams().setValue("AQClearEvent","true");
      getPersistentConfig().setValue("EventCount", "0");
    }
    
    // read the UTC time zone and offset from the runtime parameters
    _utcTZ = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"));
    // This offset is used only by formatTimeString, and only when a time zone string was found and
    // the caller asks for UTC. It is 0 when absent.
    _utcOffset = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);
        
    // The worker's thread name is used as the reply-to address of its requests. Naming it after
    // the module routes replies back to onReply.
    _retrievalWorker.setName(getName());
    _retrievalWorker.start();
  }

  protected void onQuit()
  {
    _retrievalWorker.interrupt();
  }

  /**
   * If no event is running, the worker can stop at once. Otherwise a helper thread lets the event
   * finish before interrupting it.
   */
  protected void onShutdownPending() 
  {
    if (!_retrievalWorker.isRetrieving())
      _retrievalWorker.interrupt();
    else 
    {
      // capture a possibly ongoing event
      new ShutdownPreparednessWorker(this).start();; 
    }
  }

  /**
   * Offline channels are subtracted, so repliesReady waits only for the channels that can answer.
   * The reply array keeps the size chosen when the worker started.
   */
  protected void onFirstArrival(String src, SMARTSData sd)
  {
    _nChannels = RuntimeParams.getParams().getInt("NChannels", 1) - Misc.atoi(
      RuntimeParams.getParam("NOfflineChannels", "0"));
    _nChSubscribedTo = _nChannels;
  }

  protected final void onArrival(String src, SMARTSData sd)
  {
    // While shutdown is pending, no new event may start. A running event still receives end-time
    // updates.
    if (isShutdownPending() && !_retrievalWorker.isRetrieving()) 
      return;
    // process trigger info.
    if (SDManipulator.isTriggered(sd)) 
    {
      // A retrigger during a recording only resets the cap to trigger time minus pre-event plus
      // MaxSeconds. For example, 10,000 - 1000 + 1,800,000 = 1,809,000.
      if (_retrievalWorker.isRetrieving()) 
        _retrievalWorker.setEventEndTime(sd.getStartTime() - _preEventMS + _maxMS);
      else 
      {
        // Check available space, don't record if shortage exists.
        if (JSupport.getDiskKBAvailable(
               FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""))) < 
            RuntimeParams.getParams().getInt("DataCushion", 0)) 
        {
         UserMsg.error("No space left for new events");
         return;
        }

      if (RuntimeParams.getParams().getBoolean("FECInProgress", false)) 
      {
        UserMsg.log("Calibration in progress - Event triggering temporarily disabled");
        return;
      }
              

        // now proceed with event recording
        getPersistentConfig().incIntParam("TotalEvents", 1);
        getPersistentConfig().incIntParam("EventCount", 1);
        // update event information
        RuntimeParams.setParam("LastEventRTC", formatTimeString(System.currentTimeMillis(), true, false));
        RuntimeParams.setParam("LastEventLocal", new LocalCalendar(System.currentTimeMillis()).toString());
        RuntimeParams.setParam("LastTriggerTime", formatTimeString(sd.getStartTime(), false, true));

        // The trigger record carries a runtime snapshot, the trigger's own parameters, this
        // recorder's name and the trigger time. The worker publishes it first.
        Parameters p = RuntimeParams.getSnapshot();
        p.append(sd.getParams());
        p.setValue("Current.Recorder", getName());
		p.setValue(getName()+".TriggerTime",""+sd.getStartTime());
        SMARTSData sysTrigInfo = new SMARTSData();
        SDManipulator.setSysTriggerInfo(sysTrigInfo, p);

        if (isDebugMask(8)) 
          UserMsg.debug(p.toString());

        // the event begins now..
        PowerCycleMgr.notifyEventRecordingStarted();
        // notify the modules about the start of event
        Parameters args = new Parameters();
        args.setValue("Argc","2");
        args.setValue("Argv0","Notify");
        args.setValue("Argv1","EventStart");
        broadcast(args);

        UserMsg.info(getName() + ": Event triggered at data stream time: " + formatTimeString(sd.getStartTime(), false, false));
        // The start time and end cap must be set before wakeup, because the worker reads them once
        // woken. The start is truncated to the second: trigger 12,345 with 1000 pre-event gives
        // 11,000.
        _retrievalWorker.setEventStartTime(sd.getStartTime() - _preEventMS);
        _retrievalWorker.setEventEndTime(sd.getStartTime() - _preEventMS + _maxMS);
        _retrievalWorker.wakeup(sysTrigInfo);
      }
    }
    else if (_retrievalWorker.isRetrieving()) 
    {
      // guaranty minimum run-time, and if needed, extend the recording time so
      // that post event contains exactly the user specified time length
      long endTime = _retrievalWorker.getEventStartTime() + _minRunTimeMS;
      long t2 = sd.getStartTime() + _postEventMS;
      if (endTime <  t2) 
        endTime = t2;
      _retrievalWorker.setEventEndTime(endTime);
    }
  }
  /** 
   * Convert time in milliseconds to a readable text representation.
   * @param timeMS time in milliseconds
   * @param utc flag requesting the local UTC offset to be applied when a time zone is known
   * @param millisFlag flag requesting the milliseconds portion to be added
   * @return text representation of time
   */
  protected String formatTimeString(long timeMS, boolean utc, boolean millisFlag) 
  {
    // A new formatter is built per call because both the module and the worker thread call this
    // method. Formatting is fixed to GMT; the offset shifts the millis, and tz is only the label
    // printed.
    DateFormat df = millisFlag ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS") : 
                                 new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("GMT"));  
 
    long utcOffs = 0;       
    String tz = "GMT";
    if (_utcTZ != null) 
    {
      tz = _utcTZ;
      if (utc) 
        utcOffs = _utcOffset;
    }
    // With utc true and an offset of 3,600,000, the printed clock reads one hour later than GMT
    // and is tagged with _utcTZ.
    return df.format(new Date(timeMS + utcOffs)) + " " + tz;
  }
  public String getCategory() {	return "Recorder"; }

  public final void onReply(SMARTSData sd) 
  {
    _retrievalWorker.setReply(sd);
  }

  /**
   * This thread polls every 5 s, up to 120 times (10 minutes), while an event is recording. If the
   * event is still running after that, it interrupts the worker and waits another 5 s.
   */
  static class ShutdownPreparednessWorker extends Thread {
    private final EventRecorder recorder;

    /**
      * @param recorder The recorder
      */
    ShutdownPreparednessWorker (EventRecorder recorder) {
      this.recorder = recorder;
    }

    public void run() 
    {
      int waitTime = 0;
      final int maxWaitTime = 120;
      final int sleepTime = 5000;

      // wait while event recording is in progress but not forever
      for (int i = 0; i < maxWaitTime && recorder._retrievalWorker.isRetrieving(); ++i) {
        Misc.sleep(sleepTime);
      }
      // try interrupting the retrieval worker
      if (recorder._retrievalWorker.isRetrieving()) {
        recorder._retrievalWorker.interrupt();
        Misc.sleep(sleepTime);
      }
      if (waitTime != 0)
          Misc.sleep(2 * sleepTime);
    }
  }

  /**
   * The worker records one event at a time. Each pass requests one second of data from the
   * existing buffers, waits for the replies, publishes them and advances.
   */
  private static class RetrievalWorker extends Thread
  {
    private boolean _isRetrieving;
    private long _eventStartTime;
    private long _endEventTime;
    private long _currentTimeIndex;
    private SMARTSData[] _replyData;
    private SMARTSData _requestorData;
    private SMARTSData _sysTriggerInfo;
    private final EventRecorder recorder;
    
    private RetrievalWorker(EventRecorder recorder) 
    {
      this.recorder = recorder;
      _isRetrieving = false;
      _eventStartTime = 0;
      _endEventTime = 0;
      _currentTimeIndex = 0;
      _replyData = null;
      _requestorData = null;
      _sysTriggerInfo = null;
    }
    
    public void run()
    {
      WatchdogZone swwz = new WatchdogZone("EventRecorder");
      SWWatchdog.addZone(swwz);      
      // The array holds twice the subscribed channel count because a channel may answer twice.
      // Replies are stored by getUniqIndex, which must stay below this size.
      recorder._nPossibleReplies = recorder._nChSubscribedTo * 2; // there is chance for doublets
      _replyData = new SMARTSData[recorder._nPossibleReplies];
      _requestorData = new SMARTSData();
      _requestorData.setReplyTo(getName());
      try 
      {
        while (!recorder.isQuit() && !isShutdownPending()) 
        {
          swwz.hit();
          if (recorder.isDebugMask(1)) 
            UserMsg.debug(getName() + " Waiting.");          
          // wait for event trigger
          synchronized(this) 
          {
            // The 5 s timeout makes quit and shutdown get checked, and the watchdog get hit, even
            // when no trigger comes.
            wait(5000);
          }
          // if we were woken up to do something..
          if (_sysTriggerInfo != null) 
          {
            // The trigger record is published before any data, so it is always the event's first
            // record.
            recorder.publishOutput(_sysTriggerInfo);
            _sysTriggerInfo = null;
            if (recorder.isDebugMask(1)) 
              UserMsg.debug(getName() + " Recording.");

            boolean debug = recorder.isDebugMask(2);
            // generate request messages
            _currentTimeIndex = _eventStartTime;
            // Retry back-off: 10 ms after a complete reply set, then 510 and 1010 ms while replies
            // are missing, never more.
            long sleepTime = 10;
            for (;;) 
            {
              if (recorder.isQuit())
                break; // normal quit

              if (isInterrupted()) 
                throw new InterruptedException(); // received interrupt
              // request data from data sources 
              requestData(_currentTimeIndex);
              if (debug) UserMsg.debug(getName() + " Requesting: " + _currentTimeIndex + " rtc: " + System.currentTimeMillis());
              // check if the recorder has enough data for output
              boolean ok = repliesReady();
              if (ok) 
              {
                swwz.hit();
                sleepTime = 10;
                if (debug) 
                  UserMsg.debug(getName() + " Request received." + " rtc: " + System.currentTimeMillis());
                publishReplies();
                // spin up time index
                _currentTimeIndex = aReply().getStartTime() + 1000;          
                // check if event time limit have reached
                if (_endEventTime > 0 && _currentTimeIndex > _endEventTime) 
                {
                  UserMsg.info(getName() + ": Event ended at data stream time: " + recorder.formatTimeString(_endEventTime, false, false));
                  endEvent();
                  break;
                }
              }
              else if (sleepTime < 1010) 
                sleepTime += 500;
              sleep(sleepTime);
            }//for
            // The flag is cleared after each event so the next wakeup can start a new one.
            RuntimeParams.setParam("EventRecorderRetrieving","0");
            _isRetrieving = false;
          }//if (_sysTriggerInfo != null)
        }//while
      }
      catch (InterruptedException ex1)
      {
        // Thread was interrupted while waiting for events
        // so clean up might be needed
        // after the catch. Do not enter anything here.
      }// try catch
      catch (Exception ex) 
      {
        UserMsg.debug(ex);
      }

      // An event still open after an interrupt or an error is closed with EOF, so consumers always
      // see an ending marker.
      if (_isRetrieving) 
      {
        UserMsg.log(getName() + ": Event closed due to interrupt");
        endEvent();
      }
      
      // *WARNING* 
      // watch for a glitch in the above while() or here!
      RuntimeParams.setParam("EventRecorderRetrieving","0");
      _isRetrieving = false;
      SWWatchdog.removeZone(swwz);
      // The worker reports readiness for shutdown only after it has stopped.
      recorder.setReadyForShutdown();
    }//run
    
    /**
     * The order is EOF, then delay, then the EventEnd broadcast, then the power manager.
     * EventEndDelay defaults to 5 s; a value of 0 or less still sleeps 5 s when AltusEVTStyle is
     * set.
     */
    public void endEvent() 
    {
      _endEventTime = 0;
      // send the EOF marker
      SMARTSData eofr = new SMARTSData();
      SDManipulator.setEOFMarker(eofr);
      recorder.publishOutput(eofr);
      // Optional event end delay (in seconds)
      int eventEndDelay = recorder.getConfig().getInt("EventEndDelay", 5);
      if (eventEndDelay > 0) 
        Misc.sleep(eventEndDelay * 1000);
      else if (RuntimeParams.getParams().getBoolean("AltusEVTStyle", false))
        Misc.sleep(5 * 1000); // short delay in Altus EVT style
      // notify the modules about the end of event
      Parameters args = new Parameters();
      args.setValue("Argc","2");
      args.setValue("Argv0","Notify");
      args.setValue("Argv1","EventEnd");
      broadcast(args);

      // the event ended now..
      PowerCycleMgr.notifyEventRecordingEnded();
      if (recorder.isDebugMask(4)) 
        UserMsg.debug(getName()+" EOF marker sent.");
    }
    
    /**
     * The flag and trigger record are set before notify, so the worker finds them when it returns
     * from wait. Calls made during a recording or a pending shutdown are ignored.
     */
    public void wakeup(SMARTSData sysTrigInfo) 
    {
      if (!_isRetrieving && !isShutdownPending()) 
      {
        RuntimeParams.setParam("EventRecorderRetrieving","1");
        _isRetrieving = true;
        _sysTriggerInfo = sysTrigInfo;
        synchronized(this) 
        {
          notify();
        }
      }
    }
    
    public boolean isRetrieving() 
    {
      return _isRetrieving;    
    }
    
    public void setEventStartTime(long t) 
    {
      // Truncates to a whole second: 11,345 becomes 11,000.
      _eventStartTime = 1000 * (t / 1000);
    }
    
    public long getEventStartTime() 
    {
      return _eventStartTime;
    }
    
    public void setEventEndTime(long t) 
    {
      _endEventTime= t;
    }
    
    public void setReply(SMARTSData sd) 
    {
      // Null replies are ignored. A reply overwrites any earlier one with the same index.
      if (sd != null)
        _replyData[sd.getUniqIndex()] = sd;
    }

    private void requestData(long t) 
	{
      // Old replies are cleared before each request so they cannot count toward the next second.
      clearReplies();
      _requestorData.setStartTime(t);
      recorder.publishRequest(_requestorData);
    }
    
    private boolean repliesReady() 
	{
      // Ready once the number of filled slots reaches the subscribed channel count.
      int n = 0;
      for (int i = 0; i < recorder._nPossibleReplies; ++i) 
        if (_replyData[i] != null)
          ++n;
      if (n < recorder._nChSubscribedTo)
        return false;
      return true;
    }

    private SMARTSData aReply() 
	{
      for (int i = 0; i < recorder._nPossibleReplies; ++i) 
        if (_replyData[i] != null)
          return _replyData[i];
      return null;
    }

    private void clearReplies() 
	{
      for (int i = 0; i < recorder._nPossibleReplies; ++i)
        _replyData[i] = null;
    }

    private void publishReplies() 
	{
      for (int i = 0; i < recorder._nPossibleReplies; ++i) 
        if (_replyData[i] != null)
          recorder.publishOutput(_replyData[i]);      
    }
  }//RetrievalWorker
}
