/*
 * Cascades IIR stages: each sample passes through every stage in order, each stage's output
 * feeding the next. Output is held at 0 until a set number of samples has been filtered, which
 * hides start-up transients. setStages must run before setCoefficients, since it replaces every
 * stage with a fresh one.
 */
package kmi.seismic;

public class MultiStageIIRImpl extends Filter
{
  private IIRStageImpl[] filters = null ;
  private int nStages = 0 ;
  private boolean _settled = false ;
  private int _nSamplesToSettle = 0 ;
  private int _sampleCount = 0 ;
  private int _lastFiltered = 0 ;
  private int _sps = 0 ;
  
  public MultiStageIIRImpl (int nsamples)
  {
    _nSamplesToSettle = nsamples ;
  }

  public void setStages (int nstages)
  {
    nStages = nstages ;
    filters = new IIRStageImpl [nStages] ;
    for (int e = 0 ; e < nStages ; e++)
      filters [e] = new IIRStageImpl (0) ; 
  }
  
  /**
   * After reset with nsamples 3, the first three filter calls give 0 and the fourth gives the
   * cascade output; a count of 0 or less settles at once.
   */
  public synchronized void reset ()
  {
    for (int e = 0 ; e < nStages ; e++)
      filters [e].reset () ;
    _sampleCount = 0 ;
    if (_nSamplesToSettle <= 0)
      _settled = true ;
    else
      _settled = false ;
    _lastFiltered = 0 ;
  }

  public boolean isSettled ()
  {
    return _settled ;  
  }
  
  public final synchronized boolean filter (int input)
  {
    double tmp = input ;
    for (int e = 0 ; e < nStages ; e++)
    {
      filters [e].filter (tmp) ;
      tmp = filters [e].dFiltered () ;
    }
    if (!_settled)
    {
      _sampleCount += 1 ;
      _settled = (_sampleCount >= _nSamplesToSettle) ;
      _lastFiltered = 0 ;
    }
    else
    {
      // The double result is truncated toward zero by the int cast.
      _lastFiltered = (int) tmp ;
    }
    return true ;
  }
  
  public int filtered ()
  {
    return _lastFiltered ;  
  }
  
  public synchronized void setCoefficients (int stage, double [] b, double [] a)
                                                       throws RuntimeException
  {
    filters [stage].setCoefficients (b, a) ;
  }
  
  public synchronized void setSPS (int sps)
  {
    _sps = sps ;  
  }
  
  public int getSPS ()
  {
    return _sps ;  
  }
  
  public long groupDelay () throws Exception
  {
    //group delay is not computed
    return 0 ;
  }
}
