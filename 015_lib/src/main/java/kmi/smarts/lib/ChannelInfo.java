/*
 * Holds descriptive settings for one channel (number, station, network, location and channel
 * codes, scaling factor, clock quality and an unexplained VIMNumber) behind plain setters and
 * getters. It also collects a list of mapped channel numbers. Strings default to empty and numbers
 * to zero until set.
 */
package kmi.smarts.lib;

import java.util.Vector;

public class ChannelInfo 
   {
   double   scalingFactor   = 0.;
   String   uniqueId        = "";
   int      chNumber        = 0;        // e.g. 1
   String   stationName     = "";
   String   networkCode     = "";
   String   locationCode    = ""; 
   String   chId            = "";
   int      VIMNumber       = 0;
   double   clockQuality    = 0.;
   /**
    * Holds Integer objects in the order they were added; duplicates are kept.
    */
   Vector   mappedChannels  = new Vector();

   public void setUniqueId( String s )       { uniqueId = s; }
   public void setScalingFactor( double d )  { scalingFactor = d; }
   public void setChNumber( int i )          { chNumber = i; }
   public void setClockQuality(double d)     { clockQuality = d; }
   public void setStationName(String s)      { stationName = s; }
   public void setNetworkCode(String s)      { networkCode = s; }
   public void setLocationCode(String s)     { locationCode = s; }
   public void setChannelId(String s)        { chId = s; }
   public void setVIMNumber(int i)           { VIMNumber = i; }

   public String getUniqueId()              { return uniqueId; }
   public double getScalingFactor()         { return scalingFactor; }
   public double getClockQuality()          { return clockQuality; }
   public int    getChNumber()              { return chNumber; }
   public String getStationName()           { return stationName; }
   public String getNetworkCode()           { return networkCode; }
   public String getLocationCode()          { return locationCode; }
   public String getChannelId()             { return chId; }
   public int    getVIMNumber()             { return VIMNumber; }

   /**
    * Appends without checking for repeats, so adding 3 twice yields {3, 3}.
    */
   public void addStructureMap(int mn)       { mappedChannels.add(new Integer(mn)); }
   public int[] getStructureMaps()
      { 
      // Builds a fresh array on each call, so editing it leaves the stored list unchanged; with no
      // maps it returns a zero-length array, not null.
      int [] a = new int[mappedChannels.size()];
      for (int i = 0; i < a.length; i++)
         a[i] = ((Integer)mappedChannels.elementAt(i)).intValue(); 
      return a;
      }
      
   }
