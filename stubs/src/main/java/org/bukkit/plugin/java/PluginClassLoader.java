// Stand-in for the Bukkit API: only what the plugin calls, for the stand-in server in stubs/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plugin from its jar or classes folder, looking in the plugin's own files before its
 * parent. JavaPlugin's constructor takes the server, description and data folder from it.
 */
public class PluginClassLoader extends URLClassLoader {
	final Server server;
	final PluginDescriptionFile description;
	final File dataFolder;

	private PluginClassLoader(File file, File pluginsFolder, Server server) throws IOException {
		super(new URL[] {file.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
		this.server = server;
		URL yml = findResource("plugin.yml");
		if (yml == null) {
			throw new FileNotFoundException("No plugin.yml in " + file);
		}
		try (InputStream in = yml.openStream()) {
			this.description = new PluginDescriptionFile(in);
		}
		this.dataFolder = new File(pluginsFolder, description.getName());
	}

	/**
	 * Builds the main class of the plugin in file; its data folder is pluginsFolder/name.
	 */
	public static JavaPlugin loadPlugin(File file, File pluginsFolder, Server server) throws Exception {
		PluginClassLoader loader = new PluginClassLoader(file, pluginsFolder, server);
		return (JavaPlugin) Class.forName(loader.description.getMain(), true, loader).getDeclaredConstructor().newInstance();
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) {
				return loaded;
			}
			// Own files first; Bukkit's loader asks the parent first.
			try {
				return findClass(name);
			} catch (ClassNotFoundException e) {
				return super.loadClass(name, resolve);
			}
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		return url != null ? url : super.getResource(name);
	}
}
