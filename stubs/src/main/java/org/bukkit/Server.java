// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();

	OfflinePlayer[] getOfflinePlayers();
}
