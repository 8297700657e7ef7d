/*
 * Integrates each arriving sample block over time, keeping one running sum across every call, and
 * republishes the rounded sums on the channel number shifted up by the configured physical channel
 * count.
 */
package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;

public class OASISIntegrator extends SMARTSModule
{
	int _nPhysicalChannels = -1;
	double _lastOutput = 0.;

	public void onInit()
	{
		setReadyForShutdown();
	}
	protected void onCreate() throws SMARTSException
	{
		super.onCreate();

		_nPhysicalChannels = getConfig().getInt("NPhysicalChannels", 1);
	}

	public void onArrival(String src, SMARTSData sData)
	{
		// A configured count of zero or less means no block is ever published.
		if (_nPhysicalChannels > 0)
		{
			final int rawSamples[] = sData.getSamples();
			final int n = sData.getSamples().length;
			final int samples[] = new int[n];

			final double dt = 1. / sData.getSPS();
			for (int ix = 0; ix < n; ix++) {
				_lastOutput += (rawSamples[ix] * dt);
				// Rounds half away from zero: a sum of -2.5 gives (int)(-3.0) = -3, and 2.5 gives
				// 3.
				if (_lastOutput < 0.)
				{
					samples[ix] = (int)(_lastOutput - .5);
				}
				else
				{
					samples[ix] = (int)(_lastOutput + .5);
				}
			}

			publishOutput(
				new SMARTSData(
					samples,
					sData.getStartTime(),
					sData.getSPS(),
					sData.getChNumber() + _nPhysicalChannels,
					sData.getDigitizerId()));
		};
	} // End of onArrival()

	public String getCategory()
	{
		return "OASISIntegrator"; //$NON-NLS-1$
	}
}
