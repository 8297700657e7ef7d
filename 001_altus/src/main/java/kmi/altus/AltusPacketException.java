/*
 * Checked exception that AltusPacket throws for bad frames, checksums or lengths.
 */
package kmi.altus;

public class AltusPacketException extends Exception
{
	public AltusPacketException()
	{
		super();
	}


	
	public AltusPacketException(String msg)
	{
		super(msg);
	}
}
