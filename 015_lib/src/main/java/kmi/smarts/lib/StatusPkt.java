package kmi.smarts.lib;

import java.nio.ByteBuffer;

/**
 * A fixed-size big-endian packet of the station status protocol (StatusServ, SMARTSMonitorApp):
 * the client sends a packet with its request time as echo, the server answers in the same buffer
 * with the echo left as it came. Header: magic (int), type (int), echo (long).
 */
public class StatusPkt
{
  static final int MAGIC = 0x4B535450;
  static final int SIZE = 1200;

  protected final byte[] _buf = new byte[SIZE];
  protected final ByteBuffer _bb = ByteBuffer.wrap(_buf);

  protected StatusPkt(int type)
  {
    _bb.putInt(0, MAGIC);
    _bb.putInt(4, type);
  }

  public byte[] getBuf()
  {
    return _buf;
  }

  public boolean testMagic()
  {
    return _bb.getInt(0) == MAGIC;
  }

  public int getType()
  {
    return _bb.getInt(4);
  }

  public void setEcho(long t)
  {
    _bb.putLong(8, t);
  }

  public long getEcho()
  {
    return _bb.getLong(8);
  }

  /** Writes s as ISO-8859-1, cut to len bytes and padded with zeros. */
  protected void putString(int off, int len, String s)
  {
    byte[] b;
    try
    {
      b = (s == null ? "" : s).getBytes("ISO-8859-1");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new InternalError(e.toString());
    }
    for (int i = 0; i < len; i++)
      _buf[off + i] = i < b.length ? b[i] : 0;
  }

  protected String getString(int off, int len)
  {
    int n = 0;
    while (n < len && _buf[off + n] != 0)
      n++;
    try
    {
      return new String(_buf, off, n, "ISO-8859-1");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new InternalError(e.toString());
    }
  }
}
