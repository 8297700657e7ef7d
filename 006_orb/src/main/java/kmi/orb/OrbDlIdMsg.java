/*
 * Decodes a DL id reply: a 4-byte length followed by that many bytes, kept as a string. A negative
 * length raises IOException.
 */
package kmi.orb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

public class OrbDlIdMsg extends OrbMessage {
	int		_len = 0;
	String	_id;
	
	public OrbDlIdMsg(SimpleSocket ss, int rbMessageType) throws IOException {
		super(ss, rbMessageType);
		
		byte buf[] = getSSBytes(4);
		_len = ByteUtil.toInt4(buf, 0);
		if(_len < 0) {
			throw new IOException("Invalid DL id length: " + _len);
		}
		buf = readIdBytes(_len);
		_id = new String(buf);
	}
	
	/**
	 * Reads the bytes in pieces of at most 4096. For len 10000 it reads 4096, 4096, then 1808, and
	 * the initial buffer is capped at 4096 bytes whatever the length claims.
	 */
	private byte[] readIdBytes(int len) throws IOException {
		final int chunk = 4096;
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk));
		int remaining = len;
		while(remaining > 0) {
			int n = Math.min(remaining, chunk);
			out.write(getSSBytes(n));
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public String toString() {
		return "DL Id: (" + _len + ") " + _id;
	}
}
