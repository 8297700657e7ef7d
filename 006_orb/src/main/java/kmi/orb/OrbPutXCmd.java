package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Callback;

/**
 * Class to handle processing of orb PutPacketX messages.
 */

public class OrbPutXCmd extends OrbCommand {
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
	 * Size of packet data
	 */
	int _pktSize = ByteUtil.toInt2(buf,4);
	/**
	 * Size of source data
	 */
	int _srcSize = ByteUtil.toInt2(buf,6);
	/**
	 * Time of packet
	 */
	double _pktTime = Double.longBitsToDouble(ByteUtil.toLong(buf,8,8));

	/**
	 * Construct an OrbPutXCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	packet data from the client
	 */
	public OrbPutXCmd (OrbThread thr) throws IOException {
		super(thr);
		src = getSSBytes(_srcSize);
		pkt = getSSBytes(_pktSize);
	}

	/**
	 * Process the put command.  This will store the data into the ring buffer
	 * and optionally call the broadcast callback if defined.  It will return
	 * to the client an orbm message with the packet id for the data
	 * processed.
	 */
	public void process () {
		boolean wasPut = false;
		int pktId =0;

		if(_thr.isOpen()) {
			if(_thr.getRemotePutsAllowed()) {
				_thr.countPacket(buf,1);
				pktId = _server.storePacket(_pktSize, _srcSize, _pktTime, src, pkt);
				wasPut = true;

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
				cmdMessage("orbputx");
			} else {
				// read-only client!
				_thr.errorMsg(30, "Read only");
			}
			byte obuf[] = new byte[16];
			obuf[0] = 'o'; obuf[1] = 'r'; obuf[2] = 'b'; obuf[3] = 'm';
			ByteUtil.stuffInt(30, obuf, 4);
			if(wasPut) {
				ByteUtil.stuffInt(0, obuf, 8);
				ByteUtil.stuffInt(pktId, obuf, 12);
			} else {
				ByteUtil.stuffInt(-1, obuf, 8);
			}
			_thr.ssSend(obuf);
		} else {
			_thr.errorMsg(30, "Not open");
		}
	}
}
