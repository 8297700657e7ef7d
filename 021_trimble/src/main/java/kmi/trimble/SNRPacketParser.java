package kmi.trimble;

import kmi.tools.Misc;

/**
 * A parser for the 0x47 TSIP satellite signal level packet.
 *
 */
public class SNRPacketParser {

    /**
     * Checks an hex TSIP packet to see if it is an 0x47 packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x47 packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x47)
            return true;
        else
            return false;

    }

    public static int getSNRCount(TSIPPacket pkt) {
        // Entry count is at byte 0 and bounds the loop in getSNRStr.
        return pkt.getDataVal(0);
    }
    
    public static int getGpsSatNum(TSIPPacket pkt, int svnum) {
        // Entries are 5 bytes each from byte 1: satellite number, then a 4-byte float. Entry 2 has
        // its number at byte 11 and its level at byte 12.
        return pkt.getDataVal(svnum*5 + 1);
    }

    public static float getGpsSatSNR(TSIPPacket pkt, int svnum) {
        return pkt.getFloat4(svnum*5 + 2);
    }

    public static String getSNRStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("SNR: ");
        sb.append(SNRPacketParser.getSNRCount(pkt));
        for (int i = 0; i < SNRPacketParser.getSNRCount(pkt); i++) {
        	sb.append(" ");
        	sb.append(SNRPacketParser.getGpsSatNum(pkt, i));
        	sb.append(":");
        	// The level is truncated to a whole number before padding.
        	sb.append(Misc.places((int)SNRPacketParser.getGpsSatSNR(pkt, i), 2));
        	}
        return sb.toString();

    }

}
