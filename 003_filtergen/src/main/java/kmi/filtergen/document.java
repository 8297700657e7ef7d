/*
 * Writes optional plain-text documentation of a generated filter, keeping all its state in static
 * fields. openDoc derives a file name from the design and filter type. Only when doFilterDoc is
 * true does it open that file, either appending or replacing it, and new files get a header with a
 * date stamp. writeDoc then prints lines to the shared PrintWriter, so openDoc must run first.
 * Progress messages are echoed to standard output.
 */
package kmi.filtergen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public class document {

    public static final String EOL = System.getProperty("line.separator");

    // Set 'doFilterDoc' true  to turn on filter documentation:
  public static boolean doFilterDoc = false;
  public static String fds;
  public static String docname_base = new String("filterDoc-");
  public static String docname_ext = new String(".txt");

  public static String filename_blp = new String("BW-LP");
  public static String filename_bhp = new String("BW-HP");
  public static String filename_bbp = new String("BW-BP");

  public static String filename_c1lp = new String("C1-LP");
  public static String filename_c1hp = new String("C1-HP");
  public static String filename_c1bp = new String("C1-BP");

  public static String filename_c2lp = new String("C2-LP");
  public static String filename_c2hp = new String("C2-HP");
  public static String filename_c2bp = new String("C2-BP");

  public static String filename_ellp = new String("EL-LP");
  public static String filename_elhp = new String("EL-HP");
  public static String filename_elbp = new String("EL-BP");

  public static String filename = "";
  public static String basename = "";

  public static File file;

  public static boolean filter_doc;
  public static boolean append_doc;
  public static PrintWriter fdFile;

  static String _year  = "";
  static int _month = -1;
  static String _day = "";
  static String _hour = "";
  static String _minute = "";
  static String _second = "";


// Class constants:

// Design types:

  public static String[] design_identifier = { "Butterworth  (IIR)" };

  /**
   * Values expected for openDoc's des_typ; each one selects one family of file-name prefixes.
   */
  static final int Butterw = 0;
  static final int Chebyshev_T1 = 1;
  static final int Chebyshev_T2 = 2;
  static final int EllipticF = 3;

// Filter identifier:

 public static String[] filter_identifier = { "Low pass ",
					      "High pass ",
					      "Band pass " } ;

      /**
       * Values expected for openDoc's filter_type; 1, 2 and 4 select the low, high and band pass
       * names.
       */
      static final int LOWPASS = 1;
      static final int HIGHPASS = 2;
      static final int BANDPASS = 4;



  /**
   * Assigns the static flags through this, so constructing any instance resets them for every user
   * of the class.
   */
  public document()   {

      this.filter_doc = false;
      this.append_doc = false;

      fds = null;

  } /* constructor */


  /**
   * Example: des_typ 1 with filter_type 2 gives filterDoc-C1-HP.txt. A filter_type other than 1, 2
   * or 4 keeps the basename from the previous call. An unknown design leaves filename unchanged
   * (empty on first use) but still reaches the file-opening block.
   */
  static public void openDoc( boolean append, int filter_type, int des_typ )   {


// documentation for Filter program
// file name format:  filterDoc-<design>-<type>.txt
// The filter design is represented by the below class constants,
// and not the filter type.


       appendl:  {

// Design type will be inserted into file name.
	if ( des_typ == Butterw )    {
	   if ( filter_type == 1 ) { basename = filename_blp; }
	   else if ( filter_type == 2 ) { basename = filename_bhp; }
	   else if ( filter_type == 4 ) { basename = filename_bbp; }
	   filename = new StringBuffer().append(docname_base)
                                        .append(basename).append(docname_ext).toString();
        }
	else if ( des_typ == Chebyshev_T1 )  {
	   if ( filter_type == 1 ) { basename = filename_c1lp; }
	   else if ( filter_type == 2 ) { basename = filename_c1hp; }
	   else if ( filter_type == 4 ) { basename = filename_c1bp; }
	   filename = new StringBuffer().append(docname_base)
                                        .append(basename).append(docname_ext).toString();
        }
	else if ( des_typ == Chebyshev_T2 )   {
	   if ( filter_type == 1 ) { basename = filename_c2lp; }
	   else if ( filter_type == 2  ) { basename = filename_c2hp; }
	   else if ( filter_type == BANDPASS ) { basename = filename_c2bp; }
	   filename = new StringBuffer().append(docname_base)
                                        .append(basename).append(docname_ext).toString();
	}
	else if ( des_typ == EllipticF )   {
	   if ( filter_type == LOWPASS ) { basename = filename_ellp; }
	   else if ( filter_type == HIGHPASS ) { basename = filename_elhp; }
	   else if ( filter_type == BANDPASS ) { basename = filename_elbp; }
	   filename = new StringBuffer().append(docname_base)
                                        .append(basename).append(docname_ext).toString();
	}
        else {
	    System.out.println("Illegal filter Design type selected.  Select again.");
        }


      if (  doFilterDoc )   {

       // Closes the writer from any earlier call before replacing it.
       if ( fdFile != null )   fdFile.close();
       file = new File(filename);
       try {
	  if ( append )   {
// file is never deleted.
	    if ( file.exists()   )
		System.out.println("...  append = true  "
          + filename +" exists" );
	    else
		System.out.println("...  append = true  "
          + filename +" does not exist, open new" );

	    // The true flag makes FileWriter append to an existing file, or create the file if it is
	    // absent.
	    FileWriter   writer = new FileWriter(file, true);
	    BufferedWriter buf_out = new BufferedWriter(writer);
 	    // Auto-flush is on, so each println reaches the file without an explicit flush.
 	    fdFile = new PrintWriter(buf_out, true);

	    fdFile.println(filename + "  opened new or appended to existing file");
	    System.out.println( "...   "
                                + filename + "  opened new or appended to existing file");
            fdFile.println( "ver. 0.0.1  Feb 4, 2009" + EOL );
            System.out.println( "ver. 0.0.1  Feb 4, 2009" + EOL );

          }  // if
	  else {
	    // An existing file is deleted, and the writer below starts a new one.
	    if ( file.exists()   )   file.delete();
	    else
		 System.out.println("...   append = false  no "
          + filename +" exists  open new" );

	    FileWriter   writer = new FileWriter(file);
	    BufferedWriter buf_out = new BufferedWriter(writer);
 	    fdFile = new PrintWriter(buf_out, true);

            fdFile.println( filename );
	    System.out.println( "...   opened  -- " +
               filename +" new file" );

            fdFile.println( "ver. 0.0.1  Feb 4, 2009" + EOL );
            System.out.println( "ver. 0.0.1  Feb 4, 2009");

// Date stamp: month/day/year  hour:minute

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));
                String sSeconds = "";
		int minutes = c.get(Calendar.MINUTE);
		String sMinutes = minutes + "";

		// Calendar.MONTH counts from 0, hence the +1. Minutes are not zero-padded, so 9:05 prints
		// as 9:5.
		String sMonth = (c.get(Calendar.MONTH)+1)  + "";
		String sDay = c.get(Calendar.DAY_OF_MONTH) + "";
		String sYear = c.get(Calendar.YEAR) + "";
		String sHour = c.get(Calendar.HOUR_OF_DAY) + "";
            String date = ( sMonth + "/" + sDay + "/" + sYear +
				"  " + sHour + ":" + sMinutes + EOL);

// begin entry:
            fdFile.println( "Filter generated: " + date );

          }  // else

          } catch( IOException exSH ) {
             // On failure only a message is printed, and fdFile keeps its earlier value: a closed
             // writer, or null on first use.
             System.err.println(exSH + "I/O error opening Debug file");
          } // catch

     } // if
    } // appendl:

  } // openDoc



  /**
   * Needs a prior openDoc with doFilterDoc true; otherwise fdFile is null and println throws
   * NullPointerException. Returns 1 in every case.
   */
  static public int writeDoc( String line_out )  {


	fdFile.println( line_out );

   return 1;

  } /* writeDoc */




}  //  document
