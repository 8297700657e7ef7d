/*
 * Builds an ordered array of plugins from a space- or comma-separated name list, loading each one
 * from "<name>.plg" in the plugin directory through PluginBase.createPlugin. It then runs data
 * through them in list order, each plugin's output feeding the next. An empty list makes
 * construction throw.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Parameters;

/**
 * Plugin chain
 */
class PluginChain {
	private static final String _packageName = "kmi.smarts.plugin.";
	PluginInterface[] _plugins;

	public PluginChain(String pluginNames, Parameters mParams) throws Exception {
		_plugins = null;	// default

		// Break into tokens
		StringTokenizer st = new StringTokenizer(pluginNames, " ,");
		int n = st.countTokens();

		// No plugins listed
		if( n < 1 ) {
			throw new Exception("Plugin chain contains zero plugins.");
		}

		// Create _plugins array
		_plugins = new PluginInterface[n];

		// Create all _plugins
		for(int i=0; i<n; i++) {
			st.hasMoreTokens();
			String fname = PluginMgr.getPluginDir() + st.nextToken() + ".plg";
			_plugins[i] = PluginBase.createPlugin(_packageName, fname, mParams);
		}
	}

	public SMARTSData process(SMARTSData obj) {
		SMARTSData outdata = obj;
		for(int i=0; i<_plugins.length; i++) {
			outdata = _plugins[i].process(outdata);
		}
		return outdata;
	}
}
