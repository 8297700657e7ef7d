/*
 * Holds the display rules for one keyed status entry and turns a raw value string into the text,
 * background color and text color shown for it. The _type code, one of the six constants below,
 * selects the rule that format, color and fontColor each apply. The two limits and the _alerts
 * mask are the thresholds those rules compare against. Limits and mask are set and returned as
 * strings and parsed on the way in.
 */
package kmi.smarts.guilib;

import java.awt.Color;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

// ******** OASIS DIGITIZER PARAMETERS *******
public class OASISDigitizerParameters {

	// entry definition list and types
	String _keyname;
	String _title;
	int _enabled;
	String _tooltip;
	/**
	 * Expected to be one of TEXT..FLAGS; any other value makes format return an empty string,
	 * color return gray and fontColor return black.
	 */
	int _type;
	double _highLimit;
	double _lowLimit;
	/**
	 * Bit mask tested against a FLAGS value; any bit set in both marks the entry as alerting.
	 */
	int _alerts;

    // types
	public static final int TEXT = 0;
	public static final int NUMERIC = 1;
	public static final int BATTERY = 2;
	public static final int FREESPACE = 3;
	public static final int TIME = 4;
	public static final int FLAGS = 5;

	// create with defaults
	public OASISDigitizerParameters(String key) {
		_keyname = key;
		// The title starts equal to the key. Both limits start at 0.0, so until they are set a
		// NUMERIC entry counts as in range only at exactly 0.
		_title = key;
		_enabled = 0;
		_tooltip = "";
		_type = 0;
		_highLimit = 0.0;
		_lowLimit = 0.0;
		_alerts = 0;
	}

    public String getKeyname() {return(_keyname);}


    public String getTitle() {return(_title);}
    public void setTitle(String s) {_title = s;}

    public int getEnable() {return(_enabled);}
    public void setEnable(int enable) {_enabled = enable;}

    public String getTooltip() {return(_tooltip);}
    public void setTooltip(String s) {_tooltip = s;}

    public int getType() {return(_type);}
    public void setType(int type) {_type = type;}

    /**
     * Limits are kept as doubles and returned through string concatenation, so a limit set from
     * "5" reads back as "5.0".
     */
    public String getHighLimit() {return(""+_highLimit);}
    public void setHighLimit(String s) {_highLimit = Misc.atod(s);}

    public String getLowLimit() {return(""+_lowLimit);}
    public void setLowLimit(String s) {_lowLimit = Misc.atod(s);}

    /**
     * The mask is stored as an int and returned through Misc.toHex with a width argument of 4, and
     * setAlerts parses it back with Misc.htoi.
     */
    public String getAlerts() {return(Misc.toHex(_alerts, 4));}
    public void setAlerts(String s) {_alerts = Misc.htoi(s);}

    // convert info string depending on type
    public String format(String value) {
			// A null value, or a _type outside the six constants, falls through to the empty
			// string at the end.
			if (value != null) {
				switch(_type) {
					case TEXT: 
						return(value);
					case NUMERIC:
						return(value);
					case BATTERY:
						// A reading at or below zero is shown as "Charging" instead of the number,
						// and color paints it green.
						if (Misc.atod(value) <= 0.0)
							return("Charging");
						else return(value);
					case FREESPACE:
						return(displaySize(Misc.atol(value)));
					case TIME:
                        return(convertTime(Misc.atol(value), false)); // always shown in GMT
					case FLAGS:
						// The value is parsed with the same Misc.htoi used by setAlerts and
						// masked; with _alerts 0x0004, "0006" has the bit and is shown as is,
						// while "0002" shows "OK".
						if ((Misc.htoi(value) & _alerts) == 0)
							return("OK");
						else return(value);
					}
				}
            return("");
    }

    // color
    public Color color(String value) {
			// A null value or an unknown type gets gray.
			if (value != null) 
				switch(_type) {
					case TEXT: 
                    case TIME:
						return(Color.white);
					case NUMERIC:
						// Green only inside the inclusive range from _lowLimit to _highLimit; with
						// low 10 and high 20, 9.5 is red, 20 is green and 20.1 is red.
						if ((Misc.atod(value) < _lowLimit) || (Misc.atod(value) > _highLimit))
							return(Color.red);
						else return(Color.green);
					case BATTERY:
						if (Misc.atod(value) <= 0.0)
							return(Color.green);
						else return(Color.red);
					case FREESPACE:
						// FREESPACE compares the raw number, not the rounded text from
						// displaySize, and only against the low limit; it has no upper bound.
						if (Misc.atod(value) < _lowLimit)
							return(Color.red);
						else return(Color.green);
					case FLAGS:
						if ((Misc.htoi(value) & _alerts) != 0)
							return(Color.red);
						else return(Color.green);
					}
            return(Color.gray);
    }


    // font color
    public Color fontColor(String value) {
			// Mirrors color case by case: white text on each red background, black text on green,
			// white or the fallback.
			if (value != null) 
				switch(_type) {
					case TEXT:
                    case TIME:
						 return(Color.black);
					case NUMERIC:
						if ((Misc.atod(value) < _lowLimit) || (Misc.atod(value) > _highLimit))
							return(Color.white);
						else return(Color.black);
					case BATTERY:
						if (Misc.atod(value) <= 0.0)
							return(Color.black);
						else return(Color.white);
					case FREESPACE:
						if (Misc.atod(value) < _lowLimit)
							return(Color.white);
						else return(Color.black);
					case FLAGS:
						if ((Misc.htoi(value) & _alerts) != 0)
							return(Color.white);
						else return(Color.black);
					}
            return(Color.black);
    }

    // convert to sensible size display
    String displaySize(long size) {
        // units[0] is never printed, because the loop divides at least once before its first test,
        // so the smallest unit shown is KB.
        final String units[] = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        do {
            // Adding 512 rounds to the nearest 1024. For example, 1,500,000 gives 1465 (KB), which
            // is still at least 1024, so a second pass gives 1977/1024 = 1 and the result is "1 MB
            // FREE".
            size = ((size + 512)/1024);
            unit++;
            }while (size >= 1024);
        return(""+size+" "+units[unit]+" FREE");
    }

    // convert time expression
    private String convertTime(long milli, boolean local) {
        // Zero is treated as no time set.
        if (milli==0) return("None");

        // create a calendar for the desired time zone
        Calendar cal;
        // Both calendar classes are cast to GregorianCalendar below, so they must extend it or
        // each get call would throw ClassCastException.
        if (local) cal = new LocalCalendar(milli);
        else cal = new GMTCalendar(milli);

        // create the string
        StringBuffer string = new StringBuffer();
        // date (ggg dd, yyyy)
        final String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
        // Calendar.MONTH is zero-based, so it indexes the packed three-letter names directly:
        // March is 2, giving offset 6 and "Mar".
        int cii = ((GregorianCalendar)cal).get(Calendar.MONTH) * 3;
        string.append(months.substring(cii,cii+3));
        string.append(" "+((GregorianCalendar)cal).get(Calendar.DAY_OF_MONTH));
        string.append(", "+((GregorianCalendar)cal).get(Calendar.YEAR));
        // time (hh:mm:ss.nnn)
        string.append("  "+Misc.itoa(((GregorianCalendar)cal).get(Calendar.HOUR_OF_DAY), 2));
        string.append(":"+Misc.itoa(((GregorianCalendar)cal).get(Calendar.MINUTE), 2));
        string.append(":"+Misc.itoa(((GregorianCalendar)cal).get(Calendar.SECOND), 2));
        string.append("."+Misc.itoa(((GregorianCalendar)cal).get(Calendar.MILLISECOND), 3));
        return(string.toString());
    }

}
