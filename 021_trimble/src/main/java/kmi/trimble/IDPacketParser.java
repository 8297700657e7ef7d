package kmi.trimble;

/**
 * A parser for the 0x4B ID Receiver TSIP packet.
 *
 */
public class IDPacketParser {

    // Rev Code bits
    static final int DEVICE_BITS_ALMANAC_INCOMPLETE = 0x0008;

    /**
     * Checks an hex TSIP packet to see if it is an 0x4B packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x4B packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x4B)
            return true;
        else
            return false;

    }

    public static String getReceiverType(TSIPPacket pkt) {

        String type = "Unknown";

        // Byte 0 picks the receiver; 97 is decimal while 0x60 is 96, so these are four distinct
        // codes. Any other value gives "Unknown".
        switch (pkt.getDataVal(0)) {
            case 0 :
            case 97 : type = "Acutime Gold"; break;
            case 1 :
            case 0x60 : type = "Copernicus"; break;
        }
        return type;
    }

    public static String almanacStatus(TSIPPacket pkt) {

        String status = "Unknown";

        // Only bit 0x08 of byte 1 is tested; clear means OK. "Unknown" is never returned.
        if ((pkt.getDataVal(1) & DEVICE_BITS_ALMANAC_INCOMPLETE) == 0)
            status = "OK";
        else
            status = "Incomplete";

        return status;
    }

    public static String getStatusStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("ID: ");
        sb.append(getReceiverType(pkt));
        sb.append(", Almanac: ");
        sb.append(almanacStatus(pkt));
        return sb.toString();

    }

}
