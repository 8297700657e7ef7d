/*
 * Loads a text file of key=value lines describing seismic channels, checks it for five required
 * header keys, and exposes each channel's samples and calibration values through an index into a
 * sorted key list. readFile makes two passes over the file. The first pass reads the header values
 * and counts the samples under each Ch_ data key; the keys are then sorted and each channel's
 * storage is allocated at that count. The second pass fills in the per-channel settings and stores
 * the samples. With precheck set, readFile stops at the first channel line and only reports
 * whether the header is complete; the index-based getters have data only after a successful read
 * without precheck.
 */
package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class MatLabDataHolder {
String _errorVal ;

/**
 * Per-channel record kept in _channelData: _scans is the sample count reserved during pass one,
 * and _addix is the next write slot, so it also counts the samples stored so far.
 */
private class ChannelData
{
  int _scans ;
  int _addix ;
  String _id ;
  int _sps ;
  int _fsadc ;
  int _gain ;
  double _fsVolts ;
  double _sensitivity ;
  FileBasedTempDataArray _data = null ;
  
  public ChannelData (int scans, String id)
  {
    _scans = scans ;
    _addix = 0 ;
    _id = id ;
    
  }
  
  /**
   * Grows the reserved count when pass one meets another data line for an existing channel; it
   * must run before allocData, because the storage is sized only once.
   */
  public void add (int add)
  {
    _scans += add ;  
  }
  
  /**
   * Creates file-backed storage sized to _scans and named from the channel id; on IOException
   * _data stays null, so addScan then discards samples and getSample returns 0.
   */
  public void allocData ()
  {
    try
    {
      _data = new FileBasedTempDataArray ("mlsamples_"+_id, RAMSAMPLES, _scans) ;
    }
    catch (IOException ie)
    {
      _data = null ;
    }
    _addix = 0 ;
  }
  
  public void setSps (int sps)
  {
    _sps = sps ;  
  }
  
  public void setFSADC (int fsadc)
  {
    _fsadc = fsadc ;
  }
  
  public void setFSVolts (double fsVolts)
  {
    _fsVolts = fsVolts ;
  }
  
  public void setSensitivity (double sens)
  {
    _sensitivity = sens ;  
  }
  
  public void setGain (int gain)
  {
    _gain = gain ;  
  }
        
  
  /**
   * Parses one token with Misc.atoi and writes it at the next slot; the write position is not
   * bounded here, so pass two must store no more samples than pass one counted.
   */
  public void addScan (String scan)
  {
    if (_data != null)
    {
      int ival = Misc.atoi (scan) ;  
      _data.set (ival, _addix++) ;    
    }
  }
  
  public int dataScans ()
  {
    return _addix ;  
  }
  
  
  public int allocSize ()
  {
    return _scans ;  
  }
  
  public int getSample (int samp)
  {
    int ret = 0 ;
    if (_data != null)
    {
      ret = _data.get (samp) ;
    }
    return ret ;
  }
  
  public int getSPS ()
  {
    return _sps ;  
  }
  
  public String getChannelId ()
  {
    return _id ;  
  }
  
  public double getFSVolts ()
  {
    return _fsVolts ;  
  }
  
  public double getSensitivity ()
  {
    return _sensitivity ;  
  }
  
  public int getFSADC ()
  {
    return _fsadc ;  
  }
  
  
  public int getGain ()
  {
    return _gain ;  
  }
  
  /**
   * Releases the storage; cleanupBeforeExit calls this for each channel.
   */
  public void cleanup ()
  {
    if (_data != null)
    {
      _data.cleanup () ;
      _data = null ;
    }
  }
}

/**
 * Maps each full four-part data key, Ch followed by three identifying parts, to its ChannelData;
 * it is null before the first read and after cleanup.
 */
Hashtable _channelData = null ;
/**
 * Holds the same keys in sorted order; the channel argument of every getter below is an index into
 * this array.
 */
String _keys[] = null ;
int _channelCount = 0 ;
/**
 * Milliseconds since the epoch, parsed from the StartTime header as GMT; stays 0 if that header is
 * absent or has too few fields.
 */
long _startTimeMsec = 0 ;
public long getTime ()
{
  return _startTimeMsec ;  
}

String _stationId = "" ;  
public String getStationName ()
{
  return _stationId ;  
}

/**
 * Passed as the second constructor argument to every FileBasedTempDataArray this class creates.
 */
static final int RAMSAMPLES = 40000 ;
/**
 * When true, readFile only validates the header and loads no channels.
 */
boolean _precheck = true ;
public MatLabDataHolder (boolean precheck)
{
  _channelCount = 0 ;
  _precheck = precheck ;  
}

public String error ()
{
  return _errorVal ;  
}

public int getChannelCount ()
{
  return _channelCount ;   
}

/**
 * Returns the number of samples actually stored, which is 0 if storage could not be created; also
 * 0 when nothing is loaded or the key has no entry.
 */
public int getScanCount (int channel)
{
  int ret = 0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.dataScans () ;
  }
  return ret ;  
}

public int getSample (int channel, int number)
{
  int ret = 0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getSample (number) ;
  }
  return ret ;
}

public int getSPS (int channel)
{
  int ret = 0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getSPS () ;
  }
  return ret ;
}

public String getChannelName (int channel)
{
  String ret = "" ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getChannelId () ;
  }
  return ret ;  
}

public double getChannelFSVolts (int channel)
{
  double ret = 0.0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getFSVolts () ;
  }
  return ret ;
}

public double getChannelSensitivity (int channel)
{
  double ret = 0.0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getSensitivity () ;
  }
  return ret ;  
}

public int getChannelFSADC (int channel)
{
  int ret = 0 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getFSADC () ;
  }
  return ret ;
}

/**
 * Defaults to 1 rather than 0 when nothing is loaded.
 */
public int getChannelGain (int channel)
{
  int ret = 1 ;
  if (_channelData != null)
  {
    ChannelData cd = (ChannelData) _channelData.get(_keys[channel]) ;
    if (cd != null)
      ret = cd.getGain () ;
  }
  return ret ;
}

/**
 * Frees every channel's temporary storage and drops the table; _keys and _channelCount are left as
 * they were.
 */
public void cleanupBeforeExit ()
{
  if (_channelData != null)
  {
    Enumeration e = _channelData.keys () ;
    while (e.hasMoreElements ())
    {
      String key = (String) e.nextElement () ;
      ChannelData cd = (ChannelData) _channelData.get (key) ;
      cd.cleanup () ;
    }
    _channelData = null ;
  }
}

private String padTo (String stuff, int len)
{
  StringBuffer sb = new StringBuffer (stuff) ;
  while (sb.length () < len)
    sb.append (' ') ;
  return sb.toString () ;
}

/**
 * Returns true only when all five header keys appear before the first channel line and both passes
 * finish without an IOException; on false the channel table is cleaned up.
 */
public boolean readFile(String filename) 
{
  int linecount = 0 ;
  boolean firstline = true ;
  int haseventid = 0 ;
  int hasstarttime = 0 ;
  int hasmlstarttime = 0 ;
  int hasstationid = 0 ;
  int hasnetworkid = 0 ;
  boolean ret = false ;
  String line = null ;
  String key = null ;
  String value = null ;
  BufferedReader dis = null ;
  
  _channelCount = 0 ;
  // Any previous load is released first, so its temporary storage is not kept alongside the new
  // one.
  cleanupBeforeExit () ;
  _channelData = new Hashtable () ;
  try 
  {
    dis = new BufferedReader( new FileReader(filename));
  }
  catch (FileNotFoundException fnfe)
  {
    return false ;
  }
  if( dis == null )
  {
    return false ;
  }
  try 
  { 
    String tmp = null ;
    while ( (line = dis.readLine()) != null) 
    {
      linecount ++ ;
      boolean linedone = false ;

      // Only lines that split into exactly two tokens around '=' characters are considered; all
      // other lines are skipped.
      StringTokenizer st = new StringTokenizer( line, "=" ); 
      if (st.countTokens () == 2)
      {
        key = st.nextToken ().trim () ;
        value = st.nextToken ().trim () ;;
        StringTokenizer keyTokens = new StringTokenizer (key, "_") ;
        // Header keys are recognised only until the first channel line, because firstline is
        // cleared there.
        if (firstline)
        {
          linedone = false ;
          if (line.startsWith ("EventId"))
          {
            haseventid = 1 ;
          }
          // A line beginning MLStartTime does not match here, since startsWith checks the start of
          // the line.
          if (line.startsWith ("StartTime")) 
          {
            hasstarttime = 1 ;
            // Quotes are blanked and trimmed. The month is 1-based in the file and is shifted down
            // for Calendar, and the hundredths are multiplied by 10 to give milliseconds, so 45
            // becomes 450 ms.
            tmp = value.replace ('\'', ' ') ;
            value = tmp.trim () ;
            _startTimeMsec = 0 ;
            // fields: year, month, day, hour, minute, second, hundredths of a second
            StringTokenizer timetokens =  new StringTokenizer (value, "-:TZ") ;    
            if (timetokens.countTokens () >= 7)
            {

              // A GMT calendar keeps the stored time independent of the local time zone.
              Calendar now = Calendar.getInstance (TimeZone.getTimeZone("GMT"));
              now.set (Calendar.YEAR, Misc.atoi (timetokens.nextToken ())) ;
              now.set (Calendar.MONTH, Misc.atoi (timetokens.nextToken ())-1) ;          
              now.set (Calendar.DATE, Misc.atoi (timetokens.nextToken ())) ;                    
              now.set (Calendar.HOUR_OF_DAY, Misc.atoi (timetokens.nextToken ())) ;          
              now.set (Calendar.MINUTE, Misc.atoi (timetokens.nextToken ())) ;          
              now.set (Calendar.SECOND, Misc.atoi (timetokens.nextToken ())) ;          
              now.set (Calendar.MILLISECOND, Misc.atoi (timetokens.nextToken ()) * 10) ;  
              Date whendate = now.getTime() ;
              _startTimeMsec = whendate.getTime() ;            
            }
          }
          if (line.startsWith ("MLStartTime"))
          {
            hasmlstarttime = 1 ;
          }
          if (line.startsWith ("StationId"))
          {
            hasstationid = 1 ;
            _stationId = value ;
          }
          if (line.startsWith ("NetworkId"))
          {
            hasnetworkid = 1 ;
          }          
        }
        // A data key has exactly four underscore-separated parts starting with Ch; five-part keys
        // carry per-channel settings and are handled only in pass two.
        if ( (keyTokens.countTokens () == 4) && (keyTokens.nextToken ().equals ("Ch")) )
        {
          // a precheck stops at the first channel line
          linedone = _precheck ;
          firstline = false ;
          if (!_precheck)
          {
            String netname = keyTokens.nextToken () ;
            String staname = keyTokens.nextToken () ;
            String chname = keyTokens.nextToken () ;
     
            StringTokenizer datastringtokens = new StringTokenizer (value) ;
            // The value must begin with a separate '[' token; the remaining token count minus one,
            // for the closing bracket, is the sample count, so '[ 1 2 3 ]' gives 3.
            if (datastringtokens.nextToken ().equals ("["))
            {
              int scans = datastringtokens.countTokens () - 1 ;
              if (scans > 0)
              {
                ChannelData cd  = (ChannelData) _channelData.get (key) ;
                if (cd == null)
                { 
                  cd = new ChannelData (scans, chname) ;
                  _channelData.put (key, cd) ;
                }
                else
                {
                  // A repeated key adds one sample fewer, because the first value of each later
                  // line repeats the last value of the previous one and pass two drops it; lines
                  // of 3 and 3 samples reserve 5.
                  cd.add (scans -1) ;          
                }
              }
            }
          }
        }
      }
      if (linedone)
        break ;
    }
    if( dis != null )
    {
      dis.close();  
      dis = null ;
    }
    linecount = 0 ;
    // All five header flags must be set, or the load fails before any storage is allocated.
    if ((haseventid != 0) && (hasstarttime != 0) && (hasmlstarttime != 0) && (hasstationid != 0) && (hasnetworkid != 0))
      ret = true ;
    if (ret)
    {
      if (_precheck)
      {
        return ret ;      
      }
      linecount = 0 ;
      _channelCount = _channelData.size() ;
      //create an index to the hashtable
      int six = 0 ;
      _keys = new String [_channelCount] ;
      Enumeration hc = _channelData.keys() ;
      while (hc.hasMoreElements ()) 
      {
        key = (String) hc.nextElement () ;
        _keys [six++] = key ;
      }
      // bubble sort the keys by their second and third numeric fields
      boolean loop = true ;
      // Bubble sort by the numeric value of the second and third key parts, so index order follows
      // those numbers rather than Hashtable order; keys equal in both parts are not swapped.
      while (loop)
      {
        loop = false ;
        for (int index = 0 ; index < (_channelCount - 1) ; index++)
        {
          String tmp0 = _keys [index] ;
          StringTokenizer ch0 = new StringTokenizer (tmp0, "_") ;
          ch0.nextToken () ;
          int thiscompare = Misc.atoi (ch0.nextToken ()) ;
          int thisquality = Misc.atoi (ch0.nextToken ()) ;        
          String tmp1 = _keys [index + 1] ;
          StringTokenizer ch1 = new StringTokenizer (tmp1, "_") ;
          ch1.nextToken () ;
          int nextcompare = Misc.atoi (ch1.nextToken ()) ;
          int nextquality = Misc.atoi (ch1.nextToken ()) ;        
          boolean needswap = false ;
          if (nextcompare < thiscompare)
            needswap = true ;
          else if (thiscompare == nextcompare)
          {
            if (nextquality < thisquality)
              needswap = true ;
          }
          if (needswap)
          {
            loop = true ;      
            _keys [index+1] = tmp0 ;
            _keys [index] = tmp1 ;
          }
        }
      } 
      //Need to pre alloc the sample space
      for (int index = 0 ; index < _channelCount ; index++)
      { 
        ChannelData cd  = (ChannelData) _channelData.get (_keys[index]) ;
        if (cd != null)
        {
          cd.allocData () ;
        }
      } 
      ret = true ;
    }
    if (ret) //re-read the file
    {
      ret = false ;
      // The second pass reopens the file; header lines are ignored in this pass.
      dis = new BufferedReader( new FileReader(filename));
      while ( (line = dis.readLine()) != null) 
      {
        linecount ++ ;
        StringTokenizer st = new StringTokenizer( line, "=" ); 
        if (st.countTokens () == 2)
        {
          key = st.nextToken ().trim () ;
          value = st.nextToken ().trim () ;;
          StringTokenizer keyTokens = new StringTokenizer (key, "_") ;
          if ( (keyTokens.countTokens() >= 4) && (keyTokens.nextToken ().equals ("Ch")) )
          {
            // Five parts in all, Ch, three identifying parts and a setting name such as SPS or
            // GAIN; the key is rebuilt from the first four to find the channel, and unknown
            // setting names are ignored.
            if (keyTokens.countTokens () == 4)
            {            
              String temp0 = keyTokens.nextToken () ;
              String stationname = keyTokens.nextToken () ;
              String channelname = keyTokens.nextToken () ;
              key = "Ch_"+ temp0 + "_"+ stationname + "_"+ channelname ;
              ChannelData cd  = (ChannelData) _channelData.get (key) ;
              if (cd != null)
              {
                String token = keyTokens.nextToken () ;
                if (token.equals ("SPS"))
                  cd.setSps (Misc.atoi (value)) ;
                if (token.equals ("FSADC"))
                  cd.setFSADC (Misc.atoi (value)) ;
                if (token.equals ("FSVOLTS"))
                  cd.setFSVolts (Misc.atod (value)) ;
                if (token.equals ("SENSITIVITY"))
                  cd.setSensitivity (Misc.atod (value)) ;
                if (token.equals ("GAIN"))
                  cd.setGain (Misc.atoi (value)) ;
              }
            }          
            else
            {
              // Other keys are looked up whole, so only four-part data keys recorded in pass one
              // match.
              ChannelData cd  = (ChannelData) _channelData.get (key) ;
              if (cd != null)
              {
                StringTokenizer datastringtokens = new StringTokenizer (value) ;
                if (datastringtokens.nextToken ().equals ("["))
                {
                  int scans = datastringtokens.countTokens () - 1 ;
                  // Once a channel holds samples, the first value of each later line is the
                  // overlap left out in pass one, so it is skipped to keep the two totals equal.
                  if (cd.dataScans () > 0)
                  {
                    datastringtokens.nextToken () ; //skip the first in pass 2
                    scans-- ;
                  }
                  for (int s = 0 ; s < scans ; s++)
                  {
                    cd.addScan (datastringtokens.nextToken ()) ;
                  }
                }
              }
            }
          }
        }
      }
      // Once reached, the second pass turns false only through an IOException.
      ret = true ;
    }
  }
  catch (IOException ioe)
  {
    ret = false ;                   
  }
  if( dis != null )
    try { dis.close();  } catch (IOException ioe){}
  dis = null ;
  // A failed read leaves no channel data behind.
  if (!ret)
  {
    cleanupBeforeExit () ;
  }
  return ret ;
}

}
