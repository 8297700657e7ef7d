package kmi.tools;

import java.util.HashMap;

/**
 * Paces retries: the first hasRetries() after construction or reset() returns true at once; each
 * later one sleeps the current delay (initial, doubling up to the maximum) and returns true while
 * retries remain, so there are 1 + nRetries attempts. requestRetryASAP wakes the sleepers of a group.
 */
public class RetryMgr
{
  private static final Object _lock = new Object();
  private static final HashMap _wakeups = new HashMap();

  private final int _nRetries;
  private final long _initialDelayMS;
  private final long _maxDelayMS;
  private final int _group;
  private int _attempts;
  private long _delayMS;
  private boolean _exhausted;

  public RetryMgr(int nRetries, int initialDelaySec, int maxDelaySec, int group)
  {
    _nRetries = nRetries;
    _initialDelayMS = 1000L * initialDelaySec;
    _maxDelayMS = 1000L * maxDelaySec;
    _group = group;
    reset();
  }

  public void reset()
  {
    _attempts = 0;
    _delayMS = _initialDelayMS;
    _exhausted = false;
  }

  public boolean hasRetries()
  {
    if (_attempts > _nRetries)
    {
      _exhausted = true;
      return false;
    }
    if (_attempts++ > 0)
    {
      sleep(_delayMS);
      _delayMS = Math.min(2 * _delayMS, _maxDelayMS);
    }
    return true;
  }

  public boolean isExhausted()
  {
    return _exhausted;
  }

  /** Ends the current sleep of every RetryMgr of the group. */
  public static void requestRetryASAP(int group)
  {
    synchronized (_lock)
    {
      _wakeups.put(group, wakeups(group) + 1);
      _lock.notifyAll();
    }
  }

  private static int wakeups(int group)
  {
    Integer n = (Integer)_wakeups.get(group);
    return n == null ? 0 : n;
  }

  private void sleep(long ms)
  {
    long end = System.currentTimeMillis() + ms;
    synchronized (_lock)
    {
      int seen = wakeups(_group);
      long left;
      while (wakeups(_group) == seen && (left = end - System.currentTimeMillis()) > 0)
      {
        try
        {
          _lock.wait(left);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }
}
