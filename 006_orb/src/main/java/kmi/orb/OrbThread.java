package kmi.orb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;

/**
 * This class provides an RB client connection for the ORB2 process.  One is created for each client
 * connection.
 * <p>The connection is served by these worker threads:</p>
 * 
 * <p><i>RxWorker - reads incoming ORB commands and queues them.</i></p>
 * <p><i>TxWorker - dequeues and processes commands, sending the responses.</i></p>
 * <p><i>RPWorker - Reaper worker, optional, send packet data to client.</i></p>
 * <p><i>TmoWorker - optional, closes the connection on timeout.</i></p>
 */
public class OrbThread
{
	// connection state constants
	static final int THR_TERM = 0;					// connection state, terminated
	static final int THR_CONNECTED = 1;				// connection state, connected
	static final int THR_OPENED = 2;				// connection state, open for ORB reads and writes

	static final int PKT_READ = 0;
	static final int PKT_WRITE = 1;
	
	// rb commands
	public static final int ORBCURRENT = -10;		// current packet
	public static final int ORBNEXT = -11;			// next packet
	public static final int ORBPREV = -12;			// previous packet
	public static final int ORBOLDEST = -13;		// oldest packet
	public static final int ORBNEWEST = -14;		// newest packet
	public static final int ORBNEXT_WAIT = -15;		// next packet, wait

	OrbServer _server;								// the server that spawned this thread
	int _threadNo;									// thread index number
	int _portNo;									// client port number
	int _userPid;									// Unix PID for user/client
	Parameters _p = null;

	byte[] _who;									// who we are
	byte[] _cmdLine;								// command line
	byte _permissions;								// read-only access unless given to us at orbopen
	int _state=THR_CONNECTED;						// connection state

	// worker threads
	OrbRxWorker _rxWorker = null;					// ORB data receive worker
	OrbTxWorker _txWorker = null;					// ORB data send worker
	OrbReapWorker _rpWorker = null;					// ORB data reap worker
	OrbTmoWorker _tmoWorker = null;					// ORB timeout monitor worker

	ArrayList _outList;									// output/response command queue

	int		_currentPacketId;						// current packet ID (for REAP mode)
	String	_selectString;							// select pattern (regular expression)
	String	_rejectString;							// reject pattern (regular expression)
	RE		selRegExp;
	RE		rejRegExp;
	RECompiler compiler;

	// statistics
	int _opens;										// total number of successful opens
	int _closes;									// total number of closes
	int _failopens;									// total number of failed opens
	int _errors;									// total number of connection errors
	long _connectionEstablished;					// time of connection
	int _packetCount;								// total packets read and written
	int _packetBytes;								// total packet bytes read and written
	int _packetReads;								// total packets read
	int _readBytes;									// total packet bytes read
	int _packetWrites;								// total packets written
	int _writeBytes;								// total packet bytes written
	long _lastPacketTime;							// time of last packet transfer
	long _orbTimeout;								// connection timeout
	long _orbTimeoutExpiration;						// timeout expiration
	boolean _tmoSeekMode;							// timeout seek mode
	boolean _debug;									// debug messages

	int _requestCount;								// total ORB requests received
	int _lastRequest;								// most recent ORB request received

	int _messagesFlag = 0;							// 1 - if data messages are desired by this client, 0 if data messages are not wanted
	int _clientErrors;								// total data errors reported to clients

	boolean _endSeekMode=false;						// true if latest packet is desired (on seek)
	/**
	 * Together these select the reaper throttling: every 10th sent packet pauses unless the source
	 * is Antelope and not a Rock.
	 */
	boolean _isAntelope, _iAmARock;
	/**
	 * A file offset to start reaping from. -1 means none was given, so the reaper falls back to a
	 * packet-ID seek.
	 */
	long _rbPointer = -1;

	private DataConnection _dataCon=null;			// data connection
	private InputStream _inStream=null;				// data connection input stream
	private OutputStream _outStream=null;			// data connection output stream
	private int _remoteHost, _remotePort;


	/**
	 * Creates an ORB connection thread.
	 * @param connection the @see DataConnection connection for this client.
	 * @param server the @see OrbServer hosting this connection.
	 * @param threadNo the thread index number for this thread.
	 * @param portNo the local port number for this connection.
	 * @param parameters the @see Parameters used to configure this connection.
	 * @param orbTimeout the connection timeout for this connection.
	 * @param isAntelope true if this client is running on an Antelope data source.
	 * @param iAmARock true if this client is running on a Rock data source.
	 * @param debug true to enable debugging output for this connection's communication.
	 */
	public OrbThread(DataConnection connection, OrbServer server, int threadNo, int portNo, Parameters parameters, long orbTimeout, boolean isAntelope, boolean iAmARock, boolean debug)
	{
		_dataCon=connection;
		_inStream = _dataCon.getInputStream();
		_outStream = _dataCon.getOutputStream();
		_server = server;
		_threadNo = threadNo;
		_portNo = portNo;
		_p = parameters;
		_orbTimeout = orbTimeout;
		_isAntelope = isAntelope;
		_iAmARock = iAmARock;
		_debug = debug;

		_outList = new ArrayList();

		// initialization
		_connectionEstablished = Calendar.getInstance().getTime().getTime();
		_state = THR_CONNECTED;
		_endSeekMode = false;
		_rbPointer = -1;
		// Sets the first expiration from now. With orbTimeout 60000, an idle client is dropped
		// about one minute after connecting.
		resetTimeout();

		// timeout monitor
		if (_orbTimeout > 0)
		{
			_tmoWorker = new OrbTmoWorker(this, "OrbTmoThread"+threadNo);
			_tmoWorker.start();
		}
		
		// Runs before the receive and send workers start, so they never see the field defaults.
		init();
		// The open, close and error totals are cleared only here. init leaves them alone, so they
		// add up across open/close cycles.
		_opens = _closes = _failopens = _errors = 0;
		_messagesFlag = 0;

		// create threads
		_rxWorker = new OrbRxWorker(this, "OrbRThread"+threadNo);
		_rxWorker.start();
		_txWorker = new OrbTxWorker(this, "OrbTThread"+threadNo);
		_txWorker.start();
		_rpWorker = null;
	}
	

	/**
	 * Seeds and or clears/initializes connection state and statistics.  This method bypasses a lot of stuff that is initialized in
	 * the class constructor and is doubly responsible for setting up generic stuff and clearing for reconnections.
	 */
	protected void init()
	{
		_currentPacketId=-1;

		stopReaper();

		_packetCount = _packetBytes = 0;
		_packetReads = _readBytes = 0;
		_packetWrites = _writeBytes = 0;
		_lastPacketTime = 0;

		_requestCount = 0;
		_lastRequest = 0;
		_clientErrors = 0;

		_userPid = 0; // pid not given
		_who = new byte[1];
		_who[0] = 0;
		_cmdLine = new byte[1];
		_cmdLine[0] = 0;
		// 'r' and 'w' are both below 128, so the byte compares equal to the int constant in
		// getRemotePutsAllowed.
		_permissions = ('r'&0xff);

		selRegExp = new RE();
		rejRegExp = new RE();
		compiler = new RECompiler();
		
		setSelectString("");
		setRejectString("");
	}

	public void setRemoteHostAndPort(int remoteHost, int remotePort)
	{
		_remoteHost = remoteHost;
		_remotePort = remotePort;
	}

	public int getRemoteHost() { return _remoteHost; }
	public int getRemotePort() { return _remotePort; }

	// option to turn data messages on/off
	public void setMessagesFlag(int f) { _messagesFlag = f; }
	public int getMessagesFlag() { return _messagesFlag; }

	public String getName() { return "OrbThread"+_threadNo; }
	public InputStream getInputStream() { return _inStream; }
	public OutputStream getOutputStream() { return _outStream; }
	public int getThreadNo() { return _threadNo; }
	public int getPortNumber() { return _portNo; }
	public int getCurrentPacketId() { return _currentPacketId; }
	public OrbServer getServer() { return _server; }

	/**
	 * Sets the client name for this connection.
	 * @param newWho the client name (ie: email address)
	 */
	public void setWho(byte[] newWho) { _who = newWho; }

	/**
	 * Returns the client name for this connection.
	 * @return the client name.
	 */
	public byte[] getWho() { return _who; }

	/**
	 * Sets the command line info for this connection.
	 * @param cmdLine
	 */
	public void setCmdLine(byte[] cmdLine) { _cmdLine = cmdLine; }

	/**
	 * Returns the command line info for this connection.
	 * @return cmdLine
	 */
	public byte[] getCmdLine() { return _cmdLine; }

	/**
	 * Sets the user's Unix PID for this connection.
	 * @param pid
	 */
	public void setUserPID(int pid) { _userPid = pid; }

	/**
	 * Returns the user's Unix PID for this connection.
	 * @return the user's PID for this connection.
	 */
	public int getUserPID() { return _userPid; }

	/**
	 * Sets the data selection pattern.  Must be a valid RE pattern.
	 * @param pattern The RE pattern.
	 */
	public void setSelectString(String pattern)
	{
		// Both the reaper and sourceSelectMatch match under this lock, so a pattern change never
		// happens during a match.
		synchronized (selRegExp)
		{
			_selectString = pattern;

			try
			{
				selRegExp.setProgram(compiler.compile(_selectString));
			}
			catch (Exception e)
			{
				UserMsg.error("select err1: "+e.toString());
				// A pattern that fails to compile is stored as empty. The reaper then sends every
				// source.
				_selectString="";
				selRegExp.setProgram(null);
			}
			catch (Throwable t)
			{
				UserMsg.error("select err2: "+t.toString());
				_selectString="";
				selRegExp.setProgram(null);
			}
		}
	}

	/**
	 * Returns the data selection pattern as a RE pattern string.
	 * @return the RE pattern as a string.
	 */
	public String getSelectString() { return _selectString; }

	/**
	 * Returns the RE pattern used to select data.
	 * @return the RE pattern.
	 */
	public RE getSelRegExp() { return selRegExp; }

	/**
	 * Returns true if the given regular expression constitutes a match.
	 * @param regExp
	 * @return true if there is a match.
	 */
	public boolean sourceSelectMatch(String regExp)
	{
		boolean retVal=false;

		synchronized (selRegExp) {
			// An empty pattern selects nothing here. The reaper applies the opposite rule and
			// treats an empty select as matching all sources.
			if (_selectString.equals(""))
				retVal=false;
			else
				retVal=selRegExp.match(regExp);
		}

		return retVal;
	}

	/**
	 * Sets the data reject pattern.  Must be a valid RE pattern.
	 * @param pattern The RE pattern.
	 */
	public void setRejectString(String pattern)
	{
		synchronized (rejRegExp)
		{
			_rejectString = pattern;

			try
			{
				rejRegExp.setProgram(compiler.compile(_rejectString));
			}
			catch (Exception e)
			{
				rejRegExp.setProgram(null);
				UserMsg.error("reject err1: "+e.toString());
				_rejectString="";
			}
			catch (Throwable t)
			{
				rejRegExp.setProgram(null);
				UserMsg.error("reject err2: "+t.toString());
				_rejectString="";
			}
		}
	}

	/**
	 * Returns the data rejection pattern as a RE pattern string.
	 * @return the RE pattern as a string.
	 */
	public String getRejectString() { return _rejectString; }

	/**
	 * Returns the RE pattern used to reject data.
	 * @return the RE pattern.
	 */
	public RE getRejRegExp() { return rejRegExp; }

	/**
	 * Returns true if the given regular expression constitutes a rejection.
	 * @param regExp
	 * @return true if there is a rejection.
	 */
	public boolean sourceRejectMatch(String regExp)
	{
		boolean retVal=false;

		synchronized (rejRegExp) {
			// An empty reject pattern rejects nothing.
			if (_rejectString.equals(""))
				retVal=false;
			else
				retVal=rejRegExp.match(regExp);
		}

		return retVal;
	}


	/**
	 * Opens the connection with the given access permissions.
	 * @param permissions 'r' for read-only permissions, 'w' for read/write permissions.
	 */
	public void open(byte permissions)
	{
		// Every open starts a fresh session: filters, reaper and per-session counters are reset
		// before the new permissions are applied.
		init();
		if (_isAntelope)
		{
			// no Antelope-specific handling
		}
		
		_permissions = permissions;
		_opens++;
		_state = THR_OPENED;
	}

	/**
	 * Returns the number of successful opens.
	 * @return the open count.
	 */
	public int openCount() { return _opens; }

	/**
	 * closes the connection and increments the close count.
	 */
	public void close()
	{
		// Leaves the socket connected. Only the ORB session is closed, and the client may open
		// again.
		init();
		_closes++;
		_state = THR_CONNECTED;
	}

	/**
	 * Returns the number of connection closes.
	 * @return the close count.
	 */
	public int closeCount() { return _closes; }

	/**
	 * Reports a failed open fail.
	 */
	public void failOpen() { _failopens++; }

	/**
	 * Returns the number of failed opens.
	 * @return the failed open count.
	 */
	public int failCount() { return _failopens; }

	/**
	 * Returns the number of connection errors.
	 * @return the connection error count.
	 */
	public int errorCount() { return _errors; }


	/**
	 * Counts a read or write packet (used for accounting purposes).
	 * @param pkt the packet.
	 * @param direction OrbThread.PKT_READ or OrbThread.PKT_WRITE.
	 */
	public void countPacket(byte[] pkt, int direction)
	{
		++_packetCount;
		// The 2-byte field at offset 4 of the record is counted as the packet size.
		int pktBytes=ByteUtil.toInt2(pkt, 4);
		_packetBytes+=pktBytes;

		if (direction == PKT_READ)
		{
			++_packetReads;
			_readBytes+=pktBytes;
		}
		else
		{
			++_packetWrites;
			_writeBytes+=pktBytes;
		}
		_lastPacketTime = Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Returns the packet count.
	 * @return the packet count.
	 */
	public int getPacketCount() { return _packetCount; }

	/**
	 * Returns the packet byte count.
	 * @return the packet byte count.
	 */
	public int getPacketBytes() { return _packetBytes; }

	/**
	 * Returns the packet read count.
	 * @return the packet read count.
	 */
	public int getReadCount() { return _packetReads; }

	/**
	 * Returns the packet read byte count.
	 * @return the packet read byte count.
	 */
	public int getBytesRead() { return _readBytes; }

	/**
	 * Returns the packet write count.
	 * @return the packet write count.
	 */
	public int getWriteCount() { return _packetWrites; }

	/**
	 * Returns the packet write byte count.
	 * @return the packet write byte count.
	 */
	public int getBytesWritten() { return _writeBytes; }

	/**
	 * Returns the time the last packet was read or written.
	 * @return the last packet transfer time.
	 */
	public long getLastPacketTime() { return _lastPacketTime; }


	/**
	 * Counts the request and records the latest request.
	 * @param request the data request, see constants at class-level.
	 */
	protected void countRequest(int request)
	{
		++_requestCount;
		_lastRequest = request;
	}

	/**
	 * Returns the total number of RB requests.
	 * @return the total request count.
	 */
	public int getRequestCount() { return _requestCount; }

	/**
	 * Returns the latest RB request.
	 * @return the latest request.
	 */
	public int getLastRequest() { return _lastRequest; }


	/**
	 * Starts the reaper thread
	 */
	public void startReaper()
	{
		if (_rpWorker==null)
		{
			_rpWorker = new OrbReapWorker(this, "OrbReapThread"+_threadNo);
			_rpWorker.start();
		}
	}

	/**
	 * Stops the reaper thread.
	 */
	public void stopReaper()
	{
		if (_rpWorker!=null)
		{
			// The flag and the interrupt are both needed: the flag ends the loop, and the
			// interrupt breaks a sleep or the wait on the ring buffer.
			_rpWorker.gracefulExit();	// set flag to shut down nicely
			_rpWorker.interrupt();
			_rpWorker=null;
		}
	}


	/**
	 * Returns true if remote put requests are allowed.
	 * @return true if remote puts are allowed.
	 */
	public boolean getRemotePutsAllowed() { return (_permissions==('w'&0xff)) ; }

	/**
	 * Returns the permissions for this connection.
	 * @return 'r'&0xff for read-only permissions, 'w'&0xff for read/write.
	 */
	public byte getPermissions() { return _permissions; }

	/**
	 * Returns the time this connection was established.
	 * @return the connection time.
	 */
	public long getConnectionTime() { return _connectionEstablished; }


	/**
	 * Terminates this connection.
	 */
	public void terminate()
	{
		// Disconnects first so that a receive worker blocked in read() unblocks and every worker's
		// isConnected() check fails.
		_dataCon.disconnect();
		
		if (_rxWorker != null)
		{
			_rxWorker.gracefulExit();	// set flag to shut down nicely
			_rxWorker.interrupt();
		}
		if (_txWorker != null)
		{
			_txWorker.gracefulExit();	// set flag to shut down nicely
			_txWorker.interrupt();
		}
		if (_rpWorker != null)
		{
			_rpWorker.gracefulExit();	// set flag to shut down nicely
			_rpWorker.interrupt();
		}
		if (_tmoWorker != null)
		{
			_tmoWorker.gracefulExit();	// set flag to shut down nicely
			_tmoWorker.interrupt();
		}
		
		// Gives the workers time to leave their loops before the references are dropped.
		Misc.sleep(2000);
		
		_rxWorker=null;
		_txWorker=null;
		_rpWorker=null;
		_tmoWorker=null;
	}

	/**
	 * Returns true if this connection has been terminated.
	 * @return true if this connection ahs been terminated.
	 */
	public boolean isTerminated()
	{
		if (_state == THR_TERM)
			return true;
		else
			return false;
	}

	/**
	 * Shows that this connection has been terminated, also forces termination of the connection.
	 */
	synchronized protected void showThreadTerminated()
	{
		// Every worker calls this from its finally block. Because the method is synchronized, the
		// first caller runs terminate, including the 2 s sleep, while the others wait and then
		// find THR_TERM, so terminate runs once.
		if (!isTerminated())
		{
			terminate();
			_state=THR_TERM;
			UserMsg.log("RB Client Disconnected ("+_threadNo+") "+_packetReads+"/"+_packetWrites);
		}
	}

	/**
	 * Return true if this connection has been established.
	 * @return true if this connection has been established.
	 */
	public boolean isOpen()
	{
		if (_state == THR_OPENED)
			return true;
		else
			return false;
	}




	/**
	 * Reads commands from the @see DataConnection and returns an @see OrbCommand for processing.  On error,
	 * disconnects, terminates the connection and returns null.
	 * @return an @see OrbCommand object used to command processing.
	 */
	private OrbCommand getOrbCommand()
	{
		// Looks for the 4-byte marker "orbm" followed by a 4-byte big-endian command code. Any
		// byte that does not fit the expected position restarts the marker search.
		if (!_dataCon.isConnected())
			return null;

		int b, bCount=0;
		int rbCommand=0; // init to null command

		try
		{
			while ((b=_inStream.read()) >=0 )
			{
				switch(bCount)
				{
					case 0:
						if(b=='o') ++bCount;
						else bCount=0;
						break;
					case 1:
						if(b=='r') ++bCount;
						else bCount=0;
						break;
					case 2:
						if(b=='b') ++bCount;
						else bCount=0;
						break;
					case 3:
						if(b=='m')
						{
							++bCount;
							rbCommand=0;
						}
						else bCount=0;
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						// Builds the code from the most significant byte first. For example, bytes
						// 00 00 00 14 give 20, an open command, and 00 00 00 25 give 37.
						rbCommand=(rbCommand<<8)+(b&0xff);
						if (++bCount < 8)
							break;
						// all 4 command bytes read, flow down to 8
					case 8:
						
						// The request is counted before dispatch, so unknown codes are counted
						// too.
						countRequest(rbCommand);
						if (_debug)
							UserMsg.debug(getName()+" cmd: "+rbCommand);

						switch (rbCommand)
						{
							case 20:
								return (new OrbOpenCmd(this));
							case 11:
								return (new OrbCloseCmd(this));
							case 2:
								return (new OrbGetCmd(this));
							case 1:
								return (new OrbPutCmd(this));
							case 23:
								return (new OrbIdCmd(this));
							case 24:
								return (new OrbRupCmd(this));
							case 3:
								return (new OrbReapCmd(this));
							case 4:
								return (new OrbStatCmd(this));
							case 8:
								return (new OrbTellCmd(this));
							case 5:
								return (new OrbClientsCmd(this));
							case 9:		// rb data-selection
								return (new OrbSelectCmd(this));
							case 10:		// rb data-rejection
								return (new OrbRejectCmd(this));
							case 7:		// rb packet-seek
								return (new OrbSeekCmd(this));
							case 12:		// rb packet-after-time
								return (new OrbAfterCmd(this));
							case 30:		// rb packet-extended put
								return (new OrbPutXCmd(this));
							case 6:		// rb sources
								return (new OrbSourcesCmd(this));
							case 14:
								return (new OrbPingCmd(this));
							case 37:
								return (new OrbDlIdCmd(this, _p));
							default:
								UserMsg.log(getName()+": *** Unknown RBCommand: "+Misc.toHex(rbCommand, 8));
								synchronized (_outList)
								{
									errorMsg(rbCommand, "Unknown RBCommand");
								}
								// After an unknown code, an error packet is sent and scanning
								// resumes for the next marker instead of dropping the connection.
								bCount=0;
								break;
						}
						
						break;
					default:
						bCount=0;	// bad stuff, reset
						
						break;
				}
			}

			// End of stream (read() returned -1) takes the same disconnect path as a read error.
			throw (new IOException("End of stream."));
		}
		catch (IOException e)
		{
			if (_debug)
				UserMsg.debug(getName()+" exception: "+e.toString());
	
			_dataCon.disconnect();
			// A dropped stream counts as a connection error only while a session is open.
			if (_state == THR_OPENED)
				_errors++;

			showThreadTerminated();
			return null;	// stream broke
		}	 
	}


	/**
	 * Returns a RB packet ID for the given packetCode.  ORB packetCodes are:
	 * <ul>
	 *  <li>ORBCURRENT - current packet, same packet just readRecord, return currentPacketId</li>
	 *  <li>ORBNEXT - next packet, calculate
	 *  <li>ORBPREV - previous packet, calculate
	 *  <li>ORBOLDEST -  oldest packet in server
	 *  <li>ORBNEWEST -  newest packet in server
	 *  <li>(other) - return packetCode
	 * </ul>
	 * @param packetCode the packet code.
	 * @return a RB packet ID for the given packetCode.
	 */
	public int decodePacketCode(int packetCode)
	{
		int id;

		switch (packetCode)
		{
			case ORBCURRENT:
				id = _currentPacketId;
				break;
			case ORBNEXT:
				// The server does the stepping, so any wrap of packet IDs is handled there.
				id = _server.incrPacketId(_currentPacketId);
				break;
			case ORBPREV:
				id = _server.decrPacketId(_currentPacketId);
				break;
			case ORBOLDEST:
			{
				RingBufferFile rb = _server.getRingBuffer(); // convenience
				long oldestOfs = rb.getOldestDataOffset();
				byte[] rec = null; // default fail return code

				try
				{
					// The first 4 bytes of a record hold its packet ID. Read errors are ignored
					// and reported as -1.
					rec = rb.sneakPeek(oldestOfs, 4); // returns 1st few bytes
				}
				catch (IOException e)
				{
				}

				if (rec == null)
					id = -1; // oldest packet not available
				else
					id = ByteUtil.toInt4(rec, 0); // isolate packet id (== packet count)
				break;
			}
			case ORBNEWEST:
				id = _server.latestPacketId();
				break;
			case ORBNEXT_WAIT:
				// Names a packet not written yet, so a reader starting here waits for new data.
				id = _server.latestPacketId() + 1;
				break;
			default:
				// Codes that are not special, normally non-negative packet IDs, pass through
				// unchanged.
				id = packetCode;
				break;
		}

		return id;
	}

	/**
	 * Set the current packet code.
	 * @param packetCode
	 */
	public void setPacketCode(int packetCode) { _currentPacketId = packetCode; }


	
	public void setEndSeek(boolean endSeek) { _endSeekMode = endSeek; }

	public void setRBPointer(long rbPointer) { _rbPointer = rbPointer; }

	
	/**
	 * Resets the connection timeout countdown timer.
	 */
	private void resetTimeout()
	{
		// Only read by the timeout worker, which exists only when orbTimeout > 0.
		_orbTimeoutExpiration = System.currentTimeMillis() + _orbTimeout;
		// Clearing seek mode lets the timeout count again. This happens after any command and
		// after each packet the reaper sends.
		_tmoSeekMode=false;
	}


	/**
	 * Sends an error packet with the specified errorMessage and errorCode.
	 * @param errorCode the error code (ie: errno style).
	 * @param errorMessage the error message.
	 */
	protected void errorMsg(int errorCode, String errorMessage)
	{
		if (_debug)
			UserMsg.debug(getName()+" cmd error: "+errorCode+": "+errorMessage);

		// Error packet layout: "orbm", the error code, -1, the message length, then the message
		// text.
		ssSend("orbm");
		ssSend(errorCode);
		ssSend(-1);
		ssSend(errorMessage.length());
		ssSend(errorMessage);
		_clientErrors++;
	}

	/**
	 * Returns the total number of errors sent to the client.
	 * @return the total client error count.
	 */
	public int getClientErrorCount() { return _clientErrors; }


	/**
	 * Packs and sends a String on the @see DataConnection.
	 * @param data the String.
	 */
	protected void ssSend(String data) { ssSend(data.getBytes()); }

	/**
	 * Packs and sends an int on the @see DataConnection.
	 * @param data the int.
	 */
	protected void ssSend(int data) { byte[] b=new byte[4]; ByteUtil.stuffInt(data, b, 0); ssSend(b); }

	/**
	 * Packs and sends an long on the @see DataConnection.
	 * @param data the long.
	 */
	protected void ssSend(long data) { byte[] b=new byte[8]; ByteUtil.stuffLong(data, b, 0); ssSend(b); }

	/**
	 * Packs and sends an double on the @see DataConnection.
	 * @param data the double.
	 */
	protected void ssSend(double data) { byte[] b=new byte[8]; ByteUtil.stuffDouble(data, b, 0); ssSend(b); }

	/**
	 * Packs and sends an byte array on the @see DataConnection.
	 * @param bytes the byte array.
	 */
	protected void ssSend(byte[] bytes)
	{
		// Write failures are ignored here. A broken link is detected by the receive worker's read
		// or by the workers' isConnected checks.
		if (_dataCon.isConnected()) {
			try { _outStream.write(bytes); }
			catch (IOException e) { }
		}
	}
	
	


	/**
	 * Sends ring buffer packets to the ORB client in reap mode.  Sends an error message on RB I/O errors.
	 */
	private static class OrbReapWorker extends Thread
	{
		boolean _isRunning;
		private final OrbThread owner;

		public OrbReapWorker(OrbThread parent, String name)
		{
			super(name);
			owner=parent;

			// initialization
			_isRunning = true;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}

		public void run()
		{
			try
			{
				RingBufferFile rb = owner._server.getRingBuffer();

				long ofs = 0L;
				int targetPacketId = owner._currentPacketId;
				// Suppresses the idle timeout while the start position is sought and until the
				// first packet is sent.
				owner._tmoSeekMode = true;

				synchronized (rb)
				{
					// Start position priority: latest-packet seek, then an explicit file offset,
					// then the oldest record. The first two skip the packet-ID search.
					if (owner._endSeekMode) // if we're doing latest-packet seek
					{
						ofs = rb.getNextDataOffset();
						targetPacketId = -1;
					}
					else if (owner._rbPointer != -1L) // if we're doing file-position seek
					{
						ofs = owner._rbPointer;
						targetPacketId = -1;
					}
					else
						ofs = rb.getOldestDataOffset();
				}

				if (targetPacketId != -1)
				{
					int seekFrom = owner.decodePacketCode(ORBOLDEST);
					// Scans from the oldest record to the requested packet ID.
					ofs = owner._server.getSeekByPktCode(ofs, targetPacketId, seekFrom);
				}

				while (_isRunning && owner._dataCon.isConnected())
				{
					boolean waitForData = true; // default == no record found in RB
					byte[] rec = null;
					byte[] outPacket = null;
					long newOfs, oldestOfs;

					synchronized (rb)
					{
						int rbPacketId = owner.decodePacketCode(ORBNEWEST);
						int oldestPacketId = owner.decodePacketCode(ORBOLDEST);
						// if the client has fallen behind the oldest packet in RB then fall back to it
						if (rbPacketId > oldestPacketId)
						{
							if (owner._currentPacketId < oldestPacketId)
							{
								oldestOfs = rb.getOldestDataOffset();
								ofs = owner._server.getSeekByPktCode(oldestOfs, oldestPacketId, oldestPacketId);
								owner._currentPacketId = oldestPacketId;
								targetPacketId = -1;
							}
						}
						else
						{
							int nPktIds = owner.getPacketCount();
							if (owner._currentPacketId < oldestPacketId && owner._currentPacketId > (oldestPacketId - nPktIds))
							{
								oldestOfs = rb.getOldestDataOffset();
								ofs = owner._server.getSeekByPktCode(oldestOfs, oldestPacketId, oldestPacketId);
								owner._currentPacketId = oldestPacketId;
								targetPacketId = -1;
							}
						}

						try
						{
							// A null record means no packet is available yet at this offset.
							rec = rb.readRecord(ofs);
						}
						catch (IOException e)
						{
							owner.errorMsg(3, "RB I/O Error"); // report and wait for data
						}

						if (rec != null) // null means no more packets
						{
							int packetId = ByteUtil.toInt4(rec, 0);
							owner.setPacketCode(packetId); // sets owner._currentPacketId to latest packet

							// sanity check against explicit seek
							if (targetPacketId != -1)
							{
								// Records before the requested ID are stepped over without being
								// sent. Filtering and sending start once the ID is reached.
								if (targetPacketId == packetId)
									targetPacketId = -1;
							}

							if (targetPacketId == -1)
							{
								boolean matchOk = false; // assume it's a reject
								boolean rejectOk = false;
								// get data-selection regexp stuff
								String matchBuf = new String(rec, 16, ByteUtil.toInt2(rec, 6));	// isolate source name
								if (!owner._selectString.equals(""))	// if select exists
								{
									try
									{
										synchronized (owner.selRegExp)
										{
											// A match exception leaves matchOk false, so the
											// packet is dropped. A reject exception leaves
											// rejectOk false, so the packet is kept.
											matchOk = owner.selRegExp.match(matchBuf);
										}
									}
									catch (Throwable t)
									{
										// ignore match errors
									}
								}
								else
									matchOk = true;	// else: if no select ok

								// get data-rejection regexp stuff
								if (!owner._rejectString.equals(""))		// if reject exists
								{
									try
									{
										synchronized (owner.rejRegExp)
										{
											rejectOk = owner.rejRegExp.match(matchBuf);
										}
									}
									catch (Throwable t)
									{
										// ignore match errors
									}
								}

								if (matchOk && !rejectOk)
								{
									owner.countPacket(rec, OrbThread.PKT_READ);
									outPacket = rec;
								}
							}

							// A record was found, even if it was filtered out, so the loop goes
							// straight to the next record without waiting.
							waitForData = false;

							try
							{
								newOfs = rb.getNextRecordOffset(ofs);
								if (newOfs != -1)
								{
									// The offset and current ID advance only when a following
									// record exists.
									ofs = newOfs; // update only if valid new offset (rb not empty or end of rb)
									owner._currentPacketId = owner._server.incrPacketId(owner._currentPacketId);
								}
							}
							catch (IOException e)
							{
								owner.errorMsg(3, "RB I/O Error");
								// A packet whose successor offset failed is not sent.
								outPacket = null; // packet is not sent
							}
						}
					}

					if (outPacket != null)
					{
						// Sending happens outside the ring buffer lock, so a slow client does not
						// block other users of the buffer.
						owner.resetTimeout();
						// Data packet layout: "orbm", 3, 0, then the raw ring buffer record.
						synchronized (owner._outList)
						{
							owner.ssSend("orbm");
							owner.ssSend(3);
							owner.ssSend(0);
							owner.ssSend(outPacket);
						}

						if ((owner._iAmARock || !owner._isAntelope) && owner.getPacketCount() % 10 == 0)
							Misc.sleep(10);

						// rock throttle
						if (owner._iAmARock)
						{
							// Extra back-off for Rock sources while the server's data vector holds
							// more than 200 entries.
							if (owner._server.getDataVectorSize() > 200)
								Misc.sleep(20);
						}

					}
					else if (waitForData)
					{
						// Polls briefly, then blocks until the ring buffer is notified of new data
						// or this thread is interrupted.
						Misc.sleep(100);
						synchronized (rb)
						{
							rb.wait(); // wait for new data
						}
					}
				}	// END while(_isRunning)
			}
			catch (Exception e)
			{
			}
			finally
			{
				// An exit other than a requested stop ends the whole connection.
				if (_isRunning)
					owner.showThreadTerminated();
			}
		}
	}


	/**
	 * Monitors the connection so that it can be closed if no activity is detected within the specified ORB timeout.
	 */
	private static class OrbTmoWorker extends Thread
	{
		boolean _isRunning;
		private final OrbThread owner;

		public OrbTmoWorker(OrbThread parent, String name)
		{
			super(name);
			owner=parent;

			// initialization
			_isRunning = true;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}

		public void run()
		{
			try
			{
				while (_isRunning && owner._dataCon.isConnected())
				{
					// Never times out while a command is running or a seek is still pending.
					// Because the check runs every 2 s, a timeout can fire up to 2 s late.
					if (!owner._tmoSeekMode && System.currentTimeMillis() > owner._orbTimeoutExpiration)
					{
						UserMsg.log("RB Client Timeout ("+owner._threadNo+")");
						// Leaving the loop goes to the finally block, which terminates the
						// connection.
						break;
					}
					Misc.sleep(2000);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				owner.showThreadTerminated();
			}
		}
	}


	/**
	 * Processes the output command queue.  On exception, the connection is terminated.
	 */
	private static class OrbTxWorker extends Thread
	{
		boolean _isRunning;
		private final OrbThread owner;
		public OrbTxWorker(OrbThread parent, String name)
		{
			super(name);
			owner=parent;

			// initialization
			_isRunning = true;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}

		public void run()
		{
			try
			{
				while (_isRunning && owner._dataCon.isConnected())
				{
					OrbCommand cmd;

					synchronized (owner._outList)
					{
						// A single `if` is enough because notify is only called after an add. An
						// interrupt from terminate throws out of wait and ends the worker.
						if (owner._outList.size() <= 0)
							owner._outList.wait();
						owner._tmoSeekMode = true;
						// The command stays at the head of the queue while it runs and is removed
						// only afterwards. Holding the lock during process() also stops the
						// receive worker from enqueueing until the command is done.
						cmd = (OrbCommand) owner._outList.get(0);
						cmd.process();
						owner._outList.remove(0);
						owner._tmoSeekMode = false;
						owner.resetTimeout(); // assume it's a good op, uh huh
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				owner.showThreadTerminated();
			}
		}
	}


	/**
	 * Processes incoming command requests (see @see OrbCommand).  queues the received command and notifies
	 * the OrbTxWorker to process it and send the response.
	 */
	private static class OrbRxWorker extends Thread
	{
		boolean _isRunning;
		private final OrbThread owner;
		public OrbRxWorker(OrbThread parent, String name)
		{
			super(name);
			owner=parent;

			// initialization
			_isRunning = true;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}

		public void run()
		{
			try
			{
				OrbCommand cmd;

				while (_isRunning && owner._dataCon.isConnected())
				{
					// Blocks in read(). Returns null after terminating the connection, so the next
					// isConnected check ends the loop.
					cmd = owner.getOrbCommand();

					if (cmd!=null)
					{
						synchronized (owner._outList)
						{
							// Receiving any valid command counts as activity for the timeout.
							owner.resetTimeout(); // assume it's a good op, uh huh
							owner._outList.add(cmd);
							owner._outList.notify();
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				owner.showThreadTerminated();
			}
		}
	}

}	// END OrbThread
