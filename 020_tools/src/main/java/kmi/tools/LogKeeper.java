/*
 * Wraps one static LogFile behind synchronized calls. append and flush do nothing until setFile
 * succeeds, and setFile closes any earlier file first.
 */
package kmi.tools;

import java.io.IOException;

public class LogKeeper
{
  private static LogFile _logFile = null;
  
  public static synchronized boolean setFile(String filename)
  {
    try
    {
      if(_logFile != null)
        close();
      _logFile = new LogFile(filename);
      return true;
    }
    catch (IOException e)
    {
    }
    return false;
  }
  
  /**
   * Expects a file to be set, since it calls _logFile directly without a null check.
   */
  public static synchronized void close()
  {
    _logFile.close();
    _logFile = null;
  }

  public static synchronized boolean append(String tag, String msg)
  {
    if (_logFile == null)
      return false;
    return _logFile.append(tag, msg);
  }

  public static synchronized void flush()
  {
    if (_logFile == null)
      return;
    _logFile.flush();
  }
  
}
