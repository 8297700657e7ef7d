/*
 * Feeds per-channel blocks of samples into one scope window for a station, creating the window
 * when needed and creating a new one after the user closes it. create stores the display settings
 * and adds a panel for the channel. addSamples passes each block through a per-channel
 * time-limited sorter and draws up to ten ready blocks, inserting a marker when the start times
 * jump. destroy closes the window and drops all sorters; create, destroy and the drawing path lock
 * on the proxy.
 */
package kmi.smarts.guilib;

import java.util.Hashtable;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.TimeLimitedSDSorter;

public class MultiScopeProxy {
   private String             _stationId = null;
   private String             _chanId = null;
   private String             _longChName = null;
   private MultiScopeFrame    _mscope = null;
   private int                _meanRemoval = -1;
   private boolean            _realTimeFFT = false;
   private boolean            _negative = false;
   private int                _minBitLevel = 15;
   private double             _cpv = 1.0f;
   private double             _sns = 1.25f;
   private String             _diagnostics = "";
   private Hashtable          _sorters = null;
   /**
    * Shared block of 100 zero samples (int arrays start at zero), drawn in place of missing data.
    */
   private final static int   _gapMarker[] = new int[100];

   // method to supply the mscope parameters
   public synchronized void create(String stationId, String longChName, 
                                   String chanId, int meanRemoval,
                                   boolean realTimeFFT, boolean negative, 
                                   int minBitLevel, double cpv, double sns, 
                                   String diagnostics) {
      _stationId = stationId;
      _chanId = chanId;
      _longChName = longChName;
      _meanRemoval = meanRemoval;
      _realTimeFFT = realTimeFFT;
      _negative = negative;
      _minBitLevel = minBitLevel;
      _cpv = cpv;
      _sns = sns;
      _diagnostics = diagnostics;

      // A window the user has closed is dropped first, so a fresh one is created below.
      if(isCreated() && _mscope.isClosed()) destroy();

      if(!isCreated()) {
         // create the mscope app
         _mscope = MultiScopeApp.createFrame("MScope "+_stationId);
      }
      // Checked again instead of using else, so a frame created just above also gets its panel.
      if(isCreated()) {
         _mscope.createPanel(_longChName, _chanId, false, _realTimeFFT, 
                             _negative, _minBitLevel, 
                             _cpv, _sns, _diagnostics);
         _mscope.setMeanRemoval(_chanId, _meanRemoval);
      }
 
   }
   
   public synchronized void destroy() {
      if(isCreated()) {
         _mscope.close();
         _mscope = null;
         // Sorters belong to the closed window, so a later window starts with empty queues and no
         // last start time.
         _sorters = null;
      }
   }
      
   public void addSamples(String chanId, SMARTSData d) {
      // Quick exit without the lock; the check is repeated inside it.
      if(!isCreated()) return;
      synchronized(this) {
         if(isCreated() && _mscope.isClosed()) {
            destroy();
         }
         if(isCreated()) {
            if(_sorters == null) {
               _sorters = new Hashtable();
            }
            if(!_sorters.containsKey(chanId)) {
               _sorters.put(chanId, new channelDetails());
            }

            channelDetails det = (channelDetails) _sorters.get(chanId);
            det._sorter.put(d);

            // Draws at most ten ready blocks per call, so time spent holding the lock stays
            // bounded.
            for(int i=0; i<10; i++) {
               SMARTSData s = det._sorter.get();
               if(s == null) break;

               // Skipped for a channel's first block (last time 0); e.g. last 1000 then 2500 gives
               // 1500 > 1010, so the marker is drawn before the block.
               if(det._lastStartTime != 0 && 
                  s.getStartTime() - det._lastStartTime > 1010) {
                  System.err.println("MultiScopeProxy gap detected: "+
                                     (s.getStartTime() - det._lastStartTime));
                  // add a 'gap-marker' to denote the gap
                  _mscope.addSamples(chanId, _gapMarker);
               }

               det._lastStartTime = s.getStartTime();
                    
               _mscope.addSamples(chanId, s.getSamples());
               _mscope.setSPS(chanId, s.getSPS());
               _mscope.render(chanId);
            }
         }
      }
   }

   public boolean isCreated() {
      return (_mscope != null);
   }

   public synchronized boolean isClosed(String chanId) {
      if(_mscope != null) {
         return _mscope.isClosed(chanId);
      } else {
         return true;
      }
   }

   public String getChanId() {
      return _chanId;
   }

   /**
    * Per-channel state: a sorter that holds incoming blocks, and the start time of the last block
    * drawn.
    */
   private class channelDetails {
      public TimeLimitedSDSorter _sorter;
      public long _lastStartTime = 0;

      public channelDetails() {
         _sorter = new TimeLimitedSDSorter(8);
      }
   }
}
