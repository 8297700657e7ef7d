/*
 * Runs the applet class named first outside a browser, taking later name=value arguments as its
 * parameters; closing the frame calls stop and destroy, then exits the process.
 */
package kmi.applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Stand-in for the browser that runs the project's applets (none exists here). Takes the applet
 * class and name=value parameters, gives the applet an AppletStub/AppletContext serving those
 * parameters, calls init/start in a frame, and stop/destroy on close.
 * Usage: AppletHost &lt;applet class&gt; [name=value ...]
 */
public class AppletHost implements AppletStub, AppletContext
{
  private final Hashtable params = new Hashtable();
  private final Vector applets = new Vector();
  private final Hashtable streams = new Hashtable();

  public static void main(String[] args) throws Exception
  {
    final AppletHost host = new AppletHost();
    for (int i = 1; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      if (eq > 0)
        host.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    final Applet applet = (Applet)Class.forName(args[0]).newInstance();
    host.applets.add(applet);
    applet.setStub(host);
    final JFrame frame = new JFrame(args[0]);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().add(applet, BorderLayout.CENTER);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    applet.init();
    applet.start();
    frame.setSize(800, 600);
    frame.setVisible(true);
  }

  // AppletStub
  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return getCodeBase();
  }

  public URL getCodeBase()
  {
    try
    {
      return new File(".").toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public String getParameter(String name)
  {
    return (String)params.get(name);
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  /**
   * The requested size is ignored and the frame keeps its 800 by 600 size, whereas a browser's
   * AppletStub would resize the applet.
   */
  public void appletResize(int width, int height)
  {
  }

  // AppletContext
  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name)
  {
    // Always null here, whereas a browser's AppletContext returns the applet of that name on the
    // page.
    return null;
  }

  public Enumeration getApplets()
  {
    return applets.elements();
  }

  public void showDocument(URL url)
  {
    System.out.println("showDocument: " + url);
  }

  public void showDocument(URL url, String target)
  {
    showDocument(url);
  }

  public void showStatus(String status)
  {
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream)
  {
    streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return (InputStream)streams.get(key);
  }

  public Iterator getStreamKeys()
  {
    return Collections.list(streams.keys()).iterator();
  }
}
