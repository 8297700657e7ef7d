package kmi.guiutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** File chooser filter: directories and files ending with one extension (any case). */
public class ExtFileFilter extends FileFilter
{
  private final String _ext;

  /** @param ext the extension with its dot, e.g. ".cfg" */
  public ExtFileFilter(String ext)
  {
    _ext = ext.toLowerCase();
  }

  public boolean accept(File f)
  {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(_ext);
  }

  public String getDescription()
  {
    return "*" + _ext;
  }
}
