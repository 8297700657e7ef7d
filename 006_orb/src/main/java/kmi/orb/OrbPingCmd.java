package kmi.orb;

/**
 * Contains handlers to process orb Ping commands from specific orb clients.
 */

public class OrbPingCmd extends OrbCommand {
	/**
	 * Construct an OrbPingCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 */
	public OrbPingCmd (OrbThread thr) {
		super(thr);
	}

	/**
	 * Process an orb PING command.
	 */
	public void process () {
		// do the ping!
		_thr.ssSend("orbm");
		_thr.ssSend(14);
		_thr.ssSend(0);
		_thr.ssSend(100);
		cmdMessage("orbping");
	}
}
