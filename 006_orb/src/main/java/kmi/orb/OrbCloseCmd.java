package kmi.orb;

import java.io.IOException;

/**
 * Implements the <tt>CloseCmd</tt> command.
 */
public class OrbCloseCmd extends OrbCommand {
    public OrbCloseCmd(OrbThread thr) throws IOException {
        super(thr);
    }

    public void process() {
        // Send an empty OrbClose packet
        _thr.ssSend("orbm");
        _thr.ssSend(ORBCLOSE);
        _thr.ssSend(0);
        _thr.close();
        cmdMessage("orbclose");
        cmdConnection("orbclose");
    }
}
