package kmi.smarts.lib;

import java.util.Hashtable;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class PluginMgr implements PluginInterface {
	/**
	 * Both directories are relative to the working directory.
	 */
	private static final String _pluginDir =
		"." + Misc.FILESEP + "config" + Misc.FILESEP +
		"plugins" + Misc.FILESEP;
	private static final String _pluginLODir =
		"." + Misc.FILESEP + "config" + Misc.FILESEP +
		"pluginlo" + Misc.FILESEP;
	
	private ConfigFile _cfg;
	private Parameters _mConfig;
	/**
	 * Built chains, keyed by the object's unique id.
	 */
	private Hashtable _chainTable;

	/**
	 * The named file is read from the pluginlo directory, while chain files come from the plugins
	 * directory.
	 */
	PluginMgr(Parameters mConfig, String fname)
		throws Exception
	{
		_cfg = null;
		_mConfig = null;
		_chainTable = new Hashtable();

		// Create ConfigFile object
		_cfg = new ConfigFile(_pluginLODir + fname);

		// Read file
		_cfg.read();

		_mConfig = mConfig;
	}

	/**
	 * Returns path to plugin chain directory
	 */
	public static String getPluginDir() { return _pluginDir; }

	/**
	 * Returns path to plugin chain LO directory
	 */
	public static String getPluginLODir() { return _pluginLODir; }
	
	public SMARTSData process(SMARTSData obj) {
		// If chain has already been created, use it.
		PluginChain chain = (PluginChain)_chainTable.get(obj.getUniqId());
		if( chain != null ) {
			return chain.process(obj);
		}

		// Get list of _plugins in chain from config file
		String pluginNames = _cfg.getValue(obj.getUniqId());
		if( pluginNames == null ) {
			// Ids with no entry of their own fall back to the "Default" chain.
			pluginNames = _cfg.getValue("Default");
		}

		// None specified
		if( pluginNames == null ) {
			// With no chain configured the object passes through unchanged.
			return obj;
		}

		// Create chain
		try {
			chain = new PluginChain(pluginNames, _mConfig);
			// A chain is cached only after it is built successfully. A failed build is retried,
			// and reported again, for each later object with the same id.
			_chainTable.put(obj.getUniqId(), chain);
			return chain.process(obj);
		}
		catch (Exception ex) {
			// Report exception
			UserMsg.error(ex.toString());

			// Return event on error
			return obj;
		}
	}
	
}
