/*
 * Decodes an id reply, one 4-byte thread number, and prints it as "ID: n".
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

public class OrbIdMsg extends OrbMessage {
	int		_thread = 0;
	
	public OrbIdMsg(SimpleSocket ss, int rbMessageType) throws IOException {
		super(ss, rbMessageType);
		
		byte buf[] = getSSBytes(4);
		_thread = ByteUtil.toInt4(buf, 0);
	}
	
	public String toString() {
		return "ID: " + _thread;
	}
}
