/*
 * STAND-IN for a Trimble GPS timing receiver speaking TSIP (a device; not rebuilt here). Run on
 * one end of a pty pair (socat), it opens the port as the manager on the other end does and
 * sends, built with TSIPPacket:
 *   atg        (ATGIOManager, 9600 8o1):        a 0x8F-AD primary timing packet each second;
 *   copernicus (CopernicusIOManager, 38400 8n1): a 0x41 GPS time packet each second;
 * and answers the configuration packets with the reply each manager waits for (0xBB, 0x8E-xx
 * echoed as 0x8F-xx, 0x35 as 0x55), the status request 0x8E-AC with a 0x8F-AC status (antenna and
 * almanac OK, doing fixes) and the version request 0x1F with a 0x45 version packet. Time is the
 * system clock, in UTC, the leap seconds taken as 18.
 *
 *   java kmi.trimble.TSIPGPSStandIn <port> atg|copernicus
 */
package kmi.trimble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import kmi.tools.ByteUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

public class TSIPGPSStandIn extends Thread
{
   private static final int UTC_OFFSET = 18;                    // GPS - UTC seconds
   private static final long GPS_EPOCH_SECS = 315964800L;       // 1980-01-06 in Unix seconds

   private boolean _atg;
   private InputStream _in;
   private OutputStream _out;

   public TSIPGPSStandIn(boolean atg, InputStream in, OutputStream out)
   {
      _atg = atg;
      _in = in;
      _out = out;
      setDaemon(true);
   }

   // One whole frame per write, so time packets and replies do not interleave
   private void send(TSIPPacket pkt) throws IOException
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      pkt.send(bos);
      synchronized (_out) {
         _out.write(bos.toByteArray());
         _out.flush();
      }
   }

   // The time packet of the PPS at secs (Unix seconds)
   private TSIPPacket timePkt(long secs)
   {
      if (!_atg) {
         long gps = secs - GPS_EPOCH_SECS + UTC_OFFSET;
         byte[] d = new byte[10];
         ByteUtil.stuffFloat((float) (gps % 604800), d, 0);
         ByteUtil.stuff2ByteInt((int) (gps / 604800), d, 4);
         ByteUtil.stuffFloat((float) UTC_OFFSET, d, 6);
         return new TSIPPacket(TSIPPktId.GPS_TIME, d);
      }
      GMTCalendar cal = new GMTCalendar(secs * 1000);
      byte[] d = new byte[22];
      d[0] = (byte) 0xAD;
      d[11] = (byte) cal.get(Calendar.HOUR_OF_DAY);
      d[12] = (byte) cal.get(Calendar.MINUTE);
      d[13] = (byte) cal.get(Calendar.SECOND);
      d[14] = (byte) cal.get(Calendar.DAY_OF_MONTH);
      d[15] = (byte) (cal.get(Calendar.MONTH) + 1);
      ByteUtil.stuff2ByteInt(cal.get(Calendar.YEAR), d, 16);
      d[18] = 0;                                             // doing fixes
      d[19] = 0x03;                                          // UTC time, offset valid
      return new TSIPPacket(TSIPPktId.SUPER_IN, d);
   }

   // The time sender: one packet just after each second
   public void run()
   {
      try {
         while (true) {
            Misc.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
            send(timePkt(System.currentTimeMillis() / 1000));
         }
      } catch (IOException e) {
         System.err.println("TSIPGPSStandIn: " + e);
      }
   }

   // Answers requests until the port closes
   public void serve() throws IOException
   {
      TSIPPacket rx = new TSIPPacket();
      while (true) {
         rx.fill(_in);
         byte[] d = new byte[rx.getusedLen()];
         System.arraycopy(rx.getData(), 0, d, 0, d.length);
         switch (rx.getId()) {
            case TSIPPktId.RCVR_CFG:
               send(new TSIPPacket(TSIPPktId.RCVR_CFG_REPLY, d));
               break;
            case TSIPPktId.IO_OPTS:
               send(new TSIPPacket(TSIPPktId.IO_OPTS_REPLY, d));
               break;
            case TSIPPktId.SUPER_OUT:
               if (rx.getSubCode() == 0xAC) {
                  d = new byte[68];
                  d[0] = (byte) 0xAC;
               }
               send(new TSIPPacket(TSIPPktId.SUPER_IN, d));
               break;
            case TSIPPktId.RCVR_VER_REQ:
               send(new TSIPPacket(TSIPPktId.RCVR_VER, 
                                   new byte[] {1, 0, 1, 1, 26, 1, 0, 1, 1, 26}));
               break;
         }
      }
   }

   public static void main(String[] args) throws IOException
   {
      boolean atg = !"copernicus".equalsIgnoreCase(args[1]);
      SimpleSerialPort port = atg ? new SimpleSerialPort(args[0], 9600, "8o1n") 
                                  : new SimpleSerialPort(args[0], 38400, "8n1n");
      port.connect();
      System.out.println("TSIPGPSStandIn: " + (atg ? "atg" : "copernicus") + " on " + args[0]);
      try {
         TSIPGPSStandIn gps = new TSIPGPSStandIn(atg, port.getInputStream(), port.getOutputStream());
         gps.start();
         gps.serve();
      } finally {
         port.disconnect();
      }
   }
}
