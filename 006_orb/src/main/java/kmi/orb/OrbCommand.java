package kmi.orb;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for handlers of ORB protocol commands.
 */
public abstract class OrbCommand {
    /** ORB message IDs. */
    public static final int ORBPUT = 1;
    public static final int ORBGET = 2;
    public static final int ORBREAP = 3;
    public static final int ORBSTAT = 4;
    public static final int ORBCLIENTS = 5;
    public static final int ORBSOURCES = 6;
    public static final int ORBSEEK = 7;
    public static final int ORBTELL = 8;
    public static final int ORBSELECT = 9;
    public static final int ORBREJECT = 10;
    public static final int ORBCLOSE = 11;
    public static final int ORBAFTER = 12;
    public static final int ORBPING = 14;
    public static final int ORBOPEN = 20;
    public static final int ORBID = 23;
    public static final int ORBRUP = 24;
    public static final int ORBPUTX = 30;

    public static final int ORBINVITE = 35;
    public static final int ORBIP = 36;
    public static final int ORBDLID = 37;

    /** Possible results of command processing. */
    public static final int ORBSUCCESS = 0;
    public static final int ORBFAIL = -1;

    public static final int ORBVERSION = 100;

    /** The worker thread that delegated to this object to process. */
    OrbThread _thr;
    /** The server instance this command belongs to. */
    OrbServer _server;
    /** Socket input stream that can be read to extract command's body */
    InputStream _inStream;

    /**
     * Creates a command processor and links it to a specific servicing worker
     * thread.
     *
     * @param thr ORB server thread that is used as a proxy
     */
    public OrbCommand(OrbThread thr) {
        _thr = thr;
        _inStream = _thr.getInputStream();
        _server = _thr.getServer();
    }

    /** The command handler. */
    public abstract void process();

    /**
     * Read a block of data from the socket, one byte at a time.
     *
     * @param len length of the block expected
     */
    public byte[] getSSBytes(int len) throws IOException {
        byte[] tb = new byte[len];

        for (int i = 0; i < len; ++i) {
            int b = _inStream.read();
            if (b < 0) throw new EOFException("Stream ended after " + i + " of " + len + " bytes");
            tb[i] = (byte)b;
        }
        return tb;
    }

    /**
     * Log an action to the console if messages are enabled on the server or
     * the thread.
     *
     * @param msg the message to print on the console
     */
    public void cmdMessage(String msg) {
        if (_server.getMessagesFlag() != 0 || _thr.getMessagesFlag() != 0)
            System.out.println(msg);
    }

    /**
     * Log a connection/disconnection event to the console if enabled.
     *
     * @param msg the message to print on the console
     */
    public void cmdConnection(String msg) {
        if (_server.getConnectionsFlag() != 0)
            System.out.println(msg);
    }
}
