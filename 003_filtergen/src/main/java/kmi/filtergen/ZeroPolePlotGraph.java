/*
 * Draws a filter's zeros and poles on the complex plane inside a ±1.5 square, with a grid and a
 * unit circle for reference. Parameters fetched from the calling FilterScreen give degrees, counts
 * and start/stop indices into the coefficient array returned by getBest(). Each stored root is a
 * radius plus an angle given as a fraction of a full turn. refreshImage and paint both reload
 * those parameters, reset per-set persistence, put the circle into set 1 and then the roots into
 * set 2 (zeros) and set 3 (poles). i_init_flag decides whether paint rebuilds the points or only
 * redraws them.
 */
package kmi.filtergen;

import java.awt.Graphics;

public class ZeroPolePlotGraph extends Plot {

  protected FilterScreen callingScreen;
  double[] da_best;
  int i_dim;


  /**
   * 1 means the next paint must rebuild every point. refreshImage and paint reset it to 0 once
   * they have rebuilt, and setInitFlag lets the owner ask for a rebuild again.
   */
  protected int         i_init_flag;


  /**
   * Number of steps around the unit circle; plotUnitCircle adds one point more than this so the
   * trace closes.
   */
  int i_plotting_samples = 100 ;

  protected double      d_min_x, d_max_x;
  protected double      d_min_y, d_max_y;
  double               pi = 3.141592653589793,
                            pi2 = 6.283185307179586;

  int num_deg;
  int denom_deg;
  int nzlin_pair;
  int nzallp_pair;
  int no_zero_radii;
  int no_zero_angles;
  int no_pole_radii;
  int no_pole_angles;
  int no_linzero_radii;
  int no_linzero_angles;
  int no_allp_radii;
  int no_allp_angles;
  /**
   * Each start/stop pair from here on is an index range into da_best for one group of radii or
   * angles, copied from the parameter array by setPZparameters.
   */
  int zr_start;
  int zr_stop;
  int za_start;
  int za_stop;
  int pr_start;
  int pr_stop;
  int pa_start;
  int pa_stop;
  int zlr_start;
  int zlr_stop;
  int zla_start;
  int zla_stop;
  int zar_start;
  int zar_stop;
  int zaa_start;
  int zaa_stop;

  double   d_one_over_log10;



public ZeroPolePlotGraph(FilterScreen calling_screen, int w, int h) {
    super();

    this.callingScreen = calling_screen;
    this.i_init_flag = 1;
    this.d_one_over_log10 = Math.log(10.);	// natural log
    this.d_one_over_log10 = 1 / this.d_one_over_log10;

    this.d_min_x = -1.5;
    this.d_max_x = 1.5;

    this.d_min_y = -1.5;
    this.d_max_y = 1.5;

   setXRange (d_min_x, d_max_x);
    setYRange (d_min_y, d_max_y);


    setMarksStyle("various");

    setGrid( true );


    // Fifteen data sets are reserved, though only sets 1 to 3 receive points in this class.
    setNumSets(15);


    // Runs before setPZparameters has been called, so sets 2 and 3 get the degrees' default of 0
    // until refreshImage or paint reloads them.
    initPointsPersistence();

    setVisible(true);

}


public void initPointsPersistence() {

// Set 1 holds the unit circle, set 2 the zeros, set 3 the poles.
            setPointsPersistence (1, this.i_plotting_samples + 1);
            setPointsPersistence (2, num_deg);
            setPointsPersistence (3, denom_deg);

}


/**
 * Unpacks a fixed layout of 28 integers: degrees at 0–1, pair counts at 2–3, radius and angle
 * counts at 4–11, then start/stop index pairs at 12–27 in the same order as the fields. A shorter
 * array throws ArrayIndexOutOfBoundsException.
 */
public void   setPZparameters(int[] i_par_array )   {

  this.num_deg = i_par_array[0];
  this.denom_deg = i_par_array[1];
  this.nzlin_pair  = i_par_array[2];
  this.nzallp_pair = i_par_array[3];
  this.no_zero_radii = i_par_array[4];
  this.no_zero_angles = i_par_array[5];
  this.no_pole_radii = i_par_array[6];
  this.no_pole_angles = i_par_array[7];
  this.no_linzero_radii = i_par_array[8];
  this.no_linzero_angles = i_par_array[9];
  this.no_allp_radii = i_par_array[10];
  this.no_allp_angles = i_par_array[11];
  this.zr_start = i_par_array[12];
  this.zr_stop = i_par_array[13];
  this.za_start = i_par_array[14];
  this.za_stop = i_par_array[15];
  this.pr_start = i_par_array[16];
  this.pr_stop = i_par_array[17];
  this.pa_start = i_par_array[18];
  this.pa_stop = i_par_array[19];
  this.zlr_start = i_par_array[20];
  this.zlr_stop = i_par_array[21];
  this.zla_start = i_par_array[22];
  this.zla_stop = i_par_array[23];
  this.zar_start = i_par_array[24];
  this.zar_stop = i_par_array[25];
  this.zaa_start = i_par_array[26];
  this.zaa_stop = i_par_array[27];

}


public void plotUnitCircle()     {

    boolean   b_new_plot;
    double    d_x, d_y, d_tmp, d_dx;


    b_new_plot = true;

    // With 100 samples the step is 2π/100. Because i runs from 0 to 100 inclusive, 101 points are
    // added, and the last one, at angle 2π, lands on the first and closes the circle.
    d_dx = pi2/this.i_plotting_samples;
    for (int i = 0; i <= this.i_plotting_samples; i++)   {
	d_tmp = i * d_dx;
	d_x = Math.cos(d_tmp);
	d_y = Math.sin(d_tmp);
	// Passes false for the first sample and true for every later one, so the later samples are
	// joined onto the first.
	addPoint(1, d_x, d_y, (!b_new_plot));
	b_new_plot = false;
    } // for i

} // plotUnitCircle()


public void plotZerosAndPoles()    {

    // Fetched again on each call, so the roots come from the caller's current coefficients.
    this.da_best = callingScreen.getBest();

// Zeros:
// Plot zeros, calculated from the da_best array:


	for (int i =0; i< this.no_zero_angles; i++)   {
	      // Converts polar to Cartesian with the angle as a fraction of a turn. For example,
	      // radius 0.9 and angle 0.25 give about (0, 0.9), and the conjugate added next lands at
	      // (0, -0.9).
	      double d_real = ( this.da_best[ i + this.zr_start]
                        * Math.cos( pi2 * this.da_best[i + this.za_start]) );
	      double d_imag = ( this.da_best[ i + this.zr_start]
                        * Math.sin( pi2 * this.da_best[i + this.za_start]) );
// set in line 2:
	      addPoint( 2, d_real, d_imag, false );
              addPoint( 2, d_real, (- d_imag), false );   // add conj. pair
      } // for i


      // Radii beyond the angle count belong to real roots and are read backwards from zr_stop. For
      // example, 5 radii with 4 angles plots da_best[zr_stop] on the real axis.
      int no_radii = (this.no_zero_radii - this.no_zero_angles);

      if ( no_radii > 0 )   {

// Unpaired roots are placed separately:


            for ( int i=0; i < (no_radii); i++  )  {
// set in line 2:
                  addPoint(2, da_best[ this.zr_stop - i ], 0.0 , false);
            }  // for i



      } // if


// Linear term " z = x":

	for (int i =0; i< this.no_linzero_angles; i++)   {
	      double d_real = ( this.da_best[ i + this.zlr_start]
                        * Math.cos( pi2 * this.da_best[i + this.zla_start]) );
	      double d_imag = ( this.da_best[ i + this.zlr_start]
                        * Math.sin( pi2 * this.da_best[i + this.zla_start]) );
// set in line 2:
	      addPoint(2, d_real, d_imag, false);
              addPoint( 2, d_real, (- d_imag), false );      // add conj. pair

// Now plot zero reflected across unit circle:

              double d_radius, d_twin_real, d_twin_imag;

              // The reflected twin keeps the angle and inverts the radius. Outside the tiny band,
              // a 1e-16 nudge of the same sign is added before inverting, so radius 0.5 gives a
              // twin at about radius 2.0.
              if ( Math.abs(da_best[ i + this.zlr_start]) < 1.e-16 )  {
                     d_radius = 1 / da_best[i + this.zlr_start];
              }
              else if ( da_best[i + this.zlr_start] > 0. ) {
                       d_radius = 1 / ( da_best[i + this.zlr_start] + 1.e-16 );
              }
              else d_radius = 1 / ( da_best[i + this.zlr_start] - 1.e-16 );

              d_twin_real = d_radius * Math.cos( pi2 * da_best[i + this.zla_start]);
              d_twin_imag = d_radius * Math.sin( pi2 * da_best[i + this.zla_start]);

// set in line 2:
              addPoint( 2, d_twin_real, d_twin_imag, false);
              addPoint( 2, d_twin_real, (- d_twin_imag), false );      // add conj. pair


      } // for i


// Plot unpaired linear zero, if any:

    no_radii = (this.no_linzero_radii - this.no_linzero_angles) ;

      // Only one unpaired linear zero is plotted, taken from zlr_stop, together with its
      // reciprocal on the real axis.
      if ( no_radii > 0 )   {

// set in line 2:
              addPoint(2, da_best[ this.zlr_stop ], 0.0 , false);   // imaginary part is always 0.

// Now twin on real axis:

              double d_radius;

              if ( Math.abs( da_best[this.zlr_stop]) < 1.e-16 )  {
                     d_radius = 1 / da_best[this.zlr_stop];
              }
              else if ( da_best[this.zlr_stop] > 0. ) {
                       d_radius = 1 / ( da_best[this.zlr_stop] + 1.e-16 );
              }
              else d_radius = 1 / ( da_best[this.zlr_stop] - 1.e-16 );
// set in line 2:
              addPoint( 2, d_radius, 0., false);

      } // if


// End  Zeros.




// Poles:
// Plot poles, calculated from the da_best array:


	for (int i =0; i< this.no_pole_angles; i++)   {
	      double d_real = ( this.da_best[ i + this.pr_start]
                        * Math.cos( pi2 * this.da_best[i + this.pa_start]) );
	      double d_imag = ( this.da_best[ i + this.pr_start]
                        * Math.sin( pi2 * this.da_best[i + this.pa_start]) );
// set in line 3:
	      addPoint( 3, d_real, d_imag, false );
              addPoint( 3, d_real, (- d_imag), false );   // add conj. pair

      } // for i

      no_radii = (this.no_pole_radii - this.no_pole_angles);
// Unpaired roots are placed separately:

      if ( no_radii > 0 )   {

            // As with the zeros, the surplus pole radii are taken from pr_stop downward and
            // plotted as real poles.
            for ( int i=0; i < (no_radii); i++  )  {
// set in line 3:
                  addPoint(3, da_best[ this.pr_stop - i ], 0.0 , false);
            }  // for i

      } // if

// Allpass zeros to be plotted:

      for (int i =0; i< this.no_allp_angles; i++)   {
	      // Allpass roots go into set 3 with the poles, while their reflections across the unit
	      // circle go into set 2 with the zeros.
	      double d_real = ( this.da_best[ i + this.zar_start]
                        * Math.cos( pi2 * this.da_best[i + this.zaa_start]) );
	      double d_imag = ( this.da_best[ i + this.zar_start]
                        * Math.sin( pi2 * this.da_best[i + this.zaa_start]) );
// set in line 3:  (plot with poles - these should match poles)
	      addPoint(3, d_real, d_imag, false);
              addPoint( 3, d_real, (- d_imag), false );      // add conj. pair

// Now plot zero reflected across unit circle:

              double d_radius, d_twin_real, d_twin_imag;

              if ( Math.abs(da_best[ i + this.zar_start]) < 1.e-16 )  {
                     d_radius = 1 / da_best[i + this.zar_start];
              }
              else if ( da_best[i + this.zar_start] > 0. ) {
                       d_radius = 1 / ( da_best[i + this.zar_start] + 1.e-16 );
              }
              else d_radius = 1 / ( da_best[i + this.zar_start] - 1.e-16 );

              d_twin_real = d_radius * Math.cos( pi2 * da_best[i + this.zaa_start]);
              d_twin_imag = d_radius * Math.sin( pi2 * da_best[i + this.zaa_start]);

// set in line 2:
              addPoint( 2, d_twin_real, d_twin_imag, false);
              addPoint( 2, d_twin_real, (- d_twin_imag), false );      // add conj. pair


      } // for i

// Plot unpaired Allpass zero, if any:

    no_radii = (this.no_allp_radii - this.no_allp_angles) ;

      if ( no_radii > 0 )   {

// set in line 3: (plot with poles)
              addPoint(3, da_best[ this.zar_stop ], 0.0 , false);   // imaginary part is always 0.

// Now twin on real axis:

              double d_radius;

              if ( Math.abs( da_best[this.zar_stop]) < 1.e-16 )  {
                     d_radius = 1 / da_best[this.zar_stop];
              }
              else if ( da_best[this.zar_stop] > 0. ) {
                       d_radius = 1 / ( da_best[this.zar_stop] + 1.e-16 );
              }
              else d_radius = 1 / ( da_best[this.zar_stop] - 1.e-16 );
// set in line 2:
              addPoint( 2, d_radius, 0., false);

      } // if


} // plotZerosAndPoles()






/**
 * Parameters are loaded before initPointsPersistence so that sets 2 and 3 are sized to the current
 * degrees. The circle is added and drawn first. i_init_flag is cleared before the roots are added,
 * so the final paint only redraws instead of rebuilding and adding every point a second time.
 */
public void refreshImage()  {

    setPZparameters( callingScreen.getPZparameters() );

    this.initPointsPersistence();
    init();

    plotUnitCircle();

    drawPlot(this._graphics,true );

    this.i_init_flag = 0;


    plotZerosAndPoles();

    paint( this._graphics );


} // refreshImage


/**
 * Reloads the parameters on each repaint but rebuilds the points only while i_init_flag is 1;
 * otherwise it redraws what is stored. Drawing goes through the stored _graphics rather than the
 * Graphics argument.
 */
public void  paint(Graphics g)  {

    setPZparameters( callingScreen.getPZparameters() );

    if ( this.i_init_flag == 1)   {

	this.initPointsPersistence();
        init();

        plotUnitCircle();
        // Cleared before plotZerosAndPoles, the same order as in refreshImage.
        this.i_init_flag = 0;
	plotZerosAndPoles();

    } // if

    drawPlot(this._graphics,true );

} //  paint()


public void setInitFlag(int init_flg)  {

  this.i_init_flag = init_flg;

}


} // ZeroPolePlotGraph
