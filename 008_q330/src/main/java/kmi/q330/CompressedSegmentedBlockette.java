package kmi.q330;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
 * One segment of a blockette split across several. Only segment 0 carries the previous sample and
 * the flag bits.
 */
public class CompressedSegmentedBlockette extends CompressedSampleDataBlockette
{
    public CompressedSegmentedBlockette(int type, int subType, long timeStamp, byte[] b)
    {	
	super(type, subType, timeStamp, b);
    }
    public int[] getSamples()
    {	
	throw new Error("TODO: CompressedSegmentedBlockette.getSamples()");
    }
    public boolean isLastSegment()
    {
	// Bit 0x8000 of the size word marks the final segment. CompressedDataBlocketteGroup.isComplete
	// tests the same bit.
	if ( (getBlocketteSize() & 0x8000) == 0)
	    return false;
	return true;
    }
    public int getSegmentNumber()
    {
	// The segment number is held above the low 3 bits of the frequency field.
	return getFrequency() >> 3;
    }
    public int getPrevSample()
    {
	// Later segments have no previous-sample field; their bytes from 4 on are data.
	if (getSegmentNumber() != 0)
	    throw new Error("CompressedSegmentedBlockette.getPrevSample() Invalid use");
	return ByteUtil.toInt(_buf, 4,4);
    }
    public int getDataOffset()
    {
	if (getSegmentNumber() == 0)
	    return ByteUtil.toInt(_buf, 8,2);
	else
	 // Later segments carry data right after their 4-byte header.
	    return 4;
    }
    public int getFlagBitsLength()
    {
	 // Offset to start of data, minus 8 for the header.
	if (getSegmentNumber() != 0)
	    throw new Error("CompressedSegmentedBlockette.getFlagBitsLength() Invalid use");
	return getDataOffset() - 8;
    }

    public byte[] getFlagBits()
    {
	int len = getFlagBitsLength();
	// The same range rule as checkRange, with start fixed at 10.
	if (len < 0 || len > _buf.length - 10)
	    throw new IndexOutOfBoundsException("Flag bits length "+len
		+" outside buffer of "+_buf.length);
	byte b[] = new byte[len];
	System.arraycopy(_buf, 10, b, 0, b.length);
	return b;
    }
    public String toString()
    {
	// Later segments lack the previous-sample and flag-bits fields that the parent prints.
	StringBuffer sb = new StringBuffer(getSegmentNumber() == 0 ? super.toString()
		: getClass().getName() + " segment " + getSegmentNumber());
	String EOL = Misc.EOL;
	String V = ": ";
	sb.append(EOL);
	sb.append("Blockette size");
	sb.append(V);
	sb.append(getBlocketteSize());
	return sb.toString();
    }
}
