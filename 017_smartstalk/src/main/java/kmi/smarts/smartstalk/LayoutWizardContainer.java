package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * The layout wizard of a unit's web page: builds a layout from the canned layouts, packs it as
 * config.jar and delivers it to the unit's BaseDir/injar/ftpconfig.jar (by FTP when FTP is
 * "true", else through the BaseDir folder), then logs in to the unit's command port (HTTPPort)
 * and asks it to validate the new configuration. HTTPHost1 is the unit's inside address,
 * HTTPHost2 the outside one (used when the first is absent); with HTTPAdv "true" the layout is
 * shown before it is sent.
 */
public class LayoutWizardContainer extends Container
{
  private final String _host;
  private final int _port;
  private final boolean _adv;
  private final String _baseDir;
  private final boolean _ftp;
  private final SMARTSConfig _cfg = new SMARTSConfig(false);
  private final JTextArea _text = new JTextArea(12, 50);
  private final JLabel _status = new JLabel("Ready");
  private final JTextField _user = new JTextField(12);
  private final JPasswordField _pass = new JPasswordField(12);
  private final JPasswordField _console = new JPasswordField(12);

  public LayoutWizardContainer(String httpHost1, String httpHost2, String httpPort, String httpAdv,
    String baseDir, String ftp)
  {
    _host = httpHost1 != null ? httpHost1 : (httpHost2 != null ? httpHost2 : "127.0.0.1");
    _port = httpPort == null ? 9900 : Misc.atoi(httpPort);
    _adv = "true".equalsIgnoreCase(httpAdv);
    _baseDir = baseDir == null ? "" : baseDir;
    _ftp = "true".equalsIgnoreCase(ftp);
  }

  public void init() throws Exception
  {
    setLayout(new BorderLayout());
    JPanel logins = new JPanel(new GridLayout(0, 2));
    if (_ftp)
    {
      logins.add(new JLabel("FTP user"));
      logins.add(_user);
      logins.add(new JLabel("FTP password"));
      logins.add(_pass);
    }
    logins.add(new JLabel("Console password"));
    logins.add(_console);
    JButton go = new JButton("Layout wizard");
    go.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _status.setText(run());
      }
    });
    logins.add(go);
    add(logins, BorderLayout.NORTH);
    _text.setEditable(false);
    if (_adv)
      add(new JScrollPane(_text), BorderLayout.CENTER);
    add(_status, BorderLayout.SOUTH);
    _cfg.setConfigPath(System.getProperty("java.io.tmpdir") + File.separator + "layoutwizard");
    new File(_cfg.getConfigPath()).mkdirs();
  }

  /** Wizard, delivery and validation; returns the outcome for the status line. */
  String run()
  {
    String dir = _cfg.getConfigPath();
    _cfg.clearLayout(true);
    if (!_cfg.readModuleDescr("") || _cfg.layoutWizard("Select Layout", ".cannedlayout=", false, "") <= 0)
      return SMARTSCfgSupport.getError();
    _text.setText(_cfg.layoutReview());
    if (!_cfg.writeArchive(dir, dir + "config.jar"))
      return SMARTSCfgSupport.getError();
    if (_ftp)
    {
      FTPCom ftp = new FTPCom(_host);
      boolean ok = ftp.putBinaryFile(dir + "config.jar", "ftpconfig.jar", _baseDir + "/injar", _user.getText(),
        new String(_pass.getPassword()), 10, false);
      ftp.quit();
      if (!ok)
        return "Unable to copy config to unit";
    }
    else
    {
      try
      {
        FileUtil.copy(dir + "config.jar", _baseDir + File.separator + "injar" + File.separator + "ftpconfig.jar");
      }
      catch (IOException e)
      {
        return "Unable to copy config to unit: " + e.getMessage();
      }
    }
    return sendValidate() ? "Layout sent; the unit validates it and restarts" : "Unable to connect to command port...";
  }

  /** Logs in to the command port and sends VALIDATE UPDATE, as the tool does. */
  private boolean sendValidate()
  {
    SimpleSocket s = new SimpleSocket(_host, _port);
    try
    {
      s.connect();
      if (!s.isConnected())
        return false;
      InputStream in = s.getInputStream();
      OutputStream os = s.getOutputStream();
      if (!waitPrompt(in))
      {
        os.write((new String(_console.getPassword()) + "\n").getBytes());
        os.flush();
        if (!waitPrompt(in))
          return false;
      }
      for (int i = 0; i < 2; i++)
      {
        os.write("VALIDATE UPDATE\n".getBytes());
        os.flush();
        Misc.sleep(1000);
      }
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      s.disconnect();
    }
  }

  /** Reads what the unit sends until a second of silence; true if it held the '>' prompt. */
  private static boolean waitPrompt(InputStream in) throws IOException
  {
    boolean prompt = false;
    Misc.sleep(1000);
    while (in.available() > 0)
    {
      while (in.available() > 0)
        prompt |= in.read() == '>';
      Misc.sleep(1000);
    }
    return prompt;
  }
}
