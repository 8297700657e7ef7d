/*
 * Calendar set to the GMT zone after the LocalCalendar constructor runs; setGMTMillis sets the
 * time, and toShortString cuts toString() off at its last '.'.
 */
package kmi.tools;

import java.util.Calendar;
import java.util.TimeZone;

/** LocalCalendar fixed to the GMT time zone. */
public class GMTCalendar extends LocalCalendar
{
  public GMTCalendar(long currTimeMillis)
  {
    super(currTimeMillis);
    setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public GMTCalendar()
  {
    this(-1);
  }

  public void setGMTMillis(long currTimeMillis)
  {
    setTimeInMillis(currTimeMillis);
  }

  public String toShortString()
  {
    String s = toString();
    return s.substring(0, s.lastIndexOf('.'));
  }
}
