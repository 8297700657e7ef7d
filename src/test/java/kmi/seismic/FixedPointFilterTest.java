/*
 * Runs integer IIR filters and the double-precision IIRFilterImpl on the same 24-bit input and
 * compares them sample by sample. Also checks the hysteresis of ThresholdTriggerImpl.
 */
package kmi.seismic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FixedPointFilterTest
{
  /** The fixed-point cascade (kmi.tools.FixedPoint) follows the double one on 24-bit input. */
  @Test
  void fixedPointCascadeMatchesDoubleCascade()
  {
    // {A1, A2, B0, B1, B2} per section: a low-pass with a resonance.
    double[] c = {1.2, -0.5, 0.075, 0.15, 0.075, 1.2, -0.5, 0.075, 0.15, 0.075, 0.9, -0.3, 0.1, 0.2, 0.1};
    // The 15 coefficients make three sections of five.
    IIRFilterImpl ref = new IIRFilterImpl(0);
    IIRFpFilterImpl fp = new IIRFpFilterImpl(0);
    ref.setCoefficients(c, 1);
    fp.setCoefficients(c, 1);
    int maxOut = 0;
    for (int i = 0; i < 2000; i++)
    {
      // A 4,000,000-count sine plus a 3,000,000 step on every 50th sample peaks near 7,000,000,
      // inside the 24-bit range of ±8,388,607.
      int x = (int)(4000000 * Math.sin(i * 0.05) + (i % 50 == 0 ? 3000000 : 0));
      ref.filter(x);
      fp.filter(x);
      maxOut = Math.max(maxOut, Math.abs(ref.filtered()));
      // The fixed-point output may differ from the double output by at most 64 counts.
      assertEquals(ref.filtered(), fp.filtered(), 64, "sample " + i);
    }
    // Makes sure the compared outputs were large, not close to zero.
    assertTrue(maxOut > 1000000);
  }

  /** The simple IIR filter (DIYSimpleIIRFilter's) follows the double one on 24-bit input too. */
  @Test
  void simpleIIRFilterTakes24BitInput()
  {
    SimpleIIRFilterImpl simple = new SimpleIIRFilterImpl(0);
    simple.setCoefficients(new double[] {1, -1.5, 0.6, 0.2, 0, -0.2}, 1);
    IIRFilterImpl ref = new IIRFilterImpl(0);
    // Sections two and three are {0, 0, 1, 0, 0}, which pass the input through, so the reference
    // is one section with A1 = 1.5, A2 = -0.6, B = 0.2, 0, -0.2; the simple filter's 1, -1.5, 0.6
    // has the feedback signs flipped.
    ref.setCoefficients(new double[] {1.5, -0.6, 0.2, 0, -0.2, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0}, 1);
    int maxOut = 0;
    for (int i = 0; i < 2000; i++)
    {
      int x = (int)(4000000 * Math.sin(i * 0.2));
      simple.filter(x);
      ref.filter(x);
      maxOut = Math.max(maxOut, Math.abs(ref.filtered()));
      assertEquals(ref.filtered(), simple.filtered(), 10000, "sample " + i);
    }
    assertTrue(maxOut > 1000000);
  }

  @Test
  void thresholdTriggerHasHysteresis()
  {
    ThresholdTriggerImpl t = new ThresholdTriggerImpl(1000, 400);
    // Turns on at magnitude 1000 (here -1000), stays on down to 500, turns off at 399, and then
    // stays off at 500, which is below the upper threshold.
    assertFalse(t.isExceeded(999));
    assertTrue(t.isExceeded(-1000));
    assertTrue(t.isExceeded(500));
    assertFalse(t.isExceeded(399));
    assertFalse(t.isExceeded(500));
  }
}
