/*
 * Base panel with shared filter constants, a GridBagLayout placement helper and a coefficient
 * truncation routine.
 */
package kmi.filtergen;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

public class MyPanel  extends Panel {

	public int
		i_project_panel_state;
	static final int 
		Butterw = 0,
		Chebyshev_T1 = 1,
		Chebyshev_T2 = 2,
		EllipticF = 3;
	static final int 
		LOWPASS  = 1,
    	HIGHPASS = 2,
    	BANDPASS  = 4;
        	    
	/**
	 * The container must already use GridBagLayout, or the cast throws ClassCastException. Insets
	 * are set only when the four margins sum above zero; for example, 5,5,0,0 gives
	 * Insets(5,5,0,0).
	 */
	protected static void constrain(Container container, Component component,
	            int gridx, int gridy,
	            int gridwidth, int gridheight,
	            int fill, int anchor,
	            double weightx, double weighty,
	            int top, int left, int bottom, int right) {
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridx = gridx;
	    gbc.gridy = gridy;
	    gbc.gridwidth = gridwidth;
	    gbc.gridheight = gridheight;
	    gbc.fill = fill;
	    gbc.anchor = anchor;
	    gbc.weightx = weightx;
	    gbc.weighty = weighty;

	    if (top + left + bottom + right > 0)
	        gbc.insets = new Insets(top, left, bottom, right);
	    
	    ((GridBagLayout) container.getLayout()).setConstraints(component, gbc);
	    container.add(component);
	}

	/**
	 * Floors to a multiple of 1e-10 and prints the result. For example, 0.123456789012 becomes
	 * about 0.1234567890, and -1e-12 floors to -1e-10.
	 */
	public double remove_artifact(double current_coefficient) {
		double result = 0;
		result = Math.floor(current_coefficient*1e10)*1e-10;
		System.out.println("remove_artifact()= " + result);
        return result;
	}

}
