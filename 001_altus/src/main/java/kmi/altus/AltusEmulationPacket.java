package kmi.altus;

import java.io.IOException;
import java.io.InputStream;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * This class is used to emulate and altus server.
 *
 */
public class AltusEmulationPacket extends AltusPacket {

/**
 * Default Constructor.
 */
public AltusEmulationPacket() {

	super();

}

	/**
	 * Constructor used to construct a packet with all params supplied.
	 *
	 * @param typeCode The response code
	 * @param seqNum   The sequence number of the packet
	 * @param srcId    The source node id
	 * @param destId   The destination node id
	 * @param dataLen  Length of data field
	 */
	public AltusEmulationPacket(byte typeCode, byte seqNum, int srcId, int destId,
		int dataLen, byte[] data)
	{
		super();
		fill(typeCode, seqNum, srcId, destId, dataLen, data);
	}


/**
 * Construct a packet from an input stream.
 *
 * @param in The input stream to construct from.
 *
 * @exception AltusPacketException Thrown if the packet data read from
 * the input strean is not for a valid packet.
 * @exception java.io.IOException Thrown if an error occurs reading
 * from the input stream.
 */
public AltusEmulationPacket(InputStream in) throws AltusPacketException,
	IOException
{
	super();
	fill(in);
}


/**
 * Skip bytes in the input stream till next frame start.
 */
protected void clearTillNextFrame() throws AltusPacketException, IOException {

	// Counts consecutive backslash bytes. Any other byte resets the count, so only an unbroken run
	// of at least three followed by a terminator means command mode.
	int cmdEscCount = 0;
	StringBuffer unexpectedMsg = null;

	byte b = 0;

	// -64 (0xC0) marks the start of a frame
	while((b = readByte()) != -64) {

		if(b == '\\') {
			
			cmdEscCount ++;
		} else if((b == '\r' || b == '\n') && cmdEscCount >= 3) {

			// command mode escape sequence detected
			throw new AltusPacketException("Command mode.");
		} else {
			
			cmdEscCount = 0;
		}

		// In case we are not processing a command
		Thread.yield();
		
		if(UserMsg.isDebugMode()) {
			if(unexpectedMsg == null) {
				
				unexpectedMsg = new StringBuffer(64);
				unexpectedMsg.append("AltusEmulationPacket unexpected text: ");
			}
			// append(byte) adds the signed decimal value, not a character.
			unexpectedMsg.append(b);
		}
	} // end while
	
	// Skipped bytes are logged once, after the frame start is found. The frame start is then
	// pushed back so packet parsing sees it.
	if(unexpectedMsg != null) {
		
		UserMsg.debug(unexpectedMsg.toString());
	}
	
	// unread the frame start byte that stopped execution
	unreadByte(192);
}


/**
 * Reads a byte from the input stream given in the constructor.
 *
 * @exception AltusPacketException thrown if the byte can't be read.
 */
protected byte readByte() throws AltusPacketException, IOException
{
	byte rval;
	int b;

	// A pushed-back byte is returned before the stream is touched.
	if(_isUnread) {
		rval = _unread;
		_isUnread = false;
	}
	else {
		// Set the timeout
		long timeout = System.currentTimeMillis() + 5 * 60 * 1000;
		// Polling sleeps 2, 4, ... up to 512 ms and stays at 512. It gives up after 5 minutes with
		// no bytes available.
		int sleep = 2;
		while (_in.available() == 0) {
			// Check the timeout
			if (System.currentTimeMillis() > timeout)
				throw new AltusPacketException("Packet timeout.");
			Misc.sleep(sleep);
			if (sleep < 512) {
				sleep *= 2;
			}
		}
		b = _in.read();
		// End of stream is reported as IOException, not as a packet error.
		if (b < 0) {
			throw new IOException("End of input stream.");
		}
		// The cast keeps the low 8 bits, so 0xC0 reads as -64, matching clearTillNextFrame.
		rval = (byte)b;
	}

	return rval;
}


/** Gets a String representation of the packet, not including data */
public String toString()
{
	StringBuffer msg = new StringBuffer(128);

	msg.append("|#AltusEmuPkt|PktCode=");
	msg.append(getTypeCode());
	msg.append("|SeqNum=");
	msg.append(getSeqNo());
	msg.append("|DestId=");
	msg.append(getDestId());
	msg.append("|DataLen=");
	msg.append(getDataLen());
	msg.append("|#/AltusEmuPkt|");

	return msg.toString();
}

}
