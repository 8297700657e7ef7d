package kmi.tools;

/** A fixed-size byte FIFO. */
public class CircularBuffer
{
  private final byte[] _buf;
  private int _head = 0;   // next byte to read
  private int _used = 0;

  public CircularBuffer(int sizeBytes)
  {
    _buf = new byte[sizeBytes];
  }

  /** Stores as much of b[off..off+len) as fits; returns the number of bytes stored. */
  public synchronized int write(byte[] b, int off, int len)
  {
    int n = Math.min(len, _buf.length - _used);
    for (int i = 0; i < n; i++)
      _buf[(_head + _used + i) % _buf.length] = b[off + i];
    _used += n;
    return n;
  }

  public synchronized int bytesUsed()
  {
    return _used;
  }

  /** Copies up to len waiting bytes without consuming them; returns the number copied. */
  public synchronized int peek(byte[] b, int off, int len)
  {
    int n = Math.min(len, _used);
    for (int i = 0; i < n; i++)
      b[off + i] = _buf[(_head + i) % _buf.length];
    return n;
  }

  /** Consumes up to len bytes; returns the number read (0 when empty). */
  public synchronized int read(byte[] b, int off, int len)
  {
    int n = peek(b, off, len);
    _head = (_head + n) % _buf.length;
    _used -= n;
    return n;
  }
}
