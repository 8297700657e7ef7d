package kmi.filtergen;

/**********************************************************************************
 * The PlotPoint object holds a single (x,y) point of a plot, with optional
 * error bar limits and a flag for connecting it to the next point.
 **********************************************************************************/

public class PlotPoint {
  /**
   * yLowEB and yHighEB are the error bar limits in y units. Like x and y, they start at 0.
   */
  public double x,y,yLowEB,yHighEB;
  public boolean
    connected = false,  // Connect point to next point?
    errorBar = false;   // Display error bar?
};
