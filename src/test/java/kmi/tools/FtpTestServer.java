/*
 * Builds an Apache FtpServer that listens only on 127.0.0.1. It has one in-memory user, unit with
 * password pw, who may write under the given home directory. The server is returned unstarted, so
 * the caller starts it, reads the bound port, and stops it.
 */
package kmi.tools;

import java.nio.file.Path;
import java.util.Arrays;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer for tests: listens on 127.0.0.1:port (0 = any free port), user unit/pw may write in home. */
public class FtpTestServer
{
  /** The server, not yet started. */
  public static FtpServer create(Path home, int port) throws FtpException
  {
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(port);
    // The listener is named "default", the name FTPComTest uses to find the bound port.
    sf.addListener("default", lf.createListener());
    UserManager um = new PropertiesUserManagerFactory().createUserManager();
    BaseUser u = new BaseUser();
    u.setName("unit");
    u.setPassword("pw");
    u.setHomeDirectory(home.toString());
    // Without WritePermission the user could log in but not upload.
    u.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
    // save() registers the user with the manager. The login check looks the user up there.
    um.save(u);
    sf.setUserManager(um);
    return sf.createServer();
  }
}
