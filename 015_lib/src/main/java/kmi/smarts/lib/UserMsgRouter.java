/*
 * Installs a UserMsg listener once, in doSetup(); every message after that is counted by level in
 * RuntimeParams, appended to the run log and, from WARNING up, also to the error log. Each log
 * also keeps its newest lines in memory, and getRunLogTail() and getErrorLogTail() return them.
 * Before doSetup() runs, both tails stay empty.
 */
package kmi.smarts.lib;

import java.io.IOException;
import java.util.LinkedList;

import kmi.tools.LogFile;
import kmi.tools.UserMsg;

/**
 * Routes every UserMsg of the station to SMARTSLog.txt, errors and warnings also to
 * SMARTSError.txt (both in the working directory, served by HTTPServ), counts them in RuntimeParams
 * (ErrorCount, WarningCount, LogCount) and keeps the last lines for StatusServ.
 */
public final class UserMsgRouter
{
  private static final long MAX_LOG_BYTES = 1000000L;
  private static final int TAIL_LINES = 8;
  private static final int TAIL_CHARS = 500;

  private static LogFile _runLog = null;
  private static LogFile _errorLog = null;
  private static final LinkedList _runTail = new LinkedList();
  private static final LinkedList _errorTail = new LinkedList();
  private static boolean _setup = false;

  private UserMsgRouter()
  {
  }

  public static synchronized void doSetup()
  {
    // Later calls do nothing, so the listener and the log files are set up only once.
    if (_setup)
      return;
    _setup = true;
    _runLog = open("SMARTSLog.txt");
    _errorLog = open("SMARTSError.txt");
    UserMsg.setListener(new UserMsg.Listener()
    {
      public void message(int level, String tag, String text)
      {
        route(level, tag, text);
      }
    });
  }

  private static LogFile open(String name)
  {
    try
    {
      LogFile f = new LogFile(name);
      f.setMaxSize(MAX_LOG_BYTES, 100);
      return f;
    }
    catch (IOException e)
    {
      System.err.println(name + ": " + e);
      // A null log is allowed: write() then skips the file but still keeps the tail lines.
      return null;
    }
  }

  private static void route(int level, String tag, String text)
  {
    // DEBUG messages are not counted here, but they still go to the run log below.
    if (level == UserMsg.ERROR)
      RuntimeParams.incIntParam("ErrorCount", 1);
    else if (level == UserMsg.WARNING)
      RuntimeParams.incIntParam("WarningCount", 1);
    else if (level != UserMsg.DEBUG)
      RuntimeParams.incIntParam("LogCount", 1);
    // Uses the same class lock as the synchronized tail(), so a reader never sees a list while it
    // is being changed.
    synchronized (UserMsgRouter.class)
    {
      write(_runLog, _runTail, tag, text);
      if (level >= UserMsg.WARNING)
        write(_errorLog, _errorTail, tag, text);
    }
  }

  private static void write(LogFile f, LinkedList tail, String tag, String text)
  {
    if (f != null)
    {
      f.append(tag, text);
      f.flush();
    }
    tail.add("[" + tag + "] " + text.trim());
    // Keeps only the newest TAIL_LINES (8) lines.
    if (tail.size() > TAIL_LINES)
      tail.removeFirst();
  }

  /**
   * Walks from the newest line back and stops at the first line that would push the text past 500
   * characters, which fits the 500-byte tail fields of StatusPkt_0. For example, with lines of
   * 200, 200 and then 150 characters (newest last), it takes 150, then 350 in total; the next 200
   * would make 550, so only two lines come back, oldest first.
   */
  private static synchronized String tail(LinkedList lines)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = lines.size() - 1; i >= 0; i--)
    {
      String s = lines.get(i) + "\n";
      if (sb.length() + s.length() > TAIL_CHARS)
        break;
      sb.insert(0, s);
    }
    return sb.toString();
  }

  public static String getRunLogTail()
  {
    return tail(_runTail);
  }

  public static String getErrorLogTail()
  {
    return tail(_errorTail);
  }
}
