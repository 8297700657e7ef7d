package kmi.smarts.module;

import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.TCPModuleAdapter;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

/**
*   Acquires data over a TCP connection. Data is fed to the subsequent
*   layer where single events are extracted from the stream.
**/

public class DFSTCPFrontEnd extends DFSFrontEnd
{
    TCPModuleAdapter _tcpAdapter = null;

    protected DataConnection[] getDataConnection() throws Exception
    {
        if (_tcpAdapter != null)
        {
            _tcpAdapter.disconnect();
            _tcpAdapter = null;
            Misc.sleep(1000L);
        }
        // Connects over TCP to local port 10001 in place of the serial port. Any previous adapter
        // is closed first, with a 1 s pause.
        _tcpAdapter = new TCPModuleAdapter(getConfig(), "127.0.0.1", 10001);
        return (_tcpAdapter.connect());
    }

/**
*   Called when the module is created.
*/

    protected void onCreate() throws SMARTSException
    {
        // Sets the channel limit before the parent's onCreate runs.
        this.setMaxChannels (getHardwareConfig().getInt("NChannels", 8));
        super.onCreate();
    }
}
