package com.oroinc.net.ftp;

/**
 * Stand-in for the old ORO FTP library's FTPFile: the same entry as commons-net's FTPFile, under
 * the package the callers import.
 */
public class FTPFile extends org.apache.commons.net.ftp.FTPFile
{
  private static final long serialVersionUID = 1L;
}
