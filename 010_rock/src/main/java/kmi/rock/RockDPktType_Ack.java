/*
 * Wraps a packet and reads its payload from offset 4 as text. The text stops at the first zero
 * byte or at the packet's data length, whichever comes first, and it is cached for later calls and
 * for toString.
 */
package kmi.rock;

public class RockDPktType_Ack {

	public static final int MsgIndex		= 4;

	private RockDSPPacket _dspPkt			= null;
	private byte []       _pktBuf			= null;
	private String        _msg				= null;

	public RockDPktType_Ack(RockDSPPacket pkt) {
		_dspPkt = pkt;
		_pktBuf = _dspPkt.getBuf();
	}

	public String getMessage() {
		if (_msg == null) {
			int msgLen = _dspPkt.getDataLen();
			for (int i = 0; i < msgLen; i++)
				if (_pktBuf[MsgIndex+i] == 0) {
					msgLen = i;
					break;
				}
			// Example: with a data length of 10 and a zero at payload byte 5, the message is 5
			// characters, decoded with the platform default charset.
			_msg = new String(_pktBuf, MsgIndex, msgLen);
		}
		return _msg;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append("#RockDPktType_Ack|Msg=");
		sb.append(getMessage());
		sb.append("|#/RockDPktType_Ack");
		return sb.toString();
	}

}
