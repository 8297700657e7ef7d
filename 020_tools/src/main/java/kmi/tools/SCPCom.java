package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

/**
 * Copies one file to or from an SSH server with the scp protocol, logging in by password. The
 * server's host key is checked against ~/.ssh/known_hosts: a new host's key is added there, a
 * host whose key has changed is refused (return code 1).
 * Return codes: 0 done, 1 connection failed, 2 login refused, 3 transfer failed.
 */
public class SCPCom
{
  private static final int OK = 0;
  private static final int CONNECT_FAILED = 1;
  private static final int AUTH_FAILED = 2;
  private static final int TRANSFER_FAILED = 3;

  /**
   * Sends localPath to remoteDir/remoteName with the permissions perm ("0644").
   * remoteDir may be relative to the login directory, or null/empty for the login directory.
   */
  public static int put(int timeoutMs, String host, int port, String user, String pass,
                        String localPath, String remoteDir, String remoteName, String perm)
  {
    Session session = null;
    try
    {
      session = open(timeoutMs, host, port, user, pass);
    }
    catch (JSchException ex)
    {
      return failure(ex, host);
    }
    try
    {
      File f = new File(localPath);
      String dir = remoteDir == null || remoteDir.length() == 0 ? "." : remoteDir;
      ChannelExec ch = (ChannelExec)session.openChannel("exec");
      ch.setCommand("scp -t " + quote(dir));
      OutputStream out = ch.getOutputStream();
      InputStream in = ch.getInputStream();
      ch.connect(timeoutMs);
      try
      {
        ack(in);
        out.write(("C" + perm + " " + f.length() + " " + remoteName + "\n").getBytes("UTF-8"));
        out.flush();
        ack(in);
        InputStream fin = new FileInputStream(f);
        try
        {
          copy(fin, out, f.length());
        }
        finally
        {
          fin.close();
        }
        out.write(0);
        out.flush();
        ack(in);
      }
      finally
      {
        ch.disconnect();
      }
      return OK;
    }
    catch (Exception ex)
    {
      UserMsg.error("SCP put " + localPath + " to " + host + ": " + ex.getMessage());
      return TRANSFER_FAILED;
    }
    finally
    {
      session.disconnect();
    }
  }

  /** Fetches remotePath into the directory localDir under its remote name. */
  public static int get(int timeoutMs, String host, int port, String user, String pass,
                        String remotePath, String localDir)
  {
    Session session = null;
    try
    {
      session = open(timeoutMs, host, port, user, pass);
    }
    catch (JSchException ex)
    {
      return failure(ex, host);
    }
    File local = null;
    try
    {
      ChannelExec ch = (ChannelExec)session.openChannel("exec");
      ch.setCommand("scp -f " + quote(remotePath));
      OutputStream out = ch.getOutputStream();
      InputStream in = ch.getInputStream();
      ch.connect(timeoutMs);
      try
      {
        out.write(0);
        out.flush();
        int c = in.read();
        if (c != 'C')
        {
          String msg = c < 0 ? "connection closed" : line(in);
          throw new IOException(msg);
        }
        // "C<mode> <size> <name>"
        String[] header = line(in).split(" ", 3);
        long size = Long.parseLong(header[1]);
        String name = new File(header[2]).getName();
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
          throw new IOException("bad file name: " + header[2]);
        local = new File(localDir, name);
        out.write(0);
        out.flush();
        OutputStream fout = new FileOutputStream(local);
        try
        {
          copy(in, fout, size);
        }
        finally
        {
          fout.close();
        }
        ack(in);
        out.write(0);
        out.flush();
      }
      finally
      {
        ch.disconnect();
      }
      return OK;
    }
    catch (Exception ex)
    {
      UserMsg.error("SCP get " + remotePath + " from " + host + ": " + ex.getMessage());
      if (local != null)
        local.delete();
      return TRANSFER_FAILED;
    }
    finally
    {
      session.disconnect();
    }
  }

  private static Session open(int timeoutMs, String host, int port, String user, String pass)
    throws JSchException
  {
    JSch jsch = new JSch();
    jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
    Session session = jsch.getSession(user, host, port);
    session.setPassword(pass);
    // "ask" with yes to every question (add the new host, create the file) but a changed key
    session.setConfig("StrictHostKeyChecking", "ask");
    session.setUserInfo(new UserInfo()
    {
      public boolean promptYesNo(String msg) { return !msg.contains("HOST IDENTIFICATION HAS CHANGED"); }
      public void showMessage(String msg) {}
      public String getPassphrase() { return null; }
      public String getPassword() { return null; }
      public boolean promptPassphrase(String msg) { return false; }
      public boolean promptPassword(String msg) { return false; }
    });
    session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
    session.setTimeout(timeoutMs);
    session.connect(timeoutMs);
    return session;
  }

  private static int failure(JSchException ex, String host)
  {
    UserMsg.error("SCP to " + host + ": " + ex.getMessage());
    String msg = ex.getMessage();
    return msg != null && msg.startsWith("Auth") ? AUTH_FAILED : CONNECT_FAILED;
  }

  /** Reads the far side's status byte: 0 is fine, 1 or 2 come with an error message. */
  private static void ack(InputStream in) throws IOException
  {
    int c = in.read();
    if (c < 0)
      throw new IOException("connection closed");
    if (c != 0)
      throw new IOException(line(in));
  }

  private static String line(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n')
      b.write(c);
    return b.toString("UTF-8");
  }

  private static void copy(InputStream in, OutputStream out, long n) throws IOException
  {
    byte[] buf = new byte[8192];
    while (n > 0)
    {
      int r = in.read(buf, 0, (int)Math.min(buf.length, n));
      if (r < 0)
        throw new IOException("connection closed");
      out.write(buf, 0, r);
      n -= r;
    }
  }

  /** Quotes a path for the far side's shell when it holds more than plain name characters. */
  private static String quote(String s)
  {
    if (s.matches("[A-Za-z0-9._/~-]+"))
      return s;
    return "'" + s.replace("'", "'\\''") + "'";
  }
}
