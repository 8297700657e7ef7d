package kmi.smarts.module;

import java.util.StringTokenizer;

import kmi.smarts.lib.ConsoleBase;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * The unit's command console (TCPPort, default 9900), as the configuration tool uses it. A client
 * first gets a password request with no prompt; the Password line (layout key, default empty = no
 * login) opens the session, any other line is refused and the connection closed. Commands:
 * <pre>
 * ECHO ON|OFF        echo typed lines
 * BASEDIR            the unit's base folder (holds injar/, outjar/, config/)
 * HOSTSERVICES       one line of name:value services (RuntimeParams HostServices)
 * VALIDATE UPDATE    UpdateMonitor validates injar/ftpconfig.jar and restarts the unit
 * VALIDATE RECONFIG  UpdateMonitor validates injar/ftpconfig.jar and reconfigures
 * VMEXIT             graceful shutdown (the unit's launcher restarts it)
 * </pre>
 */
public class SMARTSConsole extends ConsoleBase
{
  private String _password;

  protected void onCreate() throws kmi.smarts.lib.SMARTSException
  {
    _password = getConfig().getValue("Password", "");
    super.onCreate();
    setReadyForShutdown();
  }

  protected void onConnect()
  {
    if (_password.length() == 0)
    {
      _rxWorker.loggedIn(true);
      _rxWorker.prompt();
    }
    else
      _rxWorker.tx(getHardwareConfig().getValue("SMARTSId", "SMARTS") + " console\r\nPassword: ");
  }

  protected void onDisconnect()
  {
  }

  protected void onCommand(String command)
  {
    if (!_rxWorker.loggedIn())
    {
      if (!command.equals(_password))
      {
        UserMsg.warning(getName() + ": Wrong console password");
        _rxWorker.tx("Login refused\r\n");
        _rxWorker.disconnect();
        return;
      }
      _rxWorker.loggedIn(true);
      _rxWorker.prompt();
      return;
    }
    StringTokenizer st = new StringTokenizer(command);
    String cmd = st.hasMoreTokens() ? st.nextToken().toUpperCase() : "";
    String arg = st.hasMoreTokens() ? st.nextToken().toUpperCase() : "";
    if (cmd.equals("ECHO"))
      setEcho(!arg.equals("OFF"));
    else if (cmd.equals("BASEDIR"))
      _rxWorker.tx(System.getProperty("user.dir") + "\r\n");
    else if (cmd.equals("HOSTSERVICES"))
      _rxWorker.tx(RuntimeParams.getParam("HostServices", "").replace('~', ' ') + "\r\n");
    else if (cmd.equals("VALIDATE") && (arg.equals("UPDATE") || arg.equals("RECONFIG")))
    {
      Parameters p = new Parameters();
      p.setValue("Argc", "2");
      p.setValue("Argv0", "UPDATE");
      p.setValue("Argv1", arg.equals("UPDATE") ? "VALIDATION" : "RECONFIG");
      broadcast(p);
      _rxWorker.tx("Validation requested\r\n");
    }
    else if (cmd.equals("VMEXIT"))
    {
      _rxWorker.tx("Exiting\r\n");
      SMARTSModuleFactory.shutdown();
    }
    else if (cmd.length() > 0)
      _rxWorker.errorMsg("Unknown command " + cmd);
    _rxWorker.prompt();
  }
}
