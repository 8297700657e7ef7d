package kmi.smarts.lib;

/**
 * Event recordings under way, and whether the station is going down in power-cycled mode
 * (hardware.cfg PowerCycledMode): then no new trigger may start. A graceful shutdown waits for the
 * recordings under way.
 */
public final class PowerCycleMgr
{
  private static int _recordings = 0;

  private PowerCycleMgr()
  {
  }

  public static synchronized void notifyEventRecordingStarted()
  {
    _recordings++;
  }

  public static synchronized void notifyEventRecordingEnded()
  {
    if (_recordings > 0)
      _recordings--;
  }

  static synchronized int getRecordingsUnderWay()
  {
    return _recordings;
  }

  public static boolean isPowerCycledShutdown()
  {
    return SMARTSModule.isShutdownPending()
      && SMARTSModule.getHardwareConfig().getBoolean("PowerCycledMode", false);
  }
}
