/*
 * Holds a trace layer's name, fixed at construction, and a position that starts at 1.0 and callers
 * may change.
 */
package kmi.tools;

public class KMITraceLayer {
    String _name = null;
    double _pos = 0.0;

    public KMITraceLayer(String name) {
        _name = name;
        _pos = 1.0f;
    }

    public String name() {
        return _name;
    }

    public void at(double pos) {
        _pos = pos;
    }

    public double at() {
        return _pos;
    }
}
