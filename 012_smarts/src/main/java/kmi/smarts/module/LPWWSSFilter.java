/*
 * Sets up a two-stage trigger filter on MultiStageIIRImpl. onCreate reads SamplesToSettle (default
 * 0), sets two stages, loads both coefficient pairs by stage index and only then assigns the
 * finished filter to _filter.
 */
package kmi.smarts.module;

import kmi.seismic.MultiStageIIRImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;

/** Two-stage low-pass WWSS trigger filter based on MultiStageIIRImpl.
 */
public class LPWWSSFilter extends FilterBase
{
    /**
     * Both stages use three-value arrays, and each b array starts with 1.0.
     */
    private static final double[] _a1Coefficients = 
    {
        +0.9565432255569, -1.913086451114,      0.9565432255569
    };
    private static final double[] _b1Coefficients = 
    {
        +1.0,             +1.911197067426,     -0.9149758348014
    };
    private static final double[] _a2Coefficients = 
    {
        +0.03357175026365, +0.0671435005273,     0.03357175026365
    };
    private static final double[] _b2Coefficients = 
    {
        +1.0,             +1.418983215047,     -0.5532702161019
    };

    protected void onCreate() throws SMARTSException
    {
        // Create Class specific filter
        int settling = getConfig().getInt("SamplesToSettle", 0);
        MultiStageIIRImpl filter = new MultiStageIIRImpl(settling);
        // The stage count is set first, so the stage indexes 0 and 1 used below are in range.
        filter.setStages(2);
        filter.setCoefficients(0, _a1Coefficients, _b1Coefficients);
        filter.setCoefficients(1, _a2Coefficients, _b2Coefficients);
        _filter = filter;
    }

    public String getCategory()
    {
        return "TriggerFilter";
    }
}
