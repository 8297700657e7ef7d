/*
 * A checked Throwable, not an Exception, carrying an optional detail message.
 */
package kmi.filtergen;

class PlotDataException extends Throwable {

  public PlotDataException() {
  
  };
  
  public PlotDataException(String detailed) {
    super(detailed);
  };

};
