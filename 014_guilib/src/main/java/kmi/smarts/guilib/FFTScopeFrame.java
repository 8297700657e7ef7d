package kmi.smarts.guilib;

import javax.swing.JMenu;

import kmi.tools.FFTDataSet;

/**
 *  Frame around an FFTPanel, opened by ScopePanel.openFFT. Closing only hides it: the scope shows
 *  the same frame again.
 */
public class FFTScopeFrame extends SpectrumScopeFrame {

    static class Panel extends FFTPanel implements SpectrumScopeFrame.Plot {
    }

    public FFTScopeFrame(String channel, String chanId, boolean standAlone, boolean negative, double cpv, double sns)
    {
        super("FFT", new Panel(), channel, chanId, standAlone, negative, cpv, sns);
    }

    void addChecks(JMenu view)
    {
        addCheck(view, "Enhance Peaks", false, new Toggle() { public void set(boolean on) { ((Panel)_panel).enhancePeaks(on); } });
        addCheck(view, "Noise Reduction", false, new Toggle() { public void set(boolean on) { ((Panel)_panel).noiseReduction(on); } });
    }

    public void setFFTDataSet(FFTDataSet data) { ((Panel)_panel).setFFTDataSet(data); }
}
