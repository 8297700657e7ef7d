package kmi.smarts.module;

/**
 * Behaves as ChannelExtractor; only the reported category differs.
 */
public class PreExtractor extends ChannelExtractor
	{
	/**
	 * Returns the category for this module
	 */
	public String getCategory()
		{
		return("ChannelExtractor");
		}
	}
