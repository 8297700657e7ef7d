/*
 * Turns a TSIP packet with id 0x8F and subcode 0xAC into readable antenna, almanac and receiver
 * status text. verify checks the id and subcode. The other methods read fixed data offsets: the
 * two-byte field at offset 10 holds the antenna and almanac bits, and the byte at offset 12 picks
 * an entry from a message table. getStatusStr joins the three results into one line.
 */
package kmi.trimble;

import kmi.tools.Misc;

/**
 * A parser for the 0x8F-AC TSIP Status packet.
 */
public class StatusParser  {

    static final int DEVICEBITS_ANTENNAOK = 0x0003;
    static final int DEVICEBITS_ANTENNAOPEN = 0x0001;
    static final int DEVICEBITS_ANTENNASHORT = 0x0002;
    
    static final int DEVICE_BITS_ALMANACOK = 0x0800;    

    /**
     * Checks an hex TSIP packet to see if it is an 0x8F-AC packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x8F-AC packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if ((pkt.getId() == 0x8F) && (pkt.getSubCode() == 0xAC))
            return true;
        else
            return false;

    }

    public static String antennaStatus(TSIPPacket pkt) {

        String status = "Unknown";

        int di = pkt.getInt2(10);
        // If both low bits are clear the result is OK. Otherwise the open and short bits are
        // tested in turn, so a value of 0x0003 ends as "Short" because the second test overwrites
        // the first.
        if ((di & DEVICEBITS_ANTENNAOK) == 0)
            status = "OK";
        else {
            if ((di & DEVICEBITS_ANTENNAOPEN) != 0)
                status = "Open";
            if ((di & DEVICEBITS_ANTENNASHORT) != 0)
                status = "Short";
        }

        return status;
    }
    
    public static String almanacStatus(TSIPPacket pkt) {
        
        String status = "Unknown";
        
        // A clear 0x0800 bit reads as OK and a set one as Incomplete. For example, 0x0803 gives
        // antenna Short and almanac Incomplete.
        if ((pkt.getInt2(10) & DEVICE_BITS_ALMANACOK) == 0)
            status = "OK";
        else
            status = "Incomplete";
            
        return status;
    }

    public static String statusCode(TSIPPacket pkt) {

        // The empty entries are codes with no text, so they return an empty string instead of the
        // invalid-code message.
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

        int code = pkt.getDataVal(12);

        // Any code outside 0 to 12, such as 0x20, keeps this fallback message.
        String msg = "Invalid GPS code of 0x" + Misc.toHex(code, 2);
        if (code >= 0 && code < sa.length)
            msg = sa[code];

        return msg;
    }

    public static String getStatusStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("Antenna:");
        sb.append(antennaStatus(pkt));
        sb.append(", Almanac: ");
        sb.append(almanacStatus(pkt));
        sb.append(", Status:");
        sb.append(statusCode(pkt));
        return sb.toString();

    }

}
