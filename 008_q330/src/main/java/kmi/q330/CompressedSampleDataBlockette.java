/*
 * Reads a compressed sample blockette from the raw buffer. The size word is at bytes 2-3, the
 * previous sample at 4-7 and the data offset at 8-9, with flag bytes from byte 10 and packed data
 * from the offset. getSamples passes the flag bytes, packed data and previous sample to a new
 * Q330Decomp, which rebuilds samples as running sums from that previous value.
 */
package kmi.q330;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class CompressedSampleDataBlockette extends SampleDataBlockette
{

    public CompressedSampleDataBlockette(int type, int subType, long time, byte[] buf)
    {	
	super(type, subType, time, buf);
    }
    public int[] getSamples()
    {	
	Q330Decomp d = new Q330Decomp();
	return d.decompress(getCompressedData(), getFlagBits(), getPrevSample());
    }
    /** Returns the blockette length, only valid if this is not the segmented data type.  */
    public int getBlocketteSize()
    {
	return ByteUtil.toInt(_buf, 2,2);
    }
    public int getPrevSample()
    {
	return ByteUtil.toInt(_buf, 4,4);
    }
    public int getDataOffset()
    {
	return ByteUtil.toInt(_buf, 8,2);
    }
    /**
     * With a data offset of 20 this gives 12 flag bytes, which getFlagBits copies starting at byte
     * 10.
     */
    public int getFlagBitsLength()
    {
	 // Offset to start of data, minus 8 for the header.
	return getDataOffset() - 8;
    }

    public byte[] getFlagBits()
    {
	int len = getFlagBitsLength();
	checkRange(10, len);
	byte b[] = new byte[len];
	System.arraycopy(_buf, 10, b, 0, b.length);
	return b;
    }
    public byte[] getCompressedData()
    {
	int dataStart = getDataOffset();
	int len = getDataLen ();
	checkRange(dataStart, len);
	byte b[] = new byte[ len ];
	System.arraycopy(_buf, dataStart, b, 0, b.length);
	return b;
    }
    private void checkRange(int start, int len)
    {
	// The test is written as start > length - len so that a large start plus len cannot overflow
	// int and slip past the check.
	if (start < 0 || len < 0 || start > _buf.length - len)
	    throw new IndexOutOfBoundsException("Blockette range "+start
		+"+"+len+" outside buffer of "+_buf.length);
    }
    /**
     * Only the low 10 bits of the size word count as length, so a size of 0x8064 gives 100 bytes.
     * With an offset of 20 that leaves 80 data bytes, which is 20 packed words.
     */
    public int getDataLen()
    {
	// NOT VALID for segmented data.
	return (getBlocketteSize() & 0x3FF) - getDataOffset();
    }
    public String toString()
    {
	StringBuffer sb = new StringBuffer(super.toString());
	String EOL = Misc.EOL;
	String V = ": ";
	sb.append(EOL);
	sb.append("Blockette size");
	sb.append(V);
	sb.append(getBlocketteSize());
	sb.append(EOL);
	sb.append("Prev sample   ");
	sb.append(V);
	sb.append(getPrevSample());
	sb.append(EOL);
	sb.append("Data offset   ");
	sb.append     (V);
	sb.append(getDataOffset());
	sb.append(EOL);
	sb.append("Flag bits len ");
	sb.append(V);
	sb.append(getFlagBitsLength());
	sb.append(EOL);
	return sb.toString();
    }

}
