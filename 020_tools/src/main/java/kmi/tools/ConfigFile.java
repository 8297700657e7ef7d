/*
 * Holds string parameters that mirror a Properties-syntax file: read() loads the file into the
 * inherited map, write() saves the whole map, and setValue saves after each change unless deferred
 * write is on. The _dirty flag marks unsaved changes, so switching deferral off saves them. A file
 * name must be set before reading or writing.
 */
package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Parameters kept in a file of java.util.Properties syntax. setValue writes the whole file through
 * at once unless deferred write is on.
 */
public class ConfigFile extends Parameters
{
  private static final long serialVersionUID = 1L;
  private String _fileName = null;
  private boolean _deferredWrite = false;
  private boolean _dirty = false;

  public ConfigFile()
  {
  }

  public ConfigFile(String fileName)
  {
    _fileName = fileName;
  }

  public synchronized void setFileName(String fileName)
  {
    _fileName = fileName;
  }

  /** Replaces the contents with the file's; a missing file throws FileNotFoundException. */
  public synchronized void read() throws IOException
  {
    Properties p = new Properties()
    {
      private static final long serialVersionUID = 1L;
      // Keeps the file's order.
      public synchronized Object put(Object k, Object v)
      {
        _map.put((String)k, (String)v);
        return super.put(k, v);
      }
    };
    InputStream in = new FileInputStream(_fileName);
    try
    {
      // Cleared only once the file has opened, so a missing file leaves the old contents in place.
      _map.clear();
      p.load(in);
    }
    finally
    {
      in.close();
    }
  }

  public synchronized void write() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = _map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry)it.next();
      // Each entry goes through its own Properties so it gets Properties escaping while the output
      // keeps _map's iteration order.
      Properties one = new Properties();
      one.setProperty((String)e.getKey(), (String)e.getValue());
      java.io.StringWriter sw = new java.io.StringWriter();
      one.store(sw, null);
      // store() writes a date comment line first
      String s = sw.toString();
      // Keeping everything after the first '\n' drops the comment line whether the line separator
      // is "\n" or "\r\n".
      sb.append(s.substring(s.indexOf('\n') + 1));
    }
    File f = new File(_fileName);
    if (f.getParentFile() != null)
      f.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(f);
    try
    {
      out.write(sb.toString().getBytes("ISO-8859-1"));
    }
    finally
    {
      out.close();
    }
    // Cleared only after a full write; a failing write throws first and leaves the changes marked
    // unsaved.
    _dirty = false;
  }

  public synchronized void setDeferredWrite(boolean deferred)
  {
    _deferredWrite = deferred;
    // Turning deferral off saves the changes made while it was on.
    if (!deferred && _dirty)
      writeThrough();
  }

  public synchronized void setValue(String tag, String value)
  {
    super.setValue(tag, value);
    _dirty = true;
    if (!_deferredWrite)
      writeThrough();
  }

  private void writeThrough()
  {
    // With no file name nothing is saved and _dirty stays set.
    if (_fileName == null)
      return;
    try
    {
      write();
    }
    catch (IOException e)
    {
      // Errors are reported rather than thrown, so setValue declares no IOException.
      UserMsg.error("ConfigFile " + _fileName + ": " + e);
    }
  }

  public synchronized Object clone()
  {
    ConfigFile c = new ConfigFile(_fileName);
    c._map.putAll(_map);
    c._deferredWrite = _deferredWrite;
    return c;
  }
}
