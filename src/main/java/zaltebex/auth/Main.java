package zaltebex.auth;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import zaltebex.auth.executor.CommandManager;
import zaltebex.auth.listener.EventListener;
import zaltebex.auth.utils.JarUtils;
import zaltebex.auth.utils.Message;
import zaltebex.auth.utils.SecretKeyChain;
import zaltebex.auth.utils.TrustedChain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin that gates players behind a time-based one-time code. The constructor sets the
 * static instance, so other classes read their shared state through getInstance().
 */
public class Main extends JavaPlugin
{
	private static Main theMain;
	private GoogleAuthenticator ga;
	private Logger logger;
	private Message message;
	private SecretKeyChain keyChain;
	private TrustedChain trustChain;
	private EventListener eventListener;
	private CommandManager commandManager;
	/**
	 * Holds the players who passed /verify during this run. It is never written to disk, so after
	 * a restart every player must verify again.
	 */
	private ArrayList<Player> verified = new ArrayList<>();
	/**
	 * Built while the object is constructed, so getDataFolder() runs before onEnable(). Each name
	 * here must match an entry packed inside the plugin jar, because extractLib() copies it out by
	 * that name.
	 */
	private File[] libs = new File[]{new File(this.getDataFolder(), "commons-codec.jar")};
	private File keyChainFile = new File(getDataFolder(), "keychain");
	private File trustedChainFile = new File(getDataFolder(), "trustedchain");
	
	public Main()
	{
		// Must run before any CommandManager is built, because that class reads getInstance() in a
		// field initializer.
		theMain = this;
		ga = new GoogleAuthenticator();
		logger = getLogger();
	}
	
	@Override
	public void onEnable()
	{
		logger.info("captainAuthenticator v" + this.getDescription().getVersion());
		logger.info("Authored by exampleDev");
		
		/** Lib | Extracts "commons-codec.jar" to be used | **/
		logger.info(">> Extracting Libraries . . .");
		// Extraction must come before loadLib(). loadLib() disables the plugin when a listed jar
		// file is absent.
		extractLib();
		
		/** Lib | Attempts to add "commons-codec.jar" to project | **/
		logger.info(">> Loading Libraries . . .");
		try {
			loadLib();
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(">> Failed when Loading Libraries! Shutting Down . . .");
			// disablePlugin does not leave onEnable, so the setup stops below once the plugin is
			// disabled.
			getServer().getPluginManager().disablePlugin(this);
		}
		if (!isEnabled()) return;
		
		/** Config | Reads saveDefaultConfig()
		 * 			and performs reloadConfig() to load it.									 **/
		logger.info(">> Loading Configuration . . .");
		// Writes the bundled config.yml only when none exists yet. The reload that follows reads
		// whichever file is now on disk.
		this.saveDefaultConfig();
		this.reloadConfig();
		
		/** Message | Puts in Variables from the Config and can be accessed from
		 * 				other classes. 														 **/
		logger.info(">> Loading Messages from Configuration . . .");
		message = new Message();
		// Message reads from the config, so this has to come after reloadConfig().
		message.loadConfig();
		
		/** Key Chain | Creates the Key Chain File if missing and loads the Secret Keys.	 **/
		logger.info(">> Loading Key Chain . . .");
		if (!keyChainFile.exists()) {
			try {
				keyChainFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				logger.severe(">> Failed when Creating Key Chain File! Shutting Down . . .");
				getServer().getPluginManager().disablePlugin(this);
			}
		}
		try {
			// If the file could not be created above, this constructor is still attempted. Its
			// IOException then leads to a second disable call.
			keyChain = new SecretKeyChain(keyChainFile);
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(">> Failed when Loading Key Chain File! Shutting Down . . .");
			getServer().getPluginManager().disablePlugin(this);
		}
		if (!isEnabled()) return;
		
		/** Trusted Chain | Creates the Trusted Chain File if missing and loads
		 * 					the Trusted IPs.											 **/
		logger.info(">> Loading Trusted Chain . . .");
		if (!trustedChainFile.exists()) {
			try {
				trustedChainFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				logger.severe(">> Failed when Creating Trusted Chain File! Shutting Down . . .");
				getServer().getPluginManager().disablePlugin(this);
			}
		}
		try {
			trustChain = new TrustedChain(trustedChainFile);
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(">> Failed when Loading Trusted Chain File! Shutting Down . . .");
			getServer().getPluginManager().disablePlugin(this);
		}
		if (!isEnabled()) return;
		
		/** EventHandler | Registers the EventHandler to the Server
		 * 					as well as declaring it to a variable.						 	 **/
		logger.info(">> Registering Event Listener . . .");
		eventListener = new EventListener();
		// Registered only after both chains are loaded, so events never see a null keyChain or
		// trustChain on a normal start.
		getServer().getPluginManager().registerEvents(eventListener, this);
		
		/** Command | Registers the CommandManager to the Server
		 * 				as well as declaring it to a variable. 							 	 **/
		logger.info(">> Registering Command Manager . . .");
		commandManager = new CommandManager();
		
		/** Command | Sets all the executors of the specified commands.				     **/
		this.getCommand("verify").setExecutor(commandManager);
		this.getCommand("generateKey").setExecutor(commandManager);
		this.getCommand("resetKey").setExecutor(commandManager);
		this.getCommand("keyChainManager").setExecutor(commandManager);
		this.getCommand("trust").setExecutor(commandManager);
		this.getCommand("untrust").setExecutor(commandManager);
		
		logger.info("<-- You're all set! Have Fun :) -->");
	}
	
	@Override
	public void onDisable()
	{
		logger.info(">> Writing Key Chain . . .");
		try {
			// If onEnable failed before the chains were built, a chain is null here and is not written.
			if (keyChain != null) keyChain.writeKeyChainFile();
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(">> Failed when Writing Key Chain!");
		}
		
		logger.info(">> Writing Trust Chain . . .");
		try {
			if (trustChain != null) trustChain.writeTrustedChainFile();
		} catch (IOException e) {
			e.printStackTrace();
			logger.severe(">> Failed when Writing Trust Chain!");
		}
		
		logger.info("<-- Goodbye :( -->");
	}
	
	
	/**
	 * Extracts Library of this Plugin.
	 */
	private void extractLib()
	{
		try {
			for (File lib : libs) {
	            // Only copies a jar that is missing. A jar already in the data folder is never
	            // replaced by the copy bundled in the plugin.
	            if (!lib.exists()) {
	                JarUtils.extractFromJar(lib.getName(), lib.getAbsolutePath());
	            }
	        }
		} catch (Exception e) {
			logger.severe(">> Error while Extracting Libraries : " + e);
		}
	}
	
	/**
	 * Loads the Library of this Plugin.
	 */
	private void loadLib() throws IOException
	{
		for (File lib : libs) {
            if (!lib.exists()) {
                // Only checks that each jar exists. If one is missing, this disables the plugin
                // and returns, and the jars after it are not added.
                getLogger().warning(">> Error while Loading Libraries! Could not find lib: " + lib.getName() + " Shutting Down . . .");
                Bukkit.getServer().getPluginManager().disablePlugin(this);
                return;
            }
            JarUtils.addClassPath(JarUtils.getJarUrl(lib));
        }
	}
	
	/**
	 * Gets the Instance of This Class
	 */
	public static Main getInstance()
	{
		return theMain;
	}
	
	/**
	 * Get the GoogleAuthenticator of this Plugin.
	 */
	public GoogleAuthenticator getAuthenticator()
	{
		return ga;
	}
	
	/**
	 * Get the Message Object of this Plugin.
	 */
	public Message getMessage()
	{
		return message;
	}
	
	/**
	 * Get the SecretKeyChain to get all the keys.
	 */
	public SecretKeyChain getKeyChain()
	{
		return keyChain;
	}
	
	/**
	 * Get the TrustedChain to get all the IPs.
	 */
	public TrustedChain getTrustChain()
	{
		return trustChain;
	}
	
	/**
	 * Get the EventListener from this Plugin.
	 */
	public EventListener getEventListener()
	{
		return eventListener;
	}
	
	/**
	 * Get the CommandManager from this Plugin.
	 */
	public CommandManager getCommandManager()
	{
		return commandManager;
	}
	
	/**
	 * Get the Key Chain File.
	 */
	public File getKeyChainFile()
	{
		return keyChainFile;
	}
	
	/**
	 * Get the Verified List Object of this Plugin.
	 */
	public ArrayList<Player> getVerified()
	{
		// Returns the live list, not a copy, so callers add and remove players straight on it.
		return verified;
	}
}
