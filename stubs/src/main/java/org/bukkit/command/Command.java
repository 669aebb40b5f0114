// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.command;

public abstract class Command {
	private final String name;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
