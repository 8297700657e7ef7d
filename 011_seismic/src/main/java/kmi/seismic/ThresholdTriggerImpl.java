package kmi.seismic;

/**
 * Level trigger in ADC counts: on when |sample| reaches the trigger level, off again when
 * |sample| falls below the detrigger level.
 */
public class ThresholdTriggerImpl implements Trigger
{
  private int _trigger, _detrigger;
  private boolean _isTriggered = false;
  private boolean _globalTrigger = false;

  public ThresholdTriggerImpl(int triggerCounts, int detriggerCounts) {
    updateTriggerLimits(triggerCounts, detriggerCounts);
  }

  public synchronized void updateTriggerLimits(int triggerCounts, int detriggerCounts) {
    _trigger = triggerCounts;
    _detrigger = detriggerCounts;
  }

  public synchronized void reset() {
    _isTriggered = false;
    _globalTrigger = false;
  }

  public synchronized boolean isExceeded(int sample) {
    int a = Math.abs(sample);
    if (_isTriggered)
      _isTriggered = a >= _detrigger;
    else
      _isTriggered = a >= _trigger;
    return _isTriggered;
  }

  public synchronized void notifyOfGlobalTrigger(boolean trig) {
    _globalTrigger = trig;
  }
}
