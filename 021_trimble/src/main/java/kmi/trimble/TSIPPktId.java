package kmi.trimble;

/**
 *  Packet identifier values
 */
public interface TSIPPktId
{
   /**
    * Single-byte ids, none equal to DLE or ETX. RCVR_CFG_REPLY and RCVR_CFG share 0xBB, so only
    * the direction tells them apart. SUPER_IN and SUPER_OUT carry a TSIPPktSubCode in their first
    * data byte.
    */
   public static final int
   //--- Inputs (from the GPS)
      GPS_TIME = 0x41,         // GPS time
      RCVR_VER = 0x45,         // receiver version
      RCVR_SOH = 0x46,         // receiver SOL or ALM
      SNR_REPORT = 0x47,       // report satellite SVs & SNRs
      RCVR_ID = 0x4B,         // receiver identification
      POS_FIX = 0x4A,          // current fix location
      SATS_IN_VIEW = 0x6D,     // satellites in view
      IO_OPTS_REPLY = 0x55,     // report I/O options
      SUPER_IN = 0x8F,          // TSIP 3.x packet
      RCVR_CFG_REPLY = 0xBB,    // receiver configuration report

   //--- Outputs (to the GPS)
      RCVR_VER_REQ = 0x1F,     // request receiver versions
      RCVR_ID_SOH_REQ = 0x26,     // request receiver SOL/ALM, ID
      SATS_IN_VIEW_REQ= 0x24,  // satellites in view request
      SNR_REPORT_REQ= 0x27,    // signal levels and satellite status
      POS_FIX_REQ = 0x2A,      // current fix location request
      IO_OPTS = 0x35,          // configure I/O
      POSITION_REQ = 0x37,      // position request
      SUPER_OUT = 0x8E,         // TSIP 3.x packet
      RCVR_CFG = 0xBB;         // configure receiver (rate, etc.)
}
