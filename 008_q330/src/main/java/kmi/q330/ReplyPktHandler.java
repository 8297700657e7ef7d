package kmi.q330;

/**
 * Provides a hook to send reply Q330Pkts to the thread waiting for 
 * them.
 */
interface ReplyPktHandler
{
    /**
     * Handle a reply Q330Pkt.
     */
    public void handlePkt(Q330Pkt p);
}
