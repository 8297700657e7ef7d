/*
 * Opens the Altus front end's serial link by closing any earlier adapter, pausing one second, then
 * connecting anew on /dev/ttyS0.
 */
package kmi.smarts.module;

import kmi.smarts.lib.AltusFrontEndBase;
import kmi.smarts.lib.RS232ModuleAdapter;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

public class AltusRS232FrontEnd extends AltusFrontEndBase
{
    RS232ModuleAdapter _rs232Adapter = null;

    protected DataConnection[] getDataConnection() throws Exception
    {
        if (_rs232Adapter != null)
        {
            _rs232Adapter.disconnect();
            _rs232Adapter = null;
            Misc.sleep(1000);
        }
        _rs232Adapter = new RS232ModuleAdapter(getConfig(), "/dev/ttyS0");
        // Every connection the adapter returns is handed back, not only the first.
        return(_rs232Adapter.connect());
    }
}
