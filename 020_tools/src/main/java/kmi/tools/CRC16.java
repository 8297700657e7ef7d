package kmi.tools;

/**
 * CRC-16/CCITT: polynomial 0x1021, most significant bit first, started at the seed (0 by
 * default). The value stays within 16 bits. (ModBusCRC16 is the reflected 0xA001 one.)
 */
public class CRC16
{
  public int value;

  public CRC16()
  {
    this(0);
  }

  public CRC16(int seed)
  {
    value = seed & 0xFFFF;
  }

  public void update(byte c)
  {
    value ^= (c & 0xFF) << 8;
    for (int i = 0; i < 8; i++)
    {
      if ((value & 0x8000) != 0)
        value = (value << 1) ^ 0x1021;
      else
        value <<= 1;
    }
    value &= 0xFFFF;
  }

  /** len bytes starting at off. */
  public void update(byte[] b, int off, int len)
  {
    for (int i = off; i < off + len; i++)
      update(b[i]);
  }

  public int value()
  {
    return value;
  }
}
