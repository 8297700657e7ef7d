/*
 * Plots the filter's magnitude response in dB against the constraint bounds held statically in
 * DEProblem, and is redrawn as the design changes. Dataset 1 holds the upper and lower tolerance
 * lines. Dataset 2 holds a 1001-point curve that is rebuilt on each refresh: the best vector is
 * fetched, coeffi_a and coeffi_b are run, and amag_ab is sampled. i_init_flag makes the first
 * refreshImage or paint do the one-time formatting; setInitFlag(1) requests it again.
 */
package kmi.filtergen;

import java.awt.Graphics;

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

public class MagAnimatedLimitPlotGraph extends Plot 
{
/**
 * Supplies the parameter vector, the coefficient builders, the degrees and amag_ab for each
 * redraw.
 */
protected FilterScreen callingScreen;
   double[] da_best;
   double[] best_a;
   double[] best_b;

   int i_dim;
   protected int i_init_flag;
   int i_no_of_persistent_points, i_plotting_samples;
   protected double    d_min_x,            d_max_x,
                     d_min_y,            d_max_y;
   double pi= Math.PI,          pi2= (2.0*Math.PI);

// constructors
// ------------------------------------------------------------------------------
   public MagAnimatedLimitPlotGraph ( FilterScreen tsS, int w, int h )
   {
      super();
   this.callingScreen= tsS;

      // 1 means the formatting and init() pass has yet to run; refreshImage and paint clear it
      // after running that pass.
      i_init_flag= 1;

      i_plotting_samples= 1000;         
      // One more than the sample count because plotMagnitude plots both ends, i = 0 to 1000
      // inclusive.
      i_no_of_persistent_points= i_plotting_samples+1;
      // Multiplying a natural log by 1/ln 10 turns it into log10 for the dB formula.
      d_one_over_log10= 1.0/ Math.log( 10.0 );

      // x is the normalized frequency from amag_ab, so 0.5 is Nyquist; the range starts just below
      // zero.
      d_min_x= -0.000001;  d_max_x= 0.5;
      d_min_y= -100;    d_max_y= 10;    

      setXRange( d_min_x, d_max_x );
      setYRange( d_min_y, d_max_y );

      setGrid( true );
      setNumSets( 15 );

      initPointsPersistence();

      setVisible( true );
      
   } // end constructor //

// ------------------------------------------------------------------------------
   public void initPointsPersistence()
   {
      // set up graph linestyles: (last one is number of update points for storage)

      setPointsPersistence( 1, i_no_of_persistent_points );

      // Dataset 2 gets the same persistence size, exactly the 1001 points that one plotMagnitude
      // call adds.
      setPointsPersistence( 2, i_no_of_persistent_points );

   } // end plot points initialisation //


// ------------------------------------------------------------------------------
   public void plotTolerance()
   {
   // draw the upper and then the lower constraint lines held in DEProblem
   
             //------------------------------------------------------
      int i_use_buffer= DEProblem.getUpperLen();
      // A bound needs at least two points to form a line; the first point is added with the flag
      // false and the rest with true, so each bound starts its own trace in dataset 1.
      if ( i_use_buffer > 1 )
      {
         addPoint( 1,   DEProblem.getUpperConstraintOmega( 0 ), 
                        DEProblem.getUpperConstraintLimit( 0 ), false );
         for ( int i= 1; i < i_use_buffer; i++ )
         {
            addPoint( 1, DEProblem.getUpperConstraintOmega( i ), 
                     DEProblem.getUpperConstraintLimit( i ), true );
         }
      }

             //------------------------------------------------------
      i_use_buffer= DEProblem.getLowerLen();
      if ( i_use_buffer > 1 )
      {
         addPoint( 1, DEProblem.getLowerConstraintOmega( 0 ),
                   DEProblem.getLowerConstraintLimit( 0 ), false );

         for ( int i= 1; i < i_use_buffer; i++ )
         {
            addPoint( 1, DEProblem.getLowerConstraintOmega( i ),
                DEProblem.getLowerConstraintLimit( i ), true );
         }
      }
   } // end plot bounds //
//-----------------------------------------------------------------------------

   public void plotMagnitude()
   {
      double d_omega;

      // The coefficients are rebuilt from the current best vector on every call, so the curve
      // follows the latest design.
      da_best= callingScreen.getBest();
 
      // this call gets the array set up:
      best_a= callingScreen.coeffi_a( da_best );
      best_b= callingScreen.coeffi_b( da_best );
    

      // draw graph
      boolean do_start= true;

      // Example: (0.5 - (-0.000001)) / 1000 ≈ 0.0005, so the points run from -0.000001 to 0.5.
      double d_step= ( d_max_x - d_min_x ) / i_plotting_samples;

      for ( int i= 0; i <= i_plotting_samples; i++ )
      {
         d_omega= d_min_x + i*( d_step );

         // calculate gain in dB at this angle-frequency omega_x:
         
         double d_gain_and_tot= 20.0 * Math.log( callingScreen.
                  amag_ab( best_a, best_b,
                           callingScreen.get_a_degree(), callingScreen.get_b_degree(),
                           d_omega ) ) * d_one_over_log10;

         // 20·log10 of the magnitude gives dB, so 0.1 plots at -20. Only the first point is added
         // with the flag false.
         addPoint( 2, d_omega, d_gain_and_tot, ( !do_start ) );
         do_start= false;

      } // end for //
   }

// ------------------------------------------------------------------------------
   public void refreshImage()
   {
   
      // The first-call path does the formatting and init() once, then clears the flag so later
      // refreshes only add points and repaint.
      if ( i_init_flag == 1 )
      {
         initPointsPersistence();    // plot formatting
         init();
         drawPlot( _graphics, true );      
         i_init_flag= 0;
      }

      plotTolerance();                       // plot up bounds
      plotMagnitude();
                // formatting already done 
      paint( _graphics );

   } // end display image //

// ------------------------------------------------------------------------------
   public void paint( Graphics g )
   {
   // the first call also builds the plot

      if ( i_init_flag == 1 )
      {
         initPointsPersistence();    // plot formatting
         init();                          // draw tickers,labels
         
         plotTolerance();                 // plot up bounds
         
         i_init_flag= 0;

         plotMagnitude();
      }
         // Redraws on the inherited _graphics, not on g, on every call, including the first.
         drawPlot( _graphics, true );

   } // end function //

// ------------------------------------------------------------------------------
   public void setInitFlag( int i_flag ) 
   {
      // Passing 1 makes the next refreshImage or paint run the setup again.
      i_init_flag= i_flag;   
   }

// -------------------------------------------------------------------

// variables
// ----------------------------------------------------------------------------
   double d_one_over_log10;
}
