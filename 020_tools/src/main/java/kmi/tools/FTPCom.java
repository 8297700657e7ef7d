package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Copies one file to or from an FTP server per call: connect, log in, change to the directory,
 * transfer, log out. quit() drops a session a failed call left open. Passive mode.
 */
public class FTPCom
{
  private String _host = null;
  /** Server port: 21; tests point it at their own server. */
  int _port = FTP.DEFAULT_PORT;
  private FTPClient _ftp = null;

  public FTPCom(String host)
  {
    _host = host;
  }

  /**
   * Fetches remoteDir/remoteName into localPath in binary mode.
   * @param timeout seconds allowed for connecting and for each read
   * @return 1 when fetched, 0 when the server has no such file, -1 when the transfer failed
   */
  public int getBinaryFile(String remoteName, String localPath, String remoteDir, String user, String pass, int timeout)
  {
    return get(remoteName, localPath, remoteDir, user, pass, timeout, FTP.BINARY_FILE_TYPE);
  }

  /** As getBinaryFile, in ASCII mode. */
  public int getAsciiFile(String remoteName, String localPath, String remoteDir, String user, String pass, int timeout)
  {
    return get(remoteName, localPath, remoteDir, user, pass, timeout, FTP.ASCII_FILE_TYPE);
  }

  /**
   * Stores localPath as remoteDir/remoteName in binary mode.
   * @param timeout seconds allowed for connecting and for each read
   * @param unused no caller sets it (always false)
   * @return true when stored
   */
  public boolean putBinaryFile(String localPath, String remoteName, String remoteDir, String user, String pass, int timeout, boolean unused)
  {
    return put(localPath, remoteName, remoteDir, user, pass, timeout, FTP.BINARY_FILE_TYPE);
  }

  /** As putBinaryFile, in ASCII mode. */
  public boolean putAsciiFile(String localPath, String remoteName, String remoteDir, String user, String pass, int timeout, boolean unused)
  {
    return put(localPath, remoteName, remoteDir, user, pass, timeout, FTP.ASCII_FILE_TYPE);
  }

  /** Closes the session if one is open. */
  public void quit()
  {
    FTPClient ftp = _ftp;
    _ftp = null;
    if (ftp != null && ftp.isConnected())
    {
      try
      {
        ftp.disconnect();
      }
      catch (IOException ex)
      {
      }
    }
  }

  private int get(String remoteName, String localPath, String remoteDir, String user, String pass, int timeout, int type)
  {
    if (!open(remoteDir, user, pass, timeout, type))
      return -1;
    // Fetched beside the target first, so a failed transfer leaves an earlier copy as it was.
    File local = new File(localPath);
    File part = new File(localPath + ".part");
    try
    {
      boolean ok;
      OutputStream out = new FileOutputStream(part);
      try
      {
        ok = _ftp.retrieveFile(remoteName, out);
      }
      finally
      {
        out.close();
      }
      if (!ok)
      {
        int reply = _ftp.getReplyCode();
        UserMsg.error("FTP get " + remoteName + " from " + _host + ": " + _ftp.getReplyString());
        part.delete();
        close();
        return reply == FTPReply.FILE_UNAVAILABLE ? 0 : -1;
      }
      local.delete();
      if (!part.renameTo(local))
        throw new IOException("cannot rename " + part + " to " + local);
      close();
      return 1;
    }
    catch (IOException ex)
    {
      UserMsg.error("FTP get " + remoteName + " from " + _host + ": " + ex.getMessage());
      part.delete();
      quit();
      return -1;
    }
  }

  private boolean put(String localPath, String remoteName, String remoteDir, String user, String pass, int timeout, int type)
  {
    if (!open(remoteDir, user, pass, timeout, type))
      return false;
    try
    {
      boolean ok;
      InputStream in = new FileInputStream(localPath);
      try
      {
        ok = _ftp.storeFile(remoteName, in);
      }
      finally
      {
        in.close();
      }
      if (!ok)
        UserMsg.error("FTP put " + remoteName + " to " + _host + ": " + _ftp.getReplyString());
      close();
      return ok;
    }
    catch (IOException ex)
    {
      UserMsg.error("FTP put " + remoteName + " to " + _host + ": " + ex.getMessage());
      quit();
      return false;
    }
  }

  private boolean open(String remoteDir, String user, String pass, int timeout, int type)
  {
    quit();
    _ftp = new FTPClient();
    _ftp.setConnectTimeout(timeout * 1000);
    _ftp.setDefaultTimeout(timeout * 1000);
    _ftp.setDataTimeout(Duration.ofSeconds(timeout));
    try
    {
      _ftp.connect(_host, _port);
      String failed = null;
      if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
        failed = "connect";
      else if (!_ftp.login(user, pass))
        failed = "login";
      else if (!_ftp.setFileType(type))
        failed = "type";
      else if (remoteDir != null && remoteDir.length() > 0 && !_ftp.changeWorkingDirectory(remoteDir))
        failed = "cwd " + remoteDir;
      if (failed == null)
      {
        _ftp.enterLocalPassiveMode();
        return true;
      }
      UserMsg.error("FTP " + failed + " at " + _host + ": " + _ftp.getReplyString());
    }
    catch (IOException ex)
    {
      UserMsg.error("FTP connect to " + _host + ": " + ex.getMessage());
    }
    quit();
    return false;
  }

  /** Logs out and disconnects after a finished transfer. */
  private void close()
  {
    try
    {
      _ftp.logout();
    }
    catch (IOException ex)
    {
    }
    quit();
  }
}
