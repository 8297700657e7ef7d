/*
 * Builds an FIR filter from a text file holding one coefficient per line, skipping blank lines and
 * lines starting with ';'. The file is read twice: first to count the values so the array has the
 * exact size, then to parse them in order. The finished filter goes to _filter with the configured
 * settle count and decimation factor.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import kmi.seismic.FIRFilterImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;

public class DIYFIRFilter extends FilterBase
{
	protected void onCreate() throws SMARTSException
	{
		int nSettle = getConfig().getInt("SamplesToSettle", 0);
		int fac = getConfig().getInt("DecimationFactor", -1);
		String fn = getConfig().getValue("Coefficients", "");

		// DecimationFactor defaults to -1, so it must be set to a positive value.
		if (fn.length() == 0 || fac <= 0)
			throw new SMARTSException("Invalid Coefficients or decimation factor.");

		// Step 1: Count the number of coefficients
		int nCoefs = 0;
		double[] coef = null;

		try
		{
			BufferedReader br = new BufferedReader(new FileReader(fn));
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(";") || line.length() <= 0)
					continue;
				nCoefs++;
			}
			br.close();
		}
		catch (IOException e)
		{
			throw new SMARTSException("Problems reading coefficients file.");
		}

		// Step 2: Allocate
		coef = new double[nCoefs];

		// Step 3: Read the coefficients
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(fn));
			String line;
			int indx = 0;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(";") || line.length() <= 0)
					continue;
				// The indexes line up with the count from the first pass because both passes apply
				// the same skip rule.
				coef[indx++] = Misc.atod(line);
			}
			br.close();
		}
		catch (IOException e)
		{
			throw new SMARTSException("Problems reading coefficients file.");
		}

		// Step 4: Create the filter for operation
		_filter = new FIRFilterImpl(nSettle);
		_filter.setCoefficients(coef, fac);
	}
}
