package kmi.smarts.lib;

/**
 * One channel as the OASIS screens list it. _channelType: 0 acceleration (listed for FFT), 2 the
 * channels of particle motion.
 */
public class OASISChannelInfo
{
  public String _channelUniqID = null;
  public String _channelName = null;
  public String _digitizer = null;
  public int _channelNumber = 0;
  public int _channelSps = 0;
  public int _channelType = 0;
  public double _channelFullScale = 0;
  public double _channelFullScaleADC = 0;
  public double _channelSensitivity = 0;

  public OASISChannelInfo()
  {
  }
}
