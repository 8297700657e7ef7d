/*
 * The subclass hands in its own panel, which must be a JPanel that also implements Plot, because
 * the constructor casts it to JPanel to place it in the frame. Each View check box calls one Plot
 * method through a Toggle. render, reset and close forward to that same panel.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 *  Frame around a spectrum panel (FFTScopeFrame, PSDScopeFrame), opened by ScopePanel. Closing only
 *  hides it: the scope shows the same frame again.
 */
abstract class SpectrumScopeFrame extends JFrame {

    /** What FFTPanel and PSDPanel both offer. */
    interface Plot {
        void setNegative(boolean b);
        void setCPV(double cpv);
        void setSNS(double sns);
        void logX(boolean b);
        void logY(boolean b);
        void grid(boolean b);
        void setAutoScale(boolean b);
        void averaging(boolean b);
        void pause();
        void resume();
        void render();
        void clear();
        void quit();
    }

    /** Switch of one check box menu item. */
    interface Toggle {
        void set(boolean on);
    }

    final Plot _panel;

    /**
     * The title is the kind followed by the channel, or by chanId when channel is null.
     */
    SpectrumScopeFrame(String kind, Plot panel, String channel, String chanId, boolean standAlone, boolean negative, double cpv, double sns)
    {
        super(kind + " " + (channel != null ? channel : chanId));
        _panel = panel;
        _panel.setNegative(negative);
        _panel.setCPV(cpv);
        _panel.setSNS(sns);
        JMenu view = new JMenu("View");
        // The initial check states only set the check marks: a Toggle fires on clicks alone, so
        // the panel keeps whatever starting state it gives itself.
        addCheck(view, "Log X", true, new Toggle() { public void set(boolean on) { _panel.logX(on); } });
        addCheck(view, "Log Y", true, new Toggle() { public void set(boolean on) { _panel.logY(on); } });
        addCheck(view, "Grid", false, new Toggle() { public void set(boolean on) { _panel.grid(on); } });
        addCheck(view, "Auto Scale", true, new Toggle() { public void set(boolean on) { _panel.setAutoScale(on); } });
        addCheck(view, "Averaging", false, new Toggle() { public void set(boolean on) { _panel.averaging(on); } });
        // This call comes from the constructor, so a subclass override runs before the subclass's
        // own fields are initialised. The items it adds land between Averaging and Pause.
        addChecks(view);
        addCheck(view, "Pause", false, new Toggle() { public void set(boolean on) { if (on) _panel.pause(); else _panel.resume(); } });
        JMenuBar bar = new JMenuBar();
        bar.add(view);
        setJMenuBar(bar);
        getContentPane().add((JPanel)_panel, BorderLayout.CENTER);
        setSize(700, 450);
        // Closing a stand-alone frame ends the JVM; any other frame is only hidden, so the same
        // frame can be shown again.
        setDefaultCloseOperation(standAlone ? EXIT_ON_CLOSE : HIDE_ON_CLOSE);
    }

    /** Check boxes of this kind of panel only, before Pause. */
    void addChecks(JMenu view)
    {
    }

    static void addCheck(JMenu menu, String text, boolean on, final Toggle toggle)
    {
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, on);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Swing has already flipped the item when this listener runs, so the toggle
                // receives the new state.
                toggle.set(item.isSelected());
            }
        });
        menu.add(item);
    }

    public void render() { _panel.render(); }

    public void reset() { _panel.clear(); }

    public void close()
    {
        // The panel is stopped before the frame is disposed.
        _panel.quit();
        dispose();
    }
}
