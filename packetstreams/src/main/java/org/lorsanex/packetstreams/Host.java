package org.lorsanex.packetstreams;

/**
 * Interface for a host that defines sub-domains.
 *
 * In a home setting, this is where an ISP or your router would act.
 */
public interface Host {
	/**
	 * The hosts shown here return null when no server matches the name.
	 */
	public Server getServer(String domainname);
}
