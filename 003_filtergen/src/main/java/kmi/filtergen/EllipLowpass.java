/*
 * Computes, in the constructor, the second-order sections of an elliptic lowpass of the given
 * order from the passband loss and the passband/stopband edge ratio. Truncated series in qmod
 * give, for each section, the numerator term aa, the denominator terms bb and cc, its zeros and
 * its poles. An odd order adds one real pole at -pZero. hZero collects the overall gain factor.
 * The results are left in public arrays for the caller to read.
 */
package kmi.filtergen;

public class EllipLowpass {
	
	/**
	 * Section arrays are filled from index 1 up to numSecs, and index 0 stays 0. poles and zeros
	 * hold real and imaginary parts in pairs, with section j at 2(j-1) and 2(j-1)+1.
	 */
	public double[] aa = new double[40];
	public double[] bb = new double[40];
	public double[] cc = new double[40];
	public double[] poles = new double[40];
	public double[] zeros = new double[40];
	public int numSecs = 0;
	public double hZero = 0.0;
	public double pZero = 0.0;

	public int order;
	public double maxPassLoss; 
	public double omegaPass;
	public double omegaStop;

	EllipLowpass (int order, double maxPassLoss, double omegaPass, double omegaStop) {
	   this.order = order;
	   this.maxPassLoss = maxPassLoss;
	   this.omegaPass = omegaPass;
	   this.omegaStop = omegaStop;

	cauerCoeffs();
	}

	public void cauerCoeffs()
// a, b and c coefficients of 2nd order transfer functions 
// poles and zeros of 2nd order transfer functions
// number of 2nd order transfer functions
{
	double K, Kprime, q;
	double Kmod, Kprimemod, qmod;
	double epsilon;
	double xiprime;
	double u;
	double r, rprime, y, yprime;
	double betaprime;
	double sumd;
	double e;
	double w, ae;
	int i, j, turn, n;
	int N;
	double evenpole;

	N = order;

	ae = maxPassLoss;
	w = omegaPass/omegaStop; // K (mod 0)
	Kprime = Math.sqrt(1.0-w*w);
	// Example with omegaPass/omegaStop = 0.5: Kprime ≈ 0.866, its root ≈ 0.931, and q ≈
	// 0.5*0.069/1.931 ≈ 0.018. The higher powers in qmod are then negligible, so qmod ≈ q.
	q = 0.5*( (1.0 - Math.sqrt(Kprime))/
		  (1.0 + Math.sqrt(Kprime)) );
	qmod = 	150.0*Math.pow(q, 13) 
		+ 15.0*Math.pow(q, 9)
		+ 2.0*Math.pow(q, 5)
		+ q;
	// maxPassLoss must be positive; at 0 the denominator 10^0 - 1 is zero.
	e = Math.log((1.0 + Math.pow(10.0, ae/20.0))/
	    (Math.pow(10.0, ae/20.0) - 1.0))/
	    (2.0*N);
	sumd = 0.0;
	for(j=0; j<5; j++)  
	sumd = sumd + Math.pow(-1.0, j) * 
	     Math.pow(qmod, (j * (j + 1))) * 
	     sinh((2*j+1) * e);        
	epsilon = 2.0*sumd*Math.sqrt(Math.sqrt(qmod));
	sumd = 0.0;
	for(j=1; j<5; j++)
	sumd = sumd + Math.pow(-1.0, j) *
	     Math.pow(qmod, (j * j)) *
	     cosh(2*j * e);
	pZero = Math.abs(epsilon/(1.0 + 2.0*sumd));
	xiprime = Math.sqrt((1.0 + w*pZero*pZero)*
		(1.0 + pZero*pZero/w));     // xiprime (mod N)
	turn =1;
	// u = j for odd N and j - 0.5 for even N. For example, N = 4 gives two sections at u = 0.5 and
	// 1.5; N = 5 gives u = 1 and 2 plus one real pole.
	if(N % 2 == 1) turn = 0;            // turn = 0 means N odd
	n = (N - (N % 2))/2;         // second order stages
	numSecs = n;
	for(j=1; j<=n; j++) 
	{
		u = j - 0.5*turn;
		sumd = 0.0;
		for(i=0; i<=4; i++)
	            sumd = sumd + Math.pow(-1.0, i) *
		 	Math.pow(qmod, (i * (i + 1))) *
			Math.sin((2*i+1)*Math.PI*u/N);
			K = 2.0*sumd*Math.sqrt(Math.sqrt(qmod));
			sumd = 0.0;
		for(i=1; i<=4; i++)
		    sumd = sumd + Math.pow(-1.0, i) *
		        Math.pow(qmod, (i * i)) *
			Math.cos((2*i*Math.PI*u)/N);
			K = K/(1.0 + 2.0*sumd);
			Kmod = K;
			r = Kmod*Kmod;
			rprime = (1.0 - w*Kmod*Kmod)*
		     		(1.0 - Kmod*Kmod/w);
			Kprimemod = Math.sqrt(rprime);
				// Each section's zeros lie on the imaginary axis at ±sqrt(aa[j]), stored as the
				// pair (0, sqrt(aa[j])).
				aa[j] = 1.0/r;
				zeros[2*(j-1)] = 0.0;
				zeros[2*(j-1)+1] = Math.sqrt(aa[j]);
				y = 1.0 + Math.pow(pZero*Kmod, 2.0);
				yprime = 2.0 * pZero * Kprimemod;
				bb[j] = yprime/y;
				y = y * y;
				cc[j] = (Math.pow(pZero*Kprimemod, 2.0) +
					Math.pow(Kmod*xiprime, 2.0))/y;
			betaprime = bb[j]*bb[j] - 4.0*cc[j];
			// A negative discriminant of s^2 + bb s + cc gives a complex pair, stored as its real
			// part and positive imaginary part. Otherwise only one real root is stored.
			if(betaprime<0.0) 
			{
				poles[2*(j-1)] = -0.5*bb[j];
				poles[2*(j-1)+1] = 0.5*Math.sqrt(-betaprime);
			} 
			else 
			{
				poles[2*(j-1)] = -0.5*bb[j] +
					0.5*Math.sqrt(betaprime);
					poles[2*(j-1)+1] = 0.0;
			}
	}
	// After the loop j equals n+1, so the odd-order real pole goes into slot 2n. With 40 slots,
	// orders above 40 index past the arrays.
	if(turn == 0) {
		poles[2*(j-1)] = -pZero;
		poles[2*(j-1)+1] = 0.0;
	}
	// hZero is the product of cc[j]/aa[j] over all sections, times pZero for odd order or
	// 10^(-maxPassLoss/20) for even order.
	evenpole = 1.0;
	for(j=1; j<=n; j++) {
		evenpole = evenpole * cc[j] / aa[j];
	}
	if(N % 2 == 1) {
		evenpole = evenpole * pZero;
	} else {
			epsilon = Math.pow(10.0, maxPassLoss/-20.0);
			evenpole = evenpole * epsilon;
	}
	hZero = evenpole; 
 	
}
public double cosh(double x) {

	return (Math.exp(x)+Math.exp(-x))/2.0;
}
public double sinh(double x) {

	return (Math.exp(x)-Math.exp(-x))/2.0;
}
}
