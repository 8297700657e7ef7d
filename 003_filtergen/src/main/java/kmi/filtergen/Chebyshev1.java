package kmi.filtergen;

import java.text.DecimalFormat;

//------------------------------------------------------	chebyshev methods

public class Chebyshev1 {

	public static final String EOL = System.getProperty("line.separator");
	public FilterScreen callingScreen;

	/**
	 * Upper bound on the order real_filter_chebyshev1 may choose; a larger computed order is
	 * reduced to it and limit_flag is set.
	 */
	public int MaxDegree;
	/**
	 * Shared with the caller, because the constructor stores the reference: best[0] is the overall
	 * gain, followed by the four ranges bounded by the pointer fields below.
	 */
	public double[] best;
	/**
	 * Bounds of the four ranges in best. The *_start fields move as write cursors while a design
	 * is filled in, and the *_start_cnt copies keep the first index of each range.
	 */
	public int zr_start, zr_stop, za_start, za_stop, pr_start, pr_stop,
			pa_start, pa_stop, zr_start_cnt, za_start_cnt, pr_start_cnt,
			pa_start_cnt;

	/**
	 * Receives the four values from data.polyroots4 for each band-pass fourth-order section; the
	 * returned array replaces this one.
	 */
	double[] polzer = new double[4];
	/**
	 * Working polynomials: *_prev holds the running product of the sections so far, *_curr the
	 * current section and *_next the buffer that mult fills. All are reallocated per section, so
	 * these initial sizes matter only until a design runs.
	 */
	double[] den_curr_array = new double[5];
	double[] den_prev_array = new double[5];
	double[] den_next_array = new double[den_curr_array.length
			+ den_prev_array.length - 1];
	double[] num_curr_array = new double[5];
	double[] num_prev_array = new double[5];
	double[] num_next_array = new double[num_curr_array.length
			+ num_prev_array.length - 1];
	double analog_fp = 0., analog_fs = 0., analog_fa = 0., analog_fb = 0.;
	double analog_omega = 0.; /* analog cut-off frequency */
	double analog_ctr = 0., bs_gain = 0., bs_g1 = 0., bs_g2 = 0., disc = 0.;

	/**
	 * Edge frequencies, the band-pass centre term c_bp, the ripple factors and the two ratios
	 * feeding the order formula, all overwritten by each call.
	 */
	double pb_1, pb_2, sb_1, sb_2, c_bp, c_bs, a, epsilon_pass, epsilon_stop,
			ripple_ratio, freq_ratio;
	/**
	 * These flags are static, so they are shared by all instances and keep the values set by the
	 * most recent call on any of them.
	 */
	public static boolean lp_flag = false; /* low-pass filter flag */
	public static boolean hp_flag = false; /* high-pass filter flag */
	public static boolean bp_flag = false; /* band-pass filter flag */
	public static boolean limit_flag = false; /* limit flag for switch cases */

	public Data data;

	// ----------------------------------------- Constructor
	// ------------------------
	public Chebyshev1(double[] best1, int MaxDegree1) {

		// Keeps the caller's array, not a copy. It must have room for best[0] plus the four
		// ranges, for example 13 entries for a sixth-order low-pass or 25 for a sixth-order
		// band-pass.
		best = best1;
		MaxDegree = MaxDegree1;

	} // ---------------------------------  set_data routine
		// ---------------------------------
		 
	public void set_data(Data data) { this.data = data; }
	
	/**
	 * Returns the digital filter order, or 0 for rejected input. As side effects it sets
	 * data.f_order, data's real_* arrays, best, the pointer fields and the static flags.
	 */
	public int real_filter_chebyshev1() {

		int order = 0;

		// Nine fixed decimal places without grouping, used only for the DOC print-outs of best[0].
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(9);
		df.setMaximumFractionDigits(9);
		df.setGroupingUsed(false);

		/* ---------- Input Check ---------- */
		if (data.sample_frequency <= 0.) {
			// Each failed check prints a message and returns 0 before any state is changed, so
			// best, data and the flags keep their earlier contents.
			System.out.println("Sample Frequency must be greater than 0.");
			return 0;
		}
		if (data.f_lower < 0.) {
			System.out
					.println("Lower cut-off frequency must be greater than 0.");
			return 0;
		}
		if (data.f_upper < data.f_lower) {
			System.out
					.println("Upper passband frequency  must be greater than the lower passband frequency.");
			return 0;
		}
		if (data.delta <= 0.) {
			System.out.println("Transition bandwidth must be greater than 0.");
			return 0;
		}
		if (data.stop_ripple < 0.) {
			System.out.println("Stopband Attenuation must be greater than zero.");
			return 0;
		}
		// This keeps ripple_ratio above 1. A smaller ratio would make the square root in the order
		// formula negative and the order NaN.
		if (data.stop_ripple <= data.pass_ripple) {
			System.out
					.println("Passband ripple may not fall below stopband.");
			return 0;
		}
		if (data.f_order < 0) {
			System.out.println("Filter order cannot be negative.");
			return 0;
		}

		/* ---------- Data Scan ---------- */
		lp_flag = false;
		// The flags are cleared first because, being static, they still hold the previous call's
		// values. A filtertype other than 1, 2 or 4 leaves all three false, so no branch runs and
		// the method returns 0.
		hp_flag = false;
		bp_flag = false;
		if (data.filtertype == 1)
			lp_flag = true;
		else {
			if (data.filtertype == 2) {
				hp_flag = true;
			} else {
				if (data.filtertype == 4)
					bp_flag = true;
			}
		}
		// Stopband edges sit delta below the lower and above the upper passband edge. Low-pass
		// uses only pb_2 and sb_2, high-pass only pb_1 and sb_1, and band-pass all four.
		pb_1 = data.f_lower;
		pb_2 = data.f_upper;
		sb_1 = data.f_lower - data.delta;
		sb_2 = data.f_upper + data.delta;

		/* ---------- Frequency Adaptation ---------- */
		if (lp_flag) { // low pass
			// Prewarps the edges for the bilinear transform: tan(π·f/fs) is the analog frequency
			// that the transform maps back to f, so the prototype is designed at the warped edges.
			analog_fp = Math.tan(Math.PI * pb_2 / data.sample_frequency);
			analog_fs = Math.tan(Math.PI * sb_2 / data.sample_frequency);

			// Ripples are in dB and ε = sqrt(10^(dB/10) − 1), so 1 dB gives about 0.509 and 40 dB
			// about 100.
			epsilon_pass = Math.sqrt(Math.pow(10, (data.pass_ripple / 10.0))
					- 1);
			epsilon_stop = Math.sqrt(Math.pow(10, (data.stop_ripple / 10.0))
					- 1);

			// The order is acosh(ripple_ratio)/acosh(freq_ratio), written as logarithms. With 1 dB
			// and 40 dB, ripple_ratio ≈ 196.5 and its acosh ≈ 5.97; a freq_ratio of 2 gives acosh
			// ≈ 1.32, so aOrder ≈ 4.54.
			ripple_ratio = epsilon_stop / epsilon_pass;
			freq_ratio = analog_fs / analog_fp;

			// Compute minimum order filter required to meet specs.
			double aOrder = Math.log(ripple_ratio
					+ Math.sqrt((ripple_ratio * ripple_ratio) - 1))
					/ Math.log(freq_ratio
							+ Math.sqrt((freq_ratio * freq_ratio) - 1));
			// ceil rounds up, so 2.3 becomes 3 here and then 4, as in the high-pass branch.
			data.f_order = (int) Math.ceil(aOrder);

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfb()  --- lp  computed data.f_order= "
						+ data.f_order;
				document.fds += EOL;
				document.fds += "     es= " + epsilon_stop + "  ep= "
						+ epsilon_pass + "  as= " + analog_fs + "  ap= "
						+ analog_fp;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */

			if (data.f_order < 2)
				data.f_order = 2;
			// An even order lets the design split into second-order sections only, so 5 becomes 6
			// and anything below 2 becomes 2.
			if (data.f_order % 2 != 0)
				data.f_order++;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- lp  limit_flag=  " + limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */

			if (data.f_order > MaxDegree) {
				// The cap comes after the even rounding, so an odd MaxDegree yields an odd order,
				// and the section loop below then ends in a first-order section.
				data.f_order = MaxDegree;
				limit_flag = true;
			} else
				limit_flag = false;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- lp  adjusted data.f_order= "
						+ data.f_order;
				document.fds += EOL + "       ---  lp  limit_flag= "
						+ limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */
			analog_omega = analog_fp; // Set band edge to analog_fp
		} // low pass

		if (hp_flag) { // high pass
			// Uses the reciprocal of the prewarped lower edges. Because cot falls on (0, π/2),
			// sb_1 < pb_1 gives analog_fs > analog_fp and a freq_ratio above 1, as in the low-pass
			// case.
			analog_fp = 1 / Math.tan(Math.PI * pb_1 / data.sample_frequency);
			analog_fs = 1 / Math.tan(Math.PI * sb_1 / data.sample_frequency);
			epsilon_pass = Math.sqrt(Math.pow(10, data.pass_ripple / 10.0) - 1);
			epsilon_stop = Math.sqrt(Math.pow(10, data.stop_ripple / 10.0) - 1);
			ripple_ratio = epsilon_stop / epsilon_pass;
			freq_ratio = analog_fs / analog_fp;

			// Compute minimum order filter required to meet specs.
			double aOrder = Math.log(ripple_ratio
					+ Math.sqrt((ripple_ratio * ripple_ratio) - 1))
					/ Math.log(freq_ratio
							+ Math.sqrt((freq_ratio * freq_ratio) - 1));
			// Rounded up as in the low-pass branch, then made even, at least 2 and capped.
			data.f_order = (int) Math.ceil(aOrder);

			if (data.f_order < 2)
				data.f_order = 2;
			if (data.f_order % 2 != 0)
				data.f_order++;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- hp  limit_flag=  " + limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */
			if (data.f_order > MaxDegree) {
				data.f_order = MaxDegree;
				limit_flag = true;
			} else
				limit_flag = false;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- hp  adjusted data.f_order= "
						+ data.f_order;
				document.fds += EOL + "       ---  hp  limit_flag= "
						+ limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */
			analog_omega = analog_fp; // Set band edge to analog_fp
		} // high pass

		if (bp_flag) { // Band Pass

			// Band-pass uses the full angle 2π·f/fs, not the half angle used above. c_bp combines
			// both passband edges and becomes the centre term of the band substitution in the
			// sections below.
			double tmp = 2 * Math.PI * pb_1 / data.sample_frequency;
			double tmp2 = 2 * Math.PI * pb_2 / data.sample_frequency;

			/* calculate c */
			c_bp = Math.sin(tmp + tmp2) / (Math.sin(tmp) + Math.sin(tmp2));

			/* Calculate Corresponding Analog Frequencies */
			analog_fp = Math.abs((c_bp - Math.cos(tmp2)) / Math.sin(tmp2));

			tmp = 2 * Math.PI * sb_1 / data.sample_frequency;
			tmp2 = 2 * Math.PI * sb_2 / data.sample_frequency;

			// Each stopband edge maps to its own analog frequency. Keeping the smaller magnitude
			// gives the smaller freq_ratio and therefore the larger order.
			double candidate1 = (c_bp - Math.cos(tmp)) / Math.sin(tmp);
			double candidate2 = (c_bp - Math.cos(tmp2)) / Math.sin(tmp2);

			analog_fs = Math.min(Math.abs(candidate1),
					Math.abs(candidate2));

			// Passband & Stopband ripple factors
			epsilon_pass = Math.sqrt(Math.pow(10, (data.pass_ripple / 10.0)) - 1);
			epsilon_stop = Math.sqrt(Math.pow(10, (data.stop_ripple / 10.0)) - 1);

			ripple_ratio = epsilon_stop / epsilon_pass;
			freq_ratio = analog_fs / analog_fp;

			// Compute minimum order filter required to meet specs.
			double aOrder = Math.log(ripple_ratio
					+ Math.sqrt((ripple_ratio * ripple_ratio) - 1))
					/ Math.log(freq_ratio
							+ Math.sqrt((freq_ratio * freq_ratio) - 1));
			// Unlike the other two branches this rounds to nearest, so 4.4 gives 4 here where ceil
			// would give 5 and then 6.
			data.f_order = (int) Math.rint(aOrder);

			if (data.f_order < 2)
				data.f_order = 2;
			if (data.f_order % 2 != 0)
				data.f_order++;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- bp  limit_flag=  " + limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */
			if (data.f_order > MaxDegree) {
				data.f_order = MaxDegree;
				limit_flag = true;
			} else
				limit_flag = false;

			/* ----- DOC ------ */
			if (document.doFilterDoc) {
				document.fds = "rfc1()  --- bp  adjusted data.f_order= "
						+ data.f_order;
				document.fds += EOL + "       ---  bp  limit_flag= "
						+ limit_flag;
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}
			/* ----- DOC ------ */
			analog_omega = analog_fp; // Set omegas to analog_fp
		} // Band Pass

		/* ---------- Design Chebyshev ---------- */
		double sinh_val = 0, cosh_val = 0;
		double sig_alpha = 0, real_den = 0, imag_den = 0, mag_den = 0;

		// poles holds real and imaginary parts interleaved, pole i at indices 2i and 2i+1. Only
		// the first (f_order+1)/2 poles are computed, each used with its conjugate, and for an odd
		// order the last one lands on the real axis.
		double[] poles = new double[2 * data.f_order];
		double[] mag_poles = new double[data.f_order];
		int j = 0;

		// eps is the reciprocal of the passband ripple factor and sig_alpha = asinh(eps)/N. For 1
		// dB and N = 2, eps ≈ 1.965 and sig_alpha ≈ 0.714.
		double eps = 1
				/ Math.sqrt(Math.pow(10, 0.1 * data.pass_ripple) - 1);
		sig_alpha = Math.log(eps + Math.sqrt(eps * eps + 1)) / data.f_order;

		// Pole i has angle π/2 + (2i+1)π/(2N), real part sinh(sig_alpha)·cos and imaginary part
		// cosh(sig_alpha)·sin. For N = 2 at 1 dB that is about −0.549 + 0.895j, with magnitude
		// 1.050.
		for (int i = 0; i < (data.f_order + 1) / 2; i++) {
			cosh_val = Math.cos(Math.PI / 2 + (2 * i + 1) * Math.PI
					/ (2 * data.f_order));
			sinh_val = Math.sin(Math.PI / 2 + (2 * i + 1) * Math.PI
					/ (2 * data.f_order));
			real_den = (Math.exp(sig_alpha) - Math.exp(-sig_alpha)) * cosh_val
					/ 2;
			imag_den = (Math.exp(sig_alpha) + Math.exp(-sig_alpha)) * sinh_val
					/ 2;
			poles[j] = real_den;
			poles[j + 1] = imag_den;
			mag_den = Math.sqrt(real_den * real_den + imag_den * imag_den);
			mag_poles[i] = mag_den;
			j = j + 2;
		} // Calculate poles of analog prototype
		double[] mag_omg = new double[data.f_order];
		double dd = 0.; // working variable
		double[] f = new double[data.f_order];
		// Fresh zeroed arrays are needed because mult adds into its output and the branches fill
		// only the leading entries. The trailing zeros of these length-5 arrays carry through
		// every product.
		den_prev_array = new double[5];
		num_prev_array = new double[5];
		/* ---------- Map Real Roots ---------- */
		if (lp_flag) {
			int f_order = data.f_order;
			zr_start = 1;
			// Lays out best after best[0] as zero radii, zero angles, pole radii and pole angles.
			// An odd order adds one real zero and one real pole to the radius ranges only; for N =
			// 5 that gives zr 1–3, za 4–5, pr 6–8 and pa 9–10.
			zr_stop = zr_start + f_order / 2 + f_order % 2 - 1;
			za_start = zr_stop + 1;
			za_stop = za_start + f_order / 2 - 1;
			pr_start = za_stop + 1;
			pr_stop = pr_start + f_order / 2 + f_order % 2 - 1;
			pa_start = pr_stop + 1;
			pa_stop = pa_start + f_order / 2 - 1;
			zr_start_cnt = zr_start;
			za_start_cnt = za_start;
			pr_start_cnt = pr_start;
			pa_start_cnt = pa_start;

			if (data.f_order > 1) {
				// f is 2·|Re p|/|p| and mag_omg is the pole magnitude scaled to the warped edge,
				// so the analog section is w²/(s² + f·w·s + w²). dd is that section's constant
				// denominator term after the transform and normalises every coefficient.
				f[0] = -2 * poles[0] / mag_poles[0];
				mag_omg[0] = mag_poles[0] * analog_omega;
				dd = 1 + f[0] * mag_omg[0] + mag_omg[0] * mag_omg[0];
				best[0] = 1.;
				/* ----- DOC ------ */
				if (document.doFilterDoc) {
					document.fds = "rfc1() lp best[0] = 1.0 = "
							+ df.format(best[0]) + EOL;
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}

				// With s = (1 − z⁻¹)/(1 + z⁻¹) the section becomes w²(1 + z⁻¹)² over dd + (2w² −
				// 2)z⁻¹ + (1 − f·w + w²)z⁻², divided through by dd so the leading term is 1.
				den_prev_array[0] = 1.;
				den_prev_array[1] = (2 * mag_omg[0] * mag_omg[0] - 2) / dd;
				den_prev_array[2] = (1 - f[0] * mag_omg[0] + mag_omg[0]
						* mag_omg[0])
						/ dd;
				num_prev_array[0] = mag_omg[0] * mag_omg[0] / dd;
				num_prev_array[1] = 2 * mag_omg[0] * mag_omg[0] / dd;
				num_prev_array[2] = mag_omg[0] * mag_omg[0] / dd;

				// Transfer function values
				best[zr_start] = 1.0;
				best[za_start] = 0.5;
				// A quadratic 1 + a1·z⁻¹ + a2·z⁻² with poles r·e^(±jφ) has a2 = r² and a1 =
				// −2r·cosφ. The angle is stored as φ/2π, so a1 = −1 and a2 = 0.5 give r ≈ 0.707
				// and 0.125; the double zero at z = −1 is stored as radius 1 and angle 0.5.
				best[pr_start] = Math.sqrt(den_prev_array[2]);
				best[pa_start] = Math.acos(-den_prev_array[1]
						/ (2 * best[pr_start]))
						/ (2 * Math.PI);
				// best[0] accumulates the product of every section's leading numerator
				// coefficient, which is the overall gain of the factored form.
				best[0] = best[0] * num_prev_array[0];

				/* ----- DOC ------ */
				if (document.doFilterDoc) {
					document.fds = "rfc1() lp best[0]*=num_prev_array[0]= "
							+ df.format(best[0]) + EOL;
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}

				// count tracks poles still to place: each second-order section subtracts 2, and
				// the first-order branch is taken only when 0 or 1 remain. For N = 5, i = 1 sees 3
				// and i = 2 sees 1; for an even N the loop ends before that branch is reached.
				int count = f_order - 2;
				for (int i = 1; i < (data.f_order + 1) / 2; i++) {
					if (count == 0 || count == 1) { // odd-even
						den_curr_array = new double[2];
						num_curr_array = new double[2];
						den_next_array = new double[den_prev_array.length
								+ den_curr_array.length - 1];
						num_next_array = new double[num_prev_array.length
								+ num_curr_array.length - 1];

						mag_omg[i] = mag_poles[i] * analog_omega;
						// The real pole gives w/(s + w), which becomes (w/dd)(1 + z⁻¹) over 1 +
						// ((w − 1)/dd)z⁻¹, with dd = w + 1.
						dd = (mag_omg[i] + 1);
						den_curr_array[0] = 1;
						den_curr_array[1] = (mag_omg[i] - 1) / dd;
						mult(den_prev_array,
								den_curr_array, den_next_array);
						den_prev_array = den_next_array;
						num_curr_array[0] = mag_omg[i] / dd;
						num_curr_array[1] = mag_omg[i] / dd;
						mult(num_prev_array,
								num_curr_array, num_next_array);
						zr_start++;
						// The real zero at z = −1 is stored as radius −1 with no angle entry, and
						// the real pole as −a1, its signed position on the real axis.
						best[zr_start] = -1.;
						pr_start++;
						best[pr_start] = -den_curr_array[1];
						best[0] = best[0] * num_curr_array[0];

						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() lp best[0] *= num_curr[0] = "
									+ df.format(best[0])
									+ EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}

						num_prev_array = num_next_array;
						den_prev_array = den_next_array;
					} else { // second-order section
						den_curr_array = new double[3];
						num_curr_array = new double[3];
						den_next_array = new double[den_prev_array.length
								+ den_curr_array.length - 1];
						num_next_array = new double[num_prev_array.length
								+ num_curr_array.length - 1];

						mag_omg[i] = mag_poles[i] * analog_omega;
						// The same second-order mapping as for pole 0, applied to pole i, whose
						// real part is at poles[2i].
						f[i] = -2 * poles[2 * i] / mag_poles[i];
						dd = 1 + f[i] * mag_omg[i] + mag_omg[i] * mag_omg[i];
						den_curr_array[0] = 1;
						den_curr_array[1] = (2 * mag_omg[i] * mag_omg[i] - 2)
								/ dd;
						den_curr_array[2] = (1 - f[i]
								* mag_omg[i] + mag_omg[i] * mag_omg[i])
								/ dd;
						mult(den_prev_array,
								den_curr_array, den_next_array);
						den_prev_array = den_next_array;
						num_curr_array[0] = mag_omg[i] * mag_omg[i] / dd;
						num_curr_array[1] = 2 * mag_omg[i] * mag_omg[i] / dd;
						num_curr_array[2] = mag_omg[i] * mag_omg[i] / dd;
						mult(num_prev_array,
								num_curr_array, num_next_array);
						num_prev_array = num_next_array;
						zr_start++;
						za_start++;
						best[zr_start] = 1;
						best[za_start] = 0.5;

						pr_start++;
						pa_start++;
						best[pr_start] = Math.sqrt(den_curr_array[2]);
						best[pa_start] = Math.acos(-den_curr_array[1]
								/ (2 * best[pr_start]))
								/ (2 * Math.PI);
						best[0] = best[0] * num_curr_array[0];

						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() lp best[0]*=num_curr_array[0]= "
									+ df.format(best[0]) + EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						count -= 2;
					} // second-order section
				}
			}
			// Low-pass keeps the prototype order, one digital pole per analog pole.
			order = data.f_order;
		} // lowpass

		/* ---------- Map Real Roots ---------- */
		if (hp_flag) {
			int f_order = data.f_order;
			zr_start = 1;
			zr_stop = zr_start + f_order / 2 + f_order % 2 - 1;
			za_start = zr_stop + 1;
			za_stop = za_start + f_order / 2 - 1;
			pr_start = za_stop + 1;
			pr_stop = pr_start + f_order / 2 + f_order % 2 - 1;
			pa_start = pr_stop + 1;
			pa_stop = pa_start + f_order / 2 - 1;
			zr_start_cnt = zr_start;
			za_start_cnt = za_start;
			pr_start_cnt = pr_start;
			pa_start_cnt = pa_start;

			if (data.f_order > 1) {
				// High-pass uses s = (1 + z⁻¹)/(1 − z⁻¹), which flips the sign of each odd-power
				// coefficient relative to the low-pass branch. The zeros therefore move to z = 1,
				// hence angle 0.0 below.
				f[0] = -2 * poles[0] / mag_poles[0];
				mag_omg[0] = mag_poles[0] * analog_omega;
				dd = 1 + f[0] * mag_omg[0] + mag_omg[0] * mag_omg[0];
				best[0] = 1.;
				/* ----- DOC ------ */
				if (document.doFilterDoc) {
					document.fds = "rfc1() hp best[0]= 1.0 = "
							+ df.format(best[0]) + EOL;
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}

				den_prev_array[0] = 1.;
				den_prev_array[1] = -(2 * mag_omg[0] * mag_omg[0] - 2) / dd;
				den_prev_array[2] = (1 - f[0] * mag_omg[0] + mag_omg[0]
						* mag_omg[0])
						/ dd;
				num_prev_array[0] = mag_omg[0] * mag_omg[0] / dd;
				num_prev_array[1] = -2 * mag_omg[0] * mag_omg[0] / dd;
				num_prev_array[2] = mag_omg[0] * mag_omg[0] / dd;

				// Transfer function values
				best[zr_start] = 1.0;
				best[za_start] = 0.0;
				best[pr_start] = Math.sqrt(den_prev_array[2]);
				best[pa_start] = Math.acos(-den_prev_array[1]
						/ (2 * best[pr_start]))
						/ (2 * Math.PI);
				best[0] = best[0] * num_prev_array[0];

				/* ----- DOC ------ */
				if (document.doFilterDoc) {
					document.fds = "rfc1() hp best[0]*= num_prev_array[0] = "
							+ df.format(best[0]) + EOL;
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}

				int count = f_order - 2;
				for (int i = 1; i < (data.f_order + 1) / 2; i++) {

					if (count == 0 || count == 1) { // odd-even
						den_curr_array = new double[2];
						num_curr_array = new double[2];
						den_next_array = new double[den_prev_array.length
								+ den_curr_array.length - 1];
						num_next_array = new double[num_prev_array.length
								+ num_curr_array.length - 1];
						mag_omg[i] = mag_poles[i] * analog_omega;
						dd = (mag_omg[i] + 1);
						den_curr_array[0] = 1;
						den_curr_array[1] = -(mag_omg[i] - 1) / dd;
						mult(den_prev_array,
								den_curr_array, den_next_array);
						den_prev_array = den_next_array;
						num_curr_array[0] = mag_omg[i] / dd;
						num_curr_array[1] = -mag_omg[i] / dd;
						mult(num_prev_array,
								num_curr_array, num_next_array);
						zr_start++;
						// The first-order high-pass zero is at z = +1, stored as radius 1.
						best[zr_start] = 1.;
						pr_start++;
						best[pr_start] = -den_curr_array[1];
						best[0] = best[0] * num_curr_array[0];

						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() hp best[0]*= num_curr_array[0] = "
									+ df.format(best[0]) + EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}

						num_prev_array = num_next_array;
						den_prev_array = den_next_array;
					} // first-order section
					else {
						den_curr_array = new double[3];
						num_curr_array = new double[3];

						den_next_array = new double[den_prev_array.length
								+ den_curr_array.length - 1];
						num_next_array = new double[num_prev_array.length
								+ num_curr_array.length - 1];
						mag_omg[i] = mag_poles[i] * analog_omega;
						f[i] = -2 * poles[2 * i] / mag_poles[i];
						dd = 1 + f[i] * mag_omg[i] + mag_omg[i] * mag_omg[i];
						den_curr_array[0] = 1;
						den_curr_array[1] = -(2 * mag_omg[i] * mag_omg[i] - 2)
								/ dd;
						den_curr_array[2] = (1 - f[i]
								* mag_omg[i] + mag_omg[i] * mag_omg[i])
								/ dd;
						mult(den_prev_array,
								den_curr_array, den_next_array);
						den_prev_array = den_next_array;
						num_curr_array[0] = mag_omg[i] * mag_omg[i] / dd;
						num_curr_array[1] = -2 * mag_omg[i] * mag_omg[i] / dd;
						num_curr_array[2] = mag_omg[i] * mag_omg[i] / dd;
						mult(num_prev_array,
								num_curr_array, num_next_array);
						num_prev_array = num_next_array;
						zr_start++;
						za_start++;
						best[zr_start] = 1.0;
						best[za_start] = 0.0;
						pr_start++;
						pa_start++;
						best[pr_start] = Math.sqrt(den_curr_array[2]);
						best[pa_start] = Math.acos(-den_curr_array[1]
								/ (2 * best[pr_start]))
								/ (2 * Math.PI);
						best[0] = best[0] * num_curr_array[0];

						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() hp best[0]*= num_curr_array[0] = "
									+ df.format(best[0]) + EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						count -= 2;
					} // second-order section
				}
			}
			order = data.f_order;
		} // high pass

		/* ---------- Map Complex Roots , bandpass---------- */
				if (bp_flag) {
					// Here each analog pole yields two digital poles, so every range holds f_order
					// entries. For N = 6 that gives zr 1–6, za 7–12, pr 13–18 and pa 19–24.
					int f_order = data.f_order;
					zr_start = 1;
					zr_stop = zr_start + f_order - 1;
					za_start = zr_stop + 1;
					za_stop = za_start + f_order - 1;
					pr_start = za_stop + 1;
					pr_stop = pr_start + f_order - 1;
					pa_start = pr_stop + 1;
					pa_stop = pa_start + f_order - 1;
					zr_start_cnt = zr_start;
					za_start_cnt = za_start;
					pr_start_cnt = pr_start;
					pa_start_cnt = pa_start;

					if (data.f_order > 1) {
						f[0] = -2 * poles[0] / mag_poles[0];
						mag_omg[0] = mag_poles[0] * analog_omega;

						dd = 1 + f[0] * mag_omg[0] + mag_omg[0] * mag_omg[0];
						best[0] = 1.;
						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() bp best[0]= 1.0 = "
									+ df.format(best[0]) + EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						den_prev_array[0] = 1.;
						// The second-order analog section is mapped with s = (1 − 2c·z⁻¹ + z⁻²)/(1
						// − z⁻²) into a fourth-order denominator normalised by the same dd. Its
						// z⁻¹ term, for instance, is −4c from the squared term plus −2c·f·w from
						// the cross term.
						den_prev_array[1] = 2 * c_bp * (-f[0] * mag_omg[0] - 2)
								/ dd;
						den_prev_array[2] = 2
								* (2 * c_bp * c_bp + 1 - mag_omg[0]
										* mag_omg[0]) / dd;
						den_prev_array[3] = -2 * c_bp
								* (mag_omg[0] * -f[0] + 2) / dd;
						den_prev_array[4] = (1 - f[0]
								* mag_omg[0] + mag_omg[0] * mag_omg[0])
								/ dd;
						// The numerator is w²(1 − z⁻²)²/dd, with zeros at z = 1 and z = −1. These
						// are entered below as two radius/angle pairs with angles 0.0 and 0.5.
						num_prev_array[0] = mag_omg[0] * mag_omg[0] / dd;
						num_prev_array[1] = 0.0;
						num_prev_array[2] = -2 * mag_omg[0] * mag_omg[0] / dd;
						num_prev_array[3] = 0.0;
						num_prev_array[4] = mag_omg[0] * mag_omg[0] / dd;
						best[0] = best[0] * num_prev_array[0];

						/* ----- DOC ------ */
						if (document.doFilterDoc) {
							document.fds = "rfc1() bp best[0]*= num_prev_array[0] = "
									+ df.format(best[0]) + EOL;
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						best[zr_start] = 1.0;
						best[za_start] = 0.0;
						zr_start++;
						za_start++;
						best[zr_start] = 1.0;
						best[za_start] = 0.5;
						// data.polyroots4 receives the fourth-order denominator; its results 0 and
						// 2 go into pole-radius slots and results 1 and 3 into the matching
						// pole-angle slots.
						polzer = data.polyroots4(den_prev_array);
						best[pr_start] = polzer[0];
						best[pa_start] = polzer[1];
						pr_start++;
						pa_start++;
						best[pr_start] = polzer[2];
						best[pa_start] = polzer[3];

						int count = f_order - 2;
						for (int i = 1; i < (data.f_order + 1) / 2; i++) {
							if (count == 0 || count == 1) { // split even-odd
								den_curr_array = new double[3];
								num_curr_array = new double[3];
								den_next_array = new double[den_prev_array.length
										+ den_curr_array.length - 1];
								num_next_array = new double[num_prev_array.length
										+ num_curr_array.length - 1];
								mag_omg[i] = mag_poles[i] * analog_omega;
								// A real analog pole maps to a quadratic: denominator 1 −
								// (2c/dd)z⁻¹ + ((1 − w)/dd)z⁻² and numerator (w/dd)(1 − z⁻²). Its
								// real zeros at +1 and −1 are stored as radii only.
								dd = mag_omg[i] + 1;
								den_curr_array[0] = 1;
								den_curr_array[1] = -2 * c_bp / dd;
								den_curr_array[2] = (1 - mag_omg[i]) / dd;
								mult(den_prev_array,
										den_curr_array, den_next_array);
								den_prev_array = den_next_array;
								num_curr_array[0] = mag_omg[i] / dd;
								num_curr_array[1] = 0.0;
								num_curr_array[2] = -mag_omg[i] / dd;
								mult(num_prev_array,
										num_curr_array, num_next_array);
								den_prev_array = den_next_array;
								num_prev_array = num_next_array;
								best[0] *= num_curr_array[0];
								/* ----- DOC ------ */
								if (document.doFilterDoc) {
									document.fds = "rfc1() bp best[0]*num_curr_array[0] = "
											+ df.format(best[0]) + EOL;
									System.out.println(document.fds);
									document.writeDoc(document.fds);
								}
								zr_start++;
								best[zr_start] = 1.0;
								zr_start++;
								best[zr_start] = -1.0;
								// The discriminant of z² + a1·z + a2 decides the pole type. For a1
								// = −1 and a2 = 0.2 it is 0.2, giving real poles (1 ± 0.447)/2 ≈
								// 0.724 and 0.276.
								double disc = den_curr_array[1] * den_curr_array[1] - 4
										* den_curr_array[2];
								if (disc > 0) {
									pr_start++;
									best[pr_start] = .5
											* (-den_curr_array[1] + Math
													.sqrt(disc));
									// Two real poles need one more radius slot and no angle slot.
									// So the angle entries shift up one place from the range's
									// top, pa_start_cnt moves up, and pr_stop grows to take the
									// second radius.
									int lp_cnt = pa_stop;
									for (int k = lp_cnt; k > pa_start_cnt; k--)
										best[k] = best[k - 1];
									pa_start_cnt++;
									pr_start++;
									best[pr_start] = .5
											* (-den_curr_array[1] - Math
													.sqrt(disc));
									pr_stop++;
								} else {
									pr_start++;
									pa_start++;
									// A complex pair gets its radius and angle from the
									// quadratic's coefficients, as in the low-pass branch.
									best[pr_start] = Math
											.sqrt(den_curr_array[2]);
									best[pa_start] = Math
											.acos(-den_curr_array[1]
													/ (2 * best[pr_start]))
											/ (2 * Math.PI);
								}
							} // -------   odd case
							else {
								den_curr_array = new double[5];
								num_curr_array = new double[5];
								den_next_array = new double[den_prev_array.length
										+ den_curr_array.length - 1];
								num_next_array = new double[num_prev_array.length
										+ num_curr_array.length - 1];
								// The same fourth-order mapping as the first band-pass section,
								// applied to pole i.
								f[i] = -2 * poles[2 * i] / mag_poles[i];
								mag_omg[i] = mag_poles[i] * analog_omega;
								dd = 1 + f[i] * mag_omg[i] + mag_omg[i]
										* mag_omg[i];
								den_curr_array[0] = 1;
								den_curr_array[1] = 2 * c_bp
										* (-f[i] * mag_omg[i] - 2) / dd;
								den_curr_array[2] = 2
										* (2 * c_bp * c_bp + 1 - mag_omg[i]
												* mag_omg[i]) / dd;
								den_curr_array[3] = -2 * c_bp
										* (mag_omg[i] * -f[i] + 2) / dd;
								den_curr_array[4] = (1 - f[i]
										* mag_omg[i] + mag_omg[i] * mag_omg[i])
										/ dd;
								mult(den_prev_array,
										den_curr_array, den_next_array);
								den_prev_array = den_next_array;
								num_curr_array[0] = mag_omg[i] * mag_omg[i] / dd;
								num_curr_array[1] = 0.0;
								num_curr_array[2] = -2 * mag_omg[i] * mag_omg[i]
										/ dd;
								num_curr_array[3] = 0.0;
								num_curr_array[4] = mag_omg[i] * mag_omg[i] / dd;
								mult(num_prev_array,
										num_curr_array, num_next_array);
								num_prev_array = num_next_array;
								best[0] = best[0] * num_curr_array[0];

								/* ----- DOC ------ */
								if (document.doFilterDoc) {
									document.fds = "rfc1() bp best[0]*= num_curr_array[0] = "
											+ df.format(best[0]) + EOL;
									System.out.println(document.fds);
									document.writeDoc(document.fds);
								}
								zr_start++;
								za_start++;
								best[zr_start] = 1;
								best[za_start] = 0.0;
								zr_start++;
								za_start++;
								best[zr_start] = 1;
								best[za_start] = 0.5;
								polzer = data.polyroots4(den_curr_array);

								pr_start++;
								pa_start++;
								best[pr_start] = polzer[0];
								best[pa_start] = polzer[1];
								pr_start++;
								pa_start++;
								best[pr_start] = polzer[2];
								best[pa_start] = polzer[3];
								count -= 2;
							} // ---------   even case
						}
					}
					// Band-pass doubles the order because each prototype pole produces two digital
					// poles.
					order = 2 * data.f_order;
				} // bandpass

			    // Lag -i pairs coefficient i with a delay of i samples. All order + 1
			    // entries of each polynomial are copied, and the real_* arrays need that many
			    // slots.
			    for (int i = 0; i <= order; i++) {
			      // den_prev_array and num_prev_array now hold the full products of all sections:
			      // the denominator goes into the AR arrays and the numerator into the MA arrays.
			      // When no branch ran, order is 0 and only entry 0 is written.
			      data.real_ar_coef[i] = den_prev_array[i];
			      data.real_ar_lag[i] = -i;
			      data.real_ma_coef[i] = num_prev_array[i];
			      data.real_ma_lag[i] = -i;
			    } // copy coefficients

				// reverse the order within each pointer range of best
				for (int k = 1, m = zr_stop, cnt_count = (zr_stop - k + 1) / 2; k < cnt_count + 1; k++, m--) {
					// The four loops reverse each range in place by swapping from both ends, so zr
					// 1–3 swaps best[1] and best[3] and leaves best[2]. Each later loop starts one
					// past the previous range's stop, so an enlarged band-pass pr_stop moves where
					// the angle reversal starts.
					double comp_local = best[k];
					best[k] = best[m];
					best[m] = comp_local;
				}
				for (int k = zr_stop + 1, m = za_stop, cnt_count = (za_stop + 1 - k) / 2; k < cnt_count
						+ zr_stop + 1; k++, m--) {
					double comp_local = best[k];
					best[k] = best[m];
					best[m] = comp_local;
				}
				for (int k = za_stop + 1, m = pr_stop, cnt_count = (pr_stop - k + 1) / 2; k < cnt_count
						+ za_stop + 1; k++, m--) {
					double comp_local = best[k];
					best[k] = best[m];
					best[m] = comp_local;
				}
				for (int k = pr_stop + 1, m = pa_stop, cnt_count = (pa_stop - k + 1) / 2; k < cnt_count
						+ pr_stop + 1; k++, m--) {
					double comp_local = best[k];
					best[k] = best[m];
					best[m] = comp_local;
				}
				/* final fudge */
				best[0] = best[0]
						* Math.pow(10, data.pass_gain / 20.0)
						* Math.pow(10, -data.pass_ripple
								/ 20.0) / 1.122;

				/* ----- DOC ------ */
				if (document.doFilterDoc) {
					// Before this print best[0] has been scaled by
					// 10^(pass_gain/20)·10^(−pass_ripple/20)/1.122. With pass_gain 0 and 1 dB
					// ripple, that factor is 0.891/1.122 ≈ 0.794.
					document.fds = "rfc1() after best[0]* 10^(pass_gain/20)* 10^(pass_ripple/20) /1.122 = "
							+ df.format(best[0]) + EOL;
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}

				// Returns N for low-pass and high-pass, 2N for band-pass, and 0 when filtertype
				// matched none of them.
				return order;
			}

			/**
			 * Multiplies two polynomials in z⁻¹ by convolution, adding into answer, which must be
			 * zero on entry and hold at least b1.length + b2.length − 1 entries. For example, [1,
			 * a, 0] times [1, b] gives [1, a + b, ab, 0].
			 */
			public void mult(double[] b1, double[] b2,
					double[] answer) {
				int ct;
				for (int k = 0; k < b1.length; k++) {
					ct = k;
					for (int z = 0; z < b2.length; z++, ct++)
						answer[ct] += (b1[k] * b2[z]);
				}
			}
			
			    /**
			     * Returns the caller's array as filled in place by the last design.
			     */
			    public double[] getBest() { return best; }
			    
			    /**
			     * Returns start/stop pairs for zero radii, zero angles, pole radii and pole
			     * angles, in that order. The starts come from the *_cnt fields because the *_start
			     * fields were advanced during filling, so the result is meaningful only after
			     * real_filter_chebyshev1 has run.
			     */
			    public int[] getPZpointers() {
			      int[] p;
			      p = new int[8];
			      p[0] = zr_start_cnt;
			      p[1] = zr_stop;
			      p[2] = za_start_cnt;
			      p[3] = za_stop;
			      p[4] = pr_start_cnt;
			      p[5] = pr_stop;
			      p[6] = pa_start_cnt;
			      p[7] = pa_stop;
			      return p;
			    } // return PZ values and pointers

	} // chebyshev1
