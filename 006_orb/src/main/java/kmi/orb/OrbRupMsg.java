package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * Class to receive the orb rup message from the server.
 */

public class OrbRupMsg extends OrbMessage {
	/**
	 * Existance flag
	 */
	int _exists;

	/**
	 * Create a new OrbRupMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbRupMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		byte buf[] = getSSBytes(4);
		_exists = ByteUtil.toInt4(buf, 0);
	}

	/**
	 * Return a String representation of whether or not the server thread
	 * exists.
	 * @return a String representation of whether or not the server thread
	 *  exists
	 */
	public String toString () {
		if(_exists == 1) {
			return("RUP: exists");
		} else {
			return("RUP: does not exist");
		}
	}
}
