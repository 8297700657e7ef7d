/*
 * Designs a Butterworth low-pass, high-pass or band-pass digital filter and writes it, as cascaded
 * sections in polar pole/zero form, into an array the caller supplies. The caller passes that
 * array and a maximum order to the constructor, then calls set_data with the Data object holding
 * the specs, then calls real_filter_butterworth. That method checks the specs, derives the order
 * from prewarped band edges and ripple, places prototype poles on the unit circle and converts
 * them section by section. It then stores the gain, zero radii, zero angles, pole radii and pole
 * angles in consecutive blocks of the array. getBest and getPZpointers expose the array and the
 * block bounds left by the last design. The filter-type flags and limit_flag are static, so all
 * instances share them.
 */
package kmi.filtergen;

import java.text.DecimalFormat;

public class Butterworth {

  /**
   * Platform line separator, used to break the multi-line diagnostic strings built into
   * document.fds.
   */
  public static final String EOL = System.getProperty("line.separator");

  /**
   * The constructor keeps the caller's array itself, so the design writes straight into it and
   * getBest hands back that same array. Index 0 is the gain and the four blocks follow it, so the
   * array must hold at least pa_stop+1 entries for the chosen order, e.g. 9 for a low-pass of
   * order 4.
   */
  public double[] best;   // gain, zeros and poles of the biquad sections
  /**
   * Each start/stop pair bounds one block of best, inclusive at both ends. During a design the
   * start fields are also moved forward as write cursors, so afterwards they point at the last
   * slot written, not the first; the *_cnt fields keep the first.
   */
  public int zr_start;   // location of start: zeros radius
  public int zr_stop;    // location of stop
  public int za_start;   // location of start: zeros angle
  public int za_stop;    // location of stop
  public int pr_start;   // location of start: poles radius
  public int pr_stop;    // location of stop
  public int pa_start;   // location of start: poles angle
  public int pa_stop;    // location of stop
  // For getPZpointers
  public int zr_start_cnt;
  public int za_start_cnt;
  public int pr_start_cnt;
  /**
   * pa_start_cnt is the only saved start that can change after the layout is set: the band-pass
   * real-pole case raises it by one when it shifts the angle block up.
   */
  public int pa_start_cnt;

  /**
   * Upper bound on the low-pass and high-pass order. Band-pass caps the prototype order at
   * MaxDegree/2 (integer division), because each prototype pole becomes two.
   */
  public int MaxDegree;
  /**
   * Replaced by the array data.polyroots4 returns, which is read as two radius/angle pairs:
   * [0],[1] for the first pole and [2],[3] for the second.
   */
  double polzer[] = new double [4];  // receives the result of Data.polyroots4()

  /**
   * den_prev_array and num_prev_array carry the running product of all sections built so far. Each
   * section's coefficients go into the *_curr arrays, mult writes prev·curr into a freshly sized
   * *_next array, and that array then becomes prev.
   */
  double den_curr_array[] = new double[5];  // current denominator
  double den_prev_array[] = new double[5];  // previous denominator
  /**
   * The initial size 5+5−1 = 9 is the length of the product of two quartics. Every section
   * reallocates this array to prev.length+curr.length−1 before calling mult, because mult only
   * adds into its result and needs zeroed storage.
   */
  double den_next_array[] =
      new double[den_curr_array.length + den_prev_array.length - 1];
  double num_curr_array[] = new double[5];  // current numerator
  double num_prev_array[] = new double[5];  // previous numerator
  double num_next_array[] =
      new double[num_curr_array.length + num_prev_array.length - 1];
  /**
   * analog_fp and analog_fs are the prewarped passband and stopband edges on the analog axis; the
   * ratio analog_fs/analog_fp sets the order.
   */
  double analog_fp = 0.;   // pass band frequency, analog scale
  double analog_fs = 0.;   // stopband frequency
  double analog_fa = 0.;
  double analog_fb = 0.;
  /**
   * This is W in the section formulas: the passband edge divided by ep_pass^(1/order).
   */
  double analog_omega = 0.;  // receives the value of Wp
  double analog_ctr = 0.;
  double bs_gain = 0.;
  double disc = 0.;   // discriminant

  /**
   * Copied from data on each call: pb_1 and pb_2 are f_lower and f_upper, and the stopband edges
   * lie delta outside them.
   */
  double pb_1;     //  lower passband edge
  double pb_2;     //  upper passband edge
  double sb_1;     //  lower stopband edge
  double sb_2;     //  upper stopband edge
  /**
   * Only the band-pass branch computes c_bp; the other types leave it at its previous value.
   */
  double c_bp;     //  cosine of the band pass center frequency
  double c_bs;

  /**
   * These flags are static, so every Butterworth instance shares them. The three type flags are
   * reset and set near the start of each design, and limit_flag records whether the last order was
   * clamped to the maximum.
   */
  public static boolean lp_flag = false;
  public static boolean hp_flag = false;
  public static boolean bp_flag = false;
  public static boolean limit_flag = false;

  /**
   * Source of the specs (sample_frequency, f_lower, f_upper, delta, ripples, filtertype, f_order)
   * and of polyroots4. The design branches overwrite data.f_order with the computed order.
   */
  public Data data;

  /**
   * Keeps the array reference and the order ceiling. data stays null until set_data is called, and
   * real_filter_butterworth reads data on its first lines, so set_data must come first.
   */
  public Butterworth(double[] betst, int maxDegree) {
    best = betst;
    MaxDegree = maxDegree;
  }

  public void set_data(Data udata) {
    // stores reference to the shared data
    data = udata;

  }

/**************************************************************************
 *  Butterworth low-pass, high-pass or band-pass design.
 *
 *  Checks the input values, computes the filter order, finds the poles
 *  and fills best[] with gain, zero radii, zero angles, pole radii and
 *  pole angles.
 *
 *  Returns the number of zeros/poles, or 0 if an input value is invalid.
 **************************************************************************/
  public int real_filter_butterworth() {

    // Stays 0 if filtertype is none of 1, 2 or 4, since only the three design branches assign it.
    int numberofZerosPoles = 0;  // return value for Filter Order

    // Each doFilterDoc block in this method only builds document.fds, prints it and passes it to
    // document.writeDoc. None of these blocks changes the design, so a reader can skip them when
    // following the math.
    if (document.doFilterDoc) {
      document.fds = EOL + "rfb() --- Butterworth  ";
      if   ( data.filtertype == 1) document.fds += "  Low Pass  ";
      if ( data.filtertype == 2) document.fds += "  High Pass  ";
      if ( data.filtertype == 4) document.fds += "  Band Pass  ";
      document.fds += "     pass_gain= " + data.pass_gain;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }

    // df1 shows 9 fraction digits and dfP shows 4, both without grouping; both format diagnostic
    // text only.
    DecimalFormat df1 = new DecimalFormat();
      df1.setMinimumFractionDigits( 9 );
      df1.setMaximumFractionDigits( 9 );
      df1.setGroupingUsed( false );
    DecimalFormat dfP = new DecimalFormat();
      dfP.setMinimumFractionDigits( 4 );
      dfP.setMaximumFractionDigits( 4 );
      dfP.setGroupingUsed( false );

    // Next block tests field input for reasonable values
    // Error msg are displayed on system output
    if (document.doFilterDoc) {
      document.fds = "rfb()  sps = " + data.sample_frequency;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Each check below returns 0 before best, the index fields or data.f_order are touched, so a
    // rejected spec leaves the previous design in place.
    if ( data.sample_frequency <= 0.) {
      System.out.println ( "Sample Frequency must be greater than 0.");
      return 0; // early exit
    }

    if ( document.doFilterDoc) {
      document.fds = "rfb()  low constraint, low corner fnl= " + data.f_lower;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Zero passes this check except for high pass; otherwise only a negative lower frequency is refused.
    if (data.f_lower < 0. || (data.filtertype == 2 && data.f_lower <= 0.)) {     System.out.println( "Lower cut-off frequency must be greater than 0.");
      return 0; // early exit
    }
    if ( document.doFilterDoc) {
      document.fds = "rfb()  low constraint, high corner fnu= " + data.f_upper;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
   // Equal edges pass this test; only an upper edge below the lower one is refused.
   if ( data.f_upper < data.f_lower) {
      System.out.println( "Upper passband frequency  must be greater than the lower passband frequency.");
     return 0; // early exit
    }
    if ( document.doFilterDoc) {
      document.fds = "rfb()  (fnL0 - fnU1) transition band from lower: delta = "+ df1.format(data.delta);
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // delta places both stopband edges, sb_1 = f_lower − delta and sb_2 = f_upper + delta, so it
    // must be positive to give a transition band.
    if (data.delta <= 0.) {
      System.out.println( "Transition bandwidth must be greater than 0.");
      return 0; // early exit
    }

    if ( document.doFilterDoc) {
      document.fds = "rfb()  stopband atten dB = " + data.stop_ripple;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Zero attenuation passes here, but the next checks then refuse it: stop_ripple must exceed
    // pass_ripple, and pass_ripple must itself exceed 0.
    if (data.stop_ripple < 0.) {
      System.out.println( "Stopband Attenuation must be greater than zero.");
      return 0; // early exit
    }

    if ( document.doFilterDoc) {
      document.fds = "rfb()  passband ripple dB = " + data.pass_ripple;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    if (data.stop_ripple <= data.pass_ripple) {
      System.out.println( "Passband ripple may not fall below stopband.");
      return 0; // early exit
    }
    // This check runs after the stop/pass comparison, so when pass_ripple ≤ 0 and stop_ripple ≤
    // pass_ripple, the earlier message is the one shown.
    if (data.pass_ripple <= 0.) {
      System.out.println( "Passband ripple must be greater than zero.");
      return 0; // early exit
    }

    if ( document.doFilterDoc) {
      document.fds = "rfb()  order = " + data.f_order;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // The stored order matters only as an input for other filter types; the three design branches
    // replace it with the computed order.
    if (data.f_order < 0) {
      System.out.println( "Filter order cannot be negative.");
      return 0; // early exit
    }
    lp_flag = false;  // insure the flags start off false
    hp_flag = false;
    bp_flag = false;
    if ( data.filtertype == 1) lp_flag = true;   // low-pass?
    else if ( data.filtertype == 2) hp_flag = true;   // high-pass?
    else if ( data.filtertype == 4) bp_flag = true;   // band-pass?
    if (document.doFilterDoc) {
      document.fds = "rfb()  filtertype= " + data.filtertype + "  1= lp, 2= hp, 4= bp";
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Example: f_lower 100, f_upper 200 and delta 20 give a passband of 100..200 and stopband
    // edges at 80 and 220.
    pb_1 = data.f_lower;
    pb_2 = data.f_upper;
    sb_1 = data.f_lower - data.delta;
    sb_2 = data.f_upper + data.delta;
    if (document.doFilterDoc) {
      document.fds  = "rfb()  pb_1= " +   dfP.format( pb_1) + "  pb_2= " +  dfP.format(pb_2)  + EOL;
      document.fds += "      sb_1= " +   dfP.format( sb_1) + "      sb_2= " +  dfP.format(sb_2) + EOL;
      document.fds += " f_lower-delta   f_lower   f_upper   f_upper+delta   ";
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    
    // LOW PASS FILTER -- calculate analog frequencies and filter order
    if ( lp_flag) {
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  ---  Butter low-pass  analog frequencies & filter order";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Bilinear prewarp tan(π·f/fs). Low-pass uses the upper edges: with fs 1000, pb_2 100 and
      // sb_2 150, analog_fp = tan(0.1π) ≈ 0.3249 and analog_fs = tan(0.15π) ≈ 0.5095.
      analog_fp = Math.tan(  Math.PI * pb_2 / data.sample_frequency);
      analog_fs = Math.tan(  Math.PI * sb_2 / data.sample_frequency);
      // epsilon = sqrt(10^(dB/10) − 1): a 1 dB ripple gives ≈ 0.5088 and a 40 dB attenuation gives
      // ≈ 99.995.
      double ep_pass = Math.sqrt( Math.pow(10., (data.pass_ripple / 10.) ) -1.);
      double ep_stop = Math.sqrt( Math.pow(10., (data.stop_ripple / 10.) ) -1.);
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- lp  data.pass_ripple= " +  data.pass_ripple + "  ep_pass= "  +  ep_pass;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
        document.fds = EOL + "rfb()  --- lp  data.stop_ripple= " +  data.stop_ripple + "  ep_stop= "  + ep_stop;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // order = ln(ep_stop/ep_pass) / ln(analog_fs/analog_fp), rounded to the nearest integer by
      // rint. With the numbers above, ln(196.5) ≈ 5.281 divided by ln(1.568) ≈ 0.450 gives ≈
      // 11.74, which rounds to 12.
      data.f_order =  (int) Math.rint( Math.log( (ep_stop / ep_pass) ) /
                                       Math.log( (analog_fs / analog_fp) ) );
      if (document.doFilterDoc) {
         document.fds = "rfb()  --- lp  computed data.f_order= " + data.f_order;
         document.fds += EOL + "     es= " +  ep_stop + "  ep= " + ep_pass + "  as= " + analog_fs + "  ap= " + analog_fp;
         System.out.println( document.fds);
         document.writeDoc( document.fds);
       }
      // These two steps make the order at least 2 and even, so the design splits into whole
      // second-order sections; a computed 3 becomes 4 and a computed 0 becomes 2.
      if ( data.f_order < 2) data.f_order = 2;   // minimum for low-pass
      if (data.f_order % 2 != 0) ++data.f_order;  // force even
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- lp  limit_flag=  " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Clamping comes after the even step, so an odd MaxDegree can yield an odd order. The
      // section loop below covers that case with a first-order section.
      if ( data.f_order > MaxDegree) {
        data.f_order = MaxDegree;
        limit_flag = true;        
      }
      else {
        limit_flag = false;
      }
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- lp  adjusted data.f_order= " + data.f_order;
        document.fds += EOL + "       ---  lp  limit_flag= " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Wp = Wa / ((epsilon) ** 1/n ) 
      double ao = Math.pow( ep_pass, (1. / (double) data.f_order) );
      // Dividing by ep_pass^(1/order) moves the edge so that the loss at analog_fp equals
      // pass_ripple instead of 3 dB. With ep_pass 0.5088 and order 12, ao ≈ 0.9453 and W ≈ 0.3437.
      analog_omega =  analog_fp / ao;    // = Wp
      
      if ( document.doFilterDoc) {
        document.fds = "rfb()  --- lp  Wp = analog-omega = " +  analog_omega;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
    }

    // HIGH PASS FILTER -- calculate analog frequencies and filter order
    if ( hp_flag) {
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  ---  Butter high-pass   analog frequencies & filter order";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // High-pass prewarps with cot(π·f/fs) of the lower edges, which puts the high-pass edges on
      // a low-pass prototype scale. With fs 1000, pb_1 200 and sb_1 150, analog_fp ≈ 1/0.7265 ≈
      // 1.376 and analog_fs ≈ 1/0.5095 ≈ 1.963.
      analog_fp = ( 1.  / Math.tan(  (Math.PI * pb_1 / data.sample_frequency) ) );
      analog_fs = ( 1.  / Math.tan(  (Math.PI * sb_1 / data.sample_frequency) ) );
     // Same epsilon values and rounded-order formula as low-pass. The example edges give
     // ln(196.5)/ln(1.963/1.376) ≈ 5.281/0.355 ≈ 14.9, which rounds to 15 and becomes 16 after the
     // even step.
     double ep_pass = Math.sqrt( Math.pow(10., (data.pass_ripple / 10.) ) -1.);
      double ep_stop = Math.sqrt( Math.pow(10., (data.stop_ripple / 10.) ) -1.);       data.f_order = (int)  Math.rint( Math.log( (ep_stop / ep_pass) ) /
                                       Math.log( (analog_fs / analog_fp) ) );
      if (document.doFilterDoc) {
         document.fds = "rfb()  --- hp  computed data.f_order= " + data.f_order;
         document.fds += EOL + "     es= " +  ep_stop + "  ep= " + ep_pass + "  as= " + analog_fs + "  ap= " + analog_fp;
         System.out.println( document.fds);
         document.writeDoc( document.fds);
       }
      if ( data.f_order < 2) data.f_order = 2;   // minimum order for high-pass
      if (data.f_order % 2 != 0) ++data.f_order;  // force even
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- hp  limit_flag=  " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      if ( data.f_order > MaxDegree) {
        data.f_order = MaxDegree;
        limit_flag = true;        
      }
      else {
        limit_flag = false;
      }
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- hp  adjusted data.f_order= " + data.f_order;
        document.fds += EOL + "       ---  hp  limit_flag= " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      // Same passband-edge scaling as low-pass, applied on the cotangent scale.
      analog_omega =  analog_fp / Math.pow( ep_pass, (1. / (double) data.f_order) );
      if ( document.doFilterDoc) {
        document.fds = "rfb()  --- hp  Wp = analog-omega = " +  analog_omega;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
    }

    // BAND PASS FILTER -- calculate analog frequencies and filter order
    if ( bp_flag ) {
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  ---  Butterworth band-pass analog frequencies & filter order";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Edges as digital angular frequencies in radians per sample: fs 1000, pb_1 100 and pb_2 200
      // give w_pa ≈ 0.6283 and w_pb ≈ 1.2566.
      double w_pa = ( 2 * Math.PI * pb_1 / data.sample_frequency );   // 2pi * f_lower * delta T
      double w_pb = ( 2 * Math.PI * pb_2 / data.sample_frequency );   // 2pi * f_upper * delta T
      if ( document.doFilterDoc) {
        document.fds = "rfb()    2pi* (" + pb_1  + ") = w_pa= " + dfP.format( w_pa)
                      + ",  2pi* (" + pb_2 + ") =  w_pb= " + dfP.format( w_pb);
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // c_bp is the cosine of the band centre, sin(w_pa+w_pb)/(sin w_pa + sin w_pb). For the edges
      // above this is 0.9511/1.5388 ≈ 0.6180, a centre of ≈ 0.9046 rad, or about 0.144·fs.
      c_bp =
           ( Math.sin(w_pa + w_pb) /
             (Math.sin( w_pa) + Math.sin( w_pb) ) );
      // The prototype passband edge is tan of half the band width; for the example,
      // tan(0.5·0.6283) ≈ 0.3249.
      analog_fp =  Math.tan(  0.5 * ( w_pb -  w_pa) );
      if ( document.doFilterDoc) {
        double wc =  Math.acos( c_bp);
        document.fds = EOL + "rfb()   Determine band center and passband edge";
        document.fds +=      EOL + "           cos(wc) = sin(w_pa + w_pb) / ( sin(w_pa) + sin(w_pb)  )";
        document.fds += EOL + "rfb()      c_bp= " + dfP.format( c_bp)
                            + " wc= " +  dfP.format( wc) + "  fc= " +  dfP.format( wc / ( 2 * Math.PI));
        document.fds += EOL + "          +/- passwidth = tan( 0.5 ( w_pb - w_pb ) )";
        document.fds += EOL + "         analog_fp{+/-w_pass edge}= " + dfP.format( analog_fp)
                            + "  +/-f_pass= " + dfP.format(analog_fp/(2 * Math.PI));
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      double w_sa =  (2. * Math.PI * sb_1 / data.sample_frequency );
      double w_sb =  (2. * Math.PI * sb_2 / data.sample_frequency );
      // establish edges of stop band
      double fs1 =  ( c_bp -  Math.cos( w_sa ) ) /  Math.sin( w_sa );
      // Each stopband edge maps to (c_bp − cos w)/sin w. When the edges lie on either side of the
      // centre, the lower edge maps to a negative value and the upper edge to a positive one.
      double fs2 =  ( c_bp -  Math.cos( w_sb ) ) /  Math.sin( w_sb );
      // Choose the value with the smaller absolute value to be analog_fs
      analog_fs =  Math.min( Math.abs( fs1), Math.abs( fs2) );
	
      if ( document.doFilterDoc) {
        double dfs1 =  fs1 / (2. * Math.PI);
        double dfs2 =  fs2 / (2. * Math.PI);
        document.fds = EOL + "rfb()   Determine stopband edges";
        document.fds +=      EOL + "rfb()    (2pi*f= w: sb_1(" + dfP.format( sb_1) +
                                              ") -- sb_2(" + dfP.format( sb_2) + ")";
        document.fds +=      EOL + "                    w_sa= " + dfP.format( w_sa) +
                                         "  w_sb= " + dfP.format( w_sb);
        document.fds +=      EOL + "rfb()    fsx = (cos(wc) - cos(w_sx)) / sin(w_sx)";
        document.fds +=      EOL + "         analog_fs1(w_sa)= " + dfP.format( fs1) +
                                        "  fs1= " + dfP.format( dfs1);
        document.fds +=      EOL + "         analog_fs2(w_sb)= " + dfP.format( fs2) +
                                        "  fs2= " + dfP.format( dfs2);
        document.fds +=      EOL + "rfb()    min analog_fs{+/- stopband edge}= " + dfP.format( analog_fs) +
                                         "  +/-f_stop= " + dfP.format( analog_fs / (2. * Math.PI) );
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Same ripple-to-epsilon conversion as in the low-pass and high-pass branches.
      double ep_pass = Math.sqrt( Math.pow(10., (data.pass_ripple / 10.) ) -1.);
      double ep_stop = Math.sqrt( Math.pow(10., (data.stop_ripple / 10.) ) -1.);
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()   Determine passband ripple and stopband attenuation";
        document.fds +=      EOL + "         epsilon= [ ( 10^( ripple/10 ) ) -1 ]^0.5";
        document.fds +=      EOL + "rfb()     ripple= " + data.pass_ripple + "dB"
                    + "  attenuation= " + data.stop_ripple + "dB";
        document.fds +=      EOL + "rfb()     ep_pass= " + dfP.format( ep_pass)
                    + "  ep_stop= " + dfP.format( ep_stop);
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      // Same rounded ratio, now on the band-pass prototype scale: an ep ratio of 196.5 and
      // 0.438/0.3249 ≈ 1.349 give 5.281/0.300 ≈ 17.6, so 18 before clamping.
      data.f_order =  (int) Math.rint( Math.log( ( (ep_stop) / (ep_pass) ) )  /
                                       Math.log( (analog_fs  / analog_fp) ) );
      if (document.doFilterDoc) {
        double ds1 =  ( ep_stop) / (ep_pass);
        double ld1 =  Math.log( ds1);
        double ds2 =  (analog_fs  / analog_fp);
        double ld2 =  Math.log( ds2);
        document.fds =  EOL + "rfb()   Determine filter order";
        document.fds +=      EOL + "rfb()     order= log( e_stop/e_pass ) / log( cos(analog_fs) /cos(analog_fp) )";
        document.fds +=      EOL + "rfb()          = log(" + dfP.format( ds1) + ") / log(" + dfP.format( ds2) + ") ";
        document.fds +=      EOL + "rfb()          = ceil( " + dfP.format( ld1) + " / " + dfP.format(  ld2) + " )";
        document.fds +=      EOL + "rfb()     f_order=  " + data.f_order + ",  2.." + MaxDegree;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
        }
      if ( data.f_order < 2) data.f_order = 2;   // minimum order for band-pass
      if (data.f_order % 2 != 0) ++data.f_order;  // force even
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- bp  limit_flag=  " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      } 
      // The cap is half of MaxDegree because each prototype order yields two poles after the
      // band-pass mapping; numberofZerosPoles later reports 2·order. With integer division,
      // MaxDegree 7 caps the order at 3.
      if ( data.f_order > (MaxDegree / 2) ) {
        data.f_order = (MaxDegree / 2);
        limit_flag = true;        
      }
      else {
        limit_flag = false;
      }
      if (document.doFilterDoc) {
        document.fds = "rfb()  --- bp  adjusted data.f_order= " + data.f_order;
        document.fds += EOL + "       ---  bp  limit_flag= " + limit_flag;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      // Same scaling of the passband edge by ep_pass^(1/order) as in the other branches.
      double ao = Math.pow( ep_pass, (1. / (double) data.f_order) );
      analog_omega =  analog_fp /  ao;
      if ( document.doFilterDoc) {
        document.fds = EOL + "rfb() -- bp  Determine analog frequency, Wp, in radians";
        document.fds += EOL + "          ao= " + dfP.format( ao) + " = e_pass ["
                                 + dfP.format(ep_pass)+ "] ^ 1/order [" + data.f_order + "]";
        document.fds +=      EOL + "          analog_omega = analog_fp / ao  freq in radians";
        document.fds +=      EOL + "           " + df1.format( analog_omega) + " = " + df1.format(analog_fp)
                                 + " / " + df1.format( ao) + EOL;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
    }         // End of  if ( bp_flag) {

    // Butterworth  -- find the poles, but not the conjugates
    //  the poles lie on the unit circle at the angles
    //  theta = (pi/2) + ( ((2*i)+1)*PI / (2*filter_order) )  for i = 0 to filter_order/2 - 1
    if (document.doFilterDoc) {
      document.fds = "rfb()  Butterworth common - find the poles, but not the conjugates";
      document.fds +=  EOL + "rfb()   pole location dependent on filter order only.";
      document.fds +=  EOL + "rfb()   cos(real) or sin(imaginary) of";
      document.fds +=  EOL + "rfb()       ( (PI/2) + ( ( (2*i) +1) * PI / (2*filter_order) ) )";
      document.fds +=  EOL + "rfb()             where i = 0 to filter_order /2" + EOL;
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Holds (real, imaginary) pairs of the upper-half prototype poles. The array has room for
    // order pairs, but the loop writes only the first order/2 pairs and the rest stay 0.
    double poles[] = new double[ (2 * data.f_order)];    // real, imaginary
    int n = 0;  // index of the real part in poles[]
    int i = 0;  // counter to control the loop
    if ( document.doFilterDoc) {
      document.fds = "           real                      imaginary";
      System.out.println( document.fds);
      document.writeDoc( document.fds);
    }
    // Pole angle is π/2 + (2i+1)π/(2·order). For order 4, i=0 gives 5π/8 → (−0.3827, 0.9239) and
    // i=1 gives 7π/8 → (−0.9239, 0.3827); the real parts are negative, so si = −2·real is
    // positive.
    while ( i < ( data.f_order / 2) ) {    // poles on the unit circle
      poles[n] = Math.cos(Math.PI / 2 + ( (2 * i + 1) * Math.PI / (2 * data.f_order) ) ); // values of real poles
      poles[n + 1] =   Math.sin(Math.PI / 2 +
                                ( (2 * i + 1) * Math.PI / (2 * data.f_order) ) );   // values of imaginary poles
      if ( document.doFilterDoc) {
          document.fds = "rfb()  poles[" + n + "] = " + df1.format( poles[n]) + "  poles[" + (n + 1) + "] = " + df1.format(poles[n + 1]);
          System.out.println( document.fds);
          document.writeDoc( document.fds);
      }
      i++;
      n += 2;
    }   // end of loop for calculation of poles

    double za = 0.;   // unused
    double zr = 0.;

    if ( lp_flag) {   // low pass: put gain, zeros and poles into best[]

      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  Butterworth - find coeffs from poles-zeros = low-pass";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      int taps = 0;  // loop control
      taps = data.f_order;

      // layout of best
      //  [0] gain
      //  zero radius
      //  zero angle
      //  pole radius
      //  pole angle
      zr_start = 1;                               // following are offsets into the best array
      // Layout for order n: zero radii take n/2 + n%2 slots, zero angles n/2, pole radii n/2 + n%2
      // and pole angles n/2. The extra radius slot for odd n holds the first-order section's real
      // zero and real pole, which have no angle. Order 4 gives zr 1..2, za 3..4, pr 5..6, pa 7..8.
      zr_stop = zr_start + (data.f_order / 2)  +  (data.f_order % 2) - 1;
      za_start = zr_stop + 1;
      za_stop = za_start + (data.f_order / 2) - 1;
      pr_start = za_stop + 1;
      pr_stop = pr_start + (data.f_order / 2) +  (data.f_order % 2) - 1;
      pa_start = pr_stop + 1;
      pa_stop = pa_start + (data.f_order / 2) - 1;
      // The starts are saved here because the code below moves the start fields forward as write
      // cursors.
      zr_start_cnt = zr_start;  // start positions returned by getPZpointers
      za_start_cnt = za_start;
      pr_start_cnt = pr_start;
      pa_start_cnt = pa_start;

      // An order below 2 happens only when MaxDegree is below 2; in that case nothing is written
      // to best.
      if ( data.f_order > 1) {
        // The first section comes from poles[0]. Its coefficients result from substituting s =
        // (z−1)/(z+1) into W²/(s² + si·W·s + W²) and dividing by a0, the z² coefficient, so den[0]
        // is 1. For order 4, si ≈ 0.7654.
        double si = (-2) * poles[0];   // si is sigma
        double a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);
        best[0] = 1.0;    // overall gain
        den_prev_array[0] = 1.0;
        den_prev_array[1] = ( (2 * (analog_omega * analog_omega)) - (2.0) ) / a0;
        den_prev_array[2] = (1.0 - si * (analog_omega) + analog_omega * analog_omega) / a0;

        num_prev_array[0] = (analog_omega * analog_omega) / a0;
        num_prev_array[1] = (2 * (analog_omega * analog_omega)) / a0;
        num_prev_array[2] = (analog_omega * analog_omega) / a0;

        // The double zero at z = −1 is stored as radius 1 at angle 0.5 cycle. For a section 1 +
        // a1·z⁻¹ + a2·z⁻² with poles r·e^(±jθ), a2 = r² and a1 = −2r·cosθ. So r = sqrt(a2) and θ =
        // acos(−a1/(2r)), and dividing θ by 2π stores the angle as a fraction of the sample rate.
        best[zr_start] = 1.0;
        best[za_start] = 0.5;
        best[pr_start] =  Math.sqrt(den_prev_array[2]);
        best[pa_start] = (Math.acos( ( -den_prev_array[1]) / (2 * best[pr_start]) ) / (2 * Math.PI));
        // The gain collects each section's leading numerator coefficient.
        best[0] *= num_prev_array[0];

        // fo counts prototype poles still to place, two per biquad, so it reaches 1 only for an
        // odd order.
        int fo = (taps - 2);   // loop control, by pair

        // Runs (order+1)/2 − 1 times: order 4 runs once, using poles[2]; order 5 builds a biquad
        // and then a first-order section.
        for (int pc=1; pc < (data.f_order + 1) / 2; pc++) {
          // fo takes the value 1 only on the last pass of an odd order; within these loop bounds
          // fo never takes the value 0.
          if ((fo == 0) || (fo == 1)) {
            // first order section for a single remaining pole
            den_curr_array = new double[2];
            num_curr_array = new double[2];
            den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
            num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

            // The first-order section W/(s+W) under the same substitution has denominator (1+W)z +
            // (W−1), normalised by x = 1+W, so its single real pole sits at −den[1].
            double x = analog_omega + 1.;
            den_curr_array[0] = 1.0;
            den_curr_array[1] = (analog_omega - 1.)/x;

            mult(den_prev_array,den_curr_array,den_next_array);
            den_prev_array = den_next_array;

            num_curr_array[0] = (1. * analog_omega)/x;
            num_curr_array[1] = (1. * analog_omega)/x;
            mult(num_prev_array,num_curr_array,num_next_array);
            num_prev_array = num_next_array;

            // The real zero at z = −1 and the real pole go into the extra radius slots. No angle
            // is written, which is why the angle blocks are one slot shorter.
            zr_start++;
            best[zr_start] = -1.0;
            pr_start++;
            best[pr_start] = -den_curr_array[1];
            best[0] *= num_curr_array[0];

            den_prev_array = den_next_array;
            num_prev_array = num_next_array;

          }
          else {
            // Each further biquad uses the same formulas as the first section, with a0 and si
            // recomputed for its own pole.
            den_curr_array = new double[3];
            num_curr_array = new double[3];
            den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
            num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

            // poles[2·pc] is the real part of the pc-th stored prototype pole.
            si = (-2) * poles[2 * pc];
            a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);

            den_curr_array[0] = 1.0;
            den_curr_array[1] = ( (2 * (analog_omega * analog_omega)) - 2.0 ) / a0;
            den_curr_array[2] = (1.0 - si * (analog_omega) +
                                   analog_omega *  analog_omega) / a0;

            mult(den_prev_array,den_curr_array,den_next_array);
            den_prev_array = den_next_array;

            num_curr_array[0] = (analog_omega * analog_omega) / a0;
            num_curr_array[1] = (2 * (analog_omega * analog_omega)) / a0;
            num_curr_array[2] = (analog_omega * analog_omega) / a0;

            mult(num_prev_array,num_curr_array,num_next_array);
            num_prev_array = num_next_array;

            zr_start++;   // zero_radius
            za_start++;
            best[zr_start] = 1.0;
            best[za_start] = 0.5;

            pr_start++;   // pole_radius
            pa_start++;
            best[pr_start] = Math.sqrt(den_curr_array[2]);
            best[pa_start] = (Math.acos( ( -den_curr_array[1]) / (2 * best[pr_start]) ) / (2 * Math.PI));
            best[0] = best[0] * num_curr_array[0];

            // Two prototype poles have been placed in this section.
            fo -= 2;   // loop control
          }
        }   // end of loop on taps
      }   // end of if ( data.f_order > 1)

      // Low-pass reports one zero/pole per order.
      numberofZerosPoles = data.f_order;

    } // end of lp_flag

    // Same layout and loop as low-pass. Each section is the low-pass section with z replaced by
    // −z, which negates the odd coefficients, moves the double zero to z = 1 (angle 0) and makes
    // the first-order zero radius +1.
    if ( hp_flag) {   // high pass: put gain, zeros and poles into best[]
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  Butterworth - find coeffs from poles-zeros = high-pass";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      int taps = 0;  // loop control
      taps = data.f_order;

      zr_start = 1;                               // following are offsets into the best array
      zr_stop = zr_start + (data.f_order / 2) + (data.f_order % 2) - 1;
      za_start = zr_stop + 1;
      za_stop = za_start + (data.f_order / 2) - 1;
      pr_start = za_stop + 1;
      pr_stop = pr_start + (data.f_order / 2) + (data.f_order % 2) - 1;
      pa_start = pr_stop + 1;
      pa_stop = pa_start + (data.f_order / 2) - 1;
      zr_start_cnt = zr_start;  // start positions returned by getPZpointers
      za_start_cnt = za_start;
      pr_start_cnt = pr_start;
      pa_start_cnt = pa_start;

      if ( data.f_order > 1) {
        double si = (-2) * poles[0];   // si is sigma
        double a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);
        best[0] = 1.0;    // overall gain
        den_prev_array[0] = 1.0;
        // The minus sign on the z⁻¹ term comes from the z → −z mapping; the pole angle read from
        // it becomes π minus the low-pass angle.
        den_prev_array[1] = -( (2 * (analog_omega * analog_omega)) - 2.0 ) / a0;
        den_prev_array[2] = (1.0 - si * (analog_omega) + analog_omega * analog_omega) / a0;

        num_prev_array[0] = (analog_omega * analog_omega) / a0;
        num_prev_array[1] = (-2 * (analog_omega * analog_omega)) / a0;
        num_prev_array[2] = (analog_omega * analog_omega) / a0;

        best[zr_start] = 1.0;
        best[za_start] = 0.;
        best[pr_start] =  Math.sqrt(den_prev_array[2]);
        best[pa_start] = (Math.acos( ( -den_prev_array[1]) / (2 * best[pr_start]) ) / (2 * Math.PI));
        best[0] *= num_prev_array[0];

        int fo = (taps - 2);   // loop control, by pair

        for (int pc=1; pc < (data.f_order + 1) / 2; pc++) {
          if ((fo == 0) || (fo == 1)) {
            // first order section for a single remaining pole
            den_curr_array = new double[2];
            num_curr_array = new double[2];
            den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
            num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

            double x = analog_omega + 1.;
            den_curr_array[0] = 1.0;
            den_curr_array[1] = -(analog_omega - 1.)/x;

            mult(den_prev_array,den_curr_array,den_next_array);
            den_prev_array = den_next_array;

            // The first-order numerator W/x·(1 − z⁻¹) puts the real zero at z = 1.
            num_curr_array[0] = analog_omega/x;
            num_curr_array[1] = -analog_omega/x;
            mult(num_prev_array,num_curr_array,num_next_array);

            zr_start++;
            best[zr_start] = 1.0;
            pr_start++;
            best[pr_start] = -den_curr_array[1];
            best[0] *= num_curr_array[0];

            den_prev_array = den_next_array;
            num_prev_array = num_next_array;
          }
          else {
            den_curr_array = new double[3];
            num_curr_array = new double[3];
            den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
            num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];

            si = (-2) * poles[2 * pc];
            a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);

            den_curr_array[0] = 1.0;
            den_curr_array[1] = -( (2 * (analog_omega * analog_omega)) - 2.0 ) / a0;
            den_curr_array[2] = (1.0 - si * (analog_omega) +
                                   analog_omega *  analog_omega) / a0;

            mult(den_prev_array,den_curr_array,den_next_array);
            den_prev_array = den_next_array;

            num_curr_array[0] = (analog_omega * analog_omega) / a0;
            num_curr_array[1] = (-2 * (analog_omega * analog_omega)) / a0;
            num_curr_array[2] = (analog_omega * analog_omega) / a0;

            mult(num_prev_array,num_curr_array,num_next_array);
            num_prev_array = num_next_array;

            zr_start++;   // zero_radius
            za_start++;
            best[zr_start] = 1.0;
            best[za_start] = 0.;

            pr_start++;   // pole_radius
            pa_start++;
            best[pr_start] = Math.sqrt(den_curr_array[2]);
            best[pa_start] = (Math.acos( ( -den_curr_array[1]) / (2 * best[pr_start]) ) / (2 * Math.PI));
            best[0] *= num_curr_array[0];

            fo -= 2;   // loop control
          }
        }   // end of loop on taps
      }   // end of if ( data.f_order > 1)

      // High-pass also reports one zero/pole per order.
      numberofZerosPoles = data.f_order;

    } // end of hp_flag

    if ( bp_flag) {   // band pass: put gain, zeros and poles into best[]
      if (document.doFilterDoc) {
        document.fds = EOL;
        document.fds += "rfb()  Butterworth - find coefficients from poles-zeros  = band-pass";
        document.fds += EOL + "                       ( poles and zeros in polar coordinates )";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      int taps = 0;  // loop control
      taps = data.f_order;
      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()    taps [#biquad sections] = data.f_order = " + taps + EOL;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      zr_start = 1;                               // following are offsets into the best array
      // Band-pass gives each block taps = order entries, since every fourth-order section
      // contributes two zeros and two poles. Order 2 gives zr 1..2, za 3..4, pr 5..6, pa 7..8.
      zr_stop = zr_start + taps - 1;
      if (document.doFilterDoc) {
        document.fds = "rfb()    zero radius idx  zr_start=" + zr_start + "   zr_stop= " + zr_stop;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      za_start = zr_stop + 1;
      za_stop = za_start + taps - 1;
      if (document.doFilterDoc) {
        document.fds = "rfb()    zero angle idx   za_start=" + za_start + "   za_stop= " + za_stop;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      pr_start = za_stop + 1;
      pr_stop = pr_start + taps - 1;
      pa_start = pr_stop + 1;
      pa_stop = pa_start + taps - 1;
      if (document.doFilterDoc) {
        document.fds = "rfb()    pole radius idx  pr_start=" + pr_start + "  pr_stop= " + pr_stop;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
        document.fds = "rfb()    pole angle idx   pa_start=" + pa_start + "  pa_stop= " + pa_stop;
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
      zr_start_cnt = zr_start;  // start positions returned by getPZpointers
      za_start_cnt = za_start;
      pr_start_cnt = pr_start;
      pa_start_cnt = pa_start;

      if (document.doFilterDoc) {
        document.fds = EOL + "rfb()  Calculate first 2nd order section coefficients";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

        // The first section uses poles[0] with the same si and a0 as the other types; its quartic
        // comes from the band-pass mapping that uses c_bp.
        double w_curr_0 = poles[0];   // real part of pole0
        double si = (-2) * w_curr_0;   // si is sigma
        double a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);
        if ( document.doFilterDoc) {
          document.fds = "rfb()    analog_omega= " +  df1.format( analog_omega)
                                       + "  freq in radians";
          document.fds +=  EOL +          "         poles[0] = " + dfP.format( w_curr_0);
          document.fds +=  EOL +          "         si = -2 * poles[0] = " +  df1.format( si);
          document.fds +=  EOL +          "         a0 = 1 + (si * analog_omega) + analog_omega^2 = " + df1.format( a0);
          System.out.println( document.fds);
          document.writeDoc( document.fds);
        }
        best[0] = 1.0;    // overall gain
        if ( document.doFilterDoc) {
          document.fds = EOL + "rfb() overall gain   best[0]= " + dfP.format( best[0]) + EOL;
          System.out.println( document.fds);
          document.writeDoc( document.fds);
        }
          if ( document.doFilterDoc) {
            document.fds =  "rfb()  POLYNOMIALS:";
            document.fds +=  EOL + "rfb()  den_prev_array[5] - uses: c_bp, analog_omega, a0 and si   den_prev_array";
            document.fds +=  EOL + "        [0] = 1.0";
            document.fds +=  EOL + "        [1] = 2 * c_bp * ((analog_omega * (-si)) -2 ) / a0";
            document.fds +=  EOL + "        [2] = 2 * ( 2 * c_bp^2 ) +1 - analog_omega^2 ) / a0";
            document.fds +=  EOL + "        [3] = -2 * c_bp * (analog_omega * (-si) + 2 ) / a0";
            document.fds +=  EOL + "        [4] = (1 - (si * analog_omega) + analog_omega^2 ) / a0" + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          // Quartic denominator 1 + d1·z⁻¹ + … + d4·z⁻⁴, normalised by a0. c_bp enters d1, d2 and
          // d3, so with c_bp = 0 the odd terms vanish.
          den_prev_array[0] = 1.0;
          den_prev_array[1] = ( 2 * c_bp * (analog_omega * (-si) - 2) ) / a0;
          den_prev_array[2] = ( 2 * (2 * c_bp * c_bp + 1 - analog_omega * analog_omega) ) / a0;
          den_prev_array[3] = ( -2 * c_bp * (analog_omega * (-si) + 2) ) / a0;
          den_prev_array[4] = (1 - si * (analog_omega) +
                               analog_omega * (analog_omega) ) / a0;

          if (document.doFilterDoc) {
            document.fds =    "        [0] = " +   df1.format( den_prev_array[0]);
            document.fds += EOL + "        [1] = " + df1.format( den_prev_array[1]);
            document.fds += EOL + "        [2] = " + df1.format( den_prev_array[2]);
            document.fds += EOL + "        [3] = " + df1.format( den_prev_array[3]);
            document.fds += EOL + "        [4] = " + df1.format( den_prev_array[4]) + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          if (document.doFilterDoc) {
            document.fds = "rfb()  num_prev_array[5] - uses: analog_omega^2 and a0   num_prev_array";
            document.fds += EOL + "        [0] = analog_omega^2 / a0";
            document.fds += EOL + "        [1] = 0.0";
            document.fds += EOL + "        [2] = -2 * analog_omega^2 / a0";
            document.fds += EOL + "        [3] = 0.0";
            document.fds += EOL + "        [4] = analog_omega^2 / a0" + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }
          // The numerator is W²/a0·(1 − z⁻²)², so each section has double zeros at z = 1 and z =
          // −1 and a leading coefficient of W²/a0.
          num_prev_array[0] =  (analog_omega * analog_omega) / a0;
          num_prev_array[1] = 0.0;
          num_prev_array[2] = -2 * (analog_omega * analog_omega) / a0;
          num_prev_array[3] = 0.0;
          num_prev_array[4] =  (analog_omega * analog_omega) / a0;

          if (document.doFilterDoc) {
            document.fds = "        [0] = " +   df1.format( num_prev_array[0]);
            document.fds += EOL + "        [1] = " + df1.format( num_prev_array[1]);
            document.fds += EOL + "        [2] = " + df1.format( num_prev_array[2]);
            document.fds += EOL + "        [3] = " + df1.format( num_prev_array[3]);
            document.fds += EOL + "        [4] = " + df1.format( num_prev_array[4]) + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          best[0] *= num_prev_array[0];
          if ( document.doFilterDoc) {
            document.fds =  "rfb()  best[0] *= num_prev[0] = " + df1.format( best[0]) + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }
  
          // ZERO #1
          best[zr_start] = 1.0;   // zero_radius 
          best[za_start] = 0.;   // zero_angle
          if ( document.doFilterDoc) {
            document.fds = "       zero radius best[" + zr_start + "] = "
                 + df1.format( best[zr_start]);
            document.fds += "    angle  best[" + za_start + "] = "
                 + df1.format(best[za_start]);
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          // ZERO #2
          zr_start++;   // zero_radius
          za_start++;
          best[zr_start] = 1.0;   // zero_radius 
          best[za_start] = 0.5;   // zero_angle

          if ( document.doFilterDoc) {
            document.fds = "       zero radius best[" + zr_start + "] = "
                 + df1.format( best[zr_start]);
            document.fds += "    angle  best[" + za_start + "] = "
                 + df1.format(best[za_start]) + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }
          // POLE #1
          // Find roots of denominator
          polzer = data.polyroots4(den_prev_array);

          // polyroots4 receives the whole quartic; its four returned values are copied as the
          // first section's two pole radius/angle pairs.
          best[pr_start] =  polzer[0];   // pole_radius
          best[pa_start] =  polzer[1];   // pole_angle
          if ( document.doFilterDoc) {
            document.fds = "rfb()  Results of data.polyroots4(den_prev_array[])";
            document.fds += EOL + "       pole radius best[" + pr_start + "]= " + df1.format( best[pr_start]);
            document.fds += "    angle  best[" + pa_start + "]= " + df1.format(best[pa_start]);
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          pr_start++;     // pole_radius
          pa_start++;     // pole_angle
          // POLE #2
          best[pr_start] =  polzer[2];
          best[pa_start] =  polzer[3];
          if ( document.doFilterDoc) {
            document.fds = "       pole radius best[" + pr_start + "]= " + df1.format( best[pr_start]);
            document.fds += "    angle  best[" + pa_start + "]= " + df1.format(best[pa_start]) + EOL;
            System.out.println( document.fds);
            document.writeDoc( document.fds);
          }

          // p counts prototype poles still to place, two per section. The loop runs (order+1)/2 −
          // 1 times, so order 2 builds only the section above and order 4 adds one more from
          // poles[2].
          int p = ( taps - 2);   // loop control, by pair
          for (int pc=1; pc < (data.f_order+1) / 2; pc++) {
            if (document.doFilterDoc) {
              document.fds = "rfb()  taps = " + p + EOL;
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }
            // p drops by 2 per pass, so it reaches 1 only on the last pass of an odd order; even
            // orders never enter the else branch.
            if ( (p != 0) && (p != 1) ) {   // normal loop on taps

            if (document.doFilterDoc) {
              document.fds = "rfb()  loop on taps where taps = !0 && !1";
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }

              // Each pass gets fresh zero-filled arrays, since mult accumulates into the next
              // arrays.
              den_curr_array = new double[5];
              num_curr_array = new double[5];
              den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
              num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];
              // Same formulas as the first section, applied to the next stored prototype pole.
              w_curr_0 = poles[2 * pc];  // real part of pole
              si = (-2) * w_curr_0;   // same definition as before
              a0 = (1.) + si * (analog_omega) + (analog_omega * analog_omega);
              if (document.doFilterDoc) {
                document.fds = "rfb()  use poles[" + (2 * pc) + "] = " + dfP.format( poles[2 * pc])
                    + " for next calculation";
                document.fds += EOL + "         the twelve formulas are the same";
                document.fds += EOL + "         si = " + df1.format( si);
                document.fds += EOL + "         a0 = " + df1.format( a0);
                document.fds += EOL + "         recalculate _curr[5]" + EOL;
                System.out.println( document.fds);
                document.writeDoc( document.fds);
              }
  
              den_curr_array[0] = 1.0;
              den_curr_array[1] = ( 2 * c_bp * (analog_omega * (-si) - 2) ) / a0;
              den_curr_array[2] = ( 2 * (2 * c_bp * c_bp + 1 - analog_omega * analog_omega) ) / a0;
              den_curr_array[3] = ( -2 * c_bp * (analog_omega * (-si) + 2) ) / a0;
              den_curr_array[4] = (1 - si * (analog_omega) +
                                     analog_omega * (analog_omega) ) / a0;

              if (document.doFilterDoc) {
                document.fds =  "    den_curr_array[5] :";
                document.fds +=  EOL + "        [0] = " + df1.format( den_curr_array[0]);
                document.fds +=  EOL + "        [1] = " + df1.format( den_curr_array[1]);
                document.fds +=  EOL + "        [2] = " + df1.format( den_curr_array[2]);
                document.fds +=  EOL + "        [3] = " + df1.format( den_curr_array[3]);
                document.fds +=  EOL + "        [4] = " + df1.format( den_curr_array[4]) + EOL;
                System.out.println( document.fds);
                document.writeDoc( document.fds);
              }

              mult(den_prev_array,den_curr_array,den_next_array);
              den_prev_array = den_next_array;
              if (document.doFilterDoc) {
                document.fds =  "rfb()  cumulative:  " + EOL;
                for (int k= 0; k< den_prev_array.length; k++) {
                  document.fds +=  "              den_prev[" + k + "] = "
                    + df1.format( den_prev_array[k]) + EOL;
                }
                System.out.println( document.fds);
                document.writeDoc( document.fds);
              }

             num_curr_array[0] =  (analog_omega * analog_omega) / a0;
             num_curr_array[1] = 0.0;
             num_curr_array[2] = -2 * (analog_omega * analog_omega) / a0;
             num_curr_array[3] = 0.0;
             num_curr_array[4] =  (analog_omega * analog_omega) / a0;

             if (document.doFilterDoc) {
               document.fds = "    num_curr_array[5]";
               document.fds +=  EOL + "        [0] = " + df1.format( num_curr_array[0]);
               document.fds +=  EOL + "        [1] = " + df1.format( num_curr_array[1]);
               document.fds +=  EOL + "        [2] = " + df1.format( num_curr_array[2]);
               document.fds +=  EOL + "        [3] = " + df1.format( num_curr_array[3]);
               document.fds +=  EOL + "        [4] = " + df1.format( num_curr_array[4]) + EOL;
               System.out.println( document.fds);
               document.writeDoc( document.fds);
             }

              mult(num_prev_array,num_curr_array,num_next_array);
              num_prev_array = num_next_array;
            if (document.doFilterDoc) {
              document.fds =  "rfb()  cumulative:  " + EOL ;
              for (int k= 0; k< num_prev_array.length; k++) {
                document.fds +=  "              num_prev[" + k + "] = "
                     + df1.format( num_prev_array[k]) + EOL;
              }
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }
            
            // The gain again collects the section's leading numerator coefficient W²/a0.
            best[0] *= num_curr_array[0];

            if (document.doFilterDoc) {
              document.fds =  "rfb()  best[0] *= num_curr[0] = " + df1.format( best[0]) + EOL;
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }

            // Each fourth-order section adds a zero at angle 0 and a zero at angle 0.5, both with
            // radius 1.
            zr_start++;   // zero_radius
            za_start++;
            best[zr_start] = 1.0;   // zero_radius
            best[za_start] = 0.;   // zero_angle
            if (document.doFilterDoc) {
              document.fds = "rfb()  zero radius best[" + zr_start + "] = "
                   + df1.format( best[zr_start]);
              document.fds += "    angle  best[" + za_start + "] = "
                   + df1.format(best[za_start]);
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }
  
            zr_start++;   // zero_radius
            za_start++;
            best[zr_start] = 1.0;   // zero_radius
            best[za_start] = 0.5;   // zero_angle
            if (document.doFilterDoc) {
              document.fds = "rfb()  zero radius best[" + zr_start + "] = "
                   + df1.format( best[zr_start]);
              document.fds += "    angle  best[" + za_start + "] = "
                   + df1.format(best[za_start]) + EOL;
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }
  
            // These are the roots of this section's own quartic, not of the running product in
            // den_prev_array.
            polzer = data.polyroots4(den_curr_array);   
            pr_start++;     // pole_radius
            pa_start++;     // pole_angle
            best[pr_start] =  polzer[0];   // pole_radius
            best[pa_start] =  polzer[1];   // pole_angle
            if (document.doFilterDoc) {
              document.fds = "rfb()  Results of data.polyroots4(den_curr_array)";
              document.fds += EOL + "       pole radius best[" + pr_start + "]= " + df1.format( best[pr_start]);
              document.fds += "    angle  best[" + pa_start + "]= " + df1.format(best[pa_start]);
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }
            pr_start++;     // pole_radius
            pa_start++;     // pole_angle
            best[pr_start] =  polzer[2];
            best[pa_start] =  polzer[3];
            if (document.doFilterDoc) {
              document.fds = "rfb()  pole radius best[" + pr_start + "]= " + df1.format( best[pr_start]);
              document.fds += "    angle  best[" + pa_start + "]= " + df1.format(best[pa_start]) + EOL;
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }

            p -=  2;   // loop control
          } else {    // single remaining pole (p = 0 or 1)

            if (document.doFilterDoc) {
              document.fds = "rfb()  loop on taps where taps = 0 or 1 --  should not get here";
              System.out.println( document.fds);
              document.writeDoc( document.fds);
            }

            // The first-order prototype W/(s+W) under the band-pass mapping gives the quadratic
            // (1+W)z² − 2·c_bp·z + (1−W), normalised by x = 1+W, with numerator W/x·(1 − z⁻²).
            den_curr_array = new double[3];
            num_curr_array = new double[3];
            den_next_array = new double[den_prev_array.length + den_curr_array.length - 1];
            num_next_array = new double[num_prev_array.length + num_curr_array.length - 1];
            double x = analog_omega + 1.;
            den_curr_array[0] = 1.0;
            den_curr_array[1] = (-(2 * c_bp)/x);
            den_curr_array[2] = (1. - analog_omega)/x;
            mult(den_prev_array,den_curr_array,den_next_array);
            den_prev_array = den_next_array;

            num_curr_array[0] = (analog_omega)/x;
            num_curr_array[1] = 0.0;
            num_curr_array[2] = (-analog_omega)/x;

            mult(num_prev_array,num_curr_array,num_next_array);
            den_prev_array = den_next_array;
            num_prev_array = num_next_array;

            best[0] *= num_curr_array[0];

            // The real zeros at z = 1 and z = −1 are written as radii 1 and −1, with no angle
            // entries.
            zr_start++;   // zero_radius
            best[zr_start] = 1.0;
            zr_start++;   // zero_radius
            best[zr_start] = -1.0;

            // a1² − 4·a2 of z² + a1·z + a2 decides between two real roots and one conjugate pair.
            double discriminant = ( den_curr_array[1] * den_curr_array[1] ) -
                       4 * (den_curr_array[2]);
            if ( discriminant > 0) {  // two real poles
              pr_start++;     // pole_radius
              // The real roots (−a1 ± √disc)/2 each take a radius slot, so the second needs one
              // slot more than the layout reserved.
              best[pr_start] = 0.5 * ( -den_curr_array[1] +  Math.sqrt( discriminant ) );
              // shift the pole angles up by one to make room for the second pole radius
              for (int k= pa_stop; k > pa_start_cnt; k--) {
                best[k] = best[k-1];
              }            
              pa_start_cnt++;
              pr_start++;     // pole_radius
              best[pr_start] = 0.5 * ( -den_curr_array[1] -  Math.sqrt( discriminant ) );

               ++pr_stop;
            }
            else {    // complex conjugate pair
              pr_start++;     // pole_radius
              pa_start++;     // pole_angle
              // A conjugate pair gets one radius sqrt(a2) and one angle in cycles, as in the
              // biquad case.
              best[pr_start] = Math.sqrt (den_curr_array[2]);
              best[pa_start] = Math.acos( ( -den_curr_array[1]) / 
                                                  (2.0 * best[pr_start]) ) / (2* Math.PI);
            }
              if (document.doFilterDoc) {
                document.fds =  "   a2       = " + den_curr_array[0];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   a1       = " + den_curr_array[1];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   a0       = " + den_curr_array[2];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "";
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   radius   = " + best[pr_start];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   a1       = " + den_curr_array[1];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   arg(acos)= " + (-den_curr_array[1] / (2.0 * best[pr_start]));
                System.out.println( document.fds);
                document.writeDoc( document.fds);
                document.fds =  "   angle    = " + best[pa_start];
                System.out.println( document.fds);
                document.writeDoc( document.fds);
              }
          }    // end of else
        }    // end of loop on taps
        // Band-pass reports two zeros/poles per prototype order.
        numberofZerosPoles = 2 * data.f_order;
        if (document.doFilterDoc) {
          document.fds = "rfb()  BP  end find poles & zeros   [ after taps loop ]"
             + EOL + "   data.f_order= " + data.f_order + "  _filterorder= " + numberofZerosPoles;
          System.out.println( document.fds);
          document.writeDoc( document.fds);
          document.fds = "";
          System.out.println( document.fds);
          document.writeDoc( document.fds);
        }
      }   // end of bp_flag

      if (document.doFilterDoc) {
        document.fds =  "rfb()  -- back to common code  --  Almost done";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }

      // Next block reverses the order of the zero radius entries
      int lo = 1;
      int hi = zr_stop;

      // The loop makes (hi − lo + 1)/2 swaps: a block of 4 needs 2, while a block of 3 needs 1 and
      // keeps its middle entry. n is reused as the counter.
      for ( n= (hi - lo + 1) / 2; n > 0 ; n--) {
        double temp = best[lo];      // swap lo and hi elements
        best[lo] = best[hi];
        best[hi] = temp;
        lo++;
        hi--;
      }

      // Next block reverses the order of the zero angle entries
      lo = zr_stop +1;
      hi = za_stop;

      for ( n= (hi - lo +1) / 2; n > 0 ; n--) {
        double temp = best[lo];      // swap lo and hi elements
        best[lo] = best[hi];
        best[hi] = temp;
        lo++;
        hi--;
      }

      // Next block reverses the order of the pole radius entries
      lo = za_stop +1;
      hi = pr_stop;

      for ( n= (hi - lo +1) / 2; n > 0 ; n--) {
        double temp = best[lo];      // swap lo and hi elements
        best[lo] = best[hi];
        best[hi] = temp;
        lo++;
        hi--;
      }

      // Next block reverses the order of the pole angle entries
      lo = pr_stop +1;
      hi = pa_stop;

      for ( n= (hi - lo +1) / 2; n > 0 ; n--) {
        double temp = best[lo];      // swap lo and hi elements
        best[lo] = best[hi];
        best[hi] = temp;
        lo++;
        hi--;
      }

        if (document.doFilterDoc) {
          document.fds =  "rfb()  Butterworth - compute gain  best[0]= " + best[0];
          System.out.println( document.fds);
          document.writeDoc( document.fds);
      }

    // Returns order for low-pass and high-pass, 2·order for band-pass, and 0 for an unrecognised
    // filter type.
    return numberofZerosPoles;

  } // end of real_filter_butterworth

    // Adds the polynomial product a * b into res
  public void mult(double a[], double b[], double res[]) {
    // Computes res[i+j] += a[i]·b[j]. res must be zero-filled and at least a.length + b.length − 1
    // long; otherwise old values are added in or the index runs past the end. Example: [1, 1] and
    // [1, 1] give [1, 2, 1].
    for (int i= 0; i< a.length; i++) {
      for (int j= 0, k= i; j< b.length; j++, k++) {
        res[k] += a[i] * b[j];
      }
    }
  } 

  /**
   * Returns the array given to the constructor, so a later design changes what a caller already
   * holds.
   */
  public double[] getBest() {
      if (document.doFilterDoc) {
        document.fds = "Butter 2073     getBest()";
        System.out.println( document.fds);
        document.writeDoc( document.fds);
      }
 
      return best;
  }

  /**
   * Returns eight inclusive bounds, start then stop, for zero radius, zero angle, pole radius and
   * pole angle in that order. The starts come from the *_cnt copies because the plain start fields
   * end at the last slot written. An order-4 low-pass gives 1, 2, 3, 4, 5, 6, 7, 8.
   */
  public int [] getPZpointers() {
      int [] pointers = new int[8];
      pointers[ 0] = this.zr_start_cnt;
      pointers[ 1] = this.zr_stop;
      pointers[ 2] = this.za_start_cnt;
      pointers[ 3] = this.za_stop;
      pointers[ 4] = this.pr_start_cnt;
      pointers[ 5] = this.pr_stop;
      pointers[ 6] = this.pa_start_cnt;
      pointers[ 7] = this.pa_stop;
      return pointers;
  }

}
