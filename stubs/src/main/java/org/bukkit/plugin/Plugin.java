// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.plugin;

public interface Plugin {
	boolean isEnabled();
}
