/*
 * Keeps bytes in an array that grows as needed and tracks the used length separately. Appends
 * write at the end in big-endian order through ByteUtil, while the get/set methods read or
 * overwrite any absolute position. setSize and ensure together keep bytes past the used length
 * from reappearing after a shrink.
 */
package kmi.tools;

/** A growable byte buffer; numbers are big-endian and indexes are absolute positions. */
public class ByteBuffer
{
  private byte[] _buf;
  private int _size;

  public ByteBuffer()
  {
    // Starts with room for 64 bytes and a size of 0.
    _buf = new byte[64];
  }

  public ByteBuffer(byte[] data, int len)
  {
    // Capacity is never below 64, even for short data.
    _buf = new byte[Math.max(len, 64)];
    System.arraycopy(data, 0, _buf, 0, len);
    _size = len;
  }

  private void ensure(int n)
  {
    if (n > _buf.length)
    {
      // Growth at least doubles the array. For example, 64 bytes in use plus a 4-byte int needs
      // 68, so the array becomes 128, which keeps repeated appends from copying on every call.
      byte[] b = new byte[Math.max(n, 2 * _buf.length)];
      System.arraycopy(_buf, 0, b, 0, _size);
      _buf = b;
    }
  }

  public void append(byte v)
  {
    ensure(_size + 1);
    _buf[_size++] = v;
  }

  public void append(int v)
  {
    ensure(_size + 4);
    ByteUtil.stuffInt(v, _buf, _size);
    _size += 4;
  }

  public void append(long v)
  {
    ensure(_size + 8);
    ByteUtil.stuffLong(v, _buf, _size);
    _size += 8;
  }

  public void append2ByteInt(int v)
  {
    ensure(_size + 2);
    ByteUtil.stuff2ByteInt(v, _buf, _size);
    _size += 2;
  }

  public void append(byte[] b, int off, int len)
  {
    ensure(_size + len);
    System.arraycopy(b, off, _buf, _size, len);
    _size += len;
  }

  public int get2ByteInt(int idx) { return ByteUtil.toInt2(_buf, idx); }
  public int get2ByteIntSE(int idx) { return ByteUtil.toIntSE2(_buf, idx); }
  public int getInt(int idx) { return ByteUtil.toInt4(_buf, idx); }
  public long getLong(int idx) { return ByteUtil.toLong(_buf, idx, 8); }
  public byte getByte(int idx) { return _buf[idx]; }
  public void setInt(int idx, int v) { ByteUtil.stuffInt(v, _buf, idx); }
  public void set2ByteInt(int idx, int v) { ByteUtil.stuff2ByteInt(v, _buf, idx); }

  /** Cuts back to n bytes, or grows with zeros. */
  public void setSize(int n)
  {
    ensure(n);
    if (n > _size)
      java.util.Arrays.fill(_buf, _size, n, (byte)0);
    _size = n;
  }

  public int size()
  {
    return _size;
  }

  /** The backing array itself; it may be longer than size(). */
  public byte[] getBuf()
  {
    return _buf;
  }

  public byte[] toByteArray(int off, int len)
  {
    // Returns a separate copy, unlike getBuf.
    byte[] b = new byte[len];
    System.arraycopy(_buf, off, b, 0, len);
    return b;
  }
}
