package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * Class to receive the orb select message from the server.
 */

public class OrbSelectMsg extends OrbMessage {
	/**
	 * Number selected
	 */
	int _count;

	/**
	 * Create a new OrbSelectMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbSelectMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		byte buf[] = getSSBytes(4);
		_count = ByteUtil.toInt4(buf, 0);
	}

	/**
	 * Return a String with the select message fields.
	 * @return a String with the select message fields
	 */
	public String toString () {
			return("Selected: "+_count);
	}
}
