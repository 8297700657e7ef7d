package kmi.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The compressed "GENC" payload (source names ending in /GENC): GenPacket's header, then each
 * sample as its difference from the one before (the first from 0), zigzag-folded so small
 * differences of either sign stay small, in 7-bit groups, low group first, the top bit of a byte
 * set while more groups follow.
 */
public class GencPacket extends GenPacket
{
  public GencPacket(int sps, float calib, float calper, String segType)
  {
    super(sps, calib, calper, segType);
  }

  public GencPacket(byte[] data)
  {
    super(data);
  }

  protected void writeSamples(DataOutputStream out, int[] samples) throws IOException
  {
    int prev = 0;
    for (int i = 0; i < samples.length; i++)
    {
      int s = samples[i];
      int d = s - prev;
      prev = s;
      int z = (d << 1) ^ (d >> 31);
      while ((z & ~0x7F) != 0)
      {
        out.writeByte((z & 0x7F) | 0x80);
        z >>>= 7;
      }
      out.writeByte(z);
    }
  }

  protected int[] readSamples(DataInputStream in, int n) throws IOException
  {
    if (n < 0 || n > in.available())
      throw new IOException("bad sample count " + n);
    int[] s = new int[n];
    int prev = 0;
    for (int i = 0; i < n; i++)
    {
      int z = 0, b, shift = 0;
      do
      {
        b = in.readUnsignedByte();
        z |= (b & 0x7F) << shift;
        shift += 7;
      } while ((b & 0x80) != 0);
      prev += (z >>> 1) ^ -(z & 1);
      s[i] = prev;
    }
    return s;
  }
}
