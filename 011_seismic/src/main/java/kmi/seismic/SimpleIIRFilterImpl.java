package kmi.seismic;

import kmi.tools.UserMsg;

/**
 * SimpleIIRFilterImpl extends Filter with a simple IIR filter that works
 * on 16-bit fixed-point coefficients.
 */
public
class SimpleIIRFilterImpl extends Filter
{
     /** Filter coefficients, stored as 16-bit integers of the form:
      * COEFF = coeff * _conversionFactor .
      * See also: _conversionFactor
      */
     private short A1 = 0, A2 = 0, A3 = 0, B1 = 0, B2 = 0, B3 = 0;

     /** The last two input signals. */
     private int in1 = 0, in2 = 0;
     
     /** The last two output signals. */
     private int out1 = 0, out2 = 0;

     /** Scale factor for converting coefficients to fixed point (2^14 - 1).
      */
     private final short _conversionFactor = 16383;

     /** A flag indicating if the filter has settled.
      */
     private boolean _settled = false;

     /** The number of samples required for the filter to "settle-out".
      */
     private int _nSamplesToSettle = 0;
     
     /** Count of the number of samples processed by the filter.
      */
     private int _sampleCount = 0;

     /** The last filtered value.
      */
     private int _lastFiltered = 0;

     /** The number of sample points per second for this filter.
      */
     private int _sps = 0;

     /** Alternates the rounding direction in fround. */
     private boolean altRound = false;


     // CONSTRUCTOR ( PUBLIC )

     /**
      * Constructs a SimpleIIRFilterImpl object.
      * @param nSamplesToSettle The number of samples before the filter
      * counts as settled.
      */
     public SimpleIIRFilterImpl( int nSamplesToSettle)
     {
          _nSamplesToSettle = nSamplesToSettle;
          reset();
     }


     /**
      * Resets the filter by initializing all of its saved previous values
      * to zero. 
      */
     public synchronized void reset()
     {
          in1 = 0;
          in2 = 0;
          out1 = 0;
          out2 = 0;
          _sampleCount = 0;
          // A settle count of zero or less means values are reported from the first sample.
          if ( _nSamplesToSettle <= 0 )
               _settled = true;
          else
               _settled =  false;
          _lastFiltered = 0;
     }
     

     /**
      * Tests if the filter has been given at least the number of samples
      * set by the constructor parameter.
      * @return <code>true</code> if the filter has settled; 
      * <code>false</code> if not.
      */
     public boolean isSettled()
     {
          return _settled;
     }
     
          
     /**
      * This method implements an IIR filter by applying the difference
      * equation to the given sample and the saved history. Until the
      * filter has settled, the filtered value is reported as zero.
      * @param rawSigned24BitVal The signed 24-bit integer sample to be filtered.
      * @return always <code>true</code>.
      * @see #A1
      * @see #A2
      * @see #A3
      * @see #B1
      * @see #B2
      * @see #B3
      * @see #in1
      * @see #in2
      * @see #out1
      * @see #out2
      */
     public final synchronized boolean filter(int rawSigned24BitVal) {;
        // Shift the sample left by three bits; a 24-bit sample still fits the int.
        int thisSamp = rawSigned24BitVal<<3;
        // The equation below uses B1*(x[n]-x[n-2]), which equals B1*x[n]+B3*x[n-2] only because
        // setCoefficients demands B3 == -B1 and B2 == 0. A1 is taken as 1, and the sum is scaled
        // back by 2^14.
        long aSum;
          
        // Difference equation.
        aSum =  (B1 * (long)( thisSamp - in2 ))
            - (A2 * (long)out1)
            - (A3 * (long)out2);
          
        // Handle filtered value.
        int roundedVal = (int) Math.round((double) aSum / 16384.);
        
        // Change the sample history to reflect it.
        in2 = in1;
        // History advances even while settling, so the first reported value already reflects
        // earlier samples.
        in1 = thisSamp;
        out2 =  out1;
        out1 = roundedVal;
          

        // Shifting right by 3 undoes the input scaling. It rounds toward negative infinity, so -1
        // stays -1.
        _lastFiltered = (roundedVal)>>3;
          
        // Until settled, report zero.
        if ( _settled == false) {
             // Report if we've gotten enough points.
             ++_sampleCount;
             // With n samples to settle, the first n calls report 0 and call n+1 gives the first
             // real value.
             _settled = _sampleCount >= _nSamplesToSettle;
             _lastFiltered = 0;
             return true;
        } {
             return true;
        }
     }


     /**
      * Shifts the value left by two bits, applies a rounding correction
      * on every other call, and returns the upper 16 bits.
      */
     private final synchronized short fround
     (
          int rawSigned14BitVal
     )
     {
          int round;
          round = rawSigned14BitVal << 2;
          
          if ( altRound == true)
          {
               if ( round > 0)
                    round = round - 131072;
               else if ( round != 0)
                    round =  round + 262144;
          }
          // alternate round.
          altRound = !altRound;
          return 
               (short)( round >> 16 );
     }

          
     /**
      * Returns the last value calculated by the filter.
      * @return The last calculated value.
      */
     public int filtered()
     {
          return _lastFiltered;
     }

     
     /**
      * Sets the coefficients of the filter. Only six coefficients with
      * coefficients[0] == 1, coefficients[4] == 0,
      * coefficients[3] == -coefficients[5] and a decimation of 1 are
      * accepted; anything else throws a RuntimeException.
      */
     public synchronized void setCoefficients(double[] coefficients, int decimation)
     throws RuntimeException
     {
          if ( coefficients.length == 6 )
          {
               // These are the conditions filter relies on: a leading 1, a zero middle numerator
               // term, and a last numerator term that is the negative of the first.
               if ( coefficients[3] == -coefficients[5]
                    &&  coefficients[4] == 0
                    &&  coefficients[0] == 1.0
                    &&  decimation == 1
                   )
                 {
                  // Simple IIR Filter.
                  A1 = (short)Math.round(coefficients[0] * (double)_conversionFactor);
                  // Each coefficient is scaled by 16383 and rounded, so 0.5 becomes 8192.
                  // Magnitudes above about 2 wrap in the short cast.
                  A2 = (short) Math.round(coefficients[1] * (double)_conversionFactor);
                  A3 = (short) Math.round(coefficients[2] * (double)_conversionFactor);
                  
                  B1 = (short) Math.round(coefficients[3] * (double)_conversionFactor);
                  B2 = (short) Math.round(coefficients[4] * (double)_conversionFactor);
                  B3 = (short) Math.round(coefficients[5] * (double)_conversionFactor);
                
                  UserMsg.debug("A1: " + Integer.toHexString(A1) );
                  UserMsg.debug("A2: " + Integer.toHexString(A2) );
                  UserMsg.debug("A3: " + Integer.toHexString(A3) );
                  UserMsg.debug("B1: " + Integer.toHexString(B1) );
                  UserMsg.debug("B2: " + Integer.toHexString(B2) );
                  UserMsg.debug("B3: " + Integer.toHexString(B3) );
                  
                 }
               else
               {
                    throw new RuntimeException("Invalid Coefficients or decimation factor.");
               }
          }
          else
          {
               throw new RuntimeException("Invalid Coefficients or decimation factor.");
          }
     }
     
     /**
      * Sets the samples-per-second (<code>sps</code>) for this filter.
      */
     public synchronized void setSPS(int sps)
     {
          _sps = sps;
     }

     /**
      * Gets the samples-per-second (<code>sps</code>) for this filter.
      */
     public int getSPS()
     {
          return _sps;
     }

     /** Group delay is not computed; always returns zero. */
     public long groupDelay() throws Exception
     {
          return 0L;
     }

}
