package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/**
 * Class to receive the orb seek confirmation message from the server.
 */

public class OrbSeekMsg extends OrbMessage {
	/**
	 * Create a new OrbSeekMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbSeekMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
	}

	/**
	 * Return String indicating seek was successful.
	 * @return String indicating seek was successful
	 */
	public String toString () {
			return("Seek OK");
	}
}
