package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * NOTIFY EventStart through EMailMsgSender in a station: while the mail server hangs up, the
 * message is retried with a doubling delay; once GreenMail listens on the port it arrives with its
 * tokens filled (a missing one as N/A, SerialNumber as 0000). The worker waits 60 s before its
 * first send.
 */
class EMailMsgSenderTest
{
  @Test
  @Timeout(150)
  void eventStartMailIsRetriedWithBackOffThenDelivered(@TempDir Path dir) throws Exception
  {
    ServerSocket down = new ServerSocket(0);
    int port = down.getLocalPort();
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Type=EMailMsgSender\nName=Mail\nMailHost=127.0.0.1\nPort=" + port + "\nRetryDelaySec=1\n"
      + "FromUser=station@example.org\nToUser=ops@example.org\nSubject=Notice\n"
      + "EventStart=Unit ^SerialNumber^ in ^Place^, ^Nowhere^, ^Contact^\nContact=Bob\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
    Parameters p = new Parameters();
    p.setValue("Argc", "2");
    p.setValue("Argv0", "NOTIFY");
    p.setValue("Argv1", "EventStart");
    p.setValue("Place", "Hut 9");
    SMARTSModule.broadcast(p);

    // The server hangs up at once on the first three tries.
    Vector<Long> at = new Vector<Long>();
    for (int i = 0; i < 3; i++)
    {
      Socket s = down.accept();
      at.add(System.currentTimeMillis());
      s.close();
    }
    down.close();
    GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    try
    {
      // 1 s settle after each try, then 1 s, 2 s, 4 s ... between tries
      long gap1 = at.get(1) - at.get(0), gap2 = at.get(2) - at.get(1);
      assertTrue(gap1 >= 1900 && gap1 < 3500, "first gap " + gap1);
      assertTrue(gap2 >= 2900 && gap2 < 4500, "second gap " + gap2);
      assertTrue(mail.waitForIncomingEmail(40000, 1));
      MimeMessage m = mail.getReceivedMessages()[0];
      assertEquals("Notice", m.getSubject());
      assertEquals("Unit 0000 in Hut 9, N/A, Bob", GreenMailUtil.getBody(m));
      // The sender name carries the unit id: a network card's MAC address of this machine
      // (JSupport, the machine id the registration is bound to), in lower case.
      String from = ((InternetAddress)m.getFrom()[0]).getPersonal();
      Vector<String> ids = new Vector<String>();
      for (File nic : new File("/sys/class/net").listFiles())
        if (!nic.getName().equals("lo"))
          ids.add("[" + new String(Files.readAllBytes(new File(nic, "address").toPath())).trim().replace(':', '-') + "] ");
      assertTrue(from.matches("\\[([0-9a-f]{2}-){5}[0-9a-f]{2}\\] .*") && ids.contains(from.substring(0, 20)), from + " not one of " + ids);
    }
    finally
    {
      mail.stop();
    }
  }
}
