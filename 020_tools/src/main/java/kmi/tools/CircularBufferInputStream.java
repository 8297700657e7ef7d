package kmi.tools;

import java.io.InputStream;

/** Reads a CircularBuffer; never blocks: an empty buffer reads as end of stream (-1). */
public class CircularBufferInputStream extends InputStream
{
  private final CircularBuffer _cb;
  private final byte[] _one = new byte[1];

  public CircularBufferInputStream(CircularBuffer cb)
  {
    _cb = cb;
  }

  public int read()
  {
    return _cb.read(_one, 0, 1) == 1 ? _one[0] & 0xFF : -1;
  }

  public int read(byte[] b, int off, int len)
  {
    if (len == 0)
      return 0;
    int n = _cb.read(b, off, len);
    return n == 0 ? -1 : n;
  }

  public int available()
  {
    return _cb.bytesUsed();
  }
}
