package kmi.q330;

import java.io.IOException;

import kmi.tools.BitField;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Tracks which data packet sequence numbers have arrived inside a sliding window and sends
 * acknowledgements built from a bitmap. Sequence numbers wrap at 16 bits.
 */
public class DataAckMgr
{
/**
 * Four ints give 128 bits. Bit k stands for sequence windowBottom-1+k.
 */
private BitField	_ackBitmap = new BitField((new int[4]));
private Q330Pkt_DT_DACK _lastAckPkt = null;

private SyncQ330PktWriter _pktWriter = null;
private Q330Digitizer _digitizer = null;

private volatile boolean	_ackingEnabled = true;
private boolean _debug	       = false;
private boolean _oowFutureArrival = false;
private boolean _oowPastArrival   = false;

private int	_halfWindowSize = 0;
private int	_lastPktSeqNo = 0;
private int	_nAckResends = 0;
private int	_nAcks = 0;
private int _newPktCount = 0;
private int	_nNewArrivals = 0;
private int _nOOWFutureArrivals = 0;
private int _nOOWPastArrivals = 0;
private int	_nPktsSinceLastAck = 0;
private int	_nRepeatArrivals = 0;
private int	_windowBottom = 0;
private int	_windowSize = 0;

private long	_lastAckRTC = 0;

/**
 * @param writer is the packet writer used to send acknowledgements
 * @param digitizer is the Q330Digitizer queried for the current window bottom after each ack
 */
public DataAckMgr (int windowSize, SyncQ330PktWriter writer, Q330Digitizer digitizer)
{
	_windowSize     = windowSize;
	_pktWriter      = writer;
	_digitizer      = digitizer;
	// An ack goes out once half a window of packets has arrived since the last ack.
	_halfWindowSize = _windowSize / 2;
}

public synchronized void setWindowBottom(int windowBottom)
{
	if (_debug)
	{
		// If we go outside the real window, log it.
		if (windowBottom < _windowBottom || windowBottom > 65535
			|| windowBottom > _windowBottom + _windowSize)
			UserMsg.log("setWindowBottom: from "
				+_windowBottom+" to "+windowBottom);
	}
	// Negative values are ignored and the old bottom is kept.
	if (windowBottom >= 0)
		_windowBottom = windowBottom;
}
synchronized public boolean manage (int seqNo)
throws IOException
{
	// Receipt is recorded before deciding whether to ack, so this packet's bit is already in any
	// ack sent now.
	boolean ret = markReceipt(seqNo);
	ackAsNeeded();
	return ret;
}
public void stopAcking ()
{
	// Once acking is stopped, sends and resends do nothing, and nothing here turns acking back on.
	_ackingEnabled = false;
}
public boolean isAckingEnabled ()
{
	return _ackingEnabled;
}
private boolean markReceipt(int pktSeqNo)
{
	boolean isNewArrival = false;
	int oowNum;

	_nPktsSinceLastAck++;
	_lastPktSeqNo = pktSeqNo;
	// This is the offset from windowBottom-1, masked to 16 bits so that numbers wrapping past
	// 65535 still land in the window. For example, bottom 65530 with seq 3 gives 10.
	oowNum = (pktSeqNo - _windowBottom + 1) & 0xFFFF;
	// In window.
	if (oowNum > 0 && oowNum <= _windowSize)
	{
		if (! _ackBitmap.isSet (oowNum) )
		{
			_nNewArrivals++;
			_ackBitmap.setBit (oowNum);
			isNewArrival = true;
		}
		else
			_nRepeatArrivals++;
	}
	else if (pktSeqNo < _windowBottom)
	{
		// A gap of more than 255 below the bottom is taken as sequence wraparound. The packet is
		// counted as new, but no bit is set for it.
		if (_windowBottom-pktSeqNo > 255)
		{	// Interpret as a really big climb in pktseq numbers
			_nNewArrivals++;
			isNewArrival = true;
		}
		else
		{	// Immediate back into the past, unexpected, 
			// fast re-ack.
			_oowPastArrival = true;
			// ignore it
			_nOOWPastArrivals++;
		}
	}
	// Beyond the window: force an ack.
	else if (pktSeqNo >= _windowBottom + _windowSize)
	{
		_oowFutureArrival = true;
		// ignore it
		_nOOWFutureArrivals++;
	}
	if (_debug)
	{
		UserMsg.debug("DataAckMgr.markReceipt: new="+isNewArrival
		    +", pktSeqNo="+pktSeqNo+", windowBottom="+_windowBottom);
	}
	return isNewArrival;
}
private long getLastAckRTC()
{
	return _lastAckRTC;
}
private void setLastAckRTC(long newRTC)
{
	_lastAckRTC = newRTC;
}
private void ackAsNeeded()
	throws IOException
{
	// The last-ack time starts at 0, so the first call sees a huge elapsed time and sends an ack.
	long timeSinceLastAck = System.currentTimeMillis() - getLastAckRTC();

	// Quick ack if we need to let the digi know last ack was lost.
	if (_oowPastArrival)
	{
		_oowPastArrival = false;
		if (timeSinceLastAck > 200L) // ms before an ack may be resent
			resendPkt_DT_DACK();
	}
	if (  _oowFutureArrival
		||
		(timeSinceLastAck > 5000L) // longest delay between acks, ms
		||
		(_nPktsSinceLastAck >= _halfWindowSize) )
	{	// reset for the next waiting loops, both types of ack sent
		// as the activity dictates.
		_oowFutureArrival = false;
		sendPkt_DT_DACK();
	}
}
private void sendPkt_DT_DACK()
	throws IOException
{
	int oldWindowBottom;
	if (_ackingEnabled)
	{
		// Bit 0 stands for windowBottom-1, the base sequence number sent in the ack.
		_ackBitmap.setBit(0);
		oldWindowBottom = _windowBottom;
		_lastAckPkt = new Q330Pkt_DT_DACK(0, _ackBitmap.getIntArray(),
			_windowBottom-1);
		_pktWriter.write (_lastAckPkt);

		// Give the data manager time to process the acknowledged packets.
		 Misc.sleep ( 20L );

		// The digitizer reports its new bottom after the ack. Shifting the bitmap by the 16-bit
		// distance keeps bit k tied to the new base. For example, bottom 10 moving to 74 shifts by
		// 64.
		setWindowBottom (_digitizer.getCurrentWindowBottom());
		if (_windowBottom != oldWindowBottom)
			_ackBitmap.rightShift(
				0xFFFF & (_windowBottom-oldWindowBottom));

		setLastAckRTC(System.currentTimeMillis());
		_nAcks++;
		_nPktsSinceLastAck = 0;
		if (_debug)
		{
		UserMsg.debug("DataAckMgr.sendPkt_DT_DACK: oldWB="+oldWindowBottom
			+", newWB="+_windowBottom);
		}
	}
}

private void resendPkt_DT_DACK()
	throws IOException
{
	// This resends the stored packet, so it repeats the bitmap as it was at that ack. It also
	// restarts the ack timer.
	if (_ackingEnabled && _lastAckPkt != null)
	{
		setLastAckRTC(System.currentTimeMillis());
		_nAckResends++;
		_pktWriter.write (_lastAckPkt);
		if (_debug)
		{
			UserMsg.debug("DataAckMgr.resendPkt_DT_DACK");
		}
	}
}
public synchronized Parameters getIOStats()
{
	Parameters list = new Parameters();

	list.setValue ("AckBitmap",_ackBitmap.toString());
	list.setValue ("LastAckMS", ""+(System.currentTimeMillis()-getLastAckRTC()));
	list.setValue ("LastPktSeqNo", ""+_lastPktSeqNo);
	list.setValue ("NAckResends", ""+_nAckResends);
	list.setValue ("NAcks", ""+_nAcks);
	list.setValue ("NewArrivals", ""+_nNewArrivals);
	list.setValue ("NPktsSinceAck", ""+_nPktsSinceLastAck);
	list.setValue ("NOOWFutureArrivals", ""+_nOOWFutureArrivals);
	list.setValue ("NOOWPastArrivals", ""+_nOOWPastArrivals);
	list.setValue ("RepeatArrivals", ""+_nRepeatArrivals);
	list.setValue ("WindowBottom", ""+_windowBottom);
	list.setValue ("WindowSize", ""+_windowSize);

	// Each stats request toggles debug output.
	_debug = ! ( _debug );
	return list;
}
}
