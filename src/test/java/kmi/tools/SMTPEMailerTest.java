/*
 * Sends mail through SMTPEMailer to a GreenMail SMTP server on a free local port and reads the
 * messages back from it. Covers authenticated sending of a file body to two recipients, and a
 * refused login that delivers nothing.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Against a GreenMail SMTP server on 127.0.0.1; the messages are read back from it. */
@Timeout(60)
class SMTPEMailerTest
{
  private GreenMail mail;

  @BeforeEach
  void start()
  {
    // Port 0 with dynamicPort() lets GreenMail choose a free port, which mailer() reads back
    // through getSmtp().getPort().
    mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    mail.setUser("station@example.org", "station", "secret");
  }

  @AfterEach
  void stop()
  {
    mail.stop();
  }

  private SMTPEMailer mailer()
  {
    return new SMTPEMailer("127.0.0.1", "MailClient", "station@example.org", "[00-11-22-33-44-55] STN1", mail.getSmtp().getPort());
  }

  /** The EMailFileSender path: login, body from a file, two recipients, a line starting with '.'. */
  @Test
  void fileBodyWithAuthToTwoRecipients(@TempDir Path dir) throws Exception
  {
    Path uu = dir.resolve("evt.uue");
    // The line ".hidden" starts with '.', which SMTP treats as special and must dot-stuff, so it
    // only comes back intact if the sender escapes it.
    Files.write(uu, "Event file\n.hidden\nbegin 666 evt.dat\n`\nend\n".getBytes());
    SMTPEMailer m = mailer();
    // The credentials are given as one "user:password" string.
    m.SMTPAuthentication("station:secret");
    // The text argument is null and the body is taken from the file. The recipients are a
    // comma-separated list.
    assertTrue(m.sendMail("a@example.org, b@example.org", "Event", null, uu.toString()));
    MimeMessage[] got = mail.getReceivedMessages();
    // GreenMail keeps one received message per recipient, so two recipients give two messages.
    assertEquals(2, got.length);
    assertEquals("Event", got[0].getSubject());
    assertTrue(got[0].getFrom()[0].toString().contains("station@example.org"));
    // The body comes back with CRLF line ends and without the final line break.
    assertEquals("Event file\r\n.hidden\r\nbegin 666 evt.dat\r\n`\r\nend", GreenMailUtil.getBody(got[0]));
  }

  /** A refused login gives false, so the sender retries later. */
  @Test
  void wrongPasswordIsRefused() throws Exception
  {
    SMTPEMailer m = mailer();
    m.SMTPAuthentication("wrong");
    // The login fails, so sendMail returns false and no message is stored.
    assertFalse(m.sendMail("a@example.org", "Alarm", "text", null));
    assertEquals(0, mail.getReceivedMessages().length);
  }
}
