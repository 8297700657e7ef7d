package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A list of strings kept in a text file, one entry per line (UTF-8), so it survives a restart.
 * Each change rewrites the file at once unless deferred write is on; then write() saves it.
 */
public class DiskStringVector
{
  private final File _file;
  protected final Vector _list = new Vector();
  private boolean _deferred = false;

  /** Loads the file if it exists. */
  public DiskStringVector(String path)
  {
    _file = new File(path);
    if (!_file.isFile())
      return;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(_file), "UTF-8")))
    {
      String line;
      while ((line = in.readLine()) != null)
        _list.add(line);
    }
    catch (IOException e)
    {
      UserMsg.error("DiskStringVector: can't read " + path + ": " + e);
    }
  }

  public synchronized void setDeferredWrite(boolean deferred)
  {
    _deferred = deferred;
  }

  public synchronized void put(String s)
  {
    _list.add(s);
    changed();
  }

  public synchronized int size()
  {
    return _list.size();
  }

  public synchronized String remove(int i)
  {
    String s = (String)_list.remove(i);
    changed();
    return s;
  }

  protected void changed()
  {
    if (!_deferred)
      write();
  }

  /** Rewrites the file (through a temporary file and a rename). */
  public synchronized void write()
  {
    File dir = _file.getAbsoluteFile().getParentFile();
    dir.mkdirs();
    File tmp = new File(dir, _file.getName() + ".tmp");
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")))
    {
      for (int i = 0; i < _list.size(); i++)
        out.print(_list.get(i) + "\n");
      if (out.checkError())
      {
        UserMsg.error("DiskStringVector: can't write " + tmp);
        return;
      }
    }
    catch (IOException e)
    {
      UserMsg.error("DiskStringVector: can't write " + tmp + ": " + e);
      return;
    }
    _file.delete();
    if (!tmp.renameTo(_file))
      UserMsg.error("DiskStringVector: can't rename " + tmp + " to " + _file);
  }
}
