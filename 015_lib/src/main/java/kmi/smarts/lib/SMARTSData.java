package kmi.smarts.lib;

import java.io.Serializable;
import java.util.Hashtable;

import kmi.tools.Parameters;

/**
 * The object modules pass to each other: usually one channel times one second of samples (start
 * time in ms GMT, SPS, 1-based channel number, digitizer id), or a record without samples
 * (trigger, marker, status with SPS 0 and params, text message). Record kind and trigger flags are
 * set and read through SDManipulator only. The uniq id of a channel is "digitizerId.chN".
 */
public class SMARTSData implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;

  static final int KIND_DATA = 0;
  static final int KIND_SYSTRIGGERINFO = 1;
  static final int KIND_EOF = 2;
  static final int KIND_CONTINUOUS = 3;

  /** uniqId -> small index, first come first served. */
  private static final Hashtable _uniqIndexes = new Hashtable();

  private int[] _samples = null;
  private int _nSamples = 0;
  private long _startTime = 0;
  private int _sps = 0;
  private int _chNumber = 0;
  private String _digitizerId = "";
  private Parameters _params = null;
  private Hashtable _binaryData = null;
  private String _replyTo = null;
  private String _text = null;

  int _kind = KIND_DATA;
  boolean _triggered = false;
  boolean _kbTriggered = false;
  boolean _nwTriggered = false;

  public SMARTSData()
  {
  }

  public SMARTSData(int[] samples, long startTimeMs, int sps, int chNumber, String digitizerId)
  {
    setSamples(samples);
    _startTime = startTimeMs;
    _sps = sps;
    _chNumber = chNumber;
    _digitizerId = digitizerId;
  }

  /** A text message, e.g. "I sent the e-mail". */
  public SMARTSData(String text)
  {
    _text = text;
  }

  /** A status record: SPS 0, no samples, the given params. */
  public SMARTSData(Parameters p)
  {
    _params = p;
  }

  public Object clone()
  {
    try
    {
      SMARTSData d = (SMARTSData)super.clone();
      if (_samples != null)
        d._samples = _samples.clone();
      if (_params != null)
        d._params = (Parameters)_params.clone();
      if (_binaryData != null)
        d._binaryData = new Hashtable(_binaryData);
      return d;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }

  public int[] getSamples()
  {
    return _samples;
  }

  public int getNSamples()
  {
    return _nSamples;
  }

  public void setSamples(int[] samples)
  {
    setSamples(samples, samples == null ? 0 : samples.length);
  }

  /** Only the first n entries are valid. */
  public void setSamples(int[] samples, int n)
  {
    _samples = samples;
    _nSamples = samples == null ? 0 : Math.min(n, samples.length);
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public void setStartTime(long t)
  {
    _startTime = t;
  }

  /** The start time rounded to the nearest whole second, so dithered blocks line up. */
  public long getNominalStartTime()
  {
    return Math.floorDiv(_startTime + 500, 1000L) * 1000L;
  }

  public long getSampleTime(int i)
  {
    return _sps <= 0 ? _startTime : _startTime + Math.round(i * 1000.0 / _sps);
  }

  public int getSPS()
  {
    return _sps;
  }

  public void setSPS(int sps)
  {
    _sps = sps;
  }

  public int getChNumber()
  {
    return _chNumber;
  }

  public void setChNumber(int ch)
  {
    _chNumber = ch;
  }

  public String getDigitizerId()
  {
    return _digitizerId;
  }

  public void setDigitizerId(String id)
  {
    _digitizerId = id;
  }

  public String getUniqId()
  {
    return _digitizerId + ".ch" + _chNumber;
  }

  /** 0, 1, 2 ... in the order channels are first seen in this process. */
  public int getUniqIndex()
  {
    String id = getUniqId();
    synchronized (_uniqIndexes)
    {
      Integer i = (Integer)_uniqIndexes.get(id);
      if (i == null)
        _uniqIndexes.put(id, i = new Integer(_uniqIndexes.size()));
      return i.intValue();
    }
  }

  public synchronized Parameters getParams()
  {
    if (_params == null)
      _params = new Parameters();
    return _params;
  }

  synchronized void setParams(Parameters p)
  {
    _params = p;
  }

  public synchronized boolean hasParams()
  {
    return _params != null && _params.size() > 0;
  }

  public synchronized void setBinaryData(String key, byte[] data)
  {
    if (_binaryData == null)
      _binaryData = new Hashtable();
    _binaryData.put(key, data);
  }

  /** The binary data set under key, null if none. */
  public synchronized byte[] getBinaryData(String key)
  {
    return _binaryData == null ? null : (byte[])_binaryData.get(key);
  }

  public void setReplyTo(String moduleName)
  {
    _replyTo = moduleName;
  }

  String getReplyTo()
  {
    return _replyTo;
  }

  /** digitizerId|chNumber|SPS|startTime|nSamples */
  public String toShortString()
  {
    return _digitizerId + "|" + _chNumber + "|" + _sps + "|" + _startTime + "|" + _nSamples;
  }

  public String toString()
  {
    return _text != null ? _text : toShortString();
  }
}
