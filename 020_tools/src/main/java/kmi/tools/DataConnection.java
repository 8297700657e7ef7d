package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A two-way byte link (TCP socket or serial port) that can be opened, closed and reopened. */
public interface DataConnection
{
  /** Opens the link; may be called again after disconnect(). */
  void connect() throws IOException;

  /** Closes the link; safe when it was never opened. */
  void disconnect();

  /** False once closed, or once the far side has ended the link. */
  boolean isConnected();

  /** True when the far side may be sent to. */
  boolean isTxReady();

  /** Stays the same object across connect() calls. */
  InputStream getInputStream();

  /** Unbuffered; stays the same object across connect() calls. */
  OutputStream getOutputStream();
}
