/*
 * Builds an about window with a single text area holding a fixed multi-line message, and passes
 * the window-close event back to the magnitude panel that opened it. References to both the panel
 * and the filter screen are stored, but only the panel is used here.
 */
package kmi.filtergen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;

public class AboutScreen extends Screen {
	Dimension minSize;
	public static final String VERSION  = "0.0.1";
	public static final String DATE     = "Feb 4, 2009";
	public static final String CRDATE  = "(c) Sample Instruments Co. 2008..2009";
	public static final String EOL      = System.getProperty("line.separator");
	public static final Color BACKGROUNDCOLOR = Color.lightGray;

	GridBagLayout gridbag = new GridBagLayout();
	public TextArea aboutTextArea;

	public FilterScreen callingScreen;
	public MagnitudePanel callingPanel;
	int w, h;

	/**
	 * Assembled once, when the class loads, from the version, date and credit constants, with the
	 * platform line separator between lines so the text area breaks them natively.
	 */
	public static final String aboutS = new String(
			"Filter Coefficient Generator for OASIS"	+ EOL +
			"Ver "+VERSION + "  " + DATE	+ EOL +
			CRDATE					+ EOL +
			"http://www.sample-instruments.example"	+ EOL	+EOL +
			"Portions adapted from:"	+ EOL +
			"Filter design wizard (Fiwiz) version 2.6.2"	+ EOL +
			"Copyright (c) 2000-2006 Jane Doe"
	);

	//------------------------------------------------
	public AboutScreen(MagnitudePanel callingPanel, FilterScreen callingScreen) {
		super("About");
		setBackground(Color.lightGray);
		minSize  = new Dimension(350,240);
		this.callingScreen= callingScreen;
		this.callingPanel = callingPanel;
		setTitle("About Filter Coefficient Generator");
		setSize(400,400);
		// w and h record the size right after setSize, so they are 400 by 400 here, before any
		// layout or resize.
		w = getSize().width;
		h = getSize().height;
		setLayout(gridbag);

		aboutTextArea =
			new TextArea(aboutS, 9, 40, TextArea.SCROLLBARS_NONE);
		constrain(this, aboutTextArea, 0,0,1,1,
		  GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0,1.0,
		  10,10,10,10);
	}

	/**
	 * Uses the old AWT event model: only WINDOW_DESTROY is consumed, returning true and leaving
	 * cleanup to the calling panel; every other event returns false, so it is not marked handled.
	 */
	public boolean handleEvent(Event e) {
		if(e.id == Event.WINDOW_DESTROY) {
			callingPanel.deleteAboutScreen();
			return true;
		}
		return false;
	}
}
