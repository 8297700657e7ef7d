package kmi.smarts.lib;

import java.util.Enumeration;
import java.util.Hashtable;

import kmi.seismic.Trigger;
import kmi.tools.Parameters;

/**
 * Base of the channel trigger modules. For each channel that arrives, the subclass's
 * createTriggerImpl() makes the trigger and alarm detectors (through setTriggerImpl() and
 * setAlarmImpl()); a change of sample rate makes them again.
 * <p>
 * Every sample of a block goes through the channel's trigger and alarm. A copy of the block is
 * published with its trigger flag set when any of its samples was over the trigger. When the
 * alarm state of the module changes, a <tt>NOTIFY ALARM ON|OFF</tt> broadcast is sent. The
 * <tt>NOTIFY EVENTSTART|EVENTEND</tt> broadcasts are passed to the triggers.
 * <p>
 * A <tt>KBTRI &lt;secs&gt;</tt> (keyboard) or <tt>NWTRI &lt;secs&gt;</tt> (network) broadcast flags the
 * published blocks as keyboard or network triggered, from the next block's time for &lt;secs&gt;
 * seconds; 0 or less ends it. The Voter counts these flags.
 * <p>
 * Configuration: <tt>TriggerVotes</tt> and <tt>DetriggerVotes</tt>, when given, are set as the
 * runtime parameters <tt>&lt;uniqId&gt;.TriggerVotes</tt> / <tt>.DetriggerVotes</tt> that the
 * Voter counts for each channel of this module.
 */
public abstract class TriggerBase extends SMARTSModule
{
  /** One Stream per unique channel id. */
  private Hashtable _streams = new Hashtable();

  /** Stream whose detectors createTriggerImpl() is making. */
  private Stream _creating = null;

  private boolean _alarmOn = false;

  /** Time windows of the last KBTRI and NWTRI broadcasts. */
  private FlagWindow _kb = new FlagWindow(), _nw = new FlagWindow();

  /**
   * Makes the trigger and alarm detectors of one channel and hands them over with
   * setTriggerImpl() and setAlarmImpl().
   * @param uniqStationName unique id of the channel, e.g. "dig1.ch3"
   * @param sampleRate samples per second of the channel
   */
  protected abstract void createTriggerImpl(String uniqStationName, int sampleRate);

  protected void onInit()
  {
    setReadyForShutdown();
  }

  protected void setTriggerImpl(Trigger trigger)
  {
    trigger.reset();
    _creating._trigger = trigger;
  }

  protected void setAlarmImpl(Trigger alarm)
  {
    alarm.reset();
    _creating._alarm = alarm;
  }

  /**
   * Reads the base's settings again and remakes the detectors of every channel, so new limits
   * apply to all of them.
   */
  protected void rereadDynamicTriggerBaseParameters()
  {
    Enumeration en = _streams.keys();
    while (en.hasMoreElements())
    {
      String id = (String) en.nextElement();
      create(id, (Stream) _streams.get(id));
    }
  }

  private synchronized void create(String uniqId, Stream st)
  {
    _creating = st;
    createTriggerImpl(uniqId, st._sps);
    _creating = null;
    String votes = getConfig().getValue("TriggerVotes");
    if (votes != null)
      RuntimeParams.setParam(uniqId + ".TriggerVotes", votes);
    votes = getConfig().getValue("DetriggerVotes");
    if (votes != null)
      RuntimeParams.setParam(uniqId + ".DetriggerVotes", votes);
  }

  protected void onArrival(String source, SMARTSData sd)
  {
    if (sd.getNSamples() <= 0 || sd.getSPS() <= 0)
      return;

    Stream st = (Stream) _streams.get(sd.getUniqId());
    if (st == null || st._sps != sd.getSPS())
    {
      if (st == null)
        st = new Stream();
      st._sps = sd.getSPS();
      create(sd.getUniqId(), st);
      _streams.put(sd.getUniqId(), st);
    }

    boolean triggered = false;
    boolean alarmed = false;
    int n = sd.getNSamples();
    int[] samples = sd.getSamples();
    synchronized (this)
    {
      for (int i = 0; i < n; i++)
      {
        if (st._trigger != null && st._trigger.isExceeded(samples[i]))
          triggered = true;
        if (st._alarm != null && st._alarm.isExceeded(samples[i]))
          alarmed = true;
      }
      st._alarmOn = alarmed;
    }

    SMARTSData td = (SMARTSData) sd.clone();
    SDManipulator.setTriggered(td, triggered);
    SDManipulator.setKbTriggered(td, _kb.covers(td));
    SDManipulator.setNwTriggered(td, _nw.covers(td));
    publishOutput(td);

    // The module is in alarm while any of its channels is.
    boolean alarmOn = false;
    Enumeration en = _streams.elements();
    while (en.hasMoreElements())
      alarmOn |= ((Stream) en.nextElement())._alarmOn;
    if (alarmOn != _alarmOn)
    {
      _alarmOn = alarmOn;
      Parameters p = new Parameters();
      p.setValue("Argc", "3");
      p.setValue("Argv0", "NOTIFY");
      p.setValue("Argv1", "ALARM");
      p.setValue("Argv2", alarmOn ? "ON" : "OFF");
      broadcast(p);
    }
  }

  protected void onBroadcast(Parameters params)
  {
    String cmd = params.getValue("Argv0", "none");
    if (cmd.equalsIgnoreCase("KBTRI"))
      _kb.open(params.getInt("Argv1", 1));
    if (cmd.equalsIgnoreCase("NWTRI"))
      _nw.open(params.getInt("Argv1", 1));
    if (!cmd.equalsIgnoreCase("NOTIFY"))
      return;
    String what = params.getValue("Argv1", "none");
    if (!what.equalsIgnoreCase("EVENTSTART") && !what.equalsIgnoreCase("EVENTEND"))
      return;
    boolean start = what.equalsIgnoreCase("EVENTSTART");
    synchronized (this)
    {
      Enumeration en = _streams.elements();
      while (en.hasMoreElements())
      {
        Stream st = (Stream) en.nextElement();
        if (st._trigger != null)
          st._trigger.notifyOfGlobalTrigger(start);
      }
    }
  }

  public String getCategory()
  {
    return "Trigger";
  }

  /** Detectors of one channel. */
  private static class Stream
  {
    Trigger _trigger = null;
    Trigger _alarm = null;
    int _sps = 0;
    boolean _alarmOn = false;
  }

  /** A KBTRI or NWTRI trigger: it starts at the next block and lasts its seconds. */
  private static class FlagWindow
  {
    int _secs = 0;
    long _end = 0;

    synchronized void open(int secs)
    {
      _secs = secs;
      _end = secs > 0 ? -1 : 0;
    }

    synchronized boolean covers(SMARTSData sd)
    {
      if (_end == -1)
        _end = sd.getNominalStartTime() + _secs * 1000L;
      if (_end != 0 && _end < sd.getNominalStartTime())
        _end = 0;
      return _end != 0;
    }
  }
}
