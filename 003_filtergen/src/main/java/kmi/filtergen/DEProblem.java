/*
 * Builds a piecewise magnitude tolerance scheme from the settings of a FilterScreen, reads that
 * scheme back as lowpass, highpass or bandpass parameters, and lays out index ranges for pole and
 * zero values in one parameter vector. init_tolerance_scheme fills static upper and lower arrays
 * of (frequency, limit) points, with frequencies as fractions of the sample rate ending at 0.5.
 * parseToleranceScheme must follow it, since it reads those same static arrays and writes gain,
 * band edges, transition width, ripple, attenuation and type into data. computePoleZeroPointers
 * turns the numerator and denominator degrees into contiguous inclusive index ranges, which
 * getPZparameters packs and setPZpointers can overwrite. initMisc prepares the best buffer and
 * sampling points, and subclasses supply coefficients and the per-frequency value through the
 * abstract methods.
 */
package kmi.filtergen;

/**
 *  The class     DEProblem
 *  <p>
 *  The class contains the initialization of the tolerance scheme
 *  used for testing solutions against in the lowpass, highpass, and bandpass cases.
 */

public abstract class DEProblem
{
    /**
     * Platform line separator; parseToleranceScheme uses it to join two trace lines into one
     * document.fds message.
     */
    public       static final String     EOL = System.getProperty("line.separator");
    /**
     * parseToleranceScheme writes every result of its classification here, including zeros when no
     * filter type fits.
     */
    public               Data     data = new Data();

    /**
     * Type codes compared against getFilterType in init_tolerance_scheme and returned by
     * parseToleranceScheme, where 0 means no type fits.
     */
    static        final int   LOWPASS = 1;
    static        final int   HIGHPASS = 2;
    static        final int   BANDPASS = 4;

    /**
     * Fractions of the normalised first corner: DELTA sets the transition width and FUDGE the step
     * back from a transition edge; for a corner of 0.125 they give 0.025 and 0.0125.
     */
    static        final double   DELTA = .2;
    static        final double   FUDGE = .1;

    public        static String   samplingGranularity = "coarse";

    // Size of the best[] buffer allocated in initMisc()
    int	 MaxBest = 100;
    public static final int NAPTIME  = 10;

    /**
     * Allocated with MaxBest entries by initMisc, or replaced outright by the array handed to
     * getBest.
     */
    double []best;

    int dim;

    /**
     * Set by init_tolerance_scheme, computePoleZeroPointers and initMisc; parseToleranceScheme
     * reads it without setting it, so one of those must run first.
     */
    FilterScreen callingScreen;

        
    double pi = Math.PI;
    double pi2 = 2.0*pi;
    
    /**
     * Read by the length check in init_tolerance_scheme; the four arrays below are sized from it
     * once, when the class loads, and keep that size if it changes later.
     */
    static	int MAXLEN = 10;

    /**
     * Static, so every instance shares one tolerance scheme: init_tolerance_scheme on any instance
     * replaces what parseToleranceScheme and the static getters read for all of them. Index k of
     * an omega array and the matching limit array form one (frequency, limit) point.
     */
    static double[] da_mag_upper_limit = new double[MAXLEN];;
    static double[] da_mag_lower_limit = new double[MAXLEN];;
    static double[] da_mag_upper_omega = new double[MAXLEN];;
    static double[] da_mag_lower_omega = new double[MAXLEN];;
    
    static int  i_mag_upper_len;  // # of upper pass curve entries
    static int  i_mag_lower_len;  // # of lower pass curve entries
    
    /**
     * Degrees set through setNumDeg and setDenomDeg; computePoleZeroPointers derives the radius
     * and angle counts from them.
     */
    int  num_deg, denom_deg ;
    int	 nzlin_pair, nzallp_pair;
    int	 no_zero_radii, no_zero_angles, no_pole_radii, no_pole_angles;
    int	 no_linzero_radii, no_linzero_angles, no_allp_radii, no_allp_angles;
    /**
     * Inclusive start and stop indexes of each group in one parameter vector, laid out by
     * computePoleZeroPointers or read in by setPZpointers.
     */
    int	 zr_start, zr_stop, za_start, za_stop;
    int	 pr_start, pr_stop, pa_start, pa_stop;
    int	 zlr_start, zlr_stop, zla_start, zla_stop;
    int	 zar_start, zar_stop, zaa_start, zaa_stop;
       
    double a0;
    /**
     * Set by initMisc to 1/ln 10, so multiplying a natural logarithm by it gives the base-10
     * logarithm.
     */
    double d_one_over_log10;

    /**
     * After initMisc this names the da_rc array itself, not a copy, so writes through either name
     * are seen by both.
     */
    double[]    da_sampling;

  
	//*******************************************************
    // da_rc[] -- sampling points copied into da_sampling by initMisc()

    double[] da_rc = {
    		0.000000000000,0.030153689607,0.116977778441,0.250000000000,
    		0.413175911167,0.586824088833,0.750000000000,0.883022221559,
    		0.969846310393,1.000000000000,
    
    		0.000621539390539,0.0392618940648,0.133474064085,
    		0.271894671323,0.437828147676,0.611260466978,0.771273131933,
    		0.898566253611,0.977786402893,
    		
    		0.002484612317300,0.0495155660488,0.150881590957,
    		0.294356448435,0.462634953207,0.635420234072,0.791871836117,
    		0.913119387158,0.984538643115,
    		
    		0.005584586887440,0.0608892133149,0.169157081202,
    		0.317329487817,0.487534654131,0.659243325126,0.811744900929,
    		0.926645440816,0.990086243924,
    		
    		0.00991375607573,0.0733545591839,0.188255099071,
    		0.340756674874,0.512465345869,0.682670512183,0.830842918798,
    		0.939110786685,0.994415413113,
    		
    		0.0154613568855,0.086880612842,0.208128163883,
    		0.364579765928,0.537365046793,0.705643551565,0.849118409043,
    		0.950484433951,0.997515387683,
    		
    		0.022213597106900,0.101433746389,0.228726868067,
    		0.388739533022,0.562171852324,0.728105328677,0.866525935915,
    		0.960738105935,0.999378460609};
	//*******************************************************

    public abstract void      reset_degrees();
    public abstract int       get_a_degree();
    public abstract double[]  coeffi_a  ( double[] a );
    public abstract int       get_b_degree();
    public abstract double[]  coeffi_b  ( double[] b );
    /**
     * Implemented by subclasses; returns one double for coefficient arrays a and b, their degrees
     * i_n_a and i_n_b, and the frequency _w.
     */
    public abstract double    amag_ab   ( double[] a, double[] b, int i_n_a, int i_n_b, double _w );

    /**
     * Fills the shared upper and lower arrays from the screen's ripple, attenuation, corners and
     * sample rate, choosing the layout from the upper length: 4 for lowpass or highpass, 6 for
     * bandpass. The upper passband limit is ripple/3 and the lower one -2*ripple/3, so the band
     * between them is exactly the ripple wide; ripple 0.3 gives 0.1 and -0.2. The lower length
     * does not select the layout; each branch writes two lower points.
     */
    public int init_tolerance_scheme( FilterScreen screen )
    // This routine initializes the double arrays of the tolerance scheme
    // with the upper and lower magnitude constraints.
    {
	// Stays 1 unless the scheme is too long; the bandpass branch returns 0 directly instead.
	int ic_return = 1;
	double    delta, fudge, d_corner, d_corner1, d_corner2, h, dtemp;
	double    upp_stopband_attn, upp_passband_limit, low_passband_limit;
	this.callingScreen = screen;

	// Nine fixed fraction digits without grouping, used only for the delta, fudge and corner trace
	// lines.
	java.text.DecimalFormat DV = new java.text.DecimalFormat();
	DV.setMinimumFractionDigits( 9 );
	DV.setMaximumFractionDigits( 9 );
	DV.setGroupingUsed( false );

	// When document.doFilterDoc is set, each trace text is stored in document.fds, printed, and
	// passed to document.writeDoc; with it off these guarded lines have no effect.
	if(document.doFilterDoc) document.fds	= "DEP.j  init_tolerance_scheme()";
	if(document.doFilterDoc) System.out.println( document.fds );
	if(document.doFilterDoc) document.writeDoc(  document.fds );

	// move magnitude limits from 'screen' into arrays da_mag_limit ...
	i_mag_upper_len  =  this.callingScreen.getUpperLength();
	i_mag_lower_len  =  this.callingScreen.getLowerLength();
	// A rejected scheme sets both shared lengths to 0, so getUpperLen and getLowerLen report 0.
	// An upper length other than 4 or 6 writes no entries at all.
	if ((i_mag_upper_len > MAXLEN) || (i_mag_lower_len > MAXLEN))
	{
	    System.out.println( "Number of entries for upper or lower magnitude tolerance scheme > " + MAXLEN );
	    ic_return = 0;
	    i_mag_upper_len = 0;
	    i_mag_lower_len = 0;
	}
	else
	{
	    dtemp  = (this.callingScreen.getRipple())/3.0;
	    upp_passband_limit = dtemp;
	    low_passband_limit = dtemp * -2.0;
	    
	    // lp
	    if (i_mag_upper_len == 4)
	    {
			// Within the four-entry layout the screen's type picks lowpass or highpass; the two
			// branches mirror each other.
			if ( this.callingScreen.getFilterType() == LOWPASS)
			{
				// Construct upper magnitude frequency array
				// First frequency bound is always zero
				// with d_corner decimalized by this.callingScreen.getSampleRate().
				d_corner	= (this.callingScreen.getFirstCorner()) /(this.callingScreen.getSampleRate() );
			  	// Worked lowpass case: corner 1000 at sample rate 8000 gives d_corner 0.125, delta
			  	// 0.025 and fudge 0.0125, so the upper points become (0, pass), (0.1375, pass),
			  	// (0.15, stop), (0.5, stop) and the lower points (0, low), (0.125, low).
			  	delta		= DELTA * d_corner;
				fudge		= FUDGE * d_corner;
				if(document.doFilterDoc) document.fds	= "de:  itol()  delta= "+DV.format(delta)+"  fudge= "+DV.format(fudge);
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc)  document.writeDoc(  document.fds );
				
				// The stopband limit is twice the attenuation divided by five, that is two fifths
				// of it; an attenuation of 50 gives 20.
				h			= (this.callingScreen.getAttenuation())*2.0;
				upp_stopband_attn	= h / 5.0; 
				
				// At least a delta band between two corners
				if ((d_corner + delta) >= .5)
				{
				    // delta keeps the value taken from the unclamped corner, so the corner moves
				    // to one delta below 0.5 and the transition edge d_corner + delta lands at
				    // 0.5.
				    d_corner	= .5 - delta;
				    if(document.doFilterDoc) document.fds	= "de:  itol()  corner adjusted = "+DV.format(d_corner);
					if(document.doFilterDoc) System.out.println( document.fds );
					if(document.doFilterDoc) document.writeDoc(  document.fds );
				}
				da_mag_upper_omega[0] = 0;
				da_mag_upper_limit[0] = upp_passband_limit ;
				if(document.doFilterDoc) document.fds	= "de:  itol()  u[0]= "+da_mag_upper_omega[0]+"  "+da_mag_upper_limit[0];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				// Index 2 is computed before index 1 because the fallback for index 1 depends on
				// the capped value of index 2.
				da_mag_upper_omega[2] = d_corner + delta;
				// An edge at 0.5 is pulled to .4999 so it stays below the last upper point, which
				// is fixed at 0.5.
				if ( da_mag_upper_omega[2] >= .5 )  da_mag_upper_omega[2] = .4999;
				da_mag_upper_omega[1] = d_corner + delta - fudge;
				// If even the point one fudge before the edge reaches 0.5, it is placed one fudge
				// before the capped edge, so the pass plateau still ends before the transition.
				if ( da_mag_upper_omega[1] >= .5 )  da_mag_upper_omega[1] = da_mag_upper_omega[2] - fudge;
				da_mag_upper_limit[1] =   upp_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[1]= "+da_mag_upper_omega[1]+"  "+da_mag_upper_limit[1];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
				
				da_mag_upper_limit[2] =  upp_stopband_attn;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[2]= "+da_mag_upper_omega[2]+"  "+da_mag_upper_limit[2];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				da_mag_upper_omega[3] = 0.5;
				da_mag_upper_limit[3] =  upp_stopband_attn;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[3]= "+da_mag_upper_omega[3]+"  "+da_mag_upper_limit[3];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				// Construct low magnitude frequency array
				da_mag_lower_omega[0] = 0;
				da_mag_lower_limit[0] = low_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  l[0]= "+da_mag_lower_omega[0]+"  "+da_mag_lower_limit[0];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				// The lower curve covers only 0 to d_corner, so between the corner and 0.5 the
				// response is bounded only from above.
				da_mag_lower_omega[1] = d_corner;
				da_mag_lower_limit[1] = low_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  l[1]= "+da_mag_lower_omega[1]+"  "+da_mag_lower_limit[1];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
			}
			
			// hp
			else if ( this.callingScreen.getFilterType() == HIGHPASS)
			{
				// Construct upper magnitude frequency array
				// First frequency bound is always zero
				d_corner		= (this.callingScreen.getFirstCorner()) /(this.callingScreen.getSampleRate());
			  	// Worked highpass case with d_corner 0.125: upper points (0, stop), (0.1, stop),
			  	// (0.1125, pass), (0.5, pass) and lower points (0.125, low), (0.5, low); the
			  	// stopband ends one delta below the corner.
			  	delta			= DELTA * d_corner;
				fudge			= FUDGE * d_corner;
				if(document.doFilterDoc) document.fds	= "de:  itol()  delta= "+DV.format(delta)+"  fudge= "+DV.format(fudge);
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
				
				h					= (this.callingScreen.getAttenuation())*2.0;
				upp_stopband_attn	= h / 5.0; 
				
				// At least a delta band between two corners
				if ((d_corner - delta) < 0)
				{
				    // delta is a fifth of d_corner, so d_corner - delta falls below zero only when
				    // the corner itself is negative; the corner then becomes delta.
				    d_corner = delta;
				    if(document.doFilterDoc) document.fds	= "de:  itol()  corner adjusted = "+DV.format(d_corner);
					if(document.doFilterDoc) System.out.println( document.fds );
					if(document.doFilterDoc) document.writeDoc(  document.fds );
				}
				da_mag_upper_omega[0] = 0;
				da_mag_upper_limit[0] = upp_stopband_attn ;
				if(document.doFilterDoc) document.fds	= "de:  itol()  u[0]= "+da_mag_upper_omega[0]+"  "+da_mag_upper_limit[0];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
				
				da_mag_upper_omega[1] = d_corner - delta;
				da_mag_upper_limit[1] = upp_stopband_attn;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[1]= "+da_mag_upper_omega[1]+"  "+da_mag_upper_limit[1];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
				
				// The rise to the passband level starts one fudge after the stopband edge, so u[1]
				// and u[2] are fudge apart.
				da_mag_upper_omega[2] = d_corner - delta + fudge;
				da_mag_upper_limit[2] =  upp_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[2]= "+da_mag_upper_omega[2]+"  "+da_mag_upper_limit[2];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				da_mag_upper_omega[3] = 0.5;
				da_mag_upper_limit[3] =  upp_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  u[3]= "+da_mag_upper_omega[3]+"  "+da_mag_upper_limit[3];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				// Construct low magnitude frequency array
				da_mag_lower_omega[0] = d_corner;
				da_mag_lower_limit[0] = low_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  l[0]= "+da_mag_lower_omega[0]+"  "+da_mag_lower_limit[0];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				da_mag_lower_omega[1] = 0.5;
				da_mag_lower_limit[1] = low_passband_limit;
				if(document.doFilterDoc) document.fds = "de:  itol()  l[1]= "+da_mag_lower_omega[1]+"  "+da_mag_lower_limit[1];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
			}
			else
			{
				// An unrecognised type writes no points and still returns 1, so the arrays keep
				// whatever points they held before.
				System.out.println( "Incorrect specification for Low or Highpass Filter" );
			}
	    }
		// bp
		else if (i_mag_upper_len == 6)
		{
			// Construct upper magnitude frequency array
		    d_corner1		= (this.callingScreen.getFirstCorner())  /(this.callingScreen.getSampleRate() );
		    d_corner2		= (this.callingScreen.getSecondCorner()) /(this.callingScreen.getSampleRate() );
		  	// Both delta and fudge come from the first corner only, so the same widths apply at
		  	// the upper band edge.
		  	delta			= DELTA * d_corner1;
			fudge			= FUDGE * d_corner1;
			if(document.doFilterDoc) document.fds	= "de:  itol()  delta= "+DV.format(delta)+"  fudge= "+DV.format(fudge);
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );

			h					= (this.callingScreen.getAttenuation())*2.0;
			upp_stopband_attn	= h / 5.0; 
		  	
		  	// At least a delta band between two corners
		    if ((d_corner1 - delta) < 0)
		    {
		      d_corner1 = delta;
			    if(document.doFilterDoc) document.fds	= "de:  itol()  corner1 adjusted = "+DV.format(d_corner1);
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
			}
			
			if ((d_corner2 + delta) > .5)
		    {
				// The second corner is pulled back so its transition edge d_corner2 + delta does
				// not pass 0.5; a corner of 0.49 with delta 0.025 becomes 0.475.
				d_corner2 = .5 - delta;
			    if(document.doFilterDoc) document.fds	= "de:  itol()  corner2 adjusted = "+DV.format(d_corner2);
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
			}
			// Returns 0 when clamping leaves the corners crossed or equal, and in that case no
			// array entry is written. An oversize scheme also returns 0; every other path returns 1.
			if (d_corner2 <= d_corner1) return 0;
			
			// Worked bandpass case: corners 1000 and 2000 at 8000 give 0.125 and 0.25, delta 0.025
			// and fudge 0.0125, so the upper points are (0, stop), (0.1, stop), (0.1125, pass),
			// (0.2625, pass), (0.275, stop), (0.5, stop) and the lower points (0.125, low), (0.25,
			// low).
			da_mag_upper_omega[0] = 0;
			da_mag_upper_limit[0] = upp_stopband_attn;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[0]= "+da_mag_upper_omega[0]+"  "+da_mag_upper_limit[0];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			da_mag_upper_omega[1] = d_corner1 - delta;
			da_mag_upper_limit[1] =   upp_stopband_attn ;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[1]= "+da_mag_upper_omega[1]+"  "+da_mag_upper_limit[1];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			da_mag_upper_omega[2] = d_corner1 - delta + fudge;
			da_mag_upper_limit[2] = upp_passband_limit;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[2]= "+da_mag_upper_omega[2]+"  "+da_mag_upper_limit[2];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			// Index 4 comes first, as in the lowpass branch, because the fallback for index 3 is
			// taken from the capped index 4.
			da_mag_upper_omega[4] = d_corner2 + delta;
			if ( da_mag_upper_omega[4] >= .5 )  da_mag_upper_omega[4] = .4999;
			da_mag_upper_omega[3] = d_corner2 + delta - fudge;
			if ( da_mag_upper_omega[3] >= .5 )  da_mag_upper_omega[3] = da_mag_upper_omega[4] - fudge ;
			da_mag_upper_limit[3] = upp_passband_limit ;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[3]= "+da_mag_upper_omega[3]+"  "+da_mag_upper_limit[3];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			da_mag_upper_limit[4] = upp_stopband_attn ;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[4]= "+da_mag_upper_omega[4]+"  "+da_mag_upper_limit[4];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			da_mag_upper_omega[5] = 0.5;
			da_mag_upper_limit[5] = upp_stopband_attn ;
			if(document.doFilterDoc) document.fds = "de:  itol()  u[5]= "+da_mag_upper_omega[5]+"  "+da_mag_upper_limit[5];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			// Construct low magnitude frequency array
			da_mag_lower_omega[0] = d_corner1;
			da_mag_lower_limit[0] = low_passband_limit ;
			if(document.doFilterDoc) document.fds = "de:  itol()  l[0]= "+da_mag_lower_omega[0]+"  "+da_mag_lower_limit[0];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
			
			da_mag_lower_omega[1] = d_corner2;
			da_mag_lower_limit[1] = low_passband_limit ;
			if(document.doFilterDoc) document.fds = "de:  itol()  l[1]= "+da_mag_lower_omega[1]+"  "+da_mag_lower_limit[1];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
		}  // end of band pass setting
	} 	// end else

    	return ic_return;
    } // end of  init_tolerance



    /**
     * Reads the shared tolerance arrays back, works out which filter shape they describe, stores
     * gain g, band edges f_lower and f_upper, transition width delta, pass_ripple, stop_attn and
     * the type code in data, and returns that code. The upper curve is reduced to five points: its
     * first entry, the two entries on either side of the first change of level, and the two on
     * either side of the second change; the order of those levels decides the shape. The screen's
     * getFilterIdentifierIdx must then agree with that shape, or the result is 0.
     */
    public int parseToleranceScheme( FilterScreen k )
    {
		double[]     mag_upper      = new double[5];
		double[]     omg_upper      = new double[5];
		double[]     mag_low 		= new double[5];
		double[]     omg_low    	= new double[5];
		
		// e is the tolerance for treating two limits as one level while walking a plateau; the
		// level comparisons further down use exact equality.
		double    h, e = .000000001;
		double    g=0, f_lower=0, f_upper=0, delta=0, stop_attn=0, pass_ripple=0;
		// The three flags start as candidates and are cleared as the level order rules shapes out;
		// the rules leave at most one of them at 1, so at most one check block below writes g and
		// the other results.
		int  i=0, i_lp=1, i_hp=1, i_bp=1;
		int  i_n_u=0, i_n_low=0;
		int  filtertype=0, tempFilIdx=0;;

		if(document.doFilterDoc) document.fds	= "DEP.j  parseToleranceScheme()";
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );

		java.text.DecimalFormat DV = new java.text.DecimalFormat();
		DV.setMinimumFractionDigits( 9 );
		DV.setMaximumFractionDigits( 9 );
		DV.setGroupingUsed( false );

		java.text.DecimalFormat FOUR = new java.text.DecimalFormat();
		FOUR.setMinimumFractionDigits( 4 );
		FOUR.setMaximumFractionDigits( 4 );
		FOUR.setGroupingUsed( false );

		// Sentinels -1000 and -1 mark points not read from the scheme; the checks below test
		// omg_low[0] against -1.
		for (i=0 ; i<5 ; i++)
		{
			mag_upper[i]   = -1000;
			omg_upper[i]   = -1;
			mag_low[i] 	 = -1000; 
			omg_low[i]     = -1;
		}


		// Get constraints and check for lowpass, highpass and band pass options
		i_n_u   = i_mag_upper_len;
		i_n_low = i_mag_lower_len;

		// With one entry or none in either curve there is no plateau to walk, so the type stays 0,
		// the screen is not consulted, and data receives the zero defaults.
		if ((i_n_u <= 1) || (i_n_low <= 1) )
		{
			// no filter type identified
			filtertype = 0;
		}
		else
		{
			i=0;
			mag_upper[0] = da_mag_upper_limit[i];
			omg_upper[0] = da_mag_upper_omega[i];
			if(document.doFilterDoc) document.fds	= "de:  ptol()  mag_upper[0]= "+mag_upper[0]+"  omg_upper[0]="+omg_upper[0];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );

			// move i to the next distinct magnitude upper bound
			// Check to see if # of magnitude upper bounds set is correct for
			// LOW, HIGH passes
			i++;
			// Advances past every entry at the first level; the bound i < i_n_u-1 stops the walk
			// on the last entry, so i stays on a written point. In the lowpass case it stops at i
			// = 2, pairing (0.1375, pass) with (0.15, stop).
			while ((Math.abs(da_mag_upper_limit[i]-mag_upper[0]) < e)
				    && (i < (i_n_u-1)) )
			{
				i++;
			}
	
			if(document.doFilterDoc) document.fds	= "de:  ptol()  1st up j= "+i;
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
	
			mag_upper[1] = da_mag_upper_limit[i-1];
			omg_upper[1] = da_mag_upper_omega[i-1];
			mag_upper[2] = da_mag_upper_limit[i];
			omg_upper[2] = da_mag_upper_omega[i];
	
			if(document.doFilterDoc) document.fds = "de:  ptol()  mag_u[1]= "+mag_upper[1]+"   omg_u[1]= "+omg_upper[1];
			if(document.doFilterDoc) document.fds+= EOL+ "de:  ptol()  mag_u[2]= "+mag_upper[2]+"   omg_u[2]= "+omg_upper[2];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );

			
			// A rise after the first plateau rules out lowpass, a fall keeps only lowpass, and no
			// change rules out all three.
			if ( mag_upper[2] > mag_upper[0] )
			{
				i_lp = 0;
			}
			else if ( mag_upper[2] == mag_upper[0] )
			{
				// no distinct second bound: no filter type fits
				i_lp = 0;
			    i_hp = 0;
			    i_bp = 0;
			}
			// lowpass case 
			else
			{
				i_hp = 0;
			    i_bp = 0;
			}
		
			
			// Check to see if # of magnitude upper bounds set is correct
			// LOW, HIGH passes
			i++;
			// Same walk over the second level. In a four-entry scheme i is already 3 and stays
			// there, so the pair is entries 2 and 3; in the bandpass case it stops at 4, pairing
			// (0.2625, pass) with (0.275, stop).
			while ( ( Math.abs(da_mag_upper_limit[i] - mag_upper[2]) < e)
					&&(i < (i_n_u-1)) )
			{
				i++;
			}
	
			if(document.doFilterDoc) document.fds = "de:  ptol()  2nd up j= "+i;
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );
		
			
			mag_upper[3]  = da_mag_upper_limit[i-1];
			omg_upper[3]  = da_mag_upper_omega[i-1];
			mag_upper[4]  = da_mag_upper_limit[i];
			omg_upper[4]  = da_mag_upper_omega[i];

			if(document.doFilterDoc) document.fds = "de:  ptol()  mag_u[3]= "+mag_upper[3]+"  omg_u[3]= "+omg_upper[3];
			if(document.doFilterDoc) document.fds+= EOL+"de:  ptol()  mag_u[4]= "+mag_upper[4]+"  omg_u[4]= "+omg_upper[4];
			if(document.doFilterDoc) System.out.println( document.fds );
			if(document.doFilterDoc) document.writeDoc(  document.fds );

			
			// Decides between highpass and bandpass only while both are still open: a second rise
			// rules out both, a flat end keeps highpass, and a fall back down keeps bandpass.
			if ( mag_upper[4] > mag_upper[2] )
			{
			    if ((i_hp == 1) && (i_bp == 1))
			    {
					i_hp = 0;
			    	i_bp = 0;
			    }
			}
			else if ( mag_upper[4] == mag_upper[2] )
			{
			    if ((i_hp == 1) && (i_bp == 1))
			    i_bp = 0;
			}
			// bandpass case
			else
			{
			    if ((i_hp == 1) && (i_bp == 1)) i_hp = 0;
			}
		
			// Check for lowpass
			if (i_lp == 1)
			{
				i = 0;
				mag_low[i] = da_mag_lower_limit[i];
				omg_low[i] = da_mag_lower_omega[i];
				i++;
				
				// ---------------------------------------------------
				//    there are just 2 parameters  --  lowpass 
				// ---------------------------------------------------
				while (  ( Math.abs(da_mag_lower_limit[i]-mag_low[0])<e) && (i<(i_n_low-1)) && (i_n_low==2) )
				{
				    i++;
				}
				// i is 1 when that loop is reached and the loop also requires i_n_low to be 2, so
				// its bound i < 1 never holds; mag_low[0] and omg_low[0] therefore come from lower
				// entry 1, the corner point (0.125, low) in the worked case.
				mag_low[0] = da_mag_lower_limit[i];
				omg_low[0] = da_mag_lower_omega[i];
				
				// 	lowpass에서 low[1]은 의미가 없다
				
				// Conditions : omg_low[0] != -1, omg_low[0] < omg_upper[2], mag_low[0] < mag_upper[0]
				if (  ( omg_low[0] ==  -1) || !(omg_low[0] < omg_upper[2]) || !(mag_low[0] < mag_upper[0])  )
				{
				    i_lp = 0;
				}
				else
				{
				  	// Worked lowpass result: g is the pass limit 0.1, the band runs from 0 to
				  	// 0.125, delta is 0.15 - 0.125 = 0.025, and pass_ripple is 0.1 - (-0.2) = 0.3,
				  	// the screen's ripple.
				  	g = mag_upper[0];
				  	f_lower = 0;
				  	f_upper = omg_low[0];
				 
				  	delta = omg_upper[2]-omg_low[0];
				  	stop_attn   = mag_upper[0] - mag_upper[2];
				  	pass_ripple = mag_upper[0] - mag_low[0];
				  	
					if(document.doFilterDoc) document.fds = "de:  ptol()  i_lp  (2-1)  g= "+g
					+"  delta= "+DV.format(delta);
					if(document.doFilterDoc) System.out.println( document.fds );
					if(document.doFilterDoc) document.writeDoc(  document.fds );
				}
			} // end i_lp = 1

			
			// Check for highpass
			if (i_hp == 1) 
			{
				i = 0;
				mag_low[i] = da_mag_lower_limit[i];
				omg_low[i] = da_mag_lower_omega[i];
				i++;
				// The walk over the lower curve stops on the first entry at a different level or
				// on the last entry; for the two-entry highpass scheme it stays at 1, so
				// omg_low[1] is 0.5.
				while ( ( Math.abs(da_mag_lower_limit[i]-mag_low[0]) < e) && (i < (i_n_low-1)) )
				{
			    i++;
				}
				mag_low[1] = da_mag_lower_limit[i];
				omg_low[1] = da_mag_lower_omega[i];
				
				// Conditions : omg_low[0] != -1, omg_low[0] > omg_upper[1], mag_low[0] < mag_upper[2], 2 lower entries
				if (  ( omg_low[0] ==  -1) || !(omg_low[0] > omg_upper[1]) 
					|| !(mag_low[0] < mag_upper[2]) || !(i_n_low==2)  
				   )
				{
				    i_hp = 0;
				}
				else
				{
				  	// Worked highpass result with corner 0.125: the band runs from 0.125 to 0.5
				  	// and delta is 0.125 - 0.1 = 0.025; g, stop_attn and pass_ripple are measured
				  	// from the pass limit mag_upper[2].
				  	g = mag_upper[2];
				  	f_lower = omg_low[0];
				  	f_upper = 0.5;
				  	delta = omg_low[0] -omg_upper[1];
				  	stop_attn = mag_upper[2] - mag_upper[0];
				  	pass_ripple = mag_upper[2] - mag_low[0];
				
					if(document.doFilterDoc) document.fds = "de:  ptol()  i_hp  (0-1)  g= "+g
					+"  delta= "+DV.format(delta);
					if(document.doFilterDoc) System.out.println( document.fds );
					if(document.doFilterDoc) document.writeDoc(  document.fds );
				}
			} // end i_hp = 1

	
			// bp identify
			if (i_bp == 1)
			{
				i = 0;
				mag_low[i] = da_mag_lower_limit[i];
				omg_low[i] = da_mag_lower_omega[i];
	
				if(document.doFilterDoc) document.fds = "de:  ptol()  i_bp  mag_low[0]= "+mag_low[0]+"  omg_lower[0]= "+omg_low[0];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				i++;
				while ( ( Math.abs(da_mag_lower_limit[i]-mag_low[0]) < e) && (i < (i_n_low-1)) )
				{
			    	i++;
				}
				if(document.doFilterDoc) document.fds = "de:  ptol()  i_bp  1st low j= "+i;
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );

				
				// In the bandpass scheme both lower entries share one level, so the walk ends on
				// entry 1 and omg_low[1] is the second corner.
				mag_low[1] = da_mag_lower_limit[i];
				omg_low[1] = da_mag_lower_omega[i];
				
				if(document.doFilterDoc) document.fds = "de:  ptol()  i_bp  mag_low[1]= "+mag_low[1]+"  omg_lower[1]= "+omg_low[1];
				if(document.doFilterDoc) System.out.println( document.fds );
				if(document.doFilterDoc) document.writeDoc(  document.fds );
			
				// Conditions : omg_low[0] != -1, omg_low[0] > omg_upper[1], omg_low[1] < omg_upper[4],
				// mag_low[0] < mag_upper[2], 2 lower entries
				if (  
				( omg_low[0] == -1) || !(omg_low[0] > omg_upper[1]) 
				|| !(omg_low[1] < omg_upper[4]) 
				|| !(mag_low[0] < mag_upper[2]) || !(i_n_low==2)
				) 
				{
				    i_bp = 0;
				}
				else
				{
				  	// Worked bandpass result: band 0.125 to 0.25, with both transition gaps 0.025.
				  	// delta takes the narrower of the gap below the first corner and the gap above
				  	// the second; when the .4999 cap has shortened the upper edge, as with a
				  	// second corner clamped to 0.475, the upper gap is about 0.0249 and wins.
				  	g          = mag_upper[2];
				  	f_lower    = omg_low[0];
				  	f_upper    = omg_low[1];
				  	delta      = omg_low[0] - omg_upper[1];
				  		h = omg_upper[4] - omg_low[1];
				  		if (h < delta)
				  		{
				  		 	delta = h;
				  		}
				  	stop_attn   = mag_upper[2] - mag_upper[0];
				  	pass_ripple = mag_upper[2] - mag_low[0];
				  	
					if(document.doFilterDoc) document.fds = "de:  ptol()  i_bp  g= mag_up[2]= "+g
					+"  (omg_u[4]("+omg_upper[4]+")-omg_low[1]("+omg_low[1]+"))  delta= "+FOUR.format(delta);
					if(document.doFilterDoc) document.fds+= EOL+
					 "de:  ptol()  1_bp  stop_attn= "+FOUR.format(stop_attn)+"  pass_ripple= "+FOUR.format(pass_ripple);
					if(document.doFilterDoc) System.out.println( document.fds );
					if(document.doFilterDoc) document.writeDoc(  document.fds );
				}
			}  // end of bandpass 

		// identify  HPF LPF BPF 
		  
		tempFilIdx = this.callingScreen.getFilterIdentifierIdx();
		
		// The screen's identifier index 0, 1 or 2 must name the shape the limits allowed; a
		// mismatch, or any other index, gives type 0 while data still receives the parameters just
		// computed.
		if ( (tempFilIdx == 0)&&( i_lp == 1 ) )
		{
				filtertype = LOWPASS;  
		}
		else if ( tempFilIdx == 1 && i_hp == 1 )
		{
		       	filtertype = HIGHPASS; 
		}
		else if ( tempFilIdx == 2 && i_bp == 1 ) 
		{  
		    	filtertype = BANDPASS; 
		}
		else
		{  
		    	filtertype = 0; 
		}
		
		if(document.doFilterDoc) this.callingScreen.getFilterType();
		if(document.doFilterDoc) document.fds = "de:  ptol()  filtertype= "+filtertype+"  tempFilIdx= "+tempFilIdx+
		" i_lp= "+i_lp+" i_hp= "+i_hp+" i_bp= "+i_bp;
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );

		} // end else

		// fill in parameters collected
		data.set_f_lower( f_lower );
		// These setters run on every path, so a rejected or unclassified scheme still overwrites
		// data, with zeros for g, edges, delta, ripple and attenuation when no candidate passed
		// its checks.
		data.set_f_upper( f_upper );
		data.set_delta( delta );
		data.set_gain( g );
		data.set_pass_ripple( pass_ripple );
		data.set_stop_attn( stop_attn );
		data.set_filtertype( filtertype );

		return filtertype;
    } // end of parseToleranceScheme 


    
    /**
     * Packs the degrees at 0 and 1, the pair fields at 2 and 3, the eight counts from 4 to 11 and
     * the start and stop of the six ranges from 12 to 27 into one 28-entry array.
     */
    public int[]  getPZparameters()
    {
	 	int[]  pz = new int[28];

		if(document.doFilterDoc) document.fds	= "DEP.j  getPZparameters()";
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );

		pz[  0]   = num_deg;
		pz[  1]   = denom_deg;
		pz[  2] = nzlin_pair;
		pz[  3] = nzallp_pair;
		pz[  4]  = no_zero_radii;
		pz[  5]  = no_zero_angles;
		pz[  6]  = no_pole_radii;
		pz[  7]  = no_pole_angles;
		pz[  8]  = no_linzero_radii;
		pz[  9]  = no_linzero_angles;
		pz[10]  = no_allp_radii;
		pz[11]  = no_allp_angles;
		pz[12]  = zr_start;
		pz[13]  = zr_stop;
		pz[14]  = za_start;
		pz[15]  = za_stop;
		pz[16] = pr_start;
		pz[17] = pr_stop;
		pz[18] = pa_start;
		pz[19] = pa_stop;
		pz[20] = zlr_start;
		pz[21] = zlr_stop;
		pz[22] = zla_start;
		pz[23] = zla_stop;
		pz[24] = zar_start;
		pz[25] = zar_stop;
		pz[26] = zaa_start;
		pz[27] = zaa_stop;
		
		return pz;
    }
 
    /**
     * Reads only the first eight entries, as start and stop of zero radii, zero angles, pole radii
     * and pole angles, so its layout differs from getPZparameters, where those ranges sit at 12 to
     * 19. Each count is recomputed as stop - start + 1: pz {1,3,4,5,6,7,8,9} gives 3 zero radii, 2
     * zero angles, 2 pole radii and 2 pole angles. Degrees and the linear and all-pass fields stay
     * unchanged.
     */
    public void setPZpointers(int[] pz)
    {
		if(document.doFilterDoc) document.fds	= "DEP.j  setPZpointers()";
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );

		zr_start    = pz[0];
		zr_stop     = pz[1];
		za_start    = pz[2];
		za_stop     = pz[3];
		pr_start    = pz[4];
		pr_stop     = pz[5];
		pa_start    = pz[6];
		pa_stop     = pz[7];

		no_zero_radii  = zr_stop - zr_start + 1;
		no_zero_angles = za_stop - za_start + 1;
		no_pole_radii  = pr_stop - pr_start + 1;
		no_pole_angles = pa_stop - pa_start + 1;
    }

    /**
     * Sizes each group from the degrees and lays the groups end to end from index 1: zero radii,
     * zero angles, pole radii, pole angles, then the linear and all-pass groups, whose counts are
     * set to 0 here. With num_deg 5 and denom_deg 4 the ranges are 1-3, 4-5, 6-7 and 8-9, and
     * every later range collapses onto 9.
     */
    public void computePoleZeroPointers(FilterScreen k)
    {
		this.callingScreen = k;
		
		if(document.doFilterDoc) document.fds	= "DEP.j  computePoleZeroPointers()";
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );
	
		// An odd degree gets one more radius than angles: degree 3 gives 2 radii and 1 angle,
		// degree 4 gives 2 and 2.
		no_zero_radii   = num_deg/2 + num_deg%2;
		no_zero_angles  = num_deg/2;
		
		no_pole_radii   = denom_deg/2 + denom_deg%2;
		no_pole_angles  = denom_deg/2;
		
		no_linzero_radii   = 0;
		no_linzero_angles  = 0;
		
		no_allp_radii      = 0;
		no_allp_angles     = 0;
		
		if (no_zero_radii > 0)
		{
		    zr_start  = 1;
		    zr_stop   = zr_start  + no_zero_radii - 1;
		    if (no_zero_angles > 0)
		    {
		    	za_start  = zr_stop + 1;
		    	za_stop   = za_start  + no_zero_angles -1;
		    }
		    else
		    {
			// An empty group gets start and stop both equal to the previous stop, the same shape
			// as a one-entry range, so stop - start + 1 as in setPZpointers reads it as 1; only
			// the count fields tell the two apart.
			za_start  = zr_stop;
			za_stop   = za_start;
		    }
		}
		else
		{
		    // A zero numerator degree leaves both zero ranges at 0, so the pole radii start at
		    // index 1.
		    zr_start  = 0; zr_stop   = 0;
		    za_start  = 0; za_stop   = 0;
		}
	
		if (no_pole_radii > 0)
		{
		    // Pole radii start right after the last zero angle; with num_deg 1 the empty angle
		    // range sits on index 1, so pole radii start at 2.
		    pr_start  = za_stop + 1;
		    pr_stop   = pr_start  + no_pole_radii - 1;
		    if (no_pole_angles > 0)
		    {
		    	pa_start  = pr_stop + 1;
			    pa_stop   = pa_start  + no_pole_angles -1;
		    }
		    else
		    {
				pa_start  = pr_stop;
				pa_stop   = pr_stop;
		    }
		}
		else
		{
		    pr_start  = za_stop;
		    pr_stop   = za_stop;
		    pa_start  = za_stop;
		    pa_stop   = za_stop;
		}
	
		// The linear and all-pass counts were just set to 0, so the else branches run here and the
		// remaining ranges all collapse onto pa_stop.
		if (no_linzero_radii > 0)
		{
		    zlr_start = pa_stop + 1;
		    zlr_stop = zlr_start + no_linzero_radii - 1;
		    if (no_linzero_angles > 0)
		    {
				zla_start = zlr_stop + 1;
				zla_stop  = zla_start +no_linzero_angles -1;
		    }
		    else
		    {
		    	zla_start = zlr_stop;
		    	zla_stop  = zlr_stop;
		    }
		}
		else
		{
		    zlr_start = pa_stop;
		    zlr_stop  = pa_stop;
		    zla_start = pa_stop;
		    zla_stop  = pa_stop;
		}
		
		if (no_allp_radii > 0)
		{
		    zar_start = zla_stop + 1;
		    zar_stop = zar_start + no_allp_radii - 1;
		    if (no_allp_angles > 0)
		    {
		    	zaa_start = zar_stop + 1;
		    	zaa_stop  = zaa_start + no_allp_angles - 1;
		    }
		    else
		    {
				zaa_start = zar_stop;
				zaa_stop  = zar_stop;
		    }
		}
		else
		{
		    zar_start = zla_stop;
		    zar_stop  = zla_stop;
		    zaa_start = zla_stop;
		    zaa_stop  = zla_stop;
		}

		if(document.doFilterDoc) document.fds = "DEP 1428   cPZPrs()   #zr= "+no_zero_radii+"  #za= "+no_zero_angles+"  #pr= "+no_pole_radii+"  #pa" + no_pole_angles;
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );
    }
    
    // Resets the best[] buffer, the log constant, a0 and the sampling points.
    public void initMisc(FilterScreen k)
    {
    	
    	this.callingScreen = k;
    	
    	if(document.doFilterDoc) document.fds	= "DEP 1428   initMisc()  new best[] and da_sampling[]";
		if(document.doFilterDoc) System.out.println( document.fds );
		
    	// A fresh buffer of MaxBest (100) entries, replacing any array handed to getBest earlier.
    	best = new double[MaxBest];
        d_one_over_log10 = 1/Math.log(10.0);
        a0 = .0005;
        da_sampling= new double[64];
        // da_sampling now names the da_rc array itself, which holds 64 values, so changes through
        // either are seen by both.
        da_sampling = da_rc;
    }

    /**
     * Stores the caller's array as best without copying, so later changes on either side are
     * shared; a later initMisc replaces it with a new buffer.
     */
    public void getBest(double[] b)
    {
	    if(document.doFilterDoc) document.fds	= "DEP.j  getBest()";
		if(document.doFilterDoc) System.out.println( document.fds );
		if(document.doFilterDoc) document.writeDoc(  document.fds );
        best = b;
    }
    
    /**
     * The static getters read the one shared scheme. Both lengths are 0 after an oversize scheme;
     * the array getters accept indexes below the array size, 10 entries at the initial MAXLEN, and
     * entries at or past the current length may still hold points from an earlier scheme or 0.
     */
    public static int    getUpperLen()
    {
		return i_mag_upper_len;
    }

    public static int    getLowerLen()
    {
		return i_mag_lower_len;
    }

    /**
     * Indexes pair across getters: the omega and limit at the same index of the upper or lower
     * arrays form one point.
     */
    public static double getUpperConstraintOmega(int i)
    {
		return da_mag_upper_omega[i];
    }

    public static double getLowerConstraintOmega(int i)
    {
		return da_mag_lower_omega[i];
    }

    public static double getUpperConstraintLimit(int i)
    {
		return da_mag_upper_limit[i];
    }

    public static double getLowerConstraintLimit(int i)
    {
		return da_mag_lower_limit[i];
    }

    /**
     * Only stores the degree; the index ranges change only when computePoleZeroPointers runs
     * again.
     */
    public void   setNumDeg( int ii )
    {
		this.num_deg = ii;
    }

    public void   setDenomDeg( int ii )
    {
		this.denom_deg = ii;
    }

    public int    getNumDeg()
    {
		return num_deg;
    }
    public int    getDenomDeg()
    {
		return denom_deg;
    }

}
/* EOF*/
