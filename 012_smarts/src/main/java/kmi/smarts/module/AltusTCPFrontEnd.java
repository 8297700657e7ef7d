/*
 * Opens the Altus front end's TCP link to the local host on port 9001, first closing any earlier
 * adapter and pausing one second.
 */
package kmi.smarts.module;

import kmi.smarts.lib.AltusFrontEndBase;
import kmi.smarts.lib.TCPModuleAdapter;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

public class AltusTCPFrontEnd extends AltusFrontEndBase
{
    TCPModuleAdapter _tcpAdapter = null;

    protected DataConnection[] getDataConnection() throws Exception
    {
        if (_tcpAdapter != null)
        {
            _tcpAdapter.disconnect();
            _tcpAdapter = null;
            Misc.sleep(1000);
        }
        _tcpAdapter = new TCPModuleAdapter(getConfig(), "127.0.0.1", 9001);
        // Every connection the adapter returns is handed back.
        return(_tcpAdapter.connect());
    }
}
