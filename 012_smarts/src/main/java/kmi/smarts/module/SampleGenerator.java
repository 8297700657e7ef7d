package kmi.smarts.module;

import java.io.IOException;
import java.util.Calendar;

import kmi.seismic.FileWaveGenerator;
import kmi.seismic.RandomWaveGenerator;
import kmi.seismic.SineWaveGenerator;
import kmi.seismic.SweepSineWaveGenerator;
import kmi.seismic.WaveFormGenerator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * SampleGenerator class used to generate samples to be sent down the processing chain.
 * Waveforms can be either sinewaves, sweeping sinewaves, random sequences, or values read from a file.
 * In the case of sine and sweeping sine waves, the characteristics of the wave such as frequency,
 * peak, bias can be specified in the smarts.ini config file. In the case
 * of reading values from a file, the name of the file containing the values should be of the form
 * inst_Input.txt where inst should match the name of this instance running in smarts.
 * For example to run this with a file with name say inst :
 *    smarts -v test.ini Module=kmi.smarts.module.SampleGenerator inst
 * With the following config parameters in test.ini :
 * <option>Mode=100</option>
 * <option>NSweeps=10000</option>
 * <option>Verbose=true</option>
 * <option>Bias=0</option>
 * <option>NChannels=1</option>
 * <option>Visualization=None</option>
 */
public class SampleGenerator extends SMARTSModule {

  private final int SINE_MODE = 0;
  private final int RAND_MODE = 1;
  private final int SWEEPSINE_MODE = 2;
  private final int FILE_MODE = 100;
  private WaveFormGenerator _gen = null;
  private Worker _worker = null;
  private boolean _floatingPoint = false;
  private int _durationSec = 0;
  private int _nChannels = 0;
  private int _sps = 0;
  private int _chNumber = 0;
  private long _pseudoTime = 0;
  private boolean _accelerate = false;
  private boolean _reportTimeSlip = false;
  private boolean _dataGaps = false;
  private String _digitizerId = null;
  private int _dither = 0;
  private int _noise = 0;
  private int _stagger = 0;
  private boolean _addUTCOffset = false;

  protected void onCreate() throws SMARTSException {
    _chNumber = getConfig().getInt("ChannelNumber", 0);
    // A positive ChannelNumber selects single-channel output under that number. Otherwise the same
    // block is published as channels 1..NChannels.
    if (_chNumber > 0) {
      // single channel case, remove loop to dup channels
      _nChannels = 1;
    } else {
      _nChannels = getHardwareConfig().getInt("NChannels", 1);
    }
    _accelerate = getConfig().getBoolean("Accelerate", false);
    _stagger = getConfig().getInt("Stagger", 0);

    // Only implemented for data gens with a timestamp
    _reportTimeSlip = getConfig().getBoolean("ReportTimeSlip", false);
    _durationSec = getConfig().getInt("DurationSec", 0);
    _sps = getConfig().getInt("SPS", 100);
    _digitizerId = getConfig().getValue("DigitizerId", "Sta1");
    _dataGaps = getConfig().getBoolean("DataGaps", false);
    _dither = getConfig().getInt("Dither", 0);
    _noise = getConfig().getInt("Noise", 0);
    // Stagger applies only to single-channel real-time output. There it delays each tick by
    // Stagger*(ChannelNumber-1) ms, so Stagger=50 on channel 3 gives 100 ms.
    if (_chNumber <= 0 || _accelerate) {
      _stagger = 0;
    }

    double bias = getConfig().getDouble("Bias", 0.0);
    double freq2Hz = getConfig().getDouble("Freq2Hz", 100.0);
    double freqHz = getConfig().getDouble("FreqHz", 10.0);
    double scaleFactor = getConfig().getDouble("ScaleFactor", 1.0); // scale when read from file
    // With SPS=100 the default is 1.01.
    double sweepFactor = getConfig().getDouble("SweepFactor", 1.0 + 1.0/_sps);
    double sweepInc = getConfig().getDouble("SweepInc", 0);
    int mode = Misc.atoi(getConfig().getValue("Mode", "0"));
    int nSweeps = getConfig().getInt("NSweeps", 0);
    int peak = getConfig().getInt("Peak", 10000);
    int sweepStep = getConfig().getInt("SweepStep", 0);

    _addUTCOffset = getConfig().getBoolean("AddUTCOffset", false);
    switch (mode) {
      case SINE_MODE:
        _gen = (WaveFormGenerator) new SineWaveGenerator(_sps, bias, peak, freqHz);
        break;
      case RAND_MODE:
        _gen = (WaveFormGenerator) new RandomWaveGenerator(_sps, bias, peak);
        break;
      case SWEEPSINE_MODE:
        _gen = (WaveFormGenerator) new SweepSineWaveGenerator(_sps, bias, peak, freqHz, freq2Hz,
        sweepFactor, sweepInc, sweepStep, nSweeps);
        break;
      case FILE_MODE:
        // get samples from file
        try {
          // The file is named after the instance: an instance called inst reads inst_Input.txt.
          _gen = (WaveFormGenerator) new FileWaveGenerator(_sps, bias, scaleFactor,
            getName() + "_Input.txt", nSweeps);
        } catch (IOException e) {
          // Only the message of the IOException is kept.
          throw new SMARTSException(e.getMessage());
        }
    }
  }

  protected void onInit() {
    _pseudoTime = 0;
    // Normally just start at time zero...
    if (getConfig().getBoolean("RTCStartTime", false)) {
      _pseudoTime = System.currentTimeMillis();
    }
    // getRawOffset excludes daylight saving, so only the standard offset is applied. In a zone at
    // UTC-5, subtracting it moves pseudo time 18000000 ms later.
    int utcOffset = Calendar.getInstance().getTimeZone().getRawOffset();

    if (_addUTCOffset)
      _pseudoTime -= utcOffset;

    // The worker is created once, and later onInit calls keep the same thread. It is started from
    // onArrival.
    if (_worker == null) {
      _worker = new Worker(this);
      _worker.setName(getName());
    }
  }

  protected final void onArrival(String name, SMARTSData data) {
    // Samples come from the worker thread; arriving data only serves to start it on the first
    // call.
    if (!_worker.isAlive()) {
      _worker.start();  // Start from scheduler
    }
  }

  private static class Worker extends Thread {

    private final SampleGenerator generator;

    private Worker(SampleGenerator generator) {
      this.generator = generator;

    }

    public void run() {
      // Ticks are one second apart, with one block of SPS samples per tick.
      long nextTick = System.currentTimeMillis() + 1000;
      while (!generator.isQuit() && !isShutdownPending()) {
        if (!generator.isEnabled()) {
          Misc.sleep(1000);
          // The schedule is reset while disabled, so re-enabling does not emit a burst of blocks
          // to catch up.
          nextTick = System.currentTimeMillis() + 1000;
          continue;
        }

        if (generator._gen.isReady() == true) {
          if (generator._durationSec > 0) {
            if (generator._pseudoTime >= generator._durationSec * 1000) {
              break;
            }
          }

          int[] samples = new int[generator._sps];
          int i;

          for (i = 0; i < generator._sps; i++) {
            samples[i] = generator._gen.nextSample();
            if (generator._noise > 0) {
              // Noise is roughly uniform within plus or minus Noise, truncated toward zero.
              samples[i] += (int) (generator._noise * (2.0 * (Math.random() - 0.5)));
            }
            // Only a generator that stops being ready right after the first sample leaves i at 0.
            if (i == 0 && !generator._gen.isReady()) {
              break;
            }
            Thread.yield();
          }
          // i is 0 only after that early break or when SPS is 0.
          if (i == 0) {
            break;   // Finished?
          }

          long timestamp = generator._pseudoTime;
          if (generator._dither > 0) {
            // Dither moves only this block's timestamp, by up to about plus or minus Dither ms.
            timestamp += (long) ((int) (generator._dither * (2.0 * (Math.random() - 0.5))));
          }

          // Every 30 s of pseudo time one block is skipped while the clock still advances. This
          // needs pseudo time on exact multiples of 30000, as when starting from zero.
          if (generator._dataGaps &&
                  generator._pseudoTime > 0 && generator._pseudoTime % 30000 == 0) {
            // getName() here is the thread name, set to the module name in onInit.
            UserMsg.debug(getName() + ": Data Gap at time index: " + generator._pseudoTime);
          } else if (generator._chNumber > 0) { // single channel case
            SMARTSData data = new SMARTSData(samples,
              timestamp,
              generator._sps,
              generator._chNumber,
              generator._digitizerId);
            generator.publishOutput(data);
          } else {
            for (int chNumber = 1; chNumber <= generator._nChannels; chNumber++) {
              if (generator.isQuit() || isShutdownPending()) {
                break;
              }
              // Each channel gets its own copy of the samples array.
              SMARTSData data = new SMARTSData(samples.clone(),
                timestamp,
                generator._sps,
                chNumber,
                generator._digitizerId);
              generator.publishOutput(data);
              Thread.yield();
            }
          }
          generator._pseudoTime += 1000;
          if (generator._dither > 0) { // this will work in conjunction with the timestamp dither to create sample variations
            generator._pseudoTime += (long) (generator._dither * (int) (2.0 * (Math.random() - 0.5)));
          }
          if (!generator._accelerate) {
            int chOffset = generator._stagger * (generator._chNumber - 1);
            // waitUntil returns zero or minus the ms by which the tick was missed. nextTick still
            // advances by exactly 1000, so after a late block the next ones go out without waiting
            // until the schedule is met again.
            long offBy = waitUntil(nextTick + chOffset);
            nextTick += 1000;
            if (offBy < -10 && generator._reportTimeSlip) {
              UserMsg.debug(getName() + ": Time Slip: " + offBy);
            }
          } else {
            // Accelerated mode publishes at most about 40 blocks, that is 40 s of pseudo time, per
            // real second.
            Misc.sleep(25); // Pace a little extra
          }
        } else {
          break;
        }
      }

      // The generator is stopped and completion announced before the module reports ready for
      // shutdown.
      generator._gen.stop();
      EventMgr.Global.publish("SampleGeneratorFinished");
      generator.setReadyForShutdown();
    }

    /**
     * Sleeps until about 10 ms before ut and yields for the rest. With 250 ms to go it sleeps 240
     * ms, then spins on yield. Returns ut minus now, which is zero or negative.
     */
    private long waitUntil(long ut) {
      long now = System.currentTimeMillis();
      long dt = ut - now;
      while (dt > 0) {
        if (dt <= 10) {
          Thread.yield();
        } else if (dt > 20) {
          Misc.sleep(dt - 10);
        } else {
          Misc.sleep(10);
        }
        now = System.currentTimeMillis();
        dt = ut - now;
      }
      return dt;
    }
  }

  @Override
  public String getCategory() {
    return "TestDataSource";
  }
}
