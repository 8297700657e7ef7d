package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

/**
 * Contains handlers to process orb Open commands from specific orb clients.
 */
public class OrbOpenCmd extends OrbCommand {
	byte buf[] = getSSBytes(161);

	/**
	 * Construct an OrbOpenCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	command
	 */
	public OrbOpenCmd (OrbThread thr) throws IOException {
		super(thr);
	}

	/**
	 * Process the open command.  This will perform checks and setup for the
	 * communication with this specific client and assign all the parameters
	 * sent in the command.
	 */
	public void process () {
		boolean okay = true;

		if(buf[160] == 'w' && !_server.getRemotePutsAllowed()) {
			_thr.errorMsg(20,"Remote writes not allowed");
			okay = false;
		}
		if(buf[160] == 'r' || buf[160] == 'w') {
		} else {
			buf[160] = 'r';
		}
		if(_thr.isOpen()) {
			_thr.errorMsg(20,"Already open");
			okay = false;
		}
		if(okay) {
			_thr.open(buf[160]);
			byte a[] = new byte[24];
			System.arraycopy(buf, 4, a, 0, 24);
			_thr.setWho(a);
			byte b[] = new byte[128];
			System.arraycopy(buf, 28, b, 0, 128);
			_thr.setCmdLine(b);
			_thr.setUserPID(ByteUtil.toInt4(buf, 156));

			_thr.ssSend("orbm");
			_thr.ssSend(20);
			_thr.ssSend(0);

			_thr.ssSend(_server.rbStarted());
			_thr.ssSend(_server.serverStarted());
			_thr.ssSend(_server.latestPacketId());

			cmdConnection("orbopen");
		} else {
			_thr.failOpen();
		}
	}
}
