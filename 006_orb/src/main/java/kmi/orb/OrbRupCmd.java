package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.UserMsg;

/**
 * Contains handlers to process orb RUP commands from specific orb clients.
 */
public class OrbRupCmd extends OrbCommand {
	/**
	 * Buffer to hold received parameters
	 */
	byte buf[];
	/**
	 * Used to determine whether rup implemented
	 */
	boolean rupEnabled = true;

	/**
	 * Construct an OrbRupCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	rup parameter from the client
	 */
	public OrbRupCmd (OrbThread thr) throws IOException {
		super(thr);
		buf = getSSBytes(4);
	}

	/**
	 * Process the rup command.  Return an orbm message back to the client with
	 * the pid information.
	 */
	public void process () {
		int stat;
		int exists = 0;

		if(rupEnabled) {
			stat = 0;
			if(_server.threadExists(ByteUtil.toInt4(buf, 0))) {
				exists = 1;
			}
		} else {
			stat = -1;
		}
		if(_thr._debug) {
			UserMsg.debug(_thr.getName()+" RUP: "+ByteUtil.toInt4(buf,0)+
				": "+24+","+stat+","+exists+
				","+_server.rbStarted()+","+_server.serverStarted()+","+
				_server.latestPacketId());
		}

		_thr.ssSend("orbm");
		_thr.ssSend(24);
		_thr.ssSend(stat);
		_thr.ssSend(exists);
		_thr.ssSend(_server.rbStarted());
		_thr.ssSend(_server.serverStarted());
		_thr.ssSend(_server.latestPacketId());
		cmdMessage("orbrup");
	}
}
