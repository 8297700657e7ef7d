package kmi.orb;

import java.io.IOException;

/**
 * Contains handlers to process orb Reap commands from specific orb clients.
 */
public class OrbReapCmd extends OrbCommand {
	/**
	 * Buffer used to hold command parameters
	 */
	byte buf[] = getSSBytes(16);

	/**
	 * Construct an OrbReapCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	command parameters from the client
	 */
	public OrbReapCmd (OrbThread thr) throws IOException {
		super(thr);
	}

	/**
	 * Process the reap command.  This starts the reaper for the client if
	 * the connection is open.
	 */
	public void process () {
		if(_thr.isOpen()) {
			_thr.startReaper();
			cmdMessage("orbreap");
		} else {
			_thr.errorMsg(3, "Not open");
		}
	}
}
