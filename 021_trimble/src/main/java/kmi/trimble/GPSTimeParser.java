package kmi.trimble;

import java.util.Date;

import kmi.tools.NMEA;

/**
 * A parser for the 0x41 TSIP GPS Time packet.
 *
 */
public class GPSTimeParser  {
    
    private static final int _ONEDAY =  (24 * 3600);
    private static final int _TENYEARS = (10 * 365 + 2) * _ONEDAY;
    /**
     * 3657 days × 86400 = 315,964,800 s, the offset from 1970-01-01 to the GPS week count start of
     * 1980-01-06.
     */
    private static final int _BASEADJ = (10 * 365 + 7) * _ONEDAY;
    private static final int _ONEWEEK = (604800);

    /**
     * Checks an hex TSIP packet to see if it is an 0x41 packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x41 packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x41)
                return true;
        else
            return false;

    }

    public static float getTOW(TSIPPacket pkt) {
        // Data layout: float time of week at byte 0, 2-byte week at byte 4, float UTC offset at
        // byte 6.
        return pkt.getFloat4(0);
    }

    public static int getExtWeek(TSIPPacket pkt) {
        return pkt.getInt2(4);
    }

    public static float getUTCOffset(TSIPPacket pkt) {
        return pkt.getFloat4(6);
    }

    public static long getSecsSinceEpoch(TSIPPacket pkt) {
        // Week 2000, TOW 100000.0, offset 18.0 gives 315,964,800 + 1,209,600,000 + 100,000 - 18 =
        // 1,525,664,782. The week product is int arithmetic, which stays in range up to week 3550.
        // TOW and offset are each truncated.
        return (long)_BASEADJ + (_ONEWEEK * getExtWeek(pkt)) + (int)getTOW(pkt) - (int)getUTCOffset(pkt);
    }

    public static String getNMEAStr(TSIPPacket pkt) {
        // Seconds become milliseconds here. The product is long, so it cannot overflow.
        return NMEA.GPMRCStr(1000 * getSecsSinceEpoch(pkt));
    }

    public static String getDateStr(TSIPPacket pkt) {
        return (new Date(1000 * getSecsSinceEpoch(pkt))).toString();
    }

    public static String toString(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append("TOW=");
        sb.append(getTOW(pkt));
        sb.append(", ExtWeek=");
        sb.append(getExtWeek(pkt));
        sb.append(", UTCOffset=");
        sb.append(getUTCOffset(pkt));
        sb.append(", SecsSinceEpoch=");
        sb.append(getSecsSinceEpoch(pkt));
        return sb.toString();

    }



}
