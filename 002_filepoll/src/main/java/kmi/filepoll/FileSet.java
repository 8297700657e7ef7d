package kmi.filepoll;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import kmi.tools.FileUtil;

/* ------------------------------------------------------------------------------------------------------------------
 Provides an abstraction of a set of related files. The set data is used to support
 polling.
 ------------------------------------------------------------------------------------------------------------------ */

public class FileSet {

    /** Constructor.
     @param timeTag to use as a key for this set
     @param fullSetSize expected number of files in complete set
     */
    public FileSet(String timeTag, int fullSetSize) {
        // Creation starts the age clock used by secsSinceChange.
        _modificationTime = System.currentTimeMillis();
        _timeTag = timeTag;
        _fullSetSize = fullSetSize;
    }

    /** Return the set's time tag, based on input file naming conventions.
     */
    public String getTimeTag() { return _timeTag; }

    /** Number of files in set.
     */
    public int size() { return _setList.size(); }

    /** Time since last change to this set, in secs, since either
     creation time, last addFile() call or last detected size change.
     */
    public long secsSinceChange() { return (System.currentTimeMillis() - _modificationTime) / 1000; }

    /** Indicates whether the set currently contains
     a file with the specified name.
     */
    synchronized public boolean contains(String file) { return _setList.containsKey(file); }

    /** Add file to set.  No change is possible if
     set is already complete or already contains the file.
     */
    synchronized public void addFile(String nameFile) {
        // Completeness is an exact count, so files beyond fullSetSize are never added; with a size
        // of 0 the set is complete while empty.
        if (!this.isCompleteSet() && !this.contains(nameFile)) {
            // A new member voids stability, so moves wait until its size settles too.
            _stableSet = false;
            _modificationTime = System.currentTimeMillis();
            File fl = new File(nameFile);
            _setList.put(nameFile, fl);
        }
    }

    /** Return true if there are this._fullSetSize members.
     */
    synchronized public boolean isCompleteSet() { return (_setList.size() == _fullSetSize); }

    /** Obtain first byte count and return it.
     */
    synchronized public long scanSizes() {
        _nBytes = getCombinedBytes();
        return _nBytes;
    }

    /** Return true if data volume has stabilized.
     */
    synchronized public boolean isStableSet() {
        long n = getCombinedBytes();
        // A set is stable when its total equals the previous reading, and each call reads
        // again. Example: scanSizes reads 500, then 500 here marks it stable; 800 instead
        // marks it unstable, stores 800 and restarts the age clock. Empty files total 0.
        if (_nBytes == n)
            _stableSet = true;
        else {
            _stableSet = false;
            _nBytes = n;
            _modificationTime = System.currentTimeMillis();
        }
        return _stableSet;
    }

    /** Return list of this set's files.
     */
    synchronized public Vector getFilenames() {
        Vector names = new Vector();
        File file;
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            names.add(file.getAbsolutePath());
        }
        return names;
    }

    /** move all files to destDir:  must be stable.
     */
    synchronized public void moveTo(String destDir) throws IOException {
        if (!_stableSet)
            throw new IOException("FileSet.moveTo: unstable set.");
        // destDir must end with one separator char, which is replaced: "/w/T/" gives "/w/T.tmp/".
        // Files are gathered there and the directory is renamed, so destDir appears with its
        // contents in one step.
        String destTmpDir = destDir.substring(0, destDir.length()-1) + ".tmp" + File.separator;
        new File(destTmpDir).mkdirs();
        File file;
        Hashtable tmpFiles = new Hashtable();
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            String destFile = destTmpDir + file.getName();
            FileUtil.copy(file.getAbsolutePath(), destFile);
        }
        if (!new File(destTmpDir).renameTo(new File(destDir)))
            throw new IOException("FileSet.moveTo: cannot rename " + destTmpDir + " to " + destDir);
// Get new File objects for the complete, copied files, and substitute into list.
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            // Each source is deleted only once the rename has succeeded.
            file.delete();
            String path = destDir + file.getName();
            File newFile = new File(path);
            tmpFiles.put(newFile.getName(), newFile);
        }
        _setList = tmpFiles;
    }

    /** copy all files to destDir:  must be stable.
     */
    synchronized public void copyTo(String destDir) throws IOException {
        if (!_stableSet)
            throw new IOException("FileSet.copyTo: unstable set.");
        new File(destDir).mkdirs();
        File file;
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            // Copying under a .tmp name and renaming makes the final name appear only once the
            // copy is complete. destDir must end with a separator.
            String tmpFile = destDir + file.getName() + ".tmp";
            String destFile = destDir + file.getName();
            FileUtil.copy(file.getAbsolutePath(), tmpFile);
            new File(tmpFile).renameTo(new File(destFile));
        }
    }

    /** delete all files in set:  must be stable.
     */
    synchronized public void delete() throws IOException {
        if (!_stableSet)
            throw new IOException("FileSet.delete: unstable set.");
        File file;
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            file.delete();
        }
        // The set is left empty, so it reports size 0 and is no longer complete unless fullSetSize
        // is 0.
        _setList = new Hashtable();
    }

    /** return number of bytes used by set's files.
     */
    synchronized private long getCombinedBytes() {
        File file;
        long n = 0;
        for (Enumeration iList = _setList.elements(); iList.hasMoreElements();) {
            file = (File)iList.nextElement();
            // File.length returns 0 for a missing file, so a removed member lowers the total and
            // counts as a change.
            n += file.length();
        }
        return n;
    }

    /** ********************************** CLASS FIELDS ***************************************** */
    private boolean _stableSet = false;
    /**
     * Members are keyed by the path string given to addFile.
     */
    private Hashtable _setList = new Hashtable();
    private int _fullSetSize = 0;
    private long _modificationTime = 0;
    private long _nBytes = 0;
    private String _timeTag = null;
}
