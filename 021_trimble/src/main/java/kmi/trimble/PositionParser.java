package kmi.trimble;

/**
 * A parser for the 0x4A TSIP position packet.
 *
 */
public class PositionParser {

    /**
     * π/180, so dividing radians by it gives degrees; 0.7 rad becomes about 40.107°.
     */
    private static final float RADIANS = 0.017453292F;

    /**
     * Checks an hex TSIP packet to see if it is an 0x4A (position) packet.
     *
     * @param pkt the packet to check.
     * @return true if the packet is an 0x4A packet, false if not.
     */
    public static boolean verify(TSIPPacket pkt) {

        if (pkt.getId() == 0x4A)
            return true;
        else
            return false;

    }

    public static float getLatitude(TSIPPacket pkt) {
        return pkt.getFloat4(0) / RADIANS;
    }

    public static float getLongitude(TSIPPacket pkt) {
        return pkt.getFloat4(4) / RADIANS;
    }

    public static int getAltitude(TSIPPacket pkt) {
        // Rounds to the nearest metre: 10.6 becomes 11 and -10.7 becomes -11.
        return Math.round(pkt.getFloat4(8));
    }

    public static String getPositionStr(TSIPPacket pkt) {

        StringBuffer sb = new StringBuffer();
        sb.append(pkt.dataHexString());
        sb.append(": ");
        sb.append(getLatitude(pkt));
        // South and west come out as negative numbers still labelled N and E.
        sb.append("N ");
        sb.append(getLongitude(pkt));
        sb.append("E ");
        sb.append(getAltitude(pkt));
        sb.append("m");
        return sb.toString();

    }

}
