/*
 * Decodes a clients-list reply. After the base message is read, a 12-byte header gives a timestamp
 * and a client count. Each client's variable-length record is then read and repacked into a fixed
 * 565-byte slot in buf. Padding the Select and Reject strings to 96 bytes each lets toString find
 * every field at i * 565 plus a fixed offset.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbClientsMsg extends OrbMessage {
    /**
     * Field initializers run after super(ss, msgID) returns and before the constructor body, so
     * these 12 header bytes are taken right after the base message. The constructor then resets
     * buf so that it holds only client records.
     */
    byte[] buf = getSSBytes(12);
    /**
     * Seconds held as a double, whose 8 raw bytes are reinterpreted with longBitsToDouble.
     */
    double _clientsTime = Double.longBitsToDouble(ByteUtil.toLong(buf, 0, 8));
    int _nclients = ByteUtil.toInt4(buf, 8);

    public OrbClientsMsg(SimpleSocket ss, int msgID) throws IOException {
        super(ss, msgID);

        int len;
        byte[] tmp, par;

        // Accumulate info's for each client
        buf = null;
        // Each pass grows buf by 68 + 96 + 4 + 96 + 301 = 565 bytes. With zero clients buf stays
        // null, and toString never reads it.
        for(int i = 0; i < _nclients; ++i) {
            // First part of the ClientInfo object
            tmp = getSSBytes(68);
            accumBuf(tmp);

            // ACCUMULATE a 96-byte "Select" array
            len = ByteUtil.toInt4(tmp, 64);
            par = new byte[96];
            // A length above 96 would not fit the padded slot. A length of 0 or below reads no
            // bytes and leaves the 96-byte slot all zeros.
            if(len > par.length) {
                throw new IOException("Select length out of range: " + len);
            }
            if(len > 0) {
                tmp = getSSBytes(len);
                System.arraycopy(tmp, 0, par, 0, tmp.length);
            }
            accumBuf(par);

            // Read length of the "Reject" array
            tmp = getSSBytes(4);
            accumBuf(tmp);
            len = ByteUtil.toInt4(tmp, 0);

            // ACCUMULATE a 96-byte "Reject" array
            par = new byte[96];
            if(len > par.length) {
                throw new IOException("Reject length out of range: " + len);
            }
            if(len > 0) {
                tmp = getSSBytes(len);
                System.arraycopy(tmp, 0, par, 0, tmp.length);
            }
            accumBuf(par);

            // Remaining fixed-size part of the ClientInfo object
            tmp = getSSBytes(301);
            accumBuf(tmp);
        }
    }

    /**
     * Appends by allocating a new array and copying both parts into it, so each call costs the
     * current size of buf.
     */
    public void accumBuf(byte[] add) {
        byte[] tmbuf;

        if(buf == null) {
            tmbuf = new byte[add.length];
            System.arraycopy(add, 0, tmbuf, 0, add.length);
        }
        else {
            tmbuf = new byte[buf.length + add.length];
            System.arraycopy(buf, 0, tmbuf, 0, buf.length);
            System.arraycopy(add, 0, tmbuf, buf.length, add.length);
        }
        buf = tmbuf;
    }

    // Dump all message fields to a String
    public String toString() {
        // Times are seconds scaled to milliseconds before formatting, e.g. 1.25 becomes 1250.
        String rc = "Clients: " + _nclients + " as of " + stringTime((long)(_clientsTime * 1000)) + Misc.EOL;

        for(int i = 0; i < _nclients; ++i) {
            // Offsets follow the slot layout built by the constructor: Select length at 64 and its
            // text at 68, Reject length at 164 and its text at 168, then the 301-byte tail from
            // 264 to 564.
            int offs = i * 565;
            double connSince = Double.longBitsToDouble(ByteUtil.toLong(buf, offs + 0, 8));
            rc += "  Connected: " + stringTime((long)(connSince * 1000)) + Misc.EOL;
            double lastPktTime = Double.longBitsToDouble(ByteUtil.toLong(buf, offs + 8, 8));
            rc += "  Last pkt at: " + stringTime((long)(lastPktTime * 1000)) + ", curr pkt: " + ByteUtil.toInt4(buf, offs + 16) + Misc.EOL;
            rc += "  Pkt xfer count: " + ByteUtil.toInt4(buf, offs + 20) + ", bytes: " + ByteUtil.toInt4(buf, offs + 24) + Misc.EOL;
            rc += "  Reads: " + ByteUtil.toInt4(buf, offs + 36) + " (" + ByteUtil.toInt4(buf, offs + 28) + " bytes)" + Misc.EOL;
            rc += "  Writes: " + ByteUtil.toInt4(buf, offs + 40) + " (" + ByteUtil.toInt4(buf, offs + 32) + " bytes)" + Misc.EOL;
            rc += "  Requests: " + ByteUtil.toInt4(buf, offs + 44) + ", last one: " + ByteUtil.toInt4(buf, offs + 52) + Misc.EOL;
            rc += "  Priority: " + ByteUtil.toInt4(buf, offs + 56) + ", errors: " + ByteUtil.toInt4(buf, offs + 60) + ", Msg flag: " + ByteUtil.toInt4(buf, offs + 48) + Misc.EOL;
            rc += "  Select: " + ByteUtil.toInt4(buf, offs + 64) + " bytes, \"" + getString(buf, offs + 68, 96) + "\"" + Misc.EOL;
            rc += "  Reject: " + ByteUtil.toInt4(buf, offs + 164) + " bytes, \"" + getString(buf, offs + 168, 96) + "\"" + Misc.EOL;
            rc += "  Port: " + ByteUtil.toInt4(buf, offs + 264) + ", thread: " + ByteUtil.toInt4(buf, offs + 268) + Misc.EOL;
            rc += "  Client IP addr: " + Misc.toHex(ByteUtil.toInt4(buf, offs + 272), 8) + ", port: " + ByteUtil.toInt4(buf, offs + 276) + Misc.EOL;
            rc += "  User: " + getString(buf, offs + 280, 24) + ", cmd: " + getString(buf, offs + 432, 128) + Misc.EOL;
            rc += "  Client PID: " + ByteUtil.toInt4(buf, offs + 560) + ", permissions: " + (char)buf[offs + 564] + Misc.EOL + Misc.EOL;
        }

        return rc;
    }
}
