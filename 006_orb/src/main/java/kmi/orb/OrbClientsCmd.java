package kmi.orb;

import java.util.Calendar;

/**
 Get clients information
 <pre>
 Request Message is just the header: orbm followed by the command code

 Response Message

 status: int4 -- 0
 now: double8 -- epoch seconds of current time
 nclients: int4 -- number of clients

 Per client:

 startTime: double8 -- epoch seconds of connection time
 lastPktTime: double8 -- epoch seconds of last packet time
 currPkt: int4 -- current packet id for client
 packetCount: int4
 packetBytes: int4
 bytesRead: int4
 bytesWritten: int4
 readCount: int4
 writeCount: int4
 requestCount: int4
 messagesFlag: int4
 lastRequest: int4
 reserved: int4 -- 0
 error counter: int4 -- number of client errors on connection

 nsel: int4 -- length of select expression string
 selString: char[nsel] -- select expression as character string
 nrej: int4 -- length of reject expression string
 rejString: char[nrej] -- reject expression as character string

 portNo: int4 -- port no connected
 threadNo: int4 -- thread no assigned
 hostname -- remote host
 hostport: int4 -- client host port number

 who: byte[24] -- client's user id
 clientInfo: byte[128] -- '?' followed by zeros
 cmdLine: byte[128] -- client's command line
 pid: int4 -- pid of client
 permissions: byte[1] -- read or write
 </pre>
 */
public class OrbClientsCmd extends OrbCommand {
    public OrbClientsCmd(OrbThread thread) {
	super(thread);
    }

    /**
     * Reply follows the class layout: header, command 5, status 0, time, count, then one block per
     * client.
     */
    public void process() {

	double now;

	_thr.ssSend("orbm");
	_thr.ssSend(5);
	_thr.ssSend(0); // No error
	// Epoch seconds; the default time zone does not affect the millisecond value.
	now = Calendar.getInstance().getTime().getTime() / 1000.;
	_thr.ssSend(now);

	/*
	 Get array of clients
	*/
	OrbThread[] orbThrs = _server.getOrbThreadSnapshot();

	/*
	 Number of clients
	*/
	_thr.ssSend(orbThrs.length);

	for (int i = 0; i < orbThrs.length; i++) {
	    OrbThread ot = orbThrs[i];

	    // Millisecond times are sent as seconds; 1500 ms becomes 1.5.
	    _thr.ssSend(ot.getConnectionTime() / 1000.);
	    _thr.ssSend(ot.getLastPacketTime() / 1000.);
	    _thr.ssSend(ot.getCurrentPacketId());
	    _thr.ssSend(ot.getPacketCount());
	    _thr.ssSend(ot.getPacketBytes());
	    _thr.ssSend(ot.getBytesRead());
	    _thr.ssSend(ot.getBytesWritten());
	    _thr.ssSend(ot.getReadCount()); // nreceives
	    _thr.ssSend(ot.getWriteCount()); // nsends
	    _thr.ssSend(ot.getRequestCount());

	    _thr.ssSend(ot.getMessagesFlag());
	    _thr.ssSend(ot.getLastRequest());
	    _thr.ssSend(0);

	    _thr.ssSend(ot.getClientErrorCount()); // error counter

	    /*
	     Send select string
	    */
	    String s = ot.getSelectString();

	    // An empty expression sends only its zero length.
	    _thr.ssSend(s.length());

	    if (s.length() > 0) {
		_thr.ssSend(s);
	    }

	    /*
	     Send reject string
	    */
	    s = ot.getRejectString();

	    _thr.ssSend(s.length());

	    if (s.length() > 0) {
		_thr.ssSend(s);
	    }

	    _thr.ssSend(ot.getPortNumber());
	    _thr.ssSend(ot.getThreadNo());
	    _thr.ssSend(ot.getRemoteHost());
	    _thr.ssSend(ot.getRemotePort());

	    byte[] sb = new byte[24];
	    byte[] ss = ot.getWho();
	    // Zero-padded to 24 bytes; a longer id makes arraycopy throw IndexOutOfBoundsException.
	    System.arraycopy(ss, 0, sb, 0, ss.length);
	    _thr.ssSend(sb); // who

	    ss = new byte[128];
	    // clientInfo is always '?' followed by 127 zero bytes.
	    ss[0] = '?';
	    _thr.ssSend(ss); // clientInfo

	    byte[] cb = new byte[128];
	    byte[] cs = ot.getCmdLine();
	    // Zero-padded to 128 bytes; a longer command line makes arraycopy throw.
	    System.arraycopy(cs, 0, cb, 0, cs.length);
	    _thr.ssSend(cb); // cmdLine

	    _thr.ssSend(ot.getUserPID()); // userPID

	    byte[] pb = new byte[1];
	    pb[0] = ot.getPermissions(); // permissions
	    _thr.ssSend(pb);
	}

	cmdMessage("orbclients");
    }
}
