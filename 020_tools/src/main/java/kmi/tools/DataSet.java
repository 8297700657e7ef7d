/*
 * Wraps an array of samples and computes mean, peaks and RMS over it; removeMean rewrites the
 * samples and then calls init() so a subclass can drop anything cached from the old values.
 * meanType changes only what mean() averages over.
 */
package kmi.tools;

/** A series of samples with its statistics. The array is wrapped, so removeMean works in place. */
public class DataSet
{
  protected double[] _values;
  private int _meanType = 0;
  private int _meanPoints = 0;

  public DataSet(double[] v)
  {
    this(v, v.length);
  }

  /**
   * When n equals the array length the caller's array is used as is, so changes on either side are
   * shared; otherwise the first n values are copied.
   */
  public DataSet(double[] v, int n)
  {
    if (n == v.length)
      _values = v;
    else
    {
      _values = new double[n];
      System.arraycopy(v, 0, _values, 0, n);
    }
    init();
  }

  public DataSet(int[] v)
  {
    this(v, v.length);
  }

  public DataSet(int[] v, int n)
  {
    _values = new double[n];
    for (int i = 0; i < n; i++)
      _values[i] = v[i];
    init();
  }

  /** Resets whatever a subclass caches from the samples. */
  void init()
  {
  }

  public int points()
  {
    return _values.length;
  }

  public double valueAt(int i)
  {
    return _values[i];
  }

  public double[] values()
  {
    return _values;
  }

  /** type 1: the mean is taken over the first n samples only; type 0: over all. */
  public void meanType(int type, int n)
  {
    _meanType = type;
    _meanPoints = n;
  }

  public double mean()
  {
    int n = _values.length;
    // A count of zero or less, or one not below the length, falls back to all samples: with
    // {1,2,3,10}, meanType(1,2) gives 1.5 and meanType(1,9) gives 4.
    if (_meanType == 1 && _meanPoints > 0 && _meanPoints < n)
      n = _meanPoints;
    if (n == 0)
      return 0;
    double sum = 0;
    for (int i = 0; i < n; i++)
      sum += _values[i];
    return sum / n;
  }

  public void removeMean()
  {
    double m = mean();
    for (int i = 0; i < _values.length; i++)
      _values[i] -= m;
    init();
  }

  public double maxPeak()
  {
    // An empty set gives 0 rather than an extreme value.
    double max = _values.length > 0 ? _values[0] : 0;
    for (int i = 1; i < _values.length; i++)
      if (_values[i] > max)
        max = _values[i];
    return max;
  }

  public double minPeak()
  {
    double min = _values.length > 0 ? _values[0] : 0;
    for (int i = 1; i < _values.length; i++)
      if (_values[i] < min)
        min = _values[i];
    return min;
  }

  public double absPeak()
  {
    return Math.max(Math.abs(maxPeak()), Math.abs(minPeak()));
  }

  public double rms()
  {
    if (_values.length == 0)
      return 0;
    double sum = 0;
    for (int i = 0; i < _values.length; i++)
      sum += _values[i] * _values[i];
    return Math.sqrt(sum / _values.length);
  }

  public double rmsInG(double sensitivity)
  {
    return rms() / sensitivity;
  }

  public double rmsIndB(double fullScale)
  {
    // Decibels relative to fullScale: rms 0.1 with fullScale 1 gives -20.
    return 20 * Math.log10(rms() / fullScale);
  }
}
