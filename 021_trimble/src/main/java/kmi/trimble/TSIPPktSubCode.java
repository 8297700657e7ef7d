package kmi.trimble;

/**
 *  Packet subcode values
 */
public interface TSIPPktSubCode
{
   /**
    * First data byte of 0x8E and 0x8F packets. STATUS_REPORT and STATUS_REQ share 0xAC and are
    * told apart by the packet id.
    */
   public static final int
   //--- Super Inputs (from the GPS)
      PRIMARY_TIME = 0xAD,     // primary time
      STATUS_REPORT = 0xAC,    // status report

   //--- Super Outputs (to the GPS)
      BROADCAST_REQ = 0xA5,    // broadcast enable request mask
      STATUS_REQ = 0xAC,       // request STATUS REPORT
      PPS_MODE = 0x4A,         // set pulses/sec mode
      AUTO_GEN = 0x4D,         // enable auto report for specific packets
      PPS_ENABLE = 0x4E,       // event time tagging/"PPS" enable
      PPS_WIDTH = 0x4F;        // set PPS mode/width
}
