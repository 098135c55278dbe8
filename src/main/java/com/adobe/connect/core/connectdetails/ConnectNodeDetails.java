/*
 * Keeps a process-wide cache of server details per zone id. One lazily created instance holds a
 * concurrent map that addServerDetails fills, getConnectServerDetails reads and clearCache
 * empties.
 */
package com.adobe.connect.core.connectdetails;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectNodeDetails {
	
	
	private static ConnectNodeDetails INSTANCE;
	Map<String, ConnectInfo > connectServerMaps;
	
	private ConnectNodeDetails() {
		connectServerMaps = new ConcurrentHashMap<String, ConnectInfo>();
	}

	public static synchronized ConnectNodeDetails getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConnectNodeDetails();
		}
		return INSTANCE;
	}
	
	public void addServerDetails(String zoneId, String serverURL, String dbPrefix) {
		ConnectInfo connectInfo = new ConnectInfo(serverURL, dbPrefix);
		connectServerMaps.put(zoneId,  connectInfo);
	}
	
	/**
	 * A null zone id gets a fresh ConnectInfo with both values null, but an unknown zone id
	 * returns null, so callers must handle both cases.
	 */
	public ConnectInfo getConnectServerDetails(String zoneId) {
		
		if(zoneId == null) {
			return new ConnectInfo(null, null);
		}
	    return connectServerMaps.getOrDefault(zoneId, null);
	}
	
	public void clearCache() {
		connectServerMaps.clear();
	}
}
