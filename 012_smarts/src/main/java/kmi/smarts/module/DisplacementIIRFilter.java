/*
 * Same file-driven IIR filter setup as DIYIIRFilter, reported under the "Filter" category.
 */
package kmi.smarts.module;

/**
 * Straight IIR
 *
 */
public class DisplacementIIRFilter extends DIYIIRFilter
{
	public String getCategory()
	{
		return "Filter";
	}
}
