package kmi.smarts.module;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.altus.GenericEvent;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.FileUtil;
import kmi.tools.UserMsg;

/**
* The task of this module is to probe the event files and pick the one
* to delete: among the files older than one hour, the file with the
* smallest average peak-to-peak amplitude is chosen.
* 
* <h3> Configuration Parameters </h3>
*
* <table BORDER=1 cellpadding="2">
*
* <tr><td><tt>SweepPath</tt></td>
*    <td> This parameter defines where to look for files to delete,
*    as a list of paths separated by ';'.
*</td></tr>
* 
*
* </table>
*
**/

public class EvtPeakFileDelete extends OldestFileDelete
{
  /**
   * Without SweepPath, or with no paths in it, the method returns early and the delete worker is
   * never started.
   */
  protected void onCreate() throws SMARTSException 
  {
    String sp = FileUtil.fixPath(getConfig().getValue("SweepPath"));
    if (sp == null) 
    {
      UserMsg.warning(getName() + ": Missing SweepPath parameter.");
      return;
    }
    StringTokenizer st = new StringTokenizer(sp, ";");
    int n = st.countTokens();
    if (n < 1) 
      return;
    _paths = new String[n];
    for (int i = 0; i < n; ++i) 
       _paths[i] = st.nextToken();
    _fileExtensions = new String[1];
    _fileExtensions[0] = "evt";
    // the file deallocation worker parameters.. 
    // scan frequency is given in days
    _scanFrequency = (long)(getConfig().getDouble("ScanFrequency", 1.0) * (24.0 * 3600.0 * 1000.0));
    double val = getConfig().getDouble("StorageMax", 100.0);
    if (val < 0) val = 100.0;
    _storageMax = val;
    val = getConfig().getDouble("StorageMin", 0.0);
    // tweak for caution if StorageMin > StorageMax or does not exist at all..
    if (val <= 0 || val > _storageMax) val = 0.90 * _storageMax;
    _storageMin = val;
    (new AutoFileDelete.Worker(this)).start();
  }

  /**
   * This module works only through its delete worker and takes no data.
   */
  protected final void onArrival(String src, SMARTSData sd)
  {
    UserMsg.error(getName() + " Unexpected call to onArrival()");
  }
  
  public String getCategory() { return "Base"; }

  /**
   * Returns the index of the chosen file, or -1 when every file is too new, has an invalid time or
   * cannot be read.
   */
  protected int whoVoluteersToBeDeleted(Vector files) 
  {
    int index = -1;
    double minAcc = Double.MAX_VALUE; // keep track on small acceleration values
    for (int i = 0; i < files.size(); ++i)
	{
      AutoFileDelete.FileSpec fs = (AutoFileDelete.FileSpec)files.elementAt(i);
      // do not delete files with files dating for less than 1 hr
      long under1hr = System.currentTimeMillis() - 3600 * 1000;
      long lastModified = fs._lastModified;

      // skip if file is not more than 1 hour old or the times are not valid
      if (lastModified <= 0 || under1hr <= 0)
        continue; 
      else if (lastModified >= under1hr) 
        continue;

      String fileName = fs._absolutePath;
      try {
        GenericEvent g = new GenericEvent();      	 
        if (g.loadFromFile(fileName)) 
        {   	  
		  StringBuffer log = new StringBuffer();
		  if (g.readTimeSeriesFromFile(fileName, log))
		  {
		    // get data info
            int N = g.getScanCount();
			int chNum = g.getUsedChannels(); 
            double avg = 0;
			for (int ch = 0; ch < chNum; ++ch) 
			{
			  double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
			  for (int n = 0; n < N; ++n)
              {
			    double val = g.getEvtData(ch, n);
				if (val < min) min = val;
			    if (val > max) max = val;
              }
			  // The peak-to-peak ranges of all channels are summed, then divided by the channel count
			  // chNum.
			  avg += Math.abs(max - min); // PP min-max average
            }
            // find file with the smallest average peak-to-peak amplitude.
            avg /= chNum;
            // The comparison is strict, so on a tie the earlier file in the list is chosen.
            if (avg < minAcc) 
		    {
              minAcc = avg;
              index = i;
            }
          }
          else
            UserMsg.error("* " + log.toString());
          // Reached only after a successful load.
          g.cleanupBeforeExit();
        }//if
      }//try 
      catch (java.io.IOException ex)
      {
        UserMsg.error("* Can't read " + fileName);
      }
    }//for
    return index;
  }//whoVoluteersToBeDeleted()
}
