/*
 * Shared constants for polling: sample period, history length, network timeout, sentinel ping
 * values, and flag bits stored above the ping time in each history sample.
 */
package kmi.smarts.smartsmonitor;

public interface Global
{
    public static final int SAMPLE_PERIOD_SEC = 60;

    public static final int N_DAYS = 7;
    public static final int SAMPLES_PER_MIN = (60/SAMPLE_PERIOD_SEC);
    public static final int SAMPLES_PER_HR = SAMPLES_PER_MIN*60;
    public static final int N_HOURS = N_DAYS*24;

    /**
     * With a 60 s period this is 1 per minute, 60 per hour and 168 hours, so 10080 samples.
     */
    public static final int HISTORY_LEN = SAMPLES_PER_HR*N_HOURS;

    public static final int TIMEOUT_MS = 4000; //for response packet and no-reply
    /**
     * 4095 is 0xfff, the largest value in the low 12 bits; the flag bits start at 0x1000.
     */
    public static final short EMPTY_VAL = 4095;
    public static final short TIMEOUT_VAL = (EMPTY_VAL-1);

    public static final int ERROR_BIT = 0x8000;
    public static final int WARNING_BIT = 0x4000;
    public static final int LOG_BIT = 0x2000;
    public static final int EVENT_BIT = 0x1000;
}
