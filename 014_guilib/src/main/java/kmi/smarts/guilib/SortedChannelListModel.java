package kmi.smarts.guilib;

import java.util.StringTokenizer;

import javax.swing.DefaultListModel;

import kmi.tools.Misc;

/**
 *  A model that keeps sad/sds channels sorted
 *
 */
public class SortedChannelListModel extends DefaultListModel {
    // Option not to allow dups
    boolean _allowDuplicates = true;
    
    /**
    * Simple ctor
    * @param allowDuplicates
    */
    public SortedChannelListModel(boolean allowDuplicates) {
        // Set flag
        _allowDuplicates = allowDuplicates;
    }
    
    /**
     * Insert in order, assumes: ALUM.UW.0000.BHN
     * @param obj
     */
    public void addElement(Object obj) {
        // The sort key is Misc.atoi of the first dot token from index 3, then of the second token
        // from index 2. A new entry goes before the first entry with a strictly larger key, so
        // equal keys keep insertion order.
        int added = 0, len = size();
        String currentRoot = (String)obj;
        // Duplicates are detected with equals on the full string.
        if(!_allowDuplicates && contains(currentRoot))
            return;
        String post = "";
        StringTokenizer st, st2 = new StringTokenizer(currentRoot, ".");
        int currentUnit = -1, currentFreq = -1;
        // Names with fewer than two dot-separated parts are ignored.
        if(st2.countTokens() < 2)
            return; // Junk
        currentUnit = Misc.atoi(st2.nextToken().substring(3));
        currentFreq = Misc.atoi(st2.nextToken().substring(2));
        for(int x = 0; x<len; x++) {
            post = (String)elementAt(x);
            st = new StringTokenizer(post, ".");
            int unit = -1, freq = -1;
            // A malformed existing entry ends the scan and the new name is not added.
            if(st.countTokens() < 2)
                return; // Junk
            unit = Misc.atoi(st.nextToken().substring(3));
            freq = Misc.atoi(st.nextToken().substring(2));

            if(currentUnit < unit || (currentUnit == unit  && currentFreq < freq)) {
                insertElementAt(currentRoot, x);
                added++;
                return;
            }
        }
        if(added == 0) {
            super.addElement(currentRoot);
        }
    } // addElement()

    /**
     * Add every element
     * @param elems
     */
    public void addElements(String[] elems)
    {
        for(int x = 0; x<elems.length; x++)
            addElement(elems[x]);
    }

    /**
     * Set flag
     * @param newState
     */
    public void allowDuplicates(boolean newState) {
        this._allowDuplicates = newState;
    }

} // public class SortedChannelListModel extends DefaultListModel
