package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
  /** Both '/' and '\' become the local separator; null stays null. */
  public static String fixPath(String p)
  {
    if (p == null)
      return null;
    return p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** Copies src to dst, replacing dst if it exists. */
  public static void copy(String src, String dst) throws IOException
  {
    Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** A scratch directory of our own (java.io.tmpdir/kmitemp); it exists on return. */
  public static String getKMITempDir()
  {
    File dir = new File(System.getProperty("java.io.tmpdir"), "kmitemp");
    dir.mkdirs();
    return dir.getPath() + File.separator;
  }
}
