/*
 * Keeps each player's secret key in memory, keyed by UUID string, and persists the keys to one
 * file as "uuid;key" lines. The constructor loads the file at once, so an unreadable file makes
 * construction throw IOException. Later changes reach disk only through writeKeyChainFile.
 * Removing a key also drops the same UUID from Main's TrustChain, so the two stores stay in step.
 */
package zaltebex.auth.utils;

import zaltebex.auth.Main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;

import org.bukkit.entity.Player;

public class SecretKeyChain {
	private HashMap<String, String> secretKeys = new HashMap<String, String>();
	private File keyChainFile;
	
	public SecretKeyChain(File keyChainFile) throws IOException {
		this.keyChainFile = keyChainFile;
		
		readKeyChainFile();
	}
	
	public String getSecretKey(Player p) {
		return this.secretKeys.get(p.getUniqueId().toString());
	}
	
	public void putSecretKey(Player p, String secretKey) {
		this.secretKeys.put(p.getUniqueId().toString(), secretKey);
	}
	
	public void removeSecretKey(Player p) {
		this.secretKeys.remove(p.getUniqueId().toString());
		// Without this, the trust store could still hold an address for a player who no longer has
		// a key.
		if (Main.getInstance().getTrustChain().getTrustedIP(p) != null) {
			Main.getInstance().getTrustChain().removeTrustedIP(p);
		}
	}
	
	public String getSecretKey(String uuid) {
		return this.secretKeys.get(uuid);
	}
	
	public void putSecretKey(String uuid, String secretKey) {
		this.secretKeys.put(uuid, secretKey);
	}
	
	public void removeSecretKey(String uuid) {
		this.secretKeys.remove(uuid);
		if (Main.getInstance().getTrustChain().getTrustedIP(uuid) != null) {
			Main.getInstance().getTrustChain().removeTrustedIP(uuid);
		}
	}
	
	/**
	 * Java 8 reports versions like "1.8.0_292" and uses the Files reader, while "17.0.2" goes to
	 * the Scanner reader.
	 */
	public void readKeyChainFile() throws IOException {
		// Any Java version other than 1.8.0 uses the legacy reader
		if (!System.getProperty("java.version").startsWith("1.8.0")) {
			readKeyChainFileLegacy();
			
			return;
		}
		
		// Entries are added to what the map already holds, and a later line with the same UUID
		// overwrites an earlier one.
		try (BufferedReader br = Files.newBufferedReader(this.keyChainFile.toPath())) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Only the first two ';' pieces are used, so "u;k;x" stores "k". A line with no
				// ';', even an empty one, makes code[1] throw ArrayIndexOutOfBoundsException.
				String[] code = line.split(";");
				
				this.secretKeys.put(code[0], code[1]);
			}
		}
	}
	
	public void writeKeyChainFile() throws IOException {
		// Any Java version other than 1.8.0 uses the legacy writer
		if (!System.getProperty("java.version").startsWith("1.8.0")) {
			writeKeyChainFileLegacy();
			
			return;
		}
		
		// Creates or truncates the file, then writes one line per entry in HashMap order, not
		// insertion order.
		try (BufferedWriter bw = Files.newBufferedWriter(this.keyChainFile.toPath(), StandardCharsets.UTF_8)) {
			for (String uuid : this.secretKeys.keySet()) {
				bw.write(uuid + ";" + this.secretKeys.get(uuid));
				bw.newLine();
			}
		}
	}

	private void readKeyChainFileLegacy() throws IOException {
		Scanner scanner = new Scanner(new FileInputStream(keyChainFile), "UTF-8");
		
		try {
			while (scanner.hasNextLine()) {
				String[] code = scanner.nextLine().split(";");
				
				this.secretKeys.put(code[0], code[1]);
			}
		} finally {
			scanner.close();
		}
	}
	
	private void writeKeyChainFileLegacy() throws IOException {
		// The stream truncates the file on open, and the whole text is built in memory before a
		// single write.
		Writer out = new OutputStreamWriter(new FileOutputStream(this.keyChainFile), "UTF-8");
		
		StringBuilder sb = new StringBuilder();
		for (String uuid : this.secretKeys.keySet()) {
			sb.append(uuid + ";" + this.secretKeys.get(uuid) + "\n");
		}
		
		try {
			out.write(sb.toString());
		} finally {
			out.close();
		}
	}
}
