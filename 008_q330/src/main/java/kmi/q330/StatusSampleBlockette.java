package kmi.q330;

import kmi.tools.ByteUtil;

/**
* Holds the single status value read from the blockette's data field.
*/
public class StatusSampleBlockette extends SampleDataBlockette
{
	int[] _data = new int[1];

	public StatusSampleBlockette(int channel, boolean signExtended, int seq, 
		long time, byte[] data, int offset, int len)
	{
		super(channel, seq, time, data);
		// signExtended picks toIntSE instead of toInt for the len bytes at offset.
		if(signExtended)
			_data[0] = ByteUtil.toIntSE(_buf, offset, len);
		else
			_data[0] = ByteUtil.toInt(_buf, offset, len);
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
