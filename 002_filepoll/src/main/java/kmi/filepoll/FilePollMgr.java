package kmi.filepoll;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import kmi.tools.ExtFilenameFilter;
import kmi.tools.Misc;
import kmi.tools.StringCallback;

/* ------------------------------------------------------------------------------------------------------------------
 Polls an incoming directory for sets of files sharing a 14 character time tag prefix, and moves
 stable sets to a working directory, optionally copying them elsewhere first.
 ------------------------------------------------------------------------------------------------------------------ */
public class FilePollMgr {
    /** Constructor.
     @param wildcard wildcard rule for identifying files in source directory
     @param srcDir  directory to which incoming files are to be deposited
     @param workingDir to move completed, complete sets
     @param copyDir optional separate dir to copy to, if specified
     @param lateDir dir to copy late sets (set timetag older than last process timetag) to, if specified
     @param fullSetSize number of files in a complete set
     @param stabilityPollSec how often to poll incoming files for completness of set, and stability.
     @param oldLimitSec process partial sets w/o further updates if older than
     @param msgHandler optional callback receiving log messages.
     */
    public FilePollMgr(String wildcard, String srcDir, String workingDir, String copyDir, String lateDir, int fullSetSize, int stabilityPollSec, int oldLimitSec, StringCallback msgHandler) {
        _evtFilter = new ExtFilenameFilter(wildcard);
        _incomingDir = srcDir;
        _workingDir = workingDir;
        _copyDir = copyDir;
        _lateDir = lateDir;
        _setSize = fullSetSize;
        // Seconds become milliseconds in int arithmetic, so a value above 2147483 seconds
        // overflows.
        _stabilityPollMS = stabilityPollSec*1000;
        _oldLimitSec = oldLimitSec;
        _msgHandler = msgHandler;
    }

    /** Enable debug log output, default = false
     @param debug true to enable debug
     */
    public void debug(boolean debug) {
        _debug = debug;
    }

    /** (Re)Process any complete sets from incoming area, optionally copy to
     another dir, then move them to a working dir named by the set's time tag.
     Stable sets that have not changed for too long are processed the same way.
     Subsequent calls will add to an incomplete set until full, then move may occur.
     Returns false if the incoming directory could not be listed.
     */
    public boolean process() throws IOException {
        // Scanning comes first so files that arrived since the last call are included in the byte
        // counts taken by the stability scan.
        if (!scanIncoming())
            return false;
        // This blocks for one poll interval, so every successful call takes at least that long.
        stabilityScan();
        // Late sets are handled and removed from the map before completed sets, so the head-map
        // pass never sweeps them into a working directory.
        doLateSetProcessing();
        doCompletedSetProcessing();
        doTimedOutSetProcessing();
        return true;
    }

    /** Process 'late' sets, e.g. older than the most recent completed one.
     */
    private void doLateSetProcessing() throws IOException {
        String setName;
        FileSet set;
        for (Iterator iMap = _map.keySet().iterator(); iMap.hasNext();) {
            setName = (String)iMap.next();
            // Keys come in ascending string order, so the first key whose value exceeds the
            // baseline ends the late range; a key equal to the baseline still counts as late.
            if (Misc.atol(setName) > _latestProcessTime)
                break;    // set beyond late territory.
            set = (FileSet)_map.get(setName);
            msg("Processing late set: files=" + set.size() + ", time=" + set.getTimeTag());
            waitForStability(set);
            // Without a late dir the files stay in the incoming directory, and the next scan
            // recreates the set, which is then late again.
            if (_lateDir != null) {
                set.copyTo(_lateDir);
                set.delete();
            }
            // Removal is deferred because changing the map while its key iterator is open would
            // throw ConcurrentModificationException.
            _removalList.add(setName);
        }
        doMapRemovals();
    }

    /** Process completed and any prior sets.
     */
    private void doCompletedSetProcessing() throws IOException {
        FileSet set;
        String setName;
        // Names are copied first because the map is modified inside the loop. Later names are
        // still in the map, since each pass removes only keys up to the current one.
        Vector setNames = new Vector();
        for (Iterator iMap = _map.keySet().iterator(); iMap.hasNext();)
            setNames.add((String)iMap.next());
        for (int iSet=0; iSet < setNames.size(); iSet++) {
            setName = (String)setNames.elementAt(iSet);
            set = (FileSet)_map.get(setName);
            if (!set.isCompleteSet())
                continue;
            // The completed set is waited on here, and each earlier set swept in below is waited
            // on before it is copied or moved, or copyTo and moveTo throw IOException.
            waitForStability(set);
/* Process all sets up to and including the set
that is now completed. */
            SortedMap headSet = _map.headMap(setName + '\0');
            for (Iterator iHead = headSet.keySet().iterator(); iHead.hasNext();) {
                String subSetName = (String)iHead.next();
                FileSet subSet = (FileSet)headSet.get(subSetName);
                waitForStability(subSet);
// Copy the set to the copy dir first, if so configured.
                if (_copyDir != null)
                    subSet.copyTo(_copyDir);
//Move file to the working area.
                if (subSet.isCompleteSet()) {
                    if (_debug)
                        msg("Processing completed set: files=" + subSet.size() + ", time=" + subSet.getTimeTag());
                } else
                    msg("Processing incomplete set: files=" + subSet.size() + ", time=" + subSet.getTimeTag());
                // _workingDir must end with a separator. The trailing separator is needed by
                // moveTo, which strips one char to build the temporary dir name.
                subSet.moveTo(_workingDir + subSet.getTimeTag() + File.separator);
                _removalList.add(subSetName);
            }
            doMapRemovals();
            // Raising the baseline makes any set that appears later with a tag up to this value
            // count as late.
            trackLatestProcessed(Misc.atol(setName));
        }
    }

    /** Process sets (usually partial) that have exceeded their life time
     without new content.  Move files to working area.
     */
    private void doTimedOutSetProcessing() throws IOException {
        for (Iterator iMap = _map.keySet().iterator(); iMap.hasNext();) {
            String key = (String)iMap.next();
            FileSet set = (FileSet)_map.get(key);
            // isStableSet also re-reads sizes, so a set that is still growing restarts its age
            // here.
            if (set.isStableSet() && (set.secsSinceChange() > _oldLimitSec)) {
                if (_debug)
                    msg("Processing timed-out set: files=" + set.size() + ", time=" + set.getTimeTag());
                if (_copyDir != null)
                    set.copyTo(_copyDir);
                set.moveTo(_workingDir + set.getTimeTag() + File.separator);
                // Timed-out sets raise the late baseline as well.
                trackLatestProcessed(Misc.atol(key));
                _removalList.add(key);
            }
        }
        doMapRemovals();
    }

    /** Update late set baseline, if appropriate.
     */
    private void trackLatestProcessed(long setModTime) {
        if (setModTime > _latestProcessTime)
            _latestProcessTime = setModTime;
    }

    /** Remove the sets queued in the removal list from the map.
     */
    private void doMapRemovals() {
        for (int i=_removalList.size()-1; i >= 0; i--)
            _map.remove((String)_removalList.elementAt(i));
        _removalList.clear();
    }

    /** (Re)Scan incoming directory, updating map set
     data. Return false if the directory could not be listed, true otherwise.
     */
    private boolean scanIncoming() {
        FileSet set;
        String timeTag;
// Scan incoming directory:  give up if it cannot be listed.
        File dir = new File(_incomingDir);
        File setList[] = dir.listFiles(_evtFilter);
        if (setList == null)
            return false;
// Either add files to unfilled sets or create one as necessary.
        for (int i=0; i < setList.length; i++) {
            File file = setList[i];
            // The first 14 characters of each matched name form the set key; a shorter name throws
            // StringIndexOutOfBoundsException.
            timeTag = file.getName().substring(0, 14);
            set = (FileSet)_map.get(timeTag);
            // addFile ignores a file already in the set, and any file once the set is full.
            if (set == null) {
                set = new FileSet(timeTag, _setSize);
                set.addFile(file.getAbsolutePath());
                if (_debug)
                    msg("Detected new set: time=" + timeTag);
                _map.put(timeTag, set);
            } else
                set.addFile(file.getAbsolutePath());
        }
        return true;
    }

    /** Poll sets and find those with no size changes in the last poll, and that are
     unchanged relative to the prior poll/scan.
     */
    private void stabilityScan() {
        // This records each set's byte total. After the sleep, isStableSet compares against it,
        // and its result is used only for the state it sets.
        for (Iterator iMap = _map.values().iterator(); iMap.hasNext();)
            ((FileSet)iMap.next()).scanSizes();
        Misc.sleep(_stabilityPollMS);
        for (Iterator iMap = _map.values().iterator(); iMap.hasNext();)
            ((FileSet)iMap.next()).isStableSet();
    }

    /** block, polling the set until stable.
     */
    private void waitForStability(FileSet set) {
        while (!set.isStableSet())
            Misc.sleep(_stabilityPollMS);
    }

    /** Handle log message via callback, if one is set.
     */
    private void msg(String txt) {
        if (_msgHandler != null)
            _msgHandler.handle(txt);
    }

    /** ********************************** CLASS FIELDS ***************************************** */
    private ExtFilenameFilter _evtFilter = null;
    private boolean _debug = false;
    private int _oldLimitSec = 0;
    private int _setSize = 0;
    private int _stabilityPollMS = 0;
    private long _latestProcessTime = 0;
    private String _incomingDir = null;
    private String _workingDir = null;
    private String _copyDir = null;
    private String _lateDir = null;
    /**
     * Sets are keyed by time tag; sorted order drives the late and head-map passes.
     */
    private TreeMap _map = new TreeMap();
    private Vector _removalList = new Vector();
    private StringCallback _msgHandler = null;
}
