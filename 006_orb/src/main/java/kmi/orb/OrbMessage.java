package kmi.orb;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Base class for "messages" that an orb server sends to an orb client.
 */
public abstract class OrbMessage {
	/**
	 * Message ID
	 */
	int _messageID;
	/**
	 * Socket Streamer for use in reading and writing messages
	 */
	SimpleSocket _ss;
	/**
	 * Initial allocation when reading bytes from the socket; the buffer
	 * grows as data actually arrives
	 */
	private static final int READ_CHUNK = 8192;

	/**
	 * Create a new OrbMessage object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID message ID assigned to the message
	 */
	public OrbMessage (SimpleSocket ss, int messageID) {
		_ss = ss;
		_messageID = messageID;
	}

	/**
	 * Return the message ID for the message.
	 * @return the message ID for the message
	 */
	public int messageID () {
		return (_messageID);
	}
	/**
	 * Return a String with the message fields.
	 * @return a String with the message fields
	 */
	public abstract String toString ();

	/**
	 * Read as many bytes as needed from the SimpleSocket into a byte
	 * array and return the array.
	 * @param size number of bytes needed
	 * @return a byte array with the requested bytes placed in it
	 * @exception IOException thrown on IO errors
	 */
	public byte[] getSSBytes (int size) throws IOException {
		int loc = 0;
		int numAvail;

		if(size < 0) {
			throw new IOException("Invalid byte count: "+size);
		}
		byte[] buf = new byte[Math.min(size, READ_CHUNK)];
		while(loc < size) {
			numAvail = _ss.getInputStream().available();
			if(numAvail > 0) {
				if(numAvail > size-loc) numAvail = size - loc;
				if(loc + numAvail > buf.length) {
					int newLen = (int)Math.min((long)size,
						Math.max(2L*buf.length, (long)loc + numAvail));
					byte[] bigger = new byte[newLen];
					System.arraycopy(buf, 0, bigger, 0, loc);
					buf = bigger;
				}
				numAvail = _ss.getInputStream().read(buf, loc, numAvail);
				loc += numAvail;
				if(loc >= size) break;
			}
			Misc.sleep(10);
		}
		return(buf);
	}

	/**
	 * Return a String representation of the passed in time.
	 * @param secs a time in milliseconds
	 * @return a String representation of the passed in time
	 */
	public static String stringTime (long secs) {
		if(secs == 0) return("NONE");
		Calendar time = Calendar.getInstance();
		time.setTime(new Date(secs));
		return(Misc.itoa(time.get(Calendar.YEAR),4)+"/"+
			Misc.itoa(time.get(Calendar.MONTH)+1,2)+"/"+
			Misc.itoa(time.get(Calendar.DAY_OF_MONTH),2)+" "+
			Misc.itoa(time.get(Calendar.HOUR_OF_DAY),2)+":"+
			Misc.itoa(time.get(Calendar.MINUTE),2)+":"+
			Misc.itoa(time.get(Calendar.SECOND),2)+"."+
			Misc.itoa(time.get(Calendar.MILLISECOND),3));
	}

	/**
	 * Return a String containing the characters from the given byte array up
	 * to, but not including, the first zero byte (if length != 0).
	 * @param buffer byte array to extract a string from
	 * @param offset offset in array to start processing
	 * @param length maximum string length
	 * @return a string containing the characters from the given byte array up
	 * 	to, but not including, the first zero byte
	 */
	protected String getString (byte[] buffer, int offset, int length) {
		StringBuffer buf = new StringBuffer(length);
		for(int i = 0; i<length; ++i) {
			if(buffer[offset+i] != '\0') {
				buf.append((char)buffer[offset+i]);
			} else {
				break;
			}
		}
		return(buf.toString());
	}
}
