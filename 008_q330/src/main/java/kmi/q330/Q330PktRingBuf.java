package kmi.q330;

/**
 * Prototype for ring buffer of Q330 packets.
 *
 */
public class Q330PktRingBuf {

}
