/*
 * Builds the problem objects named by the screen and runs one filter design, keeping its result in
 * rightm, leftm, filterorder, design_success and best. optStart prepares the first problem and
 * calls start_FilterDesign. start_FilterDesign checks the tolerance scheme, compares the parsed
 * filter type with the one chosen on the screen, and for the Butterworth choice copies
 * Butterworth's order, coefficients and pole/zero pointers into that problem. Every path reports
 * through callingScreen.setStatus. It then calls callingScreen.done() on success or badEnd()
 * otherwise. The remaining methods forward to the first problem.
 */
package kmi.filtergen;

public class Design {
	public final static String EOL = System.getProperty("line.separator");

public FilterScreen callingScreen;
public DEProblem[] deProblemArray;
public Data data;

/**
 * Index values compared with callingScreen.getDesignIdentifierIdx(); only Butterw leads to a
 * design in start_FilterDesign.
 */
static final int Butterw	= 0;
static final int Chebyshev_T1	= 1;
static final int Chebyshev_T2	= 2;
static final int EllipticF	= 3;

static final int EQUIRIPPLE	= 0;
static final int MAXFLAT	= 1;

/**
 * Degrees of the last design: start_FilterDesign sets both to the Butterworth order on success and
 * to 1 on any failure, and initLR sets them to 0.
 */
public int rightm	    = 0;
public int leftm	    = 0;
public int filterorder = 0;
public boolean design_success = false;

public int dim;
public int pr_start;
public int pr_stop;
public int pa_start;
public int pa_stop;
public int zr_start;
public int zr_stop;
public int zar_start;
public int zar_stop;

int MaxBest=100;
int MaxDegree=16;
public double[] best   = new double[MaxBest];//{best coefficient (0..dim-1),cost(dim)} 
/**
 * Counters held as fields rather than locals; the constructor's loop uses field i.
 */
int i,j,k,k1,k2;

public Design(FilterScreen optScreen) {
	callingScreen = optScreen;
	String[] problemIdentifiers = callingScreen.getProblemIdentifiers();
	deProblemArray = new DEProblem[problemIdentifiers.length];
	for (i=0; i<problemIdentifiers.length; i++) {
		try {
			// Each identifier is a simple class name resolved in this package and built with its
			// no-argument constructor. A failure is printed and leaves that slot null. Every later
			// call uses slot 0 only.
			Class problemClass = Class.forName("kmi.filtergen." + problemIdentifiers[i]);
			deProblemArray[i] = (DEProblem) problemClass.newInstance();
		}
		catch (Exception e) {
			System.err.println(e);
		}
	}
}

public void initProblem() {
	deProblemArray[0].initMisc(callingScreen);   //should check for probArrLen
}

public void resetProblem() {
	deProblemArray[0].initMisc(callingScreen);   //should check for probArrLen
}

public void initLR() {            //initLR:  initialize left and right filter degrees
	rightm = 0;
	leftm = 0;
}

/**
 * Prepares the tolerance scheme, pole/zero pointers and misc state of the first problem, then runs
 * the design, which checks the tolerance scheme again.
 */
public void optStart() {
	deProblemArray[0].init_tolerance_scheme(callingScreen);
	deProblemArray[0].computePoleZeroPointers(callingScreen);
	deProblemArray[0].initMisc(callingScreen);
	start_FilterDesign();
}

public void start_FilterDesign() {
  
	if (document.doFilterDoc) {
	  document.fds = "des  start_FilterDesign()";
	  document.writeDoc (document.fds);
	  }	

	int filtertype;
	// A zero result rejects the specification before parsing. Both degrees become 1, so the final
	// check cannot pass.
	if (deProblemArray[0].init_tolerance_scheme(callingScreen)==0) {
		callingScreen.setStatus("Invalid filter specifications!");
		rightm=1;
		leftm=1;
		filterorder=0;
		deProblemArray[0].setNumDeg(filterorder);
		deProblemArray[0].setDenomDeg(filterorder);
		badEnd();
		return;
	}
	filtertype = deProblemArray[0].parseToleranceScheme(callingScreen); 
	data = deProblemArray[0].data;
	int enteredtype;
	enteredtype=callingScreen.getFilterType();

	if (document.doFilterDoc) {
	  document.fds = "des:  sfd()  filtertype= " + filtertype 
		+ "  enteredtype= " + enteredtype + ",  1= lp, 2= hp, 4= bp";
	  document.writeDoc (document.fds);
	  }	

	// Example: the parsed type is 1 (lowpass) but the screen reports 2 (highpass). filtertype
	// becomes 0, which takes the invalid-specification branch below.
	if (filtertype != enteredtype) filtertype = 0;
	if (filtertype != 0) {
		if (callingScreen.getDesignIdentifierIdx() == Butterw) {
			Butterworth butter1 = new Butterworth(best,MaxDegree);
			butter1.set_data(data);
	if (document.doFilterDoc) {
	  document.fds = "des:  sfd()  start butter.real_filter_butterworth()";
	  document.writeDoc (document.fds);
	  }	

			// The returned order is the design degree; 0 means the Butterworth step produced no
			// design.
			filterorder=butter1.real_filter_butterworth();

			if (butter1.limit_flag)
			callingScreen.setFDS("Filter Degree (limited) :  ");
			else callingScreen.setFDS("Filter Degree :  ");
			if (filterorder==0) {
			callingScreen.setStatus("Invalid filter specifications!");
			rightm=1;
			leftm=1;
			filterorder=0;
			deProblemArray[0].setNumDeg(filterorder);
			deProblemArray[0].setDenomDeg(filterorder);
			badEnd();
			return;
			}

	if (document.doFilterDoc) {
	  document.fds = "des:  sfd()  after butter.real_filter_butterworth()" 
		+ "  filterorder= " + filterorder;
	  document.writeDoc (document.fds);
	  }	

			// best now refers to Butterworth's array. It is handed to the problem with equal
			// numerator and denominator degrees, and the recomputed pole/zero pointers are then
			// replaced by Butterworth's.
			best=butter1.getBest();
			deProblemArray[0].getBest(best);	
			deProblemArray[0].setNumDeg(filterorder);
			deProblemArray[0].setDenomDeg(filterorder);
			deProblemArray[0].computePoleZeroPointers(callingScreen);
			deProblemArray[0].setPZpointers(butter1.getPZpointers());
			rightm=filterorder;
			leftm=filterorder;
			callingScreen.setStatus("Butterworth Design successful");
			design_success = true;

	if (document.doFilterDoc) {
	  document.fds = "des  sfd()  Butterworth-Design successful";
	  document.writeDoc (document.fds);
	  }	



		}
		else {  
			// Any design index other than Butterw ends here.
			callingScreen.setStatus("Invalid filter selection!");
			rightm=1;
			leftm=1;
			filterorder=0;
			deProblemArray[0].setNumDeg(filterorder);
			deProblemArray[0].setDenomDeg(filterorder);
		}
	}
	else {    //unsuccessful design init
		callingScreen.setStatus("Invalid filter specifications!");
		rightm=1;
		leftm=1;
		filterorder=0;
		deProblemArray[0].setNumDeg(filterorder);
		deProblemArray[0].setDenomDeg(filterorder);
	}
	// Completion needs equal degrees of at least 2. For example, order 1 leaves design_success
	// true but still ends through badEnd.
	if((rightm==leftm) && (rightm>=2) && (leftm>=2)) callingScreen.done();
    else badEnd();
}

/**
 * Also sets the first problem's numerator and denominator degrees to 0.
 */
public void initDesignSuccessFlag() {   //initializes flag that indicates whether or not
// a design has been successful
	design_success = false;
	deProblemArray[0].setNumDeg(0);
	deProblemArray[0].setDenomDeg(0);
}
	
/**
 * Returns the screen to Ready and refreshes its buttons without calling done(), so no result is
 * printed.
 */
private void badEnd() {
	callingScreen.set_state("Ready");
	callingScreen.notify_of_state();

	if (document.doFilterDoc) {
	  document.fds = " des  sfd()  BAD END()  s= " 
		+ callingScreen.get_state() + "    r= " + rightm + "  l= " + leftm + " order= " + filterorder;
	  document.writeDoc (document.fds);
	  }	

}

public final double[] getBest(){ return best; }

public int get_rightm() { return rightm; }

public int get_leftm() { return leftm; }

public boolean checkSuccess() { return design_success; }

/**
 * This and the accessors below forward to the first problem.
 */
public double amag_ab(double[] ar, double[] ai, int lr, int nr, double sou) {
	return deProblemArray[0].amag_ab(ar,ai,lr,nr,sou);
}

public int get_a_degree() {
	return deProblemArray[0].get_a_degree();
}

public int get_b_degree() {
	return deProblemArray[0].get_b_degree();
}

public void reset_degs() {
	deProblemArray[0].reset_degrees();
}



public double[] coeffi_a(double[] w) { return deProblemArray[0].coeffi_a(w);}
public double[] coeffi_b(double[] w) { return deProblemArray[0].coeffi_b(w);}
public int[] getPZparameters() { return deProblemArray[0].getPZparameters(); }

}
