package com.oroinc.net.ftp;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPCmd;

/**
 * Stand-in for the old ORO FTP library's FTPClient: commons-net's FTPClient, with listings given as
 * this package's FTPFile and a LIST read through a caller's FTPFileListParser.
 */
public class FTPClient extends org.apache.commons.net.ftp.FTPClient
{
  /** Entries of the working directory; an entry without a time gets the current time. */
  public FTPFile[] listFiles() throws IOException
  {
    org.apache.commons.net.ftp.FTPFile[] list = super.listFiles();
    FTPFile[] files = new FTPFile[list.length];
    for (int i = 0; i < list.length; i++)
    {
      org.apache.commons.net.ftp.FTPFile f = list[i];
      FTPFile c = new FTPFile();
      c.setRawListing(f.getRawListing());
      c.setType(f.getType());
      c.setName(f.getName());
      c.setSize(f.getSize());
      c.setUser(f.getUser());
      c.setGroup(f.getGroup());
      c.setLink(f.getLink());
      c.setHardLinkCount(f.getHardLinkCount());
      c.setTimestamp(f.getTimestamp() != null ? f.getTimestamp() : Calendar.getInstance());
      for (int access = 0; access < 3; access++)
        for (int perm = 0; perm < 3; perm++)
          c.setPermission(access, perm, f.hasPermission(access, perm));
      files[i] = c;
    }
    return files;
  }

  /** Entries of the working directory as parser reads the LIST reply; null if LIST is refused. */
  public FTPFile[] listFiles(FTPFileListParser parser) throws IOException
  {
    Socket s = _openDataConnection_(FTPCmd.LIST, null);
    if (s == null)
      return null;
    try
    {
      return parser.parseFileList(s.getInputStream());
    }
    finally
    {
      s.close();
      completePendingCommand();
    }
  }
}
