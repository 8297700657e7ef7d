/*
 * Holds the parameters of one filter design (type, order, band edges, ripple and attenuation) as
 * public fields with defaults, plus fixed-size arrays for coefficients and their lags. The setters
 * only assign fields. polyroots4 stands alone: it factors a 4th-order polynomial into quadratics
 * by Bairstow iteration and reports the magnitude and the angle, in cycles, of two roots.
 */
package kmi.filtergen;

public class Data {

   public int filtertype = 0;
   public double center_frequency = 0;
   public int    f_order          = 0; // Filter order
   public double bandwidth        = 0;
   public double attenuation      = 10.0; // Desired stopband attenuation
   public double roll_off         = 0;
   public double max_min_thresh   = 0;

   public double pass_gain        = 0;
   public double pass_ripple      = 3.0; // Passband ripple
   public double stop_ripple      = 10.0; // Stopband ripple


   public double sample_frequency = 1.0;
   public double f_lower          = 0.1 ;
   public double f_upper          = 0.25;
   public double delta            = 0.02 ;
   public double critical_frequency = 0;
   public double stopband_frequency = 0;

   public int band_number = 0;
   /**
    * max_num_coefs sizes the four arrays in the constructor only; changing it later does not
    * resize them.
    */
   public int max_num_coefs = 32;
   public double[] real_ma_coef;
   public int  [] real_ma_lag;
   public double[] real_ar_coef;
   public int    [] real_ar_lag;


   //---------------------------------------------------
   Data() {
      real_ma_coef = new double[max_num_coefs];
      real_ma_lag  = new int   [max_num_coefs];
      real_ar_coef = new double[max_num_coefs];
      real_ar_lag  = new int   [max_num_coefs];
   } 


   //---------------------------------------------------
   public void set_f_lower( double freq ) {
       this.f_lower = freq;
   }

   public void set_f_upper( double freq ) {
       this.f_upper = freq;
   }

   public void set_delta( double frac ) {
       this.delta = frac;
   }

   public void set_gain( double gain ) {
       this.pass_gain = gain;
   }

   public void set_pass_ripple( double ripple ) {
       this.pass_ripple = ripple;
   }

   public void set_stop_attn( double atten ) {
       // Writes stop_ripple; no setter here touches the attenuation field.
       this.stop_ripple = atten;
   }

   public void set_filtertype( int filtertype ) {
       this.filtertype = filtertype;
   }

   public void set_filterorder( int forder ) {
       this.f_order = forder;
   }

	/* polyroots4 -------------------------------------------------------------- *
	 * Solve the roots of a 4th order polynomial using the Bairstow method.
	 * q  - (i/p) 4th order polynomial coeffs.
	 * r  - (o/p) 0:magnitude of 1st root  1:normalized angle of 1st root
	 *            2:magnitude of next distinct root  3:normalized angle of that root
	 */
	public double[] polyroots4( double[] q )
	{
		double eps = 1E-12, ba, bb, b, c, d, f;
		int i, j, k, n_deg, n_it = 1000;
		int np1 = 5, np2 = 6, N = 4;
		// Arrays are 1-based: q[0..4] goes to a[1..5], with a[1] the highest-order coefficient.
		double[] a = new double[6];
		double[] p = new double[6];
		double[] u = new double[6];
		double[] dp = new double[6];
		double[] r = new double[4];
		double[] re_z = new double[6];
		double[] im_z = new double[6];

		//--------------------------------------------------- map coeffs to internal a
		for(i=0; i<=N; i++) a[i+1] = q[i];

		np1 = N+1;
		np2 = N+2;
		n_deg = N;
		int nr= 0;

		//------------------------------------------------------ start root finding loop
		do
		{
			//------------------------------------------------------ starting values
			ba=.5;
			bb=.5;
			do
			{
				// Synthetic division by x^2 + ba x + bb: p holds the quotient followed by the
				// remainder terms p[n_deg] and p[np1], while dp applies the same recursion to p
				// and gives the partial derivatives for Newton's step.
				p[0] = 0; dp[0] = 0;
				p[1] = 1;    dp[1] = 1;
				i = 1; j = 0;
				for(k=2; k<=np1; k++) 
				{
					p[k]  = a[k] - ba*p[i] - bb*p[j] ;
					dp[k] = p[k] - ba*dp[i] - bb*dp[j] ;
					i++;
					j++;
				}

				k= n_deg-1;
				j= n_deg-2;
				// c is the determinant of the 2x2 Newton system; b and d are the corrections to ba
				// and bb.
				c = dp[k]*dp[k] - (dp[n_deg]-p[n_deg])*(dp[j]);
				b = (p[n_deg]*dp[k] - p[np1]*dp[j])/c;
				d = (p[np1]*dp[k] - (dp[n_deg]-p[n_deg])*p[n_deg])/c;
				ba = ba + b;
				bb = bb + d;

				// The budget of 1000 iterations is shared by all factors and never reset per
				// factor; when it runs out, r is returned still all zero.
				n_it = n_it-1;
				if (n_it<0) {
					System.out.println("cannot find polynomial roots");
					return r;
				}
			} while (  !(Math.abs(b) < eps) || !(Math.abs(d) < eps) );
			// Roots of x^2 + ba x + bb. For example, ba = 0 and bb = 1 give a discriminant of -4,
			// so c = 1, d = 0 and the pair 0 ± 1i; both slots store +c as the imaginary part.
			b = ba*ba - 4*bb;
			if (b < 0) 
			{ 
				c = Math.sqrt(Math.abs(b))/2;
				d = -ba/2; 
				re_z[nr]=d;im_z[nr]=c;
				nr = nr+1 ;
				re_z[nr]=d;im_z[nr]=c;
				nr = nr+1 ;
			} else
			{ 
				// Real case: ba = -3 and bb = 2 give c = 1, so the roots are (1+3)/2 = 2 and
				// (1-3)/-2 = 1.
				c = Math.sqrt(b);
				d = (c - ba)/2; 
				re_z[nr]=d; im_z[nr]=0; nr = nr+1 ;
				d = (c + ba)/(-2); 
				re_z[nr]=d; im_z[nr]=0; nr = nr+1 ;
			}
			// Deflation lowers the degree by two and makes the quotient the new polynomial; for N
			// = 4 the degree goes 4, 2, 0.
			n_deg = n_deg-2;
			np1   = np1-2;
			np2   = np2-2;

			if (n_deg>=2) 
			{
				for(k=1; k<=np1; k++) a[k]=p[k];
			}  
		} while (n_deg>=2);

		if (n_deg== 1) 
		{ 
			re_z[nr]=-p[2]; im_z[nr]=0; nr = nr+1 ;
		}

		// Angles are in cycles: atan(im/re)/(2π) when re >= 0, otherwise (π - atan|im/re|)/(2π).
		// For example, 0 + 1i gives magnitude 1 and angle 0.25, and -1 + 0i gives 0.5.
		r[0] = Math.sqrt(re_z[0]*re_z[0]+im_z[0]*im_z[0]);                  //------------------ magnitude of 1st root
		if (re_z[0]>=0) r[1] = Math.atan(im_z[0]/re_z[0])/(2.*Math.PI);
		else r[1] = (Math.PI - Math.atan(Math.abs(im_z[0]/re_z[0])) )/(2.*Math.PI);

		r[2] = Math.sqrt(re_z[1]*re_z[1]+im_z[1]*im_z[1]);
		f = Math.abs(r[2] - r[0]);       //-------------- same magnitude: skip the conjugate of the 1st root
		// Any second root within 1e-12 of the first one's magnitude, a real root included, is
		// passed over in favour of index 2.
		j = 1;
		if (f<eps) 
		{ 
			j = 2; 
			r[2] = Math.sqrt(re_z[j]*re_z[j]+im_z[j]*im_z[j]);
		}
		if (re_z[j]>=0) r[3] = Math.atan(im_z[j]/re_z[j])/(2.*Math.PI);
		else r[3] = (Math.PI - Math.atan(Math.abs(im_z[j]/re_z[j])) )/(2.*Math.PI);
		return(r);
	}

}
