package kmi.smarts.lib;

import java.util.Hashtable;

import kmi.seismic.Filter;
import kmi.tools.UserMsg;

/**
 * Base of the filter modules. A subclass builds <code>_filter</code> in its onCreate() from its
 * configuration. The first channel to arrive uses that filter; every further channel gets its
 * own, made by calling onCreate() again, so each stream keeps its own filter state.
 * <p>
 * Each data block of a selected channel is run through its filter, and a copy of the block
 * (same digitizer, channel and flags) carrying the filtered samples and the filter's output
 * rate is published. The start time is that of the first output sample, moved back by the
 * filter's group delay.
 * <p>
 * Configuration: <tt>Channels</tt> ("*" or "dig:ch[,dig:ch]", default "*") names the channels
 * this filter passes on; blocks of other channels are dropped.
 */
public abstract class FilterBase extends SMARTSModule
{
  /** Filter built by the subclass's onCreate(). */
  protected Filter _filter = null;

  /** One Stream per unique channel id. */
  private Hashtable _streams = new Hashtable();

  private ChannelSelection _channels = null;

  protected void onInit()
  {
    _channels = new ChannelSelection(getConfig().getValue("Channels", "*"));
    setReadyForShutdown();
  }

  protected void onArrival(String source, SMARTSData sd)
  {
    if (sd.getNSamples() <= 0 || sd.getSPS() <= 0 || (_channels != null && !_channels.isSelected(sd)))
      return;

    Stream st = (Stream) _streams.get(sd.getUniqId());
    if (st == null)
    {
      st = newStream();
      if (st == null)
        return;
      _streams.put(sd.getUniqId(), st);
    }
    // A new input rate restarts the filter.
    if (st._sps != sd.getSPS())
    {
      st._sps = sd.getSPS();
      st._filter.setSPS(st._sps);
      st._filter.reset();
    }

    int n = sd.getNSamples();
    int[] in = sd.getSamples();
    int[] out = new int[n];
    int nOut = 0;
    int first = 0;
    for (int i = 0; i < n; i++)
    {
      if (st._filter.filter(in[i]))
      {
        if (nOut == 0)
          first = i;
        out[nOut++] = st._filter.filtered();
      }
    }

    long delay = 0;
    try
    {
      delay = st._filter.groupDelay();
    }
    catch (Exception e)
    {
      delay = 0;
    }
    SMARTSData fd = (SMARTSData) sd.clone();
    fd.setSamples(out, nOut);
    fd.setSPS(st._filter.getSPS());
    fd.setStartTime(sd.getSampleTime(first) - delay);
    publishOutput(fd);
  }

  /**
   * The filter from onCreate() serves the first channel; a fresh one is made for each further
   * channel. Returns null when the filter can't be made.
   */
  private Stream newStream()
  {
    if (!_streams.isEmpty() || _filter == null)
    {
      try
      {
        onCreate();
      }
      catch (SMARTSException e)
      {
        UserMsg.error(getName() + ": " + e.getMessage());
        return null;
      }
    }
    Stream st = new Stream();
    st._filter = _filter;
    return st;
  }

  public String getCategory()
  {
    return "TriggerFilter";
  }

  /** Filter state of one channel. */
  private static class Stream
  {
    Filter _filter;
    int _sps = 0;
  }
}
