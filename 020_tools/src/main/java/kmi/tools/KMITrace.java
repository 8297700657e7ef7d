/*
 * Keeps a static, ordered list of named trace layers: entry adds a layer under a numbered name,
 * exit removes it, and dump prints each layer's name and position. init must run before any other
 * call, since the list starts out null.
 */
package kmi.tools;

import java.util.Vector;

public class KMITrace {
    private static Vector _layers = null;

    public static void init() {
        _layers = new Vector();
    }

    public static synchronized void dump() {
        for (int i = 0; i < _layers.size(); i++) {
            KMITraceLayer tr = (KMITraceLayer) _layers.get(i);
            System.out.println("  " + tr.name() + "." + tr.at());
        }
    }

    /**
     * The suffix is one more than the count of live layers whose names begin with the given name
     * plus a dot, so with "scan.1" and "scan.2" present, entry("scan") returns "scan.3".
     */
    public static synchronized KMITraceLayer entry(String name) {
        int sameNameCount = 0;
        // Check duplicated name
        for (int i = 0; i < _layers.size(); i++) {
            KMITraceLayer tr = (KMITraceLayer) _layers.get(i);
            if (tr.name().startsWith(name + ".") == true)
                sameNameCount++;
        }
        KMITraceLayer ret = new KMITraceLayer(name + "." + (sameNameCount + 1));
        _layers.add(ret);
        return ret;
    }

    public static synchronized void exit(KMITraceLayer layer) {
        String name = layer.name();
        for (int i = 0; i < _layers.size(); i++) {
            KMITraceLayer tr = (KMITraceLayer) _layers.get(i);
            // Names match regardless of case, and only the first match is removed.
            if (name.equalsIgnoreCase(tr.name()) == true) {
                _layers.remove(i);
                break;
            }
        }
    }
}
