/*
 * Computes response spectra. For every damping ratio and every entry of period, it drives a damped
 * single-degree-of-freedom oscillator with the record, using an exact step recurrence for input
 * that varies linearly between samples. It stores the peak displacement, peak velocity and peak
 * absolute acceleration, the times of those peaks, and a pseudo-velocity. Results go into flat
 * arrays indexed k + h * nPeriod, so they need nDamping * nPeriod slots.
 */
package kmi.seismic;

public class PJennSpec
{
  public static final double PI =3.14159265358979323846;
  public static final double GACCEL = 980.665 ;
  public static final double RoundOff = 1e-5 ;
  
  public PJennSpec ()
  {
  }
  
  public static int process (double [] data, int nScans, double dt, double deltat,
                             double damping [], int nDamping, double period [], int nPeriod,
                             double sd [], double sv [], double sa [], double psv [],
                             double td [], double tv [], double ta [], 
                             double pa [])
  {
    double tVelMax = 0.0 ;
    double tDispMax = 0.0 ;
    double tAccMax = 0.0 ;
    double tmaxwave = 0.0 ;
    for (int h = 0 ; h < nDamping ; h++)
    {
      double beta = damping [h] ;
      for (int k = 0 ; k < nPeriod ; k++)
      {
        // T is the reciprocal of period[k], so w equals 2 * PI * period[k].
        double T = 1.0 / period [k] ;
        double w = 2 * PI / T ;
        // Sub-steps per sample, chosen so each step is at most T / deltat. With dt 0.02, T 0.1 and
        // deltat 10 this is 2 + 1 - 1e-5, so div is 2; an exact ratio of 1 gives 1, because
        // RoundOff stops an extra step.
        int div = (int) (dt / (T / deltat) + 1.0 - PJennSpec.RoundOff) ;
        double td1 = dt / div ;
        double AA = beta * w ;
        double beta2 = beta * beta ;
        double B = 2.0 * AA ;
        double A = w * w ;
        // Coefficients of the closed-form step from one sub-step to the next: CC is the damping
        // decay over td1 and BB the damped angular frequency, so damping must be below 1 for the
        // square root.
        double CC = Math.exp (-AA * td1) ;
        double BB = w * Math.sqrt (1.0 - beta2) ;
        double arg = BB * td1 ;
        double sn = Math.sin (arg) ;
        double cs = Math.cos (arg) ;
        double invA = 1.0 / A ;
        double E = (2.0 * beta2 - 1.0) * invA ;
        double F = beta / w ;
        double G = 2.0 * F * invA ;
        double invBB = 1.0 / BB ;
        double HH = -(BB * sn + AA * cs) * CC ;
        double II = (cs - AA * sn * invBB) * CC ;
        double JJ = sn * invBB ;
        double KK = JJ * CC ;
        double LL = CC * cs ;
        double MM = II * E ;
        double NN = KK * E ;
        double OO = G * LL ;
        double PP = HH * G ;
        double QQ = CC * (AA * JJ + cs) ;
        double RR = KK ;
        double SS = II * AA + HH ;
        double TT = II ;
        double UU = (-NN - OO + G) / td1 - KK * F - invA * LL ;
        double VV = (NN + OO - G) / td1 + invA ;
        double WW = (-MM - PP - invA) / td1 - II * F - HH * invA ;
        double XX = (MM + PP + invA) / td1 ;
        double time = 0.0 ;
        double z1 = 0.0 ;
        double z2 = 0.0 ;
        double fMaxDisp = 0.0 ;
        double fMaxVel = 0.0 ;
        double amax = 0.0 ;
        double YY = -UU - VV ;
        double ZZ = -WW - XX ;
        // run two periods past the end of the record
        int extra = (int) (2.0 * T / td1 + 0.5) ;
        // data must hold at least nScans + extra - 1 values, since the loop reads up to
        // data[nScans + extra - 2].
        for (int j = 1 ; j < nScans + extra - 1 ; j++)
        {
          // interpolate the input linearly between samples
          double spvt = (data [j] - data [j - 1]) / div ;
          for (int ww = 0 ; ww < div ; ww++)
          {
            double udd = data [j - 1] + spvt * ww ;
            double disp = RR * z2 - spvt * VV + QQ * z1 + YY * udd ;
            double vel = TT * z2 - spvt * XX + SS * z1 + ZZ * udd ;
            // Absolute acceleration of the oscillator mass, the magnitude of 2 beta w times
            // velocity plus w squared times displacement.
            double acc = Math.abs (B * vel + A * disp) ;
            if (fMaxDisp < Math.abs (disp))
            {
              fMaxDisp = Math.abs (disp) ;
              tDispMax = time ;
            }
            z1 = disp ;
            if (fMaxVel < Math.abs (vel))
            {
              fMaxVel = Math.abs (vel) ;
              tVelMax = time ;
            }
            z2 = vel ;
            if (amax < acc)
            {
              amax = acc ;
              tAccMax = time ;
            }
            time += td1 ;
          }
          // At the last recorded sample, keeps the amplitude that combines velocity with w times
          // displacement, for use in the undamped case.
          if (j == nScans - 1)
            tmaxwave = Math.sqrt (z2 * z2 + A * z1 * z1) ;
        }
        int idx = k + h * nPeriod ;
        // pa is indexed by k alone and is written only for zero damping.
        if (beta == 0.0)
          pa [k] = tmaxwave * PJennSpec.GACCEL ;
        // Scaled by 980.665, standard gravity in cm/s².
        sd [idx] = fMaxDisp * PJennSpec.GACCEL ;
        sv [idx] = fMaxVel * PJennSpec.GACCEL ;
        sa [idx] = amax * PJennSpec.GACCEL ;
        // Pseudo spectral velocity is w times the scaled peak displacement.
        psv [idx] = w * sd [idx] ;
        td [idx] = tDispMax ;
        tv [idx] = tVelMax ;
        ta [idx] = tAccMax ;
      }
    }
    return 0 ;
  }
}
