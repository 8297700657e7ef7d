package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * Class to receive status messages from the server.  These are used to report
 * success (missing) and failure (message) from commands sent to the server.
 */

public class OrbMsgStatus extends OrbMessage {
	/**
	 * Value of success in the received status message
	 */
	int _success;
	byte buf[];

	/**
	 * Create a new OrbMsgStatus object.
	 * @param ss the socket streamer to use to read the message
	 * @param messageID message ID assigned to the message
	 * @exception IOException thrown if an io error occurs reading the message
	 */
	public OrbMsgStatus (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		buf = getSSBytes(4);
		_success = ByteUtil.toInt4(buf, 0);
		if(_success != 0) {
			buf = getSSBytes(4);
			// get error message too
			buf = getSSBytes(ByteUtil.toInt4(buf, 0));
		}
	}

	/**
	 * Check status.
	 * @return true if the command was a success
	 */
	public boolean isOK () {
		if(_success == 0) {
			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * Return a String with the status message.
	 * @return a String with the status message
	 */
	public String toString () {
			return("*** "+new String(buf));
	}
}
