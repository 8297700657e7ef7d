package kmi.tools;

/**
 * Amplitude spectrum of a DataSet, computed on first use after the samples or the taper change.
 * Length handling as IntFFT: a power of two is used as it is; fewer than paddingLimit times the
 * lower power of two truncates to it; otherwise the samples are zero-padded, centred, to the
 * upper power of two. Taper types as IntFFT (0 rectangular, 1 Hanning, 2 Hamming) over ratio of
 * each end. Bins 0..N/2, sampleRate/N Hz apart; values are peak amplitudes in input units.
 */
public class FFTDataSet extends DataSet
{
  private int _sps;
  private short _taper = IntFFT.FFT_RECTANGULAR;
  private double _ratio = IntFFT.FFT_RATIO_DEFAULT;
  private double _limit = IntFFT.FFT_LIMIT_DEFAULT;
  private double[] _fft;
  private double _freqStep;

  public FFTDataSet(DataSet ds, int sps)
  {
    this(ds.values(), ds.points(), sps);
  }

  public FFTDataSet(double[] v, int sps)
  {
    this(v, 0, v.length - 1, sps);
  }

  public FFTDataSet(double[] v, int n, int sps)
  {
    this(v, 0, n - 1, sps);
  }

  /** A copy of v[first..lastInclusive]. */
  public FFTDataSet(double[] v, int first, int lastInclusive, int sps)
  {
    super(copy(v, first, lastInclusive - first + 1));
    _sps = sps;
  }

  private static double[] copy(double[] v, int first, int n)
  {
    double[] d = new double[n];
    System.arraycopy(v, first, d, 0, n);
    return d;
  }

  void init()
  {
    _fft = null;
    super.init();
  }

  public void taperType(short type, double ratio, double paddingLimit)
  {
    _taper = type;
    _ratio = ratio;
    _limit = paddingLimit;
    init();
  }

  public int sampleRate()
  {
    return _sps;
  }

  public int fftPoints()
  {
    return spectrum().length;
  }

  /** Hz of bin i; i is clamped to the bins there are. */
  public double fftFreqAt(int i)
  {
    return clamp(i) * _freqStep;
  }

  public double fftValueAt(int i)
  {
    return spectrum()[clamp(i)];
  }

  public double[] fftValues()
  {
    return spectrum();
  }

  private int clamp(int i)
  {
    return Math.max(0, Math.min(i, spectrum().length - 1));
  }

  private synchronized double[] spectrum()
  {
    if (_fft != null)
      return _fft;
    int points = points();
    int upper = 1;
    while (upper < points)
      upper *= 2;
    int n, used;
    if (upper == points || points < _limit * (upper / 2))
      n = used = upper == points ? points : upper / 2;
    else
    {
      n = upper;
      used = points;
    }
    double[] win = window(_taper, _ratio, used);
    double[] re = new double[n], im = new double[n];
    int head = (n - used) / 2;
    double gain = 0;
    for (int i = 0; i < used; i++)
    {
      re[head + i] = _values[i] * win[i];
      gain += win[i];
    }
    fft(re, im);
    _freqStep = (double)_sps / n;
    _fft = new double[n / 2 + 1];
    for (int i = 0; i <= n / 2; i++)
      _fft[i] = (i == 0 || i == n / 2 ? 1 : 2) * Math.hypot(re[i], im[i]) / gain;
    return _fft;
  }

  /** As IntFFT.intGenDataWin: ratio*points+1 tapered entries at each end, 1 in between. */
  static double[] window(int type, double ratio, int points)
  {
    double w0 = 1, wD = 0;
    if (type == IntFFT.FFT_HANNING)
    {
      w0 = 0.5;
      wD = 0.5;
    }
    else if (type == IntFFT.FFT_HAMMING)
    {
      w0 = 0.54;
      wD = 0.46;
    }
    int r = (int)(ratio * points) + 1;
    double[] w = new double[points];
    for (int i = 0; i < points; i++)
    {
      int e = Math.min(i, points - 1 - i);
      w[i] = e < r ? w0 - wD * Math.cos(Math.PI * e / r) : 1;
    }
    return w;
  }

  /** In-place radix-2 transform; the length is a power of two. */
  static void fft(double[] re, double[] im)
  {
    int n = re.length;
    for (int i = 1, j = 0; i < n; i++)
    {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1)
        j ^= bit;
      j ^= bit;
      if (i < j)
      {
        double t = re[i]; re[i] = re[j]; re[j] = t;
        t = im[i]; im[i] = im[j]; im[j] = t;
      }
    }
    for (int len = 2; len <= n; len <<= 1)
    {
      double a = -2 * Math.PI / len;
      for (int i = 0; i < n; i += len)
        for (int k = 0; k < len / 2; k++)
        {
          double c = Math.cos(a * k), s = Math.sin(a * k);
          int p = i + k, q = p + len / 2;
          double xr = re[q] * c - im[q] * s, xi = re[q] * s + im[q] * c;
          re[q] = re[p] - xr; im[q] = im[p] - xi;
          re[p] += xr; im[p] += xi;
        }
    }
  }
}
