/*
 * Static companion to the animated plot: it draws only the upper and lower tolerance bounds stored
 * in DEProblem, into dataset 1 over x 0 to 0.5 and y -100 to 10 dB. It plots no response curve.
 * paint builds the plot once, guarded by init_flag. refreshImage rebuilds it on every call.
 */
package kmi.filtergen;

import java.awt.Graphics;

public class MagLimitPlotGraph extends Plot 
{
   protected  FilterScreen filterScreen;

   /**
    * 1 until the first paint has run init() and plotTolerance(); it is never set back to 1 in this
    * class.
    */
   protected int init_flag;
   int dim, no_of_persistent_points, plotting_samples;
   protected double min_x, min_y, max_x, max_y;
   double[] da_best;

   public MagLimitPlotGraph ( FilterScreen filterScreen, int w, int h )
   {
      super();

      this.filterScreen= filterScreen;

      init_flag= 1;       
      plotting_samples= 100;         
      min_x= 0;  max_x= 0.5;
      min_y= -100;   max_y= 10;    

      setXRange( min_x, max_x );
      setYRange( min_y, max_y );

      setGrid( true );
      setNumSets( 15 );

      setVisible( true );
                                 // and display
      
   } // end constructor //

// ------------------------------------------------------------------------------
   public void plotTolerance()
   {
      //first do an upper bound

      int use_buffer= DEProblem.getUpperLen();

      // The record counts are printed to stdout so bounds that are too short to draw can be seen.
      System.out.println( "mlpg   plotTol()  #recs upper= "+ use_buffer ); 

      // Fewer than two points cannot form a line, so such a bound is skipped.
      if ( use_buffer > 1 )
      {
         addPoint( 1,   DEProblem.getUpperConstraintOmega( 0 ), 
                  DEProblem.getUpperConstraintLimit( 0 ), false );
         
         for ( int i= 1; i < use_buffer; i++ )
         {
            addPoint( 1, DEProblem.getUpperConstraintOmega( i ), 
                    DEProblem.getUpperConstraintLimit( i ), true );
         }
      }

      // then a lower bound

      use_buffer= DEProblem.getLowerLen();

      System.out.println( "mpg   plotTol()  #recs lower= "+ use_buffer ); 

      if ( use_buffer > 1 )
      {
         addPoint( 1, DEProblem.getLowerConstraintOmega( 0 ),
                DEProblem.getLowerConstraintLimit( 0 ), false );

         for ( int i= 1; i < use_buffer; i++)
         {
            addPoint( 1, DEProblem.getLowerConstraintOmega( i ),
                    DEProblem.getLowerConstraintLimit( i ), true );
         }
      }
   } // end plot bounds //

//-----------------------------------------------------------------------------

// ------------------------------------------------------------------------------
   public void refreshImage()
   {
   // doFullRedraw is not consulted; the block below always runs init(), plots the bounds and
   // draws.
   int doFullRedraw= 1;

      {
         init();                          // draw tickers,labels
         plotTolerance();

         drawPlot( _graphics, true );      
      }
   }

// ------------------------------------------------------------------------------
   public void paint( Graphics g )
   {
   // the first call also builds the plot

      if ( init_flag == 1 )
      {
         // This first-time setup runs once per instance; later paints only call drawPlot.
         init();                          // draw tickers,labels
         plotTolerance();
         drawPlot( _graphics, true ); 

         init_flag= 0;
      }
         drawPlot( _graphics, true );
   }

} // end class //
