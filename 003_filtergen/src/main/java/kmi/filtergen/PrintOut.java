package kmi.filtergen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/***********************************************************
 * 
 *                  PrintOut.java
 *
 *    This class prints the results for the user.  The polar 
 *    and rectangular coordinates of the zeros and poles, gain,
 *    and the results for the calculations of the OASIS algorithm
 *    are printed
 ***********************************************************/

public class PrintOut
{
	/**
	 * Screen that supplies the parameters, best values, corners and result lists, and that
	 * receives the gain and section coefficients.
	 */
	FilterScreen callingScreen;
	public static final String EOL = System.getProperty("line.separator");
	/**
	 * Used as a prefix so the blank line it makes still starts with ';' like every header line.
	 */
	public static final String commentEOL = "; "+System.getProperty("line.separator");
	
	//maximum number of results expected
	static final int MAXBest = 100;
	/**
	 * numArr and denArr are not read in this class.
	 */
	double [] numArr = new double[MAXBest];
	double[] denArr = new double[MAXBest];
	/**
	 * Three coefficients per second-order section: z^0, z^-1, z^-2.
	 */
	static final int SLEN = 3; //length of coeffi_a matrix	
	static final double pi = 3.141592653589793;
	static final double pi2 = 2.0*pi;
	
	/**
	 * Full temp name is outname_base + basename + tempname_ext.
	 */
	public static String outname_base = new String("filter-"); // Base name of the program output filter data file
	public static String outname_ext = new String(".out"); 	// Default extension of the program output filter data file
	public static String tempname_ext = new String(".tmp");  // Temporary extension of the program output filter data file
	public String tempname = "";
	public String outname = "";
	
	// local variables for parameter values, passed from user input after the optimization is computed
	int num_deg;		//numerator polynomial degree (or no of zeros)
	int denom_deg;		//denominator polynomial degree (or no of poles)
	int nzlin_pair;		//number of zeroes lying on the line number
	int nzallp_pair;	//all rectangular coordinate zeros pairs and the fist zero on the line
	int no_zero_radii;	// no. of zeros radii values
	int no_zero_angles;	// no. of zero angle values
	int no_pole_radii;	// no. of pole radii values
	int no_pole_angles;	// no. of pole angle values
	int no_linzero_radii;	// no. of zero radius lying on line values
	int no_linzero_angles;	// no. of zero angle values lying on line
	int no_allp_radii;		// no. of zero radius lying on line values for all rectangular coordinates
	int no_allp_angles;		// no. of zero angle values lying on line for all rectangular coordinates
	
	int zr_start;			// start index of the zeros radii
	int zr_stop;			// last index of the zeros radii
	int za_start;			// start index of the zeros angles
	int za_stop;			// last index of the zeros angles
	int pr_start;			// start index of the pole radii 
	int pr_stop;			// last index of pole radii
	int pa_start;			// start index of the pole angles
	int pa_stop;			// last index of the pole angles
	int zlr_start;			// start index of the linear zeros radii 
	int zlr_stop;			// last index of linear zeros radii
	int zla_start;			// start index of the linear zeros angles 
	int zla_stop;			// last index of linear zeros angles
	int zar_start;			// start index of the all rectangular coordinates linear zero radii 
	int zar_stop;			// last index of all rectangular coordinates linear zero radii
	int zaa_start;			// start index of the all rectangular coordinates linear zero angles
	int zaa_stop;			// last index of  all rectangular coordinates linear zero angles
	
	//temporary variables 
	int rightm = 0;	            // Rightmost Pole
	int leftm = 0;              // Leftmost Zero
	public PrintOut(FilterScreen callingScreen)
	{
		this.callingScreen = callingScreen;	
	}
	
	/**
	 * pzp must hold at least 28 entries in this fixed order: counts first (0-11), then start/stop
	 * index pairs (12-27). A stop index is the last index included. best[0] is the gain, so a
	 * start of 0 means the block is absent.
	 */
	public void setPZparameters(int[] pzp)
	{
		num_deg = pzp[0];
		denom_deg = pzp[1];
		nzlin_pair = pzp[2];
		nzallp_pair = pzp[3];
		no_zero_radii = pzp[4];
		no_zero_angles = pzp[5];
		no_pole_radii = pzp[6];
		no_pole_angles = pzp[7];
		no_linzero_radii = pzp[8];
		no_linzero_angles = pzp[9];
		no_allp_radii = pzp[10];
		no_allp_angles = pzp[11];
		zr_start = pzp[12];
		zr_stop = pzp[13];
		za_start = pzp[14];
		za_stop = pzp[15];
		pr_start = pzp[16];
		pr_stop = pzp[17];
		pa_start = pzp[18];
		pa_stop = pzp[19];
		zlr_start = pzp[20];
		zlr_stop = pzp[21];
		zla_start = pzp[22];
		zla_stop = pzp[23];
		zar_start = pzp[24];
		zar_stop = pzp[25];
		zaa_start = pzp[26];
		zaa_stop = pzp[27];		
	}	

	public void setResults(int r, int l)
	{
		this.rightm = r;
	    this.leftm = l;		
	}	
	
	/**
	 * Writes the filter description and coefficients to the temp file. It also stores section
	 * coefficients and the gain in callingScreen, and echoes to the document log when doFilterDoc
	 * is set.
	 */
	public void printResult()
	{		
		double[] work = new double[MAXBest]; //scratch array, not used
		double[] work1 = new double[MAXBest]; //zero and pole values, zero radii folded into the unit circle
		double[] work2 = new double[MAXBest]; //zero radius pairs, angle pairs and squared gain

		if(document.doFilterDoc) 
		{
			document.fds = "...  po:  Start printResult()";
			System.out.println(document.fds);
			document.writeDoc(document.fds);
		}
		
		// Fixed 9 decimals without grouping separators, so coordinates line up in the file.
		DecimalFormat ff = new DecimalFormat();
		ff.setMinimumFractionDigits(9);
		ff.setMaximumFractionDigits(9);
		ff.setGroupingUsed(false);
		
		// Scientific notation with eight fraction digits and a two-digit minimum exponent.
		DecimalFormat ff2 = new DecimalFormat("#.00000000E00");

		setPZparameters(callingScreen.getPZparameters());
		if(document.doFilterDoc) 
		{
			document.fds = "po  pr()  copy PZ parameters";
			System.out.println(document.fds);
			document.writeDoc(document.fds);
		}	
		
		if(document.doFilterDoc) 
		{
			document.fds = EOL+"num_deg = " +num_deg+EOL+"denom_deg = " +denom_deg+EOL+"nzlin_pair = " +
			nzlin_pair+EOL+"nzallp_pair = " +nzallp_pair+EOL+"no_zero_radii = " +no_zero_radii+EOL+
			"no_zero_angles = " +no_zero_angles+EOL+"no_pole_radii = " +no_pole_radii+ EOL+"no_pole_angles = " +
			no_pole_angles+EOL+"no_linzero_radii = " +no_linzero_radii+ EOL+"no_linzero_angles = " +
			no_linzero_angles+EOL+"no_allp_radii = " +no_allp_radii+EOL+"no_allp_angles = " +
			no_allp_angles+EOL+"zr_start = " +zr_start+EOL+"zr_stop = " +zr_stop+ EOL+"za_start = " +
			za_start+EOL+"za_stop = " +za_stop+EOL+"pr_start = " +pr_start+EOL+"pr_stop = " +
			pr_stop+EOL+"pa_start = " +pa_start+EOL+"pa_stop = " +pa_stop+EOL+"zlr_start = " +
			zlr_start+EOL+"zlr_stop = " +zlr_stop+EOL+"zla_start = " +zla_start+EOL+"zla_stop = " +
			zla_stop+EOL+"zar_start = " +zar_start+EOL+"zar_stop = " +zar_stop+EOL+"zaa_start = " +
			zaa_start+EOL+"zaa_stop = " +zaa_stop+EOL;
	
			System.out.println(document.fds);
			document.writeDoc(document.fds);
		}		
		
		int i;
		
		// rectangular coordinates variables
		double  x;  //x coordinate of pole or zero location
		double  y;  //y coordinate of pole or zero location

		int anySection = 0;
		
		//write results to the temporary output file
		try 
		{
			tempname = outname_base + document.basename + tempname_ext;
			// Every line written to this file starts with ';' except the gain and coefficient
			// lines at the end. For basename "bp" the file is "filter-bp.tmp".
			FileOutputStream out3 = new FileOutputStream(tempname);
			PrintStream  fil1 = new PrintStream(out3,false);

			double[] best = callingScreen.getBest();
			
			// get array of Zeros and Poles from main screen 
			if(document.doFilterDoc) 
			{
				// pa_stop is taken as the last used index of best.
				for (i=0; i<=pa_stop;i++)
				{
					document.fds = "po  pr()  best["+i+"] = "+best[i];
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}
			}
			if(document.doFilterDoc) 
			{
				document.fds = EOL+
				"====== Zeros and Poles - Polar Coordinates ========";
				document.fds += EOL+
				"---------- Amplification -------------";
				document.fds+= EOL+"a0 = "+best[0];
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}	
			
			// best[0] is the overall gain a0.
			callingScreen.setGainResult(best[0]);
			work1[0] = best[0];
			work2[0] = best[0]*best[0];
			
			if((no_zero_radii > 0) && (zr_start > 0))
			{
				if(document.doFilterDoc) 
				{
					document.fds = "---------- Zero radii -------------";
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}	
				for(i=zr_start; i<=zr_stop; i++)
				{
					if(document.doFilterDoc) 
					{ 	
						document.fds = "zr("+(i-zr_start+1)+")="+best[i];
						System.out.println(document.fds);
						document.writeDoc(document.fds);
					}	
					// A zero radius above 1 is folded to 1/r here only, in work1. best keeps the
					// raw radius, so the rectangular zeros and numerator sections below use it
					// unfolded.
					if (best[i] > 1.0) work1[i] = 1.0/best[i];
					else work1[i] = best[i];
					// Each radius fills two work2 slots, 2*i-1 and 2*i. This keeps zr_stop and
					// za_stop at 49 or below while MAXBest is 100.
					work2[2*i-1] = work1[i];
					work2[2*i] = 1.0/work1[i];
					// work2[0] ends as a0 squared times each folded radius squared. For example
					// a0=2 with one zero radius 0.5 gives 4*0.25 = 1.
					work2[0] *= work1[i]*work1[i];
				}
				anySection = 1;
			}	
			
			if((no_zero_angles > 0)&&(za_start > 0))
			{
				if(document.doFilterDoc) 
				{
					document.fds = "---------- Zero angles ------------";
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}	
				for(i=za_start; i<=za_stop; i++)
				{
					if(document.doFilterDoc) 
					{
						document.fds = "za("+(i-za_start+1)+")="+best[i];
						System.out.println(document.fds);
						document.writeDoc(document.fds);		
					}		  
					work1[i]=best[i];
					work2[2*i-1] = work1[i];
					work2[2*i] = work1[i];
				}
				anySection = 1;
			}	

			if((no_pole_radii >0)&&(pr_start > 0))
			{
				if(document.doFilterDoc) 
				{
					document.fds = "---------- Pole radii -------------";
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}	
				for(i=pr_start; i<=pr_stop; i++)   
				{
					// Unlike zero radii, a pole radius above 1 is written back into best as 1/r.
					// The pole coordinates and coeffi_b_print below then only see radii of 1 or
					// less. For example r=1.25 becomes 0.8.
					if (best[i] > 1) best[i] = 1.0/best[i];
					work1[i] = best[i];	
					if(document.doFilterDoc) 
					{
						document.fds = "pr("+(i-pr_start+1)+")="+best[i];
						System.out.println(document.fds);
						document.writeDoc(document.fds);
					}		
				}
				anySection = 1;
			}
			if((no_pole_angles > 0) && (pa_start > 0))
			{
				if(document.doFilterDoc) 
				{
					document.fds = "---------- Pole angles ------------";
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}	
				for(i=pa_start; i <=pa_stop; i++)
				{
					if(document.doFilterDoc) 
					{
						// Angles in best are fractions of a full turn, and only pole angles are
						// shown in radians. For example 0.25 prints as about 1.5708.
						document.fds = "pa("+(i-pa_start+1)+")="+pi2*best[i];
						System.out.println(document.fds);
						document.writeDoc(document.fds);	
					}	  
					work1[i] = best[i];
				}
				anySection = 1;
			}
			
			// Poles are printed only when there are both zero angles and zero radii.
			if((no_zero_angles > 0) && (no_zero_radii > 0))  //start DATA block
			{
				fil1.println("; ==============Filter Specifications===========");
				fil1.println("; Type:  "+document.basename);
				fil1.println("; Sample Rate:  "+(double) callingScreen.getSampleRate());
				// Any bandpass flag among the four filter types prints two corners; otherwise only
				// the first corner is printed.
				if ((!Butterworth.bp_flag)&&(!Chebyshev1.bp_flag) ) 
				{ 
					if ((!Chebyshev2.bp_flag)&&(!Elliptic.bp_flag)) 
					{ 
						fil1.println("; Filter Corner:  "+callingScreen.getFirstCorner());
					}
					else
					{
						fil1.println("; Filter Corners:  "+callingScreen.getFirstCorner()+
								"   "+callingScreen.getSecondCorner());
					}
				}
				else
				{
					fil1.println("; Filter Corners:  "+callingScreen.getFirstCorner()+
							"   "+callingScreen.getSecondCorner());
				}
				fil1.println("; Attenuation:  "+callingScreen.getAttenuation());
				fil1.println("; Ripple:  "+callingScreen.getRipple());
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(System.currentTimeMillis()));

				String minutes = "";

				minutes = minutes + cal.get(Calendar.MINUTE);

				// Calendar.MONTH counts from 0, hence the +1. Minutes are not padded, so five past
				// nine prints as 9:5.
				String date =
					(cal.get(Calendar.MONTH) + 1) + "/" +
					cal.get(Calendar.DATE) + "/" +
					cal.get(Calendar.YEAR) + " " +
					cal.get(Calendar.HOUR_OF_DAY) + ":" +
					minutes;
				// commentEOL first writes a lone "; " line, so the blank separator still starts
				// with ';'.
				fil1.println(commentEOL + "; Filter generated:  "+ date);
				fil1.println(commentEOL+
								"; ============Rectangular Coordinates==========");
				fil1.println("; ------------- Gain -----------------------");
				fil1.println("; a0 = "+best[0]);
				fil1.println("; ------------- Zeros ----------------------");

				if(document.doFilterDoc) 
				{
					
					document.fds = EOL+
					"==========Rectangular Coordinates==========";
					document.fds += EOL+
					"------------- Gain -----------------------";
					document.fds += EOL+"a0 = "+best[0];
					document.fds += EOL+					
					"------------- Zeros ----------------------";
					System.out.println(document.fds);
					document.writeDoc(document.fds);
					
				}						
				
				for (i=0; i < no_zero_radii;i++)
				{
					// Angle and radius with the same offset i form one zero. The zero angles must
					// be at least as many as no_zero_radii.
					double angle = best[za_start+i]*pi2;

					double cosAngle = Math.cos(angle);
					double sinAngle = Math.sin(angle);
					x = best[zr_start+i] * cosAngle;
					y = best[zr_start+i] * sinAngle;
					
					fil1.println("; num["+i+"]  x= "+ff.format(x) + "  y= "+ff.format(y)) ;	
					if(document.doFilterDoc) 
					{
						document.fds = "num["+i+"]  x= "+ff.format(x) + "  y= "+ff.format(y);
						System.out.println(document.fds);
						document.writeDoc(document.fds);
					}	

       			}
				fil1.println("; ------------- Poles ----------------------"); //write note
				if(document.doFilterDoc) 
				{
					document.fds = "------------- Poles ----------------------"; //write note
					System.out.println(document.fds);
					document.writeDoc(document.fds);
				}
				for (i=0; i < no_pole_radii;i++)
				{
					double angle = best[pa_start+i]*pi2;


					double cosAngle = Math.cos(angle);
					double sinAngle = Math.sin(angle);
					x = best[pr_start+i] * cosAngle;
					y = best[pr_start+i] * sinAngle;
					fil1.println("; denom["+i+"]  x= "+ff.format(x) + "  y= "+ff.format(y)) ;	
					if(document.doFilterDoc) 
					{
						document.fds = "denom["+i+"]  x= "+ff.format(x) + "  y= "+ff.format(y);
						System.out.println(document.fds);
						document.writeDoc(document.fds);
					}	

				}
			}   // end DATA block
			//end printing rectangular coordinates of the filter specifications
			
			if(anySection == 0) 
			{ 
				fil1.close();
				return; // check if there is anything to do
			}		
			
			if(document.doFilterDoc) 
			{  //prepare information to be printed
				document.fds = EOL+
				"======First and second order sections=========";
				System.out.println(document.fds);
				document.writeDoc(document.fds);
			}			
			
			// Numerator sections are stored before denominator ones. Both read the pole radii
			// already folded above.
			coeffi_a_print(best, fil1);
		    coeffi_b_print(best, fil1);
		    
			//print results for result page and file
			//******************************************************************			
			//************** print numerator data
			switch(1)
			{      
				default:		    
				  {
					int ik1,ik2;
					ik1=0;
					ik2=0;
					int ssec2;
					
					for (ssec2=0;ssec2<no_zero_angles;ssec2++)
					{
 						if(document.doFilterDoc) 
						{					
							//numerator data in descending powers of Z
							document.fds 
							="a"+ssec2 +"=[1.0 "+callingScreen.getNumResults(ik2)
							+" "+callingScreen.getNumResults(ik2+1)+"]";
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						ik1++;
						ik2=ik2+2;
					}
					//**************end numerator data
					
					//************** print gain
					if(document.doFilterDoc) 
					{	
						document.fds = EOL+
						"k="+best[0]+EOL;
						System.out.println(document.fds);
						document.writeDoc(document.fds);	
					}	
					
					//**************
					//************** print denominator data
					int bk1 =0;
					int bk2 =0;
					int bsec2;
					
					for (bsec2=0;bsec2<no_pole_angles;bsec2++)
					{
 						if(document.doFilterDoc) 
						{
							//denominator data in descending powers of Z
							document.fds ="b"+bsec2 +"=[1.0 "
							+callingScreen.getDenomResults(bk2)
							+" "+callingScreen.getDenomResults(bk2+1)+"]";
							System.out.println(document.fds);
							document.writeDoc(document.fds);
						}
						bk1++;
						bk2=bk2+2;
					}
					//**************end denominator data
				  }
			}
			
			//Output to temp file .tmp also
			fil1.println(commentEOL+
			"; ========= OASIS coefficient format ===========");
			fil1.println("; [section denominator[0] & numerator[0] = 1.0 ]");
			fil1.println("; Results:");
			fil1.println("; ");

			//******************************
			// start write OASIS data
			//******************************

			//gain
			fil1.println(ff2.format(callingScreen.getGainResult()));
			// One line per index below denom_deg, pairing denominator result i with numerator
			// result i. This reads the flat lists, not whole sections.
			for (i=0; i<denom_deg; i++)
			{
				fil1.println(ff2.format(callingScreen.getDenomResults(i))+"   "+
														 ff2.format(callingScreen.getNumResults(i)));
			}
			
			//close temp tmp file
			fil1.close();
			
			if(document.doFilterDoc) 
			{
				document.fds = EOL+
				"Results:";
				document.fds += EOL+ff2.format(callingScreen.getGainResult());
				for (i=0; i<denom_deg; i++)
				{
					document.fds += EOL+ff2.format(callingScreen.getDenomResults(i))+"   "+
															 ff2.format(callingScreen.getNumResults(i));
				}
				System.out.println(document.fds);
				document.writeDoc(document.fds);		
			}				
			//end print results to result page
			//******************************************************************
		} catch (IOException e) { e.printStackTrace(); throw new RuntimeException("Cannot write " + tempname, e); }
	}  //end printout
       
	/******************************************************************
	 * safe_invert()
	 * 
	 * Returns 1/x, moving values very close to zero slightly away
	 * from zero to avoid a division by zero.
	 ******************************************************************/
	public double safe_invert(double x) 
	{
		double result;
	
		// Divisors within 1e-16 of zero are pushed 1e-16 away from zero. Exactly 0 takes the
		// negative branch, so 0 yields -1e16.
		if (Math.abs(x)>1.0E-16) 
		{
			result=1/x;
		}
		else 
		{
			if (x>0) 
			{
				result=1/(x+1.0E-16);
			}
			else 
			{
				result=1/(x-1.0E-16);
			}
		}
		return result;
	}

	/******************************************************************
	 * coeffi_a_print
	 * 
	 * Computes the second order numerator sections from the zeros
	 * and stores their coefficients in the calling screen.
	 ******************************************************************/
	public void coeffi_a_print(double best[],PrintStream pout) 
	{
		double[] work1=new double[SLEN]; 
		double[] work2=new double[SLEN];
		
		int h7,i1,x1,y1,i3;
		int sec3;
		
		for (h7=0;h7<SLEN;h7++) 
		{
			work2[h7]=0.0;
		}		
		
		sec3=0;

		// If the numerator has any zeros...
		if (num_deg!=0) 
		{
			for (y1=0;y1<SLEN;y1++) 
			{
				work1[y1]=0.0;
			}
			
			i1=0;
			work2[0]=1.0;
			
			// Bandpass Butterworth uses section [1, 0, -1], zeros at z=+1 and z=-1, whatever the
			// radii.
			if (Butterworth.bp_flag) 
			{ 
				work2[1]=0.0; 
				work2[2]=-1.0;
			}
			else 
			{
				work2[1]=-2.0*best[i1+zr_start]*Math.cos(pi2*best[i1+za_start]);
				work2[2]=best[i1+zr_start]*best[i1+zr_start];
			}
			
			callingScreen.setNumResults(work2[1]);
			callingScreen.setNumResults(work2[2]);

			sec3++;
			i1++;
			
			for (i3=i1;i3<no_zero_angles;i3++) 
			{
				if (Butterworth.bp_flag) 
				{    
					work1[1]=0.0; 
					work1[2]=-1.0;
				}
				else 
				{
					work1[2]=best[i3+zr_start]*best[i3+zr_start];
					work1[1]=-2.0*best[i3+zr_start]*Math.cos(pi2*best[i3+za_start]);
				}
				work1[0]=1.0; 
				x1=3;
				
				callingScreen.setNumResults(work1[1]);
				callingScreen.setNumResults(work1[2]);
				sec3++;
			}
		}

		else 
		{
			// There are no zeros, just show the gain
			work2[0]=1.0;
			sec3++;
		}
	}   // end of coeffi_a
	
	/******************************************************************
	 * coeffi_b_print
	 * 
	 * Computes the second order denominator sections from the poles
	 * and stores their coefficients in the calling screen.
	 ******************************************************************/
	public void coeffi_b_print(double best[], PrintStream pout) 
	{
		double[] work1=new double[SLEN];
		double[] work2=new double[SLEN];
		
		int h7,i1,x1,y1,i3;
		int sec3;
		
		for (h7=0;h7<SLEN;h7++) 
		{
			work2[h7]=0.0;
		}	
		
		sec3=0;
		
		// If the denominator has any poles...
		if (denom_deg!=0) 
		{
			for (y1=0;y1<SLEN;y1++) 
			{
				work1[y1]=0.0;
			}
			
			i1=0;
			work2[0]=1.0;
			
			work2[1]= -2.0*best[i1+pr_start]*Math.cos(pi2*best[i1+pa_start]);
			work2[2]= best[i1+pr_start]*best[i1+pr_start];
			
			callingScreen.setDenomResults(work2[1]);
			callingScreen.setDenomResults(work2[2]);

			i1++;
			for (i3=i1;i3<no_pole_angles;i3++) 
			{
				work1[2]=best[i3+pr_start]*best[i3+pr_start];
				work1[1]=-2.0*best[i3+pr_start]*Math.cos(pi2*best[i3+pa_start]);
				work1[0]=1.0; 
				x1=3;
				
				callingScreen.setDenomResults(work1[1]);
				callingScreen.setDenomResults(work1[2]);
				sec3++;
			}
		}
		else 
		{
			// There are no poles, just show the gain
			work2[0]=1.0;
		}
	 }  // end of coeffi_b
} // end of PrintOut class
