package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Callback;

/**
 * Contains handlers to process orb Put commands from specific orb clients.
 */
public class OrbPutCmd extends OrbCommand {
	/**
	 * Buffer to hold command parameters
	 */
	byte buf[] = getSSBytes(16);
	/**
	 * Array to hold source data
	 */
	byte src[];
	/**
	 * Array to hold packet data
	 */
	byte pkt[];
	/**
	 * Packet size
	 */
	int _pktSize = ByteUtil.toInt2(buf,4);
	/**
	 * Source size
	 */
	int _srcSize = ByteUtil.toInt2(buf,6);
	/**
	 * Time of packet
	 */
	double _pktTime = Double.longBitsToDouble(ByteUtil.toLong(buf,8,8));

	/**
	 * Construct an OrbPutCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	packet data from the client
	 */
	public OrbPutCmd (OrbThread thr) throws IOException {
		super(thr);
		src = getSSBytes(_srcSize);
		pkt = getSSBytes(_pktSize);
	}

	/**
	 * Process the put command.  This will store the data in the Ring Buffer
	 * and optionally call the broadcast callback if defined.
	 */
	public void process () {
		if(_thr.isOpen() && _thr.getRemotePutsAllowed()) {
			_thr.countPacket(buf,1);
			_server.storePacket(_pktSize, _srcSize, _pktTime, src, pkt);

			Callback bc = _thr.getServer().getBroadcastCallback();
			if(bc != null) {
				OrbBroadcastData data = new OrbBroadcastData(src,pkt);
				if(bc.invoke(null, data)) {
					if(data.getReplySrc() != null && data.getReplyPkt() != null) {
						_server.storePacket(data.getReplyPkt().length, 
							data.getReplySrc().length, _pktTime, 
							data.getReplySrc(), data.getReplyPkt());
					}
				}
			}
			cmdMessage("orbput");
		}
	}
}
