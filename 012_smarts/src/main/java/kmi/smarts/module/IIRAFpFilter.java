/*
 * Same as IIRAFilter, using the identical 15-value IIR-A table, but built on IIRFpFilterImpl.
 * onCreate reads SamplesToSettle (default 0), creates the filter and loads the table into the base
 * class's _filter.
 */
package kmi.smarts.module;

import kmi.seismic.IIRFpFilterImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;

/** IIR-A trigger filter using IIRFpFilterImpl.
 */
public class IIRAFpFilter extends FilterBase
{
    /**
     * Must stay equal to IIRAFilter's table for the two classes to match.
     */
    private static final double[] _iiraCoefficients = 
    {
        +1.22805404, -0.69895578, +0.31653262, -0.28333258,
        +0.31653262, +1.45476770, -0.47269940, +0.34337234,
        +0.00000000, -0.34337234, +1.98353624, -0.98446178,
        +0.99088550, -1.98138166, +0.99088550
    };

    protected void onCreate() throws SMARTSException
    {
        // Create Class specific filter
        int settling = getConfig().getInt("SamplesToSettle", 0);
        _filter = new IIRFpFilterImpl(settling);
        _filter.setCoefficients(_iiraCoefficients, 1);
    }

    public String getCategory()
    {
        return "TriggerFilter";
    }
}
