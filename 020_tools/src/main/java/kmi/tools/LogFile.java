/*
 * Appends timestamped lines to a text file opened in append mode, and optionally keeps the file
 * under a size cap. Every write goes through appendPreFormatted, which checks the size first. Once
 * the file reaches the cap, it is renamed to a .TMP copy, the oldest lines are dropped, and the
 * rest are copied into a newly opened writer. The text of the last successful write is kept for
 * getLastText.
 */
package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LogFile
{
  private FileWriter _writer = null;
  private GMTCalendar _gmtCalendar = new GMTCalendar();
  private String _filename = null;
  private int _trimByNLines = 0;
  private long _maxBytes = 0L;
  private String _lastText = null;
  
  public LogFile(String filename) throws IOException
  {
    _filename = filename;
    _writer = new FileWriter(_filename, true);
  }

  public void setMaxSize(long maxBytes, int trimLines)
  {
    _maxBytes = maxBytes;
    // A positive cap below 1024 bytes is raised to 1024, and fewer than 10 trim lines become 10. A
    // cap of zero or less turns trimming off, because manageFileLength then returns at once.
    if(_maxBytes >0 && _maxBytes < 1024L ) _maxBytes = 1024L;
    _trimByNLines = trimLines;
    if(_trimByNLines < 10) _trimByNLines = 10;
  }
  
  public void close()
  {
    try
    {
      if (_writer != null)
      {
        _writer.close();
        _writer = null;
      }
    }
    catch (IOException e)
    {
      UserMsg.error(e);
    }
  }

  public String getFormattedStr(String tag, String msg)
  {
    _gmtCalendar.setGMTMillis(System.currentTimeMillis());
    StringBuffer sb = new StringBuffer(_gmtCalendar.toString());
    if (tag != null)
    {
      sb.append(" [");
      sb.append(tag);
      sb.append("]\t");
    }
    sb.append(" ");
    sb.append(msg);
    // Misc.EOL is added only when the message does not already end with it.
    if(!msg.endsWith(Misc.EOL))
      sb.append(Misc.EOL);
    return sb.toString();
  }
  
  public synchronized boolean append(String tag, String msg)
  {
    if (_writer == null)
      return false;
    return appendPreFormatted(getFormattedStr(tag, msg));
  }
  
  public synchronized String getLastText()
  {
    return _lastText;
  }

  public synchronized boolean appendPreFormatted(String msg)
  {
    // The size check runs before the write, so the file can pass the cap by this message until the
    // next call.
    manageFileLength();
    if (_writer == null)
      return false;
    try
    {
      _writer.write(msg);
      _lastText = msg;
    }
    catch (IOException e1)
    {
      return false;
    }
    return true;
  }

  public synchronized void flush()
  {
    if (_writer == null)
      return;
    try
    {
      _writer.flush();
    }
    catch (IOException e)
    {
      UserMsg.error(e);
    }
  }

  private void manageFileLength()
  {
    if( _maxBytes < 1 )
      return;
    
    File f = new File(_filename);
    // This measures the file on disk, so text still held in the writer and not yet flushed is not
    // counted.
    if (f.length() < _maxBytes)
      return;

    if (_writer != null)
      close(); // Release the file before renaming it

    String tmpFilename = _filename + ".TMP";
    File tmpFile = new File(tmpFilename);
    tmpFile.delete();
    f.renameTo(tmpFile);
    BufferedReader rd = null;
    try
    {
      _writer = new FileWriter(_filename, true);
      rd = new BufferedReader(new FileReader(tmpFilename));
      String line = null;
      // Skip first _trimByNLines lines
      for (int i = 0; i < _trimByNLines; i++)
      {
        // Skips the oldest _trimByNLines lines; if the file has fewer lines than that, the
        // rewritten file ends up empty.
        if((line = rd.readLine()) == null)
          break;
      }
      // Copy the remaining lines into the new file
      while ((line = rd.readLine()) != null)
      {
        _writer.write(line);
        _writer.write(Misc.EOL);
      }
      rd.close();
      tmpFile.delete();
    }
    catch (IOException ex)
    {
      System.err.println(ex.toString());
      if (rd != null)
      {
        try
        {
          rd.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  protected void finalize() throws Throwable
  {
    close();
  }

}
