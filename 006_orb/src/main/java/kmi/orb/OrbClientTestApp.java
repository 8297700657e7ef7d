package kmi.orb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 Test App for client side of ORBweb protocol. This implies the OrbClientTestApp is a client application.
 Features user interface, multiple threads, client/server communication.
 Host and port are prompted for on the keyboard.

 @see kmi.orb.OrbMessage
 @see kmi.orb.OrbCommand
 @see kmi.orb.OrbServer
 */
public class OrbClientTestApp {

    /*--------------------------------------------------------------------------------------------*/
    // Private Members
    /*--------------------------------------------------------------------------------------------*/

    /**
     Rx Worker Thread for handling incoming socket msgs.
     */
    CltRxWorker _rxWorker;

    /**
     Tx Worker Thread for handling keyboard inputs.
     */
    CltTxWorker _txWorker;

    /**
     Ag Worker Thread for auto generation capability.
     */
    CltAgWorker _agWorker;

    /**
     SimpleSocket Connection. Used to communicate with the OrbServer.
     */
    SimpleSocket _ss = null;

    /**
     Port No associated with OrbServer.
     */
    int portNo = 0;
    /**
     * init keeps prompting until the host is non-empty and the port is nonzero.
     */
    String orbHost = "";
    String _autoData;
    String _src;
    int _interval;
    
    /**
     * Set by the Tx worker while its menu is open; the Rx worker holds each received message until
     * it clears, so replies do not interleave with prompts.
     */
    volatile boolean _rxThreadPause = false;

    /**
     Buffered Reader instance.
     */
    protected static BufferedReader _keybReader = new BufferedReader(new InputStreamReader(System.in));

    /**
     Instantiate a new OrbClientTestApp object.
     */
    public OrbClientTestApp() {
    }

    /*--------------------------------------------------------------------------------------------*/
    // Methods
    /*--------------------------------------------------------------------------------------------*/

    /**
     Main method. Instantiates a new OrbClientTestApp object.

     @param args command line args to main method (not used)
     */
    public static void main(String[] args) {

	UserMsg.info("RB Client Test App" + Misc.EOL);

	try {
	    new OrbClientTestApp().init();
	} catch (Exception e) {
	    UserMsg.debug(e);
	}
    }

    /**
     * Prompts for host and port, opens the connection, then starts the Rx and Tx threads.
     */
    public void init() {
	/*
	 Prompt for host and port
	*/
	while (orbHost.length() == 0) {
	    System.out.print("Host: ");
	    orbHost = kbReadLine();
	}

	while (portNo == 0) {
	    System.out.print("Port: ");

	    String s = kbReadLine();

	    if (s != null) {
		portNo = Misc.atoi(s);
	    }
	}

	/*
	 Attempt to open connection
	*/
	_ss = new SimpleSocket(orbHost, portNo);

	if (_ss != null) {
	    /*
	     Start up the receive and transmit threads
	    */
	    _rxWorker = new CltRxWorker(this, "CltRThread");

	    _rxWorker.start();

	    _txWorker = new CltTxWorker(this, "CltTThread");

	    _txWorker.start();

	    /*
	     Sleep 2s to let things get situated
	    */
	    Misc.sleep(2 * 1000);
	}

	/*
	 Set _agWorker to inactive
	*/
	_agWorker = null;
    }

    /**
     Generate ORB Messages.

     @return an ORB Message object if success, null otherwise
     */
    private OrbMessage GetOrbMessage() {

	// Without a socket, waits 2 s and returns null, so the Rx loop does not spin.
	if (_ss == null) {
	    Misc.sleep(2 * 1000);

	    return null;
	}

	synchronized (_ss) {
	    // Reconnect attempt: disconnect, wait 2 s, connect. Errors are ignored and null is
	    // returned, so the caller simply calls again.
	    if (!_ss.isConnected()) {
		/*
		 Attempt to re-open connection (only works at client)
		*/
		_ss.disconnect();

		Misc.sleep(2 * 1000);

		try {
		    _ss.connect();
		} catch (Exception e) {
		}

		// Try again at next loop
		return null;
	    }

	    /*
	     Scan for the "orbm" header, then read the 4 byte command
	    */
	    int status = 0;
	    int command = 0;

	    try {
		int c;

		// States 0-3 match "orbm" one byte at a time; any mismatch restarts at state 0. States 4-7
		// collect the 4-byte command.
		while (true) {
		    c = _ss.getInputStream().read();

		    // End of stream: the socket is shut and null returned.
		    if (c < 0) {
			_ss.quit();

			return null;
		    }

		    switch (status) {
		    case 0:
			if (c == 'o') {
			    status = 1;
			} else {
			    status = 0;
			}

			break;

		    case 1:
			if (c == 'r') {
			    status = 2;
			} else {
			    status = 0;
			}

			break;

		    case 2:
			if (c == 'b') {
			    status = 3;
			} else {
			    status = 0;
			}

			break;

		    case 3:
			if (c == 'm') {
			    status = 4;
			    command = 0;
			} else {
			    status = 0;
			}

			break;

		    case 4:
		    case 5:
		    case 6:
		    case 7:
			// Big-endian accumulation; bytes 00 00 00 0C give command 12.
			command = (command << 8) + (c & 0xff);
			status++;

			// After the fourth command byte, control falls through into case 8 on purpose.
			if (status < 8) {
			    break;
			}

		    case 8:

			/*
			 Get message status, if OK
			 get type-specific info
			 Otherwise, return
			*/
			OrbMsgStatus sts = new OrbMsgStatus(_ss, command);

			if (!sts.isOK()) {
			    return sts;
			}

			/*
			 Now, go get the rest of the message
			*/
			OrbMessage m;

			switch (command) {
			case 4: // status
			    m = new OrbStatMsg(_ss, command);

			    break;

			case 2: // get
			    m = new OrbGetMsg(_ss, command);

			    break;

			case 3: // reap
			    m = new OrbGetMsg(_ss, command);

			    break;

			case 5: // clients
			    m = new OrbClientsMsg(_ss, command);

			    break;

			case 6: // sources
			    m = new OrbSourcesMsg(_ss, command);

			    break;

			case 7: // seek
			    m = new OrbSeekMsg(_ss, command);

			    break;

			case 12: // after
			    m = new OrbAfterMsg(_ss, command);

			    break;

			case 8: // tell
			    m = new OrbTellMsg(_ss, command);

			    break;

			case 9: // select
			    m = new OrbSelectMsg(_ss, command);

			    break;

			case 10: // reject
			    m = new OrbRejectMsg(_ss, command);

			    break;

			case 11: // close
			    m = new OrbCloseMsg(_ss, command);

			    break;

			case 20: // open
			    m = new OrbOpenMsg(_ss, command);

			    break;

			case 14: // ping
			    m = new OrbPingMsg(_ss, command);

			    break;

			case 24: // rup
			    m = new OrbRupMsg(_ss, command);

			    break;
			    
			case 37: // dlid
			    m = new OrbDlIdMsg(_ss, command);

			    break;
			    
			case 23: // id
			    m = new OrbIdMsg(_ss, command);

			    break;
			    
			default:
			    UserMsg.info("*** Unknown RBMessage: " + Misc.toHex(command, 8));
			    // An unknown command resets the scanner, and continue resumes the read loop. Bytes
			    // are then skipped until the next "orbm".
			    status = 0;

			    continue;
			}

			return m;

		    } // switch status
		}
	    } catch (Exception e) {
		// Any read or parse error shuts the socket, and null is returned.
		_ss.quit();
	    } // try-catch
	} // synch

	return null;
    }

    /*--------------------------------------------------------------------------------------------*/
    // Stream Utilities
    /*--------------------------------------------------------------------------------------------*/

    /**
     Send byte data over socket.

     @param b byte data
     */
    protected void ssSend(byte[] b) {
	// Sends are dropped silently while unconnected; write errors are swallowed too.
	if ((_ss == null) || !_ss.isConnected()) {
	    return;
	}

	try {
	    _ss.getOutputStream().write(b);
	} catch (IOException ex) {
	}
    }

    /**
     Send String data over socket.

     @param s String data
     */
    protected void ssSend(String s) {
	ssSend(s.getBytes());
    }

    /**
     Send padded String data over socket.

     @param s String data
     @param len how many bytes to send
     */
    protected void ssSend(String s, int len) {
	// Pads with zero bytes up to len; ("bob", 24) sends 3 bytes and 21 zeros. A string longer than
	// len is sent whole, with no padding and no truncation.
	ssSend(s);

	byte[] nt = new byte[1];
	nt[0] = 0;

	for (int i = 0, n = len - s.length(); i < n; i++) {
	    ssSend(nt);
	}
    }

    /**
     Send integer data over socket.

     @param i integer data
     */
    protected void ssSend(int i) {
	byte[] b = new byte[4];
	ByteUtil.stuffInt(i, b, 0);

	ssSend(b);
    }

    protected void ssSendShort(int i) {
	byte[] b = new byte[2];
	ByteUtil.stuff2ByteInt(i, b, 0);

	ssSend(b);
    }

    /**
     Send double data over socket.

     @param d double data
     */
    protected void ssSend(double d) {
	byte[] b = new byte[8];
	ByteUtil.stuffDouble(d, b, 0);

	ssSend(b);
    }

    /*--------------------------------------------------------------------------------------------*/
    // Keyboard Utilities
    /*--------------------------------------------------------------------------------------------*/

    /**
     Read keybard input as String
     Could return null if something unexpected happens.

     @return String data
     */
    protected static final String kbReadLine() {
	// Returns null at end of input or on error; any typed-ahead input is discarded after the line.
	try {
	    String s = _keybReader.readLine();
	    kbFlush();

	    return s;
	} catch (Exception e) {
	}

	// could return null ...
	return null;
    }

    /**
     Read keyboard input as byte
     Could return 0 if something unexpected happens.

     @return byte data
     */
    protected static final int kbReadChar() {
	try {
	    /*
	     Read one char, as int
	    */
	    return _keybReader.read();
	} catch (Exception e) {
	}

	return 0;
    }

    /**
     Flush keyboard buffer
     */
    protected static final void kbFlush() {
	// Repeats in 200 ms steps until one pass finds nothing waiting, so it always takes at least
	// 200 ms.
	boolean gotInput = true;

	while (gotInput) {
	    Misc.sleep(200);

	    gotInput = false;

	    try {
		while (System.in.available() > 0) {
		    kbReadChar();
		    gotInput = true;
		}
	    } catch (IOException ex) {
	    }
	}
    }

    /**
     Tx Worker Thread.
     Handles keboard inputs via a pause (stop counting) and fire operations.
     Runs until graceful exit.
     Collects user inputs, then formats and packs packets,
     sends them out via socket.
     */
    private static class CltTxWorker extends Thread {
	/**
	 _isRunning flag.
	 */
	boolean _isRunning = false;

	String wstr;

	/**
	 * Also sets the default source name used by put and auto generation.
	 */
	public CltTxWorker(OrbClientTestApp parent, String name) {
	    super(name);
	    _parent = parent;
	    _isRunning = true;

	    _isRunning = true;
	    _parent._src = "SRCNAME";
	}

	private final OrbClientTestApp _parent;

	public void gracefulExit() {
	    _isRunning = false;
	}

	/**
	 Run the process.
	 */
	public void run() {
	    kbFlush();

	    /*
	     Go into loop to make menu and run it
	    */
	    while (_isRunning) {
		// The read blocks until input arrives. Any character opens the menu; only at end of input
		// (-1) does the loop sleep instead.
		if (kbReadChar() > 0) {
		    _parent._rxThreadPause = true;

		    kbFlush();

		    int letter = 0;

		    System.out.println("1 = Put      9 = Select");
		    System.out.println("2 = Get      10 = Reject");
		    System.out.println("3 = Reap     11 = Close");
		    System.out.println("4 = Status   12 = After");
		    System.out.println("5 = Clients  14 = Ping");
		    System.out.println("6 = Sources  20 = Open");
		    System.out.println("7 = Seek     23 = ID");
		    System.out.println("8 = Tell     24 = RUP");
		    System.out.println("             37 = DlId");
		    System.out.println("99 = Auto generate");
		    System.out.print("Select? ");

		    // Re-prompts while the line is empty.
		    for (wstr = ""; wstr.length() <= 0;) {
			wstr = kbReadLine();
		    }

		    if (wstr != null) {
			letter = Misc.atoi(wstr);

			switch (letter) {
			case 4: // status
			case 6: // sources
			case 5: // clients
			case 14: // ping
			case 37: // dlid
			case 23: // id
			case 8: // tell
			    /*
			     Header only
			    */
			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter);
			    }

			    break;

			case 11: // close
			    if (_parent._agWorker != null) {
				_parent._agWorker.gracefulExit();
				_parent._agWorker.interrupt();
				_parent._agWorker = null;
			    }

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // close message
			    }

			    break;

			case 24: // rup
			    System.out.print("Thread to check: ");

			    String threadString;

			    for (threadString = ""; threadString.length() <= 0;) {
				threadString = kbReadLine();
			    }

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // rup message
				_parent.ssSend(Misc.atoi(threadString));
			    }

			    break;

			case 3: // reap
			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter);
				_parent.ssSend(0);
				_parent.ssSend(0);
				_parent.ssSend(-1);
				_parent.ssSend(-1);
			    }

			    break;

			case 2: // get
			case 7: // seek
			    System.out.print("Packet Code: ");

			    String codeString;

			    for (codeString = ""; codeString.length() <= 0;) {
				codeString = kbReadLine();
			    }

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter);

				_parent.ssSend(Misc.atoi(codeString));
			    }

			    break;

			case 9: // select
			case 10: // reject
			    System.out.print("Expression: ");

			    String sString;

			    for (sString = ""; sString.length() <= 0;) {
				sString = kbReadLine();
			    }

			    byte[] nt = new byte[1];
			    nt[0] = 0;
			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // select/reject message
				// The length counts the trailing zero byte; "a.b" sends 4, then 3 characters and a
				// 0.
				_parent.ssSend(sString.getBytes().length + 1);
				_parent.ssSend(sString);
				_parent.ssSend(nt);
			    }

			    break;

			case 1: // put
			    System.out.print("Source (" + _parent._src + "): ");
			    String srcString = kbReadLine();
			    // An empty line keeps the current source.
			    if (srcString != null && srcString.length() > 0)
				_parent._src = srcString;

			    System.out.print("Data: ");

			    String dataString;

			    for (dataString = ""; dataString.length() <= 0;) {
				dataString = kbReadLine();
			    }

			    // Epoch seconds; the GMT calendar does not change the underlying millisecond
			    // value.
			    double now = (Calendar.getInstance(TimeZone.getTimeZone("GMT"))).getTime().getTime() / 1000.;

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // orbput message

				// Put body: int4 -1, 2-byte data length including its zero terminator, 2-byte
				// source length without one, double8 time, source bytes, then zero-terminated
				// data. With source "SRCNAME" and data "hi", the lengths are 3 and 7.
				_parent.ssSend(-1);
				_parent.ssSendShort(dataString.getBytes().length + 1);
				_parent.ssSendShort(_parent._src.getBytes().length);

				_parent.ssSend(now);

				_parent.ssSend(_parent._src); // source
				_parent.ssSend(dataString, dataString.length() + 1); // data
			    }

			    break;

			case 12: // after
			    System.out.print("Offset from current time in sec (minus = before): ");

			    String integerString;

			    for (integerString = ""; integerString.length() <= 0;) {
				integerString = kbReadLine();
			    }

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // orbafter message

				// Request time is now plus the offset, so -60 asks for packets later than one
				// minute ago.
				now = (Calendar.getInstance(TimeZone.getTimeZone("GMT"))).getTime().getTime() / 1000.;
				now = now + Misc.atod(integerString);
				_parent.ssSend(now);
			    }

			    break;

			case 20: // open
			    System.out.print("User name: ");

			    String userName;

			    for (userName = ""; userName.length() <= 0;) {
				userName = kbReadLine();
			    }

			    System.out.print("Command line: ");

			    String cmdLine;

			    for (cmdLine = ""; cmdLine.length() <= 0;) {
				cmdLine = kbReadLine();
			    }

			    System.out.print("User PID: ");

			    String userPID;

			    for (userPID = ""; userPID.length() <= 0;) {
				userPID = kbReadLine();
			    }

			    System.out.print("Permissions (r or w): ");

			    String perms;

			    for (perms = ""; perms.length() <= 0;) {
				perms = kbReadLine();
			    }

			    synchronized (_parent) {
				_parent.ssSend("orbm");
				_parent.ssSend(letter); // open message

				// Open body: "mbro", 24-byte name, 128-byte command line, int4 pid, one permission
				// character. A string longer than its field is sent whole and shifts the later
				// fields.
				_parent.ssSend("mbro");

				_parent.ssSend(userName, 24); // who

				_parent.ssSend(cmdLine, 128); // cmdLine

				_parent.ssSend(Misc.atoi(userPID)); // userPID

				// Only the first character of the permissions answer is sent.
				_parent.ssSend(perms.substring(0, 1)); // perms
			    }

			    break;

			case 99: // auto test code

			    System.out.println("This is the auto-generation code for testing the RBServer.");
			    System.out.println("Select a source for the data, then enter a generation interval");
			    System.out.println("in ms. Finally, enter a string containing # as an incrementing");
			    System.out.println("number. For example, A#B will create A1B, A2B, A3B, etc.");

			    System.out.print("Source (" + _parent._src + "): ");
			    String s2 = kbReadLine();
			    if (s2 != null && s2.length() > 0)
				_parent._src = s2;

			    System.out.print("Interval: "); // interval

			    s2 = "";
			    _parent._interval = 0;
			    while (s2.length() <= 0) {
				s2 = kbReadLine();
				_parent._interval = Misc.atoi(s2);
			    }

			    System.out.print("Data: ");

			    _parent._autoData = "";
			    while (_parent._autoData.length() <= 0) {
				_parent._autoData = kbReadLine();
			    }

			    if (_parent._agWorker != null) {
				_parent._agWorker.gracefulExit();
				_parent._agWorker.interrupt();
			    }

			    _parent._agWorker = new CltAgWorker(_parent, "CltAgThread");
			    _parent._agWorker.start();

			    break;

			default:
			    System.out.println("*** Unknown packet");
			    break;
			} // switch letter
		    } // if

		    /*
		     restart!
		    */
		    _parent._rxThreadPause = false;
		} else {
		    // Wait for 1/2 a second if there was no kb hit (no busy)
		    try {
			Misc.sleep(500);
		    } catch (Exception e2) {
		    }
		}
	    } // while
	}
    }

    /**
     Rx Worker Thread.
     Handles incoming socket msgs.
     Runs until graceful exit.
     Collects and prints out inputs.
     */
    private static class CltRxWorker extends Thread {
	/**
	 _isRunning flag.
	 */
	boolean _isRunning = false;

	public CltRxWorker(OrbClientTestApp parent, String name) {
	    super(name);
	    _parent = parent;

	    _isRunning = true;

	    _isRunning = true;
	}

	private final OrbClientTestApp _parent;

	public void gracefulExit() {
	    _isRunning = false;
	}

	public void run() {
	    while (_isRunning) {
		/*
		 Get next message from the socket
		*/
		try {
		    if (_parent._ss == null){
			// Once an I/O error clears _ss, the worker wraps a ServerSocket on the same port
			// instead of connecting out.
			_parent._ss = new SimpleSocket(new ServerSocket(_parent.portNo));
		    }
		    synchronized (_parent._ss){
			OrbMessage m = _parent.GetOrbMessage();

			if (m != null) {
				// Holds the message while the Tx menu is open.
				while (_parent._rxThreadPause) {
						Misc.sleep(200);
					}
					System.out.println(m.toString());
			    }
		    }		    
		} catch (java.io.IOException ioe) {
		    // After an I/O error, drops the socket and waits 2 s before the next pass.
		    if (_parent._ss != null) {
			if (_parent._ss.isConnected()) {
			    _parent._ss.disconnect();
			}

			_parent._ss = null;
			Misc.sleep(2 * 1000);
		    }
		} catch (Exception e2) {
		}
	    }
	}
    }

    /**
     * Sends a put every _interval ms built from _autoData, until gracefulExit is called from the
     * close option.
     */
    private static class CltAgWorker extends Thread {
	/**
	 _isRunning flag.
	 */
	boolean _isRunning = false;

	public CltAgWorker(OrbClientTestApp parent, String name) {
	    super(name);
	    _parent = parent;

	    _isRunning = true;

	    _isRunning = true;
	}

	private final OrbClientTestApp _parent;

	public void gracefulExit() {
	    _isRunning = false;
	}

	/**
	 Run the process.
	 */
	public void run() {
	    // The counter starts at 1, and every '#' in one pass gets the same value; "A#B#" with the
	    // counter at 3 gives "A3B3".
	    int nnn = 1;

	    while (_isRunning) {
		 String s = _parent._autoData;

		// Replace each '#' with the current counter
		while (true) {
		    int i = s.indexOf("#");

		    if (i == -1) {
			break;
		    }

		    String t = s.substring(0, i);
		    t = t + ("" + nnn);

		    if (i + 1 < s.length()) {
			t = t + s.substring(i + 1);
		    }

		    s = t;
		}

		synchronized (_parent) {
		    _parent.ssSend("orbm");
		    _parent.ssSend(1); // orbput message

		    _parent.ssSend(-1);
		    _parent.ssSendShort(s.getBytes().length + 1);
		    _parent.ssSendShort(_parent._src.getBytes().length);

		    double now = (Calendar.getInstance(TimeZone.getTimeZone("GMT"))).getTime().getTime() / 1000.;
		    _parent.ssSend(now);

		    _parent.ssSend(_parent._src); // source
		    _parent.ssSend(s, s.length() + 1); // data
		}

		Misc.sleep(_parent._interval);
		nnn++;
	    }
	}
    }
}
