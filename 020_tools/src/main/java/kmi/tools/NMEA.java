/*
 * Builds $GPRMC sentences that carry only a time, a status of A and a date, with every other field
 * left empty. The date and time come either from a millisecond timestamp or from explicit values.
 * Both builders end the body with '*' so that calcChecksum accepts it, then append its two-digit
 * hex result.
 */
package kmi.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NMEA {

    public static String GPMRCStr(long time) {
        StringBuffer sb = new StringBuffer();
        // GregorianCalendar uses the JVM's default time zone, so the fields are local clock time.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date(time));
        
        sb.append("$GPRMC,");
        
        int h = gc.get(Calendar.HOUR_OF_DAY);
        if (h < 10) sb.append("0");
        sb.append(h);

        int m = gc.get(Calendar.MINUTE);
        if (m < 10) sb.append("0");
        sb.append(m);
        
        int s = gc.get(Calendar.SECOND);
        if (s < 10) sb.append("0");
        sb.append(s);

        sb.append(",A,,,,,,,");

        int d = gc.get(Calendar.DAY_OF_MONTH);
        if (d < 10) sb.append("0");
        sb.append(d);
        
        // Calendar.MONTH counts from zero, so January reads 0 and becomes 1.
        int month = gc.get(Calendar.MONTH) + 1;
        if (month < 10) sb.append("0");
        sb.append(month);
        
        // Only two digits are kept: 2007 gives 7, which is padded to "07".
        int year = gc.get(Calendar.YEAR) % 100;
        if (year < 10) sb.append("0");
        sb.append(year);

        sb.append(",,,,*");

        sb.append(calcChecksum(sb.toString()));

        return sb.toString();
        
    }

    public static String GPMRCNowStr() {
        return GPMRCStr(System.currentTimeMillis());
    }

    /**
     * Inputs are not range-checked, and padding applies only below 10, so a negative value gets no
     * leading zero.
     */
    public static String GPMRCStr(int hours, int minutes, int seconds, int day, int month, int year) {

        StringBuffer sb = new StringBuffer();
        sb.append("$GPRMC,");
        
        int h = hours;
        if (h < 10) sb.append("0");
        sb.append(h);

        int m = minutes;
        if (m < 10) sb.append("0");
        sb.append(m);
        
        int s = seconds;
        if (s < 10) sb.append("0");
        sb.append(s);

        sb.append(",A,,,,,,,");

        int d = day;
        if (d < 10) sb.append("0");
        sb.append(d);
        
        int mon = month;
        if (mon < 10) sb.append("0");
        sb.append(mon);
        
        int yr = year % 100;
        if (yr < 10) sb.append("0");
        sb.append(yr);

        sb.append(",,,,*");

        sb.append(calcChecksum(sb.toString()));

        return sb.toString();
        
        
    }
    public static String calcChecksum(String c) {
        int checksum = 0;
        String checkStr = "FF";
        // string must start with $GPRMC, and end with *
        
        if(c == null)
        {
            return checkStr;
        }
        
        int l = c.length();
        
        // Input that is null, shorter than 20 chars, or lacks the "$GPRMC," prefix or trailing '*'
        // gets "FF" instead of a real checksum.
        if(l < 20)
        {
            return checkStr;
        }
        
        if(!(c.startsWith("$GPRMC,") && c.endsWith("*")))
        {
            return checkStr;
        }
        
        // XORs every char between the leading '$' and the trailing '*', excluding both.
        for(int i=1; i<l-1; i++)
        {
            checksum ^= (byte)c.charAt(i);
        }
        
        // Masking keeps the low 8 bits; toHexString gives lowercase, so 0x0A becomes "a" and is
        // padded to "0a".
        String t = Integer.toHexString(0x000000FF & checksum);
        
        if(t.length() < 2)
        {
            t = "0" + t;
        }
        
        return t;
    }
}
