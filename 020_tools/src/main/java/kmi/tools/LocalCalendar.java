/*
 * Extends GregorianCalendar, which uses the default time zone and locale. It adds fixed-layout
 * date strings built from zero-padded fields, plus accessors for the zone's ID and current offset.
 */
package kmi.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocalCalendar extends GregorianCalendar
{
  public LocalCalendar(long currTimeMillis)
  {
    super();
    // A negative value keeps the current time that super() set, which is why the no-argument
    // constructor passes -1.
    if(currTimeMillis >= 0 ) setTimeInMillis(currTimeMillis);
  }

  public LocalCalendar()
  {
    this(-1);
  }

  public void setLocalTimeMillis(long currTimeMillis)
  {
    setTimeInMillis(currTimeMillis);
  }
  
  public String toFileName()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    int hour = get(Calendar.HOUR_OF_DAY);
    int minute = get(Calendar.MINUTE);
    int second = get(Calendar.SECOND);
    String ret;
    // Month, day and time fields are padded to two digits by writing the tens digit and then the
    // units digit, so March 7 at 02:05:09 gives the year followed by "0307_020509". The year
    // itself is not padded.
    ret = new String(""
      + year 
      + month/10 + month%10 
      + day/10 + day%10 +"_"
      + hour/10 + hour%10
      + minute/10 + minute%10
      + second/10 + second%10 
      );
    return ret;
  }

  public String toShortFileName()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    String ret;
    ret = new String(""
      + year
      + month/10 + month%10
      + day/10 + day%10);
    return ret;
  }

  public String toString()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    int hour = get(Calendar.HOUR_OF_DAY);
    int minute = get(Calendar.MINUTE);
    int second = get(Calendar.SECOND);
    int millisecond = get(Calendar.MILLISECOND);
    String ret;
    // Milliseconds are divided by 10 in place before the last two digits are taken, so only
    // hundredths appear: 987 ms becomes 98 and prints as ".98".
    ret = new String(""
      + year + "/" 
      + month/10 + month%10 + "/" 
      + day/10 + day%10 + " " 
      + hour/10 + hour%10 + ":" 
      + minute/10 + minute%10 + ":" 
      + second/10 + second%10 + "." 
      + (millisecond /= 10) /10 + millisecond%10
      );
    return ret;
  }

  // Return the USA Format String
  public String toUSAString()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    int hour = get(Calendar.HOUR_OF_DAY);
    int minute = get(Calendar.MINUTE);
    int second = get(Calendar.SECOND);
    String ret;
    // Fields are ordered month/day/year here, while toEuropeString uses day/month/year. Both drop
    // the milliseconds.
    ret = new String(""
      + month/10 + month%10 + "/"
      + day/10 + day%10 + "/" 
      + year + " "
      + hour/10 + hour%10 + ":"
      + minute/10 + minute%10 + ":" 
      + second/10 + second%10
      );
    return ret;
  }

  // Return the USA Format String
  public String toShortUSAString()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    String ret;
    ret = new String(""
      + month/10 + month%10 + "/"
      + day/10 + day%10 + "/"
      + year);
    return ret;
  }

  // Return the Europe Format String
  public String toEuropeString()
  {
    int year = get(Calendar.YEAR);
    int month = get(Calendar.MONTH) + 1;
    int day = get(Calendar.DAY_OF_MONTH);
    int hour = get(Calendar.HOUR_OF_DAY);
    int minute = get(Calendar.MINUTE);
    int second = get(Calendar.SECOND);
    String ret;
    ret = new String(""
      + day/10 + day%10 + "/"
      + month/10 + month%10 + "/"
      + year + " "
      + hour/10 + hour%10 + ":"
      + minute/10 + minute%10 + ":"
      + second/10 + second%10
      );
    return ret;
  }

  public  String getTimeZoneId()
  {
    return getTimeZone().getID();
  }
  
  public  int getTimeZoneOffset()
  {
    // The offset is in milliseconds and includes daylight saving at the calendar's current
    // instant, so it can differ between two instants in the same zone.
    return getTimeZone().getOffset(getTime().getTime());
  }
}
