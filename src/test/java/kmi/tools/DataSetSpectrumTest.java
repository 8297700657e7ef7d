/*
 * Checks FFTDataSet and PSDDataSet on a pure sine with a DC offset: the peak must land at the
 * right frequency and amplitude, and the PSD sum must match the variance. A second test covers
 * BitField range handling and shifting, and CircularBuffer wrapping, filling and peeking.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataSetSpectrumTest
{
  /**
   * Searches from bin 1 so that bin 0 (DC) is never picked as the peak.
   */
  private static int peak(double[] v)
  {
    int at = 1;
    for (int i = 1; i < v.length; i++)
      if (v[i] > v[at])
        at = i;
    return at;
  }

  /** A 12.5 Hz sine of amplitude 3 at 100 sps: FFT amplitude and PSD peak land on 12.5 Hz. */
  @Test
  void sinePeaksAtItsFrequency()
  {
    double[] v = new double[1024];
    for (int i = 0; i < v.length; i++)
      v[i] = 7 + 3 * Math.sin(2 * Math.PI * 12.5 * i / 100);
    FFTDataSet fft = new FFTDataSet(v, 100);
    fft.removeMean();
    // 1024 samples give 1024 / 2 + 1 = 513 bins, from 0 Hz up to the 50 Hz Nyquist frequency.
    assertEquals(513, fft.fftPoints());
    int at = peak(fft.fftValues());
    // The bin spacing is 100 / 1024 = 0.09765625 Hz, and 12.5 Hz falls exactly on bin 128.
    assertEquals(12.5, fft.fftFreqAt(at), 1e-9);
    assertEquals(3, fft.fftValueAt(at), 0.01);
    assertEquals(50.0, fft.fftFreqAt(10000), 1e-9);   // clamped, as JMACalcs walks past the end

    PSDDataSet psd = new PSDDataSet(v, 100);
    psd.psdParams(6, 100, 0.625);
    psd.removeMean();
    assertEquals(12.5, psd.psdFreqAt(peak(psd.psdValues())), 0.4);
    // Parseval: the PSD integrates to the variance (amplitude^2 / 2).
    double sum = 0;
    for (int i = 0; i < psd.psdPoints(); i++)
      sum += psd.psdValueAt(i) * psd.psdFreqAt(1);
    assertEquals(4.5, sum, 0.3);
  }

  @Test
  void bitFieldAndCircularBufferEdges() throws Exception
  {
    BitField bf = new BitField(new int[4]);
    // Four ints hold bits 0 to 127.
    bf.setBit(0xFF);                  // beyond 128 bits: ignored, no throw
    assertFalse(bf.isSet(0xFF));
    bf.setBit(74);
    bf.setBit(31);
    // Shifting by 64 moves bit 74 to bit 10 and drops bit 31, so word 0 holds only 1 << 10.
    bf.rightShift(64);
    assertTrue(bf.isSet(10));
    assertFalse(bf.isSet(74));
    assertEquals(1 << 10, bf.getIntArray()[0]);

    CircularBuffer cb = new CircularBuffer(8);
    CircularBufferInputStream in = new CircularBufferInputStream(cb);
    // Reading an empty buffer returns -1 straight away instead of waiting.
    assertEquals(-1, in.read());
    assertEquals(6, cb.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6));
    assertEquals(4, in.read(new byte[4], 0, 4));
    // Bytes 5 and 6 remain from the first write. These 6 bytes then fill all 8 slots, wrapping
    // past the end of the array.
    assertEquals(6, cb.write(new byte[] {7, 8, 9, 10, 11, 12}, 0, 6));   // wraps
    assertEquals(0, cb.write(new byte[] {13}, 0, 1));                      // full
    byte[] b = new byte[8];
    // peek copies all 8 bytes without taking them, so the following read still gets them.
    assertEquals(8, cb.peek(b, 0, 8));
    assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11, 12}, b);
    assertEquals(8, in.read(b, 0, 8));
    assertEquals(-1, in.read(b, 0, 8));
  }
}
