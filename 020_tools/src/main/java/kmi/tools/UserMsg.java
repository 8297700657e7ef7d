package kmi.tools;

/**
 * Logging facade. Without a listener, error and warning go to System.err and the rest to
 * System.out; a listener (kmi.smarts.lib.UserMsgRouter) receives every message as well.
 * debug output appears only in debug mode.
 */
public final class UserMsg
{
  public static final int DEBUG = 0;
  public static final int LOG = 1;
  public static final int INFO = 2;
  public static final int WARNING = 3;
  public static final int ERROR = 4;
  private static final String[] TAGS = {"DEBUG", "LOG", "INFO", "WARNING", "ERROR"};

  /** Receives each message with its level; set by the station's log router. */
  public interface Listener
  {
    void message(int level, String tag, String text);
  }

  private static volatile boolean _debugMode = false;
  private static volatile Listener _listener = null;
  private static final ThreadLocal _inside = new ThreadLocal();
  private static final GMTCalendar _cal = new GMTCalendar();

  private UserMsg()
  {
  }

  public static void setDebugMode(boolean on) { _debugMode = on; }
  public static boolean isDebugMode() { return _debugMode; }
  public static void setListener(Listener l) { _listener = l; }

  public static void debug(String msg) { if (_debugMode) out(DEBUG, msg); }
  public static void debug(Throwable t) { if (_debugMode) out(DEBUG, "" + t); }
  public static void error(String msg) { out(ERROR, msg); }
  public static void error(Throwable t) { out(ERROR, "" + t); }
  public static void warning(String msg) { out(WARNING, msg); }
  public static void info(String msg) { out(INFO, msg); }
  public static void log(String msg) { out(LOG, msg); }

  private static void out(int level, String msg)
  {
    // A listener that logs through UserMsg itself must not loop.
    if (_inside.get() != null)
      return;
    _inside.set(Boolean.TRUE);
    try
    {
      String line;
      synchronized (_cal)
      {
        _cal.setGMTMillis(System.currentTimeMillis());
        line = _cal.toString() + " [" + TAGS[level] + "]\t " + msg;
      }
      if (level >= WARNING)
        System.err.println(line);
      else
        System.out.println(line);
      Listener l = _listener;
      if (l != null)
        l.message(level, TAGS[level], msg);
    }
    catch (Throwable t)
    {
      // never throws
    }
    finally
    {
      _inside.remove();
    }
  }
}
