/*
 * Builds a SimpleIIRFilterImpl from a text file holding one coefficient per line, skipping blank
 * lines and lines starting with ';', and stores it in _filter with a decimation factor of 1. A
 * counting pass sizes the array. A parsing pass then fills it and requires exactly one token on
 * every counted line.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.seismic.SimpleIIRFilterImpl;
import kmi.smarts.lib.FilterBase;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;

public class DIYSimpleIIRFilter extends FilterBase
{
	protected void onCreate() throws SMARTSException
	{
		int nSettle = getConfig().getInt("SamplesToSettle", 0);
		String fn = getConfig().getValue("Coefficients", "");

		// Only the file name is required; this filter reads no decimation or group delay setting.
		if (fn.length() == 0)
			throw new SMARTSException("Invalid coefficient file name.");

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
			throw new SMARTSException("Problems reading coefficients file");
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
				StringTokenizer st = new StringTokenizer(line, " \r\n\t");

				// Read coeffs
				if (st.countTokens() != 1)
				{
					// A line with several tokens was counted in the first pass but is rejected
					// here; the reader is closed before throwing.
					br.close();
					throw new SMARTSException("Wrong coefficient count");
				}
				coef[indx++] = Misc.atod(st.nextToken());
			}
			br.close();
		}
		catch (IOException e)
		{
			throw new SMARTSException("Problems reading coefficients file");
		}

		// Step 4: Create the filter for operation
		_filter = new SimpleIIRFilterImpl(nSettle);
		_filter.setCoefficients(coef, 1);
	}

	public String getCategory()
	{
		// Places this filter in the trigger filter category.
		return "TriggerFilter";
	}
}
