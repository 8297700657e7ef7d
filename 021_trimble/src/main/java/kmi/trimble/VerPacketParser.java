/*
 * Recognizes receiver version reports by id 0x45 and formats their application and firmware
 * versions as text.
 */
package kmi.trimble;

public class VerPacketParser
{
   public static boolean verify(TSIPPacket pkt)
   {
      if (pkt.getId() == 0x45) return true;
      return false;
   }
   
   public static String getReceiverVer(TSIPPacket pkt) 
   {
      // Payload bytes 1,2,3,4,5,6,7 give "1.2/5.6"; bytes 2 to 4 are not used.
      return ""     + 
             pkt.getDataVal(0) + "." + pkt.getDataVal(1)   + "/" +  // Application
             pkt.getDataVal(5) + "." + pkt.getDataVal(6)            // GPS FW vers
         ;
   }
   
   public static String getStatusStr(TSIPPacket pkt)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("Ver: ");
      sb.append(getReceiverVer(pkt));
      return sb.toString();
   }
   
}
