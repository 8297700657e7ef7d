package com.oroinc.net.ftp;

/** Stand-in for the old ORO FTP library's FTPReply: the reply-code test, done by commons-net. */
public final class FTPReply
{
  public static boolean isPositiveCompletion(int reply)
  {
    return org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply);
  }
}
