package kmi.seismic;

/** A trigger algorithm fed one sample at a time. */
public interface Trigger
{
  void reset();
  boolean isExceeded(int sample);
  void notifyOfGlobalTrigger(boolean trig);
}
