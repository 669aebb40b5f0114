// Stand-in console of a Bukkit server, not a game server: players are lines typed on standard input.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and enables every plugin jar in ./plugins, then reads lines until "stop" or the end of
 * input, and disables the plugins.
 */
public final class Console {
	private static final String HELP = "Lines: join NAME [IP], quit NAME, op NAME, move NAME, chat NAME TEXT (a TEXT that starts with / is a command), stop";

	private Console() {
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
		File folder = new File("plugins");
		folder.mkdirs();
		StubServer server = new StubServer(folder);
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
		for (File jar : jars) {
			try {
				plugins.add(server.loadPlugin(jar));
			} catch (Exception e) {
				System.out.println("Could not load " + jar + ": " + e);
			}
		}
		for (JavaPlugin plugin : plugins) {
			server.enablePlugin(plugin);
		}
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				run(server, line.trim().split("\\s+", 3));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}

	private static void run(StubServer server, String[] words) throws IOException {
		if (words.length < 2) {
			System.out.println(HELP);
			return;
		}
		String name = words[1];
		StubPlayer player = server.getPlayer(name);
		if (words[0].equals("join")) {
			server.join(new StubPlayer(server, name, words.length > 2 ? words[2] : "127.0.0.1"));
			System.out.println(name + " joined");
		} else if (words[0].equals("op")) {
			server.op(name);
			System.out.println(name + " is an operator");
		} else if (player == null) {
			System.out.println(name + " is not online");
		} else if (words[0].equals("quit")) {
			server.quit(name);
			System.out.println(name + " left");
		} else if (words[0].equals("move")) {
			System.out.println(server.move(player) ? name + " moved" : name + "'s move was cancelled");
		} else if (words[0].equals("chat") && words.length > 2) {
			if (!server.chat(player, words[2])) {
				System.out.println(name + "'s chat was cancelled");
			}
		} else {
			System.out.println(HELP);
		}
	}
}
