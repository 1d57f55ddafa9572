/*
 * Holds the shared anti-bot state for the proxy: a per-IP connection count and a list of blocked
 * IPs, kept in concurrent collections because listener and scheduler threads both touch them.
 * onEnable publishes the instance through getEZ before registering the listener, so the listener's
 * static lookups find it, then starts a repeating action-bar report. Blocking an address records
 * it, drops its count and appends an iptables DROP rule through an external process.
 */
package org.spigotmc.TechCode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public class EzPlugin extends Plugin {

	/**
	 * Set in onEnable and nulled in onDisable; getEZ returns null outside that window.
	 */
	private static EzPlugin ezinstance = null;
	public static EzPlugin getEZ(){
		return ezinstance;
	}
	
	/**
	 * Maps an IP string to its number of counted connections.
	 */
	private Map<String, Integer> connections = new ConcurrentHashMap<String, Integer>();
	private List<String> FWblocks = new CopyOnWriteArrayList<String>();
	
	public void log(String msg){
		System.out.println("[AntiBotEz] " + msg);
	}
	
	public void onEnable(){
		ezinstance = this;
		getProxy().getPluginManager().registerListener(this, new EzListener());
		sendAction();
	}
	
	public void onDisable(){
		getProxy().getPluginManager().unregisterListeners(this);
		ezinstance = null;
		connections.clear();
		FWblocks.clear();
	}
	
	
	// Players with 'antibot.counter' permission will be receiving ActionBar messages with total connections & total fw ips banned
	public void sendAction(){
		// Runs every 10 milliseconds after a 10 millisecond delay, reading both totals fresh on
		// each run.
		getProxy().getScheduler().schedule(this, new Runnable(){

			@Override
			public void run() {
				for(ProxiedPlayer p : getProxy().getPlayers()){
					if(p.hasPermission("antibot.counter")){
						p.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("\u00a7bBot>\u00a7f Active connections: \u00a7a" + Integer.toString(getTotalConnections()) + "\u00a7f, Blocked IPs: \u00a7a" + Integer.toString(FWblocks.size())));	
					}
				}
			}
		}, 10L, 10L, TimeUnit.MILLISECONDS);
	}
	
	
	
	/**
	 * Recording the address first means later logins are refused through isGoingToBeInFW even if
	 * the iptables call fails.
	 */
	public void blockAddress(String ad){
		FWblocks.add(ad);
		if(connections.containsKey(ad))
			connections.remove(ad);
		
		try {
			// An IOException from starting the process is only logged; the address stays in
			// FWblocks.
			Runtime.getRuntime().exec("iptables -A INPUT -s " + ad + " -j DROP");
		} catch (IOException e) {
			log("Error while adding IP address to your FireWall..");
			log(e.getMessage());
		}
	}
	
	
	/**
	 * Sums the counts of all addresses, e.g. {a: 2, b: 3} gives 5.
	 */
	public int getTotalConnections(){
		if(connections.isEmpty()){
			return 0;
		}
		
		int totalcons = 0;
		for(Map.Entry<String, Integer> entry : connections.entrySet()){
			totalcons += entry.getValue();
		}
		
		return totalcons;
	}
	
	
	public int getConnections(String ad){
		if(connections.containsKey(ad)){
			return connections.getOrDefault(ad, 0);
		}
		return 0;
	} 
	
	public boolean isGoingToBeInFW(String ad){
		if(FWblocks.contains(ad)){
			return true;
		}
		return false;
	}
	
	public void addAddress(String ad){
		// Starts a new address at 1 or adds 1 to its existing count.
		connections.merge(ad, 1, Integer::sum);
	}
	
	public void removeAddress(String ad){
		if(!connections.containsKey(ad)){
			return;
		}
		
		// The entry stays in the map after reaching 0, adding 0 to getTotalConnections.
		connections.computeIfPresent(ad, (key, val) -> val - 1);
	}
	

}
