package kmi.smarts.module;

/**
 * Behaves as DIYIIRFilter; only the reported category differs.
 */
public class PostIntegrationIIRFilter extends DIYIIRFilter
	{
	/**
	 * Returns the category for this module
	 */
	public String getCategory()
		{
		return("Filter");
		}
	}
