package kmi.trimble;

/**
 * A parser for the 0x6d TSIP detailed satellite tracking packet.
 */
public class SVPacketParser {

    /**
     * Checks an hex TSIP packet to see if it is an 0x6D packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x6D packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x6d)
            return true;
        else
            return false;

    }

    public static int getSatCount(TSIPPacket pkt) {
        // Upper nibble of byte 0, range 0–15; 0x34 gives 3.
        return (pkt.getDataVal(0) >> 4) & 0x0F;
    }

    public static int getGpsSVS(TSIPPacket pkt, int svnum) {
        // Per-satellite bytes start at byte 17.
        return pkt.getDataVal(svnum+17);
    }

    public static String getStatusStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("SV: ");
        sb.append(getSatCount(pkt));
        return sb.toString();

    }

}
