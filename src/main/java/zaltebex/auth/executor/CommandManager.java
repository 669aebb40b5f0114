/*
 * Handles the plugin's six player commands. onCommand routes each one by name, checks a
 * permission, then passes it to a handler that reads and changes the key chain, trust chain and
 * verified list held by the plugin instance. /verify adds a player to the verified list. /trust,
 * /untrust and /resetKey need a stored secret, membership in that list and a fresh valid code.
 * /keyChainManager works on any name or UUID for holders of the admin permission.
 */
package zaltebex.auth.executor;

import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import zaltebex.auth.Main;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandManager implements CommandExecutor
{
	/**
	 * Captured once, when the manager is built; Main builds it in onEnable after the chains have
	 * loaded, so the instance and its chains are already set.
	 */
	Main plugin = Main.getInstance();
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Console and other non-player senders skip every branch and reach the final return false.
		if (sender instanceof Player) {
			Player p = (Player) sender;
			
			// Names are compared case-insensitively, so "Verify" and "verify" take the same
			// branch.
			if (cmd.getName().equalsIgnoreCase("verify")) {
				if (p.hasPermission("cptauth.use"))
					verifyCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
			
			else if (cmd.getName().equalsIgnoreCase("generateKey")) {
				if (p.hasPermission("cptauth.use"))
					generateKeyCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
			
			else if (cmd.getName().equalsIgnoreCase("resetKey")) {
				if (p.hasPermission("cptauth.use"))
					resetKeyCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
			
			else if (cmd.getName().equalsIgnoreCase("trust")) {
				if (p.hasPermission("cptauth.use"))
					trustCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
			
			else if (cmd.getName().equalsIgnoreCase("untrust")) {
				if (p.hasPermission("cptauth.use"))
					untrustCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
			
			else if (cmd.getName().equalsIgnoreCase("keyChainManager")) {
				// This is the only command gated by cptauth.admin; the other five use cptauth.use.
				if (p.hasPermission("cptauth.admin"))
					keyChainManagerCommand(p, args);
				else
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().dontHavePermission);
				return true;
			}
		}
		// Returning false makes Bukkit send the command's usage text, which happens for
		// non-players and unmatched names.
		return false;
	}

	public void verifyCommand(Player p, String[] args)
	{
		// The no-key check runs before the verified check, so an unregistered player always gets
		// notRegistered.
		if (plugin.getKeyChain().getSecretKey(p) == null) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notRegistered);
			return;
		}
		// A player already in the list gets the success message again, and no code is checked;
		// this also keeps the list free of duplicates.
		if (plugin.getVerified().contains(p)) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationSucceed);
			return;
		}
		
		if (args.length > 0) {
			try {
				String secretKey = plugin.getKeyChain().getSecretKey(p);
				// Input such as "12a4" throws and lands in the catch; "012345" parses to 12345,
				// since the authenticator takes an int.
				int verCode = Integer.parseInt(args[0]);
				
				// On success the player object is stored in the shared list, which the other
				// handlers consult.
				if (plugin.getAuthenticator().authorize(secretKey, verCode)) {
					plugin.getVerified().add(p);
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationSucceed);
				} else {
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationFailed);
				}
			} catch (NumberFormatException e) {
				p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /verify <code>");
			}
		} else {
			p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /verify <code>");
		}
	}
	
	public void generateKeyCommand(Player p, String[] args)
	{
		// An existing key is never overwritten here; the player must go through /resetKey first.
		if (plugin.getKeyChain().getSecretKey(p) != null) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().alreadyRegistered);
			return;
		}
		
		// The new secret is stored under the player before it is shown back to them.
		GoogleAuthenticatorKey gak = plugin.getAuthenticator().createCredentials();
		plugin.getKeyChain().putSecretKey(p, gak.getKey());
		plugin.getMessage().keyGeneratedMessage(p, gak.getKey());
	}
	
	public void resetKeyCommand(Player p, String[] args)
	{
		if (plugin.getKeyChain().getSecretKey(p) == null) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notRegistered);
			return;
		}
		// Reset needs both an earlier verification and a new valid code.
		if (!plugin.getVerified().contains(p)) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notVerified);
			return;
		}
		
		if (args.length > 0) {
			try {
				String secretKey = plugin.getKeyChain().getSecretKey(p);
				int verCode = Integer.parseInt(args[0]);
				
				if (plugin.getAuthenticator().authorize(secretKey, verCode)) {
					// The player is dropped from the verified list as well, so after a reset they
					// must run /generateKey and /verify again.
					plugin.getVerified().remove(p);
					plugin.getKeyChain().removeSecretKey(p);
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().keyRemoved);
				} else {
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationFailed);
				}
			} catch (NumberFormatException e) {
				p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /resetKey <code>");
			}
		} else {
			p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /resetKey <code>");
		}
	}
	
	public void keyChainManagerCommand(Player p, String[] args)
	{
		// At least a target and an action are needed; args[0] is resolved by getUUID first.
		if (args.length > 1) {
			// When no known player has that name, the argument itself is used as the key, so a raw
			// UUID string also works.
			String uuid = getUUID(args[0]);
			if (args[1].equalsIgnoreCase("remove")) {
				if (plugin.getKeyChain().getSecretKey(uuid) == null) {
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().kcmNotExist);
					return;
				}
				plugin.getKeyChain().removeSecretKey(uuid);
				p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().kcmKeyRemoved);
			}
			
			else if (args[1].equalsIgnoreCase("put")) {
				// args[2] is stored exactly as typed.
				if (args.length > 2) {
					String secretKey = args[2];
					plugin.getKeyChain().putSecretKey(uuid, secretKey);
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().kcmKeyAdded);
				} else {
					p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /keyChainManager <uuid/player> put <secretKey>");
					return;
				}
			}
			
			else if (args[1].equalsIgnoreCase("generate")) {
				// Any existing key for that UUID is replaced, and the new secret is shown to the
				// admin who ran the command, not to the target.
				GoogleAuthenticatorKey gak = plugin.getAuthenticator().createCredentials();
				plugin.getKeyChain().putSecretKey(uuid, gak.getKey());
				plugin.getMessage().keyGeneratedMessage(p, gak.getKey());
			}
		} else {
			p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /keyChainManager <uuid/player> <remove/put/generate> [uuid]");
			return;
		}
	}
	
	public void trustCommand(Player p, String[] args)
	{
		if (plugin.getKeyChain().getSecretKey(p) == null) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notRegistered);
			return;
		}
		if (!plugin.getVerified().contains(p)) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notVerified);
			return;
		}
		
		if (args.length > 0) {
			try {
				String secretKey = plugin.getKeyChain().getSecretKey(p);
				int verCode = Integer.parseInt(args[0]);
				
				if (plugin.getAuthenticator().authorize(secretKey, verCode)) {
					plugin.getTrustChain().putTrustedIP(p, p.getAddress().toString());
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().trusted);
				} else {
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationFailed);
				}
			} catch (NumberFormatException e) {
				p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /trust <code>");
			}
		} else {
			p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /trust <code>");
		}
	}
	
	public void untrustCommand(Player p, String[] args)
	{
		if (plugin.getKeyChain().getSecretKey(p) == null) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notRegistered);
			return;
		}
		if (!plugin.getVerified().contains(p)) {
			p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().notVerified);
			return;
		}
		
		if (args.length > 0) {
			try {
				String secretKey = plugin.getKeyChain().getSecretKey(p);
				int verCode = Integer.parseInt(args[0]);
				
				if (plugin.getAuthenticator().authorize(secretKey, verCode)) {
					// The entry is removed by player, not by address, so no current IP is needed.
					plugin.getTrustChain().removeTrustedIP(p);
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().untrusted);
				} else {
					p.sendMessage(plugin.getMessage().prefix + plugin.getMessage().verificationFailed);
				}
			} catch (NumberFormatException e) {
				p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /untrust <code>");
			}
		} else {
			p.sendMessage(plugin.getMessage().prefix + ChatColor.RED + "Usage : /untrust <code>");
		}
	}
	
	
	/**
	 * Helper Method.
	 * 
	 * Gets the UUID of a player.
	 * @param s UUID or Name
	 * @return UUID, or the input if no known player has that name
	 */
	private String getUUID(String s)
	{
		// Scans every offline player the server knows; the first case-insensitive name match wins.
		for (OfflinePlayer p : plugin.getServer().getOfflinePlayers()) {
			// getName() can be null for an offline player whose name the server never cached. Such
			// an entry matches no name.
			if (s.equalsIgnoreCase(p.getName())) {
				// The UUID is returned in its standard hyphenated string form, the same form the
				// key chain is queried with.
				return p.getUniqueId().toString();
			}
		}
		return s;
	}
}
