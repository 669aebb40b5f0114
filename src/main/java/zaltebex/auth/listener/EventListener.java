package zaltebex.auth.listener;

import zaltebex.auth.Main;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Only players holding a secret key are gated; players without a key pass every handler here
 * untouched.
 */
public class EventListener implements Listener {
	Main plugin = Main.getInstance();
	
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// Detects if the player is new or not
		if (this.plugin.getKeyChain().getSecretKey(e.getPlayer()) != null) {
			// Detects if the player already verified
			if (this.plugin.getVerified().contains(e.getPlayer())) return;
			
			// Detects if this connect trusted by player
			if (this.plugin.getTrustChain().getTrustedIP(e.getPlayer()) != null) {
				if (this.plugin.getTrustChain().getTrustedIP(e.getPlayer()).equals(e.getPlayer().getAddress().toString().replaceFirst(":\\d+$", ""))) {
					// A match with the trusted IP counts as verified without the player entering
					// anything.
					this.plugin.getVerified().add(e.getPlayer());
					
					return;
				}
			}
			
			// Reached when no trusted IP is stored or it differs from the current one.
			e.getPlayer().sendMessage(this.plugin.getMessage().prefix + this.plugin.getMessage().notVerified);
		}
	}
	
	@EventHandler
	public void onLeave(PlayerQuitEvent e) {
		// Detects if the player is new or not
		if (this.plugin.getKeyChain().getSecretKey(e.getPlayer()) != null) {
			// Detects if the player already verified
			if (!this.plugin.getVerified().contains(e.getPlayer())) return;
			
			// Verification lasts only for the session; dropping it here makes the next join check
			// again.
			this.plugin.getVerified().remove(e.getPlayer());
		}
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		// Detects if the player is new or not
		if (this.plugin.getKeyChain().getSecretKey(e.getPlayer()) != null) {
			// Detects if the player already verified
			if (this.plugin.getVerified().contains(e.getPlayer())) return;
			
			// Cancelling every move, even head turns, keeps an unverified player in place.
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent e) {
		// Detects if the player is new or not
		if (this.plugin.getKeyChain().getSecretKey(e.getPlayer()) != null) {
			// Detects if the player already verified
			if (this.plugin.getVerified().contains(e.getPlayer())) return;
			
			// Gets a list of allowed command for non verified players
			List<String> allowed_cmds = this.plugin.getConfig().getStringList("AllowedCommands");
			// Only the first word is checked; arguments never affect whether a command is allowed.
			String[] cmd = e.getMessage().split(" ");
			
			// The leading slash is dropped before lookup, so the "AllowedCommands" entries are
			// matched without it and case must agree exactly.
			if (allowed_cmds.contains(cmd[0].substring(1))) return;
			
			e.getPlayer().sendMessage(this.plugin.getMessage().prefix + this.plugin.getMessage().notVerified);
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		// Detects if the player is new or not
		if (this.plugin.getKeyChain().getSecretKey(e.getPlayer()) != null) {
			// Detects if the player already verified
			if (this.plugin.getVerified().contains(e.getPlayer())) return;
			
			e.getPlayer().sendMessage(this.plugin.getMessage().prefix + this.plugin.getMessage().notVerified);
			// Chat is cancelled as well as answered, so nothing the unverified player types
			// reaches others.
			e.setCancelled(true);
		}
	}
}
