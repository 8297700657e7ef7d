/*
 * Decodes an orbget reply into a packet: a 16-byte header, then the source name, then the data
 * bytes. toString chooses a display format from the data and the source name.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.SimpleSocket;

public class OrbGetMsg extends OrbMessage {
	int		_packetId;		// The orb id of the packet
	int		_pktSize;		// The size of the data buffer
	int		_srcSize;		// The size of the source name buffer
	double 	_pktTime;		// The packet timestamp
	
	byte	_data[];		// The data buffer (byte array)
	byte	_source[];		// The source (data source) name (byte array)
	
	public OrbGetMsg(SimpleSocket ss, int rbMessageType) throws IOException {
		super(ss, rbMessageType);

		// Read the header
		byte buf[] = getSSBytes(16);

		_packetId = ByteUtil.toInt4(buf, 0);
		_pktSize  = ByteUtil.toInt2(buf, 4);
		_srcSize  = ByteUtil.toInt2(buf, 6);
		_pktTime = Double.longBitsToDouble(ByteUtil.toLong(buf, 8, 8));

		// Read the source and data buffers
		_source = getSSBytes(_srcSize);
		// Sources containing "/pf/st" after their first character carry two extra bytes before the
		// data. These are read and dropped, so a size of 50 yields 48 data bytes.
		if(new String(_source).indexOf("/pf/st") > 0) {
			getSSBytes(2);
			_pktSize -= 2;
		}
		_data = getSSBytes(_pktSize);
	}
	
	/**
	 * Method packetID.
	 */
	public int packetID()
	{
		return _packetId;
	}

	/**
	 * Method packetTime.
	 */
	public double packetTime()
	{
		return _pktTime;
	}

	/**
	 * Method packetSource.
	 */
	public String packetSource()
	{
		return new String(_source);
	}

	/**
	 * Method packetData.
	 */
	public byte[] packetData()
	{
		return _data;
	}

	public String toString() {
		// Determine if data is printable or not
		boolean printable = true;
		// Data counts as printable when every byte is in ' '..'~'; only the final byte may also be
		// 0. Empty data counts as printable.
		for(int i = 0; i < _data.length; ++i) {
			if(!((_data[i] >= (byte)' ' && _data[i] <= (byte)'~') || 
					(i == _data.length - 1 && _data[i]==0)))
			{
				printable = false;
				break;
			}
		}
		// The timestamp is in seconds, so it is multiplied by 1000 for milliseconds; 1.5 becomes
		// 1500.
		if(printable)
			return
				"Pkt: " + _packetId +
				" ("+ new String(_source)+") - " + stringTime((long)(_pktTime*1000.)) + " - " +
				new String(_data) + "\n" +
				"  [size " + _data.length +
				"]";
		else if(new String(_source).indexOf("/genc") > 0 || new String(_source).indexOf("/GENC") > 0) {
			GencPacket packet = new GencPacket(_data);
			return 	"Pkt: " + _packetId +
					" ("+ new String(_source)+") - " + 
					stringTime((long)(_pktTime*1000.)) +
					" : (" + (System.currentTimeMillis() - (long)(_pktTime*1000.)) + ")" +
					"\n" +
					"  Genc: " + packet.getSamples().length + " samples at " +
					packet.getSampleRate() + "sps - " + "Calib: " + packet.getCalib() +
					", Calper: " + packet.getCalper() + ", SegType: " + packet.getSegType() +
					"\n" +
					"  (1st: "+ packet.getSamples()[0]+
					") [size "+
					_data.length + "]";
		}
		else if(new String(_source).indexOf("/gen") > 0 || new String(_source).indexOf("/GEN") > 0) {
			GenPacket packet = new GenPacket(_data);
			return 	"Pkt: " + _packetId +
					" ("+ new String(_source)+") - " + 
					stringTime((long)(_pktTime*1000.)) +
					" :" + "\n" +
					"  Gen: " + packet.getSamples().length + " samples at " +
					packet.getSampleRate() + "sps - " + "Calib: " + packet.getCalib() +
					", Calper: " + packet.getCalper() + ", SegType: " + packet.getSegType() +
					"\n" +
					"  (1st: "+packet.getSamples()[0] + ") " +
					"[size " + _data.length + "]";
		}
		else if(new String(_source).indexOf("/pf/st") > 0) {
			return	"Pkt: " + _packetId +
					" ("+ new String(_source)+") - " + 
					stringTime((long)(_pktTime*1000.)) +
					" : ("+ (System.currentTimeMillis() - (long)(_pktTime*1000.)) +")" + "\n" +
					"  [size " + _data.length + "]" + "\n" +
					(new String(_data));
		}
		else if(new String(_source).indexOf("/pf/dlcm") > 0) {
			return "Pkt: " + _packetId +
					" ("+ new String(_source)+") - " + 
					stringTime((long)(_pktTime*1000.)) +
					" : ("+ (System.currentTimeMillis() - (long)(_pktTime*1000.)) +")" + "\n" +
					(new String(_data));
		}
		else {
			return "Pkt: " + _packetId + 
					" ("+ new String(_source)+") - " + 
					stringTime((long)(_pktTime*1000.)) + " - " +
					"(binary data)" + "\n" +
					"  [size " + _data.length + "]";
		}
	}
}
