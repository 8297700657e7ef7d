package kmi.tools;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

/**
 * Sends plain-text mail through an SMTP server, one connection per message, logging in first when
 * SMTPAuthentication was given.
 */
public class SMTPEMailer
{
  private static final int TIMEOUT_MS = 60000;

  private String _host = null;
  private String _clientName = null;
  private String _fromUser = null;
  private String _senderInfo = null;
  private int _port = 25;
  private String _authUser = null;
  private String _authPassword = null;

  /**
   * @param clientName name given in HELO/EHLO; "" for this host's name
   * @param fromUser sender address
   * @param senderInfo shown as the sender's name
   */
  public SMTPEMailer(String host, String clientName, String fromUser, String senderInfo, int port)
  {
    _host = host;
    _clientName = clientName;
    _fromUser = fromUser;
    _senderInfo = senderInfo;
    _port = port;
  }

  /** Log in with "user:password", or with a bare password as the sender address. */
  public void SMTPAuthentication(String auth)
  {
    int i = auth.indexOf(':');
    _authUser = i >= 0 ? auth.substring(0, i) : _fromUser;
    _authPassword = i >= 0 ? auth.substring(i + 1) : auth;
  }

  /**
   * Sends one message.
   * @param to one or more addresses, split by ',' or ';'
   * @param text the body, or null to take it from the file bodyFilePath
   * @return false when the server refused a step
   * @throws IOException when the server can't be reached or the connection breaks
   */
  public boolean sendMail(String to, String subject, String text, String bodyFilePath) throws IOException
  {
    AuthenticatingSMTPClient smtp = new AuthenticatingSMTPClient();
    smtp.setConnectTimeout(TIMEOUT_MS);
    smtp.setDefaultTimeout(TIMEOUT_MS);
    smtp.connect(_host, _port);
    try
    {
      smtp.setSoTimeout(TIMEOUT_MS);
      String helo = _clientName != null && _clientName.length() > 0 ? _clientName : InetAddress.getLocalHost().getHostName();
      if (!SMTPReply.isPositiveCompletion(smtp.getReplyCode()))
        return refused(smtp, "connect");
      if (_authUser != null)
      {
        if (!SMTPReply.isPositiveCompletion(smtp.ehlo(helo)))
          return refused(smtp, "EHLO");
        boolean ok;
        try
        {
          ok = smtp.auth(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, _authUser, _authPassword);
        }
        catch (java.security.GeneralSecurityException ex)
        {
          throw new IOException("SMTP AUTH: " + ex);
        }
        if (!ok)
          return refused(smtp, "AUTH");
      }
      else if (!smtp.login(helo))
        return refused(smtp, "HELO");
      if (!smtp.setSender(_fromUser))
        return refused(smtp, "MAIL FROM");
      String[] addrs = to.split("[,;]");
      for (int i = 0; i < addrs.length; i++)
      {
        String addr = addrs[i];
        if (addr.trim().length() > 0 && !smtp.addRecipient(addr.trim()))
          return refused(smtp, "RCPT TO " + addr.trim());
      }
      Writer w = smtp.sendMessageData();
      if (w == null)
        return refused(smtp, "DATA");
      w.write(new SimpleSMTPHeader("\"" + _senderInfo + "\" <" + _fromUser + ">", to, subject).toString());
      if (text != null)
        w.write(text);
      else
      {
        Reader r = new FileReader(bodyFilePath);
        try
        {
          char[] buf = new char[4096];
          for (int n; (n = r.read(buf)) > 0; )
            w.write(buf, 0, n);
        }
        finally
        {
          r.close();
        }
      }
      w.close();
      if (!smtp.completePendingCommand())
        return refused(smtp, "message");
      smtp.logout();
      return true;
    }
    finally
    {
      smtp.disconnect();
    }
  }

  private static boolean refused(AuthenticatingSMTPClient smtp, String step)
  {
    UserMsg.error("SMTP " + step + " refused: " + smtp.getReplyString().trim());
    return false;
  }
}
