package kmi.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The "GEN" waveform payload of an ORB packet (source names ending in /GEN): written by
 * GenFormatter, read by RBFrontEnd, OrbGetMsg and OrbDataDemoApp.
 *
 * Layout, big-endian: double sample rate, float calib, float calper, one byte n and n ASCII bytes
 * of segment type, int sample count, then the samples (here: one int each; GencPacket packs
 * them).
 */
public class GenPacket
{
  private double _sps;
  private float _calib;
  private float _calper;
  private String _segType;
  private int[] _samples;
  private byte[] _packet;

  public GenPacket(int sps, float calib, float calper, String segType)
  {
    _sps = sps;
    _calib = calib;
    _calper = calper;
    _segType = segType == null ? "" : segType;
  }

  /** Decodes a packet; a malformed one is reported and leaves no samples. */
  public GenPacket(byte[] data)
  {
    _packet = data;
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      _sps = in.readDouble();
      _calib = in.readFloat();
      _calper = in.readFloat();
      byte[] seg = new byte[in.readUnsignedByte()];
      in.readFully(seg);
      _segType = new String(seg, "ISO-8859-1");
      _samples = readSamples(in, in.readInt());
    }
    catch (IOException e)
    {
      UserMsg.error(getClass().getName() + ": bad packet: " + e);
      _samples = new int[0];
    }
  }

  /** Encodes the header and samples; getPacket() returns the result. */
  public byte[] makePacket(int[] samples)
  {
    _samples = samples;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(20 + _segType.length() + 4 * samples.length);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeDouble(_sps);
      out.writeFloat(_calib);
      out.writeFloat(_calper);
      byte[] seg = _segType.getBytes("ISO-8859-1");
      int n = Math.min(seg.length, 255);
      out.writeByte(n);
      out.write(seg, 0, n);
      out.writeInt(samples.length);
      writeSamples(out, samples);
      out.flush();
      _packet = bytes.toByteArray();
    }
    catch (IOException e)
    {
      // A byte array stream does not fail.
      throw new IllegalStateException(e);
    }
    return _packet;
  }

  protected void writeSamples(DataOutputStream out, int[] samples) throws IOException
  {
    for (int i = 0; i < samples.length; i++)
      out.writeInt(samples[i]);
  }

  protected int[] readSamples(DataInputStream in, int n) throws IOException
  {
    if (n < 0 || n > in.available() / 4)
      throw new IOException("bad sample count " + n);
    int[] s = new int[n];
    for (int i = 0; i < n; i++)
      s[i] = in.readInt();
    return s;
  }

  public byte[] getPacket() { return _packet; }
  public int[] getSamples() { return _samples; }
  public double getSampleRate() { return _sps; }
  public float getCalib() { return _calib; }
  public float getCalper() { return _calper; }
  public String getSegType() { return _segType; }
}
