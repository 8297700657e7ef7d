package kmi.q330;

/**
 * The state a Q330 data session shares with its packet classes: the newest start time seen in a
 * data packet (Q330Pkt_DT_DATA) and the bottom of the data-ack window (DataAckMgr).
 */
public class Q330Digitizer
{
/** ms of the newest start-time blockette seen; 0 until one arrives. */
public long lastKnownStartTime = 0;
/** Data record sequence number of the packet that carried lastKnownStartTime. */
public long drsnForLKStartTime = 0;

private int _windowBottom = 0;

/** Sequence number of the oldest data packet not yet handed on, as acks report it. */
public synchronized int getCurrentWindowBottom()
{
	return _windowBottom;
}

/** Called as data packets are handed on in order: seqNo becomes the new bottom (16-bit wrap). */
public synchronized void setCurrentWindowBottom(int seqNo)
{
	_windowBottom = seqNo & 0xFFFF;
}
}
