package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** Runs operating-system commands. */
public class SystemCall
{
  private static String[] shell(String cmd)
  {
    if (File.separatorChar == '\\')
      return new String[] {"cmd", "/c", cmd};
    return new String[] {"/bin/sh", "-c", cmd};
  }

  /** Runs cmd through the shell; with wait, returns its exit code, else 0 at once. */
  public static int run(String cmd, boolean wait) throws IOException, InterruptedException
  {
    return run(shell(cmd), wait);
  }

  public static int run(String[] argv, boolean wait) throws IOException, InterruptedException
  {
    ProcessBuilder pb = new ProcessBuilder(argv);
    pb.redirectErrorStream(true);
    Process p = pb.start();
    p.getOutputStream().close();
    drain(p.getInputStream());
    if (!wait)
      return 0;
    return p.waitFor();
  }

  /**
   * Runs cmd through the shell with the environment envp (as Runtime.exec takes it, null keeps
   * this one's) and writes stdin lines to it; returns the lines it prints.
   */
  public static String[] runWithStdIO(String cmd, String[] envp, String[] stdin)
    throws IOException, InterruptedException
  {
    Process p = Runtime.getRuntime().exec(shell(cmd), envp);
    drain(p.getErrorStream());
    if (stdin != null)
      for (int i = 0; i < stdin.length; i++)
        p.getOutputStream().write((stdin[i] + Misc.EOL).getBytes());
    p.getOutputStream().close();
    Vector lines = new Vector();
    BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line;
    while ((line = rd.readLine()) != null)
      lines.add(line);
    rd.close();
    p.waitFor();
    return (String[])lines.toArray(new String[lines.size()]);
  }

  private static void drain(final InputStream in)
  {
    Thread t = new Thread("SystemCall drain")
    {
      public void run()
      {
        byte[] b = new byte[1024];
        try
        {
          while (in.read(b) >= 0)
            ;
          in.close();
        }
        catch (IOException e)
        {
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
