package kmi.smarts.guilib;

import kmi.tools.PSDDataSet;

/**
 *  Frame around a PSDPanel, opened by ScopePanel.openPSD. Closing only hides it: the scope shows
 *  the same frame again.
 */
public class PSDScopeFrame extends SpectrumScopeFrame {

    static class Panel extends PSDPanel implements SpectrumScopeFrame.Plot {
    }

    public PSDScopeFrame(String channel, String chanId, boolean standAlone, boolean negative, double cpv, double sns)
    {
        super("PSD", new Panel(), channel, chanId, standAlone, negative, cpv, sns);
    }

    public void setPSDDataSet(PSDDataSet data) { ((Panel)_panel).setPSDDataSet(data); }
}
