// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
	String getName();

	UUID getUniqueId();
}
