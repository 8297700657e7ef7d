package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.UserMsg;

/**
 * Contains handlers to process orb Seek commands from specific orb clients.
 */
public class OrbSeekCmd extends OrbCommand {
	/**
	 * byte array to hold parameters
	 */
	byte buf[];
	/**
	 * Packet code from parameters
	 */
	int _pktCode;
	/**
	 * Whether packet codes are ok
	 */
	boolean seekAlwaysGood = true;

	/**
	 * Construct an OrbSeekCmd object.
	 * @param thr the orb thread object used to communicate with the client
	 *  being processed by this thread
	 * @exception IOException thrown if an IO error occurs while getting the
	 *	packet code from the client
	 */
	public OrbSeekCmd (OrbThread thr) throws IOException {
		super(thr);
		buf = getSSBytes(4);
	}

	/**
	 * Process the commands.  This will setup a data stream for the client
	 * and return a status of what worked or failed in starting the stream.
	 */
	public void process () {
		int d1, d2;

		if(_thr.isOpen()) {
			_pktCode = ByteUtil.toInt4(buf, 0);
			_pktCode = _thr.decodePacketCode(_pktCode);

			if(ByteUtil.toInt4(buf, 0) == -15) {
				_thr.setPacketCode(_pktCode);
				if(_thr._debug) {
					UserMsg.debug(_thr.getName()+" SEEK1: "+ByteUtil.toInt4(buf, 0)+
					": "+7+","+0+","+_pktCode);
				}

				_thr.ssSend("orbm");
				_thr.ssSend(7);
				_thr.ssSend(0);
				_thr.ssSend(_pktCode);

				cmdMessage("orbseek");
				return;
			}

			d1 = _thr.decodePacketCode(-14);
			d2 = _thr.decodePacketCode(-13);
			if(d1 > d2) {
				if(_pktCode < d2 || _pktCode > d1) {
					if(_thr._debug) {
						UserMsg.debug(_thr.getName()+" SEEK3: "+
							ByteUtil.toInt4(buf, 0)+
							": "+7+","+0+","+_pktCode);
					}
					if(seekAlwaysGood) {
						_thr.ssSend("orbm");
						_thr.ssSend(7);
						_thr.ssSend(0);
						_thr.ssSend(_pktCode);
					}
					_thr.errorMsg(7, "ID Not Found");
					return;
				}
			} else if(_pktCode > d1 && _pktCode < d2) {
			// not in in-range of packets
				if(_thr._debug) {
					UserMsg.debug(_thr.getName()+" SEEK4: "+ByteUtil.toInt4(buf, 0)+
					": "+7+","+0+","+_pktCode);
				}
				if(seekAlwaysGood) {
					_thr.ssSend("orbm");
					_thr.ssSend(7);
					_thr.ssSend(0);
					_thr.ssSend(_pktCode);
				}
				_thr.errorMsg(7, "ID Not Found");
				return;
			}
 
			if(ByteUtil.toInt4(buf, 0) == -14) {
				_thr.setEndSeek(true);
			} else {
				_thr.setEndSeek(false);
			}
			_thr.setPacketCode(_pktCode);

			if(_thr._debug) {
				UserMsg.debug(_thr.getName()+" SEEK2: "+ByteUtil.toInt4(buf, 0)+
				": "+7+","+0+","+_pktCode);
			}
			_thr.ssSend("orbm");
			_thr.ssSend(7);
			_thr.ssSend(0);
			_thr.ssSend(_pktCode);
			cmdMessage("orbseek");
		} else {
			if(_thr._debug) {
				UserMsg.debug(_thr.getName()+" SEEK5: "+7+","+
				0+","+ByteUtil.toInt4(buf, 0));
			}
			if(seekAlwaysGood) {
				_thr.ssSend("orbm");
				_thr.ssSend(7);
				_thr.ssSend(0);
				_thr.ssSend(ByteUtil.toInt4(buf, 0));
			}
			_thr.errorMsg(7, "Not open");
		}
	}
}
