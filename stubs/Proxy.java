// Stands in for the BungeeCord proxy: loads the plugins, then plays the session typed on its input.
import static org.mockito.Mockito.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;

public class Proxy{

	static PluginManager manager;
	static Map<String, ServerInfo> servers = new HashMap<>();
	static Map<String, ProxiedPlayer> players = new HashMap<>();
	/**
	 * Each server name is its own forced host here, rather than an entry from BungeeCord's
	 * listener config.
	 */
	static Map<String, String> hosts = new HashMap<>(); //Forced hosts

	public static void main(String[] args){
		File folder = new File(args[0]);
		ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
		when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
		manager = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(manager);
		when(proxy.getPluginsFolder()).thenReturn(folder);
		when(proxy.getServerInfo(any())).thenAnswer(i -> servers.get(i.getArgument(0)));
		when(proxy.getPlayer(any(String.class))).thenAnswer(i -> players.get(i.getArgument(0)));
		for(int i = 1; i < args.length; i++){
			servers.put(args[i], mock(ServerInfo.class));
			when(servers.get(args[i]).getName()).thenReturn(args[i]);
			hosts.put(args[i], args[i]);
		}
		ProxyServer.setInstance(proxy);
		manager.detectPlugins(folder);
		manager.loadPlugins();
		manager.enablePlugins();

		CommandSender console = mock(CommandSender.class);
		when(console.hasPermission(any())).thenReturn(true);
		doAnswer(i -> {
			System.out.println(i.<BaseComponent>getArgument(0).toPlainText());
			return null;
		}).when(console).sendMessage(any(BaseComponent.class));
		Scanner in = new Scanner(System.in);
		while(in.hasNextLine()){
			String line = in.nextLine();
			String[] words = (line + " ").split(" ", -1);
			if(words[0].equals("join")){
				ProxiedPlayer player = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
				when(player.getName()).thenReturn(words[1]);
				when(player.getPendingConnection().getVirtualHost()).thenReturn(InetSocketAddress.createUnresolved(words[2], 0));
				when(player.getPendingConnection().getListener().getForcedHosts()).thenReturn(hosts);
				when(player.getServer()).thenReturn(null);
				doAnswer(i -> {
					connect(player, i.getArgument(0));
					return null;
				}).when(player).connect(any(ServerInfo.class));
				players.put(words[1], player);
				connect(player, servers.get(hosts.getOrDefault(words[2], args[1])));
			}
			else if(words[0].equals("quit")) manager.callEvent(new PlayerDisconnectEvent(players.remove(words[1])));
			else manager.dispatchCommand(console, line);
		}
	}

	// Fires ServerConnectEvent, then puts the player on its target
	static void connect(ProxiedPlayer player, ServerInfo target){
		// A cancelled event is not checked, so the player is always moved to the event's target,
		// unlike BungeeCord, which stops the connection when the event is cancelled.
		ServerInfo info = manager.callEvent(new ServerConnectEvent(player, target)).getTarget();
		Server server = mock(Server.class);
		when(server.getInfo()).thenReturn(info);
		doReturn(server).when(player).getServer();
		System.out.println(player.getName() + " is on " + info.getName());
	}
}
