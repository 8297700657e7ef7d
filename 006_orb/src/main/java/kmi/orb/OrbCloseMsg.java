/*
 * Server reply to a close request; it adds no fields and renders as fixed confirmation text.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

public class OrbCloseMsg extends OrbMessage {
    public OrbCloseMsg(SimpleSocket ss, int msgID) throws IOException {
        super(ss, msgID);
    }

    public String toString() {
        return "Close OK";
    }
}
