package kmi.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An int array that lives in RAM up to ramSamples entries and in a temporary file beyond that.
 *
 * File format (the temporary files, and the existing .pdat sample files EvtArchiver writes and
 * SUDSArchiver opens with the four-argument constructor): no header, sample i as a 4-byte
 * big-endian int (DataOutputStream.writeInt) at byte offset 4*i.
 */
public class FileBasedTempDataArray
{
  private int[] _ram = null;
  private RandomAccessFile _raf = null;
  private File _file = null;
  private boolean _ownFile = false;
  private final byte[] _b = new byte[4];

  /** A new array of size samples; name is a prefix for the temporary file, which is made unique. */
  public FileBasedTempDataArray(String name, int ramSamples, int size) throws IOException
  {
    if (size <= ramSamples)
      _ram = new int[size];
    else
    {
      _file = File.createTempFile(name + "_tmp", ".dat", new File(FileUtil.getKMITempDir()));
      _ownFile = true;
      _raf = new RandomAccessFile(_file, "rw");
      _raf.setLength(4L * size);
    }
  }

  /** Opens an existing sample file of size samples (format above); cleanup() leaves it in place. */
  public FileBasedTempDataArray(String existingPath, int ramSamples, int size, boolean existing) throws IOException
  {
    _file = new File(existingPath);
    if (!_file.isFile())
      throw new FileNotFoundException(existingPath);
    _raf = new RandomAccessFile(_file, "rw");
  }

  public synchronized void set(int value, int index)
  {
    if (_ram != null)
    {
      _ram[index] = value;
      return;
    }
    try
    {
      ByteUtil.stuffInt(value, _b, 0);
      _raf.seek(4L * index);
      _raf.write(_b);
    }
    catch (IOException e)
    {
      UserMsg.error(e);
    }
  }

  /** The sample at index; 0 past the end of an existing file or after an I/O error (reported). */
  public synchronized int get(int index)
  {
    if (_ram != null)
      return _ram[index];
    try
    {
      _raf.seek(4L * index);
      _raf.readFully(_b);
      return ByteUtil.toInt4(_b, 0);
    }
    catch (IOException e)
    {
      UserMsg.error(e);
      return 0;
    }
  }

  /** Closes the file, deleting it if it was our own temporary one. */
  public synchronized void cleanup()
  {
    _ram = null;
    if (_raf != null)
    {
      try
      {
        _raf.close();
      }
      catch (IOException e)
      {
        UserMsg.error(e);
      }
      _raf = null;
      if (_ownFile)
        _file.delete();
    }
  }
}
