/*
 * Rebuilds integer samples from 32-bit words of packed differences. Each word has a 2-bit code,
 * read most significant first from 16-bit flag words, and that code picks a row of the unpacking
 * table. Each row splits the word into equal signed fields. The differences are added in order to
 * a running total that starts at the base sample, and each total becomes one output sample.
 */
package kmi.q330;

import kmi.tools.ByteUtil;

public class Q330Decomp
{
	// Most differences packed into one 32-bit word.
	private final static int MAXSAMPPERWORD = 7;

	private static final DecompBitType[] _decompTab = new DecompBitType[MAXSAMPPERWORD];

	private int[] _unpacked = new int[MAXSAMPPERWORD];
	private int[] _decompBuf = new int[2000];

	static
	{	// samps per word, shift, mask, sign bit, value subtracted when negative
		_decompTab[0] = new DecompBitType(4, 8, 0x000000FF, 0x00000080, 0x00000100);
		_decompTab[1] = new DecompBitType(1, 0, 0x3FFFFFFF, 0x20000000, 0x40000000);
		_decompTab[2] = new DecompBitType(2, 15,0x00007FFF, 0x00004000, 0x00008000);
		_decompTab[3] = new DecompBitType(3,10, 0x000003FF, 0x00000200, 0x00000400);
		_decompTab[4] = new DecompBitType(5, 6, 0x0000003F, 0x00000020, 0x00000040);
		_decompTab[5] = new DecompBitType(6, 5, 0x0000001F, 0x00000010, 0x00000020);
		_decompTab[6] = new DecompBitType(7, 4, 0x0000000F, 0x00000008, 0x00000010);
	}

	public Q330Decomp()
	{
	}
	public int[] decompress(byte[] packedSamps, byte[] flagBits, int baseSample)
	{
		int i,sampType=0;
		int newdif;
		int flagOfset=0;
		int flagWord=0;
		int flagPos=0;
		int dif=0;

		int wordCount = packedSamps.length/4, idx=0, totOutSamps=0;
		int samp = baseSample;

		if (_decompBuf.length < wordCount * MAXSAMPPERWORD)
			_decompBuf = new int[wordCount * MAXSAMPPERWORD];

		flagWord = ByteUtil.toInt(flagBits,flagPos,2);

		for (; wordCount > 0; wordCount--)
		{
			dif = ByteUtil.toInt(packedSamps, idx, 4);
			idx+=4;
			
			// Codes 0 and 1 both use row 0, four 8-bit fields. Code 2 uses rows 0-3 and code 3
			// uses rows 4-6, with the word's own top two bits choosing the row.
			switch ( (flagWord>>>(14-flagOfset)) & 0x03 )
			{
				case 0: sampType = 0;
					break;

				case 1: sampType = 0;
					break;

				case 2: sampType = ((dif>>>30) & 0x03); 
					break;

				case 3: sampType = ((dif>>>30) & 0x03) + 4; 
					break;
			}

			// Eight 2-bit codes fill a flag word, so after the eighth data word the next flag word
			// is read, unless no data word follows.
			if (flagOfset >= 14)
			{
				flagOfset = 0;
				flagPos+=2;
				if (wordCount > 1)
					flagWord = ByteUtil.toInt(flagBits,flagPos,2);
			}
			else
				flagOfset+=2;

			DecompBitType dbt = _decompTab[sampType];

			for (i = dbt.samps-1; i >= 0; i--)
			{
				// Fields come off the low end and are stored from the last slot backwards, so the
				// first difference is the word's highest field. A set sign bit subtracts the field
				// span; for example, 8-bit 0xFF gives 255 - 256 = -1.
				newdif = dif & dbt.mask;
				// test hi bit for neg
				if ( (newdif & dbt.hibit) != 0)
					newdif -= dbt.neg; // neg some hi poss bits
				_unpacked[i] = newdif;
				dif >>>= dbt.postshift;
			}
			for (i=0; i < dbt.samps; i++)
			{
				// With base 100 and differences 1 then -1, the outputs are 101 then 100.
				samp+=_unpacked[i];
				_decompBuf[ totOutSamps++ ] = samp;
			}
		}
		int s[] = new int [  totOutSamps ];
		System.arraycopy (_decompBuf, 0, s, 0, s.length);
		return s;
	}

	private static class DecompBitType
	{
		public short samps;
		public byte postshift;
		public int mask;
		public int hibit;
		public int neg;
		public DecompBitType(int samps, int postshift, int mask, int hibit, int neg)
		{
			this.samps = (short)samps;
			this.postshift = (byte)postshift;
			this.mask = mask;
			this.hibit = hibit;
			this.neg = neg;
		}
	}
}
