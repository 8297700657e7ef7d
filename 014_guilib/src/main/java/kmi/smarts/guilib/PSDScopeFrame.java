package kmi.smarts.guilib;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import kmi.tools.PSDDataSet;

/**
 *  Frame around a PSDPanel, opened by ScopePanel.openPSD. Closing only hides it: the scope shows
 *  the same frame again.
 */
public class PSDScopeFrame extends JFrame {

    private final PSDPanel _panel = new PSDPanel();

    public PSDScopeFrame(String channel, String chanId, boolean standAlone, boolean negative, double cpv, double sns)
    {
        super("PSD " + (channel != null ? channel : chanId));
        _panel.setNegative(negative);
        _panel.setCPV(cpv);
        _panel.setSNS(sns);
        JMenu view = new JMenu("View");
        FFTScopeFrame.addCheck(view, "Log X", true, new FFTScopeFrame.Toggle() { public void set(boolean on) { _panel.logX(on); } });
        FFTScopeFrame.addCheck(view, "Log Y", true, new FFTScopeFrame.Toggle() { public void set(boolean on) { _panel.logY(on); } });
        FFTScopeFrame.addCheck(view, "Grid", false, new FFTScopeFrame.Toggle() { public void set(boolean on) { _panel.grid(on); } });
        FFTScopeFrame.addCheck(view, "Auto Scale", true, new FFTScopeFrame.Toggle() { public void set(boolean on) { _panel.setAutoScale(on); } });
        FFTScopeFrame.addCheck(view, "Averaging", false, new FFTScopeFrame.Toggle() { public void set(boolean on) { _panel.averaging(on); } });
        FFTScopeFrame.addCheck(view, "Pause", false, new FFTScopeFrame.Toggle() { public void set(boolean on) { if (on) _panel.pause(); else _panel.resume(); } });
        JMenuBar bar = new JMenuBar();
        bar.add(view);
        setJMenuBar(bar);
        getContentPane().add(_panel, BorderLayout.CENTER);
        setSize(700, 450);
        setDefaultCloseOperation(standAlone ? EXIT_ON_CLOSE : HIDE_ON_CLOSE);
    }

    public void setPSDDataSet(PSDDataSet data) { _panel.setPSDDataSet(data); }

    public void render() { _panel.render(); }

    public void reset() { _panel.clear(); }

    public void close()
    {
        _panel.quit();
        dispose();
    }
}
