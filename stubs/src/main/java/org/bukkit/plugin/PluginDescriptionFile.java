// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * What a plugin's plugin.yml says: its name, version, main class, commands and permissions.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream stream) {
		this.yaml = new Yaml().load(stream);
	}

	public String getName() {
		// A missing key gives "null"; Bukkit rejects plugin.yml lacking name, version or main.
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	/**
	 * Each command by name, with its settings (such as usage), which may be null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yaml.get("commands");
		return commands == null ? Collections.<String, Map<String, Object>>emptyMap() : commands;
	}

	/**
	 * The default of a declared permission (true, false or op), or null where it is not declared.
	 */
	public String getPermissionDefault(String permission) {
		Map<?, ?> permissions = (Map<?, ?>) yaml.get("permissions");
		Map<?, ?> declared = permissions == null ? null : (Map<?, ?>) permissions.get(permission);
		return declared == null ? null : String.valueOf(declared.get("default"));
	}
}
