/*
 * Declares the blockette contract, which is a type code plus raw bytes. It also declares constants
 * that split the 0-255 type byte into ranges named by their fixed high bits, with the x bits left
 * free. Each TYPE constant is the lowest value of its range, and the matching LEN constant gives
 * that range's byte length. For example, a type byte of 147 falls in 144-151, which is
 * SAMP_10010xxx_TYPE, and that range's LEN is 8.
 */
package kmi.q330;

public interface Blockette
{	
	final static int STAT_000xxxxx_TYPE=0x000;	// 0-31
	final static int STAT_001xxxxx_TYPE=0x020;	// 32-63
	final static int STAT_010xxxxx_TYPE=0x040; // 64-95
	final static int STAT_011xxxxx_TYPE=0x060; // 96-127
	final static int SAMP_10000xxx_TYPE=0x080; // 128-135
	final static int SAMP_10001xxx_TYPE=0x088; // 136-143
	final static int SAMP_10010xxx_TYPE=0x090; // 144-151
	final static int STAT_10011xxx_TYPE=0x098; // 152-159

	final static int SAMP_10100xxx_TYPE=0x0A0; // 160-167

	/**
	 * These are single values inside the 160-167 range, and 160 equals SAMP_10100xxx_TYPE, so
	 * those two constants compare equal.
	 */
	final static int SAMP_10100000_TYPE=0x0A0; // 160
	final static int SAMP_10100001_TYPE=0x0A1; // 161
	final static int SAMP_10100002_TYPE=0x0A2; // 162
	final static int SAMP_10101xxx_TYPE=0x0A8; // 168-175
	final static int SAMP_10110xxx_TYPE=0x0B0; // 176-183
	final static int SAMP_10111xxx_TYPE=0x0B8; // 184-191
	final static int CNPD_11000xxx_TYPE=0x0C0; // 192-199
	final static int CNPD_11001xxx_TYPE=0x0C8; // 200-207
	final static int CNPD_11010xxx_TYPE=0x0D0; // 208-215
	final static int CNPD_11011xxx_TYPE=0x0D8; // 216-223

	final static int SAMP_11100xxx_TYPE=0x0E0; // 224-231

	final static int SAMP_11101xxx_TYPE=0x0E8; // 232-239

	/** Segmented compressed data. */
	final static int SAMP_11110xxx_TYPE=0x0F0; // 240-247

	final static int SPCL_11111xxx_TYPE=0x0F8; // 248-255

	final static int SPCL_11111000_TYPE=0x0F8; // 248
	final static int SPCL_11111001_TYPE=0x0F9; // 249
	final static int SPCL_11111010_TYPE=0x0FA; // 250
	final static int SPCL_11111011_TYPE=0x0FB; // 251

	/**
	 * Within each group of four ranges the lengths run 4, 4, 8, 12 bytes: 0-31 and 32-63 are 4,
	 * 64-95 is 8 and 96-127 is 12.
	 */
	final static int STAT_000xxxxx_LEN=4; // 0-31
	final static int STAT_001xxxxx_LEN=4; // 32-63
	final static int STAT_010xxxxx_LEN=8; // 64-95
	final static int STAT_011xxxxx_LEN=12; // 96-127

	final static int SAMP_10000xxx_LEN=4; // 128-135
	final static int SAMP_10001xxx_LEN=4; // 136-143
	final static int SAMP_10010xxx_LEN=8; // 144-151
	final static int STAT_10011xxx_LEN=12; // 152-159

	final static int SAMP_10100xxx_LEN=4; // 160-167
	final static int SAMP_10101xxx_LEN=4; // 168-175
	final static int SAMP_10110xxx_LEN=8; // 176-183
	final static int SAMP_10111xxx_LEN=12; // 184-191
	final static int CNPD_11000xxx_LEN=4; // 192-199
	final static int CNPD_11001xxx_LEN=4; // 200-207
	final static int CNPD_11010xxx_LEN=8; // 208-215
	final static int CNPD_11011xxx_LEN=12; // 216-223

	final static int SAMP_11100xxx_LEN=8; // 224-231

	/**
	 * No LEN is declared for 232-247, 250 or 251. 248 shares its range's length of 28, while 249
	 * alone is 8.
	 */
	final static int SPCL_11111xxx_LEN=28; // 248-255

	final static int SPCL_11111000_LEN=28; // 248
	final static int SPCL_11111001_LEN=8; // 249

	/** Returns one of the TYPE constants, indicating the type of blockette. */
	public int getType ();

	/** Returns the raw bytes of this blockette. */
	public byte[] getBytes ();
}
