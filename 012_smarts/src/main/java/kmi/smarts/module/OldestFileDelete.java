package kmi.smarts.module;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 *  This module has properties whose values are
 *<UL>
 *<LI> A list of the directories below which this module will oversee and
 *perform the cleanup of data.
 *<LI> A list of file extensions which are eligible to be deleted.
 *<LI> A FLOAT number of days between scans.
 *<LI> The storage, in megabytes, above which the oldest files are deleted
       until the storage falls to the lower limit.
 *</UL>
 */

public class OldestFileDelete extends AutoFileDelete
{
    /**
     * Both limits are megabytes, compared as value times 1000000 bytes.
     */
    protected double _storageMax = 100;
    protected double _storageMin = 90;

    protected void onCreate()
	throws SMARTSException
    {
	// Read start and end directories.
	String sweepPaths = getConfig().getValue("SweepPath");
	sweepPaths = FileUtil.fixPath(sweepPaths);
	// Each early return skips starting the Worker, so the module does no cleanup at all.
	if (sweepPaths == null) {
	    UserMsg.warning(getName()+": Missing SweepPath parameter.");
	    return;
	}
	StringTokenizer strtok = new StringTokenizer(sweepPaths,";");
	int n = strtok.countTokens();
	if (n < 1) return;
	_paths = new String[n];
	for (int idx = 0; idx < n; idx++) _paths[idx] = strtok.nextToken();

	// Read extensions
	String patterns = getConfig().getValue("FileExtensions");
	if (patterns == null) {
	    UserMsg.warning(getName()+": Missing FileExtensions parameter.");
	    return;
	}
	StringTokenizer strtok2 = new StringTokenizer(patterns,";");
	int nn = strtok2.countTokens();
	if (nn < 1) return;
	_fileExtensions = new String[nn];
	for (int idx = 0; idx < nn; idx++) _fileExtensions[idx] = strtok2.nextToken().toLowerCase();

	// Scan interval, given in days
	double scanSpress = getConfig().getDouble("ScanFrequency",1);
	// Days to milliseconds, e.g. 0.5 gives 43200000.
	_scanFrequency = (long)(scanSpress*86400000);

	// Set threshold storage level for cleanup
	double maxval = getConfig().getDouble("StorageMax",100);
	if (maxval < 0) maxval = 100;
	_storageMax = maxval;
	double minval = getConfig().getDouble("StorageMin",0);
	// An unset minimum, or one above the maximum, becomes 90 percent of it, e.g. 100 gives 90.
	if (minval <= 0 || minval > _storageMax) minval = _storageMax * 0.9;
	_storageMin = minval;

	// Create an instance of the worker thread and start it.
	Worker wk = new Worker(this);
	wk.start();
    }

    /**
     * This module takes no data; any arrival is reported as an error.
     */
    protected void onArrival(String src, SMARTSData ignored)
    {
	UserMsg.error(getName()+" Unexpected call to onArrival()");
    }

    /** @see SMARTSModule#getCategory **/
    public String getCategory() { return "Base"; }

    /**
     * Computes the number of bytes consumed by files specified in the Vector.
     */
    protected long totalCandidateStorage(Vector vfiles)
    {
	long count = 0;
	for (int idx = 0; idx < vfiles.size(); idx++)
	    count += ((FileSpec)vfiles.elementAt(idx))._length;
	return count;
    }

    /**
     * When there is too much data, we have to figure out who to bring up as
     * the next victim for deletion.  That decision will start with this
     * method because the default implementation of this finds the oldest
     * thing in the list and starts deletion with that.
     *
     * <P>The reason that subclasses will want to override this is becuase
     * sometimes one wishes to retain the oldest thing we know about because
     * it will get you over the bad times.
     */
    protected int whoVoluteersToBeDeleted(Vector vfiles)
    {
	// Returns -1 for an empty list. On equal times the earliest index wins.
	int zemindex = -1;
	long zemTime = Long.MAX_VALUE;
	for (int idx = 0; idx < vfiles.size(); idx++) {
	    long fileTime = ((FileSpec)vfiles.elementAt(idx))._lastModified;
	    if (fileTime < zemTime) {
		zemTime = fileTime;
		zemindex = idx;
	    }
	}
	return zemindex;
    }

    /**
     * Go through the list of ALL candidate files which have extensions to
     * go after and, once their total storage exceeds the maximum, delete them
     * one at a time until it falls to the minimum.
     */
    protected void processFileCandidates(Vector vfiles)
    {
	// Deletion starts only above the maximum and runs down to the minimum, e.g. 120 MB with limits
	// 100/90 deletes until 90 MB or less remain.
	if (totalCandidateStorage(vfiles) > _storageMax * 1000000) {
	    // If there is data to delete, delete it in the order chosen by
	    // the process of deletion.
	    while (vfiles.size() > 0 && totalCandidateStorage(vfiles) > _storageMin * 1000000) {
		if (isShutdownPending()) return;
		int indexToDelete = whoVoluteersToBeDeleted(vfiles);
		if (indexToDelete < 0) return;
		FileSpec spec = (FileSpec)vfiles.elementAt(indexToDelete);
	   	if (isDebugMask(2))
		    UserMsg.log(getName()+": Deleting "+spec._absolutePath);
		spec.file().delete();
		// The entry is removed even if the delete failed, so the loop always ends.
		vfiles.remove(indexToDelete);
		// Pauses 2 seconds between deletions.
		Misc.sleep(2000);  // 2 seconds
	    }
	}
    }

    /**
     * Every candidate file counts here, whatever its age.
     */
    protected boolean isAgedOut(File file)
    {
	// Age plays no part; only the storage limits decide deletion.
	return true;
    }
}
