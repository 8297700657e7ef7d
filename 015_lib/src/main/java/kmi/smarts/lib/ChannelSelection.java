/*
 * Holds the digitizer and channel pairs parsed from a Channels list and matches records against
 * them. Both arrays are sized by the runtime NChannels value (default 1).
 */
package kmi.smarts.lib;

/**
 * The channels named by a module's <tt>Channels</tt> key: "*" (all) or "dig:ch[,dig:ch]", as read
 * by SMARTSUtil.GetChanList.
 */
public class ChannelSelection
{
  private String[] _digitizerNames;
  private int[] _channelNumbers;
  private int _nSelected;

  public ChannelSelection(String list)
  {
    int max = RuntimeParams.getParams().getInt("NChannels", 1);
    _digitizerNames = new String[max];
    _channelNumbers = new int[max];
    _nSelected = SMARTSUtil.GetChanList(list, _digitizerNames, _channelNumbers);
  }

  public boolean isSelected(SMARTSData sd)
  {
    // A list that yields no pairs accepts every record.
    if (_nSelected == 0)
      return true;
    for (int i = 0; i < _nSelected; i++)
    {
      if (_channelNumbers[i] == sd.getChNumber() && _digitizerNames[i].equals(sd.getDigitizerId()))
        return true;
    }
    return false;
  }
}
