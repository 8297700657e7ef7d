package kmi.q330;

import java.io.IOException;

/** Thrown when a packet read from the Q330 is found to be bad. */

public class Q330BadPacketException extends IOException
{	/** Default, no msg constructor. */
	public Q330BadPacketException()
	{
		super();
	}
	/** Specify the reason/datapoints via a msg string. */
	public Q330BadPacketException( String msg )
	{
		// Extends IOException so callers can handle a bad packet with other read failures.
		super(msg);
	}
}
