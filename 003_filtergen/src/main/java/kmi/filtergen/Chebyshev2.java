/*
 * Designs an inverse Chebyshev IIR digital filter (lowpass, highpass or bandpass) from the
 * specification held in Data. It picks the order from the ripple and band-edge figures, places the
 * analog prototype poles and zeros, maps each section to z with the bilinear transform, and
 * multiplies the sections together. real_filter_chebyshev2 does all of this in one pass and needs
 * set_data first. It writes the gain and the zero and pole radii and angles into the caller's
 * best[] array in four blocks, and writes the polynomial coefficients with their lags into the
 * Data arrays. mult chains the sections, and getPZpointers reports the block bounds afterwards;
 * the type flags and limit_flag are static, so every instance shares them.
 */
package kmi.filtergen;

import java.text.DecimalFormat;

public class Chebyshev2 {
	
  /**
   * Platform line separator, used to join the two lines of each diagnostic message.
   */
  public static final String  EOL  = System.getProperty("line.separator");	
  public FilterScreen callingScreen;
  public int MaxDegree;
  /**
   * Caller-supplied output array, written in place: best[0] holds the overall gain, and the
   * indices from 1 up hold four blocks (zero radii, zero angles, pole radii, pole angles) bounded
   * by the pointer fields below. For order N, lowpass and highpass need 2N+1 entries and bandpass
   * needs 4N+1.
   */
  public double best[];

  /* pointers to sections in Poles-Zero array best[] */
  public int zr_start;
  /**
   * The *_stop fields mark each block's last index in best[]; the *_start fields are reset to each
   * block's first index and then advanced as write cursors, so they end at the last slot written.
   */
  public int zr_stop;
  public int za_start;
  public int za_stop;
  public int pr_start;
  public int pr_stop;
  public int pa_start;
  public int pa_stop;
  /**
   * Copies of the block starts taken before the cursors move, read back by getPZpointers;
   * pa_start_cnt also moves when the bandpass real-pole case shifts the pole-angle block.
   */
  public int zr_start_cnt;
  public int za_start_cnt;
  public int pr_start_cnt;
  public int pa_start_cnt;
 
  /**
   * Receives the four values from data.polyroots4 for each bandpass fourth-order section; the
   * first and third go to radius blocks, the second and fourth to angle blocks.
   */
  double polzer[] = new double[4];
  /**
   * Working arrays for the running denominator and numerator products: prev holds the product so
   * far, curr the section being added, and next a freshly zeroed product of length prev + curr −
   * 1, which mult needs because it adds into its output.
   */
  double den_curr_array[] = new double[5];
  double den_prev_array[] = new double[5];
  double den_next_array[] = new double[den_curr_array.length + den_prev_array.length - 1];
  double num_curr_array[] = new double[5];
  double num_prev_array[] = new double[5];
  double num_next_array[] = new double[num_curr_array.length + num_prev_array.length - 1];

  /**
   * Prewarped passband and stopband edges: tan(π·f/fs) for lowpass, its reciprocal for highpass,
   * and a c_bp-based mapping for bandpass.
   */
  double analog_fp = 0.0;
  double analog_fs = 0.0;
  double analog_fa = 0.0;
  double analog_fb = 0.0;
  /**
   * Scales every prototype pole and zero radius; it is set to analog_fs, which places the
   * prototype at the stopband edge.
   */
  double analog_omega = 0.0;
  double analog_ctr = 0.0;;
  double bs_gain = 0.0;
  double bs_g1 = 0.0;
  double bs_g2 = 0.0;
  double disc = 0.0;
  double pb_1;
  double pb_2;
  double sb_1;
  double sb_2;
  /**
   * Bandpass position term sin(θ1+θ2)/(sin θ1+sin θ2) from the two passband edges; it enters every
   * bandpass section coefficient.
   */
  double c_bp;
  double c_bs;
  double analog_a;
  /**
   * sqrt(10^(dB/10) − 1) of the passband and stopband ripple figures; their ratio and freq_ratio
   * feed the order estimate.
   */
  double epsilon_pass;
  double epsilon_stop;
  double ripple_ratio;
  double freq_ratio;
  /**
   * Static, so shared by all instances; the design call resets them and sets one from
   * data.filtertype (1, 2 or 4).
   */
  public static boolean lp_flag = false;
  public static boolean hp_flag = false;
  public static boolean bp_flag = false;
  /**
   * True when the computed order had to be cut to MaxDegree; it keeps the previous call's value
   * until the check inside the chosen branch runs.
   */
  public static boolean limit_flag = false;
  public Data data;
	
  /**
   * Keeps the caller's array reference, so results land directly in the caller's best[]; set_data
   * must run before a design call.
   */
  public Chebyshev2(double[] best, int MaxDegree) {
   this.best = best;
   this.MaxDegree = MaxDegree;
  }
	
  public void set_data( Data d ) {
	 this.data = d;
  }
	
  /**
   * Returns 0 after printing a message when a check fails, and also returns 0 for a filtertype
   * other than 1, 2 or 4. Otherwise it returns the coefficient count after the leading 1: the
   * order for lowpass and highpass, twice the order for bandpass. data.f_order is an output; any
   * value passed in is only sign-checked and then replaced.
   */
  public int real_filter_chebyshev2() { 
	// Nine fixed decimals without grouping, used only for the closing gain log line.
	DecimalFormat pim2 = new DecimalFormat();
    pim2.setMinimumFractionDigits(9);
    pim2.setMaximumFractionDigits(9);
    pim2.setGroupingUsed(false);
	  
    int out_val = 0;
	
	// Checks run in order, and the first failure returns 0 before any field or array is touched.
	if (data.sample_frequency <= 0) {
      System.out.println("Sample Frequency must be greater than 0.");
      return 0;
    } else if (data.f_lower < 0) {
      System.out.println("Lower cut-off frequency must be greater than 0.");
      return 0;
    } else if (data.f_upper < data.f_lower) {
      System.out.println("Upper passband frequency  must be greater than the lower passband frequency.");
      return 0;
    } else if (data.delta <= 0) {
      System.out.println("Transition bandwidth must be greater than 0.");
      return 0;
    } else if ( data.stop_ripple < 0 ) {
      System.out.println("Stopband Attenuation must be greater than zero.");
      return 0;
    } else if (data.stop_ripple <= data.pass_ripple) {
      System.out.println("Passband ripple may not fall below stopband.");
      return 0;
    } else if (data.f_order < 0) {
      System.out.println("Filter order cannot be negative.");
      return 0;
    }

    // set filter type flags
    lp_flag = false;
	hp_flag = false;
	bp_flag = false;

    // Any other filtertype leaves all three flags false, so no design branch runs and out_val
    // stays 0.
    if (data.filtertype == 1) {
     lp_flag = true;
	} else if (data.filtertype == 2) { 
	 hp_flag = true;
	} else if (data.filtertype == 4) {
	 bp_flag = true;
	}

	// Compute the upper and lower bounds of the critical
	// frequencies of the passband, beginning of the stopband, and
	// lower and upper stopband transition frequency pair.
	pb_1 = data.f_lower;
	pb_2 = data.f_upper;
	sb_1 = data.f_lower - data.delta;
	sb_2 = data.f_upper + data.delta;

	if (lp_flag == true) {

	   // Bilinear prewarp of the upper edges. Example: fs 1000, f_upper 100 and delta 50 give
	   // tan(0.1π)=0.3249 and tan(0.15π)=0.5095, so freq_ratio is about 1.568.
	   analog_fp = Math.tan(Math.PI*pb_2/(data.sample_frequency));
	   analog_fs = Math.tan(Math.PI*sb_2/(data.sample_frequency));

	   epsilon_pass = Math.sqrt(Math.pow(10.0,(data.pass_ripple/10.0)) - 1.0);
       epsilon_stop = Math.sqrt(Math.pow(10.0,(data.stop_ripple/10.0)) - 1.0);

	   ripple_ratio = epsilon_stop/epsilon_pass;
       freq_ratio = analog_fs/analog_fp;

       // Order estimate arcosh(ripple_ratio)/arcosh(freq_ratio), written out with logs and rounded
       // to nearest. Continuing with 1 dB and 40 dB: epsilon_pass 0.5088, epsilon_stop 99.995,
       // ratio 196.5, arcosh 5.974; arcosh(1.568)=1.021; 5.85 rounds to 6.
       data.f_order = (int) Math.rint(Math.log(ripple_ratio+
		                                Math.sqrt(ripple_ratio*ripple_ratio-1))/
									  Math.log(freq_ratio+Math.sqrt(freq_ratio*freq_ratio-1)));



	  // Diagnostics only: when document.doFilterDoc is set, each message is printed and also
	  // passed to document.writeDoc.
	  if ( document.doFilterDoc == true) {
          document.fds = "rfb()  --- lp  computed data.f_order= "+data.f_order;
          document.fds = document.fds + EOL + "     es= "+epsilon_stop + "  ep= "+epsilon_pass + "  as= "+analog_fs + "  ap= "+analog_fp;
	  System.out.println(document.fds);
          document.writeDoc(document.fds);  
	  }

	  // minimum filter order is 2
	  if ( data.f_order < 2) {
    	data.f_order = 2;
      }
	
	  // This filter comes in pairs
      if ( (data.f_order%2) != 0) {
	   data.f_order = data.f_order + 1;
	  }

	  // limit_flag still holds the previous call's value at this point.
	  if ( document.doFilterDoc == true) {
        document.fds = "rfc2()  --- lp  limit_flag=  "+limit_flag;
	    System.out.println(document.fds);
        document.writeDoc(document.fds);  
		}

	  // Check if filter exceeds maximum order
	  if ( data.f_order > MaxDegree) {
	   data.f_order = MaxDegree;
       limit_flag = true;
	  } else {
	   limit_flag = false;
      }

	  if ( document.doFilterDoc == true) {	  
	   document.fds = "rfc2()  --- lp  adjusted data.f_order= "+data.f_order;
       document.fds = document.fds + EOL +"       ---      limit_flag= "+limit_flag;
	   System.out.println(document.fds);
       document.writeDoc(document.fds);  
	  }

	  // Scale the prototype to the stopband edge
	  analog_omega = analog_fs;
    }
	   
    if (hp_flag == true) {

	 // Highpass prewarps the lower edges with cot(π·f/fs), which turns them into lowpass-prototype
	 // edges; the coefficients are later mirrored by negating the z⁻¹ terms.
	 analog_fp = 1.0/Math.tan(Math.PI*pb_1/(data.sample_frequency));
	 analog_fs = 1.0/Math.tan(Math.PI*sb_1/(data.sample_frequency));

	 epsilon_pass = Math.sqrt(Math.pow(10.0,(data.pass_ripple/10.0)) -1.0);
     epsilon_stop = Math.sqrt(Math.pow(10.0,(data.stop_ripple/10.0)) -1.0);

 	 ripple_ratio = epsilon_stop/epsilon_pass;
     freq_ratio = analog_fs/analog_fp;

     // Unlike lowpass and bandpass, highpass rounds the estimate up: 4.2 gives 5 here, then 6 by
     // the even rule, where rint would give 4.
     data.f_order = (int) Math.ceil(Math.log(ripple_ratio+
		                              Math.sqrt(ripple_ratio*ripple_ratio-1))/
									Math.log(freq_ratio+Math.sqrt(freq_ratio*freq_ratio-1))); 

	 if ( data.f_order < 2) {
     	data.f_order = 2;
     }
	
	 // This filter comes in pairs
     if ( (data.f_order%2) != 0) {
	  data.f_order = data.f_order + 1;
	 }

   	 if ( document.doFilterDoc == true) {	  
      document.fds = "rfc2()  --- hp  limit_flag=  "+limit_flag;
	  System.out.println(document.fds);
      document.writeDoc(document.fds);  
	 }

	 // Check if filter exceeds maximum order
	 if ( data.f_order > MaxDegree) {
	  data.f_order = MaxDegree;
      limit_flag = true;
	 } else {
     limit_flag = false;
	 }

   	 if ( document.doFilterDoc == true) {	  
      document.fds = "rfc2()  --- hp  adjusted data.f_order= "+data.f_order;
      document.fds = document.fds + EOL +"       ---      limit_flag= "+limit_flag;
	  System.out.println(document.fds);
      document.writeDoc(document.fds);  
	 }

	 // Scale the prototype to the stopband edge
	 analog_omega = analog_fs;
	}  // end if (hp_flag == true) 




    if (bp_flag == true) {

	 // Band edges as angles in radians per sample.
	 double theta1 = 2.0*Math.PI*pb_1/(data.sample_frequency);
     double theta2 = 2.0*Math.PI*pb_2/(data.sample_frequency);

   	 c_bp = Math.sin(theta1+theta2)/(Math.sin(theta1)+Math.sin(theta2));

	 // Passband edge mapped through (c_bp − cos θ)/sin θ; the absolute value keeps it positive.
	 analog_fp = Math.abs((c_bp - Math.cos(theta2))/Math.sin(theta2));

	 double theta3 = 2.0*Math.PI*sb_1/(data.sample_frequency);
     double theta4 = 2.0*Math.PI*sb_2/(data.sample_frequency);

	 double dummy1 = (c_bp - Math.cos(theta3))/Math.sin(theta3);
	 double dummy2 = (c_bp - Math.cos(theta4))/Math.sin(theta4);

	 // Each stopband edge maps to its own prototype frequency; the smaller one is the tighter
	 // requirement and sets the order.
	 analog_fs = Math.min( Math.abs(dummy1), Math.abs(dummy2) );

	 epsilon_pass = Math.sqrt(Math.pow(10.0,(data.pass_ripple/10.0)) -1.0);
     epsilon_stop = Math.sqrt(Math.pow(10.0,(data.stop_ripple/10.0)) -1.0);

 	 ripple_ratio = epsilon_stop/epsilon_pass;
     freq_ratio = analog_fs/analog_fp;

     data.f_order = (int) Math.rint(Math.log(ripple_ratio+
		                              Math.sqrt(ripple_ratio*ripple_ratio-1))/
									Math.log(freq_ratio+Math.sqrt(freq_ratio*freq_ratio-1)));

     if ( data.f_order < 2) {
     	data.f_order = 2;
     }
	
	 // This filter comes in pairs
     if ( (data.f_order%2) != 0) {
	  data.f_order = data.f_order + 1;
	 }

   	 if ( document.doFilterDoc == true) {	  
      document.fds = "rfc2()  --- bp  limit_flag=  "+limit_flag;
	  System.out.println(document.fds);
      document.writeDoc(document.fds);  
	 }

	 // Check if filter exceeds maximum order
	 if ( data.f_order > MaxDegree) {
	  data.f_order = MaxDegree;
      limit_flag = true;
	 } else {
     limit_flag = false;
	 }

   	 if ( document.doFilterDoc == true) {	  
      document.fds = "rfc2()  --- bp  adjusted data.f_order= "+data.f_order;
      document.fds = document.fds + EOL +"       ---      limit_flag= "+limit_flag;
	  System.out.println(document.fds);
      document.writeDoc(document.fds);  
	 }

     analog_omega = analog_fs;
	} // end if (bp_flag == true) 





	// Compute the poles and zeroes
	double b[] = new double[2*data.f_order];
	double b_w0[] = new double[data.f_order];
	double b_invw[] = new double[2*data.f_order];
	double ba_w0[] = new double[data.f_order];
	
	int m = 0;
	int a = 0;

	// eta is the same quantity as epsilon_stop, and mu = arsinh(eta)/N. Example: eta near 100 and
	// N = 6 give arsinh ≈ 5.298 and mu ≈ 0.883.
	double eta = Math.sqrt(Math.pow(10,0.1*data.stop_ripple)-1);
	double mu = Math.log(eta+Math.sqrt(1+eta*eta))/data.f_order;

	// Walks the angles φ = π/2 + (2i+1)π/(2N); the (N+1)/2 iterations cover each conjugate pair
	// once, plus the real pole when N is odd.
	for (int i=0; i<(data.f_order+1)/2; i++) {

	 double cosine = Math.cos(Math.PI/2.0+(2*i+1)*Math.PI/(2*data.f_order));
     double sine = Math.sin(Math.PI/2.0+(2*i+1)*Math.PI/(2*data.f_order));

	 b_invw[a] = 0.0;
	 // sine is zero only at φ = π, the real pole of an odd order (i = (N−1)/2), so 1.0 is stored
	 // to keep the division finite. Example N = 6, i = 0: φ = 105°, sine 0.9659, zero at j·1.0353.
	 if (Math.abs(sine) > 1.0e-9) {
	  b_invw[a+1] = 1.0/sine;
	 } else {
	  b_invw[a+1] = 1.0;
	 }
	 ba_w0[i] = Math.abs(b_invw[a+1]);

	 // m_p + j·m_q is the Chebyshev pole sinh(mu)cos φ + j·cosh(mu)sin φ; b takes its reciprocal
	 // conj(p)/|p|², which gives the inverse Chebyshev pole.
	 double m_p = (Math.exp(mu)-Math.exp(-mu))*cosine/2;
     double m_q = (Math.exp(mu)+Math.exp(-mu))*sine/2;

	 b[a] = m_p/(m_p*m_p+m_q*m_q);
	 b[a+1] = -m_q/(m_p*m_p+m_q*m_q);
	 b_w0[i] = Math.sqrt(b[a]*b[a]+b[a+1]*b[a+1]);

	 a = a + 2;
	}


// Fresh zeroed starting arrays; lowpass and highpass use only the first three entries, and the
// zero tail just pads later products.
den_prev_array = new double[5];
num_prev_array = new double[5];
double aw_0[] = new double[data.f_order];
double dummy = 0.0;
double aa[] = new double[data.f_order];
double aa_w0[] = new double[data.f_order];
double bb_w0 = 0.0;
double bb[] = new double[data.f_order];


if (lp_flag == true) {

int nterms = 0;
dummy = 0.0;
int a_low = nterms+1;


  // set pointers for polzer processing
  zr_start = a_low;
  // Block sizes for order N: radius blocks hold floor(N/2) + N mod 2 entries (one per pair plus
  // the real root), angle blocks floor(N/2). Example N = 6: zr 1..3, za 4..6, pr 7..9, pa 10..12;
  // N = 5: zr 1..3, za 4..5, pr 6..8, pa 9..10.
  zr_stop = zr_start + (int) Math.floor((double) (data.f_order)/2) + 
                    (int) Math.rint((double) data.f_order%2) - 1; // odd order

  za_start = zr_stop + 1;
  za_stop = za_start + (int) Math.floor((double) (data.f_order)/2) - 1; 

  pr_start = za_stop + 1;
  pr_stop = pr_start + (int) Math.floor((double) (data.f_order)/2) + 
                    (int) Math.rint((double) data.f_order%2) - 1; // odd order

  pa_start = pr_stop + 1;
  pa_stop = pa_start + (int) Math.floor((double) (data.f_order)/2) - 1; 
  
  zr_start_cnt = zr_start;
  za_start_cnt = za_start;
  pr_start_cnt = pr_start;
  pa_start_cnt = pa_start;
  
// begin filter order if > 1 on "lp" if statement

if (data.f_order > 1) {

       // Because the real parts in b_invw are zero, aa is zero, and the zero section reduces to s²
       // + W².
       aa[0] = -2.0*b_invw[0]/ba_w0[0];
	   aw_0[0] = ba_w0[0]*analog_omega;
	   // The bilinear transform of s² + c·W·s + W² with s = (1 − z⁻¹)/(1 + z⁻¹) gives (1 + cW +
	   // W²) + (2W² − 2)z⁻¹ + (1 − cW + W²)z⁻². zeterm and pholeyterm are those leading terms, and
	   // each section's coefficients are divided by them.
	   double zeterm = 1.0+aa[0]*aw_0[0]+aw_0[0]*aw_0[0];
	   bb[0] = -2.0*b[0]/b_w0[0];
 	   bb_w0 = b_w0[0]*analog_omega;
	   double pholeyterm = 1.0+bb[0]*bb_w0+bb_w0*bb_w0;
	  
	  best[0] = 1.0;
      den_prev_array[0] = 1.0;
	  den_prev_array[1] = (2.0*bb_w0*bb_w0-2.0)/pholeyterm;
	  den_prev_array[2] = (1.0-bb[0]*bb_w0+bb_w0*bb_w0)/pholeyterm;

      num_prev_array[0] = 1.0;
	  num_prev_array[1] = (2.0*aw_0[0]*aw_0[0]-2.0)/zeterm;
	  num_prev_array[2] = (1.0-aa[0]*aw_0[0]+aw_0[0]*aw_0[0])/zeterm;

	// Populate best array

	  // zero pair
      dummy = num_prev_array[2];
	  // For z² + c1·z + c2 with roots r·e^(±jθ), c2 = r² and c1 = −2r cos θ. So the radius is
	  // sqrt(c2) and the angle is acos(−c1/2r), stored divided by 2π as a fraction of the sample
	  // rate.
	  best[zr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-num_prev_array[1]/(2.0*best[zr_start]))/(2.0*Math.PI);
      best[za_start] = dummy;

	  // pole pair
	  dummy = den_prev_array[2];
	  best[pr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-den_prev_array[1]/(2.0*best[pr_start]))/(2.0*Math.PI);
      best[pa_start] = dummy;

      // Each second-order section multiplies the gain by its D(1)/N(1), which makes that section's
      // lowpass response at z = 1 equal 1.
      best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterm) / ((aw_0[0]*aw_0[0])/zeterm);
       
	// filter order if > 2 on "lp" if statement
      nterms = 0;
      nterms = nterms + 2;   
	  int k = 0; 
	  k = k + 1; 
	  // Adds the remaining sections, with nterms counting the order built so far; when nterms
	  // reaches N − 1 (odd N only), the last step is the first-order real section.
	  for (; k<(data.f_order+1)/2; k++) {

if  (!((nterms == data.f_order) || (nterms == data.f_order -1))) {

	  // New zeroed arrays on every pass, because mult adds into its output.
	  den_curr_array = new double[3];
	  num_curr_array = new double[3];
	  den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
          num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

       aa_w0[k] = ba_w0[k]*analog_omega;
	   aa[k] = -2.0*b_invw[2*k]/ba_w0[k];
	   double zeterma = 1.0+aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   bb[k] = -2.0*b[2*k]/b_w0[k];
	   double pholeyterma = 1.0+bb[k]*bb_w0+bb_w0*bb_w0;

      den_curr_array[0] = 1.0;
	  den_curr_array[1] = (2.0*bb_w0*bb_w0-2.0)/pholeyterma;
	  den_curr_array[2] = (1.0-bb[k]*bb_w0+bb_w0*bb_w0)/pholeyterma;

      // After mult, prev points at the new product, which grows by two entries per second-order
      // section.
      mult(den_prev_array, den_curr_array, den_next_array);
	  den_prev_array = den_next_array;

      num_curr_array[0] = 1.0;
	  num_curr_array[1] = (2.0*aa_w0[k]*aa_w0[k]-2.0)/zeterma;
	  num_curr_array[2] = (1.0-aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k])/zeterma;
							   
      mult(num_prev_array, num_curr_array, num_next_array);
      num_prev_array = num_next_array;

	  // The cursors advance before writing, so each section takes the next slot in its block.
	  zr_start = zr_start + 1;
	  za_start = za_start + 1;
	  dummy = num_curr_array[2];
	  best[zr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-num_curr_array[1]/(2.0*best[zr_start]))/(2.0*Math.PI);
      best[za_start] = dummy;
 

	  pr_start = pr_start + 1;
	  pa_start = pa_start + 1;
	  dummy = den_curr_array[2];
	  best[pr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-den_curr_array[1]/(2.0*best[pr_start]))/(2.0*Math.PI);
      best[pa_start] = dummy; 
 

      best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterma) / ((aa_w0[k]*aa_w0[k])/zeterma);

      nterms = nterms + 2;
	 } // end if  !(nterms == data.f_order ...) loop

else {

	  // First-order real section from s + W: the bilinear transform gives (1 + W) + (W − 1)z⁻¹,
	  // normalised by 1 + W.
	  den_curr_array = new double[2];
	  num_curr_array = new double[2];
	  den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
          num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

	   aa_w0[k] = ba_w0[k]*analog_omega;
	   double zeterma = 1.0+aa_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   double pholeyterma = 1.0+bb_w0;


 
      den_curr_array[0] = 1.0;
	  den_curr_array[1] = (bb_w0 -1.0)/pholeyterma;

      mult(den_prev_array, den_curr_array, den_next_array);
	  den_prev_array = den_next_array;

      num_curr_array[0] = 1.0;
	  num_curr_array[1] = (aa_w0[k] -1.0)/zeterma;
							   
      mult(num_prev_array, num_curr_array, num_next_array);
      num_prev_array = num_next_array;

	  // A real zero is stored at −1 and the real pole at −den_curr_array[1]; real roots take only
	  // a radius slot, which is why the radius blocks are one longer for odd orders.
	  zr_start = zr_start + 1;
	  best[zr_start] = -1.0;
   

	  pr_start = pr_start + 1;
	  best[pr_start] = -den_curr_array[1];

      // Only the pole factor W/(1 + W) enters the gain for this section.
      best[0] = best[0] * ((bb_w0)/pholeyterma); 

	  den_prev_array = den_next_array;
	  num_prev_array = num_next_array;

} // end else nterms.....loop
 

	 } // end for k < data.f_ordder+1)/2 loop
	 } // end if (data.f_order > 1) loop

// Lowpass returns N coefficients after the leading one.
out_val = data.f_order;

} // end if (lp_flag == true) loop



// Highpass repeats the lowpass construction with every z⁻¹ coefficient negated, which is z → −z;
// this moves the lowpass behaviour at z = 1 to z = −1.
if (hp_flag == true) {
int nterms = 0;
dummy = 0.0;
int a_low = nterms+1;


  // set pointers for polzer processing
  zr_start = a_low;
  zr_stop = zr_start + (int) Math.floor((double) (data.f_order)/2) + 
                    (int) Math.rint((double) data.f_order%2) - 1; // odd order

  za_start = zr_stop + 1;
  za_stop = za_start + (int) Math.floor((double) (data.f_order)/2) - 1; 

  pr_start = za_stop + 1;
  pr_stop = pr_start + (int) Math.floor((double) (data.f_order)/2) + 
                    (int) Math.rint((double) data.f_order%2) - 1; // odd order

  pa_start = pr_stop + 1;
  pa_stop = pa_start + (int) Math.floor((double) (data.f_order)/2) - 1; 
  
  zr_start_cnt = zr_start;
  za_start_cnt = za_start;
  pr_start_cnt = pr_start;
  pa_start_cnt = pa_start;
 
// begin filter order if > 1 on "hp" if statement

if (data.f_order > 1) {

       aa[0] = -2.0*b_invw[0]/ba_w0[0];
	   aw_0[0] = ba_w0[0]*analog_omega;
	   double zeterm = 1.0+aa[0]*aw_0[0]+aw_0[0]*aw_0[0];
	   bb[0] = -2.0*b[0]/b_w0[0];
 	   bb_w0 = b_w0[0]*analog_omega;
	   double pholeyterm = 1.0+bb[0]*bb_w0+bb_w0*bb_w0;
	  
	  best[0] = 1.0;
      den_prev_array[0] = 1.0;
	  // Negated odd coefficient: the z → −z mirror of the lowpass section.
	  den_prev_array[1] = -(2.0*bb_w0*bb_w0-2.0)/pholeyterm;
	  den_prev_array[2] = (1.0-bb[0]*bb_w0+bb_w0*bb_w0)/pholeyterm;

      num_prev_array[0] = 1.0;
	  num_prev_array[1] = -(2.0*aw_0[0]*aw_0[0]-2.0)/zeterm;
	  num_prev_array[2] = (1.0-aa[0]*aw_0[0]+aw_0[0]*aw_0[0])/zeterm;

	// Populate best array

	  // zero pair
      dummy = num_prev_array[2];
	  best[zr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-num_prev_array[1]/(2.0*best[zr_start]))/(2.0*Math.PI);
      best[za_start] = dummy;

	  // pole pair
	  dummy = den_prev_array[2];
	  best[pr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-den_prev_array[1]/(2.0*best[pr_start]))/(2.0*Math.PI);
      best[pa_start] = dummy;

      best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterm) / ((aw_0[0]*aw_0[0])/zeterm);
       
	// filter order if > 2 on "hp" if statement
      nterms = 0;
      nterms = nterms + 2;   
	  int k = 0; 
	  k = k + 1; 
	  for (; k<(data.f_order+1)/2; k++) {

if  (!((nterms == data.f_order) || (nterms == data.f_order -1))) {

	  den_curr_array = new double[3];
	  num_curr_array = new double[3];
	  den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
          num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

       aa_w0[k] = ba_w0[k]*analog_omega;
	   aa[k] = -2.0*b_invw[2*k]/ba_w0[k];
	   double zeterma = 1.0+aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   bb[k] = -2.0*b[2*k]/b_w0[k];
	   double pholeyterma = 1.0+bb[k]*bb_w0+bb_w0*bb_w0;

      den_curr_array[0] = 1.0;
	  den_curr_array[1] = -(2.0*bb_w0*bb_w0-2.0)/pholeyterma;
	  den_curr_array[2] = (1.0-bb[k]*bb_w0+bb_w0*bb_w0)/pholeyterma;

      mult(den_prev_array, den_curr_array, den_next_array);
	  den_prev_array = den_next_array;

      num_curr_array[0] = 1.0;
	  num_curr_array[1] = -(2.0*aa_w0[k]*aa_w0[k]-2.0)/zeterma;
	  num_curr_array[2] = (1.0-aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k])/zeterma;
							   
      mult(num_prev_array, num_curr_array, num_next_array);
      num_prev_array = num_next_array;

	  zr_start = zr_start + 1;
	  za_start = za_start + 1;
	  dummy = num_curr_array[2];
	  best[zr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-num_curr_array[1]/(2.0*best[zr_start]))/(2.0*Math.PI);
      best[za_start] = dummy;
 

	  pr_start = pr_start + 1;
	  pa_start = pa_start + 1;
	  dummy = den_curr_array[2];
	  best[pr_start] = Math.sqrt(dummy);
	  dummy = Math.acos(-den_curr_array[1]/(2.0*best[pr_start]))/(2.0*Math.PI);
      best[pa_start] = dummy; 
 

      best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterma) / ((aa_w0[k]*aa_w0[k])/zeterma);

      nterms = nterms + 2;
	 } // end if  !(nterms == data.f_order ...) loop


else {

	  den_curr_array = new double[2];
	  num_curr_array = new double[2];
	  den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
          num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

	   aa_w0[k] = ba_w0[k]*analog_omega;
	   double zeterma = 1.0+aa_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   double pholeyterma = 1.0+bb_w0;


 
      den_curr_array[0] = 1.0;
	  den_curr_array[1] = -(bb_w0 -1.0)/pholeyterma;

      mult(den_prev_array, den_curr_array, den_next_array);
	  den_prev_array = den_next_array;

      num_curr_array[0] = 1.0;
	  num_curr_array[1] = -(aa_w0[k] -1.0)/zeterma;
							   
      mult(num_prev_array, num_curr_array, num_next_array);
      num_prev_array = num_next_array;

	  zr_start = zr_start + 1;
	  // The mirrored real zero lands at +1 instead of −1.
	  best[zr_start] = 1.0;

	  pr_start = pr_start + 1;
	  best[pr_start] = -den_curr_array[1];

      best[0] = best[0] * ((bb_w0)/pholeyterma); 

	  den_prev_array = den_next_array;
	  num_prev_array = num_next_array;

} // end else nterms.....loop
 

	 } // end for k < data.f_order+1)/2 loop
	 } // end if (data.f_order > 1) loop

out_val = data.f_order;

} // end if (hp_flag == true) loop




// Bandpass turns each prototype section into one of twice the order, so every block holds N
// entries: zr 1..N, za N+1..2N, pr 2N+1..3N, pa 3N+1..4N. best must therefore hold 4N+1 values.
if  (bp_flag == true) {

int nterms = 0;
dummy = 0.0;
int a_low = nterms+1;

  // set pointers for polzer processing
  zr_start = a_low;
  zr_stop = zr_start + data.f_order - 1;

  za_start = zr_stop + 1;
  za_stop = za_start + data.f_order - 1; 

  pr_start = za_stop + 1;
  pr_stop = pr_start + data.f_order - 1;

  pa_start = pr_stop + 1;
  pa_stop = pa_start + data.f_order - 1; 
  
  zr_start_cnt = zr_start;
  za_start_cnt = za_start;
  pr_start_cnt = pr_start;
  pa_start_cnt = pa_start;

   // begin filter order if > 1 on "bp" if statement

if (data.f_order > 1) {

		// first filter order terms
       aa[0] = -2.0*b_invw[0]/ba_w0[0];
	   aw_0[0] = ba_w0[0]*analog_omega;
	   double zeterm = 1.0+aa[0]*aw_0[0]+aw_0[0]*aw_0[0];
	   bb[0] = -2.0*b[0]/b_w0[0];
 	   bb_w0 = b_w0[0]*analog_omega;
	   double pholeyterm = 1.0+bb[0]*bb_w0+bb_w0*bb_w0;
	  
	  best[0] = 1.0;
      den_prev_array[0] = 1.0;
	  // Fourth-order section from a second-order prototype section, with c_bp placing the band;
	  // the numerator follows the same pattern with its own factors.
	  den_prev_array[1] = 2.0*c_bp*(-bb[0]*bb_w0-2)/pholeyterm;
	  den_prev_array[2] = 2.0*(2.0*c_bp*c_bp+1.0-bb_w0*bb_w0)/pholeyterm;
	  den_prev_array[3] = -2.0*c_bp*(bb_w0*-bb[0]+2.0)/pholeyterm;
	  den_prev_array[4] = (1.0-bb[0]*bb_w0+bb_w0*bb_w0)/pholeyterm;

      num_prev_array[0] = 1.0;
	  num_prev_array[1] = 2.0*c_bp*(-aa[0]*aw_0[0]-2)/zeterm;
	  num_prev_array[2] = 2.0*(2.0*c_bp*c_bp+1.0-aw_0[0]*aw_0[0])/zeterm;
	  num_prev_array[3] = -2.0*c_bp*(aw_0[0]*-aa[0]+2.0)/zeterm;
	  num_prev_array[4] = (1.0-aa[0]*aw_0[0]+aw_0[0]*aw_0[0])/zeterm;

	  best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterm) / ((aw_0[0]*aw_0[0])/zeterm);

 	  // data.polyroots4 turns the quartic into four values that fill two radius slots and two
 	  // angle slots.
 	  polzer = data.polyroots4(num_prev_array);

	  best[zr_start] = polzer[0];
	  best[za_start] = polzer[1];
	  zr_start = zr_start+1;
	  za_start = za_start+1;
	  best[zr_start] = polzer[2];
	  best[za_start] = polzer[3];
       
	  polzer = data.polyroots4(den_prev_array);

	  best[pr_start] = polzer[0];
	  best[pa_start] = polzer[1];
	  pr_start = pr_start+1;
	  pa_start = pa_start+1;
	  best[pr_start] = polzer[2];
	  best[pa_start] = polzer[3];
       
	// repeat second-order for filter order if > 2 
      nterms = 0;
      nterms = nterms + 2;  
      int k = 0; 
	  k = k + 1; 
	  // Each later pass advances the cursors before writing, taking two slots per block for a
	  // fourth-order section.
	  for (; k<(data.f_order+1)/2; k++) {

if  (!((nterms == data.f_order) || (nterms == data.f_order -1))) {

	  den_curr_array = new double[5];
	  num_curr_array = new double[5];
	  den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
          num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

	   aa[k] = -2.0*b_invw[2*k]/ba_w0[k];
	   aa_w0[k] = ba_w0[k]*analog_omega;
	   double zeterma = 1.0+aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k];
	   bb[k] = -2.0*b[2*k]/b_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   double pholeyterma = 1.0+bb[k]*bb_w0+bb_w0*bb_w0;

      den_curr_array[0] = 1.0;
	  den_curr_array[1] = 2.0*c_bp*(-bb[k]*bb_w0-2)/pholeyterma;
	  den_curr_array[2] = 2.0*(2.0*c_bp*c_bp+1.0-bb_w0*bb_w0)/pholeyterma;
	  den_curr_array[3] = -2.0*c_bp*(bb_w0*-bb[k]+2.0)/pholeyterma;
	  den_curr_array[4] = (1.0-bb[k]*bb_w0+bb_w0*bb_w0)/pholeyterma;

      mult(den_prev_array, den_curr_array, den_next_array);
	  den_prev_array = den_next_array;

      num_curr_array[0] = 1.0;
	  num_curr_array[1] = 2.0*c_bp*(-aa[k]*aa_w0[k]-2)/zeterma;
	  num_curr_array[2] = 2.0*(2.0*c_bp*c_bp+1.0-aa_w0[k]*aa_w0[k])/zeterma;
	  num_curr_array[3] = -2.0*c_bp*(aa_w0[k]*-aa[k]+2.0)/zeterma;
	  num_curr_array[4] = (1.0-aa[k]*aa_w0[k]+aa_w0[k]*aa_w0[k])/zeterma;
     
      mult(num_prev_array, num_curr_array, num_next_array);
      num_prev_array = num_next_array;

	  best[0] = best[0] * ((bb_w0*bb_w0)/pholeyterma) / ((aa_w0[k]*aa_w0[k])/zeterma);

 	  polzer = data.polyroots4(num_curr_array);

	  zr_start = zr_start+1;
	  za_start = za_start+1;
	  best[zr_start] = polzer[0];
	  best[za_start] = polzer[1];
	  zr_start = zr_start+1;
	  za_start = za_start+1;
  	  best[zr_start] = polzer[2];
	  best[za_start] = polzer[3];
       
	  polzer = data.polyroots4(den_curr_array);

	  pr_start = pr_start+1;
	  pa_start = pa_start+1;
	  best[pr_start] = polzer[0];
	  best[pa_start] = polzer[1];
	  pr_start = pr_start+1;
	  pa_start = pa_start+1;
	  best[pr_start] = polzer[2];
	  best[pa_start] = polzer[3];

      nterms = nterms + 2;
	 } // end if  !(nterms == data.f_order ...) loop
else {
	   // Odd order: the first-order prototype section becomes 1 − (2c_bp/(1+W))z⁻¹ +
	   // ((1−W)/(1+W))z⁻², with zeros stored at +1 and −1.
	   den_curr_array = new double[3];
	   num_curr_array = new double[3];
	   den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
       num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

	   aa_w0[k] = ba_w0[k]*analog_omega;
	   double zeterma = 1.0+aa_w0[k];
	   bb_w0 = b_w0[k]*analog_omega;
	   double pholeyterma = 1.0+bb_w0;


       den_curr_array[0] = 1.0;
	   den_curr_array[1] = -2.0*c_bp/pholeyterma;
	   den_curr_array[2] = (1.0-bb_w0)/pholeyterma;

       mult(den_prev_array, den_curr_array, den_next_array);
	   den_prev_array = den_next_array;

       num_curr_array[0] = 1.0;
	   num_curr_array[1] = -2.0*c_bp/zeterma;
	   num_curr_array[2] = (1.0-aa_w0[k])/zeterma;
     
       mult(num_prev_array, num_curr_array, num_next_array);
       den_prev_array = den_next_array;
	   num_prev_array = num_next_array;

	  best[0] = best[0] * ((bb_w0)/pholeyterma); 
   
	  zr_start = zr_start+1;
	  best[zr_start] = 1.0;
	  zr_start = zr_start+1;
	  best[zr_start] = -1.0;

	  // The pole pair is real when c1² − 4c2 > 0 and then takes two radius slots; otherwise it
	  // takes one radius slot and one angle slot as a conjugate pair.
	  double disc = den_curr_array[1]*den_curr_array[1] - 4.0*den_curr_array[2];
	  if (disc > 0.0) {
		 pr_start = pr_start+1;
		 // The roots of z² + c1·z + c2 are (−c1 ± sqrt(disc))/2.
		 best[pr_start] = 0.5*(-den_curr_array[1]+Math.sqrt(disc));
		 // The pa block kept one slot for a complex odd pair, and real poles leave it unused. So
		 // the pa entries shift up one, overwriting the last unfilled slot; pa_start_cnt follows
		 // the block, and pr_stop grows into the freed index.
		 for (int i=pa_stop; i>pa_start_cnt; i--) {
		  best[i] = best[i-1];
		 }
		 pa_start_cnt=pa_start_cnt+1;


		 pr_start = pr_start+1;
		 best[pr_start] = 0.5*(-den_curr_array[1]-Math.sqrt(disc));
		 pr_stop = pr_stop+1;
	  }
	  else {
	     pr_start = pr_start+1;
		 pa_start = pa_start+1;
		 best[pr_start] = Math.sqrt(den_curr_array[2]);
	     best[pa_start] = Math.acos(-den_curr_array[1]/(2.0*best[pr_start]))/(2.0*Math.PI);
	  }
} // end else order...loop

 } // end for k<(data.f_order+1)/2 loop

} // end if (data.f_order > 1) loop

// Bandpass doubles the order, so out_val is 2N.
out_val = 2*data.f_order;


} // end if (bp_flag == true) loop


	  /* shift (num and den)coeficients from ao,a1,a2.... format to z^0, z^-1,
	     z^-2 format needed for real_ar_coef() and real_ma_coef()  */
	  for (int i = 0; i <= out_val; i++) {
		// Copies out_val + 1 entries, so the four data arrays must be at least that long.
		data.real_ar_coef[i] = den_prev_array[i];
		// The lag of each coefficient is −i, so entry i belongs to z^−i.
		data.real_ar_lag[i] = -i;
		data.real_ma_coef[i] = num_prev_array[i];
		data.real_ma_lag[i] = -i;
	  } /* close for */


	 /* reverse poles/zeroes to asc  zr_stop is address where 
	    pzs of interest start */
     /* reverse zeros real */
	double dummy1;
	int dummy2, dummy3;
	int half;
	// Each block is reversed in place by swapping from both ends, with floor(length/2) swaps: a
	// three-entry block [a,b,c] becomes [c,b,a], and the middle entry stays. The zero-radius block
	// always starts at 1.
	dummy2 = 1;
	dummy3 = zr_stop;
	half = (int) Math.floor((double) (dummy3-dummy2+1)/2);
    for (int i=0; i<half; i++) {
	  dummy1=best[dummy2];
	  best[dummy2]=best[dummy3];
 	  best[dummy3]=dummy1;
	  dummy2 = dummy2 + 1;
      dummy3 = dummy3 - 1;
	} /* close for */

     /* reverse zeros imaginary */
	dummy2 = zr_stop+1;
	dummy3 = za_stop;
	half = (int) Math.floor((double) (dummy3-dummy2+1)/2);
    for (int i=0; i<half; i++) {
	  dummy1=best[dummy2];
	  best[dummy2]=best[dummy3];
 	  best[dummy3]=dummy1;
	  dummy2 = dummy2 + 1;
      dummy3 = dummy3 - 1;
	} /* close for */

     /*  reverse poles  real */
	dummy2 = za_stop+1;
	dummy3 = pr_stop;
	half = (int) Math.floor((double) (dummy3-dummy2+1)/2);
    for (int i=0; i<half; i++) {
	  dummy1=best[dummy2];
	  best[dummy2]=best[dummy3];
 	  best[dummy3]=dummy1;
	  dummy2 = dummy2 + 1;
      dummy3 = dummy3 - 1;
	} /* close for */

     /*  reverse poles  imaginary */
	dummy2 = pr_stop+1;
	dummy3 = pa_stop;
	half = (int) Math.floor((double) (dummy3-dummy2+1)/2);
    for (int i=0; i<half; i++) {
	  dummy1=best[dummy2];
	  best[dummy2]=best[dummy3];
 	  best[dummy3]=dummy1;
	  dummy2 = dummy2 + 1;
      dummy3 = dummy3 - 1;
	} /* close for */


     // Set DC gain back to pass_gain
     best[0] = best[0] * Math.pow(10.0,(data.pass_gain/20.0));

	 if (document.doFilterDoc == true) {
       document.fds = "rfc1() after best[0]* 10^(pass_gain/20) = "+ pim2.format(best[0]) + EOL;
	   System.out.println(document.fds);
	   document.writeDoc(document.fds);
      }

	 return (out_val); 
  }

/**
 * Polynomial product by convolution. It adds into product rather than assigning, so product must
 * start at zero and hold at least poly_a.length + poly_b.length − 1 entries. Example: (1 + 2x)(1 +
 * 3x) gives 1 + 5x + 6x².
 */
public void mult(double poly_a[], double poly_b[], double product[]) {
	 for (int i=0; i<poly_a.length; i++) {
	  int m = i;
      for (int k=0; k<poly_b.length; k++) {
	   product[m] = product[m] + poly_a[i]*poly_b[k];
	   m = m + 1;
	  } // close for k < poly_b.length
	 } // close for i < poly_a.length
  }


  
  /**
   * Returns the same array reference passed to the constructor.
   */
  public double[] getBest() {
	 return best;
  }
  /**
   * Hyperbolic helpers written with exponentials.
   */
  public double cosh (double x) {
	 return (Math.exp(x)+Math.exp(-x))/2.0;
  }
  public double sinh (double x) {
	 return (Math.exp(x)-Math.exp(-x))/2.0;
  }
  /**
   * Inputs below 1 are outside the real domain; the method then prints an error and returns 0.
   */
  public double arcosh (double x) {
	 if (x < 1.0) {
	  x = 0.0;
      System.out.println("Error! Argument for arcosh() < 1");
	 } else {
	  x = Math.log(x + Math.sqrt(x*x-1));
	 }
	 return x;
  }
  public double arsinh (double x) {
	 return Math.log(x+Math.sqrt(x*x+1.0));
  }

  /**
   * The order is zr, za, pr, pa, with start then stop for each. The starts come from the *_cnt
   * fields because the *_start fields were advanced as write cursors; all values reflect the last
   * design call.
   */
  public int[] getPZpointers() {
     int[] PZpointers = new int[8];
     PZpointers[0] = zr_start_cnt;
     PZpointers[1] = zr_stop;
     PZpointers[2] = za_start_cnt;
     PZpointers[3] = za_stop;
     PZpointers[4] = pr_start_cnt;
     PZpointers[5] = pr_stop;
     PZpointers[6] = pa_start_cnt;
     PZpointers[7] = pa_stop;
	 return PZpointers;
  }

}
