/*
 * Runs station A as a separate process inside a network namespace set up here, and station B in
 * this JVM, with the two NetworkTrigger modules linked over TCP through a veth pair. A's generator
 * plays a file that is quiet first and then shakes hard, so A's Voter triggers. B's own data stays
 * quiet, so a triggered block reaching Listen must come from A's vote, which the final assertion
 * checks. The test is skipped without namespace support, and the namespace and its hosts file are
 * removed at the end.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two stations share triggers. Station A runs as its own process in a network namespace made
 * here (veth 10.218.0.2, this host 10.218.0.1; needs root, else skipped): its Voter triggers on a
 * looped shake and its NetworkTrigger sends the trigger over the TCP link; station B is this JVM,
 * whose NetworkTrigger broadcasts the vote as "NWTRI 1", so that B's Voter, on quiet data of its own,
 * triggers on the network vote.
 */
class NetworkTriggerTest
{
  /**
   * Only triggered blocks that reach Listen go here.
   */
  static final LinkedBlockingQueue<SMARTSData> got = new LinkedBlockingQueue<SMARTSData>();

  public static class Listen extends SMARTSModule
  {
    protected void onArrival(String source, SMARTSData sd)
    {
      if (SDManipulator.isTriggered(sd))
        got.add(sd);
    }
  }

  /**
   * Runs a shell command with inherited IO and returns its exit code.
   */
  static int sh(String cmd) throws Exception
  {
    return new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
  }

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  @Test
  void triggerOfTheOtherHostArrivesAsVote(@TempDir Path dir) throws Exception
  {
    String ns = "nettrigt";
    // Removes any namespace left by an earlier run; its error output is discarded.
    sh("ip netns del " + ns + " 2>/dev/null");
    Assumptions.assumeTrue(sh("ip netns add " + ns) == 0, "no network namespaces here (root and ip needed)");
    Process a = null;
    try
    {
      assertEquals(0, sh("ip link add vnettrigt0 type veth peer name vnettrigt1 netns " + ns
        + " && ip addr add 10.218.0.1/24 dev vnettrigt0 && ip link set vnettrigt0 up"
        + " && ip -n " + ns + " addr add 10.218.0.2/24 dev vnettrigt1 && ip -n " + ns + " link set vnettrigt1 up"
        + " && ip -n " + ns + " link set lo up && mkdir -p /etc/netns/" + ns
        + " && printf '127.0.0.1 localhost\\n10.218.0.2 %s\\n' \"$(hostname)\" > /etc/netns/" + ns + "/hosts"));
      // A free port taken once and used as TPort by both stations.
      ServerSocket s = new ServerSocket(0);
      int port = s.getLocalPort();
      s.close();

      File sta = new File(dir.toFile(), "a");
      StringBuilder shake = new StringBuilder();
      // 250 rows of 3 columns: rows 0–149 hold values in -200..199, and rows 150–249 a 2 Hz sine
      // of amplitude 2000000 at 50 samples per second.
      for (int i = 0; i < 250; i++)
        for (int c = 0; c < 3; c++)
          shake.append(i < 150 ? (i * 7 + c * 13) % 400 - 200 : (int)(2000000 * Math.sin(2 * Math.PI * 2 * i / 50.0)))
            .append(c < 2 ? " " : "\n");
      write(new File(sta, "config/shake.txt"), shake.toString());
      // Station A's config lives under its own folder, which is the working directory of its
      // process.
      write(new File(sta, "config/hardware.cfg"), "SMARTSId=NETA\nNChannels=3\ndig1.Name=dig1\n");
      write(new File(sta, "config/site.cfg"), "DataDir=data/\nPreEventSec=1\nPostEventSec=1\n");
      write(new File(sta, "config/layout.cfg"), "Type=PseudoSampleGenerator\nName=Gen\nDigitizerId=dig1\n"
        + "NDigitizerChannels=3\nSPS=50\nMode=2\nInputData=config/shake.txt\n\n"
        + "Type=DataIntegrator\nName=DataIntegrator\nSubscribe=Gen\nGroupTimeoutSec=5\n\n"
        + "Type=ThresholdTrigger\nName=Trigger\nSubscribe=DataIntegrator\nTriggerThreshold=5\n\n"
        + "Type=Voter\nName=Voter\nSubscribe=Trigger\n\n"
        + "Type=NetworkTrigger\nName=NetTrig\nSubscribe=Voter\nDiscovery=false\nInclude1=10.218.0.1\nTPort=" + port + "\n");
      // The same Java and class path, run inside the namespace.
      a = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "kmi.smarts.app.SMARTSApp").directory(sta).inheritIO().start();

      File lo = new File(dir.toFile(), "layout.cfg");
      // B's NetworkTrigger names A's address; nothing subscribes to NTB, so its vote reaches B's
      // Voter only as a broadcast.
      write(lo, "Type=NetworkTrigger\nName=NTB\nDiscovery=false\nInclude1=10.218.0.2\nTPort=" + port + "\n\n"
        + "Type=PseudoSampleGenerator\nName=Gen\nDigitizerId=dig1\nNDigitizerChannels=3\nSPS=50\nPeak=1000\n\n"
        + "Type=DataIntegrator\nName=DataIntegrator\nSubscribe=Gen\n\n"
        + "Type=ThresholdTrigger\nName=Trigger\nSubscribe=DataIntegrator\nTriggerThreshold=5\n\n"
        + "Type=Voter\nName=Voter\nSubscribe=Trigger\n\n"
        + "Class=kmi.smarts.module.NetworkTriggerTest$Listen\nName=NTListen\nSubscribe=Voter\n");
      SMARTSModuleFactory f = new SMARTSModuleFactory();
      f.produce("kmi.smarts.module.", lo.getPath(), 0);
      f.enableAll();

      // Up to 60 s for A to start, trigger and pass its vote to B.
      SMARTSData t = got.poll(60, TimeUnit.SECONDS);
      assertNotNull(t, "B triggered by station A");
      assertTrue(SDManipulator.isNwTriggered(t), "on the network vote");
    }
    finally
    {
      // Kills station A and removes the namespace and its hosts folder, even after a failure.
      if (a != null)
        a.destroy();
      sh("ip netns del " + ns + "; rm -rf /etc/netns/" + ns);
    }
  }
}
