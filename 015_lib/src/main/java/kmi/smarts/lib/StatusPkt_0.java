package kmi.smarts.lib;

/**
 * Status packet type 0: the station's clock, storage and power, message counts, event count,
 * station id, start-up time and count, and the tails of the run and error logs.
 * Layout after the header: RTC (long, 16), startup RTC (long, 24), error/warning/log/event counts
 * and startup count (ints, 32-48), storage % free (unsigned byte, 52; 255 = unknown), power %
 * (byte, 53), status code (int, 56), station id (32 bytes, 60), run log tail (500 bytes, 92),
 * error log tail (500 bytes, 592).
 */
public class StatusPkt_0 extends StatusPkt
{
  private static final int ID_LEN = 32;
  private static final int TAIL_LEN = 500;

  public StatusPkt_0()
  {
    super(0);
  }

  public void setRTC(long t) { _bb.putLong(16, t); }
  public long getSMARTSRTC() { return _bb.getLong(16); }

  public void setStartupRTC(long t) { _bb.putLong(24, t); }
  public long getStartupRTC() { return _bb.getLong(24); }

  public void setErrorCount(int n) { _bb.putInt(32, n); }
  public int getErrorCount() { return _bb.getInt(32); }

  public void setWarningCount(int n) { _bb.putInt(36, n); }
  public int getWarningCount() { return _bb.getInt(36); }

  public void setLogCount(int n) { _bb.putInt(40, n); }
  public int getLogCount() { return _bb.getInt(40); }

  public void setEventCount(int n) { _bb.putInt(44, n); }
  public int getEventCount() { return _bb.getInt(44); }

  public void setNStartups(int n) { _bb.putInt(48, n); }
  public int getNStartups() { return _bb.getInt(48); }

  /** -1 (unknown) is sent as 255. */
  public void setStoragePercentFree(int p) { _buf[52] = (byte)p; }
  public int getStoragePercentFree() { return _buf[52] & 0xff; }

  public void setPowerPercentAvail(int p) { _buf[53] = (byte)p; }
  public int getPowerPercentAvail() { return _buf[53] & 0xff; }

  /** Bit 0 warning, bit 1 error, 0 ok. */
  public int getStatusCode() { return _bb.getInt(56); }

  public void setStationId(String s) { putString(60, ID_LEN, s); }
  public String getStationId() { return getString(60, ID_LEN); }

  public void setRunLogTail(String s) { putString(92, TAIL_LEN, s); }
  public String getRunLogTail() { return getString(92, TAIL_LEN); }

  public void setErrorLogTail(String s) { putString(592, TAIL_LEN, s); }
  public String getErrorLogTail() { return getString(592, TAIL_LEN); }
}
