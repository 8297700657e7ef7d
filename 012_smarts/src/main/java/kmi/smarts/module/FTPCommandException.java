package kmi.smarts.module;

import java.io.IOException;

/** Thrown to indicate an unexpected reply to an FTP command ... */
class FTPCommandException extends IOException {
  /**
   * Being an IOException, it is caught by handlers of ordinary I/O failures.
   */
  public FTPCommandException() {
    super();
  }

  public FTPCommandException(String diagnostic) {
    super(diagnostic);
  }
}
