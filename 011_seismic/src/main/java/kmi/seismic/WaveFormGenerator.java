package kmi.seismic;

/** A source of generated samples (sine, sweeping sine, random, file). */
public interface WaveFormGenerator
{
     double getBias();
     int getSPS();
     boolean isReady();
     void reset();
     void stop();
     int nextSample();
     long nGenerated();
}
