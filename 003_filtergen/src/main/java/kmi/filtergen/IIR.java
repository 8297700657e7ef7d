/*
 * Builds the numerator and denominator polynomials of an IIR filter from a parameter vector and
 * evaluates the filter's magnitude response from them. In coeffi_a and coeffi_b, each zero or pole
 * pair is read from best as a radius and an angle fraction and expanded into a three-term section
 * 1, -2·r·cos(2π·θ), r². The sections are multiplied together by repeated calls to convolve. Only
 * the numerator is then scaled by best[0]. amag_ab takes the two arrays those methods return, plus
 * the inherited degrees, and gives |A|/|B| at one normalized frequency. The counts, offsets,
 * degrees, pi2 and the document logger are inherited fields, and every step is logged when
 * document.doFilterDoc is true.
 */
package kmi.filtergen;

//..........................................................................
public class IIR extends DEProblem
{
   // controls and constants
      static final int Butterw= 0;       static final int Chebyshev_T1= 1;
      static final int Chebyshev_T2= 2;  static final int EllipticF= 3;

      /**
       * Fixed length of every coefficient, section and convolution buffer, so each product
       * polynomial must fit in 100 terms: n sections give 2n+1 coefficients, so at most 49
       * sections fit.
       */
      public static final int MAXCOEFFS= 100;
      /**
       * These instance arrays are not written by coeffi_a or coeffi_b, which build and return
       * their own local arrays.
       */
      double[] aCoeffs= new double[MAXCOEFFS];    // numerator coeff array
      double[] bCoeffs= new double[MAXCOEFFS];    // denominator coeff array


//--------------------------------------------------------------------------
   public double[] convolve( double[] signal, double[] a, int lenf, int lens )
   {
      // Full linear convolution done as a tapped delay line: state holds the last lenf samples of
      // signal, newest at index 0, and each output is the dot product of state with a, i.e.
      // descr[j] = sum of a[k]*signal[j-k].
      double mac;
      double[] state= new double[MAXCOEFFS];
      double[] descr= new double[MAXCOEFFS];

      int i=0, j=0, k=0;
      int outlen= 0;

      // Example: a = {1,2,3} (lenf 3) and signal = {1,1} (lens 2) give outlen 4 and outputs 1, 3,
      // 5, 3. lens+lenf-1 must not exceed MAXCOEFFS, or writing descr goes out of bounds.
      outlen= ( lens + lenf - 1 );              // lenf = filter length; lens = signal length

        for ( i= 0; i < lenf; i++ )
        {
           state[i]= 0.0;
        }

        for ( j= 0; j < outlen; j++ )
        {
           mac= 0;

           // Shifting from the top down moves each sample one tap older without overwriting a
           // value before it is copied; the oldest sample in state[lenf-1] is dropped.
           for ( k= lenf - 1; k > 0; k-- )      // right shift
           {
              state[k]= state[k-1];
           }

           // After the signal runs out, zeros are fed in so the last lenf-1 outputs drain the
           // delay line and complete the tail of the product.
           if ( j < lens )                      // count to lens
           {
              state[0]= signal[j];              // feed next signal sample
           }
           else                                 // count to outlen
           {
              state[0]= 0.0;
           }

           for ( k= 0; k < lenf; k++ )          // seq mac with a
           {
              mac= mac + (a[k]*state[k]);
           }

           // descr is always MAXCOEFFS long, and entries past outlen keep Java's default 0.0, so
           // later readers can index past the real length and get zeros.
           descr[j]= mac;
        }

      return( descr );
   }

//--------------------------------------------------------------------------
   public double safe_invert( double value )
   {
   // Returns 1/value, but a value within 1e-16 of zero is first pushed 1e-16 further from zero so
   // the result stays finite. Example: 0.0 fails the value > 0 test, giving 1/(-1e-16) = -1e16.
   double reciprocal= 0.0, delta= 1E-16;
   
      if ( Math.abs( value ) > delta )
         { reciprocal= ( 1.0 / value ); }
      else
      {
         if ( value > 0.0 )
            { reciprocal= ( 1.0 / ( value + delta ) ); }
         else
            { reciprocal= ( 1.0 / ( value - delta ) ); }
      }
      return( reciprocal );
   }

//--------------------------------------------------------------------------
                     // calculate iir numerator coefficients  a

   public double[] coeffi_a( double[] best )
   {
            // ^ numerator coefficients

   int icnt= 0, lenf= 0, lens= 0, lsoff= 0, not_init= 1;
   // The returned array and the section buffer are both MAXCOEFFS long, matching what convolve
   // allocates and returns.
   int n2= MAXCOEFFS;   

   double[] a= new double[n2];         // max number of a[]
   double[] s= new double[n2];         // section a[]'s, per coefficient angle
   
      
         // initialise all ariables

      for ( int i= 0; i < MAXCOEFFS; i++ )   // clean
      {
         a[i]= 0.0;
      }

      // With num_deg zero the result is the constant polynomial {1, 0, 0, ...}, which amag_ab sees
      // as a flat unit numerator.
      if ( num_deg != 0 )                    // complex zeroes
      {
         for ( int i= 0; i < MAXCOEFFS; i++ )   // clean
         {
            s[i]= 0.0;
         } 

         if ( document.doFilterDoc == true )
         { document.fds=  "iir  cA()  #num(zero)= "+ num_deg;  
            System.out.println( document.fds );  document.writeDoc( document.fds ); }

         icnt= 0;  lenf= 0;  lens= 0; lsoff= 0; 

         if ( document.doFilterDoc == true )
         { document.fds=  "iir  cA()  icnt= "+ icnt +"  lenf= "+ lenf 
           +"  lens= "+ lens;
           System.out.println( document.fds ); 
           document.writeDoc( document.fds ); }

                                       // initialise numerator coeff's

         a[0]= 1.0;  
         // Seeds a with section 0: 1 - 2r·cos(2πθ)·z⁻¹ + r²·z⁻² equals (1 - r·e^{j2πθ}z⁻¹)(1 -
         // r·e^{-j2πθ}z⁻¹), a conjugate zero pair at radius best[zr_start] and angle fraction
         // best[za_start].
         a[1]= ( -2.0 * best[icnt+zr_start] *
                 Math.cos( pi2*best[icnt+za_start] ) );
         a[2]= ( best[icnt+zr_start] *
                 best[icnt+zr_start] );

         if ( document.doFilterDoc == true )
         { document.fds=  "iir  cA()  used: 0= 1, 1= 2*"
              +" b["+(icnt+zr_start)+"] * cos(2p* b["
              +(icnt+za_start)+"]), 3= b["+(icnt+zr_start)+"]^2"; 
         document.fds=  document.fds+EOL+"    a[0]= "+ a[0] +"  a[1]"+ a[1] +"  a[2]= "+ a[2];
         System.out.println( document.fds );
         document.writeDoc( document.fds ); }

         // lenf tracks how many leading entries of a are meaningful; one section has three.
         lenf= 3;

         // Starts at 1 because section 0 already sits in a; each later section is multiplied in.
         for ( icnt= 1; icnt < no_zero_angles; icnt++ )
         {
               // calculate roots of y^2 ( from roots of z )

            s[2]= best[icnt+zr_start] * best[icnt+zr_start];
            s[1]= ( -2.0 * best[icnt+zr_start] *
                     Math.cos( pi2*best[icnt+za_start] ) );
            s[0]= 1.0;

            if ( document.doFilterDoc == true )
            { document.fds=  "iir  cA()  used: 0= 1,"
               +" 1=  2*"+" b["+(icnt+zr_start)+"] * cos(2p*"
               +" b["+(icnt+za_start)+"]), 3= b["+(icnt+zr_start)+"]^2";
            document.fds=  document.fds+EOL+"    s[0]= "+ s[0] +"  s[1]"+ s[1]
                  +"  s[2]= "+ s[2];
              System.out.println( document.fds );
         document.writeDoc( document.fds ); }

            // Each section has three taps, so convolve returns lenf+2 terms and the shift below
            // sets lenf to lens+lsoff-1. The length grows 3, 5, 7, and so on. Because s[0] and
            // a[0] are both 1, the product keeps a leading 1 before the gain step.
            lens= 3;

                     // convolve sections to get numerator a[] coefficients

            a= convolve( s,a,lenf,lens );                // from 2 to lenf+2

            if ( document.doFilterDoc == true )
            { document.fds=  "iir  cA() convolve: icnt= "+ icnt 
                  +"  lenf= "+ lenf +"  lens= "+ lens;
            System.out.println( document.fds );
         document.writeDoc( document.fds );
            document.fds=  EOL+"  a = convolve( signal,a,lenf,lens )";
            System.out.println( document.fds );
         document.writeDoc( document.fds );
            document.fds=  "iir  cA() after convolve icnt= "+ icnt 
                  +"  lenf= "+ lenf +"  lens= "+ lens;
            System.out.println( document.fds );
         document.writeDoc( document.fds );
            // The body advances j twice more, so j steps by 3 and each line prints three
            // coefficients. Example: num_deg 4 gives a limit of 6 and lines for a[0..2] and
            // a[3..5].
            for ( int j= 0; j < ( 3 * ( num_deg/2 ) ); j++ )
            {
               document.fds=  "  a["+ j +"]= "+ a[j] +" a["+ (j+1) +"]= "
                  + a[j+1] +" a["+ (j+2) +"]= "+ a[j+2];
               System.out.println( document.fds );
               document.writeDoc( document.fds );
               j++;  j++;
            } }
                                       // shift
            lsoff= lenf;  lenf= ( lens + lsoff - 1 );

            if ( document.doFilterDoc == true )
            { document.fds= " ";  System.out.println( document.fds ); 
              document.writeDoc( document.fds ); }

         }  // end for //

                                // mult a[] by gain[0]

         for ( int k= 0; k < lenf; k++ )
         {
            // The gain best[0] scales only the lenf live numerator terms; coeffi_b applies no
            // gain, so b[0] stays 1.
            a[k]= a[k] * best[0];
         }

         if ( document.doFilterDoc == true )
         { document.fds=  "iir  cA()  a[]*gain= "+ best[0] +"  lenf= "+ lenf;
           System.out.println( document.fds ); document.writeDoc( document.fds );
           for ( int k= 0; k < ( 3 * ( num_deg/2 ) ); k++ )
           {
              document.fds=  " a["+ k +"]= "+ a[k] +" a["+ (k+1) +"]= "
                 + a[k+1] +" a["+ (k+2) +"]= "+ a[k+2];
              System.out.println( document.fds );
              document.writeDoc( document.fds );
              k++;  k++;
         } }
      }
      else           // dummy setting
      {
         // a[0] = 1 with the rest zero leaves amag_ab's numerator at a constant 1.
         a[0]= 1.0;
      }

      if ( document.doFilterDoc == true )
      { document.fds=  "iir  cA()  will be published MatLab"+" numerator";
              document.fds=  document.fds+" coefficients";
            System.out.println( document.fds );
         document.writeDoc( document.fds );
      }

      // The whole MAXCOEFFS array is returned with zeros past the live terms, so callers pass the
      // degree separately to say how many to use.
      return( a );

   }  // end function //


//--------------------------------------------------------------------------
                     // calculate iir denominator coefficients  b

   public double[] coeffi_b( double[] best )   // ^ denominator coefficients
   {
   // Mirrors coeffi_a for the poles, reading radius and angle through pr_start and pa_start and
   // looping over no_pole_angles. There is no gain step.
   int icnt= 0, lenf= 0, lens= 0, lsoff= 0, not_init= 1;
   int n2= MAXCOEFFS;

   double[] b= new double[n2];         // max number of b[]
   double[] s= new double[n2];         // section b[]'s, per coefficient angle

         // initialise all variables

      for ( int i= 0; i < MAXCOEFFS; i++ )   // clean
      {
         b[i]= 0.0; 
      }

      // With denom_deg zero, b becomes {1, 0, ...}, and amag_ab then divides by 1 wherever nb is
      // 0.
      if ( denom_deg != 0 )
      {
      if ( document.doFilterDoc == true )
      { document.fds=  "iir  cB()  #denom(poles)= "+ denom_deg;  
         System.out.println( document.fds );  document.writeDoc( document.fds ); }

      for ( int i= 0; i < MAXCOEFFS; i++ )   // clean
      {
         s[i]= 0.0;
      }

      icnt= 0;  lenf= 0;  lens= 0;

      if ( document.doFilterDoc == true )
      { document.fds=  "iir  cB()  icnt= "+ icnt +"  lenf= "+ lenf
         +"  lens= "+ lens;
             System.out.println( document.fds );
         document.writeDoc( document.fds ); }

         // initial 3 coeff's of the first pole section

      b[0]= 1.0;  
      // First pole section, the conjugate pair at radius best[pr_start] and angle fraction
      // best[pa_start]; its form matches the numerator section.
      b[1]= ( -2.0 * best[icnt+pr_start] * 
               Math.cos( pi2*best[icnt+pa_start] ) );
      b[2]= ( best[icnt+pr_start] * best[icnt+pr_start] );

      if ( document.doFilterDoc == true )
      { document.fds=  "iir  cB()  used: 0= 1, 1= 2*"
         +" b["+(icnt+pr_start)+"] * cos(2p*"+" b["
         +(icnt+pa_start)+"]), 3= b["+(icnt+pr_start)+"]^2";
             System.out.println( document.fds );
         document.writeDoc( document.fds );
         document.fds=  "    b[0]= "+ b[0] +"  b[1]"+ b[1] +"  b[2]= "+ b[2];
             System.out.println( document.fds );
         document.writeDoc( document.fds ); }

         lenf= 3;   // 3 coeff's per second order section
         

         // Each pass multiplies one more pole section into b, as in coeffi_a.
         for ( icnt= 1; icnt < no_pole_angles; icnt++ )
         {
            if ( document.doFilterDoc == true )
            { document.fds=  "iir  cB() for()  icnt= "+ icnt 
               +"  lenf= "+ lenf +"  lens= "+ lens;
             System.out.println( document.fds );
             document.writeDoc( document.fds ); }

               // calculate roots of y^2 ( from roots of z )

            s[2]= best[icnt+pr_start] * best[icnt+pr_start];
            s[1]= ( -2.0 * best[icnt+pr_start] *
                     Math.cos( pi2*best[icnt+pa_start] ) );
            s[0]= 1.0;

            lens= 3;

            if ( document.doFilterDoc == true )
            { document.fds=  "iir  cB()  used: 0= 1, 1= -2*"
               +" b["+(icnt+pr_start)+"] * cos(2p*"
                   +" b["+(icnt+pa_start)+"]), 3= b["+(icnt+pr_start)+"]^2";
             System.out.println( document.fds );
         document.writeDoc( document.fds );
             document.fds=  "    b[0]= "+ b[0] +"  b[1]"+ b[1]
                   +"  b[2]= "+ b[2];
             System.out.println( document.fds );
         document.writeDoc( document.fds ); }
                                // convolve sections to get
                                // denominator b[] coefficients 

            b= convolve( s,b,lenf,lens );          // from 2 to lenf+2

            if ( document.doFilterDoc == true )
            { document.fds=  "iir  cB() convolve: icnt= "+ icnt
                  +"  lenf= "+ lenf +"  lens= "+ lens;
             System.out.println( document.fds );
             document.writeDoc( document.fds );
             document.fds=  EOL+"  b = convolve( signal,b,lenf,lens )";
             System.out.println( document.fds );
         document.writeDoc( document.fds );
             document.fds=  "iir  cB() after convolve";
                 System.out.println( document.fds );
         document.writeDoc( document.fds );
                 for ( int j= 0; j < ( 3 * ( denom_deg/2 ) ); j++ )
                 {
                    document.fds=  "  b["+ j +"]= "+ b[j] +" b["+ (j+1) +"]= "
                       + b[j+1] +" b["+ (j+2) +"]= "+ b[j+2];
                    System.out.println( document.fds );
                    document.writeDoc( document.fds );
                    j++;  j++;
      } }

                  // shift
            lsoff= lenf; 
            // As in coeffi_a: with lens = 3, lenf grows by 2 per section, so it stays equal to the
            // number of live terms in b.
            lenf= ( lens + lsoff - 1 );

            if ( document.doFilterDoc == true )
            { document.fds= " "; System.out.println( document.fds );
              document.writeDoc( document.fds ); }
         }

         if ( document.doFilterDoc == true )
         { document.fds=  "iir  cB() MatLab denominator coefficients"
             +" - used for plots";
           System.out.println( document.fds );
           document.writeDoc( document.fds );
      }

      }
      else                 // dummy coefficient magnitude
      {
         b[0]= 1.0;
      }
                                 // no errors anticipated
      return( b );       // return b coefficients
        
  }

//--------------------------------------------------------------------------
                        // calculate iir |G| magnitudes when called from
                        // design equations generator
   public double amag_ab( double[] a, double[] b, int na, int nb, double x )
   { 
   // Computes |A(e^{jω})| / |B(e^{jω})| with ω = 2π·x, so x is a frequency in cycles per sample,
   // with 0.5 at Nyquist. na and nb are the highest coefficient indices used; both loops include
   // them.
   int j= 0;
   double
          realsum= 0.0, imagsum= 0.0,
          det= 0.0,     iir= 0.0,
          dref1= 0.0,
          realdeno= 0.0, imagdeno= 0.0,
   
   delta= 1E-24; 

         //-------------------------------------------------------------------
        
      if ( na > 0 )                          // numerator is iir
      {
         // The imaginary part's sign differs from e^{-jωj}, but it is squared below, so the
         // magnitude is unchanged.
         for ( int i= na; i > 0; i-- )    // cos,sin summation
         { 
            j= i;
            realsum= ( realsum + a[j] * Math.cos( pi2*x*j ) );
            imagsum= ( imagsum + a[j] * Math.sin( pi2*x*j ) );  
         }

         // Term 0 has cos 1 and sin 0, so it is added outside the loop. Example: a = {1,1}, na =
         // 1, x = 0.5 gives realsum = cos(π)+1 = 0, a zero at Nyquist.
         realsum= realsum + a[0];         // DC level

         // Squared magnitude of the numerator; the square root is taken once, after the division.
         iir= ( realsum*realsum + imagsum*imagsum );
      }
      else
      {
         // With degree 0 only the constant term counts, even if later entries are nonzero.
         iir= a[0] * a[0];
      }

         //-------------------------------------------------------------------      

      if ( nb > 0 )                          // denominator is iir
      {
         for ( int i= nb; i > 0; i-- )    // cos,sin summation
         { 
            j= i;
            realdeno= ( realdeno+ b[j] * Math.cos( pi2*x*j ) );
            imagdeno= ( imagdeno+ b[j] * Math.sin( pi2*x*j ) );  
         }

         realdeno= realdeno + b[0];       // DC level   

         det= ( realdeno*realdeno + imagdeno*imagdeno );
         // Clamping the squared denominator at 1e-24 keeps the division finite when a pole sits on
         // the unit circle at x.
         if ( det < delta )
         {
            det= delta;
         }       
      }
      else
      {
         // A missing denominator means the magnitude is just the numerator's.
         det= 1.0;
      }

         // ------------------------------------------------------------------
         //  magnitude = sqrt ( |numerator|^2 / |denominator|^2 )
            
         dref1= ( Math.sqrt( ( iir/ det ) ) );

                                  // return magnitude at x
      return( dref1 );

   } // end function //

//--------------------------------------------------------------------------
   public int get_a_degree()
   {
      // Passed by the plot to amag_ab as na, the highest numerator index summed.
      return( num_deg );
   }

//--------------------------------------------------------------------------
   public int get_b_degree()
   {
      // Passed by the plot to amag_ab as nb.
      return( denom_deg );
   }

//--------------------------------------------------------------------------
   public void reset_degrees()
   {
      // After this, coeffi_a and coeffi_b take their constant-1 branches and amag_ab returns
      // |a[0]|/1, giving a flat response.
      num_deg= 0;  denom_deg= 0;
   }



} // end class //
