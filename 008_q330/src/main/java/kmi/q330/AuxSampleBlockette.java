/*
 * Holds one auxiliary value, read by ByteUtil.toIntSE from itemLen bytes at itemStart, and returns
 * it as a one-element sample array at 1 sample per second.
 */
package kmi.q330;

import kmi.tools.ByteUtil;

public class AuxSampleBlockette extends SampleDataBlockette
{	 int _data[] = new int[1];

    public AuxSampleBlockette  (int type, int channel, long time, byte buf[], int itemStart, int itemLen)
    {	super (type, channel, time, buf);
	_data[0] = ByteUtil.toIntSE(_buf,itemStart,itemLen);
    }

    public int[] getSamples()
    {	return _data;
    }
    public int getSPS()
    {	return 1;
    }
}
