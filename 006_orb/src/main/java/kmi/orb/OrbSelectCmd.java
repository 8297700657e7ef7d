package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

/**
 * Contains handlers to process orb Select commands from specific orb clients.
 */
public class OrbSelectCmd extends OrbCommand {
	/**
	 * Contains items used to hold the command parameters
	 */
	byte buf[] = getSSBytes(4);

	/**
	 * Construct an OrbSelectCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	select pattern from the client
	 */
	public OrbSelectCmd (OrbThread thr) throws IOException {
		super(thr);
		buf = getSSBytes(ByteUtil.toInt4(buf, 0));
	}

	/**
	 * Process an orb SELECT command.  This will set the patterns for entries
	 * to select for transmission to the client.  This command returns to the
	 * client an orbm message containing the count of the number of sources
	 * currently existing with names that match the pattern sent.
	 */
	public void process () {
		if(_thr.isOpen()) {
			_thr.setSelectString(new String(buf, 0, buf.length-1));
			_thr.ssSend("orbm");
			_thr.ssSend(9);
			_thr.ssSend(0);

			_server.updateOldestSources();

			int num = 0;
			int total = _server.getSourcesCount();
			for(int i =0; i<total; ++i) {
				if(_thr.sourceSelectMatch(new String(_server.getSourceName(i)))) {
					++num;
				}
			}
			_thr.ssSend(num);
			cmdMessage("orbselect"+": "+_thr.getSelectString());
		} else {
			_thr.errorMsg(9, "Not open");
		}
	}
}
