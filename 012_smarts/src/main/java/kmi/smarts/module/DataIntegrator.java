package kmi.smarts.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * The unit's central one-second buffer.
 * <p>
 * The per-channel one-second blocks of all front ends are grouped by nominal second. A group is
 * published, in time order and sorted by channel, once it holds every channel
 * (<tt>NChSubscribedTo</tt>, default the live channel count) or once it has waited
 * <tt>GroupTimeoutSec</tt> (default 5) without the missing ones; blocks for a second that was
 * already published are dropped. Records without samples pass straight on.
 * <p>
 * Published groups stay in the pre-event buffer for <tt>PreEventSec</tt> (site config) plus
 * <tt>BufferSec</tt> (default 30) seconds. A request (EventRecorder's) for a second is answered
 * with every block of the first buffered group at or after that second; a second not yet
 * published gets no answer. Once the buffer holds <tt>PreEventSec</tt> seconds,
 * isPreEventBufferReady() turns true and <tt>PreEvent Published</tt> is broadcast.
 * <p>
 * Runtime parameters kept: <tt>DataIntegrator.NArrivals, NIncompleteGroups, NMissingGroups,
 * RTCLastDataGap, LastDataGapCh, NGroupsQueued, NGroupsPublished, NewestNomTQueued</tt>.
 * <p>
 * Broadcasts in: <tt>DIEXTEND</tt> (sent while old data is being extracted): for the next
 * minute incomplete groups wait up to a minute.
 */
public class DataIntegrator extends SMARTSModule
{
  private static volatile boolean _preEventBufferReady = false;

  private static final long EXTEND_MS = 60000;

  /** Groups not yet published, by nominal second. */
  private TreeMap _queued = new TreeMap();
  /** Published groups kept for requests, by nominal second. */
  private TreeMap _buffer = new TreeMap();

  private int _nChSubscribedTo = 0;
  private long _groupTimeoutMS = 5000;
  private long _preEventMS = 0;
  private long _bufferMS = 0;
  private long _lastPublished = 0;
  private volatile long _extendUntil = 0;
  private ArrayList _knownIds = new ArrayList();

  private long _nArrivals = 0;
  private long _nIncompleteGroups = 0;
  private long _nMissingGroups = 0;
  private long _nGroupsPublished = 0;

  private TimeoutWorker _worker = null;

  /**
   * True once a DataIntegrator's buffer holds the pre-event time; no event should start before.
   */
  public static boolean isPreEventBufferReady()
  {
    return _preEventBufferReady;
  }

  protected void onCreate() throws SMARTSException
  {
    setReadyForShutdown();
  }

  protected void onInit()
  {
    _nChSubscribedTo = getConfig().getInt("NChSubscribedTo", getLiveChannels());
    _groupTimeoutMS = 1000L * getConfig().getInt("GroupTimeoutSec", 5);
    _preEventMS = 1000L * getSMARTSConfig().getInt("PreEventSec", 1);
    _bufferMS = _preEventMS + 1000L * getConfig().getInt("BufferSec", 30);
    updateParams();
    if (_worker == null)
    {
      _worker = new TimeoutWorker(this);
      _worker.setName(getName() + "_Timeout");
      _worker.start();
    }
  }

  protected void onArrival(String source, SMARTSData sd)
  {
    if (sd.getNSamples() <= 0)
    {
      publishOutput(sd);
      return;
    }
    synchronized (this)
    {
      _nArrivals++;
      String id = sd.getUniqId();
      if (!_knownIds.contains(id))
      {
        _knownIds.add(id);
        Collections.sort(_knownIds);
      }
      Long nominal = Long.valueOf(sd.getNominalStartTime());
      if (nominal.longValue() <= _lastPublished)
      {
        if (isDebugMask(1))
          UserMsg.debug(getName() + ": late block dropped " + id + " " + nominal);
      }
      else
      {
        Group g = (Group) _queued.get(nominal);
        if (g == null)
        {
          g = new Group();
          _queued.put(nominal, g);
        }
        g._data.put(id, sd);
      }
      release(System.currentTimeMillis());
    }
  }

  /**
   * Publishes the oldest groups while they are complete or have waited long enough, so groups
   * go out in time order.
   */
  private synchronized void release(long now)
  {
    if (!isEnabled())
    {
      updateParams();
      return;
    }
    long timeout = _groupTimeoutMS;
    if (now < _extendUntil)
      timeout = Math.max(timeout, EXTEND_MS);
    while (!_queued.isEmpty())
    {
      Long nominal = (Long) _queued.firstKey();
      Group g = (Group) _queued.get(nominal);
      boolean complete = g._data.size() >= _nChSubscribedTo;
      if (!complete && now - g._firstArrival < timeout)
        break;
      _queued.remove(nominal);
      publishGroup(nominal.longValue(), g, complete, now);
    }
    updateParams();
  }

  private void publishGroup(long nominal, Group g, boolean complete, long now)
  {
    if (!complete)
    {
      _nIncompleteGroups++;
      RuntimeParams.setParam("DataIntegrator.RTCLastDataGap", "" + now);
      String missing = "";
      for (int i = 0; i < _knownIds.size(); i++)
      {
        if (!g._data.containsKey(_knownIds.get(i)))
          missing += (missing.length() > 0 ? "~" : "") + _knownIds.get(i);
      }
      RuntimeParams.setParam("DataIntegrator.LastDataGapCh", missing);
    }
    if (_lastPublished > 0 && nominal > _lastPublished + 1000)
    {
      _nMissingGroups += (nominal - _lastPublished) / 1000 - 1;
      RuntimeParams.setParam("DataIntegrator.RTCLastDataGap", "" + now);
    }
    _lastPublished = nominal;

    // Buffered, counted and readiness decided before the group goes out, so a module acting on
    // it finds it answerable.
    _buffer.put(Long.valueOf(nominal), g);
    while (nominal - ((Long) _buffer.firstKey()).longValue() >= _bufferMS)
      _buffer.remove(_buffer.firstKey());

    if (!_preEventBufferReady
        && nominal - ((Long) _buffer.firstKey()).longValue() + 1000 >= _preEventMS)
    {
      _preEventBufferReady = true;
      Parameters p = new Parameters();
      p.setValue("Argc", "2");
      p.setValue("Argv0", "PreEvent");
      p.setValue("Argv1", "Published");
      broadcast(p);
    }

    _nGroupsPublished++;
    updateParams();
    Iterator it = g._data.values().iterator();
    while (it.hasNext())
      publishOutput((SMARTSData) it.next());
  }

  /** Answers a request with the blocks of the first buffered second at or after the one asked. */
  protected void onRequest(SMARTSData request)
  {
    Group g = null;
    synchronized (this)
    {
      long nominal = 1000 * Math.round(request.getStartTime() / 1000.0);
      java.util.SortedMap tail = _buffer.tailMap(Long.valueOf(nominal));
      if (!tail.isEmpty())
        g = (Group) tail.get(tail.firstKey());
    }
    if (g == null)
      return;
    Iterator it = g._data.values().iterator();
    while (it.hasNext())
      publishReply(request, (SMARTSData) it.next());
  }

  protected void onBroadcast(Parameters params)
  {
    if (params.getValue("Argv0", "none").equalsIgnoreCase("DIEXTEND"))
      _extendUntil = System.currentTimeMillis() + EXTEND_MS;
  }

  protected void onDisable()
  {
    UserMsg.info(getName() + ": paused");
  }

  protected void onEnable()
  {
    release(System.currentTimeMillis());
  }

  private void updateParams()
  {
    RuntimeParams.setParam("DataIntegrator.NArrivals", "" + _nArrivals);
    RuntimeParams.setParam("DataIntegrator.NIncompleteGroups", "" + _nIncompleteGroups);
    RuntimeParams.setParam("DataIntegrator.NMissingGroups", "" + _nMissingGroups);
    RuntimeParams.setParam("DataIntegrator.NGroupsPublished", "" + _nGroupsPublished);
    RuntimeParams.setParam("DataIntegrator.NGroupsQueued", "" + _queued.size());
    RuntimeParams.setParam("DataIntegrator.NewestNomTQueued",
      "" + (_queued.isEmpty() ? _lastPublished : ((Long) _queued.lastKey()).longValue()));
    if (RuntimeParams.getParam("DataIntegrator.RTCLastDataGap", null) == null)
      RuntimeParams.setParam("DataIntegrator.RTCLastDataGap", "0");
  }

  public String getCategory()
  {
    return "Base";
  }

  /** The blocks of one nominal second, sorted by channel id. */
  private static class Group
  {
    TreeMap _data = new TreeMap();
    long _firstArrival = System.currentTimeMillis();
  }

  /** Releases groups whose wait has run out when no new block comes to do it. */
  private static class TimeoutWorker extends Thread
  {
    private final DataIntegrator _integrator;

    TimeoutWorker(DataIntegrator integrator)
    {
      _integrator = integrator;
    }

    public void run()
    {
      while (!_integrator.isQuit())
      {
        Misc.sleep(250);
        _integrator.release(System.currentTimeMillis());
      }
    }
  }
}
