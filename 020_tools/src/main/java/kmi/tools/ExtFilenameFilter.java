package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts names ending with an extension such as ".evt" or "*.evt", ignoring case. */
public class ExtFilenameFilter implements FilenameFilter
{
  private final String _ext;

  public ExtFilenameFilter(String wildcard)
  {
    _ext = (wildcard.startsWith("*") ? wildcard.substring(1) : wildcard).toLowerCase();
  }

  public boolean accept(File dir, String name)
  {
    return name.toLowerCase().endsWith(_ext);
  }
}
