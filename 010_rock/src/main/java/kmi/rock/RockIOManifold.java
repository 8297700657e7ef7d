/*
 * Runs a background thread that polls a shared data file, sorts what it reads into one circular
 * buffer per BF board, and turns complete packets into a receive queue. The same thread drains a
 * transmit queue back to that file. Callers queue outgoing packets with sendDSPPkt, which wakes
 * the thread through pollASAP, and take incoming packets with getNextDSPPkt, optionally after
 * waitForData. sendDSPPktWaitForAck and notifyAckRx share three bitmaps under _ackNotifySync: the
 * first records which boards must answer and waits, and the second, when called with an ack
 * packet, marks replies and wakes the waiter. The constructor sets everything up and starts the
 * thread, and cleanup stops it.
 */
package kmi.rock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.CircularBuffer;
import kmi.tools.CircularBufferInputStream;
import kmi.tools.UserMsg;

//======================================================================================================================
public class RockIOManifold
//======================================================================================================================
{
	//------------------------------------------------------------------------------------------------------------------
	private static class IOWorker extends Thread
	//------------------------------------------------------------------------------------------------------------------
	{
		/**
		 * Set by quit() from another thread; it is checked before and after each read so the loop
		 * exits without handling a late read.
		 */
		private boolean 		_quit;
		private RockIOManifold	manifold;

		private IOWorker(RockIOManifold manifold)
		{
			this.manifold = manifold;
			_quit = false;
		}

		public void run()
		{
			int bfBoard;
			int bytesRead;
			CircularBuffer bfBuf;
			CircularBufferInputStream bfBufIs;
			RockDSPPacket txDSPPkt;
			RockDSPPacket rxDSPPkt;
			boolean readAgain;
			boolean pktRx;

			// _pollDelay grows by POLL_INC on each pass, up to MAX_POLL_DELAY. After pollASAP
			// zeroes it, the following idle passes wait 50, 100, … 500 ms.
			setPriority(Thread.MAX_PRIORITY);
			bfBoard = -1;
			readAgain = false;
			pktRx = false;
			while (true)
			{
				if (manifold._pollDelay < manifold.MAX_POLL_DELAY)
					manifold._pollDelay += manifold.POLL_INC;
				// A pass that received board data skips the wait, so a board with more pending
				// data is read again at once.
				if (!readAgain)
				{
					synchronized(manifold._delaySync)
					{
						try
						{
							if (manifold._pollDelay > 0)
								manifold._delaySync.wait(manifold._pollDelay);
						}
						catch(InterruptedException exc)
						{
						}
					}
				}
				readAgain = false;
				bfBuf = null;
				try
				{
					if (_quit)
						break;
					// Every read and every write goes to offset 0 of the data file, never to a
					// running position.
					manifold._nsspDataIO.seek(0L);
					bytesRead = manifold._nsspDataIO.read(manifold._nsspDataBuf);
					if (_quit)
						break;
					// Two header bytes come first, so only reads carrying at least one payload
					// byte are handled.
					if (bytesRead > 2)
					{
						//
						// First byte from TDSP is "address" of source BF (0, 1, 2, ...); ignore second byte.
						//
						bfBoard = manifold._nsspDataBuf[0];
						if ((bfBoard < 0) || (bfBoard >= manifold._nBFBoards))
							UserMsg.error("RockIOManifold: Invalid BF board number " + bfBoard);
						else
						{
							bfBuf = manifold._circBuf[bfBoard];
							bfBufIs = manifold._circBufInStream[bfBoard];
							readAgain = true;
							// write returns how many bytes fitted; any shortfall means the board's
							// buffer was full and the rest of this read is lost.
							bytesRead -= 2;
							if (bfBuf.write(manifold._nsspDataBuf, 2, bytesRead) < bytesRead)
								UserMsg.error("RockIOManifold: Circular buffer overflow for BF" + bfBoard);
							// Extracts every complete packet now buffered for this board, not just
							// one.
							while (manifold.isPktAvailable(bfBuf))
							{
								rxDSPPkt = new RockDSPPacket();
								rxDSPPkt.fill(bfBufIs);
								if (manifold._discardData)
								{
									// Type code 2 packets are dropped while discarding data
									if (rxDSPPkt.getTypeCode() != 2)
									{
										pktRx = true;
										manifold._dspPktRxQueue.addElement(rxDSPPkt);
									}
								}
								else
								{
									pktRx = true;
									manifold._dspPktRxQueue.addElement(rxDSPPkt);
								}
							}
						}
					}
					// Outgoing packets are flushed after each read, in queue order, each written
					// at offset 0.
					while ((txDSPPkt = getNextTXPkt()) != null)
					{
						manifold._nsspDataIO.seek(0L);
						txDSPPkt.write(manifold._nsspDataIO);
					}
					// At most one notify per pass, and it wakes a single waitForData caller.
					if (pktRx)
					{
						pktRx = false;
						synchronized(manifold._dataAvailableSync)
						{
							manifold._dataAvailableSync.notify();
						}
					}
				}
				catch(OutOfMemoryError ex)
				{
					System.err.println("RockIOManifold: JVM OUT OF MEMORY!");
					// Exit status 9 marks running out of memory.
					System.exit(9);
				}
				catch(RockDSPPacketException ex)
				{
					if (!_quit)
						UserMsg.error(ex);
				}
				catch(IOException ex)
				{
					if (!_quit)
					{
						// Raised here and cleared by the first isBFError call; I/O errors that
						// happen during shutdown are not reported.
						manifold._bfError = true;
						UserMsg.error(ex);
					}
				}
			}
		}

		/**
		 * Zeroes the delay and ends any wait in progress, so the next pass starts immediately.
		 */
		public void pollASAP()
		{
			synchronized(manifold._delaySync)
			{
				manifold._pollDelay = 0;
				manifold._delaySync.notifyAll();
			}
		}

		/**
		 * Takes the oldest packet (FIFO), or returns null when the queue is empty.
		 */
		private RockDSPPacket getNextTXPkt()
		{
			RockDSPPacket pkt = null;

			synchronized(manifold._dspPktTxQueue)
			{
				if (manifold._dspPktTxQueue.size() > 0)
				{
					pkt = (RockDSPPacket) manifold._dspPktTxQueue.elementAt(0);
					manifold._dspPktTxQueue.removeElementAt(0);
				}
			}

			return pkt;
		}

		/**
		 * The flag must be set before waking the thread, or it could start another full-delay wait
		 * before seeing it.
		 */
		public void quit()
		{
			_quit = true;
			pollASAP();
		}
	}

	/**
	 * 0x6000 is 24576 bytes; isPktAvailable treats 0x3000, half of this, as the point to read
	 * regardless of the length field.
	 */
	private static int CircBufSize = 0x6000;		// Circular buffer size in bytes
	private static int MaxBFBoards = 16;
	private static int POLL_INC = 50;
	private static int MAX_POLL_DELAY = 500;

	/**
	 * One poll reads at most 8192 bytes, including the two header bytes.
	 */
	private byte[] _nsspDataBuf = new byte[8192];
	private byte[] _pktLenPeekBuf = new byte[2];

	private CircularBuffer[] _circBuf = null;					// one circ buf for each BF board
	private CircularBufferInputStream[] _circBufInStream = null;
	/**
	 * Bit n stands for board n. With at most 16 boards, every bit fits in an int.
	 */
	private int	_ackPendingBitmap = 0;
	private int	_ackReplyBitmap = 0;
	private int	_ackSuccessBitmap = 0;
	private int	_nBFBoards = 0;
	private int _pollDelay = MAX_POLL_DELAY;

	private boolean _bfError = false;
	private boolean _debug = false;
	private boolean _discardData = false;
	private IOWorker _ioWorker = new IOWorker(this);
	private Object _ackNotifySync = new Object();
	private Object _dataAvailableSync = new Object();
	private Object _delaySync = new Object();

	private RandomAccessFile _nsspCtlIO = null;
	private RandomAccessFile _nsspDataIO = null;
	private String _cmdPending = "";

	private String _nsspCtlFile = null;
	private String _nsspDataFile = null;

	private String	_ackInfo = null;

	private Vector _dspPktRxQueue = new Vector(128);		// packets coming from TDSPs
	private Vector _dspPktTxQueue = new Vector(32);		// packets going to   TDSPs

	/**
	 * nBFBoards must be 1 to 16. The control file receives "B" followed by the count, for example
	 * "B4" for four boards. If opening either file fails, the files are closed and the exception
	 * is rethrown, and the worker is never started.
	 */
	public RockIOManifold(int nBFBoards, String nsspDataFile, String nsspCtlFile) throws IOException
	{
		UserMsg.log("RockIOManifold v1.1.0");
		
		if ((nBFBoards < 1) || (nBFBoards > MaxBFBoards))
			throw new RuntimeException("Invalid nBFBoards: " + nBFBoards);

		CircularBuffer bfBuf;

		_nBFBoards = nBFBoards;
		_nsspDataFile = nsspDataFile;
		_nsspCtlFile = nsspCtlFile;
		_circBuf = new CircularBuffer[nBFBoards];
		_circBufInStream = new CircularBufferInputStream[nBFBoards];
		for (int b = 0; b < nBFBoards; b++)
		{
			bfBuf = new CircularBuffer(CircBufSize);
			_circBuf[b] = bfBuf;
			_circBufInStream[b] = new CircularBufferInputStream(bfBuf);
		}
		try
		{
			_nsspCtlIO = new RandomAccessFile(_nsspCtlFile, "rw");
			_nsspCtlIO.writeBytes("B" + _nBFBoards);
			_nsspCtlIO.close();
			_nsspCtlIO = null;
			_nsspDataIO = new RandomAccessFile(_nsspDataFile, "rw");
		}
		catch(IOException ex)
		{
			cleanup();
			throw ex;
		}
		_ioWorker.start();
	}

	public void cleanup()
	{
		_ioWorker.quit();
		if (_nsspCtlIO != null)
		{
			try
			{
				_nsspCtlIO.close();
			}
			catch(IOException ex)
			{
			}
		}
		if (_nsspDataIO != null)
		{
			try
			{
				_nsspDataIO.close();
			}
			catch(IOException ex)
			{
			}
		}
	}

	/**
	 * Waits only when the receive queue is empty. It returns true unless interrupted, so a true
	 * result after a timeout does not mean data arrived. As with Object.wait, a timeout of 0 waits
	 * without limit.
	 */
	public boolean waitForData(int timeout)
	{
		boolean success = true;

		if (_dspPktRxQueue.size() < 1)
		{
			synchronized(_dataAvailableSync)
			{
				try
				{
					_dataAvailableSync.wait(timeout);
				}
				catch(InterruptedException ex)
				{
					success = false;
				}
			}
		}
		return success;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	private boolean isPktAvailable(CircularBuffer bfBuf)
	//-----------------------------------------------------------------------------------------------------------------------------
	{
		// Reads the length from the first two buffered bytes without consuming them. For example,
		// 10 bytes buffered with a length field of 12 gives false, so fill() is never called on a
		// partial packet. Fewer than five buffered bytes always gives false.
		boolean isavail = false;
		int pktSize;

		int bavail = bfBuf.bytesUsed();

		// Buffer at least half full: always report a packet
		if (bavail >= 0x3000)
			isavail = true;
		else if (bavail > 4)
		{
			//
			// Peek at the packet length without consuming it from the circular buffer.
			//
			bfBuf.peek(_pktLenPeekBuf, 0, 2);
			pktSize = ByteUtil.toInt2Swapped(_pktLenPeekBuf, 0);
			isavail = (bavail >= pktSize);
		}
		return isavail;
	}

	public int getRxQueueSize()
	{
		return _dspPktRxQueue.size();
	}

	public void clearRxQueue()
	{
		synchronized (_dspPktRxQueue)
		{
			_dspPktRxQueue.removeAllElements();
		}
	}

	public void clearTxQueue()
	{
		synchronized (_dspPktTxQueue)
		{
			_dspPktTxQueue.removeAllElements();
		}
	}

	public int getTxQueueSize()
	{
		int size;

		synchronized (_dspPktTxQueue)
		{
			size = _dspPktTxQueue.size();
		}
		return size;
	}

	/**
	 * Returns the oldest received packet, or null if none is queued; it never blocks.
	 */
	public RockDSPPacket getNextDSPPkt()
	{
		RockDSPPacket pkt = null;

		synchronized (_dspPktRxQueue)
		{
			if (_dspPktRxQueue.size() > 0)
			{
				pkt = (RockDSPPacket) _dspPktRxQueue.elementAt(0);
				_dspPktRxQueue.removeElementAt(0);
			}
		}

		return pkt;
	}

	public void setDiscardData(boolean discard)
	{
		_discardData = discard;
	}

	public void setDebug(boolean debug)
	{
		_debug = debug;
	}

	/**
	 * A negative toBoard broadcasts. The given packet goes to board 0 and a duplicate goes to each
	 * other board, so three boards get three queued packets. The packet object is changed in place
	 * by setBFBoard.
	 */
	public void sendDSPPkt(RockDSPPacket pkt, int toBoard)
	{
		if (toBoard >= _nBFBoards)
			throw new RuntimeException("Invalid toBoard: " + toBoard);

		RockDSPPacket copy;

		synchronized(_dspPktTxQueue)
		{
			if (toBoard < 0)
			{
				pkt.setBFBoard(0);
				_dspPktTxQueue.addElement(pkt);
				for (int i = 1; i < _nBFBoards; i++)
				{
					copy = pkt.duplicate();
					copy.setBFBoard(i);
					_dspPktTxQueue.addElement(copy);
				}
			}
			else
			{
				pkt.setBFBoard(toBoard);
				_dspPktTxQueue.addElement(pkt);
			}
		}
		_ioWorker.pollASAP();
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	public boolean sendDSPPktWaitForAck(RockDSPPacket pkt, int toBoard, int timeout)
	//-----------------------------------------------------------------------------------------------------------------------------
	{
		// Only one wait can be pending; a second overlapping call throws. _cmdPending is the
		// command text before the first comma, and ack commands are matched against it by prefix.
		// For a broadcast to three boards, the pending bitmap is 0b111. The wait releases
		// _ackNotifySync so notifyAckRx can run. The result is true only if every pending board
		// replied and every reply was a success. A status-2 reply, or a timeout with some boards
		// silent, gives false.
		boolean success = false;
		StringTokenizer toker;

		synchronized (_ackNotifySync)
		{
			if (_ackPendingBitmap != 0)
				throw new Error("Error: sendDSPPktWaitForAck");
			_ackReplyBitmap = 0;
			_ackSuccessBitmap = 0;
			String cmdText = pkt.getCmd();
			toker = new StringTokenizer(cmdText, ",");
			_cmdPending = toker.nextToken();
			//
			// Store bitmapped int representing which boards we're waiting on a response from. Bit positions (from LSB) match
			// BF board numbers. For instance, 0x00000002 means we're waiting on BF #1.
			//
			if (toBoard < 0)
			{
				for (int i = 0; i < _nBFBoards; i++)
					_ackPendingBitmap |= (1 << i);
			}
			else
				_ackPendingBitmap = (1 << toBoard);
			sendDSPPkt(pkt, toBoard);
			try
			{
				_ackNotifySync.wait(timeout);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
			if ((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap)
			{
				if ((_ackPendingBitmap & _ackSuccessBitmap) == _ackPendingBitmap)
					success = true;
			}
			_ackPendingBitmap = 0;
		}

		return success;
	}

	/**
	 * Expects a payload of "cmd,status[,text]" and returns an error text, or null when there is
	 * nothing to report. Status 2 counts as a reply without success, whatever the command. Status
	 * 3 or 4 counts as success only while a wait is pending and the ack command starts with the
	 * pending one. Extra text is an error for status 3 and is stored as ack info for status 4.
	 */
	public String notifyAckRx(RockDSPPacket pkt)
	{
		String errMsg = null;
		int ackStatus = 0;
		Object data = null;

		synchronized(_ackNotifySync)
		{
			RockDPktType_Ack ackPkt = new RockDPktType_Ack(pkt);
			String payload = ackPkt.getMessage();

			StringTokenizer toker = new StringTokenizer(payload, ",");
			int nTokens = toker.countTokens();
			if (nTokens < 2)
				return "Malformed ack packet.";

			String ackCmd = toker.nextToken();
			try
			{
				ackStatus = Integer.parseInt(toker.nextToken(), 10);
			}
			catch(NumberFormatException ex)
			{
				return "Non-numeric ackStatus field in ack packet.";
			}
			int fromBoard = pkt.getBFBoard();

			switch(ackStatus)
			{
				case 0:		// invalid command
					errMsg = "BF" + fromBoard + ": Invalid cmd, " + ackPkt.getMessage();
					break;
				case 1:
					if (nTokens > 2)
						errMsg = "BF" + fromBoard + ": " + ackPkt.getMessage();
					break;
				case 2:		// failed completion
					_ackReplyBitmap |= (1 << fromBoard);
					// When nothing is pending the bitmap is 0, this test holds, and notifyAll
					// wakes no waiter.
					if ((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap)
						_ackNotifySync.notifyAll();
					errMsg = "BF" + fromBoard + "; Failed completion, " + ackPkt.getMessage();
					break;
				case 3:
				case 4:		// successful completion of the pending command
					if (_ackPendingBitmap != 0)
					{
						if (ackCmd.startsWith(_cmdPending))
						{
							_ackReplyBitmap |= (1 << fromBoard);
							_ackSuccessBitmap |= (1 << fromBoard);
							if ((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap)
							{
								_ackNotifySync.notifyAll();
							}
						}
					}
					if (nTokens > 2)
					{
						if (ackStatus == 3)
							errMsg = "BF" + fromBoard + ": " + ackPkt.getMessage();
						else
							_ackInfo = ackPkt.getMessage();
					}
					break;
				default:
					errMsg = "Out of range ackStatus field in ack packet, " + ackStatus;
			}
		}

		return errMsg;
	}

	public String ackInfo()
	{
		return _ackInfo;
	}

	public void clearAckInfo()
	{
		_ackInfo = null;
	}

	/**
	 * Reports a read or write error once and then clears the flag, so a later call returns false
	 * until a new error occurs.
	 */
	public boolean isBFError()
	{
		if (_bfError)
		{
			_bfError = false;
			return true;
		}
		else
			return false;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	public String toString()
	//-----------------------------------------------------------------------------------------------------------------------------
	{
		// Emits only fixed start and end markers, with no state.
		StringBuffer sbuf = new StringBuffer(256);

		sbuf.append("#RockIOManifold");
		sbuf.append("|#/RockIOManifold");

		return sbuf.toString();
	}
}
