// Stand-in for a Bukkit server, not a game server: it loads plugins, keeps the players who join,
// hands their moves, chat and commands to the plugins, and disables the plugins when it stops.
package stub;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public class StubServer implements Server, PluginManager {
	private static final Logger LOGGER = Logger.getLogger("Server");
	private final File pluginsFolder;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();
	private final Map<String, StubPlayer> online = new LinkedHashMap<String, StubPlayer>();
	private final Map<UUID, OfflinePlayer> known = new LinkedHashMap<UUID, OfflinePlayer>();
	private final Set<String> operators = new HashSet<String>();

	public StubServer(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		Bukkit.setServer(this);
	}

	/**
	 * Loads the plugin in a jar or a classes folder; its data folder is in the plugins folder.
	 */
	public JavaPlugin loadPlugin(File file) throws Exception {
		JavaPlugin plugin = PluginClassLoader.loadPlugin(file, pluginsFolder, this);
		plugins.add(plugin);
		return plugin;
	}

	public void enablePlugin(JavaPlugin plugin) {
		LOGGER.info("Enabling " + plugin.getDescription().getName());
		try {
			plugin.setEnabled(true);
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getName(), e);
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		try {
			((JavaPlugin) plugin).setEnabled(false);
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Error while disabling " + ((JavaPlugin) plugin).getDescription().getName(), e);
		}
	}

	/**
	 * Disables every plugin, as a server does when it stops.
	 */
	public void stop() {
		// Disables in load order; Bukkit disables in reverse.
		for (JavaPlugin plugin : plugins) {
			disablePlugin(plugin);
		}
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public OfflinePlayer[] getOfflinePlayers() {
		// Only players who joined this server object; Bukkit also returns players saved in earlier
		// runs.
		return known.values().toArray(new OfflinePlayer[0]);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.put(listener, plugin);
	}

	/**
	 * Hands the event to each @EventHandler method of an enabled plugin's listeners that takes it.
	 */
	private <T extends PlayerEvent> T fire(T event) {
		for (Map.Entry<Listener, Plugin> listener : listeners.entrySet()) {
			if (!listener.getValue().isEnabled()) {
				continue;
			}
			// Only public handlers, run in registration order; Bukkit also finds non-public ones
			// and orders them by priority.
			for (Method method : listener.getKey().getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener.getKey(), event);
					} catch (InvocationTargetException | IllegalAccessException e) {
						LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + method, e);
					}
				}
			}
		}
		return event;
	}

	/**
	 * The player joins; one already online under that name quits first.
	 */
	public void join(StubPlayer player) {
		quit(player.getName());
		online.put(player.getName(), player);
		known.put(player.getUniqueId(), player);
		fire(new PlayerJoinEvent(player));
	}

	public void quit(String name) {
		StubPlayer player = online.remove(name);
		if (player != null) {
			fire(new PlayerQuitEvent(player));
		}
	}

	public StubPlayer getPlayer(String name) {
		return online.get(name);
	}

	public void op(String name) {
		operators.add(name);
	}

	/**
	 * A permission's default in plugin.yml: true for everyone, false for no one, else (op, or an
	 * undeclared permission) for operators only.
	 */
	boolean hasPermission(StubPlayer player, String permission) {
		boolean operator = operators.contains(player.getName());
		for (JavaPlugin plugin : plugins) {
			String declared = plugin.getDescription().getPermissionDefault(permission);
			if (declared != null) {
				// A "not op" default still admits operators only; Bukkit gives it to
				// non-operators.
				return "true".equals(declared) || operator && !"false".equals(declared);
			}
		}
		return operator;
	}

	/**
	 * Returns false where a listener cancelled the move.
	 */
	public boolean move(StubPlayer player) {
		return !fire(new PlayerMoveEvent(player)).isCancelled();
	}

	/**
	 * A text that starts with / runs a plugin's command; any other text is chat that every player
	 * online gets. Returns false where a listener cancelled it.
	 */
	public boolean chat(StubPlayer player, String text) {
		if (!text.startsWith("/")) {
			if (fire(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
				return false;
			}
			for (StubPlayer other : online.values()) {
				other.sendMessage("<" + player.getName() + "> " + text);
			}
			return true;
		}
		if (fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
			return false;
		}
		String[] words = text.substring(1).split(" ");
		for (JavaPlugin plugin : plugins) {
			PluginCommand command = plugin.getCommand(words[0]);
			if (command != null && plugin.isEnabled()) {
				command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
				return true;
			}
		}
		player.sendMessage("Unknown command.");
		return true;
	}
}
