// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * What a player did, and the text where there is one. The server stops a cancelled action.
 */
public abstract class PlayerEvent {
	private final Player player;
	private final String message;
	/**
	 * Unlike Bukkit, every event here is cancellable.
	 */
	private boolean cancelled;

	protected PlayerEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public final Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
