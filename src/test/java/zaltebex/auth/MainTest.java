/*
 * Each test must call start() first: it makes a new StubServer on a JUnit temporary folder and
 * loads the plugin from target/classes. After that the test drives the plugin only through joins,
 * quits, moves and chat lines, and compares the exact replies a Recorder collected. registered()
 * builds on join(): it sends /generateKey, reads the key from the first reply, and
 * GoogleAuthenticator turns that key into right or wrong codes for /verify, /trust, /untrust and
 * /resetKey. The keychain and trustedchain files are read only after server.stop() has disabled
 * the plugin, and a second start() reloads the plugin on the same folder.
 */
package zaltebex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.StubPlayer;
import stub.StubServer;

/**
 * Loads the plugin from the build's classes on the stand-in server, as the console does, and plays
 * its jobs through players.
 */
public class MainTest {
	private static final String PREFIX = "[Security] ";
	/**
	 * Replies are compared as whole strings, so any change to the default texts breaks these
	 * constants.
	 */
	private static final String NOT_VERIFIED = PREFIX + "You are not verified. Type /verify <code> with the code from your authenticator app.";
	private static final String NOT_REGISTERED = PREFIX + "You have no secret key. Type /generateKey to get one.";
	private static final String FAILED = PREFIX + "That code is wrong.";
	private static final String SUCCEED = PREFIX + "You are verified. Have fun!";

	/**
	 * A new empty folder for each test serves as the plugins folder, so no files are carried from
	 * one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Computes the code for the current time step from the Base32 key, the same way the player's
	 * app would.
	 */
	private final GoogleAuthenticator authenticator = new GoogleAuthenticator();
	/**
	 * Null until start(); each start() replaces it, so a restart begins with no players online.
	 */
	private StubServer server;

	/** A player that keeps what it is sent. */
	private static class Recorder extends StubPlayer {
		/**
		 * Every message sent to this player, in order; the override below stores it instead of
		 * printing it.
		 */
		final List<String> got = new ArrayList<String>();
		String key;

		Recorder(StubServer server, String name, String ip) throws UnknownHostException {
			super(server, name, ip);
		}

		@Override
		public void sendMessage(String message) {
			got.add(message);
		}

		String last() {
			// Null when nothing arrived, so say() returns null for a command that sent no reply.
			return got.isEmpty() ? null : got.get(got.size() - 1);
		}
	}

	private void start() throws Exception {
		server = new StubServer(folder.getRoot());
		// A classes folder loads like a jar, so plugin.yml and the packed config.yml come from
		// target/classes.
		server.enablePlugin(server.loadPlugin(new File("target/classes")));
	}

	private File data(String name) {
		// PluginClassLoader names the data folder after plugin.yml's name, inside the plugins
		// folder.
		return new File(folder.getRoot(), "captainAuthenticator/" + name);
	}

	private Recorder join(String name, String ip) throws UnknownHostException {
		Recorder player = new Recorder(server, name, ip);
		// StubServer.join makes any online player with the same name quit first, so tests can join
		// "alice" again without calling quit.
		server.join(player);
		return player;
	}

	private String say(Recorder player, String text) {
		server.chat(player, text);
		// Only the last reply is returned; earlier messages from the same command are left
		// unchecked.
		return player.last();
	}

	private String code(String key) {
		// The code is an int, so it is sent without leading zeros: for example, 42 is sent as
		// "42".
		return String.valueOf(authenticator.getTotpPassword(key));
	}

	private String wrongCode(String key) {
		// Shifting by 500000 modulo 1000000 always gives a different value of at most six digits,
		// for example 123456 becomes 623456 and 700000 becomes 200000.
		return String.valueOf((authenticator.getTotpPassword(key) + 500000) % 1000000);
	}

	/** The key at the end of the first keyGenerated line. */
	private static String keyIn(String line) {
		// For "[Security] Your secret key is ABC" this gives "ABC"; a line with no space is
		// returned whole.
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	/** Joins a player from 127.0.0.1 who gets a key and, where asked, verifies. */
	private Recorder registered(String name, boolean verify) throws UnknownHostException {
		Recorder player = join(name, "127.0.0.1");
		server.chat(player, "/generateKey");
		// The key line is assumed to be message 0, which holds only for a player who had no key
		// and got nothing on joining.
		player.key = keyIn(player.got.get(0));
		if (verify) {
			assertEquals(SUCCEED, say(player, "/verify " + code(player.key)));
		}
		return player;
	}

	private List<String> lines(String name) throws IOException {
		return Files.readAllLines(data(name).toPath());
	}

	@Test
	public void startWritesItsFilesAndStopKeepsKeysAndTrustedAddresses() throws Exception {
		start();
		for (String name : new String[] {"config.yml", "commons-codec.jar", "keychain", "trustedchain"}) {
			assertTrue(name, data(name).isFile());
		}
		Recorder alice = registered("alice", true);
		Recorder bob = registered("bob", false);
		say(alice, "/trust " + code(alice.key));
		server.stop();
		String uuid = alice.getUniqueId().toString();
		assertTrue(lines("keychain").containsAll(Arrays.asList(uuid + ";" + alice.key, bob.getUniqueId() + ";" + bob.key)));
		// A literal IP is written as InetAddress.toString gives it, with an empty host name before
		// the slash.
		assertEquals(Collections.singletonList(uuid + ";/127.0.0.1"), lines("trustedchain"));

		// The UUIDs are made from the names, so after the restart the same names map to the saved
		// keys.
		start();
		alice = join("alice", "127.0.0.1");
		assertTrue(server.move(alice));
		// A verified player from a trusted address joins free and is sent nothing.
		assertEquals(Collections.emptyList(), alice.got);
		bob = join("bob", "127.0.0.1");
		assertEquals(NOT_VERIFIED, bob.last());
		assertFalse(server.move(bob));
	}

	@Test
	public void generateKeySendsTheKeyOnceThenSaysAlreadyRegistered() throws Exception {
		start();
		Recorder alice = registered("alice", true);
		assertEquals(Arrays.asList(PREFIX + "Your secret key is " + alice.key,
				PREFIX + "Add it to your authenticator app, then type /verify <code>."), alice.got.subList(0, 2));
		assertEquals(32, alice.key.length());
		assertEquals(PREFIX + "You already have a secret key.", say(alice, "/generateKey"));
	}

	@Test
	public void verifyChecksKeyCodeAndArgumentThenFreesThePlayer() throws Exception {
		start();
		Recorder bob = join("bob", "127.0.0.1");
		// A player with no key is told so before the code is looked at.
		assertEquals(NOT_REGISTERED, say(bob, "/verify 123456"));
		Recorder alice = registered("alice", false);
		assertEquals(FAILED, say(alice, "/verify " + wrongCode(alice.key)));
		// The § followed by c is the red colour code; both a code that is not a number and a
		// missing argument give the usage line.
		assertEquals(PREFIX + "\u00A7cUsage : /verify <code>", say(alice, "/verify abc"));
		assertEquals(PREFIX + "\u00A7cUsage : /verify <code>", say(alice, "/verify"));
		assertFalse(server.move(alice));

		assertEquals(SUCCEED, say(alice, "/verify " + code(alice.key)));
		assertTrue(server.move(alice));
		assertTrue(server.chat(alice, "hello"));
		assertEquals("<alice> hello", bob.last());
	}

	@Test
	public void aPlayerWithAKeyIsHeldUntilVerifiedAndAgainAfterQuitting() throws Exception {
		start();
		Recorder bob = join("bob", "127.0.0.1");
		// A player with no key is never held: there is no message, and moving and chat both pass.
		assertEquals(Collections.emptyList(), bob.got);
		assertTrue(server.move(bob));
		assertTrue(server.chat(bob, "hi"));

		String key = registered("alice", false).key;
		// Verification ends on quitting, so the same address needs a new /verify after rejoining.
		server.quit("alice");
		Recorder alice = join("alice", "127.0.0.1");
		assertEquals(Collections.singletonList(NOT_VERIFIED), alice.got);
		assertFalse(server.move(alice));
		assertFalse(server.chat(alice, "hi"));
		assertEquals(NOT_VERIFIED, alice.last());
		assertEquals("<bob> hi", bob.last());
		// While the player is held, commands other than /verify are cancelled as well.
		assertFalse(server.chat(alice, "/generateKey"));
		assertEquals(NOT_VERIFIED, alice.last());
		assertEquals(SUCCEED, say(alice, "/verify " + code(key)));

		server.quit("alice");
		assertFalse(server.move(join("alice", "127.0.0.1")));
	}

	@Test
	public void trustAndUntrustNeedAVerifiedKeyAndARightCodeAndChooseWhoIsLetIn() throws Exception {
		start();
		Recorder bob = join("bob", "127.0.0.1");
		Recorder carol = registered("carol", false);
		Recorder alice = registered("alice", true);
		// Both commands must fail in the same order: no key, then not verified, then wrong code.
		for (String command : new String[] {"/trust ", "/untrust "}) {
			assertEquals(NOT_REGISTERED, say(bob, command + "1"));
			assertEquals(NOT_VERIFIED, say(carol, command + code(carol.key)));
			assertEquals(FAILED, say(alice, command + wrongCode(alice.key)));
		}
		assertEquals(PREFIX + "This address is now trusted.", say(alice, "/trust " + code(alice.key)));
		server.quit("alice");
		Recorder back = join("alice", "127.0.0.1");
		assertTrue(server.move(back));
		assertEquals(Collections.emptyList(), back.got);
		assertFalse(server.move(join("alice", "127.0.0.2")));

		// Back on the trusted address, alice is free and can untrust without verifying first.
		back = join("alice", "127.0.0.1");
		assertEquals(PREFIX + "This address is no longer trusted.", say(back, "/untrust " + code(alice.key)));
		server.quit("alice");
		assertFalse(server.move(join("alice", "127.0.0.1")));

		// After the untrust, ::1 is an untrusted IPv6 address, so she verifies before trusting it.
		back = join("alice", "::1");
		say(back, "/verify " + code(alice.key));
		say(back, "/trust " + code(alice.key));
		server.quit("alice");
		assertFalse(server.move(join("alice", "::2")));
		assertTrue(server.move(join("alice", "::1")));
	}

	@Test
	public void resetKeyNeedsVerificationAndARightCodeThenDropsTheKeyAndItsTrust() throws Exception {
		start();
		Recorder carol = registered("carol", false);
		assertEquals(NOT_VERIFIED, say(carol, "/resetKey " + code(carol.key)));
		Recorder alice = registered("alice", true);
		say(alice, "/trust " + code(alice.key));
		assertEquals(FAILED, say(alice, "/resetKey " + wrongCode(alice.key)));

		assertEquals(PREFIX + "Your secret key was removed.", say(alice, "/resetKey " + code(alice.key)));
		// Once the key is gone, the player is no longer held.
		assertTrue(server.move(alice));
		assertEquals(NOT_REGISTERED, say(alice, "/verify " + code(alice.key)));
		server.stop();
		assertEquals(Collections.singletonList(carol.getUniqueId() + ";" + carol.key), lines("keychain"));
		// Removing the key also removed alice's trusted address.
		assertEquals(Collections.emptyList(), lines("trustedchain"));
	}

	@Test
	public void keyChainManagerLetsOperatorsPutGenerateAndRemoveAnyKey() throws Exception {
		start();
		Recorder bob = join("bob", "127.0.0.1");
		assertEquals(PREFIX + "You don't have permission to do that.", say(bob, "/keyChainManager bob generate"));
		server.op("admin");
		Recorder admin = join("admin", "127.0.0.1");
		assertEquals(PREFIX + "\u00A7cUsage : /keyChainManager <uuid/player> <remove/put/generate> [uuid]", say(admin, "/keyChainManager bob"));

		String key = authenticator.createCredentials().getKey();
		// An upper-case name still reaches bob, because bob is then held.
		assertEquals(PREFIX + "The key was added.", say(admin, "/keyChainManager BOB put " + key));
		assertFalse(server.move(bob));
		assertEquals(SUCCEED, say(bob, "/verify " + code(key)));

		server.chat(admin, "/keyChainManager bob generate");
		// The key is sent to the admin who ran generate, as the second-to-last message.
		String generated = admin.got.get(admin.got.size() - 2);
		key = keyIn(generated);
		assertEquals(PREFIX + "Your secret key is " + key, generated);
		bob = join("bob", "127.0.0.1");
		assertEquals(SUCCEED, say(bob, "/verify " + code(key)));

		// Carol's UUID is computed without her joining, so a UUID works for a player the server
		// has never seen.
		String carol = new Recorder(server, "carol", "127.0.0.1").getUniqueId().toString();
		assertEquals(PREFIX + "The key was added.", say(admin, "/keyChainManager " + carol + " put " + key));
		assertEquals(Collections.singletonList(NOT_VERIFIED), join("carol", "127.0.0.1").got);
		assertEquals(PREFIX + "The key was removed.", say(admin, "/keyChainManager " + carol + " remove"));
		assertEquals(PREFIX + "That player has no key.", say(admin, "/keyChainManager carol remove"));
	}

	@Test
	public void repliesUseTheTextsOfTheConfigInTheDataFolder() throws Exception {
		data("").mkdirs();
		// This is written before start() so that saveDefaultConfig keeps it; only the prefix and
		// notRegistered are set.
		Files.write(data("config.yml").toPath(), Arrays.asList("Prefix: '<Auth> '", "Message:", "  notRegistered: No key here."));
		start();
		assertEquals("<Auth> No key here.", say(join("bob", "127.0.0.1"), "/verify 1"));
	}
}
