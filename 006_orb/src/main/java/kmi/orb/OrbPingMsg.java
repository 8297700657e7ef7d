package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * Class to receive the orb ping message from the server.
 */

public class OrbPingMsg extends OrbMessage {
	/**
	 * Version returned
	 */
	int _version;

	/**
	 * Create a new OrbPingMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbPingMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		byte buf[] = getSSBytes(4);
		_version = ByteUtil.toInt4(buf, 0);
	}

	/**
	 * Return a String with the ping message fields.
	 * @return a String with the ping message fields
	 */
	public String toString () {
			return("Ping: "+_version);
	}
}
