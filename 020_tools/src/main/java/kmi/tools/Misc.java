package kmi.tools;

import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

// All the member functions are static functions, so don't need to
// instantiate this class to use it. Also, no threads are instantiated.
// Hence no threads to stop.

public class Misc {
   public final static String EOL        = System.getProperty( "line.separator" );
   public final static String FILESEP    = System.getProperty( "file.separator" );

   /**
    * Set only as a side effect of the first getOSName() call; read them through isWindows() and
    * isLinux().
    */
   private static boolean _isWindows     = false;
   private static boolean _isLinux       = false;
   private static DateFormat _dateFormat = null;
   /**
    * Cache for getOSName(); null until the first call and not reset afterwards.
    */
   private static String _osName         = null;
   /**
    * Last address chosen by the IP lookup methods; each successful lookup overwrites it.
    */
   private static String _myIPAddr       = null;

   /**
    * Sleep for a specified # of milliseconds.
    * @param    millis	The approximate # of millisec to
    *			sleep for.
    * @return	<I>true</I>	If we slept for the full time
    *				and did <I>not</I> get interrupted.
    * @return	<I>false</I>	If we got interrupted during
    *				the sleep time.
    */
   public static final boolean sleep( long millis ) {
	// The deadline is fixed up front so that each step below sleeps only what is left of the
	// wall-clock time.
	long endTime = System.currentTimeMillis() + millis;
	boolean clearInterrupt = false;

	try {
	   // Sleeps in one-hour chunks and recomputes the remainder after each one. For example,
	   // 9,000,000 ms becomes two one-hour sleeps followed by about 1,800,000 ms.
	   while( millis > 3600000L ) {
		Thread.sleep( 3600000L);
		millis = endTime - System.currentTimeMillis();
	   }

	   if( millis > 0 ) {
		// Rounds the final sleep up to a multiple of 10 ms, so 1234 becomes 1240. The rounding
		// never shortens the sleep.
		long remainder = millis % 10L;

		if( remainder > 0 )
		   millis += 10L - remainder;

		Thread.sleep( millis );
	   }
	} catch( InterruptedException ex ) {
	   // Catching InterruptedException clears the thread's interrupt status. The finally block
	   // sets it again so callers further up still see the interrupt.
	   clearInterrupt = true;
	   return false;
	} finally {
	   if( clearInterrupt )
		Thread.currentThread().interrupt();
	}

	return true;
   }

   /**
    * Sleep for a specified # of milliseconds.
    * This sleep routine will sleep for the <B>entire</B> time
    * specified (will not be interrupted).
    * @param	millis	The approximate # of millisec to
    *			sleep for.
    */
   public static final void absoluteSleep( long millis ) {
	// Interrupts are swallowed and the status is not restored, so this returns only once the wall
	// clock passes endTime. A negative millis makes Thread.sleep throw IllegalArgumentException;
	// zero returns after one pass.
	long endTime = System.currentTimeMillis() + millis;

	do {
	   try {
		Thread.sleep( millis );
	   } catch( InterruptedException ex ) {
		// Ignore this.
	   }

	   millis = endTime - System.currentTimeMillis();
	} while( millis > 0 );
   }

   /**
    * Sleeps to a specified approximate clock time.
    * @param absStopTime
    *	The time we need to sleep to.
    * @return
    *	<I>true</I>	If we slept the full time and didn't get interrupted.
    * @return
    *	<I>false</I>	If we got interrupted during the sleep time.
    */
   public static final boolean waitUntil( long absStopTime ) {
	long now  = 0;
	boolean clearInterrupt = false;

	try {
	   // Each pass sleeps half the remaining time, so 1000 ms away gives 500, 250, 125 and so on.
	   // With 1 ms left the sleep is 0, so the last millisecond is a tight loop. A time already
	   // past returns true at once.
	   while( (now = System.currentTimeMillis()) < absStopTime )
		Thread.sleep( (absStopTime - now)/2 );
	} catch( InterruptedException ex ) {
	   clearInterrupt = true;
	   return false;
	} finally {
	   if( clearInterrupt )
		Thread.currentThread().interrupt();
	}

	return true;
   }

   /**
    * Issues the system beep.
    */
   public static final void beep() {
	Toolkit.getDefaultToolkit().beep();
   }

   /**
    * Converts a string to an integer.
    * Skips white space characters, then converts string,
    * skipping optional negative sign, to first non-numeric
    * character. If the parse fails, then still assumes this
    * may be a hex string and attempt to return that value.
    * If this still fails, will return 0.
    * <B>NOTE!!</B>
    * Will <I>not</I> recognize exeption numbers, eg. 1.234e-2
    * @param	str	The string to convert.
    * @return	The integer value of the string.
    */
   public static final int atoi( String str ) {
	// Null or all-whitespace input yields null here, and the result stays 0.
	String digits = extractIntStr( str );
	int retVal = 0;

	if( digits != null ) {
	   try {
		// Parsing fails when the prefix is empty, a lone '-', or out of int range. Only then is
		// the whole original string read as hex, so "FF" gives 255. A "0x" prefix never reaches
		// htoi, because its leading "0" parses as 0.
		retVal = Integer.parseInt( digits );
	   } catch( Exception ex ) {
		retVal = htoi( str );	   
	   }
	}

	return retVal;
   }

   /**
    * Converts a string to a long integer.
    * Skips white space characters, then converts string,
    * skipping optional negative sign, to first non-numeric
    * character. If the parse fails, then still assumes this
    * may be a hex string and attempt to return that value.
    * If this still fails, will return 0.
    * @param	str	The string to convert.
    * @return	The long integer value of the string.
    */
   public static final long atol( String str ) {
	String digits = extractIntStr( str );
	long retVal = 0;

	if( digits != null ) {
	   try {
		// Same fallback as atoi: hex is tried only when the decimal prefix is empty, a lone '-',
		// or out of long range.
		retVal = Long.parseLong( digits );
	   } catch( Exception ex ) {
		retVal = htol( str );	   
	   }
	}

	return retVal;
   }

   /**
    * Converts a string to a float.
    * Skips white space characters, then converts string,
    * skipping optional negative sign, to first non-numeric
    * character. If the parse fails, then will return 0.
    * Recognizes exeption numbers, eg. 1.234e-2
    * @param	str	The string to convert.
    * @return	The float value of the string.
    */
   public static final float atof( String str ) {
	String digits = extractFloatStr( str );
	float retVal  = 0.0F;

	if( digits != null ) {
	   try {
		// The extracted text may still be malformed, e.g. "3.5e" or "-". parseFloat then throws,
		// and 0 is returned rather than a partial value.
		retVal = Float.parseFloat( digits );
	   } catch( Exception ex ) {
		// Do nothing. Just return 0.0F.
	   }
	}

	return retVal;
   }

   /**
    * Converts a string to a double.
    * Skips white space characters, then converts string,
    * skipping optional negative sign, to first non-numeric
    * character. If the parse fails, then will return 0.
    * Recognizes exeption numbers, eg. 1.234e-2
    * @param	str	The string to convert.
    * @return	The double value of the string.
    */
   public static final double atod( String str ) {
	String digits      = extractFloatStr( str );
	double retVal      = 0.0D;

	if( digits != null ) {
	   try {
		retVal = Double.parseDouble( digits );
	   } catch( Exception ex ) {
		// Do nothing. Just return 0.0D.
	   }
	}

	return retVal;
   }

   /**
    * Convert a hex int into a string.
    * @param	val	The value to convert.
    * @return	The hex string representation for val.
    */
   public static final String toHex( int val, int numdigs ) {
	return toHex( (long)val, numdigs );
   }

   /**
    * Convert a hex long into a string
    * @param	val		The long value to convert to hex.
    * @param	numdigs		The # of hex digits required.
    * @return			The hex string for val.
    */
   public static final String toHex( long val, int numdigs ) {
	// A negative value is sign-extended to 16 hex digits before trimming, and only the low numdigs
	// digits are kept. So toHex(-1, 4) gives "FFFF" and toHex(0x12345, 4) gives "2345". numdigs
	// must not be negative.
	String retVal = Long.toHexString( val ).toUpperCase();

	while( retVal.length() < numdigs )
	   retVal = "0" + retVal;

	return retVal.substring( (retVal.length() - numdigs) );
   }

   /**
    * Convert an integer into a string that is guaranteed to
    * have at least a specific number of digits. If it does not
    * have the required length it gets zero-padded on the left.
    * @param	num		The number we want converted to a string.
    * @param	numDigits	The (min) number of digits the string
    *				should have.
    * @return	The required string.
    */
   public static final String itoa( int num, int numDigits ) {
	return ltoa( (long)num, numDigits );
   }

   /**
    * Convert an integer into a string that is guaranteed to
    * have at least a specific number of digits. If it does not
    * have the required length it gets zero-padded on the left.
    * @param	num		The number we want converted to a string.
    * @param	numDigits	The (min) number of digits the string
    *				should have.
    * @return	The required string.
    */
   public static final String ltoa( long num, int numDigits ) {
	// The minus sign counts toward numDigits and the zeros go after it: ltoa(-5, 3) gives "-05",
	// and ltoa(42, 4) gives "0042".
	String str = "" + num;

	while( str.length() < numDigits ) {
	   if( num < 0 )
		str = "-0" + str.substring(1);
	   else
		str = "0" + str;
	}

	return str;
   }

   /**
    * Convert a hex string into an integer.
    * Leading whitespace, '0' and 'X' characters are skipped,
    * then the following hex digits are read.
    * @param	str	String to parse for hex int value.
    * @return	The integer represented by str.
    */
   public static final int htoi( String str ) {
	String hstr = str.toUpperCase();
	int hnum = 0;
	int length = hstr.length();
        char ch = 0;
	int i = 0;

	// Skips any mix of leading whitespace, '0' and 'X' (lower-case 'x' too, after toUpperCase), so
	// " 0x1a" gives 26. There is no sign handling: "-1F" stops at '-' and gives 0.
	for( i = 0; i < length; i += 1 ) {
	   ch = hstr.charAt( i );
	
	   if( !Character.isWhitespace( ch )
		&& (ch != '0')
		&& (ch != 'X') ) {
		break;
	   }
	}

	if( i < length ) {
	   // Reading stops at the first non-hex character. More than 8 significant digits wrap in int
	   // arithmetic.
	   for( int j = i; j < length; j += 1 ) {
		ch = hstr.charAt( j );

		if( (ch >= 'A') && (ch <= 'F') )
		   hnum = hnum * 16 + 10 + (ch - 'A');
		else if( (ch >= '0') && (ch <= '9') )
		   hnum = hnum * 16 + (ch - '0');
		else
		   break;
	   }
	}

	return hnum;
   }

   /**
    * Convert a hex string into a long integer.
    * Leading whitespace, '0' and 'X' characters are skipped,
    * then the following hex digits are read.
    * @param	str	String to parse for hex int value.
    * @return	The long integer represented by str.
    */
   public static final long htol( String str ) {
	String hstr = str.toUpperCase();
	long    hnum = 0;
	int length = hstr.length();
        char ch = 0;
	int i = 0;

	for( i = 0; i < length; i += 1 ) {
	   ch = hstr.charAt( i );
	
	   if( !Character.isWhitespace( ch )
		&& (ch != '0')
		&& (ch != 'X') ) {
		break;
	   }
	}

	if( i < length ) {
	   // Same rules as htoi; more than 16 significant digits wrap in long arithmetic.
	   for( int j = i; j < length; j += 1 ) {
		ch = hstr.charAt( j );

		if( (ch >= 'A') && (ch <= 'F') )
		   hnum = hnum * 16 + 10 + (ch - 'A');
		else if( (ch >= '0') && (ch <= '9') )
		   hnum = hnum * 16 + (ch - '0');
		else
		   break;
	   }
	}

	return hnum;
   }

   /**
    * Extract a pure integer string from a string.
    * Skip any leading whitespace. Then if there is a +/- sign,
    * use appropriate action. The,if there is not then extract
    * only the digits into the returned string.
    * @param	str		The input string.
    * @return	The extracted string. Will return <I>null</I>
    *		if str is null or only whitespace.
    */
   private static String extractIntStr( String str ) {
	String retValue = null;

	if( str != null ) {
	   int	length = str.length();
	   int	i      = 0;

	   // Skip preceding whitespace chars.
	   for( i = 0; i < length; i += 1 ) {
		if( !Character.isWhitespace( str.charAt(i) ) )
		   break;
	   }

	   // All-whitespace input returns null, which the callers turn into 0.
	   if( i >= length )
		return retValue;

	   int begIndex	= i;
	   char ch	= str.charAt( i );

	   // Check for a leading - or +.
	   if( ch == '-' )
		i += 1;
	   else if( ch == '+' ) {
		// A '+' is left out of the result, while a '-' is kept so the parse sees the sign. With no
		// digits after the sign, the result is "" or "-", which the callers' parse rejects.
		begIndex += 1;
		i += 1;
	   }

	   // So, begIndex is the position of the beginning of the real
	   // int.
	   int j = i;

	   for( j = i; j < length; j += 1 ) {
		if( !Character.isDigit(str.charAt(j)) )
		   break;
	   }

	   retValue = str.substring( begIndex, j );
	}

	return retValue;
   }

   /**
    * Extract a pure float string from a string.
    * Skip any leading whitespace. Then if there is a +/- sign,
    * use appropriate action. The,if there is not then extract
    * only the digits into the returned string. Also recognizes
    * an exponential float for scientific notations. (ie: 2.431e3,
    * 1.234e-3, ...etc)
    * @param	str		The input string.
    * @return	The extracted string. Will return <I>null</I>
    *		if str is null or only whitespace.
    */
   private static String extractFloatStr( String str ) {
	String retValue = null;

	if( str != null ) {
	   int	length = str.length();
	   int	i      = 0;

	   // Skip preceding whitespace chars.
	   for( i = 0; i < length; i += 1 ) {
		if( !Character.isWhitespace( str.charAt(i) ) )
		   break;
	   }

	   if( i >= length )
		return retValue;

	   int begIndex	= i;
	   char ch	= str.charAt( i );

	   // Check for a leading - or +.
	   if( ch == '-' )
		i += 1;
	   else if( ch == '+' ) {
		begIndex += 1;
		i += 1;
	   }

	   boolean hasDecPt	= false;
	   boolean hasE		= false;
	   boolean signHasMore	= false;

	   // Check for leading decimal point.
	   if( (i < length) && (str.charAt(i) == '.') ) {
		hasDecPt = true;
		i += 1;
	   }

	   // So, begIndex is the position of the beginning of the real
	   // int.
	   int j = i;

	   // Accepts at most one point, and only before the exponent. Also accepts one 'e' or 'E', and
	   // one sign once an exponent has been seen. The first other character ends the text; whether
	   // the result is a valid number is left to the parse.
	   for( j = i; j < length; j += 1 ) {
		ch = str.charAt( j );
		if( Character.isDigit(ch) )
		   continue;

		if( !hasDecPt && !hasE && (ch == '.') ) {
		   hasDecPt = true;
		   continue;
		}

		if( !hasE && ((ch == 'e') || (ch == 'E')) ) {
		   hasE = true;
		   continue;
		}

		if( hasE && !signHasMore
			&& ((ch == '-') || (ch == '+')) ) {
		   signHasMore = true;
		   continue;
		}

		break;
	   }

	   retValue = str.substring( begIndex, j );
	}

	return retValue;
   }

   /**
    * Determine if a character is a hex digit.
    * Valid hex digits are: A, a, B, b, C, c, D, d, E, e, F, or f
    * or an ASCII code of 0 through 9.
    * @param	c	The char to test.
    * @return	<I>true</I> if <I>c</I> is a hex digit,
    *		<I>false</I> if it is not.
    */
   public final static boolean isHexDigit( char c ) {
	// Character.isDigit also accepts non-ASCII decimal digits, not only '0' to '9'.
	if( Character.isDigit( c ) )
	   return true;

	switch( c ) {
	   case 'A':
	   case 'a':
	   case 'B':
	   case 'b':
	   case 'C':
	   case 'c':
	   case 'D':
	   case 'd':
	   case 'E':
	   case 'e':
	   case 'F':
	   case 'f':
		return true;
	}

	return false;
   }

   /**
    * Returns a string for building readable times and
    * floating/fixed point floats.
    * @param	value	The value we want a human readable
    *			floating point form of.
    * @param	places	The # of decimal places we want to show.
    * @return A string of the required value.
    */
   public static String places( double value, int places ) {
	int i = 0;

	// Scales by 10 per place before rounding to a long. For example, places(3.14159, 2) scales to
	// 314.159, rounds to 314 and is formatted by the long overload as "3.14".
	for( i = places; i > 0; value *= 10.0, --i );

	return places( Math.round(value), places );
   }

   /**
    * Returns a string for building readable times and
    * floating/fixed point floats.
    * @param	value	The value we want a human readable
    *			floating point form of.
    * @param	places	The # of decimal places we want to show.
    * @return A string of the required value.
    */
   public static String places( int value, int places ) {
	int	i = 0;
	String sign = "";
	String str  = "";

	if( places > 0 ) {
	   int divisor = 1;

	   // The sign is split off first so that % and / work on a non-negative value: places(-1234,
	   // 2) gives "-12.34", and places(-5, 2) gives "-0.05".
	   if( value < 0 ) {
		sign = "-";
		value = -value;
	   }

	   for( i = 0; i < places; ++i )
		divisor *= 10;

	   int	fraction = value % divisor;
	   int	integer  = value / divisor;

	   str = "" + fraction;
	   // The fraction is zero-padded to exactly places digits, so places(1205, 2) gives "12.05".
	   while( str.length() < places )
		str = "0" + str;

	   str = sign + integer + "." + str;
	} else
	   str = "" + value;

	return str;
   }

   /**
    * Returns a string for building readable times and
    * floating/fixed point floats.
    * @param	value	The value we want a human readable
    *			floating point form of.
    * @param	places	The # of decimal places we want to show.
    * @return A string of the required value.
    */
   public static String places( long value, int places ) {
	int	i = 0;
	String sign = "";
	String str  = "";

	// Same layout as the int overload; a places value of 0 or less prints the value unchanged.
	if( places > 0 ) {
	   long divisor = 1;

	   if( value < 0 ) {
		sign = "-";
		value = -value;
	   }

	   for( i = 0; i < places; ++i )
		divisor *= 10;

	   long	fraction = value % divisor;
	   long	integer  = value / divisor;

	   str = "" + fraction;
	   while( str.length() < places )
		str = "0" + str;

	   str = sign + integer + "." + str;
	} else
	   str = "" + value;

	return str;
   }

   private static String getOSName() {
	// Computed once and cached; the Windows and Linux flags are set only on this first pass.
	if( _osName != null ) {
	   return _osName;
	}

	String osName = System.getProperty( "os.name" ).toLowerCase();

	if( osName.indexOf("windows") != -1 ) {
	   osName = "win";
	   _isWindows = true;
	} else if( osName.indexOf("linux") != -1 ) {
	   osName = "linux";
	   _isLinux = true;
	} else if( osName.indexOf("solaris") != -1 )
	   osName = "solaris";
	else if( osName.startsWith("mac") ) {
	   if( osName.endsWith("x") )
		osName = "macosx";
	   else
		osName = "mac";
	} else if( osName.indexOf("bsd") != -1 )
	   osName = "bsd";
	else if( osName.indexOf("aix") != -1 )
	   osName = "aix";
	else if( osName.startsWith("hp") )
	   osName = "hpux";
	else if( osName.indexOf("unix") != -1 )
	   osName = "unix";

	// Unrecognised names keep their lowercase text. The result is appended to a command name in
	// getMyOutsideIPAddress, so spaces become underscores.
	_osName = osName.replace( ' ', '_' );

	return _osName;
   }

   /**
    * Check if we're running on a Windows machine.
    * @return <I>true</I> if we are on a Windows platform.
    */
   public static final boolean isWindows() {
	// Need to have called getOSNAme first to force setting
	// _isWindows.
	getOSName();

	return _isWindows;
   }

   /**
    * Check if we're running on a Linux machine.
    * @return <I>true</I> if we are on a Linux platform.
    */
   public static final boolean isLinux() {
	// Need to have called getOSNAme first to force setting
	// _isLinux.
	getOSName();

	return _isLinux;
   }

   /**
    * Read bytes from an input stream until a specified # of bytes
    * have been read. Throws an exception on end of file.
    * @param	in	The input stream to read from.
    * @param	buf	The buffer to store the read data in.
    * @param	offset	The position within <I>buf</I> to start storing
    *			data.
    * @param	len	The required number of bytes to read.
    */
   public static final void readFully( InputStream in, byte[] buf,
					int offset, int len )
	throws IOException
   {
	int count = 0;

	while( true ) {
	   // read may return fewer bytes than asked, so the loop advances offset and shrinks len until
	   // the whole span is filled.
	   count = in.read( buf, offset, len );
   
	   // A len of 0 returns at once. At end of stream an EOFException is thrown, and the bytes
	   // already read stay in buf.
	   if( count >= len )
		return;

	   if( count < 0 )
		throw new EOFException();

	   offset += count;
	   len    -= count;
	}
   }

   /**
    * Convert a date into a string representation.<br>
    * Specifically, the date is in Greenwich Mean Time.
    * <ul>
    * <li> <tt><b>06 Mar 1998 10:52:47 GMT</b></tt>
    * </ul>
    * @param	date	The date to convert.
    * @return A string representation of the date.
    */
   public static final String dateToGMTString( Date date ) {
	// Built on first use and then reused. The fixed zero-offset zone makes the output independent
	// of the host's time zone; month names follow the default locale.
	if( _dateFormat == null ) {
	   _dateFormat = new SimpleDateFormat( "dd MMM yyyy HH:mm:ss zzz" );
	   _dateFormat.setTimeZone( new SimpleTimeZone( 0, "GMT" ) );
	}

	return _dateFormat.format( date );
   }

   /**
    * This function gets my IP address as seen from the outside world.
    * On non-Windows systems a helper program is run; on Windows the
    * address is read from a configuration file. If neither works, the
    * first non-loopback address of this host is used.
    * @return The outside IP address of this host.
    * @param	outsideIPAddr
    *	    The IP address to use if it is non null. This parameter
    *	    just bypasses all determination/lookup work and just
    *	    returns the specified address.
    */
   public static final String getMyOutsideIPAddress( String outsideIPAddr ) {
	// I have been passed an outside address so just
	// use what I have been passed.
	if( outsideIPAddr != null )
	   return outsideIPAddr;


	    /********************************************************************
	     * For Windows, expect to find this address in a configuration
	     * file named "OutsideIPAddr.cfg". Expected format of the config
	     * file is:
	     *
	     * ipaddr=203.0.113.10
	     ********************************************************************/
   	if( !isWindows() ) {
	   // There is no library function which can be called to get
	   // the IP address we are "coming from" natively from a Java
	   // program. On all the Unix systems we run on, we have a little
	   // helper app that will return our IP address as seen from the
	   // outside world.
	   String cmdStr = "kmiipaddr_" + getOSName();

	   // The helper name is "kmiipaddr_" plus the mapped OS name, e.g. "kmiipaddr_linux". Any exec
	   // failure falls through to the host lookup below, not to the config file.
	   try {
		String[] output = SystemCall.runWithStdIO( cmdStr,
							   null, null );

		// The output str should be an IP addr.
		// So the length of the string should be 7-15 characters.
		if( (output != null) && (output.length > 0)
			&& (output[0].length() >= 7)
			&& (output[0].length() <= 15) ) {
		   _myIPAddr = output[0];

		   return _myIPAddr;
		}
	   } catch( Exception ex ) {
		// If we got here, there was a problem trying to exec
		// our utility.
		System.err.println( "Unable to execute " + cmdStr );
	   }
	} else {
	   // Used only on Windows. If reading the file throws an IOException, or the ipaddr value is
	   // missing or shorter than 4 characters, the host lookup below is used.
	   ConfigFile cfgFile = new ConfigFile( "OutsideIPAddr.cfg" );

	   try {
		cfgFile.read();
		String addr = cfgFile.getValue( "ipaddr" );

		if( (addr != null) && (addr.length() >= 4) ) {
		   _myIPAddr = addr;
		   return _myIPAddr;
		}
	   } catch( IOException e ) {
		// Just ingore this.
	   }
	}

	// We could not get my Outside address, so get the closest thing:
	// the first non-loopback address associated with my machine.
	InetAddress ipAddr;
	InetAddress[] addrList;

	// Fallback: the first address of the local host name whose text does not start with "127.0.".
	// Returns null if there is none or if the lookup throws.
	try {
	   ipAddr = InetAddress.getLocalHost();

	   addrList = InetAddress.getAllByName( ipAddr.getHostName() );

	   for( int index = 0; index < addrList.length; index += 1 ) {
		String addrStr = addrList[index].getHostAddress();

		if( !addrStr.startsWith("127.0.") ) {
		   _myIPAddr = addrStr;
		   return _myIPAddr;
		}
	   }

	   return null;
	} catch( Exception e ) {
	   e.printStackTrace();
	}

	return null;
   }

   /**
    * Return the most likely local inside IP address of this machine.
    * @param doip6	true if we are willing to use IPv6 addresses
    */
   public static final String getMyInsideIPAddress( boolean doip6 ) {
	InetAddress ipAddr;
	InetAddress[] addrList;

	try {

	        // On a J9 VM doip6 is ignored and the same first-non-"127.0." rule is used. If the
	        // java.vm.name property is missing, the resulting exception is caught below and the
	        // outside address is tried.
	        if (System.getProperty("java.vm.name").equalsIgnoreCase("J9")){
	                ipAddr = InetAddress.getLocalHost();
	                addrList = InetAddress.getAllByName( ipAddr.getHostName() );
	                for( int index = 0; index < addrList.length; index += 1 ) {
	                        String addrStr = addrList[index].getHostAddress();
	                                if( !addrStr.startsWith("127.0.") ) {
	                                        _myIPAddr = addrStr;
	                                        return _myIPAddr;
	                                }
	                }
	                // Nothing usable here; fall back to the outside address below.
	        } else {

	                // With doip6, a non-loopback IPv6 address is preferred; the IPv4 search below
	                // runs only when none is found.
	                if(doip6)
	                {
	                        // check for IPv6 addresses
	                        ipAddr = Inet6Address.getLocalHost();

	                        addrList = Inet6Address.getAllByName( ipAddr.getHostName() );

	                        for( int index = 0; index < addrList.length; index += 1 ) {

	                                String addrStr = addrList[index].getHostAddress();
	                                if (addrList[index] instanceof Inet6Address)
	                                {
	                                        // skip over loopback addresses
	                                        if (!addrList[index].isLoopbackAddress())
	                                        {
	                                                // it's better to parse out the scope id and return
	                                                // just the IP address.  Since this method should
	                                                // always be called to set up a listen, the scope id
	                                                // won't matter.
	                                                _myIPAddr = new StringTokenizer(addrStr, "%").nextToken();
	                                                // For example, "fe80:0:0:0:0:0:0:1%2" is returned as
	                                                // "fe80:0:0:0:0:0:0:1".
	                                                return _myIPAddr;
	                                        }
	                                }
	                        }
	                }

	                // No IPv6 addresses, so check for an IPv4 address
	                ipAddr = InetAddress.getLocalHost();
	                addrList = InetAddress.getAllByName( ipAddr.getHostName() );

	                for( int index = 0; index < addrList.length; index += 1 ) {
	                        String addrStr = addrList[index].getHostAddress();
	                        if (addrList[index] instanceof Inet4Address)
	                        {
	                                // skip over loopback addresses
	                                if (!addrList[index].isLoopbackAddress())
	                                {
	                                        _myIPAddr = addrStr ;
	                                        return _myIPAddr;
	                                }
	                        }
	                }
	        }

	} catch( Exception e ) {
	   e.printStackTrace();
	}

	// Use outside address if one works there.
	String str = getMyOutsideIPAddress( null );
	if( str != null )
	   return str;

	// Fine. We need to return something so return LOCALHOST address.
	return "127.0.0.1";
   }

   /** check if this is the reserved USB address. */
   public static boolean isUSB(String addr)
   {
      if (addr.equals("1.9.9.2"))
	 return true;

      return false;
   }

   /** check if this is the reserved PPP address. */
   public static boolean isPPP(String addr)
   {
      // A prefix match, so every 10.9.9.x address counts, not just the two link ends.
      if (addr.startsWith("10.9.9."))
	 return true;

      return false;
   }

   /** determine the address that we want to listen on.  The address may
       be different, depending on the connecting party's address.  This makes
       it possible to listen only on the interface we expect it to be on.
    */
   public static final String determineIPAddresstoUse(String addr)
   {
      // The outside address is the default result, and it is looked up before the input is parsed.
      String robotIPAddr = getMyOutsideIPAddress( null );
      String usbAddr = "1.9.9.2";
      String usbRemoteAddr = "1.9.9.1";
      String pppAddr = "10.9.9.2";
      String pppRemoteAddr = "10.9.9.1";
      int    octet = 0;

      StringTokenizer st = new StringTokenizer(addr, ".");

      // Exactly four dot-separated parts are required, otherwise the result is null; the parts
      // themselves are not range-checked.
      if (st.countTokens() != 4)
      {
	 return null;
      }

      // The first part picks the rule. The default label sits among the cases, but because every
      // branch ends in break its position has no effect.
      switch(atoi(st.nextToken()))
      {
	 // connected on usb/ppp interface
	 case 10:
		robotIPAddr = getMyInsideIPAddress(false);
	    if (addr.equals(usbAddr))
	    {
		robotIPAddr = usbRemoteAddr;
	    }
	    if (addr.equals(pppAddr))
	    {
		robotIPAddr = pppRemoteAddr;
	    }
	    if (addr.equals(pppRemoteAddr))
	    {
		robotIPAddr = pppAddr;
	    }
	    break;

	 // connected on usb interface
	 default:
	    // Only the exact USB address maps to its remote end; any other address keeps the outside
	    // address.
	    if (addr.equals(usbAddr))
	    {
		robotIPAddr = usbRemoteAddr;
	    }
	    break;

	 case 172: // 172.16-31.0.1
		octet = atoi(st.nextToken());
		// Only a second part of 16 to 31 switches to the inside IPv4 address; other 172.x
		// addresses keep the outside address.
		if (octet < 16 || octet > 31)
		   break;
	    else
		robotIPAddr = getMyInsideIPAddress(false);
	    break;

	 case 192: // 192.168.0.1
		octet = atoi(st.nextToken());
		// Only 192.168.x.x switches to the inside IPv4 address.
		if (octet != 168)
		   break;
	    else if (octet == 168)
		robotIPAddr = getMyInsideIPAddress(false);
	    break;

	 case 254: // IPv6 address
		octet = atoi(st.nextToken());
		// A second part of 128 to 191 switches to the inside lookup with IPv6 allowed.
		if (octet >= 128 && octet < 192)
		{
		   robotIPAddr = getMyInsideIPAddress(true);
		}
	    break;
      }

      return robotIPAddr;
   }

   /**
    * Compute sample value which is within specific clip limit.
    * @param	sample	The sample value
    * @param	limit	Positive clip limit value
    * @return	Modified sample clip to limit
    */

   public static int sampleClip( int sample, int limit )
   {
        // limit is expected to be non-negative: sampleClip(150, 100) gives 100, and
        // sampleClip(-150, 100) gives -100.
        if( sample > limit )
	sample = limit;
        if( sample < (-limit) )
            sample = -limit;
        return sample;
   }

   /**
    * converts a string to a base64 encoded string.
    */
   public static String base64( String str )
   {
      String code = "";
      String stuff = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      int count = 0;
      // Output is assembled 60 characters at a time, and chunks are joined with no line breaks.
      // The extra room lets a terminator be written at index 60 before each flush; the copy stops
      // one short of it, so the terminator never reaches the result.
      char[] convert = new char[80];
      // Only the low bits matter: at most 13 bits are ever pending, so bits shifted past the top
      // of the long are never read.
      long buffer = 0;
      int leftover = 0;
      boolean ended = false;
      // 0x8000 marks that no character has been read ahead yet
      int nextchar = 0x8000;
      int inIndex = 0;
      int index = 0;
      // Runs while input remains or bits are pending; "Man" gives "TWFu".
      while (nextchar >= 0 || count != 0) {
	       int thischar;
	       if (nextchar >= 0 && !ended) {
	   // thischar comes from the look-ahead, except on the first pass, where the 0x8000 marker
	   // makes it read directly. Each char supplies 8 bits, so input is expected in the range 0 to
	   // 255.
	   thischar = (nextchar==0x8000) ? ((inIndex < str.length()) ? str.charAt(inIndex++) : -1) : nextchar;
	   nextchar = (inIndex < str.length()) ? str.charAt(inIndex++) : -1;
	   // An empty input has nothing to encode
	   if (thischar < 0) { ended = true; thischar = 0; }
	       }
	       else { ended = true; leftover = count; thischar = 0; }
	       // After the input ends, only pad out the remaining bits
	       if (!ended || count != 0) {
	      // After the input ends, a zero byte is shifted in only when bits are pending, so the
	      // last group is zero-padded on the right.
	      buffer = (buffer << 8) | (long)thischar;
	      count += 8;
	       }
	       while (count >= 6) {
	   count -= 6;
	   char theChar = stuff.charAt((int)((buffer >> count) & 0x3F));
	   convert[index++] = theChar;
	   if (index >= 60) {
	      convert[index++] = (char)0;
	      code += new String(convert, 0, index-1);
	      index = 0;
	   }
	   // Once the input has ended, only one padded group is emitted and the rest is dropped. "M"
	   // leaves 2 bits and gives "TQ" then "==", while "Ma" leaves 4 bits and gives "TWE" then
	   // "=".
	   if (ended) count = 0;
	       }
      }
      // leftover is the bit count pending when the input ran out: 2 needs two '=', 4 needs one,
      // and 0 needs none.
      if (leftover == 2) {
      convert[index++] = '=';
      if (index >= 60) {
         convert[index++] = (char)0;
         code += new String(convert, 0, index-1);
         index = 0;
      }
      convert[index++] = '=';
      if (index >= 60) {
         convert[index++] = (char)0;
         code += new String(convert, 0, index-1);
         index = 0;
      }
      } else if (leftover == 4) {
      convert[index++] = '=';
      if (index >= 60) {
         convert[index++] = (char)0;
         code += new String(convert, 0, index-1);
         index = 0;
      }
      }
      // Flushes the final partial chunk; empty input returns "".
      if (index != 0) {
      convert[index++] = (char)0;
      code += new String(convert, 0, index-1);
      }
      return code;
   }


}
