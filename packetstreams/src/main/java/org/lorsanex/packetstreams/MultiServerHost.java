/*
 * Host that maps each added server by its own domain name for exact-string lookup; adding a second
 * server with the same name replaces the first, and unknown names return null.
 */
package org.lorsanex.packetstreams;

import java.util.HashMap;
import java.util.Map;

public class MultiServerHost implements Host {
	private final Map<String, Server> servers;
	
	public MultiServerHost() {
		this.servers = new HashMap<>();
	}
	
	public void add(Server server) {
		servers.put(server.getDomainName(), server);
	}
	
	@Override
	public Server getServer(String domainName) {
		return servers.get(domainName);
	}
}
