/*
 * Remembers, by player name, the backend server each player was on when they disconnected, and
 * sends them back there on their next join. The map comes from db in onEnable, is read by the join
 * handler and the tplast command, and is updated and handed back under "db.yml" on each
 * disconnect. A join is left alone if it came through a forced host, if the stored server is
 * blacklisted, or if that server no longer exists.
 */
package fr.pellerex.backtomyserver;

import fr.pellerex.bungeecore.BC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Bungee extends Plugin implements Listener{
	
	public HashMap<String, String> reconnect; //Hashmap<PlayerName, ServerName>
	private Configuration db;
	private BC bc;
	private Configuration config;
	private List<String> blacklist;
	
	public void onEnable(){
		
		bc = new BC(this);
		
		db = bc.loadConfig("db.yml");
		config = bc.loadConfig("config.yml");
		reconnect = bc.loadMap(db);
		// Only the stored server name is lowercased before the check, so entries must be lowercase
		// to ever match.
		blacklist = config.getStringList("blacklist");
		
		getProxy().getPluginManager().registerListener(this, this);
		
		getProxy().getPluginManager().registerCommand(this, new Command("tplast"){

			@Override
			public void execute(CommandSender sender, String[] args) {
				if(!sender.hasPermission("tplast")) {
					sender.sendMessage(BC.text("No permission"));				
				}
				
				else if (args.length == 0) {
					sender.sendMessage(BC.text("Bad arguments"));
				}
				
				else if(getProxy().getPlayer(args[0]) != null) {
					ProxiedPlayer player = getProxy().getPlayer(args[0]);
					String servername = reconnect.get(player.getName());
					// Nothing is sent back to the sender when the player is offline or the stored
					// server is unknown.
					if (getProxy().getServerInfo(servername) != null) {
						player.connect(getProxy().getServerInfo(servername));
					}
				}
			}
		});
	}
	
	public boolean isForcedHost(ProxiedPlayer player){
	    PendingConnection conn = player.getPendingConnection();
	    Map<String, String> forcedhosts = conn.getListener().getForcedHosts();
	    // Returns true when the host name the client typed is a key in its listener's forced
	    // hosts, so that host's own routing is kept.
	    return forcedhosts.containsKey(conn.getVirtualHost().getHostString());
	}

	  
	/**
	 * LOWEST runs first, so handlers with higher priority can still replace the target set here.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onLogin(ServerConnectEvent e) {
		
		// Only redirect on the initial connection, not on later server switches
		if (e.getPlayer().getServer() != null) {
			return ;
			}
			
		if (isForcedHost(e.getPlayer())) {
			return ;
			}
		
		if (!reconnect.containsKey(e.getPlayer().getName())) {
			return ;
			}
		
		String servername = reconnect.get(e.getPlayer().getName());
		// Stored "Survival" matches blacklist entry "survival", but an entry "Survival" never
		// matches.
		if (blacklist.contains(servername.toLowerCase())) {
			return ;
		}
		if (getProxy().getServerInfo(servername) == null) {
			return ;
			}
		e.setTarget(getProxy().getServerInfo(servername));
	}

	  /**
	   * Synchronized because each disconnect changes the shared map and then writes it out.
	   */
	  @EventHandler(priority = EventPriority.HIGHEST)
	  public synchronized void onDisconnect(PlayerDisconnectEvent e) {
	    // The player may leave before being connected to any server
	    if (e.getPlayer().getServer() == null) {
	      return ;
	    }
	    reconnect.put(e.getPlayer().getName(), e.getPlayer().getServer().getInfo().getName());
	    
	    // The whole map is written out on every disconnect, not just the changed entry.
	    db = bc.saveMap(db, reconnect);
	    bc.saveConfig(db, "db.yml");
	  }
}
