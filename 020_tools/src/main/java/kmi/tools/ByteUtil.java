package kmi.tools;

/**
 * Numbers in byte arrays. Every method works most significant byte first (big-endian); callers
 * talking to little-endian devices or files swap with the swap* methods.
 */
public class ByteUtil
{
  /** Unsigned byte, 0..255. */
  public static int toInt1(byte[] b, int off)
  {
    return b[off] & 0xFF;
  }

  /** Unsigned 16 bits. */
  public static int toInt2(byte[] b, int off)
  {
    return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
  }

  /** Signed 16 bits. */
  public static int toIntSE2(byte[] b, int off)
  {
    return (short)toInt2(b, off);
  }

  public static int toInt4(byte[] b, int off)
  {
    return (int)toLong(b, off, 4);
  }

  /** n bytes (1..4), zero-extended. */
  public static int toInt(byte[] b, int off, int n)
  {
    return (int)toLong(b, off, n);
  }

  /** n bytes (1..4), sign-extended from the top bit of the first byte. */
  public static int toIntSE(byte[] b, int off, int n)
  {
    int shift = 32 - 8 * n;
    return (toInt(b, off, n) << shift) >> shift;
  }

  /** n bytes (1..8), zero-extended; n = 8 gives the raw 64 bits. */
  public static long toLong(byte[] b, int off, int n)
  {
    long v = 0;
    for (int i = 0; i < n; i++)
      v = (v << 8) | (b[off + i] & 0xFF);
    return v;
  }

  /** Unsigned 16 bits stored low byte first. */
  public static int toInt2Swapped(byte[] b, int off)
  {
    return swap2ByteUnsignedInt(toInt2(b, off));
  }

  public static float toFloat4(byte[] b, int off)
  {
    return Float.intBitsToFloat(toInt4(b, off));
  }

  public static void stuff1ByteInt(int v, byte[] b, int off)
  {
    b[off] = (byte)v;
  }

  public static void stuff2ByteInt(int v, byte[] b, int off)
  {
    stuffN(v, b, off, 2);
  }

  public static void stuff3ByteInt(int v, byte[] b, int off)
  {
    stuffN(v, b, off, 3);
  }

  public static void stuffInt(int v, byte[] b, int off)
  {
    stuffN(v, b, off, 4);
  }

  public static void stuffLong(long v, byte[] b, int off)
  {
    stuffN(v, b, off, 8);
  }

  public static void stuffFloat(float v, byte[] b, int off)
  {
    stuffInt(Float.floatToIntBits(v), b, off);
  }

  public static void stuffDouble(double v, byte[] b, int off)
  {
    stuffLong(Double.doubleToLongBits(v), b, off);
  }

  private static void stuffN(long v, byte[] b, int off, int n)
  {
    for (int i = n - 1; i >= 0; i--)
    {
      b[off + i] = (byte)v;
      v >>= 8;
    }
  }

  public static int swapInt(int v)
  {
    return Integer.reverseBytes(v);
  }

  public static long swapLong(long v)
  {
    return Long.reverseBytes(v);
  }

  /** Swaps the low two bytes; the result is 0..65535. */
  public static int swap2ByteUnsignedInt(int v)
  {
    return ((v & 0xFF) << 8) | ((v >> 8) & 0xFF);
  }

  /** Swaps the low two bytes and sign-extends the result from 16 bits. */
  public static int swap2ByteSignedInt(int v)
  {
    return (short)swap2ByteUnsignedInt(v);
  }

  public static String toHexString(byte[] b)
  {
    return toHexString(b, 0, b.length);
  }

  /** "0A 1B ..." */
  public static String toHexString(byte[] b, int off, int len)
  {
    StringBuffer sb = new StringBuffer(len * 3);
    for (int i = off; i < off + len; i++)
    {
      if (i > off)
        sb.append(' ');
      sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
    }
    return sb.toString().toUpperCase();
  }
}
