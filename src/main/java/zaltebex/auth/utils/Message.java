/*
 * Holds the text the plugin sends to players. The fields start as placeholder defaults and are
 * replaced by loadConfig from the config keys "Prefix" and "Message.*". Main.getInstance() must
 * already be set when this is constructed. Other code reads the public fields and prepends prefix
 * itself, while keyGeneratedMessage renders the multi-line key template.
 */
package zaltebex.auth.utils;

import zaltebex.auth.Main;

import java.util.ArrayList;

import org.bukkit.entity.Player;

public class Message {
		Main plugin;
		
		public String prefix = "";
		public String verificationSucceed = "VERIFICATION_SUCEED";
		public String verificationFailed = "VERIFICATION_FAILED";
		public String alreadyRegistered = "ALREADY_REGISTERED";
		public String notRegistered = "NOT_REGISTERED";
		public String notVerified = "NOT_VERIFIED";
		public String dontHavePermission = "NO_PERMISSION";
		public String trusted = "TRUSTED";
		public String untrusted = "UNTRUSTED";
		
		public String kcmKeyAdded = "KCM_KEY_ADDED";
		public String kcmKeyRemoved = "KCM_KEY_REMOVED";
		public String kcmNotExist = "KCM_NOT_EXIST";
		
		public String keyRemoved = "KEY_REMOVED";
		
		/**
		 * Each element is one chat line, and any "%key" in a line is replaced by the secret key
		 * when sent.
		 */
		public ArrayList<String> keyGenerated = new ArrayList<String>();
		
		public Message() {
			this.plugin = Main.getInstance();
			
			this.keyGenerated.add("KEY_GENERATED %key");
		}
		
		public void loadConfig() {
			this.prefix = this.plugin.getConfig().getString("Prefix");
			this.verificationSucceed = this.plugin.getConfig().getString("Message.verificationSucceed");
			this.verificationFailed = this.plugin.getConfig().getString("Message.verificationFailed");
			this.alreadyRegistered = this.plugin.getConfig().getString("Message.alreadyRegistered");
			this.notRegistered = this.plugin.getConfig().getString("Message.notRegistered");
			this.notVerified = this.plugin.getConfig().getString("Message.notVerified");
			this.dontHavePermission = this.plugin.getConfig().getString("Message.dontHavePermission");
			this.trusted = this.plugin.getConfig().getString("Message.trusted");
			this.untrusted = this.plugin.getConfig().getString("Message.untrusted");
			this.kcmKeyAdded = this.plugin.getConfig().getString("Message.kcmKeyAdded");
			this.kcmKeyRemoved = this.plugin.getConfig().getString("Message.kcmKeyRemoved");
			this.kcmNotExist = this.plugin.getConfig().getString("Message.kcmNotExist");
			this.keyRemoved = this.plugin.getConfig().getString("Message.keyRemoved");
			
			// The list is cleared first so a reload replaces the default line instead of appending
			// after it.
			this.keyGenerated.clear();
			for (String s : this.plugin.getConfig().getStringList("Message.keyGenerated")) {
				this.keyGenerated.add(s);
			}
		}
		
		public void keyGeneratedMessage(Player p, String secretKey) {
			// Works on a copy so the stored templates keep "%key" for the next call.
			ArrayList<String> message = (ArrayList<String>) this.keyGenerated.clone();
			
			int i = 0;
			for (String s : message) {
				// set at the same index keeps the list size, so changing elements inside the
				// for-each doesn't break iteration. "Your key: %key" with key "AB12" gives "Your
				// key: AB12". replaceAll reads '$' and '\' in the key as replacement syntax.
				message.set(i, s.replaceAll("%key", secretKey));
				
				i++;
			}

			for (String s : message) {
				p.sendMessage(this.prefix + s);
			}
		}
}
