package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/**
 Associated with OrbAfterCmd.

 @see kmi.orb.OrbAfterCmd
 */
public class OrbAfterMsg extends OrbMessage {

    /**
     Instantiate a new OrbAfterMsg object.

     @param s SimpleSocket instance
     @param command ORB command code byte
     @exception IOException
     if I/O error
     */
    public OrbAfterMsg(SimpleSocket s, int command) throws IOException {
        // Built by the test client only after OrbMsgStatus reported OK for command 12.
        super(s, command);
    }

    /**
     String representation of object.
     @return OrbAfterCmd message
     */
    public String toString() {
        // Fixed text; the packet id from the reply is not shown.
        return "After OK";
    }
}
