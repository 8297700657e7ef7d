package kmi.tools;

/**
 * <code>IntFFT</code> is a class for Fast Fourier Transform specially targeted on integer calculation.
 * It mainly consists of two parts(sequences),calculate FFT of an integer array of samples and
 * give the value or frequency of the point with FFT maximum value. In FFT calculation process,
 * it can use different window type(Rectangular window,Hanning window,Hamming window)
 * and also insert flat part between 1/2 length sin window or put samples into whole length sin
 * window if the samples is lager than 1/2 length sin window. In return value part, the <code>fftValueAt</code>
 * will calculate the fft amplitude value of appointed point and <code>fftFreqAt</code> will calculate  
 * the frequency of appointed point.
 * <p>
 * If user not specify the data window type, data window ratio and truncate limit, the class will use default value 
 * window type:FFT_RECTANGULAR  ratio:0.1 truncate:1.1
 */

public class IntFFT extends DataSet {
    /**
     * Cached-result flag. i_fft computes the spectrum only while this is false, and init() clears
     * it so the next query recomputes.
     */
    boolean fftDetermined;
    int nFsPerCh;
    int sampleRate;
    short dataWindowType;
    double dataWindowRatio;
    double truncateLimit;
    double sensitivity;
    double fftFreqStep;
    double[] fftValues;
    boolean intFFTflag = false;
    int[] intvalues;
    int powerOf;
    private static boolean sineWaveCreated = false;
    public static int[] sineWave;
    int sineWaveDetermined = 0;

    public static final int FFT_RECTANGULAR = 0;
    public static final int FFT_HANNING = 1;
    public static final int FFT_HAMMING = 2;
    static final double FFT_RATIO_DEFAULT = 0.1;
    static final double FFT_LIMIT_DEFAULT = 1.1;

    public int N_WAVE;
    public int LOG2_N_WAVE;

    private static int[] Sinewave;

    /**
     * Cosntructor
     *
     * @param values,integer array of samples
     * @param sampleRate, sample rate for integer samples
     */
    public IntFFT(int[] values, int sampleRate) {
        super(values);
        intvalues = values;
        this.sampleRate = sampleRate;
        sensitivity = 1;
        dataWindowType = FFT_RECTANGULAR;
        dataWindowRatio = FFT_RATIO_DEFAULT;
        truncateLimit = FFT_LIMIT_DEFAULT;
        init();
    }

    /**
     * Resets the cache before the superclass init, so later queries rebuild the spectrum from the
     * current samples.
     */
    void init() {
        fftDetermined = false;
        super.init();
    }

    /**
     * Get the data of the dominant frequency in the FFT value
     *
     * @return get double value for the dominant Frequency in fft array
     */
    public double dominantFreq() {
        // Only the first query pays for the transform; later calls reuse fftValues.
        i_fft(intvalues, points());
        double max = Double.NEGATIVE_INFINITY;
        int maxAt = 0;
        // Starts at 1 to skip the DC bin. The strict comparison keeps the lowest index on ties.
        for (int i = 1; i < nFsPerCh; ++i)
            if (fftValues[i] > max) {
                max = fftValues[i];
                maxAt = i;
            }
        return fftFreqAt(maxAt);
    }

    /**
     * Get the amplitude value for the given index
     *
     * @param index,find the index to evaluate the amplitude
     * @return the FFT amplitude at the given index
     */
    public double fftValueAt(int index) {
        i_fft(intvalues, points());
        // The index is clamped to 1..nFsPerCh-1, so bin 0 and out-of-range requests never reach
        // the array.
        if (index < 1) index = 1;
        if (index >= nFsPerCh) index = nFsPerCh - 1;
        return fftValues[index];
    }

    /**
     * Get the frequency depend on the given index
     *
     * @param index,find the index to evaluate the frequency
     * @return the frequency for the given index
     */
    public double fftFreqAt(int index) {
        i_fft(intvalues, points());
        if (index < 1) index = 1;
        if (index >= nFsPerCh) index = nFsPerCh - 1;
        return index * fftFreqStep;
    }

    /**
     * Computes the FFT amplitudes of the samples once and caches them.
     *
     * @param intvalues integer samples
     * @param points number of samples to use
     * @return always true
     */
    boolean i_fft(int intvalues[], int points) {
        boolean retFlag = false;
        int sampleRounded = 0;

        if (!fftDetermined) {
            // Sized at twice the sample count, because the upper power of two used for padding is
            // never more than 2 * points.
            int tempSavedValues[] = new int[points * 2];
            for (int i = 0; i < points; i++)
                tempSavedValues[i] = intvalues[i];
            int i = 2;
            int powerOf = 1;
            // Leaves i as the smallest power of two above points. For 600 points, i ends at 1024
            // and i / 2 is 512.
            while (i <= points) {
                i = i * 2;
                powerOf++;
            }
            int windowPoints, type;
            if (points == i / 2) { /* already a power of two */
                sampleRounded = points;
                powerOf--;
                windowPoints = sampleRounded;
                type = 0;
            } else if (points < (int) (truncateLimit * (i / 2))) { /* truncate to the lower power of two */
                sampleRounded = i / 2;
                powerOf--;
                windowPoints = sampleRounded;
                type = 1;
            } else { /* pad with zeros to the upper power of two */
                sampleRounded = i;
                windowPoints = points;
                type = 2;
            }
            // Holds bins 0..N/2 inclusive, so 1024 samples give 513 bins.
            nFsPerCh = sampleRounded / 2 + 1; // using integer part
            // This is Hz per bin, e.g. 8000 / 1024 = 7.8125.
            fftFreqStep = (double) sampleRate / sampleRounded;
            int dataWin[] = new int[windowPoints];
            intGenDataWin(dataWindowType, dataWindowRatio, windowPoints, dataWin);
            if (type == 0 || type == 1) { /* window covers the whole buffer */
                for (i = 0; i < sampleRounded; i++)
                    tempSavedValues[i] = (int) (((long) tempSavedValues[i] * dataWin[i]) >> 15);
            } else { /* center the windowed samples between zeros */
                // Zeros are split evenly around the data, so 600 samples in 1024 get 212 leading
                // zeros.
                int numHead = (sampleRounded - points) / 2;
                // Runs backwards because the destination is at or beyond the source. A forward
                // copy would overwrite samples not yet moved.
                for (i = points - 1; i >= 0; i--)
                    tempSavedValues[i + numHead] = (int) (((long) tempSavedValues[i] * dataWin[i]) >> 15);
                for (i = 0; i < numHead; i++)
                    tempSavedValues[i] = 0;
                for (i = numHead + points; i < sampleRounded; i++)
                    tempSavedValues[i] = 0;
            }
            int r[] = new int[sampleRounded];
            int im[] = new int[r.length];
            for (int j = 0; j < r.length; j++) {
                im[j] = 0;
                r[j] = 0;
            }
            for (i = 0; i < sampleRounded; i++)
                r[i] = tempSavedValues[i];
            int_fft(r, im, powerOf, false);
            // points + 1 is never smaller than nFsPerCh in any of the three cases.
            fftValues = new double[points + 1];
            for (i = 0; i < nFsPerCh; i++)
                fftValues[i] = Math.sqrt((((double) r[i] * r[i] + (double) im[i] * im[i]) / sensitivity) / (double) sampleRate);
            fftDetermined = true;
        }
        retFlag = true;
        return retFlag;
    }

    /**
     * Builds a window of points entries, with rlimit + 1 tapered entries at each end and 1.0 in
     * between, scaled by 0x8000 as fixed point. With ratio 0.1 and 512 points, rlimit is 51, so
     * 52 entries taper on each side. An unknown type leaves both coefficients 0, so the tapered
     * entries become 0.
     */
    boolean intGenDataWin(short type, double ratio, int points, int dataWin[]) {

        boolean returnStatus = true;
        int rlimit = (int) (ratio * points);
        double w0 = 0;
        double wD = 0;
        switch (type) {
            case FFT_RECTANGULAR:
                w0 = 1.0;
                wD = 0.0;
                break;
            case FFT_HANNING:
                w0 = 0.5;
                wD = 0.5;
                break;
            case FFT_HAMMING:
                w0 = 0.54;
                wD = 0.46;
                break;
            default:
                break;
        }

        int i;
        for (i = 0; i < rlimit + 1; i++)
            dataWin[i] = (int) ((w0 - wD * Math.cos(Math.PI * (double) i / (double) (rlimit + 1))) * 0x8000);

        for (i = rlimit + 1; i < points - rlimit - 1; i++)
            dataWin[i] = 0x8000;

        for (i = points - rlimit - 1; i < points; i++)
            dataWin[i] = (int) ((w0 - wD * Math.cos(Math.PI * (points - (double) i - 1) / (double) (rlimit + 1))) * 0x8000);

        return returnStatus;
    }

    /**
     * Fixed-point multiply of two values scaled by 32768, rounded by the dropped low bit. 16384 *
     * 16384 >> 14 = 16384, which halves to 8192, i.e. 0.5 * 0.5 = 0.25. The product fits an int
     * only while both factors stay within 16 bits.
     */
    private static final int FIX_MPY(int a, int b) {

        int retProduct = (a * b) >> 14;
        return ((retProduct >> 1) + (retProduct & 1));
    }

    /*
    * Shared sine lookup table, rebuilt when the level changes
    */
    public class IntFFTSineWave {
        public void IntFFTSineWave() {
        }

        /**
         * The table is static and filled on the first construction. Later instances with
         * another level refill it for that level.
         */
        public IntFFTSineWave(int level) {
            if (!sineWaveCreated || sineWave.length != (int) Math.pow(2, level)) {
                sineWave = new int[(int) Math.pow(2, level)];
                for (int i = 0; i < (int) Math.pow(2, level); i++)
                    sineWave[i] = (int) (Math.sin(2 * Math.PI * i / (Math.pow(2, level))) * 0x8000);
                sineWaveCreated = true;
            }
        }

        public int getSineEntry(int level) {
            return sineWave[level];
        }
    }

    /**
     * This is the IFFT/FFT workhorse.
     * <P>
     * It is able to do FFTs only of length power of 2
     * by the well-known Cooley-Tuckey algorithm.
     * <P>
     * Fixed-point in-place Fast Fourier Transform. All data are
     * fixed-point short integers, in which -32768 to +32768 represent -1.0 to +1.0
     * respectively. Integer arithmetic is used for speed, instead of the more
     * natural floating-point. For the forward FFT (time -> freq), fixed scaling is
     * performed to prevent arithmetic overflow, and to map a 0dB sine/cosine wave
     * (i.e. amplitude = 32767) to two -6dB freq coefficients. The return value is
     * always 0. For the inverse FFT (freq -> time), fixed scaling cannot be done,
     * as two 0dB coefficients would sum to a peak amplitude of 64K, overflowing the
     * 32k range of the fixed-point integers. Thus, this method performs
     * variable scaling, and returns a value which is the number of bits LEFT by
     * which the output must be shifted to get the actual amplitude (i.e. if it
     * returns 3, each value of fr[] and fi[] must be multiplied by 8 (2**3) for
     * proper scaling. Clearly, this cannot be done within fixed-point short
     * integers. In practice, if the result is to be used as a filter, the scale_shift
     * can usually be ignored, as the result will be approximately the correct shape.
     * If it is to be used as a power spectrum, the scale_shift can be used to
     * determine the absolute spectrum power (in dB) by calculating: 6.0206 *
     * scale_shift
     *
     * @param fr input/output real-part data array
     * @param fi input/output imaginary-part data array
     * @param m  given size exponential the length of data array(fr,fi).
     * i.e. given m = 8,the data array length(fr,fi) will be 2^8 = 256 point
     * @param inverse FFT, when inverse is false means it does fft transform,
     * true means FFT inverse
     * @return scale count, or -1 if the length exceeds N_WAVE
     */
    public int int_fft(int fr[], int fi[], int m, boolean inverse) {
        int mr, nn, i, j, l, k, istep;
        int qr, qi, tr, ti, wr, wi;
        int shift = 0;
        int scale = 0;
        N_WAVE = 1 << m;
        LOG2_N_WAVE = m;
        IntFFTSineWave m_Sinewave = new IntFFTSineWave(m);

        mr = 0;
        nn = 1 << m;

        // Rejects the request before touching fr and fi, so the arrays are left unmodified when -1
        // is returned.
        if (nn > N_WAVE) {
            return -1; // Error
        }
        // Bit-reversal reordering
        for (m = 1; m <= nn - 1; ++m) {
            l = nn;
            do {
                l >>= 1;
            }
            while (mr + l > nn - 1);

            mr = (mr & (l - 1)) + l;

            if (mr <= m)
                continue; // no swap required
            tr = fr[m];
            fr[m] = fr[mr];
            fr[mr] = tr;
            ti = fi[m];
            fi[m] = fi[mr];
            fi[mr] = ti;
        }

        // Compute the FFT
        l = 1;
        // Table stride for the twiddle index. It halves each pass as the butterfly span l doubles.
        k = LOG2_N_WAVE - 1;
        while (l < nn) {
            if (inverse) {
                // variable scaling, depending upon data
                shift = 0;
                for (i = 0; i < nn; ++i) {
                    j = fr[i];
                    if (j < 0)
                        j = -j;
                    m = fi[i];
                    if (m < 0)
                        m = -m;
                    // Halving the pass whenever any value exceeds 16383, half of full scale, keeps
                    // the sum qr + tr inside the range. scale counts those passes.
                    if (j > 16383 || m > 16383) {
                        shift = 1;
                        break;
                    }
                }
                if (shift != 0)
                    ++scale;
            } else {
                // fixed scaling, for proper normalization -
                // there will be log2(n) passes, so this results in
                // an overall factor of 1/n, distributed to maximize
                // arithmetic accuracy.
                shift = 1;
            }

            // it may not be obvious, but the shift will be performed
            // once for each of the halfnn iterations which follow.
            // thus,the overall factor is a multiplication by 1/n,
            // distributed to maximize arithmetic accuracy.
            istep = l << 1;
            for (m = 0; m < l; ++m) {
                j = m << k;
                // The cosine is read as the sine a quarter table further on.
                wr = m_Sinewave.getSineEntry(j + N_WAVE / 4);
                wi = -m_Sinewave.getSineEntry(j);
                if (inverse)
                    wi = -wi;
                // Halving the twiddles and both butterfly inputs scales the whole pass by 1/2.
                // Over log2(nn) forward passes this gives 1/nn.
                if (shift != 0) {
                    wr >>= 1;
                    wi >>= 1;
                }

                for (i = m; i < nn; i += istep) {
                    j = i + l;
                    tr = FIX_MPY(wr, fr[j]) - FIX_MPY(wi, fi[j]);
                    ti = FIX_MPY(wr, fi[j]) + FIX_MPY(wi, fr[j]);
                    qr = fr[i];
                    qi = fi[i];
                    if (shift != 0) {
                        qr >>= 1;
                        qi >>= 1;
                    }
                    fr[j] = qr - tr;
                    fi[j] = qi - ti;
                    fr[i] = qr + tr;
                    fi[i] = qi + ti;
                }
            }
            --k;
            l = istep;
        }
        return scale;
    }
}
