package kmi.orb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.Callback;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * The ring buffer (RB) server: keeps packets in a @see RingBufferFile and serves them over TCP, one
 * @see OrbThread per client ("orbm" protocol, commands in @see OrbCommand).
 * <p>Ring buffer record: int4 packet id @0, int2 packet size @4, int2 source name size @6, double8
 * packet time (epoch seconds) @8, the source name @16, then the packet data.</p>
 * <p>Packet ids count up from 0 and wrap to 0 after Integer.MAX_VALUE - 1.</p>
 * <p>The ring buffer object is also the monitor of new data: every store notifies all waiters on it.</p>
 */
public class OrbServer
{
	static final int PKTID_MODULO = Integer.MAX_VALUE;	// packet ids wrap here
	static final int SOURCE_NAME_SIZE = 64;				// source names are sent in 64 bytes

	private RingBufferFile _rb;							// the packet store
	private ServerSocket _serverSocket;					// client connections arrive here
	private Thread _storeWorker;						// stores the queued packets
	private OrbThread[] _threads;						// client slots, the index is the thread number
	private Vector _sources = new Vector();				// one OrbSource per source name
	private Vector _dataVector = new Vector();			// packets queued by queuePacket, not stored yet
	private int _latestId = -1;							// newest packet id, -1 while empty
	private boolean _remotePutsAllowed = false;			// clients may open for writing
	private Callback _broadcastCallback = null;			// told of every remote put
	private double _rbStarted;							// ring buffer creation, epoch seconds
	private double _serverStarted;						// server start, epoch seconds

	private int _port;
	private Parameters _p;
	private long _orbTimeout;
	private boolean _isAntelope, _iAmARock, _debug;
	private int _messagesFlag, _connectionsFlag;


	/**
	 * Creates the ring buffer and starts listening for clients.
	 * @param rbSize the ring buffer size in bytes (kept in memory).
	 * @param maxClients the number of clients served at once.
	 * @param port the TCP port to listen on.
	 * @param p the parameters handed to each client connection; "Debug" (false) turns on the
	 * connections' debug output, "Messages" and "Connections" (0) the console messages of commands
	 * and of opens.
	 * @param orbTimeout idle time (ms) after which a client is dropped, 0 for never.
	 * @param isAntelope see @see OrbThread.
	 * @param iAmARock see @see OrbThread.
	 * @throws IOException if the ring buffer can't be made or the port can't be bound.
	 */
	public OrbServer(int rbSize, int maxClients, int port, Parameters p, long orbTimeout, boolean isAntelope, boolean iAmARock) throws IOException
	{
		_rb = new RingBufferFile(rbSize, null);
		_rbStarted = System.currentTimeMillis() / 1000.;
		_threads = new OrbThread[maxClients];
		_port = port;
		_p = p;
		_orbTimeout = orbTimeout;
		_isAntelope = isAntelope;
		_iAmARock = iAmARock;
		_debug = p.getBoolean("Debug", false);
		_messagesFlag = p.getInt("Messages", 0);
		_connectionsFlag = p.getInt("Connections", 0);

		_serverSocket = new ServerSocket(port);
		_serverStarted = System.currentTimeMillis() / 1000.;

		new OrbListenWorker(this, "OrbListenThread" + port).start();
		_storeWorker = new OrbStoreWorker(this, "OrbStoreThread" + port);
		_storeWorker.start();
		UserMsg.info("RB Server on port " + port + ", " + rbSize + " bytes");
	}


	public RingBufferFile getRingBuffer() { return _rb; }
	public double rbStarted() { return _rbStarted; }
	public double serverStarted() { return _serverStarted; }
	public String getVersion() { return "RB Server " + OrbCommand.ORBVERSION; }
	public int getMessagesFlag() { return _messagesFlag; }
	public int getConnectionsFlag() { return _connectionsFlag; }

	public void setRemotePutsAllowed(boolean allowed) { _remotePutsAllowed = allowed; }
	public boolean getRemotePutsAllowed() { return _remotePutsAllowed; }

	/**
	 * Sets the callback told of each remote put, with an @see OrbBroadcastData; it may hand back a
	 * reply packet to store.
	 */
	public void setBroadcastCallback(Callback bc) { _broadcastCallback = bc; }
	public Callback getBroadcastCallback() { return _broadcastCallback; }


	/**
	 * Stops the server: frees the port, ends the listen and store threads and terminates each
	 * client's connection.
	 */
	public void quit()
	{
		try
		{
			_serverSocket.close();
		}
		catch (IOException e)
		{
		}
		_storeWorker.interrupt();
		OrbThread[] clients = getOrbThreadSnapshot();
		for (int i = 0; i < clients.length; i++)
			clients[i].terminate();
	}

	//------------------------------------------------------------------
	// clients

	/**
	 * Returns the number of connected clients.
	 */
	public int countActiveClients()
	{
		return getOrbThreadSnapshot().length;
	}

	/**
	 * Returns the connected clients.
	 */
	public OrbThread[] getOrbThreadSnapshot()
	{
		Vector live = new Vector();
		synchronized (_threads)
		{
			for (int i = 0; i < _threads.length; i++)
			{
				if (threadExists(i))
					live.add(_threads[i]);
			}
		}
		OrbThread[] snapshot = new OrbThread[live.size()];
		live.copyInto(snapshot);
		return snapshot;
	}

	/**
	 * Returns true if a client is connected with this thread number.
	 */
	public boolean threadExists(int threadNo)
	{
		if (threadNo < 0 || threadNo >= _threads.length)
			return false;
		OrbThread t = _threads[threadNo];
		return (t != null && !t.isTerminated());
	}

	/**
	 * Serves a new client in the first free slot, or drops it when all are taken.
	 */
	private void startClient(SimpleSocket ss)
	{
		synchronized (_threads)
		{
			for (int i = 0; i < _threads.length; i++)
			{
				if (!threadExists(i))
				{
					// The remote end is described "address:port".
					String remote = ss.toString();
					int remotePort = Misc.atoi(remote.substring(remote.lastIndexOf(':') + 1));
					_threads[i] = new OrbThread(ss, this, i, _port, _p, _orbTimeout, _isAntelope, _iAmARock, _debug);
					_threads[i].setRemoteHostAndPort(ipv4(ss.getRemoteAddressString()), remotePort);
					UserMsg.log("RB Client Connected (" + i + ") " + remote);
					return;
				}
			}
		}
		UserMsg.warning("RB Server: no free client slot for " + ss);
		ss.disconnect();
	}

	/**
	 * Returns a dotted IPv4 address as an int, 0 for other addresses.
	 */
	private static int ipv4(String address)
	{
		int ip = 0;
		try
		{
			byte[] addr = InetAddress.getByName(address).getAddress();
			if (addr.length == 4)
			{
				for (int j = 0; j < 4; j++)
					ip = (ip << 8) + (addr[j] & 0xff);
			}
		}
		catch (IOException e)
		{
		}
		return ip;
	}


	//------------------------------------------------------------------
	// packets

	/**
	 * Stores a packet in the ring buffer under the next packet id, evicting the oldest packets as
	 * needed, and wakes every reader waiting on the ring buffer.
	 * @return the packet id, -1 on a ring buffer error.
	 */
	public int storePacket(int pktSize, int srcSize, double time, byte[] src, byte[] pkt)
	{
		byte[] rec = new byte[16 + srcSize + pktSize];
		ByteUtil.stuff2ByteInt(pktSize, rec, 4);
		ByteUtil.stuff2ByteInt(srcSize, rec, 6);
		ByteUtil.stuffDouble(time, rec, 8);
		System.arraycopy(src, 0, rec, 16, srcSize);
		System.arraycopy(pkt, 0, rec, 16 + srcSize, pktSize);

		synchronized (_rb)
		{
			int id = incrPacketId(_latestId);
			ByteUtil.stuffInt(id, rec, 0);
			try
			{
				// Each non-null return is an evicted record; the write is tried again.
				byte[] evicted;
				while ((evicted = _rb.writeRecord(rec)) != null)
				{
					OrbSource s = findSource(evicted, false);
					if (s != null && !s.removePacketDetails(evicted))
						_sources.remove(s);
				}
			}
			catch (IOException e)
			{
				UserMsg.error("RB write error: " + e.getMessage());
				return -1;
			}
			findSource(rec, true).setPacketDetails(rec);
			_latestId = id;
			_rb.notifyAll();
			return id;
		}
	}

	/**
	 * Queues a packet for storing by the server's store thread; for a producer that must not wait.
	 * @param time the packet time in epoch seconds.
	 * @param src the source name.
	 * @param pkt the packet data.
	 */
	public void queuePacket(double time, String src, byte[] pkt)
	{
		synchronized (_dataVector)
		{
			_dataVector.add(new QueuedPacket(time, src.getBytes(), pkt));
			_dataVector.notify();
		}
	}

	/**
	 * Returns the number of queued packets not stored yet.
	 */
	public int getDataVectorSize() { return _dataVector.size(); }

	public int latestPacketId() { return _latestId; }

	public int incrPacketId(int id) { return startOfModulo(id + 1); }

	public int decrPacketId(int id) { return startOfModulo(id - 1); }

	/**
	 * Brings an id stepped past either end of the id range back into it.
	 */
	public int startOfModulo(int id) { return (int)((((long)id % PKTID_MODULO) + PKTID_MODULO) % PKTID_MODULO); }

	/**
	 * Returns the offset of the packet with the given id: searched from startOfs on, then from the
	 * oldest packet. A packet not in the ring buffer gives the offset the next packet will be
	 * written to.
	 * @param startOfs where to start searching.
	 * @param pktId the packet id wanted.
	 * @param idAtStart the id at startOfs as the caller knows it (the search reads the ids).
	 */
	public long getSeekByPktCode(long startOfs, int pktId, int idAtStart)
	{
		synchronized (_rb)
		{
			long ofs = findPacket(startOfs, pktId);
			if (ofs < 0)
				ofs = findPacket(_rb.getOldestDataOffset(), pktId);
			if (ofs < 0)
				ofs = _rb.getNextDataOffset();
			return ofs;
		}
	}

	/**
	 * Returns the offset of the first packet from startOfs on whose time is later than epochSec, or
	 * the offset the next packet will be written to when there is none.
	 */
	public long getSeekByTime(long startOfs, double epochSec)
	{
		synchronized (_rb)
		{
			try
			{
				byte[] head;
				for (long ofs = startOfs; ofs >= 0 && (head = _rb.sneakPeek(ofs, 16)) != null; ofs = _rb.getNextRecordOffset(ofs))
				{
					if (Double.longBitsToDouble(ByteUtil.toLong(head, 8, 8)) > epochSec)
						return ofs;
				}
			}
			catch (IOException e)
			{
				UserMsg.error("RB read error: " + e.getMessage());
			}
			return _rb.getNextDataOffset();
		}
	}

	/**
	 * Returns the offset of the packet with that id from ofs on, -1 if there is none.
	 */
	private long findPacket(long ofs, int pktId)
	{
		try
		{
			byte[] head;
			for (; ofs >= 0 && (head = _rb.sneakPeek(ofs, 4)) != null; ofs = _rb.getNextRecordOffset(ofs))
			{
				if (ByteUtil.toInt4(head, 0) == pktId)
					return ofs;
			}
		}
		catch (IOException e)
		{
			UserMsg.error("RB read error: " + e.getMessage());
		}
		return -1;
	}


	//------------------------------------------------------------------
	// sources

	/**
	 * Returns the source entry of a record, made if asked and missing; null if missing.
	 */
	private OrbSource findSource(byte[] rec, boolean make)
	{
		String name = new String(rec, 16, ByteUtil.toInt2(rec, 6));
		for (int i = 0; i < _sources.size(); i++)
		{
			OrbSource s = (OrbSource) _sources.get(i);
			if (s.name().equals(name))
				return s;
		}
		if (!make)
			return null;
		OrbSource s = new OrbSource(name);
		_sources.add(s);
		return s;
	}

	/**
	 * Sets the oldest packet id and time of the sources that lost their oldest packet, from the
	 * ring buffer.
	 */
	public void updateOldestSources()
	{
		synchronized (_rb)
		{
			int missing = 0;
			for (int i = 0; i < _sources.size(); i++)
			{
				if (getOldestPktId(i) < 0)
					missing++;
			}
			try
			{
				byte[] rec;
				for (long ofs = _rb.getOldestDataOffset(); missing > 0 && ofs >= 0 && (rec = _rb.readRecord(ofs)) != null; ofs = _rb.getNextRecordOffset(ofs))
				{
					OrbSource s = findSource(rec, false);
					if (s != null && s.getOldestPktId() < 0)
					{
						s.setPacketOldestInfo(rec);
						missing--;
					}
				}
			}
			catch (IOException e)
			{
				UserMsg.error("RB read error: " + e.getMessage());
			}
		}
	}

	public int getSourcesCount() { return _sources.size(); }

	/**
	 * Returns the source name in 64 zero-padded bytes.
	 */
	public byte[] getSourceName(int i)
	{
		byte[] name = new byte[SOURCE_NAME_SIZE];
		byte[] b = source(i).name().getBytes();
		System.arraycopy(b, 0, name, 0, Math.min(b.length, SOURCE_NAME_SIZE));
		return name;
	}

	public int getOldestPktId(int i) { return source(i).getOldestPktId(); }
	public int getNewestPktId(int i) { return source(i).getNewestPktId(); }
	public int getPacketCount(int i) { return source(i).getPacketCount(); }
	public int getByteCount(int i) { return source(i).getByteCount(); }
	public double getOldestTime(int i) { return source(i).getOldestTime(); }
	public double getNewestTime(int i) { return source(i).getNewestTime(); }

	private OrbSource source(int i) { return (OrbSource) _sources.get(i); }


	//------------------------------------------------------------------
	// workers

	/**
	 * A packet waiting in the data vector.
	 */
	private static class QueuedPacket
	{
		double _time;
		byte[] _src, _pkt;

		QueuedPacket(double time, byte[] src, byte[] pkt)
		{
			_time = time;
			_src = src;
			_pkt = pkt;
		}
	}

	/**
	 * Accepts clients.
	 */
	private static class OrbListenWorker extends Thread
	{
		private final OrbServer owner;

		public OrbListenWorker(OrbServer parent, String name)
		{
			super(name);
			owner = parent;
			setDaemon(true);
		}

		public void run()
		{
			while (true)
			{
				SimpleSocket ss = new SimpleSocket(owner._serverSocket);
				try
				{
					ss.connect();	// waits for the next client
				}
				catch (IOException e)
				{
					if (owner._serverSocket.isClosed())
						return;		// quit
					UserMsg.error("RB Server accept: " + e.getMessage());
					Misc.sleep(1000);
					continue;
				}
				owner.startClient(ss);
			}
		}
	}

	/**
	 * Stores the queued packets.
	 */
	private static class OrbStoreWorker extends Thread
	{
		private final OrbServer owner;

		public OrbStoreWorker(OrbServer parent, String name)
		{
			super(name);
			owner = parent;
			setDaemon(true);
		}

		public void run()
		{
			try
			{
				while (true)
				{
					QueuedPacket q;
					synchronized (owner._dataVector)
					{
						while (owner._dataVector.size() <= 0)
							owner._dataVector.wait();
						q = (QueuedPacket) owner._dataVector.remove(0);
					}
					owner.storePacket(q._pkt.length, q._src.length, q._time, q._src, q._pkt);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
