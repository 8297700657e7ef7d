/*
 * Opens the Altus emulator's serial link: each call closes any earlier adapter, waits one second,
 * then opens a fresh adapter on /dev/ttyS0 using the module's configuration.
 */
package kmi.smarts.module;

import kmi.smarts.lib.AltusEmulatorBase;
import kmi.smarts.lib.RS232ModuleAdapter;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

public class AltusRS232Emulator extends AltusEmulatorBase
{
    RS232ModuleAdapter _rs232Adapter = null;

    protected DataConnection getDataConnection() throws Exception
    {
        if (_rs232Adapter != null)
        {
            _rs232Adapter.disconnect();
            _rs232Adapter = null;
            Misc.sleep(1000);
        }
        _rs232Adapter = new RS232ModuleAdapter(getConfig(), "/dev/ttyS0");
        // Only the first connection the adapter returns is used.
        return(_rs232Adapter.connect()[0]);
    }

    protected void onInit()
    {
        super.onInit();
        // Set after super.onInit() so these values are in place once the base class has run its
        // own setup.
        _rockSecondary = getConfig().getBoolean("RockSecondary", false);
        _isSerial = true;
    }
}
