package kmi.jsupport;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/** Facts about the host: disk space of a file system and the network card's MAC address. */
public class JSupport
{
  /** Size in KB of the file system holding path (the nearest existing parent counts). */
  public static long getDiskKBTotal(String path)
  {
    return existing(path).getTotalSpace() / 1024L;
  }

  /** Space in KB this program may still use on the file system holding path. */
  public static long getDiskKBAvailable(String path)
  {
    return existing(path).getUsableSpace() / 1024L;
  }

  private static File existing(String path)
  {
    File f = new File(path).getAbsoluteFile();
    while (!f.exists() && f.getParentFile() != null)
      f = f.getParentFile();
    return f;
  }

  /**
   * MAC address as "00-11-22-33-44-55" of the first network card (lowest index) that is not a
   * loopback or point-to-point link; the first one that is up, or with alternate the first one
   * whether it is up or not. "" when there is none.
   */
  public static String getMACAddr(boolean alternate)
  {
    ArrayList list = new ArrayList();
    try
    {
      Enumeration e = NetworkInterface.getNetworkInterfaces();
      while (e != null && e.hasMoreElements())
        list.add(e.nextElement());
      Collections.sort(list, new Comparator()
      {
        public int compare(Object a, Object b)
        {
          return ((NetworkInterface)a).getIndex() - ((NetworkInterface)b).getIndex();
        }
      });
      for (int j = 0; j < list.size(); j++)
      {
        NetworkInterface ni = (NetworkInterface)list.get(j);
        byte[] mac = ni.getHardwareAddress();
        if (mac == null || mac.length != 6 || ni.isLoopback() || ni.isPointToPoint() || (!alternate && !ni.isUp()))
          continue;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++)
          sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i] & 0xff));
        return sb.toString();
      }
    }
    catch (SocketException ex)
    {
    }
    return "";
  }
}
