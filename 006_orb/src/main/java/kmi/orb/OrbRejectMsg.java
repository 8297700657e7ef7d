package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * Class to receive the orb reject message from the server.
 */

public class OrbRejectMsg extends OrbMessage {
	/**
	 * Count of number selected reported
	 */
	int _count;

	/**
	 * Create a new OrbRejectMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbRejectMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		byte buf[] = getSSBytes(4);
		_count = ByteUtil.toInt4(buf, 0);
	}

	/**
	 * Return a String with the reject message fields.
	 * @return a String with the reject message fields
	 */
	public String toString () {
			return("Selected: "+_count);
	}
}
