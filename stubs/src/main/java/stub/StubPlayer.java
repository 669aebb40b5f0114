// Stand-in for a player on a Bukkit server: a name, an address and the messages it is sent.
package stub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;

/**
 * Prints each message it is sent on a line that names it. Its UUID is the offline-mode one made
 * from its name, so it stays the same across joins and restarts.
 */
public class StubPlayer implements Player {
	private final StubServer server;
	private final String name;
	private final InetSocketAddress address;

	public StubPlayer(StubServer server, String name, String ip) throws UnknownHostException {
		this.server = server;
		this.name = name;
		this.address = new InetSocketAddress(InetAddress.getByName(ip), ThreadLocalRandom.current().nextInt(49152, 65536));
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	@Override
	public boolean hasPermission(String permission) {
		return server.hasPermission(this, permission);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public InetSocketAddress getAddress() {
		return address;
	}
}
