/*
 * The constructor only records where files go, and init() must run before the container shows
 * anything, since it builds the file, login and target rows. The Upload button calls upload() on
 * the event thread that delivered the click, so the whole transfer runs there, and its outcome
 * appears in the status label at the bottom.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import kmi.tools.FTPCom;
import kmi.tools.SCPCom;

/**
 * Content of SMARTSUploadApplet: choose a file and upload it under its own name into BaseDir of
 * the unit at HTTPHost, by FTP when the FTP parameter is "true", else by SCP (port 22). The user
 * name and password are typed in. The unit type flags Rock, TSA and Firefly change nothing here.
 */
public class SMARTSUploadContainer extends Container
{
  private String _host;
  private String _baseDir;
  private boolean _useFTP;

  JTextField _file = new JTextField(30);
  JTextField _user = new JTextField("anonymous", 12);
  JPasswordField _pass = new JPasswordField(12);
  JButton _upload = new JButton("Upload");
  JLabel _status = new JLabel(" ");

  public SMARTSUploadContainer(String httpHost, String baseDir, String rock, String tsa, String firefly, String ftp)
  {
    _host = httpHost;
    // A null base directory becomes the empty string, so neither the target label nor the transfer
    // calls see null.
    _baseDir = baseDir == null ? "" : baseDir;
    // Any other value, including null or "false", selects SCP; the comparison ignores case, so
    // "TRUE" also selects FTP.
    _useFTP = "true".equalsIgnoreCase(ftp);
  }

  public void init() throws Exception
  {
    setLayout(new BorderLayout());
    JPanel fields = new JPanel(new GridLayout(3, 1));
    JPanel row = new JPanel();
    row.add(new JLabel("File:"));
    row.add(_file);
    JButton browse = new JButton("Browse...");
    browse.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The chooser starts in the user's home folder; a cancelled dialog leaves the typed path
        // as it was.
        JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
        if (chooser.showOpenDialog(SMARTSUploadContainer.this) == JFileChooser.APPROVE_OPTION)
          _file.setText(chooser.getSelectedFile().getPath());
      }
    });
    row.add(browse);
    fields.add(row);
    row = new JPanel();
    row.add(new JLabel("User:"));
    row.add(_user);
    row.add(new JLabel("Password:"));
    row.add(_pass);
    fields.add(row);
    row = new JPanel();
    row.add(new JLabel((_useFTP ? "FTP to " : "SCP to ") + _host + ":" + _baseDir));
    _upload.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        upload();
      }
    });
    row.add(_upload);
    fields.add(row);
    add(fields, BorderLayout.CENTER);
    add(_status, BorderLayout.SOUTH);
  }

  void upload()
  {
    File f = new File(_file.getText());
    // Checked before any connection is made, so a path that names a folder or nothing only sets
    // the status message.
    if (!f.isFile())
    {
      _status.setText("No such file: " + f.getPath());
      return;
    }
    String pass = new String(_pass.getPassword());
    boolean ok;
    if (_useFTP)
    {
      FTPCom ftp = new FTPCom(_host);
      // The file keeps its local name on the unit. quit() is called whether or not the put
      // succeeded.
      ok = ftp.putBinaryFile(f.getPath(), f.getName(), _baseDir, _user.getText(), pass, 10, false);
      ftp.quit();
    }
    else
      ok = SCPCom.put(30000, _host, 22, _user.getText(), pass, f.getPath(), _baseDir, f.getName(), "0644") == 0;
    _status.setText(ok ? "Uploaded " + f.getName() : "Unable to upload " + f.getName());
  }
}
