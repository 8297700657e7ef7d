package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

/**
 * Contains handlers to process orb Reject commands from specific orb clients.
 */
public class OrbRejectCmd extends OrbCommand {
	/**
	 * Contains items used to hold the command parameters
	 */
	byte buf[] = getSSBytes(4);

	/**
	 * Construct an OrbRejectCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	reject pattern from the client
	 */
	public OrbRejectCmd (OrbThread thr) throws IOException {
		super(thr);
		buf = getSSBytes(ByteUtil.toInt4(buf, 0));
	}

	/**
	 * Process an orb REJECT command.  This will set the patterns for entries
	 * to reject from transmission to the client.  This command returns to the
	 * client an orbm message containing the count of the number of sources
	 * currently existing with names that match the pattern sent.
	 */
	public void process () {
		if(_thr.isOpen()) {
			_thr.setRejectString(new String(buf, 0, buf.length-1));
			_thr.ssSend("orbm");
			_thr.ssSend(10);
			_thr.ssSend(0);

			_server.updateOldestSources();

			int num = 0;
			int total = _server.getSourcesCount();
			for(int i =0; i<total; ++i) {
				if(_thr.sourceRejectMatch(new String(_server.getSourceName(i)))) {
					++num;
				}
			}
			_thr.ssSend(num);
			cmdMessage("orbreject"+": "+_thr.getRejectString());
		} else {
			_thr.errorMsg(10, "Not open");
		}
	}
}
