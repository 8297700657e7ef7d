package kmi.q330;

import kmi.tools.ByteUtil;

/**
* Holds the single sample read from the blockette's data field.
*/
public class SingleSampleDataBlockette extends SampleDataBlockette
{
	int[] _data = new int[1];

	public SingleSampleDataBlockette(int channel, int seq, long time,
		byte[] data)
	{
		super(channel, seq, time, data);
		// The sample is read from 4 bytes at offset 4 of the buffer.
		_data[0] = ByteUtil.toInt(_buf, 4, 4);
	}

	public int[] getSamples()
	{
		return _data;
	}
	public int getSPS()
	{
		return 1;
	}

}
