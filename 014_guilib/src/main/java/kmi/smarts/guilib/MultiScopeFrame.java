/*
 * Stacks one ScopePanel per channel id in a single frame and forwards each per-channel call to the
 * panel for that id. Calls for an id without a panel are ignored, so callers must call createPanel
 * first. The map of panels is shared with the menu bar and read from other threads. close() marks
 * the frame closed, quits every panel and disposes the frame.
 */
package kmi.smarts.guilib;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

import kmi.guiutil.GUI;

/**
 *  Frame with one ScopePanel per channel, stacked (MultiScopeApp, MultiScopeProxy).
 *  Closing the window quits every panel.
 */
public class MultiScopeFrame extends JFrame {

    /**
     * The LinkedHashMap keeps insertion order, which is the order panels were added to the grid;
     * the synchronized wrapper allows access from several threads.
     */
    private final Map _panels = Collections.synchronizedMap(new LinkedHashMap()); // chanId -> ScopePanel
    /**
     * Volatile so that threads polling isClosed see the value set by close() on the event thread.
     */
    private volatile boolean _closed = false;

    public MultiScopeFrame(String from)
    {
        super(from);
        getContentPane().setLayout(new GridLayout(0, 1));
        // The menu bar gets the live values view, so panels added later are included.
        setJMenuBar(VScopeFrame.menuBar(_panels.values(), null, false));
        setSize(Math.min(GUI.SCREEN_SIZE.width - 100, 1032), 256);
        // Closing is routed through close() so the panels are quit before the frame is disposed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
    }

    public void createPanel(String longChName, String chanId, boolean standAlone, boolean realTimeFFT, boolean negative, int minBitLevel, double cpv, double sns, String diagnostics)
    {
        // A second call for the same id reuses the panel and only reapplies the settings below.
        ScopePanel p = (ScopePanel) _panels.get(chanId);
        if (p == null) {
            p = new ScopePanel();
            _panels.put(chanId, p);
            getContentPane().add(p);
            // Each panel gets 256 pixels of height, capped 40 pixels short of the screen height;
            // with 3 panels the frame is 768 high.
            setSize(getWidth(), Math.min(GUI.SCREEN_SIZE.height - 40, 256 * _panels.size()));
            validate();
        }
        p.setRealTimeFFT(realTimeFFT);
        p.setNegative(negative);
        p.setMinBitLevel(minBitLevel);
        p.setCPV(cpv);
        p.setSNS(sns);
        p.setDiagnostics(diagnostics);
        p.setChanId(chanId);
        p.setChTitle(longChName);
    }

    private ScopePanel panel(String chanId)
    {
        return (ScopePanel) _panels.get(chanId);
    }

    public void setMeanRemoval(String chanId, int meanRemoval)
    {
        // -1 keeps the panel's default
        if (panel(chanId) != null && meanRemoval >= 0)
            panel(chanId).setMeanRemoval(meanRemoval != 0);
    }

    public void addSamples(String chanId, int[] samples)
    {
        if (panel(chanId) != null)
            panel(chanId).addSamples(samples);
    }

    public void setSPS(String chanId, int sps)
    {
        if (panel(chanId) != null)
            panel(chanId).setSPS(sps);
    }

    public void render(String chanId)
    {
        if (panel(chanId) != null)
            panel(chanId).render();
    }

    public boolean isClosed() { return _closed; }

    /**
     * Also true for an id that never got a panel, so a caller can stop sending to it.
     */
    public boolean isClosed(String chanId) { return _closed || panel(chanId) == null; }

    public void close()
    {
        _closed = true;
        // Iterating a synchronized map's view requires holding the map's lock, so that createPanel
        // cannot add a panel during the loop.
        synchronized (_panels) {
            for (Iterator it = _panels.values().iterator(); it.hasNext();)
                ((ScopePanel) it.next()).quit();
        }
        dispose();
    }
}
