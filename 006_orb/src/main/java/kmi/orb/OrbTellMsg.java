/*
 * Reads a tell reply, a single 4-byte packet id decoded in the constructor, and prints it as text.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

public class OrbTellMsg extends OrbMessage {
  int _pktId;

  public OrbTellMsg(SimpleSocket ss, int len) throws IOException {
    super(ss, len);
    _pktId = ByteUtil.toInt4(getSSBytes(4), 0);
  }

  public String toString() {
    return "Pkt ID: " + _pktId;
  }
}
