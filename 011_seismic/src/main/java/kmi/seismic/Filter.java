package kmi.seismic;

/**
 * An interface class to allow realization of traditional high- and low-pass
 * filters, PSEUDO_filters, etc.
 * In general the implementation should not 'calculate' coefficients but just
 * allow setting of the coefficients directly.  The application is free to
 * setCoefficients by any means.
 */

public abstract class Filter
{
    /** A filter may take some number of input samples before
     * isSettled() becomes true.  During settling, the output of the filter should be 0;
     * isSettled() may be true immediately.
     * reset() will make the filter unsettled again.
     */
    public abstract void reset();
    /**
     * Returns false when the input produced no new output, e.g. a sample skipped by decimation.
     * filtered() then still holds the earlier result.
     */
    public abstract boolean filter( int input );  // implementation must not throw
    /** return filter result from the last filter() call.
     * for skipped samples, 0 should be returned.
     */
    public abstract int filtered();
    public abstract boolean isSettled();
    /** If implementation does not support coefficients,
     * it can throw an unsupported operation exception; or it can do nothing at all. */
    public void setCoefficients( double[] coef, int decimation ) throws RuntimeException
    {
        // Default for filters that have no coefficients. The caller must catch this or know the
        // type.
        throw new UnsupportedOperationException();
    }
    
    public abstract void setSPS( int sps );
    public abstract int getSPS();

    /* abstract long groupDelay()
     * This method must be implemented by
     * classes that extend Filter.
     * Should return the delay in msec that the
     * filter imposes on the seismic data.
     */
    public abstract long groupDelay() throws Exception;
}
