package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Class to receive the open message from the server.
 */

public class OrbOpenMsg extends OrbMessage {
	/**
	 * RB created time
	 */
	double _orbStart;
	/**
	 * Server started time
	 */
	double _serverStart;
	/**
	 * Latest packet id in RB
	 */
	int _latestPacket;

	/**
	 * Create a new OrbOpenMsg object.
	 * @param ss the socket streamer to use for reading the message
	 * @param messageID messageID assigned to the message
	 * @exception IOException thrown on IO errors
	 */
	public OrbOpenMsg (SimpleSocket ss, int messageID) throws IOException {
		super(ss, messageID);
		byte buf[] = getSSBytes(20);
		_orbStart = Double.longBitsToDouble(ByteUtil.toLong(buf,0,8));
		_serverStart = Double.longBitsToDouble(ByteUtil.toLong(buf,8,8));
		_latestPacket = ByteUtil.toInt4(buf, 16);
	}

	/**
	 * Return the value of latest packet as reported by the server.
	 * @return the value of latest packet as reported by the server
	 */
	public int latestPacket () {
		return(_latestPacket);
	}

	/**
	 * Return a String with the open message fields.
	 * @return a String with the open message fields
	 */
	public String toString () {
			return("RB Created: "+stringTime((long)(_orbStart*1000))+Misc.EOL+
				"RB Started: "+stringTime((long)(_serverStart*1000))+Misc.EOL+
				"Latest Packet: "+_latestPacket);
	}
}
