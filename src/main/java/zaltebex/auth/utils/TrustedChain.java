/*
 * Keeps one trusted network address per player UUID in memory and persists the addresses as
 * "uuid;address" lines. The constructor loads the file, so an unreadable file makes construction
 * throw IOException. Stored addresses lose a trailing ":port", so they can be compared with a
 * connection address stripped the same way. Changes reach disk only through writeTrustedChainFile,
 * and both reading and writing pick an implementation from the Java version.
 */
package zaltebex.auth.utils;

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

public class TrustedChain {
	private HashMap<String, String> trustedIPs = new HashMap<String, String>();
	private File trustedChainFile;
	
	public TrustedChain(File trustedChainFile) throws IOException {
		this.trustedChainFile = trustedChainFile;
		
		readTrustedChainFile();
	}
	
	public String getTrustedIP(Player p) {
		return this.trustedIPs.get(p.getUniqueId().toString());
	}
	
	public void putTrustedIP(Player p, String trustedIP) {
		this.trustedIPs.put(p.getUniqueId().toString(), trustedIP.replaceFirst(":\\d+$", "")); // Removed port number
	}
	
	public void removeTrustedIP(Player p) {
		this.trustedIPs.remove(p.getUniqueId().toString());
	}
	
	public String getTrustedIP(String uuid) {
		return this.trustedIPs.get(uuid);
	}
	
	public void putTrustedIP(String uuid, String trustedIP) {
		this.trustedIPs.put(uuid, trustedIP.replaceFirst(":\\d+$", "")); // Removed port number
	}
	
	public void removeTrustedIP(String uuid) {
		this.trustedIPs.remove(uuid);
	}
	
	/**
	 * This prefix test is "1.8", so "1.8.0_292" uses the Files reader, while "11.0.2" or "17" uses
	 * the Scanner one.
	 */
	public void readTrustedChainFile() throws IOException {
		// Any Java version other than 1.8 uses the legacy reader
		if (!System.getProperty("java.version").startsWith("1.8")) {
			readTrustedChainFileLegacy();
			
			return;
		}

		
		try (BufferedReader br = Files.newBufferedReader(this.trustedChainFile.toPath())) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Adds to the map without clearing it, and a duplicate UUID keeps the last
				// address. A line lacking ';' throws ArrayIndexOutOfBoundsException.
				String[] code = line.split(";");
				
				this.trustedIPs.put(code[0], code[1]);
			}
		}
	}
	
	public void writeTrustedChainFile() throws IOException {
		// Any Java version other than 1.8 uses the legacy writer
		if (!System.getProperty("java.version").startsWith("1.8")) {
			writeTrustedChainFileLegacy();
			
			return;
		}

		
		// Replaces the file's contents with one line per entry, in HashMap iteration order.
		try (BufferedWriter bw = Files.newBufferedWriter(this.trustedChainFile.toPath(), StandardCharsets.UTF_8)) {
			for (String uuid : this.trustedIPs.keySet()) {
				bw.write(uuid + ";" + this.trustedIPs.get(uuid));
				bw.newLine();
			}
		}
	}

	private void readTrustedChainFileLegacy() throws IOException {
		Scanner scanner = new Scanner(new FileInputStream(trustedChainFile), "UTF-8");
		
		try {
			while (scanner.hasNextLine()) {
				String[] code = scanner.nextLine().split(";");
				
				this.trustedIPs.put(code[0], code[1]);
			}
		} finally {
			scanner.close();
		}
	}
	
	private void writeTrustedChainFileLegacy() throws IOException {
		// Opening the stream already truncates the file, so the earlier contents are gone even if
		// the write below fails.
		Writer out = new OutputStreamWriter(new FileOutputStream(this.trustedChainFile), "UTF-8");
		
		StringBuilder sb = new StringBuilder();
		for (String uuid : this.trustedIPs.keySet()) {
			sb.append(uuid + ";" + this.trustedIPs.get(uuid) + "\n");
		}
		
		try {
			out.write(sb.toString());
		} finally {
			out.close();
		}
	}
	
}
