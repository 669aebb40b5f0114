// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin's main class. It must be built by a PluginClassLoader, which hands it its server,
 * description and data folder before the subclass's fields are set.
 */
public abstract class JavaPlugin implements Plugin {
	private final PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
	private final Logger logger = Logger.getLogger(loader.description.getName());
	private final Map<String, PluginCommand> commands = new TreeMap<String, PluginCommand>(String.CASE_INSENSITIVE_ORDER);
	private FileConfiguration config;
	private boolean enabled;

	public JavaPlugin() {
		for (Map.Entry<String, Map<String, Object>> command : loader.description.getCommands().entrySet()) {
			Map<String, Object> settings = command.getValue();
			commands.put(command.getKey(), new PluginCommand(command.getKey(), settings == null ? null : (String) settings.get("usage")));
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/**
	 * Called by the server: enabling runs onEnable, disabling runs onDisable.
	 */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public Server getServer() {
		return loader.server;
	}

	public PluginDescriptionFile getDescription() {
		return loader.description;
	}

	public File getDataFolder() {
		return loader.dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	/**
	 * Copies the config.yml packed in the plugin to its data folder, where none is there yet.
	 */
	public void saveDefaultConfig() {
		File file = new File(getDataFolder(), "config.yml");
		if (file.exists()) {
			return;
		}
		try (InputStream in = loader.findResource("config.yml").openStream()) {
			getDataFolder().mkdirs();
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save " + file, e);
		}
	}

	public void reloadConfig() {
		// Sets no defaults from the packed config.yml, unlike Bukkit, so a key missing from the
		// file reads as null.
		config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}
}
