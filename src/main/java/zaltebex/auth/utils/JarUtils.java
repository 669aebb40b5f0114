package zaltebex.auth.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks the libraries packed inside the plugin jar and adds them to the plugin's class path.
 */
public class JarUtils {
	
	/**
	 * Copies the entry name of the plugin jar to destPath, making its folders.
	 */
	public static void extractFromJar(String name, String destPath) throws IOException {
		File dest = new File(destPath);
		dest.getParentFile().mkdirs();
		
		// The class loader resolves name from the jar root, with no leading slash, unlike
		// Class.getResourceAsStream.
		try (InputStream in = JarUtils.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new FileNotFoundException(name + " is not packed in the plugin jar");
			}
			// Overwrites a copy left by an earlier start instead of failing with
			// FileAlreadyExistsException.
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	public static URL getJarUrl(File file) throws IOException {
		return file.toURI().toURL();
	}
	
	/**
	 * Adds url to the class loader that loaded the plugin. On Java 9 and later the JVM needs
	 * --add-opens java.base/java.net=ALL-UNNAMED for this.
	 */
	public static void addClassPath(URL url) throws IOException {
		try {
			// addURL is protected, so it is reached by reflection; the loader passed to invoke
			// must be a URLClassLoader.
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(JarUtils.class.getClassLoader(), url);
		} catch (Exception e) {
			throw new IOException("Could not add " + url + " to the class path", e);
		}
	}
}
