/*
 * Sets up the IIR-C trigger filter. onCreate reads SamplesToSettle (default 0), creates an
 * IIRFilterImpl with it and loads the fixed 15-value IIR-C table as the base class's _filter.
 */
package kmi.smarts.module;

import kmi.seismic.IIRFilterImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;

/** IIR-C trigger filter.
 */
public class IIRCFilter extends FilterBase
{
    /**
     * Differs from the IIR-A table only in its values; the length and the setCoefficients call are
     * the same.
     */
    private static final double[] _iircCoefficients = 
    {
        +0.15110624, -0.56299006, +0.36484468, +0.30340136,
        +0.36484468, +1.08241820, -0.13300180, +0.57647920,
        +0.00000000, -0.57647920, +1.96964764, -0.97214246,
        +0.98491358, -1.96898008, +0.98491358
    };

    protected void onCreate() throws SMARTSException
    {
        // Create Class specific filter
        int settling = getConfig().getInt("SamplesToSettle", 0);
        _filter = new IIRFilterImpl(settling);
        _filter.setCoefficients(_iircCoefficients, 1);
    }

    public String getCategory()
    {
        return "TriggerFilter";
    }
}
