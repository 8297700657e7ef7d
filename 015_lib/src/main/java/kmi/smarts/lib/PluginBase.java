package kmi.smarts.lib;

import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
 * All plugins must inherit from this base class
 */
public abstract class PluginBase implements PluginInterface {
	/**
	 * Stays 0 until createPlugin sets it, so isDebugMask is false for any plugin built another
	 * way.
	 */
	private int _debugMask = 0;
	
	protected PluginBase() {}

	/**
	 * All plugins must implement an init() method.
	 * Called when the plugin is initially loaded.
	 * For example, it could open a network connection or read a file.
	 */
	protected abstract void init(Parameters params, 
		Parameters mParams) throws Exception;

	/**
	 * Returns true if any bit of the specified mask is set in the debug mask
	 */
	protected boolean isDebugMask(int mask) {
		return (_debugMask & mask) != 0;
	}
	
	/**
	 * Creates plugin instance
	 * @param packageName package prefix of the plugin class
	 * @param fname the plugin config file (eg, out.plg)
	 * @param mParams main configuration info
	 */
	public static PluginInterface createPlugin(String packageName,
		String fname, Parameters mParams) throws Exception {
		ConfigFile cfg = new ConfigFile(fname);
		cfg.read();

		// Get _type from plg file
		String _type = cfg.getValue("Type");
		// A plugin file without a Type entry cannot be loaded, so fail here with the file name in
		// the message.
		if( _type == null ) {
			throw new Exception("Missing 'Type' in " + fname);
		}

		// Instantiate object of type specified in plg file
		String className = packageName + _type;
		
		// The class name is the package prefix plus Type exactly as written. For example,
		// "kmi.smarts.plugin." + "Foo" gives kmi.smarts.plugin.Foo. That class needs a public
		// no-argument constructor and must extend PluginBase, or this cast throws.
		PluginBase obj = (PluginBase)Class.forName(className).newInstance();

		// The special debug mask parameter is used by this layer
		// to help debug plugins, ie, if a bit is set, the plugin
		// will implement some special function.
		obj._debugMask = cfg.getInt("DebugMask",0);

		// Initialize by calling the plugin's init() method
		obj.init(cfg, mParams);

		// Return instance of the object
		return (PluginInterface)obj;
	}
}
