/*
 * Periodically deletes aged files whose names match configured extensions under configured root
 * directories, then removes old directories left empty. onCreate reads the configuration and
 * starts a Worker thread only when both paths and extensions are present. Each sweep walks the
 * trees depth first, gathering aged matching files into _fileSpecCandidates and day-old
 * subdirectories into _dirCandidates, then deletes the files and afterwards any candidate
 * directory that is still empty. _sweepingNow tells onShutdownPending whether to grant shutdown
 * readiness at once or leave that to the sweep when it ends.
 */
package kmi.smarts.module;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
AutoFileDelete deletes files and empty directories that are beneath a
specified root directory and match a particular file extension. A file
is deleted if last modified date is older than a specified maximum age.
AutoFileDelete searches recursively for matching and aged out files
under the directory tree. AutoFileDelete will search up to five levels.
If whole branches of a tree hierarchy need to be deleted, the modules
may be stored at a particular location and AutoFileDelete can be pointed
at that location.

<p><b>Configuration Parameters</b></p>
<UL>
<LI>SweepPath -- semicolon delimited list of root directories where AutoFileDelete will search.</LI>
<LI>FileExtensions -- semicolon-delimited list of case independent extensions for deletable files.</LI>
<LI>MaxDaysOld -- max age allowed in days. Files older will be deleted. Default = 365</LI>
<LI>ScanFrequency - double - number of days between sweeps. Default 1 day.</LI>
<LI>DeleteDirectories - delete empty directories older than one day. Default 1. Set to 0 to save.</LI>
</UL>

<p>Module Prefs: <b>Cannot store via SetPrefs</b></p>

<p>Module Profiles: <b>None Yet</b></p>
*/
public class AutoFileDelete extends SMARTSModule
{
    /**
     * One day in milliseconds (86,400,000), used to convert MaxDaysOld and ScanFrequency and as
     * the fixed minimum age for directory deletion.
     */
    protected final long _oneDayMS = 24 * 60 * 60 * 1000L;
    /**
     * Limit on _recursionLevel in processDir: the root and four levels of subdirectories below it
     * are listed, and a directory five levels down is not entered.
     */
    protected final int _maxRecursion = 5;

    /**
     * A file ages out when its last-modified time is earlier than now minus this many
     * milliseconds.
     */
    protected long _deletionAgeMS = 0L;
    /**
     * Current depth of processDir, raised on entering a directory listing and lowered after it.
     */
    protected int _recursionLevel = 0;
    /**
     * Pause in milliseconds between sweeps after the first one.
     */
    protected long _scanFrequency = 0L;
    /**
     * True while a sweep runs, so onShutdownPending leaves readiness to the sweep.
     */
    protected boolean _sweepingNow = false;
    protected boolean _deleteDirectories = true;

    protected String[] _paths = null;
    protected String[] _fileExtensions = null;

    /**
     * Filled during a sweep and cleared at its start and end.
     */
    protected Vector _fileSpecCandidates = new Vector();
    protected Vector _dirCandidates = new Vector();

    protected void onCreate() throws SMARTSException
    {
        String path = FileUtil.fixPath(getConfig().getValue("SweepPath"));
        _deleteDirectories = getConfig().getBoolean("DeleteDirectories", true);

        // Without a SweepPath the method returns before the Worker is started, so no sweep ever
        // runs.
        if (path == null)
        {
            UserMsg.warning(getName() + ": Missing SweepPath parameter.");
            return;
        }

        StringTokenizer tok = new StringTokenizer(path, ";");
        int nTokens = tok.countTokens();
        if (nTokens < 1)
        {
            return;
        }

        // For example "/data/a;/data/b" yields two roots.
        _paths = new String[nTokens];
        for (int i = 0; i < nTokens; i++)
        {
            _paths[i] = tok.nextToken();
        }

        String extStr = getConfig().getValue("FileExtensions");
        if (extStr == null)
        {
            UserMsg.warning(getName() + ": Missing FileExtensions parameter.");
            return;
        }

        tok = new StringTokenizer(extStr, ";");
        nTokens = tok.countTokens();
        if (nTokens < 1)
        {
            return;
        }

        _fileExtensions = new String[nTokens];
        for (int i = 0; i < nTokens; i++)
        {
            // Lowercased because isMatchingExt also lowercases the file name, which makes matching
            // case independent.
            _fileExtensions[i] = tok.nextToken().toLowerCase();
        }

        long maxAgeInDays = (long) getConfig().getInt("MaxDaysOld", 365);
        // Values below 1 are raised to 1 day; the default 365 gives 31,536,000,000 ms.
        if (maxAgeInDays < 1)
        {
            maxAgeInDays = 1L;
        }
        _deletionAgeMS = maxAgeInDays * _oneDayMS;

        // Fractional days are allowed: 0.5 gives 43,200,000 ms between sweeps.
        _scanFrequency = (long) (getConfig().getDouble("ScanFrequency", 1) * _oneDayMS);

        // Started last, after every field the Worker reads has been set.
        new Worker(this).start();
    }

    protected void onArrival(String name, SMARTSData data)
    {
        // The module takes no input, so any arrival is reported as an error.
        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    public String getCategory()
    {
        return("Base");
    }

    protected void processFileCandidates(Vector candidates)
    {
        // Deletes in collection order, pausing two seconds after each file, and stops early once
        // shutdown is pending.
        for (int i = 0; i < candidates.size(); i++)
        {
            if (isShutdownPending())
            {
                return;
            }
            FileSpec spec = (FileSpec) candidates.elementAt(i);
            if (isDebugMask(2 /*low level dbg*/))
            {
                UserMsg.log(getName() + ": Deleting " + spec._absolutePath);
            }
            // A new File is built from the stored absolute path.
            spec.file().delete();
            Misc.sleep(2000);
        }
    }

    /**
     * Gate checked at the start of every sweep; here it always allows the sweep, and a subclass
     * may override it.
     */
    protected boolean isNecessary()
    {
        return(true);
    }

    private void processFile(File file)
    {
        // The extension test runs first, so isAgedOut and its debug output are reached only for
        // matching names.
        if (isMatchingExt(file.getName(), _fileExtensions) && isAgedOut(file))
        {
            _fileSpecCandidates.addElement(new FileSpec(file));
        }
    }

    protected boolean isAgedOut(File file)
    {
        boolean agedOut = false;
        long now = System.currentTimeMillis();
        long offset = now - _deletionAgeMS;
        long lastModified = file.lastModified();

        // A lastModified of 0 means the time could not be read, which this excludes. With 365
        // days, a file changed 400 days ago lies before offset and ages out.
        if (lastModified > 0 && offset > 0 && lastModified < offset)
        {
            agedOut = true;
        }

        if (isDebugMask(4/*high level dbg*/))
        {
            UserMsg.debug(getName() + ": isAgedOut: " + file.getAbsolutePath() + ", " + agedOut);
        }

        return(agedOut);
    }

    private boolean isMatchingExt(String fileName, String[] exts)
    {
        fileName = fileName.toLowerCase();
        for (int i = 0; i < exts.length; i++)
        {
            // An extension of "*" matches every file, including names without a dot.
            if (exts[i].equals("*"))
            {
                return(true);
            }
            // Extension "log" becomes the pattern "*.log", so "app.LOG" matches after lowercasing;
            // an extension may itself hold '?' or '*'.
            if (wildcardMatch("*" + "." + exts[i], fileName))
            {
                return(true);
            }
        }
        return(false);
    }

    private boolean wildcardMatch(String wildcard, String fileName)
    {
        // State-set matcher supporting '*' and '?' in the wildcard.

        if (wildcard == null)
        {
            return(true);
        }

        // Both strings end in '\0', so a match needs the whole name to be consumed when the
        // pattern ends.
        String firstString = fileName + '\0';
        String secondString = wildcard + '\0';

        int N = secondString.length();
        // states[j] true means the first j pattern characters can match the name characters read
        // so far; old holds that set before the current character.
        boolean[] states = new boolean[N + 1];
        boolean[] old = new boolean[N + 1];
        old[0] = true;
        for (int i = 0; i < firstString.length(); i++)
        {
            char c = firstString.charAt(i);
            states = new boolean[N + 1];
            for (int j = 0; j < N; j++)
            {
                char p = secondString.charAt(j);
                // A '*' may match empty text, so the next pattern position is reached without
                // using c; because j rises, this carries through consecutive stars in one pass.
                if (old[j] && (p == '*')) old[j + 1] = true;
                if (old[j] && (p == c)) states[j + 1] = true;
                if (old[j] && (p == '?')) states[j + 1] = true;
                // A '*' absorbs c and may either stay on itself or move past it.
                if (old[j] && (p == '*')) states[j] = true;
                if (old[j] && (p == '*')) states[j + 1] = true;
            }
            old = states;
        }
        // For example "*.log\0" against "a.log\0": the star absorbs "a", then ".log" and the two
        // terminators match one by one, leaving states[6] true.
        return(states[N]);
    }

    protected void onShutdownPending()
    {
        // During a sweep, readiness is granted by sweep() once it finishes.
        if (!_sweepingNow)
        {
            setReadyForShutdown();
        }
    }

    protected static class Worker extends Thread
    {
        private final AutoFileDelete owner;

        protected Worker(AutoFileDelete clnt)
        {
            this.owner = clnt;
        }

        public void run()
        {
            // Checks once a second until the module is enabled or quitting, then waits ten more
            // seconds before the first sweep.
            while (!owner.isQuit() && !owner.isEnabled())
            {
                Misc.sleep(1000);
            }

            Misc.sleep(10000);
            sweep();

            while (!owner.isQuit())
            {
                // Later sweeps are spaced by _scanFrequency; isQuit is only seen after each sleep
                // and sweep return.
                Misc.sleep(owner._scanFrequency);
                sweep();
            }
        }

        private void sweep()
        {
            // A disabled module is rechecked on every sweep, so the thread keeps running and tries
            // again after the next interval.
            if (!owner.isEnabled() || !owner.isNecessary())
            {
                return;
            }

            // Non-engaged checks
            if (SMARTSModule.isShutdownPending())
            {
                // Nothing has been gathered yet, so readiness can be given at once.
                owner.setReadyForShutdown();
                return;
            }

            owner._fileSpecCandidates.clear();
            owner._dirCandidates.clear();
            // Set before the walk so a shutdown request arriving now is answered by the check at
            // the end of this method.
            owner._sweepingNow = true;

            // _paths is filled here because onCreate starts the Worker only after building it.
            for (int i = 0; i < owner._paths.length; i++)
            {
                String path = owner._paths[i];
                if (path == null)
                {
                    continue;
                }

                File fil = new File(path);

                // Exclude path strings like "/" that include nothing below.
                if (fil.getParent() == null)
                {
                    continue;
                }
                if (owner.isDebugMask(2 /*low level dbg*/))
                {
                    UserMsg.debug(owner.getName() + ": Sweeping " + path);
                }
                // Roots that are missing or are plain files are skipped without a message.
                if (fil.isDirectory())
                {
                    processDir(fil);
                }
            }

            // Now process the found lists of candidates.
            owner.processFileCandidates(owner._fileSpecCandidates);
            // Files are deleted before directories, so a directory emptied by those deletions can
            // be removed in the same sweep.
            processDirCandidates(owner._dirCandidates);

            owner._fileSpecCandidates.clear();
            owner._dirCandidates.clear();
            owner._sweepingNow = false;

            if (SMARTSModule.isShutdownPending())
            {
                // Gives the readiness that onShutdownPending held back while _sweepingNow was
                // true.
                owner.setReadyForShutdown();
            }
        }

        private void processDir(File dir)
        {
            if (owner._recursionLevel >= owner._maxRecursion)
            {
                // The directory is not listed, but the caller may still add it as a directory
                // candidate.
                UserMsg.warning(owner.getName() + ": Stopping at maximum dir depth " + owner._maxRecursion);
                return;
            }

            if (SMARTSModule.isShutdownPending())
            {
                return;
            }

            owner._recursionLevel++;

            // LIST is SLOW, so slow down a bit. This module can take a long
            // time to traverse a network wide drive.
            // CPU leak.
            setPriority(this.getPriority() - 1);
            yield();
            String[] content = dir.list();
            setPriority(this.getPriority() + 1);
            yield();

            // list returns null when the path cannot be listed; the depth counter is lowered again
            // before returning.
            if (content == null)
            {
                owner._recursionLevel--;
                return;
            }

            for (int i = 0; i < content.length; i++)
            {
                if (SMARTSModule.isShutdownPending())
                {
                    return;
                }

                File file = new File(dir.getAbsolutePath() + Misc.FILESEP + content[i]);
                if (file.isDirectory())
                {
                    // Recursion runs before the age test, so subdirectories land in _dirCandidates
                    // ahead of their parents and are deleted first, which can leave a parent empty
                    // in time for its own check.
                    processDir(file);
                    // And if expired, add to deletable dirs.
                    long now = System.currentTimeMillis();
                    long offset = now - owner._oneDayMS;
                    long lastModified = file.lastModified();

                    // Directories use a fixed one-day age rather than MaxDaysOld; a directory last
                    // changed 25 hours ago qualifies.
                    if (lastModified > 0 && offset > 0 && lastModified < offset)
                    {
                        owner._dirCandidates.addElement(file);
                    }
                }
                else
                {
                    owner.processFile(file);
                }
                // With 1,000 entries this adds at least 200 seconds to the walk.
                Misc.sleep(200); // CPU leak.
            }
            owner._recursionLevel--;
        }

        protected void processDirCandidates(Vector candidates)
        {
            // With DeleteDirectories false, aged directories are still gathered but none is
            // removed.
            if (!owner._deleteDirectories || candidates == null)
            {
                return;
            }

            for (int i = 0; i < candidates.size(); i++)
            {
                if (SMARTSModule.isShutdownPending())
                {
                    return;
                }

                File file = (File) candidates.elementAt(i);
                if (file == null)
                {
                    continue;
                }

                // Delete if still empty.
                setPriority(this.getPriority() - 1);
                yield();
                String[] list = file.list();
                setPriority(this.getPriority() + 1);
                yield();

                // Emptiness is tested at deletion time, so a directory still holding young,
                // unmatched or too deep entries is kept; a null list, as for a vanished directory,
                // is also skipped.
                if (list != null && list.length == 0)
                {
                    if (owner.isDebugMask(2 /*low level dbg*/))
                    {
                        UserMsg.log(owner.getName() + ": Deleting directory " + file.getAbsolutePath());
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * Captures a file's size, last-modified time and absolute path when it is chosen for deletion.
     */
    protected class FileSpec
    {
        long _length;
        long _lastModified;
        String _absolutePath;

        public FileSpec(File file)
        {
            _length = file.length();
            _lastModified = file.lastModified();
            _absolutePath = file.getAbsolutePath();
        }

        public File file()
        {
            return(new File(_absolutePath));
        }
    }
}
