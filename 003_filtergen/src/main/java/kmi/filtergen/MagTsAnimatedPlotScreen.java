/*
 * A 400×400 AWT window holding one MagAnimatedLimitPlotGraph for a given FilterScreen.
 * refreshImage and setInitFlag are forwarded to the graph. Closing the window calls back to the
 * owning ActivityPanel.
 */
package kmi.filtergen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagLayout;

//----------------------------------------------------------------------------------
//  window holding the animated magnitude plot of a FilterScreen
//----------------------------------------------------------------------------------

public class MagTsAnimatedPlotScreen extends Screen
{
   Dimension minSize;

   public static final Color 
      BACKGROUNDCOLOR = Color.lightGray;

   GridBagLayout gridbag= new GridBagLayout();

   public MagAnimatedLimitPlotGraph magAnimatedLimitPlotGraph;
   
   public FilterScreen callingScreen;
   public ActivityPanel callingPanel;

   int w, h, graph_type;
   
   public MagTsAnimatedPlotScreen
      ( ActivityPanel callingPanel, FilterScreen callingScreen )
   {
      super("Plot");
      setBackground( BACKGROUNDCOLOR );
      // Returned as both minimum and preferred size, so layout asks for 300×300 even though the
      // window starts at 400×400.
      minSize= new Dimension( 300, 300 );

      this.callingScreen=  callingScreen;
      this.callingPanel=   callingPanel;

      setTitle( "Magnitude Plot" );
      setSize( 400, 400 );
      // The size read back after setSize is passed to the graph constructor.
      w= getSize().width; h= getSize().height;
      setLayout( gridbag );
      
      // The graph gets the FilterScreen directly, so its redraws read that screen's current best
      // vector and coefficients.
      magAnimatedLimitPlotGraph= new MagAnimatedLimitPlotGraph( this.callingScreen, w, h );
      constrain( this,  magAnimatedLimitPlotGraph,  0, 0, 1, 1, 1, 10, 1.0, 1.0, 10, 10, 10, 10 );

   }

   /**
    * Deferring to minimumSize keeps the preferred and minimum sizes the same.
    */
   public Dimension preferredSize()
                     { return minimumSize(); }

   synchronized public Dimension minimumSize()
                     { return minSize; }
   
   public void refreshImage()
   {
      magAnimatedLimitPlotGraph.refreshImage();
   }

   public boolean handleEvent( Event e )
   {
      // On close, the panel is notified through deleteMagTsScreen and true marks the event
      // handled; any other event returns false and is left unhandled.
      if( e.id == Event.WINDOW_DESTROY )
      {
         callingPanel.deleteMagTsScreen();
         return true;
      }
   return false;
   }

   public void setInitFlag( int init_flag )
   {
      magAnimatedLimitPlotGraph.setInitFlag( init_flag );
   }
}
