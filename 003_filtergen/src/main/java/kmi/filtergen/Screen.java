package kmi.filtergen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

/**
 * Base window of the filter generator's screens.
 */
public class Screen extends Frame {

	public Screen(String title) {
		super(title);
	}

	/** Places a component in a GridBagLayout container; see MyPanel.constrain. */
	protected void constrain(Container container, Component component,
	            int gridx, int gridy,
	            int gridwidth, int gridheight,
	            int fill, int anchor,
	            double weightx, double weighty,
	            int top, int left, int bottom, int right) {
		MyPanel.constrain(container, component, gridx, gridy, gridwidth, gridheight, fill, anchor,
		                  weightx, weighty, top, left, bottom, right);
	}
}
