/*
 * Produces integer samples of a sine wave, each computed as bias plus peak times the sine of a
 * running phase that advances by 2π·freq/sps per sample. reset rewinds the phase and the count and
 * re-enables output, while stop makes nextSample return 0 without advancing. setFreq recomputes
 * the step but keeps the current phase.
 */
package kmi.seismic;

// Implements the WaveFormGenerator interface, and outputs a sine wave.

public class SineWaveGenerator implements WaveFormGenerator
{
     private int _peak = 0;
     private double _dPeak = 0.0;
     private double _bias = 0.0;
     private int _sps = 0;
     private double _freqHz = 0.0;
     private double _radians = 0.0;
     private double _radianInc = 0.0;
     private long _nGenerated = 0L;
     private boolean _ready = true;

     public
     SineWaveGenerator(int samplesPerSecond, double bias, int peak, double freqInHz)
     {
          _sps = samplesPerSecond;
          _bias = bias;
          _peak = peak;
          _freqHz = freqInHz;
          
          _dPeak = (double)peak;
          
          calcRadianIncrement();
     }
     
     public double getBias()
     {
          return _bias;
     }


     public int getSPS()
     {
          return _sps;
     }

     public boolean
     isReady()
     {
          return _ready;
     }

     public void
     reset()
     {
          _radians = 0.0;
          _nGenerated = 0L;
          _ready = true;
     }

     public void
     stop()
     {
          _ready = false;
     }

     public int
     nextSample()
     {
          if ( !_ready ) {
               return 0;
          } else {
               // The cast truncates toward zero, so with bias 0 and peak 100 a value of 99.9
               // becomes 99.
               int out = (int) (_bias + ( _dPeak * Math.sin( _radians ) ) );
               _radians += _radianInc;
               ++_nGenerated;
               return out;
          }
     }

     public long
     nGenerated()
     {
          return _nGenerated;
     }

     public void
     setFreq(double hz)
     {
          _freqHz = hz;
          calcRadianIncrement();
     }

     public double
     getFreq()
     {
          return _freqHz;
     }
     
     private void
     calcRadianIncrement()
     {
          // At 100 sps and 1 Hz the step is about 0.0628 radians, giving one full cycle every 100
          // samples.
          _radianInc = ( (2 * Math.PI) * _freqHz ) / _sps;
     }
}
