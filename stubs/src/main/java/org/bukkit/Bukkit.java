// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		// Replaces any earlier server; Bukkit throws once one is set.
		Bukkit.server = server;
	}
}
