package com.oroinc.net.ftp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the old ORO FTP library's FTPFileListParser: turns the text of a LIST reply into
 * entries (the caller supplies its own for listings the standard parsers don't know).
 */
public interface FTPFileListParser
{
  FTPFile[] parseFileList(InputStream in) throws IOException;
}
