package kmi.q330;

import kmi.tools.UserMsg;

/**
 * Collects up to eight segments of one segmented compressed blockette, indexed by segment number.
 * Every segment in a group must have the same time and channel.
 */
public class CompressedDataBlocketteGroup implements TimeStampedChData
{
    private CompressedSegmentedBlockette _blks[];
    private long _startTime = -1;
    private int _chan = -1;

    public CompressedDataBlocketteGroup()
    {
	_blks = new CompressedSegmentedBlockette[8];
    }

    public long getTime()
    {
	return _startTime;
    }
    public int getChannel()
    {
	return _chan;
    }
    public boolean isComplete()
    {
	CompressedSegmentedBlockette _blk;
	int numBlks = 0;
	// This scans down from the highest slot. The highest filled slot must carry the last-segment
	// flag, bit 0x8000 of its size word.
	for (numBlks=_blks.length-1; numBlks >= 0; numBlks--)
	{
	    _blk = _blks[numBlks];
	    if (_blk != null)
	    {	// Last available blockette in row MUST have the last-packet-in-sequence
		// bit set in the length word or we don't have the last blockette yet!
		if (  (_blk.getBlocketteSize() & 0x8000) != 0)
		    break;
		else
		    return false; // The last in the row does not claim to be last-in-sequence.
	    }
	}
	if (numBlks < 1) // A lone first segment or no segment at all is not complete.
	    return false;
	// Every slot below the last segment must be filled.
	for (int i=0; i < numBlks; i++)
	{
	    if (_blks[i] == null)
		return false;
	}
	return true;
    }
    public CompressedSegmentedBlockette[] getBlockettes()
    {
	// Returns the live array, null slots included.
	return _blks;
    }

    /** Will check correspondence of time and channel between different calls,
	and if any oddballs are found, will error out.
    */
    public void addBlockette(CompressedSegmentedBlockette blk)
    {
	if (blk.getType() != Blockette.SAMP_11110xxx_TYPE)
	    throw new Error("Invalid use.");
	int segno = blk.getSegmentNumber();
	if (segno < 0 || segno >= _blks.length)
	    throw new Error("Invalid segment number.");
	// -1 means the value is unset, so the first blockette added fixes the group's time and
	// channel.
	if (_startTime == -1)
	    _startTime = blk.getTime();
	else if (_startTime != blk.getTime())
	{
	    UserMsg.error("CompressedSegmentedBlockette: group time="+_startTime
		+", blockette time="+blk.getTime());
	    throw new Error("Time mismatch.");
	}
	if (_chan == -1)
	    _chan = blk.getChannel();
	else if (_chan != blk.getChannel())
	{
	    UserMsg.error("CompressedSegmentedBlockette: group ch="+_chan
		+", blockette ch="+blk.getChannel());
	    throw new Error("Channel mismatch.");
	}
	// A repeated segment number replaces the earlier blockette.
	_blks[segno] = blk;
    }
}
