/*
 * Gathers constants for talking to the digitizer: control packet codes, data packet type flags,
 * the error codes carried in a C1_CERR packet, channel number bands, an epoch offset, and a
 * mapping from sample rate to bit number. MS_1970_TO_2000 equals the 10957 days between those two
 * dates times 86,400,000 ms. Adding it therefore turns milliseconds counted from 2000 into
 * milliseconds counted from 1970.
 */
package kmi.q330;

public class Q330Defs
{
	/** Number of data packets in the acknowledgement window. */
	public static final int ACK_WINDOW_SIZE = 128;

	/** Number of physical digitizer channels. */
	public static final int MAX_PHYSICAL_CHANNELS = 6;

	/** Number of auxiliary channels. */
	public static final int MAX_AUX_CHANNELS = 8;

	// Q330 ctrl pkts.

	public static final int C1_CACK = 0xA0;
	public static final int C1_CERR = 0xA2;
	public static final int C1_COM  = 0xB4;
	public static final int C1_CTRL = 0x19;
	public static final int C1_DCP  = 0xB2;
	public static final int C1_DSRV = 0x12;
	public static final int C1_FIX  = 0xA7;
	public static final int C1_FLGS = 0xB1;
	public static final int C1_GID  = 0xAC;
	public static final int C1_GLOB = 0xA6;
	public static final int C1_LOG  = 0xA5;
	public static final int C1_MEM  = 0xB8;
	public static final int C1_QCAL = 0x23;
	public static final int C1_RQCOM = 0x3A;
	public static final int C1_RQDCP = 0x35;
	public static final int C1_RQFIX = 0x1C;
	public static final int C1_RQFLGS = 0x34;
	public static final int C1_RQGID = 0x28;
	public static final int C1_RQGLOB = 0x1B;
	public static final int C1_RQLOG = 0x18;
	public static final int C1_RQMEM = 0x41;
	public static final int C1_RQSRV = 0x10;
	public static final int C1_RQSTAT = 0x1F;
	public static final int C1_SCOM = 0x39;
	public static final int C1_SGLOB = 0x1A;
	public static final int C1_SLOG  = 0x17;
	public static final int C1_SRTC = 0x2A;
	public static final int C1_SRVCH = 0xA1;
	public static final int C1_SRVRSP = 0x11;
	public static final int C1_SSC = 0x2E;
	public static final int C1_STAT = 0xA9;
	public static final int C2_BOFF = 0x5b;
	public static final int C2_SBPWR = 0x59;

	// Q330 data packet type flags
	public static final int DT_DACK = 10;
	public static final int DT_DATA = 0;
	public static final int DT_OPEN = 11;

	// Q330 C1_CERR field1 error codes.
	public static final int CERR_PERM	= 0;
	public static final int CERR_TMSERV = 1;
	public static final int CERR_NOTR	= 2;
	public static final int CERR_INVREG = 3;
	public static final int CERR_PAR	= 4;
	public static final int CERR_SNV	= 5;
	public static final int CERR_CTRL	= 6;
	public static final int CERR_SPEC	= 7;
	public static final int CERR_MEM	= 8;
	public static final int CERR_CIP	= 9;

	// Channel numbers: data channels lie below DATA_CH_LIMIT, status
	// channels below STAT_CH_LIMIT.

	public static final int DATA_CH_LIMIT   = 1000;
	/**
	 * Status channels fill 1001-1999, above DATA_CH_LIMIT and below STAT_CH_LIMIT, so comparing a
	 * channel number with these limits places it in a band.
	 */
	public static final int STAT_SYSVOLTS   = 1001;
	public static final int STAT_SYSTEMP    = 1002;
	public static final int STAT_IMAIN      = 1004;
	public static final int STAT_IANT       = 1005;
	public static final int STAT_VCO        = 1010;
	public static final int STAT_FEVCO      = 1011;
	public static final int STAT_CLKTLOCK   = 1020;
	public static final int STAT_CLKQ       = 1021;
	public static final int STAT_BATVOLTS   = 1030;
	public static final int STAT_IBAT       = 1031;
	public static final int STAT_MPOS1      = 1050;
	public static final int STAT_MPOS2      = 1051;
	public static final int STAT_MPOS3      = 1052;
	public static final int STAT_MPOS4      = 1053;
	public static final int STAT_MPOS5      = 1054;
	public static final int STAT_MPOS6      = 1055;
	public static final int STAT_SEISMOTEMP1= 1056;
	public static final int STAT_SEISMOTEMP2= 1057;
	public static final int STAT_CH_LIMIT   = 2000;
	// Auxiliary channel numbers, below AUX_CH_LIMIT.
	public static final int AUX_CH1_DATA       = 2001;
	/**
	 * Auxiliary channel n is numbered 2000 + n, so AUX_CH3_DATA, which is 2003, is the third of
	 * the eight MAX_AUX_CHANNELS.
	 */
	public static final int AUX_CH2_DATA       = 2002;
	public static final int AUX_CH3_DATA       = 2003;
	public static final int AUX_CH4_DATA       = 2004;
	public static final int AUX_CH5_DATA       = 2005;
	public static final int AUX_CH6_DATA       = 2006;
	public static final int AUX_CH7_DATA       = 2007;
	public static final int AUX_CH8_DATA       = 2008;

	public static final int AUX_CH_LIMIT       = 3000;

	/** 1/1/1970 to 1/1/2000 in millis. */
	public final static long MS_1970_TO_2000 = 946684800000L;

/** Maps a sample rate to its bit number, or -1 for an unknown rate. */
public static int spsToBitNo (int sps)
{
	// Rates 1, 10, 20, 40, 50, 100 and 200 map to bits 0 through 6; for example, 100 gives 5.
	int ret = -1;
	switch (sps)
	{
	case 1: ret = 0;
	break;
	case 10: ret = 1;
	break;
	case 20: ret = 2;
	break;
	case 40: ret = 3;
	break;
	case 50: ret = 4;
	break;
	case 100: ret = 5;
	break;
	case 200: ret = 6;
	break;
	// 250, 500 and 1000 all map to bit 7, so the bit number alone cannot tell these three rates
	// apart.
	case 250:
	case 500:
	case 1000: ret = 7;
	break;
	// Any other rate, including 0 or a negative value, leaves ret at -1.
	default:
	break;
	}
	return ret;
}

}
