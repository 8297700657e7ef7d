/*
 * Opens the Altus emulator's TCP link on port 9800: any earlier adapter is disconnected first,
 * with a one-second pause before a new one is made.
 */
package kmi.smarts.module;

import kmi.smarts.lib.AltusEmulatorBase;
import kmi.smarts.lib.TCPModuleAdapter;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

public class AltusTCPEmulator extends AltusEmulatorBase
{
    TCPModuleAdapter _tcpAdapter = null;

    protected DataConnection getDataConnection() throws Exception
    {
        if (_tcpAdapter != null)
        {
            _tcpAdapter.disconnect();
            _tcpAdapter = null;
            Misc.sleep(1000);
        }
        _tcpAdapter = new TCPModuleAdapter(getConfig(), 9800);
        _tcpAdapter.useServerDisconnect(); // this is client blocking connection
        // Only the first connection from the adapter's result is returned.
        return(_tcpAdapter.connect()[0]);
    }
}
