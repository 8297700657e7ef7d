/*
 * Halves the sample rate by keeping even-indexed samples in a new SMARTSData with half the SPS;
 * data without samples passes through unchanged.
 */
package kmi.smarts.plugin;

import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/**
 * Decimates the data by two, keeping every other sample.
 */

public class CustDecPlugin extends PluginBase {

	public void init(Parameters pars, Parameters cfgPars) throws Exception {
	}
	
	public SMARTSData process(SMARTSData data) {
		
		int nsamples = data.getNSamples();
		int[] samples = data.getSamples();
		
		if(samples!=null)
		{
			int[] outData = new int[nsamples/2];
			
			int j = 0;
			// With 7 samples, indices 0, 2 and 4 fill all 3 slots, and the odd last sample is
			// dropped.
			for(int i=0; i+1<nsamples; i+=2)
				outData[j++] = samples[i];
			
			data = new SMARTSData(
					   outData, data.getStartTime(), 
					   data.getSPS()/2,
					   data.getChNumber(), 
					   data.getDigitizerId());			
		}
		return data;
	}
	

}
