/*
 * Wraps a single ScopePanel, configured entirely from constructor arguments, in a frame whose
 * Scope menu comes from the static menuBar. That method takes a collection so that one menu can
 * drive several panels, and each item copies the collection at click time before acting on every
 * panel in it. The public setters forward to the panel. close() marks the frame closed, stops the
 * panel and disposes the frame, and the window-closing handler goes through close() before a
 * stand-alone program exits.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import kmi.guiutil.GUI;
import kmi.tools.Misc;

/**
 *  Frame around one ScopePanel (VScopeApp, VScopeProxy, VScopeModule).
 *  A stand-alone frame ends the program when closed; any other quits its panel and goes away.
 */
public class VScopeFrame extends JFrame {

    /**
     * Gives the order of the Units menu. Item i sets display unit i + 1, so "Counts" is 1, "gal"
     * is 5 and "Other" is 6.
     */
    private static final String[] UNITS = {"Counts", "Volts", "G", "cm/s/s", "gal", "Other"};
    /**
     * The choices, in seconds, offered in the Width menu.
     */
    private static final int[] WIDTHS = {10, 30, 60, 120, 300};

    private final ScopePanel _scope = new ScopePanel();
    private final boolean _standAlone;
    /**
     * Volatile, so isClosed() called from another thread sees the flag that close() sets.
     */
    private volatile boolean _closed = false;

    public VScopeFrame(String title, String channel, boolean standAlone, boolean realTimeFFT, boolean negative, int minBitLevel, double cpv, double sns, String diagnostics)
    {
        super(title);
        _standAlone = standAlone;
        _scope.setRealTimeFFT(realTimeFFT);
        _scope.setNegative(negative);
        _scope.setMinBitLevel(minBitLevel);
        _scope.setCPV(cpv);
        _scope.setSNS(sns);
        _scope.setDiagnostics(diagnostics);
        _scope.setChanId(channel);
        // A one-element list, so the menu actions reach only this frame's panel.
        List panels = new ArrayList();
        panels.add(_scope);
        setJMenuBar(menuBar(panels, channel, realTimeFFT));
        getContentPane().add(_scope, BorderLayout.CENTER);
        // The width is the screen width less 100, capped at 1032. On a 1920-pixel screen the frame
        // is 1032 by 256; on a 1024-pixel screen it is 924 by 256.
        setSize(Math.min(GUI.SCREEN_SIZE.width - 100, 1032), 256);
        // Closing is handled only by the listener below, so the window's close button runs close()
        // before a stand-alone program calls System.exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                close();
                if (_standAlone)
                    System.exit(0);
            }
        });
    }

    /**
     * Scope menu acting on every panel in the collection at the time of the click
     * (pause, resume, auto scale, width, units, FFT and PSD windows when real-time FFT is on).
     */
    static JMenuBar menuBar(final Collection panels, final String channel, boolean realTimeFFT)
    {
        JMenu menu = new JMenu("Scope");
        addItem(menu, "Pause", new ScopeAction() { void apply(ScopePanel p) { p.pause(); } }.on(panels));
        addItem(menu, "Resume", new ScopeAction() { void apply(ScopePanel p) { p.resume(); } }.on(panels));
        // A single check box serves every panel; the state it has after the click is sent to each
        // one.
        final JCheckBoxMenuItem auto = new JCheckBoxMenuItem("Auto Scale", true);
        auto.addActionListener(new ScopeAction() { void apply(ScopePanel p) { p.setAutoScale(auto.isSelected()); } }.on(panels));
        menu.add(auto);
        JMenu width = new JMenu("Width");
        for (int i = 0; i < WIDTHS.length; i++) {
            // Copied into a final local, so each anonymous action captures its own width rather
            // than the loop index.
            final int secs = WIDTHS[i];
            addItem(width, secs + " s", new ScopeAction() { void apply(ScopePanel p) { p.setWidth(secs); } }.on(panels));
        }
        menu.add(width);
        JMenu units = new JMenu("Units");
        for (int i = 0; i < UNITS.length; i++) {
            final int unit = i + 1;
            addItem(units, UNITS[i], new ScopeAction() { void apply(ScopePanel p) { p.setYDisplayUnits(unit); } }.on(panels));
        }
        menu.add(units);
        JMenuItem other = new JMenuItem("Other Units...");
        other.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Cancelling either dialog yields null and ends the action without touching any
                // panel.
                String abbr = GUI.getString("Abbreviation of the other units", "Other Units");
                String factor = GUI.getString("Counts per other unit", "Other Units");
                if (abbr == null || factor == null)
                    return;
                // The copy is iterated, so changes to the shared collection during the loop do not
                // disturb the iteration.
                for (Iterator it = new ArrayList(panels).iterator(); it.hasNext();) {
                    ScopePanel p = (ScopePanel) it.next();
                    // The scale factor is only tried once the abbreviation is accepted, and every
                    // panel that rejects either value shows its own error.
                    if (!p.setOtherAbbreviation(abbr) || !p.setOtherScaleFactor(Misc.atod(factor)))
                        GUI.error("Invalid abbreviation or factor");
                }
            }
        });
        menu.add(other);
        // The FFT and PSD items exist only for a real-time FFT frame, and every openFFT or openPSD
        // call gets the channel passed to menuBar.
        if (realTimeFFT) {
            menu.addSeparator();
            addItem(menu, "FFT", new ScopeAction() { void apply(ScopePanel p) { p.openFFT(channel); } }.on(panels));
            addItem(menu, "PSD", new ScopeAction() { void apply(ScopePanel p) { p.openPSD(channel); } }.on(panels));
        }
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        return bar;
    }

    static void addItem(JMenu menu, String text, ActionListener action)
    {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        menu.add(item);
    }

    /** One menu action applied to each panel. */
    private abstract static class ScopeAction implements ActionListener {
        private Collection _panels;

        abstract void apply(ScopePanel p);

        /**
         * Returns this, so an action can be created and attached in one expression. The collection
         * is kept by reference, and each click copies it, so panels added later are included.
         */
        ScopeAction on(Collection panels)
        {
            _panels = panels;
            return this;
        }

        public void actionPerformed(ActionEvent e)
        {
            for (Iterator it = new ArrayList(_panels).iterator(); it.hasNext();)
                apply((ScopePanel) it.next());
        }
    }

    public void setScaleFactor(String scaleFactor)
    {
        // The text is parsed by Misc.atod before it reaches the panel.
        _scope.setOtherScaleFactor(Misc.atod(scaleFactor));
    }

    /**
     * 0 turns mean removal off and any positive value turns it on; any negative value leaves it as
     * it is.
     */
    public void setMeanRemoval(int meanRemoval)
    {
        // -1 keeps the panel's default
        if (meanRemoval >= 0)
            _scope.setMeanRemoval(meanRemoval != 0);
    }

    public void reset() { _scope.clear(); }

    public void addSamples(int[] samples) { _scope.addSamples(samples); }

    public void setSPS(int sps) { _scope.setSPS(sps); }

    public void render() { _scope.render(); }

    public boolean isClosed() { return _closed; }

    public void close()
    {
        // The flag is set before the panel is stopped and the frame disposed.
        _closed = true;
        _scope.quit();
        dispose();
    }
}
