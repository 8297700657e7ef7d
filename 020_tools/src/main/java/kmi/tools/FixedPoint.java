package kmi.tools;

/**
 * A filter coefficient as a scaled integer (2^SHIFT units). mult(int) gives the product still
 * scaled by 2^SHIFT ("long units"); mult(long) takes such a scaled value and keeps its scale;
 * toInt turns long units back into a sample.
 */
public class FixedPoint
{
  private static final int SHIFT = 24;
  private final long _coef;

  public FixedPoint(double coef)
  {
    _coef = Math.round(coef * (1L << SHIFT));
  }

  public long mult(int sample)
  {
    return _coef * sample;
  }

  public long mult(long scaled)
  {
    // The high and low halves keep the product of a 2^24 coefficient and a 2^24-scaled
    // 24-bit state from overflowing 64 bits.
    long hi = (scaled >> SHIFT) * _coef;
    long lo = ((scaled & ((1L << SHIFT) - 1)) * _coef) >> SHIFT;
    return hi + lo;
  }

  public int toInt(long scaled)
  {
    return (int)(scaled >> SHIFT);
  }
}
