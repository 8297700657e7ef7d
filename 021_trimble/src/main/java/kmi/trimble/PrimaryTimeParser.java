package kmi.trimble;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import kmi.tools.NMEA;

/**
 * A parser for the 0x8F-AD TSIP Primary Timing packet.
 */
public class PrimaryTimeParser  {

    /**
     * Checks an hex TSIP packet to see if it is an 0x8F-AD packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x8F-AD packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        // Needs both the 0x8F id and the 0xAD subcode.
        if ((pkt.getId() == 0x8f) && (pkt.getSubCode() == 0xAD))
            return true;
        else
            return false;

    }

    public static int getHour(TSIPPacket pkt) {
        // Time and date fields are single bytes at 11–15, the year is 2 bytes at 16, and tracking
        // status is at 18.
        return pkt.getDataVal(11);
    }

    public static int getMin(TSIPPacket pkt) {
        return pkt.getDataVal(12);
    }

    public static int getSec(TSIPPacket pkt) {
        return pkt.getDataVal(13);
    }

    public static int getDay(TSIPPacket pkt) {
        return pkt.getDataVal(14);
    }

    public static int getMonth(TSIPPacket pkt) {
        return pkt.getDataVal(15);
    }

    public static int getYear(TSIPPacket pkt) {
        return pkt.getInt2(16);
    }

    public static int getTrackingStatus(TSIPPacket pkt) {
        return pkt.getDataVal(18);
    }

    public static long getSecsSinceEpoch(TSIPPacket pkt) {
        // Fields are UTC; the packet's month runs 1-12, the calendar's 0-11.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        gc.clear();
        gc.set(getYear(pkt), getMonth(pkt) - 1, getDay(pkt), getHour(pkt), getMin(pkt), getSec(pkt));

        // Milliseconds to seconds, truncating.
        return gc.getTime().getTime() / 1000;
    }

    public static String getNMEAStr(TSIPPacket pkt) {
        return NMEA.GPMRCStr(getHour(pkt), getMin(pkt), getSec(pkt), getDay(pkt), getMonth(pkt), getYear(pkt));
    }

    /**
     * Left-pads with zeros to nplaces, so places(7, 2) gives "07". Longer values are left as they
     * are.
     */
    private static String places(int val, int nplaces) {

        String str = val + "";
        for (; str.length() < nplaces;)
            str = "0" + str;

        return str;

    }

    /**
     * Produces MM/DD/YYYY hh:mm:ss.
     */
    public static String getDateStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append(places(getMonth(pkt), 2));
        sb.append("/");
        sb.append(places(getDay(pkt), 2));
        sb.append("/");
        sb.append(places(getYear(pkt), 4));

        sb.append(" ");
        sb.append(places(getHour(pkt), 2));
        sb.append(":");
        sb.append(places(getMin(pkt), 2));
        sb.append(":");
        sb.append(places(getSec(pkt), 2));

        return sb.toString();
    }

}
