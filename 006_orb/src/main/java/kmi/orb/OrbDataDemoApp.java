/*
 * Console client that connects to an ORB server and prints samples from reaped GEN and GENC
 * packets. init reads the host and port, builds the socket and starts two threads. The transmit
 * worker steps _txState from OPEN through SEEK to REAP and sends each command. The receive worker
 * calls GetOrbMessage, which finds message headers, advances _txState when OPEN or SEEK replies
 * arrive and records the last reaped packet ID as the next seek point. Both threads share _ss as
 * their lock and as the connection, plus _txState, _reaperTimeout and _orbSeekPoint.
 */
package kmi.orb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import kmi.tools.ByteUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbDataDemoApp {
    /**
     * While true, the receive worker holds a decoded message and waits in 200 ms steps before
     * printing it.
     */
    boolean _rxThreadPause = false;
    CltRxWorker _rxWorker;
    CltTxWorker _txWorker;
    /**
     * Serves as both the connection and the monitor that keeps a command send from interleaving
     * with a message read.
     */
    SimpleSocket _ss = null;				// Stream socket
    int portNo = 0;
    String orbHost = "";

    private static final int TX_OPEN = 0;		// Initial to open the socket
    private static final int TX_WAIT_OPEN = 1;	// Waiting for the open request to complete
    private static final int TX_SEEK = 3;		// Sending SEEK command
    private static final int TX_WAIT_SEEK = 4;	// Waiting for SEEK to complete
    private static final int TX_REAP = 5;		// Start reaping the packets
    private static final int TX_REAPING = 6;	// in reaping state

    /**
     * Advanced by the transmit worker as it sends, and by GetOrbMessage when OPEN or SEEK replies
     * arrive.
     */
    private int _txState = TX_OPEN;

    /**
     * Counted in the transmit worker's one-second ticks while in REAPING. Because the check is
     * _reaperTimeout++ > REAPER_TIMEOUT, a value of 60 forces a reconnect on the 62nd tick without
     * a REAP message.
     */
    private int REAPER_TIMEOUT = 60;
    /**
     * Reset to 0 by every REAP message GetOrbMessage reads, so the reconnect fires only while
     * packets stop arriving.
     */
    int _reaperTimeout = 0;

    /**
     * Sent with each SEEK command. It starts at -14, goes back to -14 when the server rejects a
     * seek, and is replaced by the ID of each printed GEN or GENC packet, so a reconnect seeks to
     * the last packet shown.
     */
    int _orbSeekPoint = -14;

    // A shared BufferedReader for all console input purposes
    protected static BufferedReader _keybReader =
        new BufferedReader(new InputStreamReader(java.lang.System.in));

    //-------------------------------------------------------------------------
    /**
     * Application entry point: optional arguments are the ORB host, the port
     * and the reaper timeout.
     *
     * @param argv the set of commandline arguments
     */
    //-------------------------------------------------------------------------
    public static void main(String[] argv)
    {
        java.lang.System.err.println("* RB Data Demo App v1.0");

        try {
            // Any exception from init, such as a failure building the socket, is printed here.
            // Worker threads that were already started keep running after init returns.
            new OrbDataDemoApp().init(argv);
        }
        catch (Exception ex) {
            java.lang.System.err.println("* " + ex.toString());
        }
    }

    /**
     * Runs once: fills in host, port and timeout, then creates the socket and starts both workers.
     */
    public void init(String[] argv)
    {
        // Read application attributes from the commandline
        if (argv.length > 0) {
            int i=0;

            // Positional parameters:
            // 0 - ORB server host
            // 1 - ORB server port
            // 2 - reaper timeout, halved into the number of 1-second ticks
            orbHost = argv[i++];
            if (argv.length > 1 ) {
                portNo = Misc.atoi(argv[i++]);
                if (argv.length > 2 ) {
                    // Integer halving, e.g. an argument of 120 or 121 gives 60 ticks.
                    REAPER_TIMEOUT = Misc.atoi(argv[i++]) / 2;
                }
            }
        }

        // Request the ORB server host name, if needed
        while (orbHost.length() == 0) {
            java.lang.System.err.print("Host: ");
            orbHost = kbReadLine();
        }

        // Request ORB port no, if not set up in params
        while (portNo == 0) {
            java.lang.System.err.print("Port (9500): ");
            String str = kbReadLine();
            // A null line or one that yields 0 falls back to 9500, so this loop ends after one
            // prompt.
            portNo = (str != null) ? Misc.atoi(str) : 0;
            if (portNo == 0) portNo = 9500;
        }

        // OK, let's connect to ORB server
        _ss = new SimpleSocket(orbHost, portNo);

        if (_ss != null ) {
            // The transmit worker begins with the OPEN command.
            _txState = TX_OPEN;

            // Receiving side
            _rxWorker = new CltRxWorker(this, "CltRThread");
            // Started before the sender, so replies to the first OPEN have a reader.
            _rxWorker.start();

            // Sending side, drives the protocol states
            _txWorker = new CltTxWorker(this, "CltTThread");
            _txWorker.start();

            // Let the thread establish
            Misc.sleep(2000);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Retrieve a message from the ORB server. The parsed message will be returned
     * to the caller that is expected to process it according its current state.
     *
     * @return the parsed OrbMessage,<br>
     *         <tt>null</tt> if none is available or some exception occurred
     */
    //-------------------------------------------------------------------------
    private OrbMessage GetOrbMessage()
    {
        // With no socket, waits 2 s so that callers polling in a loop do not spin.
        if (_ss == null) {
            Misc.sleep(2000);
            return null;
        }

        // Monitors are reentrant, so the receive worker, which already holds this lock, enters
        // directly. The transmit worker's synchronized block waits until this method returns.
        synchronized(_ss)
        {
            int state = 0;
            int msgID = 0;
            int Len;

            // First, check connection status
            if (!_ss.isConnected())
            {
                // A dropped connection is reset, then retried after 2 s. Connect failures are
                // ignored, and the next call tries again.
                java.lang.System.err.println("* Connecting...");
                _ss.disconnect();

                Misc.sleep(2000);

                try
                {
                    _ss.connect();
                }
                catch(Exception ex)	{}

                return null;
            }

            try
            {
                // Returns unless more than 8 bytes are buffered. This way the lock is not held
                // across a blocking read while the server is idle, which would stall the transmit
                // worker.
                if (_ss.getInputStream().available() <= 8)
                    return null;
            }
            catch(IOException ex) {
                return null;
            }

            // Read the 8-byte header first
            try
            {
                for(;;)
                {
                    Len = _ss.getInputStream().read();
                    if(Len < 0) {
                        _ss.quit();
                        return null;
                    }

                    // States 0 to 3 match the sync word "orbm" one byte at a time, and any
                    // mismatching byte drops back to state 0. States 4 to 7 collect the 4-byte
                    // message ID.
                    switch(state)
                    {
                        // Waiting for next sync word characters...
                        case 0:
                            if(Len == 'o') state = 1;
                            else state = 0;
                            continue;

                        case 1:
                            if(Len == 'r') state = 2;
                            else state = 0;
                            continue;

                        case 2:
                            if(Len == 'b') state = 3;
                            else state = 0;
                            continue;

                        case 3:
                            if(Len == 'm') state = 4;
                            else state = 0;
                            // Cleared on entering state 4 so that bytes from an earlier header do
                            // not leak into the new ID.
                            msgID = 0;
                            continue;

                        // Once synch received, read the message type (4 bytes)
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // Builds the ID big-endian, e.g. bytes 00 00 00 0C give 12, which is
                            // ORBAFTER.
                            msgID = (msgID << 8) + (Len & 0xFF);
                            ++state;
                            // After the fourth ID byte, state is 8 and control falls into case 8.
                            // Its break leaves only the switch and goes on to decode the message.
                            if (state < 8) continue;
                        case 8:
                            break;

                        default:
                            // Re-synch!!
                            continue;
                    }

                    // Fine, assume we have found the message's magic word
                    OrbMsgStatus msgStat = new OrbMsgStatus(_ss, msgID);
                    if (!msgStat.isOK()) {
                        if (_txState == TX_WAIT_SEEK) {
                            java.lang.System.err.println("*** Invalid SEEK specified, reverting to latest data");
                            _orbSeekPoint = -14;
                            _txState = TX_SEEK;
							return null;
                        }
                        else {
					        return msgStat;
                        }
                    }

                    switch(msgID)
                    {
                        case OrbCommand.ORBPING:
                            return new OrbPingMsg(_ss, msgID);

                        case OrbCommand.ORBAFTER:
                            return new OrbAfterMsg(_ss, msgID);

                        case OrbCommand.ORBGET:
                            return new OrbGetMsg(_ss, msgID);

                        case OrbCommand.ORBREAP:
                            OrbGetMsg orbMsg;
                            // Restarting the reaper tick count on each REAP message keeps the
                            // transmit worker from reconnecting while data flows.
                            _reaperTimeout = 0;
                            orbMsg = new OrbGetMsg(_ss, msgID);
                            if (orbMsg != null) {
                                StringBuffer buf = new StringBuffer();
                                // GENC is tested before GEN because any source containing "/GENC"
                                // also contains "/GEN". A match must start after the first
                                // character, since indexOf returning 0 fails the > 0 test.
                                if (orbMsg.packetSource().toUpperCase().indexOf("/GENC") > 0) {
                                    buf.append(orbMsg.packetSource());
                                    buf.append(" ");
                                    // Packet time in seconds becomes whole milliseconds, e.g.
                                    // 12.3456 gives 12345. The printed line is source, time, ID,
                                    // then each sample separated by spaces.
                                    buf.append((long)(orbMsg.packetTime() * 1000.0));
                                    buf.append(" ");
                                    buf.append(orbMsg.packetID());
                                    // Recorded so that a reconnect's SEEK resumes from this
                                    // packet.
                                    _orbSeekPoint = orbMsg.packetID();
                                    GencPacket tpp = new GencPacket(orbMsg.packetData());
                                    for (int i=0; i<tpp.getSamples().length; i++) {
                                        buf.append(" ");
                                        buf.append(tpp.getSamples()[i]);
                                    }
                                    java.lang.System.out.println(buf.toString());
                                }
                                else if (orbMsg.packetSource().toUpperCase().indexOf("/GEN") > 0) {
                                    buf.append(orbMsg.packetSource());
                                    buf.append(" ");
                                    buf.append((long)(orbMsg.packetTime() * 1000.0));
                                    buf.append(" ");
                                    buf.append(orbMsg.packetID());
                                    _orbSeekPoint = orbMsg.packetID();
                                    GenPacket tpp = new GenPacket(orbMsg.packetData());
                                    for (int i=0; i<tpp.getSamples().length; i++) {
                                        buf.append(" ");
                                        buf.append(tpp.getSamples()[i]);
                                    }
                                    java.lang.System.out.println(buf.toString());
                                }
                            }
                            return orbMsg;

                        case OrbCommand.ORBID:
                            return new OrbIdMsg(_ss, msgID);

                        case OrbCommand.ORBRUP:
                            return new OrbRupMsg(_ss, msgID);

                        case OrbCommand.ORBSEEK:
                            // Only a SEEK reply that arrives while waiting for it moves the sender
                            // on to REAP.
                            if (_txState == TX_WAIT_SEEK)
                                _txState = TX_REAP;
                            return new OrbSeekMsg(_ss, msgID);

                        case OrbCommand.ORBTELL:
                            return new OrbTellMsg(_ss, msgID);

                        case OrbCommand.ORBSELECT:
                            return new OrbSelectMsg(_ss, msgID);

                        case OrbCommand.ORBREJECT:
                            return new OrbRejectMsg(_ss, msgID);

                        case OrbCommand.ORBCLOSE:
                            return new OrbCloseMsg(_ss, msgID);

                        case OrbCommand.ORBSTAT:
                            return new OrbStatMsg(_ss, msgID);

                        case OrbCommand.ORBCLIENTS:
                            return new OrbClientsMsg(_ss, msgID);

                        case OrbCommand.ORBSOURCES:
                            return new OrbSourcesMsg(_ss, msgID);

                        case OrbCommand.ORBOPEN:
                            OrbOpenMsg oom = new OrbOpenMsg(_ss, msgID);
                            // The state changes only after OrbOpenMsg is built without an
                            // exception, so a failed decode leaves the sender in WAIT_OPEN until
                            // its 30 s deadline.
                            if (_txState == TX_WAIT_OPEN)
                                _txState = TX_SEEK;
                            return oom;

                        // Unknown messages are reported and skipped by re-synching
                        default:
                            // An unknown ID is reported, and scanning restarts in the for loop.
                            // The message body is then consumed byte by byte until the next "orbm"
                            // is found.
                            java.lang.System.err.println("*** Unknown RBMessage: " + Misc.toHex(msgID, 8));
                            state = 0;
                            break;
                    }
                }
            }
            catch(Exception ex) {
                // Any failure while decoding ends the connection; GetOrbMessage reconnects on a
                // later call.
                _ss.quit();
                return null;
            }
        }
    }

    /**
     * Writes only while connected; otherwise the bytes are dropped without notice. An IOException
     * disconnects the socket, which makes the transmit worker restart from OPEN.
     */
    protected void ssSend(byte[] cmd) {
        if (_ss != null && _ss.isConnected()) {
            try {
                _ss.getOutputStream().write(cmd);
            }
            catch (IOException ioe) {
                _ss.disconnect();
            }
        }
    }

    protected void ssSend(String str) {
        ssSend(str.getBytes());
    }

    protected void ssSend(String str, int maxLen) {
        ssSend(str);
        byte[] padBuf = new byte[1];
        padBuf[0] = 0;
        // Pads with zero bytes up to maxLen, e.g. "me" with 24 sends 2 characters and 22 zeros. A
        // longer string is sent whole with no padding.
        for (int i=0; i<maxLen - str.length(); i++) {
            ssSend(padBuf);
        }
    }

    protected void ssSend(int num) {
        byte[] buf = new byte[4];
        // Sends a 4-byte int; ByteUtil.stuffInt sets the byte order.
        ByteUtil.stuffInt(num, buf, 0);
        ssSend(buf);
    }

    protected void ssSendShort(int num) {
        byte[] buf = new byte[2];
        // Same as the int form, but 2 bytes.
        ByteUtil.stuff2ByteInt(num, buf, 0);
        ssSend(buf);
    }

    protected void ssSend(double num) {
        byte[] buf = new byte[8];
        // Same as the int form, but 8 bytes for a double.
        ByteUtil.stuffDouble(num, buf, 0);
        ssSend(buf);
    }

    //-------------------------------------------------------------------------
    /**
     * Reads a line from the console and then discards any remaining input.
     *
     * @return the line read, or <tt>null</tt> on error
     */
    //-------------------------------------------------------------------------
    protected static final String kbReadLine() {
        try {
            String str = _keybReader.readLine();
            // Discards typed-ahead input so a later prompt does not read stale keystrokes.
            kbFlush();
            return str;
        }
        catch(Exception ex) {}

        return null;
    }

    //-------------------------------------------------------------------------
    /**
     * Reads a single character from the console.
     *
     * @return the character read, or 0 on error
     */
    //-------------------------------------------------------------------------
    protected static final int kbReadChar() {
        try {
            // Returns -1 at end of input, as Reader.read does.
            return _keybReader.read();
        }
        catch(Exception ex) {}

        return 0;
    }

    //-------------------------------------------------------------------------
    /**
     * Removes possible garbage bytes from the keyboard input buffer. Runs a
     * cycle until no more input arrives within a short pause.
     */
    //-------------------------------------------------------------------------
    protected static final void kbFlush() {
        boolean anythingElse = true;
        // Repeats until a full 200 ms pause finds no input waiting on System.in.
        while(anythingElse) {
            Misc.sleep(200);
            anythingElse = false;

            try {
                while(java.lang.System.in.available() > 0) {
                    kbReadChar();
                    anythingElse = true;
                }
            }
            catch(IOException ex) {}
        }
    }

    private static class CltTxWorker extends Thread {
        boolean _isRunning;
        /**
         * Deadline in milliseconds for the OPEN reply, set when OPEN is sent.
         */
        long operationTimeout;
        String wstr;
        private final OrbDataDemoApp app;

        public CltTxWorker(OrbDataDemoApp app, String msgName) {
            super(msgName);
			this.app = app;
            _isRunning = true;
            operationTimeout = -1;
            _isRunning = true;
        }

        public void gracefulExit() {
            // Clears the flag that the run loop checks on each pass.
            _isRunning = false;
        }

        public void run() {
            while (_isRunning)
            {
                // This thread never reconnects; it waits for GetOrbMessage to restore the
                // connection.
                if (app._ss == null || !app._ss.isConnected()) {
                    Misc.sleep(1000);
                    continue;
                }
                // While reaping there is nothing to send. Reconnect if no reaped packet arrived
                // within the timeout; this is done without the lock, which a receive stalled
                // inside a message holds, and the disconnect ends that receive.
                if (app._txState == TX_REAPING) {
                    if (app._reaperTimeout++ > app.REAPER_TIMEOUT) {
                        if (app._orbSeekPoint < 0) {
                            app._ss.disconnect();
                        }
                        else {
                            app._ss.disconnect();
                        }
                        // Restarting from OPEN makes the new connection reopen, seek to
                        // _orbSeekPoint and reap again.
                        app._txState = TX_OPEN;
                        app._reaperTimeout = 0;
                    }
                    Misc.sleep(1000);
                    continue;
                }
                // Sends happen under the socket lock so they do not interleave with a message read
                // in progress.
                synchronized (app._ss)
				{
                    if (app._ss.isConnected()) {
                        switch (app._txState) {

                            case TX_OPEN:
                                // Build the header for "orbm"
                                app.ssSend("orbm");
                                // The OPEN command is "orbm", its ID, "mbro", a 24-byte user
                                // field, a 128-byte program field, the int 1 and "r".
                                app.ssSend(OrbCommand.ORBOPEN);
                                // Now pass the standard open options
                                app.ssSend("mbro");
                                app.ssSend("me", 24);							// user
                                app.ssSend("cmd", 128);							// program
                                app.ssSend(1);
                                app.ssSend("r");
                                // The server gets 30 s to answer before WAIT_OPEN drops the
                                // connection.
                                operationTimeout = System.currentTimeMillis() + 30000;
                                app._txState = TX_WAIT_OPEN;
                                break;

                            case TX_WAIT_OPEN:
                                // No OPEN reply in time: drop the connection and start again once
                                // it is restored.
                                if (System.currentTimeMillis() > operationTimeout) {
                                    app._ss.disconnect();
                                    app._txState = TX_OPEN;
                                }
                                break;

                            case TX_SEEK:
                                // Send the SEEK command
                                app.ssSend("orbm");
                                app.ssSend(OrbCommand.ORBSEEK);
                                // The seek point is either the initial -14 or the ID of the last
                                // printed packet.
                                app.ssSend(app._orbSeekPoint);
                                app._txState = TX_WAIT_SEEK;
                                break;

                            case TX_REAP:
                                java.lang.System.err.println("* Start reaping...");
                                // Connection is open and the seek is done, send the REAP request
                                app.ssSend("orbm");
                                app.ssSend(OrbCommand.ORBREAP);
                                // The REAP command carries four ints after its ID: 0, 0, -1, -1.
                                app.ssSend(0);
                                app.ssSend(0);
                                app.ssSend(-1);
                                app.ssSend(-1);
                                app._txState = TX_REAPING;
                                // Starts the REAPING tick count from zero.
                                app._reaperTimeout = 0;
                                break;

                            default:
                                break;
                        }
                    }

                    // A failed send drops the connection, so restart the protocol from OPEN
                    if (!app._ss.isConnected()) {
                        // Covers sends that failed inside this block as well as connections lost
                        // meanwhile.
                        app._txState = TX_OPEN;
                    }
                }
                Misc.sleep(1000);
            }
        }
    }

    private static class CltRxWorker extends Thread {
        boolean _isRunning;
        private final OrbDataDemoApp app;

        public CltRxWorker(OrbDataDemoApp app, String msgName) {
            super(msgName);
			this.app = app;
            _isRunning = true;
            _isRunning = true;
        }

        public void gracefulExit() {
            _isRunning = false;
        }

        // Poll the socket for incoming messages and dump them to the console
        public void run() {
            while(_isRunning) {
                try {
                    if (app._ss == null) {
                        // After the socket was dropped by an IOException, a new one is built on a
                        // ServerSocket bound to portNo.
                        app._ss = new SimpleSocket(new ServerSocket(app.portNo));
                    }
                    // The lock is held across both reading and printing, so the transmit worker
                    // waits until a message is fully shown.
                    synchronized (app._ss) {
                        // Get the info about the packet
                        OrbMessage orbMsg = app.GetOrbMessage();
                        if (orbMsg != null) {
                            // Wait while console output is paused
                            while (app._rxThreadPause) {
                                Misc.sleep(200);
                            }

                            // Don't dump the contents of the REAP message
                            if (orbMsg.messageID() == OrbCommand.ORBREAP)
                                continue;

                            String txt = orbMsg.toString();
                            // Splits on CR and LF. Empty tokens are skipped, so blank lines such
                            // as the one between clients in a clients-list reply are not printed.
                            StringTokenizer st = new StringTokenizer(txt, "\r\n");
                            while (st.hasMoreTokens()) {
                                java.lang.System.err.println("> " + st.nextToken());
                            }
                        } else {
                            // A short pause when nothing arrived, so polling does not spin.
                            Misc.sleep(50);
                        }
                    }
                } catch (IOException ex) {
                    // Closes and forgets the socket, then waits 2 s before the next pass builds a
                    // new one.
                    if (app._ss != null) {
                        if (app._ss.isConnected()) {
                            app._ss.disconnect();
                        }
                        app._ss = null;
                        Misc.sleep(2000);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
