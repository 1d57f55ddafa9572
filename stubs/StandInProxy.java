// Stand-in for the BungeeCord proxy: loads the plug-in from target/ with the API's PluginManager,
// then reads commands, a line each: join ADDRESS [PERMISSION...] or quit ADDRESS.
import static org.mockito.Mockito.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;

public class StandInProxy {

	public static void main(String[] args) throws Exception {
		ProxyServer proxy = mock(ProxyServer.class);
		when(proxy.getLogger()).thenReturn(Logger.getGlobal());
		ProxyServer.setInstance(proxy);
		PluginManager plugins = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(plugins);
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		TaskScheduler scheduler = mock(TaskScheduler.class);
		// BungeeCord's TaskScheduler returns a ScheduledTask owned by the plug-in, but this mock
		// ignores the plug-in argument and returns null. It runs every task at a fixed rate on one
		// shared thread.
		when(scheduler.schedule(any(), any(), anyLong(), anyLong(), any())).thenAnswer(a -> {
			executor.scheduleAtFixedRate(a.getArgument(1), a.getArgument(2), a.getArgument(3), a.getArgument(4));
			return null;
		});
		when(proxy.getScheduler()).thenReturn(scheduler);
		List<ProxiedPlayer> players = new CopyOnWriteArrayList<>();
		when(proxy.getPlayers()).thenReturn(players);
		plugins.detectPlugins(new File("target"));
		plugins.loadPlugins();
		plugins.enablePlugins();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;){
			String[] words = line.trim().split("\\s+");
			String ad = words[1];
			InetSocketAddress address = new InetSocketAddress(ad, 25565);
			if(words[0].equals("join")){
				PendingConnection connection = mock(PendingConnection.class);
				when(connection.getAddress()).thenReturn(address);
				PreLoginEvent e = plugins.callEvent(new PreLoginEvent(connection, (result, error) -> {}));
				if(e.isCancelled()){
					System.out.println(ad + " refused: " + ChatColor.stripColor(e.getCancelReason()));
				} else {
					System.out.println(ad + " joined");
					List<String> permissions = Arrays.asList(words).subList(2, words.length);
					ProxiedPlayer p = mock(ProxiedPlayer.class);
					when(p.getAddress()).thenReturn(address);
					when(p.hasPermission(anyString())).thenAnswer(a -> permissions.contains(a.getArgument(0)));
					String[] last = {null};
					doAnswer(a -> {
						String text = ChatColor.stripColor(((BaseComponent) a.getArgument(1)).toPlainText());
						if(!text.equals(last[0])){
							last[0] = text;
							System.out.println(ad + " action bar: " + text);
						}
						return null;
					}).when(p).sendMessage(eq(ChatMessageType.ACTION_BAR), any(BaseComponent.class));
					players.add(p);
				}
			} else if(words[0].equals("quit")){
				for(ProxiedPlayer p : players){
					if(p.getAddress().equals(address)){
						players.remove(p);
						plugins.callEvent(new PlayerDisconnectEvent(p));
						System.out.println(ad + " left");
						break;
					}
				}
			}
			// Gives the action-bar task time to show each count.
			Thread.sleep(50);
		}
		// Only onDisable is called; the PluginManager's listeners and the scheduled task are not
		// unregistered.
		for(Plugin plugin : plugins.getPlugins()){
			plugin.onDisable();
		}
		executor.shutdownNow();
	}

}
