/*
 * Drives the AntiBotEz plug-in through a mocked BungeeCord proxy. Each test builds a fresh
 * PluginManager that loads the plug-in jar from the working directory. It then fires PreLoginEvent
 * and PlayerDisconnectEvent through that manager and checks which addresses are refused with the
 * firewall reason. The proxy mock is shared by all tests, while its plugin manager and scheduler
 * stubs are replaced before each test.
 */
package org.spigotmc.TechCode;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import java.util.stream.*;

import org.junit.jupiter.api.*;
import org.mockito.*;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;

// EzPlugin comes from the built jar, loaded as the proxy loads it.
class EzPluginTest {

	/**
	 * Static so one mock stays the global ProxyServer instance, which is set only once and
	 * outlives each test.
	 */
	static ProxyServer proxy = mock(ProxyServer.class);
	PluginManager plugins;

	@BeforeEach
	void enable(){
		if(ProxyServer.getInstance() == null){
			when(proxy.getLogger()).thenReturn(Logger.getGlobal());
			ProxyServer.setInstance(proxy);
		}
		plugins = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(plugins);
		when(proxy.getScheduler()).thenReturn(mock(TaskScheduler.class));
		// Scans the working directory for plug-in jars, so the built jar must sit there when the
		// tests run.
		plugins.detectPlugins(Path.of(".").toFile());
		plugins.loadPlugins();
		plugins.enablePlugins();
	}

	PreLoginEvent login(String ad, boolean cancelled){
		PendingConnection connection = mock(PendingConnection.class);
		when(connection.getAddress()).thenReturn(new InetSocketAddress(ad, 25565));
		PreLoginEvent e = new PreLoginEvent(connection, (result, error) -> {});
		e.setCancelled(cancelled);
		return plugins.callEvent(e);
	}

	boolean refused(String ad){
		PreLoginEvent e = login(ad, false);
		// A cancellation with any other reason gives false here, so admit fails only on a firewall
		// refusal.
		return e.isCancelled() && ChatColor.stripColor(e.getCancelReason()).equals("Bot> Blocked on FW");
	}

	void admit(String ad, int times){
		for(int i = 0; i < times; i++){
			assertFalse(refused(ad));
		}
	}

	@Test
	void screensLogins() throws Exception {
		Path log = Path.of("iptables.log");
		Files.deleteIfExists(log);
		// Logins already cancelled by something else get no reason and are not counted: afterwards
		// the same address is still admitted five times and refused only on the sixth.
		for(int i = 0; i < 6; i++){
			assertNull(login("127.0.0.2", true).getReason());
		}
		admit("127.0.0.2", 5);
		assertTrue(refused("127.0.0.2"));
		assertTrue(refused("127.0.0.2"));
		admit("127.0.0.3", 1);
		// Polls up to 100 times at 50 ms (about five seconds), since the rule may be written after
		// the login returns.
		for(int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++){
			Thread.sleep(50);
		}
		assertEquals(List.of("-A INPUT -s 127.0.0.2 -j DROP"), Files.readAllLines(log));
	}

	@Test
	void floodRule(){
		admit("127.0.0.2", 2);
		admit("127.0.0.3", 2);
		for(int i = 1; i <= 36; i++){
			admit("127.0.1." + i, 1);
		}
		admit("127.0.0.2", 1);
		assertTrue(refused("127.0.0.3"));
	}

	@Test
	void disconnectLowersTheCount(){
		ProxiedPlayer p = mock(ProxiedPlayer.class);
		when(p.getAddress()).thenReturn(new InetSocketAddress("127.0.0.2", 25565));
		// 20000 join-then-leave pairs run in parallel, so any lost update to the per-address count
		// would break the exact counts checked below.
		IntStream.range(0, 20000).parallel().forEach(i -> {
			admit("127.0.0.2", 1);
			plugins.callEvent(new PlayerDisconnectEvent(p));
		});
		// Five admits, one disconnect drops the count to four, one more admit brings it back to
		// five, and the next login is refused.
		admit("127.0.0.2", 5);
		plugins.callEvent(new PlayerDisconnectEvent(p));
		admit("127.0.0.2", 1);
		assertTrue(refused("127.0.0.2"));
	}

	@Test
	void actionBarCounter(){
		ProxiedPlayer holder = mock(ProxiedPlayer.class), other = mock(ProxiedPlayer.class);
		when(holder.hasPermission("antibot.counter")).thenReturn(true);
		when(proxy.getPlayers()).thenReturn(List.of(holder, other));
		admit("127.0.0.2", 5);
		assertTrue(refused("127.0.0.2"));
		admit("127.0.0.1", 2);
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// The scheduler mock is fresh for this test, so this captures only the task the plug-in
		// scheduled on enable; it is run once by hand.
		verify(proxy.getScheduler()).schedule(any(), task.capture(), anyLong(), anyLong(), any());
		task.getValue().run();
		verify(holder).sendMessage(eq(ChatMessageType.ACTION_BAR), argThat((BaseComponent c) -> ChatColor.stripColor(c.toPlainText()).equals("Bot> Active connections: 2, Blocked IPs: 1")));
		verify(other, never()).sendMessage(any(ChatMessageType.class), any(BaseComponent.class));
	}

	@Test
	void disableClearsState() throws Exception {
		admit("127.0.0.2", 5);
		assertTrue(refused("127.0.0.2"));
		admit("127.0.0.3", 5);
		Plugin plugin = plugins.getPlugin("AntiBotEz");
		plugin.onDisable();
		// Called reflectively as a static method on the class loaded from the jar; null shows
		// onDisable dropped the instance.
		assertNull(plugin.getClass().getMethod("getEZ").invoke(null));
		plugin.onEnable();
		admit("127.0.0.2", 5);
		admit("127.0.0.3", 1);
	}
}
