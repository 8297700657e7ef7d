/*
 * Starts the program by opening a FilterScreen that writes results to the static path, with no
 * config file.
 */
package kmi.filtergen;

public class Filter {
   public static String path = 
	new String ("E:\\FilterProject\\ResultFile\\");

   public static void main (String[] arg) {
      FilterScreen screen = new FilterScreen (path, null, null);
      screen.pack();
      screen.show();
   }
}
