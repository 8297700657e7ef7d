package kmi.guiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KGraphicPanelTest
{
  /**
   * On log axes the limits widen to whole decades (plus the decade margin), on Y in the units
   * shown (counts times the axis factor). With axes off the plot fills the panel less 4 px.
   */
  @Test
  void logAxesRoundOutToDecades()
  {
    KGraphicPanel p = new KGraphicPanel();
    double unsized = p.getLinearXScaling();
    assertTrue(unsized > 0 && !Double.isInfinite(unsized));

    p.setSize(408, 308);
    p.setAxes(false);
    p.setLogLin(true, true);
    p.setLinearDataLimits(3, 700, 70, 2);
    p.getLinearXScaling();
    assertEquals(4, p.xPixel(1), 1e-9);
    assertEquals(204, p.xPixel(10), 1e-9);
    assertEquals(404, p.xPixel(100), 1e-9);
    assertEquals(304, p.yPixel(1), 1e-9);
    assertEquals(4, p.yPixel(1000), 1e-9);

    p.setDecadeMargin(1);
    p.setYAxisFormat(0.01, 2);
    p.getLinearXScaling();
    assertEquals(4, p.xPixel(0.1), 1e-9);
    assertEquals(404, p.xPixel(1000), 1e-9);
    assertEquals(304, p.yPixel(0.1), 1e-9);
    assertEquals(4, p.yPixel(10000), 1e-9);

    // an FFT from 0 Hz (as FFTPanel sets it): the log axis starts at the lowest frequency above 0
    p.setAlternate(true);
    p.setFrequencyDataSet(0, new kmi.tools.DataSet(new double[] {0, 0.5, 5, 50}));
    p.setAlternateDataSet(0, new kmi.tools.DataSet(new double[] {1, 2, 3, 4}));
    p.setDecadeMargin(0);
    p.setLinearDataLimits(0, 700, 50, 2);
    p.getLinearXScaling();
    assertEquals(4, p.xPixel(0.1), 1e-9);
    assertEquals(404, p.xPixel(100), 1e-9);
  }

  /** Without X limits (left == right) the X axis spans the data, also when it does not start at 0. */
  @Test
  void xRangeFromDataWithoutLimits()
  {
    KGraphicPanel p = new KGraphicPanel();
    p.setSize(408, 308);
    p.setAxes(false);
    p.setAlternate(true);
    p.setFrequencyDataSet(0, new kmi.tools.DataSet(new double[] {2, 4, 6, 8}));
    p.setAlternateDataSet(0, new kmi.tools.DataSet(new double[] {1, 2, 3, 4}));
    p.getLinearXScaling();
    assertEquals(4, p.xPixel(2), 1e-9);
    assertEquals(404, p.xPixel(8), 1e-9);
  }
}
