/*
 * Designs an elliptic lowpass, highpass or bandpass IIR digital filter from the band edges, ripple
 * and attenuation held in a Data object, and reports it two ways: as polynomial coefficients and
 * as pole/zero radius-angle pairs. real_filter_elliptic validates the inputs, prewarps the edges,
 * estimates and caps the order, then takes prototype poles and zeros from an EllipLowpass and
 * turns each term into a digital section. Sections are chained with mult into running numerator
 * and denominator polynomials, which are copied into data's MA and AR arrays. The caller's best
 * array receives the gain and the pole/zero blocks, whose bounds getPZpointers returns; set_data
 * must be called before designing.
 */
package kmi.filtergen;

import static java.lang.Math.*;

public class Elliptic{

  /**
   * Joins the two lines of each design-documentation message.
   */
  public static final String EOL = System.getProperty("line.separator");

  public FilterScreen callingScreen;

  //------ Elliptic class attributes --------
    public int MaxDegree;
    /**
     * Caller's array, filled in place: index 0 holds the overall gain, followed by four
     * consecutive blocks of zero radii, zero angles, pole radii and pole angles. Lowpass and
     * highpass need at least 2*order+1 entries and bandpass 4*order+1; for order 4 lowpass the
     * blocks are 1..2, 3..4, 5..6 and 7..8.
     */
    public double [] best;
    /**
     * Block bounds in best. Each *_start is advanced as entries are written, so after a design it
     * points at the last slot filled rather than the first.
     */
    public int zr_start;
    public int zr_stop;
    public int za_start;
    public int za_stop;
    public int pr_start;
    public int pr_stop;
    public int pa_start;
    public int pa_stop;
    /**
     * First index of each block, kept because the matching *_start moves during filling; the
     * odd-order bandpass path raises za_start_cnt and pa_start_cnt when it shifts angles up one
     * slot.
     */
    public int zr_start_cnt;
    public int za_start_cnt;
    public int pr_start_cnt;
    public int pa_start_cnt;
  //-----------------------------------------

  double polzer[]= new double[4];


 /* arrays needed for polynomial multiplication */
  double den_curr_array[]= new double[5];
  /**
   * Running denominator product. Each section's den_curr_array is multiplied into it through a
   * newly allocated den_next_array, which then becomes the running product; the numerator arrays
   * follow the same cycle, and the first section replaces these initial arrays.
   */
  double den_prev_array[]= new double[5];
  double den_next_array[]= new double[(5+5)-1];
  double num_curr_array[]= new double[5];
  double num_prev_array[]= new double[5];
  double num_next_array[]= new double[(5+5)-1];


/**
 * Prewarped analog passband and stopband edges for the lowpass-equivalent design; analog_omega is
 * their geometric mean and scales every prototype magnitude.
 */
double     analog_fp=0.0,    /* passband edge */
           analog_fs=0.0,    /* stopband edge */
           analog_fa=0.0,    /* internal lower band edge */
           analog_fb=0.0,    /* internal upper band edge */
	   analog_omega=0.0,
           analog_ctr=0.0;   /* bandpass center (bilinear) freq */
double     bs_gain=0.0,
           bs_g1=0.0,
           bs_g2=0.0,
           disc=0.0;


  double pb_1;            /* lower passband edge; Hz */
  double pb_2;            /* upper passband edge; Hz */
  /**
   * Stopband edges sit one transition width delta outside the passband edges.
   */
  double sb_1;            /* lower stopband edge; Hz */
  double sb_2;            /* upper stopband edge; Hz */

  /**
   * Bandpass constant sin(wl+wh)/(sin wl + sin wh) from the digital passband edges in radians; it
   * enters every bandpass section coefficient.
   */
  double c_bp;            /* bandpass transform parameter */
  double c_bs;

  /* parameters used in the Elliptic filter design */
  double      a;
  /**
   * freq_ratio k = fp/fs and calc_ratio = sqrt(1-k*k) feed q0, from which q is built by a short
   * power series; the order estimate divides by log(1/q).
   */
  double      calc_ratio;
  double      q;
  double      q0;
  double      al;
  double      sigma0;
  double      w;
  double      freq_ratio;
  double      a0;
  double      a1;
  double      b0;
  double      dr;
  double      omegai;
  double      vi;
  double      amu;
  double      b2;
  double      b1;
  double      h0;
  double      prod;
  /**
   * Set to 1e-5 before each order estimate so that adding 1-epsilon and truncating rounds any
   * fractional order up.
   */
  double      epsilon;
  double      a2;
  double      fs;


  /**
   * Static, so shared by every instance. The three type flags are cleared and at most one is set
   * per design; limit_flag records whether the estimated order was cut down to MaxDegree.
   */
  public static boolean     lp_flag=false,
                            hp_flag=false,
                            bp_flag=false,
                            limit_flag=false;

  public EllipLowpass     ellip;

/**
 * Holds both the specification read by real_filter_elliptic and the coefficient arrays it writes;
 * set through set_data.
 */
public Data data;

  /**
   * Keeps the caller's array itself, so everything written to best is visible to the caller.
   */
  public Elliptic(double best[], int degree)
      {

    this.best=best;
    this.MaxDegree=degree;

   }

  public void set_data(Data data_in){
  this.data= data_in;
  }

  /**
   * Returns 0 after printing a message when an input check fails, and also when filtertype is none
   * of 1, 2 or 4. Otherwise it returns the order for lowpass and highpass, or twice the order for
   * bandpass, which equals the degree of the stored polynomials.
   */
  public int real_filter_elliptic() {

    int    return_val=0;

    if(data.sample_frequency<=0.0)   {
       System.out.println("Sample Frequency must be greater than 0.");
       return 0;
    }

    if(data.f_lower<0.0)   {
       System.out.println("Lower cut-off frequency must be greater than 0.");
       return 0;
    }


    if(data.f_upper<data.f_lower)   {
       System.out.println("Upper passband frequency  must be greater than "+
                                                    "the lower passband frequency.");
       return 0;
    }


    if(data.delta<=0.0)  {
      System.out.println("Transition bandwidth must be greater than "+
                                                    "0.");
      return 0;
    } //end if check transition bw

    if(data.stop_ripple<0.0)  {
      System.out.println("Stopband Attenuation must be greater than zero.");
      return 0;
    } //end if check attenuation


    // Requiring stop_ripple above pass_ripple keeps mu greater than 1 in the order estimate,
    // because mu is (10^(As/10)-1)/(10^(Ap/10)-1).
    if(data.stop_ripple<=data.pass_ripple)  {
      System.out.println("Passband ripple may not fall below stopband.");
      return 0;
    } //end if check ripple

  /* protect against crashes from negative forder's */

    if(data.f_order<0)  {

      System.out.println("Filter order cannot be negative.");
      return 0;

     } //end if check f order

    // Type codes are 1 lowpass, 2 highpass and 4 bandpass. With any other code no design branch
    // below runs.
    lp_flag= false;
    hp_flag= false;
    bp_flag= false;
    if(data.filtertype==1){

      lp_flag= true;

      }else if(data.filtertype==2){

      hp_flag= true;

      }else if(data.filtertype==4){

      bp_flag= true;

    } //end if check filter type


    pb_1= data.f_lower;
    pb_2= data.f_upper;
    sb_1= data.f_lower - data.delta;
    sb_2= data.f_upper + data.delta;


  q=0.0;


  //----- do Elliptic design for lowpass case ------
    if(lp_flag){

    // Bilinear prewarping maps a digital edge f to tan(pi*f/fs); for example f = 1000 with fs =
    // 8000 gives tan(pi/8), about 0.414.
    analog_fp = Math.tan((PI)*pb_2/(data.sample_frequency));
    analog_fs = Math.tan((PI)*sb_2/(data.sample_frequency));

    epsilon=1.0E-5;

    freq_ratio=analog_fp/analog_fs;
    calc_ratio= Math.sqrt(1.0 - freq_ratio * freq_ratio);
    q0=((0.5) * (1.0 - sqrt(calc_ratio))) / (1.0 + sqrt(calc_ratio));
    // Nome approximation. For k = 0.5: calc_ratio = 0.866, q0 = 0.5*(1-0.9306)/(1+0.9306), about
    // 0.0180, and the higher powers add almost nothing, so q is about 0.0180.
    q= q0 + 2.0*(pow(q0,5.0)) + 15.0*(pow(q0,9.0)) +       150.0*(pow(q0,13.0));

    double ratio_allowed= pow(10.0, data.stop_ripple/10.0) - 1.0;
    double ratio_actual= pow(10.0, data.pass_ripple/10.0) - 1.0;
    // Example: stop_ripple 40 and pass_ripple 1 give 9999 / 0.2589, so mu is about 38620.
    double mu= ratio_allowed / ratio_actual;

    // With the numbers above, log(16*mu) = 13.33 and log(1/q) = 4.02, giving 3.32; adding 0.99999
    // and truncating gives an order of 4.
    data.f_order=(int)((1.0 - epsilon) + (log(16.0 * mu))/log(1.0/q));

    // The order is forced to be even and at least 2, so that before capping every term pairs into
    // a second-order section.
    if(data.f_order<2) data.f_order=2;
    if((data.f_order%2)!=0) data.f_order++;

    // This message shows limit_flag as left by the previous design, since it is only updated
    // below.
    if(document.doFilterDoc){
    document.fds="rfe()  --- lp  limit_flag=  "+limit_flag;
    System.out.println(document.fds);
    document.writeDoc(document.fds);}

    // Capping to MaxDegree can make the order odd again if MaxDegree is odd; that is the only way
    // the first-order branches below are reached.
    if(data.f_order > MaxDegree) {

      data.f_order= MaxDegree;
      limit_flag= true;

    } else limit_flag= false;


    if(document.doFilterDoc){
    document.fds="rfe()  --- lp  adjusted data.f_order= "+data.f_order;
    document.fds=document.fds+EOL+"       ---  lp  limit_flag= "+limit_flag;
    System.out.println(document.fds);
    document.writeDoc(document.fds);} // end filter documentation

    // Example: fp = 0.5 and fs = 1.0 give analog_omega = 0.707.
    analog_omega=sqrt(analog_fp*analog_fs);

  }


  //----- do Elliptic design for highpass case ------
  if(hp_flag){
     // Reciprocals of the prewarped lower edges turn the highpass edges into lowpass-equivalent
     // ones, keeping fp below fs for the same order formula.
     analog_fp=1.0/(tan(PI*pb_1/(data.sample_frequency)));  /* realisation of lowpass requires inverse */
     analog_fs=1.0/(tan(PI*sb_1/(data.sample_frequency)));  /*  Elliptic frequencies  */

     epsilon=1.0E-5;

     freq_ratio=analog_fp/analog_fs;
     calc_ratio= Math.sqrt(1.0 - freq_ratio * freq_ratio);
     q0=((0.5) * (1.0 - sqrt(calc_ratio))) / (1.0 + sqrt(calc_ratio));
     q= q0 + 2.0*(pow(q0,5.0)) + 15.0*(pow(q0,9.0)) +       150.0*(pow(q0,13.0));

     double ratio_allowed= pow(10.0, data.stop_ripple/10.0) - 1.0;
     double ratio_actual= pow(10.0, data.pass_ripple/10.0) - 1.0;
     double mu= ratio_allowed / ratio_actual;

     data.f_order=(int)((1.0 - epsilon) + (log(16.0 * mu))/log(1.0/q));

     if(data.f_order<2) data.f_order=2;
     if((data.f_order%2)!=0) data.f_order++;

    if(document.doFilterDoc){
    document.fds="rfe()  --- hp  limit_flag=  "+limit_flag;
    System.out.println(document.fds);
    document.writeDoc(document.fds);}

     if(data.f_order > MaxDegree) {

       data.f_order= MaxDegree;
       limit_flag= true;

     } else limit_flag= false;


      if(document.doFilterDoc){
      document.fds="rfe()  --- hp  adjusted data.f_order= "+data.f_order;
      document.fds=document.fds+EOL+"       ---      limit_flag= "+limit_flag;
      System.out.println(document.fds);
      document.writeDoc(document.fds);} // end filter documentation

      analog_omega=sqrt(analog_fp*analog_fs);


   }  // end if hp_flag


  //----- do Elliptic design for bandpass case ------
  if(bp_flag){
     /* passband edges in radians */
     double omega_lo=2.0*PI*pb_1/(data.sample_frequency);
     double omega_hi=2.0*PI*pb_2/(data.sample_frequency);

     epsilon=1.0E-5;

     // Built from the passband edges only; the stopband edges are mapped with the same constant
     // below.
     c_bp=sin(omega_lo+omega_hi)/(sin(omega_lo)+sin(omega_hi));

     // Maps the upper passband edge to the lowpass-equivalent edge |(c_bp - cos wh) / sin wh|.
     analog_fp=abs( (c_bp-cos(omega_hi)) / sin(omega_hi) );

     /* stopband edges in radians */
     omega_lo=2.0*PI*sb_1/(data.sample_frequency);
     omega_hi=2.0*PI*sb_2/(data.sample_frequency);

     double a_1, a_2;
     a_1=(c_bp-cos(omega_lo)) / sin(omega_lo);
     a_2=(c_bp-cos(omega_hi)) / sin(omega_hi);

     // The smaller mapped stopband edge is the one closer to analog_fp, so it is the side that
     // drives the order up.
     analog_fs=min(abs(a_1), abs(a_2));

     analog_omega=sqrt(analog_fp*analog_fs);

     freq_ratio=analog_fp/analog_fs;
     calc_ratio= Math.sqrt(1.0 - freq_ratio * freq_ratio);
     q0=((0.5) * (1.0 - sqrt(calc_ratio))) / (1.0 + sqrt(calc_ratio));
     q= q0 + 2.0*(pow(q0,5.0)) + 15.0*(pow(q0,9.0)) +       150.0*(pow(q0,13.0));

     double ratio_allowed= pow(10.0, data.stop_ripple/10.0) - 1.0;
     double ratio_actual= pow(10.0, data.pass_ripple/10.0) - 1.0;
     double mu= ratio_allowed / ratio_actual;

     data.f_order=(int)((1.0 - epsilon) + (log(16.0 * mu))/log(1.0/q));

     if(data.f_order<2) data.f_order=2;
     if((data.f_order%2)!=0) data.f_order++;

    if(document.doFilterDoc){
    document.fds="rfe()  --- bp  limit_flag=  "+limit_flag;
    System.out.println(document.fds);
    document.writeDoc(document.fds);}

     if(data.f_order > MaxDegree) {

       data.f_order= MaxDegree;
       limit_flag= true;

     } else limit_flag= false;


      if(document.doFilterDoc){
      document.fds="rfe()  --- b  adjusted data.f_order= "+data.f_order;
      document.fds=document.fds+EOL+"       ---      limit_flag= "+limit_flag;
      System.out.println(document.fds);
      document.writeDoc(document.fds);} // end filter documentation


   }  // end if bp_flag


  //********* get the lowpass prototype poles and zeros and their magnitudes

     double[] poles=new double[2*data.f_order];     // for best
     // Prototype poles and zeros are interleaved real/imaginary pairs, so they need two slots per
     // term, while the magnitudes need one.
     double[] pole_mag=new double[data.f_order];
     double[] zeros=new double[2*data.f_order];
     double[] zero_mag=new double[data.f_order];

   // The prototype is built with the possibly capped order, so its term count matches the loops
   // below.
   EllipLowpass lowpass= new EllipLowpass(data.f_order, data.pass_ripple, analog_fp, analog_fs);



   // Copies the first (order+1)/2 pairs and their magnitudes; a term at -0.3+0.4i has magnitude
   // 0.5. For order 4, k = 0 and 1 copy indices 0..3.
   for(int i=0, k=0; k< (data.f_order+1)/2 ; k++, i=i+2){

        zeros[i]=lowpass.zeros[i];
        zeros[i+1]=lowpass.zeros[i+1];
        zero_mag[k]=sqrt((zeros[i]*zeros[i])+(zeros[i+1]*zeros[i+1]));

        poles[i]=lowpass.poles[i];
        poles[i+1]=lowpass.poles[i+1];
        pole_mag[k]=sqrt((poles[i]*poles[i])+(poles[i+1]*poles[i+1]));

   } // end k for loop

     double[] scaled_pole_mag=new double[data.f_order];
     double[] scaled_zero_mag=new double[data.f_order];
     double[] pole_damp=new double[data.f_order];
     double[] zero_damp=new double[data.f_order];
     int i;


     if(lp_flag){
        //----- update limits counters
        i=0;
        // Lowpass needs ceil(order/2) radii and floor(order/2) angles per kind, because a real
        // root has no angle slot; order 4 gives zr 1..2, za 3..4, pr 5..6 and pa 7..8.
        zr_start=1;
        zr_stop=zr_start+(data.f_order/2+data.f_order%2)-1;
        za_start=zr_stop+1;
        za_stop=za_start+(data.f_order/2)-1;
        pr_start=za_stop+1;
        pr_stop=pr_start+(data.f_order/2+data.f_order%2)-1;
        pa_start=pr_stop+1;
        pa_stop=pa_start+(data.f_order/2)-1;
        zr_start_cnt=zr_start;
        za_start_cnt=za_start;
        pr_start_cnt=pr_start;
        pa_start_cnt=pa_start;

     double   pole_denom=0.0,
              zero_denom=0.0;

    // Always true unless MaxDegree is below 2, since the order was raised to at least 2 before
    // capping.
    if (data.f_order > 1) {
/* find poles and zeros to match bilinear transformed, unwarped form */

   zero_damp[i] = -(2 * zeros[0])/zero_mag[0];
   scaled_zero_mag[i] = zero_mag[0] * analog_omega;
   zero_denom = 1 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]);

   // Damping d = -2*Re/|p|; the pole -0.3+0.4i gives d = 1.2.
   pole_damp[i] = -(2 * poles[0])/pole_mag[0];
   scaled_pole_mag[i] = pole_mag[0] * analog_omega;
   pole_denom = 1 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]);

/* pole/zero terms may be combined */

   best[0] = 1.0;
   den_prev_array = new double[5];
   num_prev_array = new double[5];
   den_prev_array[0] = 1.0;
   // These coefficients equal (1-z^-1)^2 + dW(1-z^-2) + W^2(1+z^-1)^2 divided by its leading term
   // D = 1+dW+W^2, where W is the scaled magnitude, so each section starts with 1.
   den_prev_array[1] = ((2.0 * (scaled_pole_mag[i] * scaled_pole_mag[i])) - 2.0)/pole_denom;
   den_prev_array[2] = (1.0 - (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]))/pole_denom;

   num_prev_array[0] = 1.0;
   num_prev_array[1] = ((2.0 * (scaled_zero_mag[i] * scaled_zero_mag[i])) - 2.0)/zero_denom;
   num_prev_array[2] = (1.0 - (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]))/zero_denom;

   //******* POLES & ZEROS
   best[zr_start]= sqrt(num_prev_array[2]);
   // For z^2 + c1*z + c2 with complex roots, the radius is sqrt(c2) and cos(angle) =
   // -c1/(2*radius); dividing the angle by 2*pi stores it as a fraction of the sample rate.
   best[za_start]= (acos(-num_prev_array[1] / (2.0 * best[zr_start]))) / (2.0 * PI) ;

   best[pr_start]= sqrt(den_prev_array[2]);
   best[pa_start]= (acos(-den_prev_array[1] / (2.0 * best[pr_start]))) / (2.0 * PI) ;


   // Folds the pole term's W^2/D over the zero term's W^2/D into the gain, restoring the scale
   // that normalising both sections to a leading 1 removed.
   best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);

/* pole/zero terms will continue to be combined */

   int rem = data.f_order - 2;

   // rem counts prototype orders not yet consumed. For an even order rem stays at 2 or more inside
   // the loop, so only the second-order branch runs; for order 5, i = 1 uses the second-order
   // branch and i = 2 the first-order one.
   for (i = 1; i < (data.f_order+1)/2; i++) {

   if ((rem == 0) || (rem == 1)) {   /* only one more term */
     den_curr_array = new double[2];
     num_curr_array = new double[2];
     // New arrays are needed because mult adds into r, which must start at zero and hold the full
     // product length.
     den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
     num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];

/* find poles and zeros to match bilinear transformed, unwarped form */
/* note: first order terms have only a real zero/pole */

     scaled_zero_mag[i] = zero_mag[i] * analog_omega;
     zero_denom = scaled_zero_mag[i] + 1.0;

     scaled_pole_mag[i] = pole_mag[i] * analog_omega;
     pole_denom = scaled_pole_mag[i] + 1.0;

     den_curr_array[0] = 1.0;
     // Bilinear form of s + W is (1+W) + (W-1)z^-1; after division by 1+W its root is at z =
     // -(W-1)/(1+W).
     den_curr_array[1] = (scaled_pole_mag[i] - 1.0)/pole_denom;

     mult(den_prev_array, den_curr_array, den_next_array);
     den_prev_array = den_next_array;

     num_curr_array[0] = 1.0;
     num_curr_array[1] = (scaled_zero_mag[i] - 1.0)/zero_denom;

     mult(num_prev_array, num_curr_array, num_next_array);
     num_prev_array = num_next_array;

     //********* POLES & ZEROS
     zr_start++;
     // The lowpass real zero is stored as -1 and uses a radius slot only, with no angle entry.
     best[zr_start]= -1;

     pr_start++;
     best[pr_start] = -den_curr_array[1];

     // A first-order term contributes W/(1+W) to the gain.
     best[0] = best[0] * (scaled_pole_mag[i] / pole_denom);


   } else {    /* two or more remaining terms */
     den_curr_array = new double[3];
     num_curr_array = new double[3];
     den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
     num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];

/* find poles and zeros to match bilinear transformed, unwarped form */

     scaled_zero_mag[i] = zero_mag[i] * analog_omega;
     zero_damp[i] = -(2 * zeros[2*i])/zero_mag[i];
     zero_denom = (1.0 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]));

     scaled_pole_mag[i] = pole_mag[i] * analog_omega;
     pole_damp[i] = -(2 * poles[2*i])/pole_mag[i];
     pole_denom = (1.0 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]));

     den_curr_array[0] = 1.0;
     den_curr_array[1] = (((2.0 * (scaled_pole_mag[i] * scaled_pole_mag[i])) - 2.0)/pole_denom);
     den_curr_array[2] = ((1.0 - (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]))/pole_denom);


     mult(den_prev_array, den_curr_array, den_next_array);
     den_prev_array = den_next_array;

     num_curr_array[0] = 1.0;
     num_curr_array[1] = (((2.0 * (scaled_zero_mag[i] * scaled_zero_mag[i])) - 2.0)/zero_denom);
     num_curr_array[2] = ((1.0 - (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]))/zero_denom);

     mult(num_prev_array, num_curr_array, num_next_array);
     num_prev_array = num_next_array;

     zr_start++;
     za_start++;
     // Radius and angle come from this section alone, not from the running product.
     best[zr_start] = sqrt(num_curr_array[2]);
     best[za_start] = (acos(-num_curr_array[1] / (2.0 * best[zr_start]))) / (2.0 * PI) ;


     pr_start++;
     pa_start++;
     best[pr_start] = sqrt(den_curr_array[2]);
     best[pa_start] = (acos(-den_curr_array[1] / (2.0 * best[pr_start]))) / (2.0 * PI) ;


     best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);

     // Two prototype orders are consumed per quadratic section.
     rem = rem - 2;

    }
   }

    } // end if firder>1

   // The coefficient arrays then hold order+1 meaningful entries.
   return_val=data.f_order;

  } // end lp_flag


  if(hp_flag){
     //----- update limits counters
     i=0;
     // Same block layout as lowpass.
     zr_start=1;
     zr_stop=zr_start+(data.f_order/2+data.f_order%2)-1;
     za_start=zr_stop+1;
     za_stop=za_start+(data.f_order/2)-1;
     pr_start=za_stop+1;
     pr_stop=pr_start+(data.f_order/2+data.f_order%2)-1;
     pa_start=pr_stop+1;
     pa_stop=pa_start+(data.f_order/2)-1;

     zr_start_cnt=zr_start;
     za_start_cnt=za_start;
     pr_start_cnt=pr_start;
     pa_start_cnt=pa_start;

     double   pole_denom=0.0,
              zero_denom=0.0;


    if (data.f_order > 1) {   /* first order filters don't need this */

       zero_damp[i] = -(2 * zeros[0])/zero_mag[0];
       scaled_zero_mag[i] = zero_mag[0] * analog_omega;
       zero_denom = 1 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]);

       pole_damp[i] = -(2 * poles[0])/pole_mag[0];
       scaled_pole_mag[i] = pole_mag[0] * analog_omega;
       pole_denom = 1 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]);

/* pole/zero terms may be combined */

       best[0] = 1.0;
       den_prev_array = new double[5];
       num_prev_array = new double[5];
       den_prev_array[0] = 1.0;
       // Negating the z^-1 coefficient replaces z by -z, which mirrors the lowpass roots through
       // the origin and turns the response into a highpass.
       den_prev_array[1] = -((2.0 * (scaled_pole_mag[i] * scaled_pole_mag[i])) - 2.0)/pole_denom;
       den_prev_array[2] = (1.0 - (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]))/pole_denom;

       num_prev_array[0] = 1.0;
       num_prev_array[1] = -((2.0 * (scaled_zero_mag[i] * scaled_zero_mag[i])) - 2.0)/zero_denom;
       num_prev_array[2] = (1.0 - (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]))/zero_denom;
       //******* POLES & ZEROS
       best[zr_start]= sqrt(num_prev_array[2]);
       best[za_start]= (acos(-num_prev_array[1] / (2.0 * best[zr_start]))) / (2.0 * PI) ;

       best[pr_start]= sqrt(den_prev_array[2]);
       best[pa_start]= (acos(-den_prev_array[1] / (2.0 * best[pr_start]))) / (2.0 * PI) ;

       best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);


    /* pole/zero terms will continue to be combined */

       int rem = data.f_order - 2;

       for (i = 1; i < (data.f_order+1)/2; i++) {

         if ((rem == 0) || (rem == 1)) {   /* only one more term */
            den_curr_array = new double[2];
            num_curr_array = new double[2];
            den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
            num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];

           scaled_zero_mag[i] = zero_mag[i] * analog_omega;
           zero_denom = scaled_zero_mag[i] + 1.0;

           scaled_pole_mag[i] = pole_mag[i] * analog_omega;
           pole_denom = scaled_pole_mag[i] + 1.0;

           den_curr_array[0] = 1.0;
           den_curr_array[1] = -(scaled_pole_mag[i] - 1.0)/pole_denom;


           mult(den_prev_array, den_curr_array, den_next_array);
           den_prev_array = den_next_array;

           num_curr_array[0] = 1.0;
           num_curr_array[1] = -(scaled_zero_mag[i] - 1.0)/zero_denom;


           mult(num_prev_array, num_curr_array, num_next_array);
           num_prev_array = num_next_array;

           //********* POLES & ZEROS
           zr_start++;
           // After the mirror the real zero lies at +1 instead of -1.
           best[zr_start]= 1.0;

           pr_start++;
           // The real pole is the root of z + c1, that is -c1.
           best[pr_start] = -den_curr_array[1];

           best[0] = best[0] * (scaled_pole_mag[i] / pole_denom);


         } else {    /* two or more remaining terms */

            den_curr_array = new double[3];
            num_curr_array = new double[3];
            den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
            num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];

/* find poles and zeros to match bilinear transformed, unwarped form */


            scaled_zero_mag[i] = zero_mag[i] * analog_omega;
            zero_damp[i] = -(2 * zeros[2*i])/zero_mag[i];
            zero_denom = (1.0 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]));

            scaled_pole_mag[i] = pole_mag[i] * analog_omega;
            pole_damp[i] = -(2 * poles[2*i])/pole_mag[i];
            pole_denom = (1.0 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]));

            den_curr_array[0] = 1.0;
            den_curr_array[1] = -(((2.0 * (scaled_pole_mag[i] * scaled_pole_mag[i])) - 2.0)/pole_denom);
            den_curr_array[2] = ((1.0 - (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]))/pole_denom);

            mult(den_prev_array, den_curr_array, den_next_array);
            den_prev_array = den_next_array;

            num_curr_array[0] = 1.0;
            num_curr_array[1] = -(((2.0 * (scaled_zero_mag[i] * scaled_zero_mag[i])) - 2.0)/zero_denom);
            num_curr_array[2] = ((1.0 - (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]))/zero_denom);


            mult(num_prev_array, num_curr_array, num_next_array);
            num_prev_array = num_next_array;

            zr_start++;
            za_start++;
            best[zr_start] = sqrt(num_curr_array[2]);
            best[za_start] = (acos(-num_curr_array[1] / (2.0 * best[zr_start]))) / (2.0 * PI) ;


            pr_start++;
            pa_start++;
            best[pr_start] = sqrt(den_curr_array[2]);
            best[pa_start] = (acos(-den_curr_array[1] / (2.0 * best[pr_start]))) / (2.0 * PI) ;


            best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);

            rem = rem - 2;

         }
      }

    } // end firder>1

   return_val=data.f_order;


  } // end hp_flag


  //----------BANDPASS-------
  if(bp_flag){
     //----- update limits counters
     i=0;
     zr_start=1;
     // Every prototype term becomes a fourth-order section with two roots of each kind, so each
     // block spans order slots; order 4 gives zr 1..4, za 5..8, pr 9..12 and pa 13..16.
     zr_stop=zr_start+data.f_order-1;
     za_start=zr_stop+1;
     za_stop=za_start+data.f_order-1;
     pr_start=za_stop+1;
     pr_stop=pr_start+data.f_order-1;
     pa_start=pr_stop+1;
     pa_stop=pa_start+data.f_order-1;

     zr_start_cnt=zr_start;
     za_start_cnt=za_start;
     pr_start_cnt=pr_start;
     pa_start_cnt=pa_start;

     double   pole_denom=0.0,
              zero_denom=0.0;

     if (data.f_order > 1) {   /* first order filters don't need this */

       zero_damp[i] = -(2 * zeros[0])/zero_mag[0];
       scaled_zero_mag[i] = zero_mag[0] * analog_omega;
       zero_denom = 1 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]);

       pole_damp[i] = -(2 * poles[0])/pole_mag[0];
       scaled_pole_mag[i] = pole_mag[0] * analog_omega;
       pole_denom = 1 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]);

/* pole/zero terms may be combined */

       best[0] = 1.0;
       den_prev_array = new double[5];
       num_prev_array = new double[5];
       den_prev_array[0] = 1.0;
       // The bandpass mapping turns the analog second-order term into a quartic in z^-1 whose
       // coefficients depend on c_bp, d, W and D.
       den_prev_array[1] = 						(2.0 * c_bp * (-pole_damp[i]*scaled_pole_mag[i] - 2))/pole_denom;

       den_prev_array[2] = 2*(2*c_bp*c_bp+1-scaled_pole_mag[i]*scaled_pole_mag[i])/pole_denom;

       den_prev_array[3] = -2*c_bp*(scaled_pole_mag[i]*-pole_damp[i] + 2)/pole_denom;

       den_prev_array[4] = (1 - pole_damp[i]*scaled_pole_mag[i] +    scaled_pole_mag[i]*scaled_pole_mag[i])/pole_denom;

       num_prev_array[0] = 1.0;
       num_prev_array[1] = 						(2.0 * c_bp * (-zero_damp[i]*scaled_zero_mag[i] - 2))/zero_denom;

       num_prev_array[2] = 2*(2*c_bp*c_bp+1-scaled_zero_mag[i]*scaled_zero_mag[i])/zero_denom;

       num_prev_array[3] = -2*c_bp*(scaled_zero_mag[i]*-zero_damp[i] + 2)/zero_denom;

       num_prev_array[4] = (1 - zero_damp[i]*scaled_zero_mag[i] +    scaled_zero_mag[i]*scaled_zero_mag[i])/zero_denom;


       best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);

       //******* POLES & ZEROS
       polzer= data.polyroots4(num_prev_array);
       // The first value pair goes to the current radius and angle slots and the second pair to
       // the next ones.
       best[zr_start]= polzer[0];
       best[za_start]= polzer[1];
       zr_start++;
       za_start++;
       best[zr_start]= polzer[2];
       best[za_start]= polzer[3];

       polzer= data.polyroots4(den_prev_array);
       best[pr_start]= polzer[0];
       best[pa_start]= polzer[1];
       pr_start++;
       pa_start++;
       best[pr_start]= polzer[2];
       best[pa_start]= polzer[3];

    /* pole/zero terms will continue to be combined */

       int rem = data.f_order - 2;

       // Same rem scheme as lowpass, but each step consumes a fourth-order section.
       for (i = 1; i < (data.f_order+1)/2; i++) {

         if ((rem == 0) || (rem == 1)) {   /* only one more term */


            // A first-order prototype term becomes a quadratic under the bandpass mapping, hence
            // three coefficients.
            den_curr_array = new double[3];
            num_curr_array = new double[3];
            den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
            num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];

/* find poles and zeros to match bilinear transformed, unwarped form */

            scaled_zero_mag[i] = zero_mag[i] * analog_omega;
            zero_denom = scaled_zero_mag[i] + 1.0;

            scaled_pole_mag[i] = pole_mag[i] * analog_omega;
            pole_denom = scaled_pole_mag[i] + 1.0;

           den_curr_array[0] = 1.0;
           // Coefficients of the quadratic are [1, -2c/D, (1-W)/D] with D = 1+W.
           den_curr_array[1] = -2.0 * c_bp / pole_denom;
           den_curr_array[2] = (1 - scaled_pole_mag[i]) / pole_denom;

           mult(den_prev_array, den_curr_array, den_next_array);
           den_prev_array = den_next_array;

           num_curr_array[0] = 1.0;
           num_curr_array[1] = -2.0 * c_bp / zero_denom;
           num_curr_array[2] = (1 - scaled_zero_mag[i]) / zero_denom;


           mult(num_prev_array, num_curr_array, num_next_array);
           den_prev_array = den_next_array;
           num_prev_array = num_next_array;
           best[0] = best[0] * (scaled_pole_mag[i] / pole_denom);

           //********* POLES & ZEROS
           zr_start++;
           // Two real zeros are stored, +1 and then -1, so the zero radius block needs one slot
           // more than planned.
           best[zr_start]= 1.0;
           // shift the zero angles up by one to make room for the second real zero
           for(int j=za_stop;j>za_start_cnt;j--){
              best[j]=best[j-1];
           } // end j for
           // Example for order 5: the angles held in 6..9 move to 7..10, slot 10 having been
           // empty, and the angle block now starts at 7.
           za_start_cnt++;
           zr_stop++;
           zr_start++;
           best[zr_start]= -1.0;

           // The roots of z^2 + c1*z + c2 are real when c1^2 - 4*c2 > 0, and are then (-c1 ±
           // sqrt(disc))/2.
           double disc= den_curr_array[1]*den_curr_array[1]-4*den_curr_array[2];
           if(disc>0){
              pr_start++;
              // Two real poles are stored in the radius block, with the pole angles shifted up one
              // slot to make room, just as for the zeros.
              best[pr_start]=.5*(-den_curr_array[1] + sqrt(disc));

              // shift the pole angles up by one to make room for the second real pole
              for(int j=pa_stop;j>pa_start_cnt;j--){
                 best[j]=best[j-1];

              } // end j for
              //----- update limits
              pa_start_cnt++;

              pr_start++;
              pr_stop++;
              best[pr_start]=.5*(-den_curr_array[1] - sqrt(disc));
            } else {  // complex pole pair

              // A complex pair is stored as one radius and angle pair, using the same formulas as
              // the lowpass sections.
              pr_start++;
              pa_start++;
              best[pr_start]=sqrt(den_curr_array[2]);
              best[pa_start]= (acos(-den_curr_array[1] / (2.0 * best[pr_start]))) / (2.0 * PI) ;


            } // end if disc>0




         } else {    /* two or more remaining terms */

            // Quartic sections produce products that grow by four coefficients each time.
            den_curr_array = new double[5];
            num_curr_array = new double[5];
            den_next_array = new double[(den_curr_array.length + den_prev_array.length) - 1];
            num_next_array = new double[(num_curr_array.length + num_prev_array.length) - 1];


/* find poles and zeros to match bilinear transformed, unwarped form */

     zero_damp[i] = -(2 * zeros[2*i])/zero_mag[i];
     scaled_zero_mag[i] = zero_mag[i] * analog_omega;
     zero_denom = 1 + (zero_damp[i] * scaled_zero_mag[i]) + (scaled_zero_mag[i] * scaled_zero_mag[i]);

     pole_damp[i] = -(2 * poles[2*i])/pole_mag[i];
     scaled_pole_mag[i] = pole_mag[i] * analog_omega;
     pole_denom = 1 + (pole_damp[i] * scaled_pole_mag[i]) + (scaled_pole_mag[i] * scaled_pole_mag[i]);


       den_curr_array[0] = 1.0;
       den_curr_array[1] = 						(2.0 * c_bp * (-pole_damp[i]*scaled_pole_mag[i] - 2))/pole_denom;

       den_curr_array[2] = 2*(2*c_bp*c_bp+1-scaled_pole_mag[i]*scaled_pole_mag[i])/pole_denom;

       den_curr_array[3] = -2*c_bp*(scaled_pole_mag[i]*-pole_damp[i] + 2)/pole_denom;

       den_curr_array[4] = (1 - pole_damp[i]*scaled_pole_mag[i] +    scaled_pole_mag[i]*scaled_pole_mag[i])/pole_denom;

       mult(den_prev_array, den_curr_array, den_next_array);
       den_prev_array = den_next_array;

       num_curr_array[0] = 1.0;
       num_curr_array[1] = 						(2.0 * c_bp * (-zero_damp[i]*scaled_zero_mag[i] - 2))/zero_denom;

       num_curr_array[2] = 2*(2*c_bp*c_bp+1-scaled_zero_mag[i]*scaled_zero_mag[i])/zero_denom;

       num_curr_array[3] = -2*c_bp*(scaled_zero_mag[i]*-zero_damp[i] + 2)/zero_denom;

       num_curr_array[4] = (1 - zero_damp[i]*scaled_zero_mag[i] +    scaled_zero_mag[i]*scaled_zero_mag[i])/zero_denom;

       mult(num_prev_array, num_curr_array, num_next_array);
       num_prev_array = num_next_array;

       // The gain factor is the same W^2/D ratio as in the lowpass case.
       best[0] = best[0] * ((scaled_pole_mag[i] * scaled_pole_mag[i])/pole_denom) / ((scaled_zero_mag[i] * scaled_zero_mag[i])/zero_denom);


       //******* POLES & ZEROS
       polzer= data.polyroots4(num_curr_array);
       // The advance comes before the writes here because the first section already filled the
       // current slots.
       zr_start++;
       za_start++;
       best[zr_start]= polzer[0];
       best[za_start]= polzer[1];
       zr_start++;
       za_start++;
       best[zr_start]= polzer[2];
       best[za_start]= polzer[3];

       polzer= data.polyroots4(den_curr_array);
       pr_start++;
       pa_start++;
       best[pr_start]= polzer[0];
       best[pa_start]= polzer[1];
       pr_start++;
       pa_start++;
       best[pr_start]= polzer[2];
       best[pa_start]= polzer[3];

       rem = rem - 2;

    }
   }
     }

   // Bandpass doubles the polynomial degree relative to the prototype order.
   return_val=data.f_order*2;


 } // end if BP

   // copy the combined polynomial coefficients into data
      for(int k=0; k<=return_val; k++) {
          // Denominator coefficients become the AR terms and numerator coefficients the MA terms,
          // both with lag -k. The running products always have at least return_val+1 entries, for
          // example 2N+1 for bandpass order N.
          data.real_ar_coef[k]= den_prev_array[k];
          data.real_ar_lag[k]= -k;
          data.real_ma_coef[k]= num_prev_array[k];
          data.real_ma_lag[k]= -k;
       } // end for

   //----- compute gain
   best[0]=best[0]*pow(10.0, data.pass_gain/20.0) *
                             pow(10.0, (-data.pass_ripple)/20.0);

   //----- fixed gain correction
   best[0]=best[0]/1.1222;

  // best[0] has been scaled by pass_gain dB and lowered by pass_ripple dB before the return;
  // pass_gain 0 with pass_ripple 1 multiplies it by 10^(-0.05), about 0.891.
  return return_val;

}

  /**
   * Polynomial product by convolution. r must hold at least p.length+q.length-1 entries and start
   * zeroed, since terms are added into it. Example: [1,2] times [1,3] gives r = [1,5,6].
   */
  public void mult(double p[],double q[], double r[])
  {
    int i, j, k;
    k=0;
    for(i=0; i<p.length;i++){
       k=i;
       for(j=0;j<q.length;j++) {
        // Term p[i]*q[j] lands at index i+j, so equal powers accumulate.
        r[k]= r[k] + p[i]*q[j];
        k++;
        }
    }
 } // end mult()


   /**
    * Returns the array passed to the constructor, filled by the last design.
    */
   public double[] getBest() {
      return best;
   }

   /**
    * Order is zero radii, zero angles, pole radii, pole angles, each as a first and last index,
    * using the *_start_cnt copies because the *_start fields were advanced during filling.
    */
   public int[] getPZpointers() {
      int[] pointers= new int[8];

      pointers[0]= zr_start_cnt;
      pointers[1]= zr_stop;
      pointers[2]= za_start_cnt;
      pointers[3]= za_stop;
      pointers[4]= pr_start_cnt;
      pointers[5]= pr_stop;
      pointers[6]= pa_start_cnt;
      pointers[7]= pa_stop;

   return pointers;
   }


}
