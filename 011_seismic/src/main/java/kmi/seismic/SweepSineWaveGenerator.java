package kmi.seismic;

// Implements the WaveFormGenerator interface, and outputs a sine wave whose frequency sweeps
// from freqHz up to freq2Hz, then starts over.

public class SweepSineWaveGenerator implements WaveFormGenerator
{
     private final SineWaveGenerator _sine;
     private final double _freqHz, _freq2Hz, _sweepFactor, _sweepInc;
     private final int _sweepStep, _nSweeps;
     private double _freq;
     private int _stepCount = 0;
     private int _sweepsDone = 0;

     /**
      * Every sweepStep samples (every sample when 0) the frequency becomes
      * freq*sweepFactor + sweepInc; past freq2Hz it restarts at freqHz and a sweep is counted.
      * After nSweeps sweeps (0 = endless) the generator stops.
      */
     public
     SweepSineWaveGenerator(int samplesPerSecond, double bias, int peak, double freqHz,
          double freq2Hz, double sweepFactor, double sweepInc, int sweepStep, int nSweeps)
     {
          _sine = new SineWaveGenerator(samplesPerSecond, bias, peak, freqHz);
          _freqHz = freqHz;
          _freq2Hz = freq2Hz;
          _sweepFactor = sweepFactor;
          _sweepInc = sweepInc;
          _sweepStep = sweepStep;
          _nSweeps = nSweeps;
          _freq = freqHz;
     }

     public double getBias() { return _sine.getBias(); }

     public int getSPS() { return _sine.getSPS(); }

     public boolean isReady() { return _sine.isReady(); }

     public void
     reset()
     {
          _sine.reset();
          _freq = _freqHz;
          _sine.setFreq(_freq);
          _stepCount = 0;
          _sweepsDone = 0;
     }

     public void stop() { _sine.stop(); }

     public int
     nextSample()
     {
          int out = _sine.nextSample();
          if (_sine.isReady() && ++_stepCount >= _sweepStep) {
               _stepCount = 0;
               _freq = _freq * _sweepFactor + _sweepInc;
               if (_freq > _freq2Hz) {
                    _freq = _freqHz;
                    if (_nSweeps > 0 && ++_sweepsDone >= _nSweeps)
                         _sine.stop();
               }
               _sine.setFreq(_freq);
          }
          return out;
     }

     public long nGenerated() { return _sine.nGenerated(); }
}
