/*
 * Groups compressed segmented blockettes by time stamp and channel, so segments of one record
 * share a map entry. Each add either starts a group or extends one. When the group reports
 * complete, its segments' data bytes are joined in order and decompressed using the first
 * segment's flag bits and previous sample. The result is returned as SampleData and the entry is
 * removed.
 */
package kmi.q330;

import java.util.Comparator;
import java.util.TreeMap;

import kmi.tools.ByteBuffer;
import kmi.tools.UserMsg;

public class SegmentedDataGrouper
{
	/**
	 * Group count above which add drops the oldest group (when ignoring data) or only logs a
	 * warning.
	 */
	private static final int SPURIOUS_DATA_LIMIT = 1024;
	private static TimeStampedComparator _tsCompare = new TimeStampedComparator();
	private TreeMap _map = new TreeMap(_tsCompare);
	private Q330Decomp _decomp = new Q330Decomp();
	private boolean _tenIsOne;
	private boolean _ignoreData;

	public SegmentedDataGrouper(boolean tenIsOne, boolean ignoreData)
	{
		_tenIsOne = tenIsOne;
		_ignoreData = ignoreData;
	}

	/**
	 * Adds a segment to its group; once the group is complete the joined
	 * data is decompressed and returned, otherwise null is returned.
	 */
	synchronized public SampleData add(CompressedSegmentedBlockette blockette,
		int ibuf)
	{
		if(size() > SPURIOUS_DATA_LIMIT)
		{
			if(_ignoreData)
				_map.remove(_map.firstKey());
			else
				UserMsg.debug("SegmentedDataGrouper: Warning size=" + size());
		}
		// The blockette itself is the key; the comparator looks only at time and channel, so a
		// later segment with the same time and channel finds this group.
		CompressedSegmentedBlockette key = blockette;
		CompressedDataBlocketteGroup group = (CompressedDataBlocketteGroup)_map.
			get(key);
		if(group != null)
		{
			group.addBlockette(blockette);
			if(group.isComplete())
			{
				CompressedSegmentedBlockette[] blks = group.getBlockettes();
				int prevSample = blks[0].getPrevSample();
				ByteBuffer bb = new ByteBuffer();
				for(int i=0; i<blks.length; ++i)
				{
					CompressedSegmentedBlockette blk = blks[i];
					// A null slot ends the join, and no later slot is read.
					if(blk == null)
						break;
					bb.append(blk.getBytes(),
						blk.getDataOffset(), blk.getDataLen());
				}
				byte[] data = bb.toByteArray(0, bb.size());
				int[] samples = _decomp.decompress(data, 
					blks[0].getFlagBits(), blks[0].getPrevSample());
				SampleData sampleData = 
					new SampleData(group.getTime(), group.getChannel(), 
						blks[0].getSPS(ibuf, _tenIsOne), samples);
				// Freeing the entry lets a later record with the same time and channel start a
				// fresh group.
				_map.remove(key);
				return sampleData;
			}
			return null;
		}
		group = new CompressedDataBlocketteGroup();
		group.addBlockette(blockette);
		_map.put(key, group);
		return null;
	}

	public int size()
	{
		return _map.size();
	}

	private static class TimeStampedComparator implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			TimeStampedChData tsd0 = (TimeStampedChData)arg0;
			TimeStampedChData tsd1 = (TimeStampedChData)arg1;
			// Time orders first and channel breaks ties; for example, equal times with channels 3
			// and 5 give -2.
			long cmp = tsd0.getTime() - tsd1.getTime();
			int icmp = (int)cmp;
			if(icmp != 0)
				return icmp;
			// Times are same for passed items. Return channel comparison.
			return tsd0.getChannel() - tsd1.getChannel();
		}

	}

}
