/*
 * Produces pseudo-random integer samples spread uniformly within plus or minus peak around a bias.
 * A fixed seed gives every instance the same sequence. After stop, samples are 0 and are not
 * counted; reset resumes counting but does not reseed.
 */
package kmi.seismic;

import java.util.Random;

public class RandomWaveGenerator
                       implements WaveFormGenerator
{
  private int _peak = 0 ;
  private double _dPeak = 0 ;
  private double _bias = 0 ;
  private int _sps = 0 ;
  private long _nGenerated = 0 ;
  private boolean _ready = true ;
  private Random _rand = new Random (12345L) ;
  public RandomWaveGenerator (int sps, double bias, int peak)
  {
    _sps = sps ;
    _bias = bias ;
    _peak = peak ;
    _dPeak = _peak ;
  }

  public double getBias ()
  {
    return _bias ;  
  }
  
  public int getSPS ()
  {
    return _sps ;  
  }
  
  public boolean isReady ()
  {
    return _ready ;  
  }
  
  public void reset ()
  {
    _nGenerated = 0 ;
    _ready = true ;   
  }
  
  public void stop ()
  {
    _ready = false ;
  }
  
  
  public int nextSample ()
  {
    int res = 0 ;
    if (_ready)
    {
      // With bias 100, peak 50 and a draw of 0.75, rawVal is 0.5 and the sample is 125.
      double rawVal = (2 * _rand.nextDouble ()) - 1.0 ;
      double bval = (_dPeak * rawVal) ;
      bval = _bias + bval ;
      res = (int) bval ;
      _nGenerated += 1 ;
    }
    return res ;
  }
  
  public long nGenerated ()
  {
    return _nGenerated ;  
  }
}
