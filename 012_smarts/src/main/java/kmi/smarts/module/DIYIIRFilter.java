/*
 * Builds an IIR filter from a text file. Its first line that is neither blank nor starting with
 * ';' holds the gain, and each later such line holds a b coefficient and an a coefficient. A
 * counting pass sizes the arrays, leaving out the gain line. A second pass fills the arrays and
 * the gain, and then an IIRFilterImpl1 receives them with the configured group delay and
 * decimation factor.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.seismic.IIRFilterImpl1;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;

public class DIYIIRFilter extends FilterBase
{
	protected void onCreate() throws SMARTSException
	{
		int nSettle = getConfig().getInt("SamplesToSettle", 0);
		int fac = getConfig().getInt("DecimationFactor", -1);
		int delay = getConfig().getInt("GroupDelay", -1);
		String fn = getConfig().getValue("Coefficients", "");

		// DecimationFactor and GroupDelay default to -1, so both must be configured; a delay of 0
		// is accepted.
		if (fn.length() == 0 || fac <= 0 || delay < 0)
			throw new SMARTSException("Invalid coefficient file name, decimation factor or group delay.");

		// Step 1: Count the number of coefficients
		int nCoefs = 0;
		double gain = 0;
		double[] a = null;
		double[] b = null;

		try
		{
			BufferedReader br = new BufferedReader(new FileReader(fn));
			String line;
			boolean first = true;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(";") || line.length() <= 0)
					continue;
				// The first counted line is the gain, so it adds no coefficient slot.
				if (first)
					first = false;
				else
					nCoefs++;
			}
			br.close();
		}
		catch (IOException e)
		{
			throw new SMARTSException("Problems reading coefficients file");
		}

		// Step 2: Allocate
		a = new double[nCoefs];
		b = new double[nCoefs];

		// Step 3: Read the coefficients
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(fn));
			String line;
			boolean first = true;
			int indx = 0;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(";") || line.length() <= 0)
					continue;
				StringTokenizer st = new StringTokenizer(line, " \r\n\t");

				if (first)
				{
					// Read the gain
					first = false;
					if (st.countTokens() != 1)
						throw new SMARTSException("Wrong gain count");
					gain = Misc.atod(st.nextToken());
				}
				else
				{
					// Read coeff pairs
					if (st.countTokens() != 2)
						throw new SMARTSException("Wrong coefficient count");
					// Pairs are read b first, then a: the lines "0.5", "1.0 1.0" and "0.2 -0.3"
					// give gain 0.5, b = {1.0, 0.2} and a = {1.0, -0.3}.
					b[indx] = Misc.atod(st.nextToken());
					a[indx++] = Misc.atod(st.nextToken());
				}
			}
			br.close();
		}
		catch (IOException e)
		{
			throw new SMARTSException("Problems reading coefficients file");
		}
		finally
		{
			// Also closes the reader when a token-count check throws partway through the file.
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// Step 4: Create the filter for operation
		IIRFilterImpl1 filt = new IIRFilterImpl1(nSettle);
		filt.setCoefficients(a, b, gain, delay, fac);

		_filter = filt;
	}
}
