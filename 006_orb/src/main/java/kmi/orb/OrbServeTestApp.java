package kmi.orb;

import java.io.IOException;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * A test class used to start an orb server in a very simple manner.
 */

public class OrbServeTestApp {
	/**
	 * Main function used to start a dummy stand-alone version of a ring buffer.
	 * @param args command line arguments
	 */
	public static void main (String[] args) {
		UserMsg.info("RB Server Test App"+Misc.EOL);
		try {
			new OrbServeTestApp().init();
		} catch (Exception e) {
			UserMsg.debug(e);
		}
	}

	/**
	 * Initialize the stand alone ring buffer.  After creating the ring buffer,
	 * will continually sleep and display the current number of active clients
	 * if it differs from the last count checked.
	 */
	public void init() {
		try {
			OrbServer test = new OrbServer(100000,6,9000,new Parameters(),0,false,false);
			test.setRemotePutsAllowed(true);
			int last = -1;
			for(;;) {
				Misc.sleep(1000);
				if(last != test.countActiveClients()) {
					last = test.countActiveClients();
					UserMsg.info("Active clients: "+last);
				}
			}
		} catch (IOException e) {
			UserMsg.error("*** FAILED");
		}
	}
}
