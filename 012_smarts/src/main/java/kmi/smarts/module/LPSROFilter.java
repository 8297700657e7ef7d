/*
 * Sets up a two-stage trigger filter on MultiStageIIRImpl. onCreate reads SamplesToSettle (default
 * 0), sets the stage count to 2, loads the three-value pair into stage 0 and the seven-value pair
 * into stage 1, and only then assigns it to the base class's _filter.
 */
package kmi.smarts.module;

import kmi.seismic.MultiStageIIRImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;

/** Two-stage low-pass SRO trigger filter based on MultiStageIIRImpl.
 */
public class LPSROFilter extends FilterBase
{
    /**
     * Stage 0 uses three values in each array.
     */
    private static final double[] _a1Coefficients = 
    {
        +0.9149717,  -1.829943,   0.9149717
    };
    private static final double[] _b1Coefficients = 
    {
        +1.0,        +1.822696,  -0.837182
    };

    /**
     * Stage 1 uses seven values in each array. Each b array starts with 1.0.
     */
    private static final double[] _a2Coefficients = 
    {
        +2.497222E-6, +1.498333E-5, +3.745834E-5,
        +4.994445E-5, +3.745834E-5, +1.498333E-5,
        +2.497222E-6
    };
    private static final double[] _b2Coefficients = 
    {
        +1.0,        +5.029436,  -10.60704,
        +11.99931,   -7.675468,  +2.631054,
        -0.3774528
    };


    protected void onCreate() throws SMARTSException
    {
        // Create Class specific filter
        int settling = getConfig().getInt("SamplesToSettle", 0);
        MultiStageIIRImpl filter = new MultiStageIIRImpl(settling);
        // The stage count is set before any setCoefficients call, and stage indexes 0 and 1 must
        // stay below it.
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
