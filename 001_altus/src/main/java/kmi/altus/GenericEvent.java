package kmi.altus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.io.BufferedInputStream;

import kmi.tools.ByteUtil;

/**
 * An EVT event file: a header laid out as AltusHPO gives it, followed by the samples.
 * <p>
 * Every number is big-endian. The header holds "EVT" at HEADID and its own length at SIZEHEADER.
 * Headers of up to 12 channels (MAXCHANNELS) use the plain per-channel arrays, larger ones the M*
 * arrays and M* fields. Real values (full scale, sensitivity, latitude, longitude) are 4-byte
 * floats. Times are seconds since 1980 plus a millisecond field.
 * <p>
 * The samples follow the header scan by scan, one signed SAMPLEBYTES-wide count per used channel
 * in channel order, so the scan count follows from the file length.
 */
public class GenericEvent implements AltusHPO
{
  private static final String HEAD_ID = "EVT";
  private static final int HEADER_LEN_12 = 2048;
  private static final int HEADER_LEN_18 = 2704;

  private byte[] _header = null;
  private boolean _m = false;
  private int[][] _counts = null;
  private int _scanCount = 0;

  public GenericEvent()
  {
  }

  /**
   * Reads the header of an EVT file.
   * @return false when the file does not start with an EVT header
   */
  public boolean loadFromFile(String fileName) throws IOException
  {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
    try
    {
      byte[] start = new byte[SIZEHEADER + 2];
      in.readFully(start);
      if (!HEAD_ID.equals(new String(start, HEADID, 3)))
        return false;
      int len = ByteUtil.toInt2(start, SIZEHEADER);
      if (len != HEADER_LEN_12 && len != HEADER_LEN_18)
        return false;
      _header = new byte[len];
      System.arraycopy(start, 0, _header, 0, start.length);
      in.readFully(_header, start.length, len - start.length);
      _m = (len == HEADER_LEN_18);
      return true;
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Reads the samples that follow the header (loadFromFile first).
   * @param err receives the reason when false is returned
   */
  public boolean readTimeSeriesFromFile(String fileName, StringBuffer err) throws IOException
  {
    if (_header == null)
    {
      err.append("No header loaded for ").append(fileName);
      return false;
    }
    int nch = getUsedChannels();
    int width = ByteUtil.toInt1(_header, SAMPLEBYTES);
    if (nch <= 0 || width < 1 || width > 4)
    {
      err.append("Bad channel count or sample size in ").append(fileName);
      return false;
    }
    long dataLen = new File(fileName).length() - _header.length;
    if (dataLen < 0 || dataLen % (nch * width) != 0)
    {
      err.append("Truncated time series in ").append(fileName);
      return false;
    }
    _scanCount = (int)(dataLen / (nch * width));
    _counts = new int[nch][_scanCount];
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
    try
    {
      in.skipBytes(_header.length);
      byte[] scan = new byte[nch * width];
      for (int i = 0; i < _scanCount; i++)
      {
        in.readFully(scan);
        for (int ch = 0; ch < nch; ch++)
          _counts[ch][i] = ByteUtil.toIntSE(scan, ch * width, width);
      }
    }
    finally
    {
      in.close();
    }
    return true;
  }

  /**
   * Makes a header for a new event of nch channels (24-bit counts, 3 bytes each); the time series
   * is given with setTimeSeries.
   */
  public void create(String stationId, int nch, int sps, int headerVersion)
  {
    _m = nch > 12;
    _header = new byte[_m ? HEADER_LEN_18 : HEADER_LEN_12];
    System.arraycopy(HEAD_ID.getBytes(), 0, _header, HEADID, 3);
    ByteUtil.stuff1ByteInt(headerVersion, _header, HEADERVERSION);
    ByteUtil.stuff2ByteInt(_header.length, _header, SIZEHEADER);
    ByteUtil.stuff1ByteInt(24, _header, A2DBITS);
    ByteUtil.stuff1ByteInt(3, _header, SAMPLEBYTES);
    ByteUtil.stuff2ByteInt(_m ? 18 : 12, _header, MAXCHANNELS);
    ByteUtil.stuff2ByteInt(nch, _header, _m ? MNCHANNELS : NCHANNELS);
    ByteUtil.stuff2ByteInt(sps, _header, _m ? MSPS : SPS);
    byte[] id = new byte[5];
    byte[] sid = stationId.getBytes();
    System.arraycopy(sid, 0, id, 0, Math.min(sid.length, id.length));
    System.arraycopy(id, 0, _header, _m ? MSTNID : STNID, id.length);
  }

  /**
   * Sets the samples (counts[ch][scan]) and the time of the first scan, in ms since 1970.
   */
  public void setTimeSeries(int[][] counts, long startMs)
  {
    _counts = counts;
    _scanCount = counts.length > 0 ? counts[0].length : 0;
    long t = startMs - AltusPacket.get1970To1980MS();
    ByteUtil.stuffInt((int)(t / 1000L), _header, _m ? MSTARTTIME : STARTTIME);
    ByteUtil.stuff2ByteInt((int)(t % 1000L), _header, _m ? MSTARTTIMEMSEC : STARTTIMEMSEC);
    ByteUtil.stuff2ByteInt(Math.min(_scanCount, 0xFFFF), _header, _m ? MNSCANS : NSCANS);
  }

  /** Writes the header and the time series. */
  public void saveToFile(String fileName) throws IOException
  {
    int nch = getUsedChannels();
    int width = ByteUtil.toInt1(_header, SAMPLEBYTES);
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
    try
    {
      out.write(_header);
      byte[] b = new byte[4];
      for (int i = 0; i < _scanCount; i++)
        for (int ch = 0; ch < nch; ch++)
        {
          ByteUtil.stuffInt(_counts[ch][i], b, 0);
          out.write(b, 4 - width, width);
        }
    }
    finally
    {
      out.close();
    }
  }

  /** The raw header, as sent for the recorder's parameters. */
  public byte[] getHeader()
  {
    return _header;
  }

  /**
   * Takes a header as the recorder sends its parameters (no time series).
   * @return false when it is no EVT header
   */
  public boolean setHeader(byte[] header)
  {
    if ((header.length != HEADER_LEN_12 && header.length != HEADER_LEN_18)
        || !HEAD_ID.equals(new String(header, HEADID, 3)) || ByteUtil.toInt2(header, SIZEHEADER) != header.length)
      return false;
    _header = header.clone();
    _m = (header.length == HEADER_LEN_18);
    _counts = null;
    _scanCount = 0;
    return true;
  }

  /**
   * The header field of channel ch behind a sensor parameter id (5 full scale, 6 sensitivity,
   * 7 natural frequency, 8 damping, 9 EpiSensor cal coil, 11 and 20 sensor type, 15 sensor serial
   * number, 16 gain, 21 EpiSensor gain, 22 EpiSensor range): its offset and its width in bytes,
   * 0 for a 4-byte float.
   */
  private int[] paramField(int id, int ch)
  {
    switch (id)
    {
      case 5: return new int[] {chOff(FULLSCALE, MFULLSCALE, ch), 0};
      case 6: return new int[] {chOff(SENSITIVITY, MSENSITIVITY, ch), 0};
      case 7: return new int[] {chOff(NATURALFREQUENCY, MNATURALFREQUENCY, ch), 0};
      case 8: return new int[] {chOff(DAMPING, MDAMPING, ch), 0};
      // AltusHPO types EPICALCOIL UInt8 and EPIRANGE Real4, but EPIRANGE starts 4 bytes after
      // EPICALCOIL and 1 before EPISENSORGAIN: the cal coil is the float, the range a byte.
      case 9: return new int[] {chOff(EPICALCOIL, MEPICALCOIL, ch), 0};
      case 11:
      case 20: return new int[] {chOff(SENSORTYPE, MSENSORTYPE, ch), 2};
      case 15: return new int[] {chOff(SENSORSERIALNUMBER, MSENSORSERIALNUMBER, ch), 2};
      case 16: return new int[] {chOff(GAIN, MGAIN, ch), 1};
      case 21: return new int[] {chOff(EPISENSORGAIN, MEPISENSORGAIN, ch), 1};
      case 22: return new int[] {chOff(EPIRANGE, MEPIRANGE, ch), 1};
      default: throw new IllegalArgumentException("No header field for parameter " + id);
    }
  }

  /** Value of sensor parameter id (see paramField) of channel ch. */
  public double getParam(int id, int ch)
  {
    int[] f = paramField(id, ch);
    return f[1] == 0 ? ByteUtil.toFloat4(_header, f[0]) : ByteUtil.toInt(_header, f[0], f[1]);
  }

  public void setParam(int id, int ch, double v)
  {
    int[] f = paramField(id, ch);
    if (f[1] == 0)
      ByteUtil.stuffFloat((float)v, _header, f[0]);
    else if (f[1] == 1)
      ByteUtil.stuff1ByteInt((int)v, _header, f[0]);
    else
      ByteUtil.stuff2ByteInt((int)v, _header, f[0]);
  }

  /** Frees the time series. */
  public void cleanupBeforeExit()
  {
    _counts = null;
  }

  private int chOff(int[] plain, int[] m, int ch)
  {
    return _m ? m[ch] : plain[ch];
  }

  public int getHeaderVersion()
  {
    return ByteUtil.toInt1(_header, HEADERVERSION);
  }

  public int getUsedChannels()
  {
    return ByteUtil.toInt2(_header, _m ? MNCHANNELS : NCHANNELS);
  }

  /** Samples per channel. */
  public int getScanCount()
  {
    return _scanCount;
  }

  public int getSampleRate()
  {
    return ByteUtil.toInt2(_header, _m ? MSPS : SPS);
  }

  /** Time of the first scan in ms since 1970. */
  public long getStartTime()
  {
    return ByteUtil.toLong(_header, _m ? MSTARTTIME : STARTTIME, 4) * 1000L
      + ByteUtil.toInt2(_header, _m ? MSTARTTIMEMSEC : STARTTIMEMSEC) + AltusPacket.get1970To1980MS();
  }

  public String getStationID()
  {
    return text(_m ? MSTNID : STNID, 5);
  }

  /** Channel id text, at most 5 characters. */
  public String getChannelID(int ch)
  {
    return text(chOff(CHANID, MCHANID, ch), 5);
  }

  private String text(int off, int len)
  {
    int n = 0;
    while (n < len && _header[off + n] > ' ')
      n++;
    return new String(_header, off, n);
  }

  /** Counts at full scale: 2^(A2DBITS-1), 8388608 for 24 bits. */
  public double getFullScaleADC(int ch)
  {
    return (double)(1L << (ByteUtil.toInt1(_header, A2DBITS) - 1));
  }

  /** Full scale in volts. */
  public double getFullScale(int ch)
  {
    return ByteUtil.toFloat4(_header, chOff(FULLSCALE, MFULLSCALE, ch));
  }

  public void setFullScale(int ch, double volts)
  {
    ByteUtil.stuffFloat((float)volts, _header, chOff(FULLSCALE, MFULLSCALE, ch));
  }

  /** Sample i of channel ch in millivolts. */
  public double getEvtData(int ch, int i)
  {
    return _counts[ch][i] / (getFullScaleADC(ch) / getFullScale(ch) / 1000.0);
  }

  public double getSensitivity(int ch)
  {
    return ByteUtil.toFloat4(_header, chOff(SENSITIVITY, MSENSITIVITY, ch));
  }

  public int getSensorType(int ch)
  {
    return ByteUtil.toInt2(_header, chOff(SENSORTYPE, MSENSORTYPE, ch));
  }

  /** Volts: the header holds val/233409. */
  public double getBatteryVoltage()
  {
    return ByteUtil.toLong(_header, BATTERYVOLTAGE, 4) / 233409.0;
  }

  /** Degrees C; the header holds tenths. */
  public double getTemperature()
  {
    return ByteUtil.toIntSE2(_header, TEMPERATURE) / 10.0;
  }

  public String getClockSource()
  {
    switch (ByteUtil.toInt1(_header, CLOCKSOURCE))
    {
      case 1: return "Internal clock";
      case 2: return "GPS";
      default: return "Invalid clock";
    }
  }

  /**
   * Last GPS lock i (0 or 1) in ms since 1970; 0 when there was none.
   */
  public long getGpsLastLock(int i)
  {
    long s = ByteUtil.toLong(_header, GPSLASTLOCKTIME[i], 4);
    return s == 0 ? 0 : s * 1000L + AltusPacket.get1970To1980MS();
  }

  public double getLatitude()
  {
    return ByteUtil.toFloat4(_header, _m ? MLATITUDE : LATITUDE);
  }

  public double getLongitude()
  {
    return ByteUtil.toFloat4(_header, _m ? MLONGITUDE : LONGITUDE);
  }

  /** Metres. */
  public double getElevation()
  {
    return ByteUtil.toIntSE2(_header, _m ? MELEVATION : ELEVATION);
  }

  public String intToSensorType(int code)
  {
    if (code == 32)
      return "EpiSensor";
    return "Type " + code;
  }

  /** EpiSensor range: code 1 is 4g, each further code halves it. */
  public String intToRangeCodeString(int code)
  {
    if (code < 1 || code > 5)
      return "Code " + code;
    return (4.0 / (1 << (code - 1))) + "g";
  }

  /** EpiSensor gain: code 1 is 2.5V, the volts grow with the code. */
  public String intToGainCodeString(int code)
  {
    return (2.5 * code) + "V";
  }
}
