package kmi.q330;

/**
 * Routines for calculating the checksum for Q330 packet format
 */

public class Q330CRC
{
private static final int CRC_POLYNOMIAL = 0x56070368;
private static int[] _crcTable = new int[256];

static {	// Build the lookup table once, when the class is loaded.
	init();
}

private static void init ()
{
	int i, j;
	int crc;
	int header=0;
	int init = CRC_POLYNOMIAL;

	for(i=0; i<256; i++)
	{
		header = i << 24;
		crc = 0;

		for (j=1; j<=8; j++)
		{
			// A negative value means the top bit of header xor crc is set, so the polynomial is
			// applied.
			if ((header ^ crc) < 0)
				crc = (crc << 1) ^ init;
			else
				crc <<= 1;

			header <<= 1;
		}
		_crcTable[i] = crc;
	}
}
public static int calc (byte data[], int start, int len)
{
	// The value starts at zero, so an empty range gives 0.
	int ret = 0;

	for( int k=0; k<len; k++ )
	{
		// Table-driven, most significant byte first: the top byte of the running value xor the
		// next data byte picks the table entry.
		ret = (ret << 8) ^
			_crcTable[(0xFF & data[start+k] ^ ((ret >> 24) & 0xFF)) & 0xFF];
	}

	return ret;
}
public static void main(String[] args)
{
	String s = "THEQUICKBROWNFOXJUMPSOVERTHELAZYDOG";
	byte b[] = s.getBytes();

	System.out.println(calc(b,0,b.length));
}
}
