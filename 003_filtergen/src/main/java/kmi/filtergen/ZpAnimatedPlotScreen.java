/*
 * A 400×400 window titled "Pole Zero Plot" whose grid-bag layout holds a single ZeroPolePlotGraph
 * with insets of 10 on each side. It forwards refresh and rebuild requests to that graph. Closing
 * the window tells the owning ActivityPanel to remove it.
 */
package kmi.filtergen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class 	ZpAnimatedPlotScreen extends Screen {
    Dimension minSize;

    public static final Color BACKGROUNDCOLOR = Color.lightGray;

    GridBagLayout gridbag = new GridBagLayout();

    public ZeroPolePlotGraph  zeroPolePlotGraph;

    public FilterScreen  callingScreen;
    public ActivityPanel callingPanel;
    int w, h;
    int graph_type;



public ZpAnimatedPlotScreen( ActivityPanel calling_panel, FilterScreen calling_screen ) {
    super("Plot");
    this.setBackground( BACKGROUNDCOLOR );


    minSize = new Dimension(300, 300);


    this.callingScreen = calling_screen;
    this.callingPanel = calling_panel;
    this.setTitle( "Pole Zero Plot" );

    this.setSize( 400, 400 );
    w = this.getSize().width;
    h = this.getSize().height;

    this.setLayout(this.gridbag);

    // The graph receives the FilterScreen, which it queries for parameters and coefficients; the
    // width and height read back from the window are passed along.
    this.zeroPolePlotGraph =  new ZeroPolePlotGraph(callingScreen, w, h);

    constrain(this, this.zeroPolePlotGraph, 0,0,1,1,
	      GridBagConstraints.BOTH,
	      GridBagConstraints.CENTER,
	      1.0, 1.0,
	      10,10,10,10);


} // constructor

/**
 * Preferred and minimum size are both the fixed 300×300 minSize.
 */
public Dimension preferredSize() {
    return minimumSize();
}

public synchronized Dimension minimumSize() {
    return minSize;
}

public void refreshImage()   {

    this.zeroPolePlotGraph.refreshImage();

}


public boolean handleEvent(Event  e)   {

    boolean       handled = false;

    // Only the window-close event is handled; every other event returns false.
    if( e.id == Event.WINDOW_DESTROY)   {    // WINDOW_DESTROY

           this.callingPanel.deleteZpScreen();
           handled = true;
    }


    return handled;

}  // handleEvent()

public void  setInitFlag(int uinit_flag )  {

  zeroPolePlotGraph.setInitFlag( uinit_flag );

}






} // class
