package kmi.smarts.lib;

/**
 * A piece of work watched by SWWatchdog: the owner calls hit() at least once per timeout, or the
 * watchdog resets the unit.
 */
public class WatchdogZone
{
  private final String _name;
  private final long _timeoutMS;
  private volatile long _lastHitRTC;

  /** 300 s timeout. */
  public WatchdogZone(String name)
  {
    this(name, 300);
  }

  public WatchdogZone(String name, int timeoutSec)
  {
    _name = name;
    _timeoutMS = timeoutSec * 1000L;
    _lastHitRTC = System.currentTimeMillis();
  }

  public void hit()
  {
    _lastHitRTC = System.currentTimeMillis();
  }

  public long getLastHitRTC()
  {
    return _lastHitRTC;
  }

  public long getTimeoutMS()
  {
    return _timeoutMS;
  }

  public String getName()
  {
    return _name;
  }
}
