package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

/**
 * A ring buffer of byte records, in a file or (file name null) in memory: the ORB packet store.
 *
 * Offsets are logical byte positions that only grow: a record keeps its offset until it is
 * evicted, and the next record always lands at getNextDataOffset(). Logical position L lives at
 * byte L % capacity of the data area, so a record may wrap around its end.
 *
 * Layout (file and memory alike): each record is a 4-byte big-endian length n followed by its n
 * bytes. The file starts with a 16-byte header - the oldest record's offset and the next write
 * offset, each an 8-byte big-endian long - followed by the capacity-byte data area; an existing
 * file of that size is taken up again on open. What a record holds is the writer's business
 * (OrbServer: int packet id @0, short size @4, short source length @6, double time @8, source @16,
 * then the packet).
 *
 * writeRecord stores a record only when it fits; otherwise it evicts the oldest record, stores
 * nothing and returns the evicted bytes, so callers repeat it until it returns null. Readers
 * synchronize on this object and wait() on it; every stored record calls notifyAll().
 */
public class RingBufferFile
{
  private static final int HDR = 16;
  private final int _capacity;
  private final byte[] _mem;
  private final RandomAccessFile _raf;
  private long _oldest = 0;
  private long _next = 0;
  /** offset -> record length, oldest first */
  private final TreeMap _records = new TreeMap();
  private final byte[] _len = new byte[4];

  public RingBufferFile(int capacityBytes, String fileName) throws IOException
  {
    _capacity = capacityBytes;
    if (fileName == null)
    {
      _mem = new byte[capacityBytes];
      _raf = null;
      return;
    }
    _mem = null;
    boolean existing = new File(fileName).length() == HDR + capacityBytes;
    _raf = new RandomAccessFile(fileName, "rw");
    boolean ok = false;
    try
    {
      _raf.setLength(HDR + capacityBytes);
      if (existing)
        reload();
      writeHeader();
      ok = true;
    }
    finally
    {
      if (!ok)
      {
        try
        {
          _raf.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  /** Takes up the records of an existing file; starts empty if its header or records don't add up. */
  private void reload() throws IOException
  {
    _raf.seek(0);
    long oldest = _raf.readLong(), next = _raf.readLong();
    if (oldest < 0 || next < oldest || next - oldest > _capacity)
      return;
    for (long ofs = oldest; ofs < next; )
    {
      read(ofs, _len, 4);
      int n = ByteUtil.toInt4(_len, 0);
      if (n < 0 || ofs + 4 + n > next)
      {
        _records.clear();
        return;
      }
      _records.put(ofs, n);
      ofs += 4 + n;
    }
    _oldest = oldest;
    _next = next;
  }

  private void writeHeader() throws IOException
  {
    if (_raf == null)
      return;
    _raf.seek(0);
    _raf.writeLong(_oldest);
    _raf.writeLong(_next);
  }

  private void read(long ofs, byte[] b, int len) throws IOException
  {
    int pos = (int)(ofs % _capacity);
    int first = Math.min(len, _capacity - pos);
    io(pos, b, 0, first, false);
    io(0, b, first, len - first, false);
  }

  private void write(long ofs, byte[] b, int len) throws IOException
  {
    int pos = (int)(ofs % _capacity);
    int first = Math.min(len, _capacity - pos);
    io(pos, b, 0, first, true);
    io(0, b, first, len - first, true);
  }

  private void io(int pos, byte[] b, int off, int len, boolean write) throws IOException
  {
    if (len == 0)
      return;
    if (_mem != null)
    {
      if (write)
        System.arraycopy(b, off, _mem, pos, len);
      else
        System.arraycopy(_mem, pos, b, off, len);
      return;
    }
    _raf.seek(HDR + pos);
    if (write)
      _raf.write(b, off, len);
    else
      _raf.readFully(b, off, len);
  }

  /** null when rec was stored; else the evicted oldest record, and rec was not stored. */
  public synchronized byte[] writeRecord(byte[] rec) throws IOException
  {
    if (4 + rec.length > _capacity)
      throw new IOException("Record of " + rec.length + " bytes exceeds the ring buffer size " + _capacity);
    if (_next + 4 + rec.length - _oldest > _capacity)
    {
      Map.Entry e = _records.pollFirstEntry();
      byte[] old = new byte[((Integer)e.getValue()).intValue()];
      read(((Long)e.getKey()).longValue() + 4, old, old.length);
      _oldest = _records.isEmpty() ? _next : ((Long)_records.firstKey()).longValue();
      writeHeader();
      return old;
    }
    ByteUtil.stuffInt(rec.length, _len, 0);
    write(_next, _len, 4);
    write(_next + 4, rec, rec.length);
    _records.put(_next, rec.length);
    _next += 4 + rec.length;
    writeHeader();
    notifyAll();
    return null;
  }

  /** The oldest record's offset; on an empty buffer, where the next record will land. */
  public synchronized long getOldestDataOffset()
  {
    return _oldest;
  }

  public synchronized long getNextDataOffset()
  {
    return _next;
  }

  /** The offset after the record at ofs (the next record, or the write position); -1 if no record is at ofs. */
  public synchronized long getNextRecordOffset(long ofs) throws IOException
  {
    Integer n = (Integer)_records.get(ofs);
    return n == null ? -1 : ofs + 4 + n;
  }

  /** The record at ofs, or null if there is none (the write position, or evicted). */
  public synchronized byte[] readRecord(long ofs) throws IOException
  {
    Integer n = (Integer)_records.get(ofs);
    return n == null ? null : sneakPeek(ofs, n);
  }

  /** The first n bytes (at most the record) of the record at ofs, or null if there is none. */
  public synchronized byte[] sneakPeek(long ofs, int n) throws IOException
  {
    Integer len = (Integer)_records.get(ofs);
    if (len == null)
      return null;
    byte[] b = new byte[Math.min(n, len)];
    read(ofs + 4, b, b.length);
    return b;
  }

  public long getRingBufferSize()
  {
    return _capacity;
  }
}
