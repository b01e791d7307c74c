/*
 * Singleton Host with no servers, so every domain lookup returns null.
 */
package org.lorsanex.packetstreams;

public class EmptyHost implements Host {
	public static final EmptyHost INSTANCE = new EmptyHost();
	
	private EmptyHost() { }
	
	@Override
	public Server getServer(String domainName) {
		return null;
	}
}
