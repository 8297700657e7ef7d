package kmi.q330;

import kmi.tools.Misc;

/**
 * Server challenge reply packet
 */
public class Q330Pkt_C1_SRVCH extends Q330Pkt
{
    /**
     * Byte offsets from packet start, read by the getters below.
     */
    public final int CHALLENGE_DATAINDEX = 12;
    public final int DP_IP_DATAINDEX = 20;
    public final int DP_UDPPORT_DATAINDEX = 24;
    public final int DP_REGNO_DATAINDEX = 26;
    
    /**
     * Create from a generic Q330Pkt.
     * @param p
     */
    public Q330Pkt_C1_SRVCH(Q330Pkt p)
    {
        // Built from a generic packet already received. The offsets assume it is a challenge
        // reply.
        super(p._buf);
    }
    /**
     * Get the q330 base command auth challenge in the packet.
     * @return
     */
    public long getChallengeVal()
    {
        // Eight bytes at offset 12, followed by the data port IP at 20, UDP port at 24 and
        // registration number at 26.
        return _buf.getLong(CHALLENGE_DATAINDEX);
    }
    /**
     * The IP address of the data port assoicated with this digitizer.
     * @return
     */
    public int getDPIPAddr()
    {
		return _buf.getInt(DP_IP_DATAINDEX);
    }
    /**
     * UDP port on the data port that is associated with this digitizer.
     * @return
     */
    public int getDPUDPPort()
    {
        return _buf.get2ByteInt(DP_UDPPORT_DATAINDEX);
    }
    /**
     * Get the data port registration number for this digitizer.
     * @return
     */
    public int getRegistrationNo()
    {
        return _buf.get2ByteInt(DP_REGNO_DATAINDEX);
    }
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // An invalid packet gets the generic dump, so the fixed offsets are read only after
        // validation passes.
        if(!isValid())
        {
            return super.toString();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("ChallengeVal\t: ");
        sb.append(Long.toHexString(getChallengeVal()));
        sb.append(Misc.EOL);
        
        sb.append("DP_IPAddr\t: ");
        // The address is printed as the raw hex of the 32-bit int, not in dotted form.
        sb.append(Integer.toHexString(getDPIPAddr()));
        sb.append(Misc.EOL);
        
        sb.append("DP_UDPPort\t: ");
        sb.append(getDPUDPPort());
        sb.append(Misc.EOL);
        
        sb.append("RegistrationNo\t: ");
        sb.append(getRegistrationNo());
        
        return sb.toString();
    }

}
