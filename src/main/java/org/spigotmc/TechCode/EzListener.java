/*
 * Screens each pre-login against per-address counts kept by the plugin singleton, refusing
 * addresses already blocked or holding too many connections, and decrements the count on
 * disconnect.
 */
package org.spigotmc.TechCode;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EzListener implements Listener {

	@EventHandler
	public void onLogin(PreLoginEvent e){
		if(e.isCancelled()){
			return;
		}
		
		// The key is only the textual IP, so every connection from one host shares one counter
		// regardless of port.
		String ad = e.getConnection().getAddress().getAddress().getHostAddress();
		if(EzPlugin.getEZ().isGoingToBeInFW(ad)){
			e.setCancelReason("Bot> Blocked on FW");
			e.setCancelled(true);
			return;
		}
		
		// A sixth attempt is blocked: with a count of 5 the check 5 > 4 holds.
		if(EzPlugin.getEZ().getConnections(ad) > 4){
			EzPlugin.getEZ().blockAddress(ad);
			e.setCancelReason("Bot> Blocked on FW");
			e.setCancelled(true);
			return;
		}
		
		// Above 40 total connections, even a second connection from one address is blocked.
		if(EzPlugin.getEZ().getConnections(ad) > 1 && EzPlugin.getEZ().getTotalConnections() > 40){
			EzPlugin.getEZ().blockAddress(ad);
			e.setCancelReason("Bot> Blocked on FW");
			e.setCancelled(true);
			return;
		}
		
		// Counted only after every check passes; onDisconnect decrements it.
		EzPlugin.getEZ().addAddress(ad);
	}
	
	@EventHandler
	public void onDisconnect(PlayerDisconnectEvent e){
		EzPlugin.getEZ().removeAddress(e.getPlayer().getAddress().getAddress().getHostAddress());
	}
}
