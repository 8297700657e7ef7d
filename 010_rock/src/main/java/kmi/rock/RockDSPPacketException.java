/*
 * Checked exception for a packet length, type or command size that is out of range.
 */
package kmi.rock;

public class RockDSPPacketException extends Exception {
	public RockDSPPacketException() {
		super("RockDSPPacketException");
	}
	public RockDSPPacketException(String msg) {
		super(msg);
	}
}
