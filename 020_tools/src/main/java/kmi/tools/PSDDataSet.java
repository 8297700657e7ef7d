package kmi.tools;

/**
 * Power spectral density (counts^2/Hz, one-sided) by Welch averaging: Hanning-windowed blocks
 * overlapping by the given fraction. The block length is set with setBlockSize, or (-1, the
 * default) chosen as the largest power of two that gives at least `tapers` blocks.
 */
public class PSDDataSet extends FFTDataSet
{
  private int _tapers = 6;
  private int _psdSps;
  private double _overlap = 0.625;
  private int _blockSize = -1;
  private double[] _psd;
  private double _psdStep;

  public PSDDataSet(double[] v, int sps)
  {
    this(v, v.length, sps);
  }

  public PSDDataSet(double[] v, int n, int sps)
  {
    super(v, n, sps);
    _psdSps = sps;
  }

  void init()
  {
    _psd = null;
    super.init();
  }

  /** psdParams(tapers, sample_rate, overlap) */
  public void psdParams(int tapers, int sampleRate, double overlap)
  {
    _tapers = tapers;
    _psdSps = sampleRate;
    _overlap = overlap;
    init();
  }

  /** Block length in samples; -1 chooses it from the tapers. */
  public void setBlockSize(int n)
  {
    _blockSize = n;
    init();
  }

  public int psdPoints()
  {
    return psd().length;
  }

  public double psdFreqAt(int i)
  {
    psd();
    return i * _psdStep;
  }

  public double psdValueAt(int i)
  {
    return psd()[i];
  }

  public double[] psdValues()
  {
    return psd();
  }

  private synchronized double[] psd()
  {
    if (_psd != null)
      return _psd;
    int points = points();
    int len = _blockSize;
    if (len <= 0)
    {
      // blocks of len with step len*(1-overlap): len*(1 + (tapers-1)*(1-overlap)) <= points
      double fit = points / (1 + (_tapers - 1) * (1 - _overlap));
      for (len = 2; len * 2 <= fit; len *= 2)
        ;
    }
    len = Math.min(len, points);
    int step = Math.max(1, (int)Math.round(len * (1 - _overlap)));
    int nfft = 1;
    while (nfft < len)
      nfft *= 2;
    double[] win = window(IntFFT.FFT_HANNING, 0.5, len);
    double wss = 0;
    for (int i = 0; i < len; i++)
      wss += win[i] * win[i];
    double[] sum = new double[nfft / 2 + 1];
    int blocks = 0;
    for (int start = 0; start + len <= points; start += step, blocks++)
    {
      double[] re = new double[nfft], im = new double[nfft];
      for (int i = 0; i < len; i++)
        re[i] = _values[start + i] * win[i];
      fft(re, im);
      for (int k = 0; k < sum.length; k++)
        sum[k] += re[k] * re[k] + im[k] * im[k];
    }
    for (int k = 0; k < sum.length; k++)
      sum[k] *= (k == 0 || k == nfft / 2 ? 1 : 2) / (blocks * _psdSps * wss);
    _psdStep = (double)_psdSps / nfft;
    _psd = sum;
    return _psd;
  }
}
