package kmi.smarts.lib;

import java.util.Enumeration;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
* Runtime parameters
**/
public final class RuntimeParams
    {
    // Sync token
    public static final Object SYNC = new Object();
    // Runtime parameters
    private static Parameters _params = new Parameters();
    /**
     * Static fields initialize in textual order, so _params and this timestamp exist before the
     * static block below runs staticInit; moving that block above them would leave _params null.
     * The value is wall-clock ms at class load.
     */
    private static long _sysStartTime = System.currentTimeMillis();

    /**
    * static Initializer - for load-time construction of the runtime params
    **/
    static
        {
        // Do all initialization here
        RuntimeParams.staticInit();
        }

    /**
    * special static init method to provide access to params.
    **/
    private static void staticInit()
        {
        // Runs once at class load, without SYNC; other threads cannot use the class until its
        // initialization finishes.
        _params.setValue( "SMARTS.SWVersion", SMARTSVersion.getSWVersionStr() );
        _params.setValue( "SMARTS.HWVersion", SMARTSVersion.getHWVersionStr() );
        _params.setValue( "SMARTS.SystemStartTime", "" + _sysStartTime );
        _params.append( SMARTSModule.getHardwareConfig() );
        _params.append( SMARTSModule.getSMARTSConfig() );
        // Copy in selected array tags from persistent config
        ConfigFile pc = SMARTSModule.getPersistentConfig();
        if( pc != null )
            {
            Enumeration e = pc.getTags();
            while( e.hasMoreElements() )
                {
                String tag = (String) e.nextElement();
                // Only tags beginning with "SWWatchdog" and the exact tag "NStartups" are copied;
                // all other persistent tags are ignored.
                if( tag.startsWith( "SWWatchdog" ) || tag.equals( "NStartups" ) )
                    _params.setValue( tag, pc.getValue( tag ) );
                }

            }
        }
    /**
    * get reference to array of runtime params
    **/
    public static Parameters getParams()
        {
        // Returns the shared object itself; reads and writes through it are not guarded by SYNC,
        // unlike the accessors below.
        return _params;
        }

    /**
    * shortcut for getting a parm
    **/
    public static String getParam( String tag, String defval )
        {
        synchronized( SYNC )
            {
            return RuntimeParams._params.getValue( tag, defval );
            }
        }

    /**
    * set a param
    **/
    public static void setParam( String tag, String value )
        {
        synchronized( SYNC )
            {
            _params.setValue( tag, value );
            }
        }

    /**
    * append a param to an existing tag, or if nonexistant - set the value.
    * This method uses tilde (~) delimeter which it shouldn't know anything about
    **/
    public static void appendParam( String tag, String value )
        {
        synchronized( SYNC )
            {
            String old = _params.getValue( tag );
            if( old != null )
                {
                // HostServices holds "~"-separated entries that begin with a host name and ':'.
                // The first entry whose host matches the new value's host is replaced in place;
                // otherwise the value is appended. E.g. old "a:1~b:2" with value "b:9" gives
                // "a:1~b:9", and with "c:3" gives "a:1~b:2~c:3".
                if( tag.equals( "HostServices" ) )
                    {
                    // Special handling for HostServices
                    String result = "";
                    String mynewhost = null;

                    // Extract the name of the host
                    StringTokenizer tx1 = new StringTokenizer( value, ":" );
                    // An empty value has no tokens, so mynewhost stays null and nothing is
                    // replaced or appended.
                    if( tx1.countTokens() > 0 )
                        mynewhost = tx1.nextToken();

                    // Now tear apart the old string and rebuild it
                    tx1 = new StringTokenizer( old, "~" );
                    // StringTokenizer skips empty tokens, so "a:1~~b:2" is rebuilt as "a:1~b:2".
                    while( tx1.hasMoreTokens() )
                        {
                        String token = tx1.nextToken();

                        // Extract the host name
                        StringTokenizer tx2 = new StringTokenizer( token, ":" );
                        if( tx2.countTokens() > 0 )
                            {
                            String token2 = tx2.nextToken();

                            // Replace the first entry for the same host with the new value
                            if( mynewhost != null && token2.equals( mynewhost ) )
                                {
                                token = value;
                                // Cleared so later entries for the same host stay unchanged and
                                // the value is not appended again below.
                                mynewhost = null;
                                }

                            // Now append token to result, in original order
                            if( result.length() > 0 )
                                result += '~' + token;
                            else
                                result = token;
                            }
                        }
                    // If no entry was replaced, append the new value to the end
                    if( mynewhost != null )
                        {
                        if( result.length() > 0 )
                            result += '~' + value;
                        else
                            result = value;
                        }
                    // Update the tag
                    _params.setValue( tag, result );
                    }
                else
                    {
                    // append a tilde delimeter to the old value
                    old += '~' + value;
                    // Other tags just grow: "x" followed by "y" gives "x~y", duplicates included.
                    _params.setValue( tag, old );
                    }
                }
            else
                {
                // no old value yet.
                _params.setValue( tag, value );
                }
            }
        }

    /**
    * return a snapshot of the params
    **/
    public static Parameters getSnapshot()
        {
        synchronized( SYNC )
            {
            // Cloned under the lock so the copy reflects one consistent state.
            return (Parameters) RuntimeParams._params.clone();
            }
        }

    /**
    * Return a one-line text description of this module's resources
    **/
    public static String staticToString()
        {
        StringBuffer sb = new StringBuffer( 1024 );
        sb.append( "|#RTParams|" );
synchronized( SYNC )
   {
        sb.append( RuntimeParams._params.toSingleLine( "|" ) );
   }
        sb.append( "|#/RTParams|" );
        return sb.toString();
        }

    /**
    * get system start time in ms
    **/
    public static long getSystemStartTime()
        {
        return _sysStartTime;
        }
    /**
    * Increment an int param value
    **/
    public static void incIntParam( String tag, int val )
        {
        synchronized( SYNC )
            {
            // A missing tag counts as 0, e.g. incrementing an absent tag by 5 stores "5"; the sum
            // wraps on int overflow.
            _params.setValue( tag, ""+ (val + _params.getInt( tag, 0 )) );
            }
        }

    /**
    * Clear an int param
    **/
    public static void clearIntParam( String tag )
        {
        synchronized( SYNC )
            {
            _params.setValue( tag, "0");
            }
        }

    /**
    * Set highwater max value for a param value
    **/
    public static void setMaxIntParam( String tag, int val )
        {
        synchronized( SYNC )
            {
            // A missing tag counts as 0, so a negative val is never stored for it.
            if( val > _params.getInt( tag, 0 ) )
                {
                _params.setValue( tag, ""+ val );
                }
            }
        }

    /**
    * get a param value
    **/
    public static int getIntParam( String tag )
        {
        synchronized( SYNC )
            {
            return _params.getInt( tag, 0 );
            }
        }

    /**
    * Set lowwater min value for a param value
    **/
    public static void setMinIntParam( String tag, int val )
        {
        synchronized( SYNC )
            {
            // A missing tag counts as 0, so a positive val is never stored for it until the tag
            // holds a larger value.
            if( val < _params.getInt( tag, 0 ) )
                {
                _params.setValue( tag, ""+ val );
                }
            }
        }
    }
