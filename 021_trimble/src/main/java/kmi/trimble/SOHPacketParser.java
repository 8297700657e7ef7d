package kmi.trimble;

import kmi.tools.Misc;

/**
 * A parser for the 0x46 TSIP State of Health packet.
 */
public class SOHPacketParser {

    static final int DEVICEBITS_ANT_FAULT = 0x0010;
    static final int DEVICEBITS_ANT_FAULT_TYPE = 0x0020;

    /**
     * Checks an hex TSIP packet to see if it is an 0x46 packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x46 packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x46)
            return true;
        else
            return false;

    }

    public static String statusCode(TSIPPacket pkt) {

        int code = pkt.getDataVal(0);

        // Indexed by the byte 0 code. Codes with an empty entry give an empty message.
        String[] sa = new String[]{
                    "Doing position fixes",
                    "Don't have GPS time yet",
                    "",
                    "PDOP too high",
                    "",
                    "",
                    "",
                    "",
                    "No useable satellites",
                    "1 useable satellite",
                    "2 useable satellites",
                    "3 useable satellites",
                    "Chosen satellite unuseable"};

        String msg = "Invalid GPS code of 0x" + Misc.toHex(code, 2);
        // Negative codes and codes of 13 or more get the "Invalid" text instead.
        if (code >= 0 && code < sa.length)
            msg = sa[code];

        return msg;
    }

    public static String antennaStatus(TSIPPacket pkt) {
        String status = "Unknown";

        int ver = pkt.getDataVal(1);

        // Bit 0x10 of byte 1 flags a fault, and bit 0x20 then picks Open when clear or Short when
        // set. These branches cover every value, so "Unknown" is never returned.
        if ((ver & DEVICEBITS_ANT_FAULT) == 0)
            status = "OK";
        else if ((ver & DEVICEBITS_ANT_FAULT_TYPE) == 0)
            status = "Open";
        else if ((ver & DEVICEBITS_ANT_FAULT_TYPE) != 0)
            status = "Short";

        return status;
    }

    public static String getStatusStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("Antenna:");
        sb.append(antennaStatus(pkt));
        sb.append(", Status:");
        sb.append(statusCode(pkt));
        return sb.toString();

    }

}
