/*
 * Multiplies each sample of the array from getSamples by the ScaleFactor plugin parameter, which
 * defaults to 1, and returns the same data object.
 */
package kmi.smarts.plugin;

import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

public class SignalScaler extends PluginBase {

	private double _scaleFactor = 1;

	public void init( Parameters pars, Parameters cfgPars ) throws Exception {
		_scaleFactor = pars.getDouble( "ScaleFactor", 1 );
	}
	
	public SMARTSData process( SMARTSData data ) {
	
		int[] samples = data.getSamples();
	      if( samples != null ) {
	    	  for( int i = 0; i < samples.length; i++ ) {
	    		  // The int cast truncates toward zero, so a factor of 0.5 maps 3 to 1 and -3 to
	    		  // -1.
	    		  samples[i] = (int) ( _scaleFactor * samples[i] );
	    	  }
	      }
	      
		return data;
	}
}
