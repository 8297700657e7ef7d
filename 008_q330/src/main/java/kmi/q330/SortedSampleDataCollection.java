/*
 * Buffers SampleData ordered by time, then channel, and releases it oldest-first through get. An
 * item is held back until the buffered span exceeds the window, or until it is the expected
 * successor of the last released channel. Which channel follows which is learned once, from the
 * buffer, into a table indexed by channel number. The first pop after construction discards about
 * a second of leading data and returns null.
 */
package kmi.q330;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class SortedSampleDataCollection
{
    private static TimeStampedComparator _tsCompare = new TimeStampedComparator();
    private TreeMap _map = new TreeMap(_tsCompare);
    private TimeStampedChData _prevData = null;
    private boolean _shutdownMode = false;
    private int _minTDiffMs = 0;
    private int[] _chList = null;
    /**
     * Starts at 1000 so that any measured channel below it replaces it during the first scan.
     */
    private int _lowestChannelSeen = 1000;
    private int _windowSize = 0;
    private boolean _trimmed = false;

    public SortedSampleDataCollection()
    {
        setWindowSize(128);
    }

    public void setWindowSize(int windowSize)
    {
        _windowSize = windowSize;
        // Span between oldest and newest needed before get releases unconditionally; the default
        // window of 128 gives (128+2)*1000 = 130000 ms.
        _minTDiffMs = (_windowSize + 2) * 1000;
    }

	/**
	* Once set, get() hands out the oldest sample without waiting for
	* the ordering window to fill.
	*/
	public void setShutdownMode()
	{
		_shutdownMode = true;
	}

	synchronized public void add(SampleData sampleData)
	{
		// An item with the same time and channel as a stored one is dropped, and the first stays.
		SampleData old = (SampleData) _map.get(sampleData);
		if (old == null)
			_map.put(sampleData, sampleData);
	}

	/**
	* Return the next sample with the requirement that the channel must 
	* immediately follow the previous channel. Channels above 1000 are
	* passed through without that check.
	*/
	public SampleData get()
	{
		if (_map.size() < 1)
			return null;
		synchronized (this)
		{
			if (_shutdownMode)
				return pop();

			// Until something has been released, wait for at least two windows of items (256 by
			// default).
			if ((_map.size() < (_windowSize * 2)) && _prevData == null)
				return null;

			TimeStampedChData chData = (TimeStampedChData) _map.firstKey();
			TimeStampedChData lastd = (TimeStampedChData) _map.lastKey();
			int tdiff = (int) (lastd.getTime() - chData.getTime());
			if (tdiff > _minTDiffMs)
			{
				if (_chList == null)
				{
					// Maps a channel to the channel that follows it within one time stamp, with -1
					// meaning no successor; slot 0 holds the lowest channel.
					_chList = new int[49];
					for (int i = 0; i < 49; ++i)
						_chList[i] = -1;

					// Semi-kluged to sync up with the lowest channel seen
					_lowestChannelSeen = 1000;
					for (Iterator iter = _map.keySet().iterator(); 
						iter.hasNext();)
					{
						SampleData sd = (SampleData)iter.next();
						if (sd.getChannel() < _lowestChannelSeen)
							_lowestChannelSeen = sd.getChannel();
					}
					_chList[0] = _lowestChannelSeen;
					int pch = -1;
					int cch = -1;
					int nch = -1;
					// Walks keys from the first occurrence of the lowest channel; each rise in
					// channel records pch -> nch, and drops are skipped. For example, channels
					// 1,2,3 at t0 and then 1,2,3 at t1 record 1->2 and 2->3 only.
					for (Iterator iter = _map.keySet().iterator(); 
						iter.hasNext();)
					{
						SampleData sd = (SampleData)iter.next();
						nch = sd.getChannel();
						if (nch > 1000)
							continue;	
						if (pch < 0)
						{
							// Did we find the lowest channel yet?
							if (nch == _lowestChannelSeen)
								pch = _lowestChannelSeen;
							continue;
						}
						if (nch > pch)
						{
							if (pch >= 0 && pch < _chList.length)
								_chList[pch] = nch;
							pch = nch;
						}
					}
				}
				return pop();
			}
			else
			{
				if (_prevData == null)
					return null;

				// Inside the window, only items that continue the sequence from the last released
				// one are released.
				long tDiffMs = chData.getTime() - _prevData.getTime();
				if (chData.getChannel() > 1000)
					return pop();
				else if (tDiffMs < 10)
				{
					// Items more than 10 ms older than the last released one are discarded.
					if (tDiffMs < -10)
					{
						_map.remove(chData);
						return null;
					}
					// At the same time stamp (within 10 ms), the item is released only if it is
					// the recorded successor channel.
					if (chData.getChannel() == nextChannel(_prevData.getChannel()))
						return pop();
					return null;
				}
				// After a channel with no successor, the lowest channel up to 1010 ms later starts
				// the next round.
				if (tDiffMs < (1000+10) && nextChannel(_prevData.getChannel()) == -1 &&
					_chList != null && chData.getChannel() == _chList[0])
					return pop();

				return null;
			}
		}
	}

	private int nextChannel(int ch)
	{
		if (_chList == null || ch < 0 || ch >= _chList.length)
			return -1;
		return _chList[ch];
	}

	synchronized private SampleData pop()
	{
		TimeStampedChData chData = (TimeStampedChData) _map.firstKey();
		if (_trimmed)
		{
			SampleData rval = (SampleData) _map.get(chData);
			// Channels above 1000 are returned but not remembered, so they never affect
			// sequencing.
			if (rval.getChannel() <= 1000) // Don't remember non-measured ch's
				_prevData = rval;

			_map.remove(chData);
			return rval;
		}

		// Drop the first second or so of data at the very beginning so that
		// we can catch up to time
		_trimmed = true;
		// Removes every item up to 1010 ms after the first; for example, a first time of 5000
		// drops all items with times up to 6010.
		long exit = chData.getTime() + 1010;
		while (chData.getTime() <= exit)
		{
			_map.remove(chData);
			if (_map.isEmpty())
				break;
			chData = (TimeStampedChData) _map.firstKey();
		}
		return null;
	}

	public SampleData peekNewest()
	{
		if (_map.size() < 1)
			return null;
		SampleData tsd;
		synchronized (this)
		{
			tsd = (SampleData) _map.lastKey();
		}
		return tsd;
	}

	public SampleData peekOldest()
	{
		if (_map.size() < 1)
			return null;
		SampleData tsd;
		synchronized (this)
		{
			tsd = (SampleData) _map.firstKey();
		}
		return tsd;
	}

	public int size()
	{
		return _map.size();
	}

	public int getFirstChannel()
	{
		return _lowestChannelSeen;
	}


	private static class TimeStampedComparator implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			TimeStampedChData tsd0 = (TimeStampedChData) arg0;
			TimeStampedChData tsd1 = (TimeStampedChData) arg1;
			long cmp = tsd0.getTime() - tsd1.getTime();
			int icmp = (int) cmp;
			if (icmp != 0)
				return icmp;

			return tsd0.getChannel() - tsd1.getChannel();
		}

	}

}
