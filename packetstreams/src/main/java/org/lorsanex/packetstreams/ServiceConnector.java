package org.lorsanex.packetstreams;

/**
 * connect and connectWithUpdatedMeta return handshake payloads. onConnected may run again after a
 * reconnect on the same instance, so one-time setup does not belong there.
 */
public interface ServiceConnector {
	/**
	 * Called when the client wants to connect to a service.
	 *
	 * If the server is willing to connect to this service, it will call
	 * onConnected and indicate that it's ready.
	 *
	 * @param servicemeta
	 * @return data to send to the other party
	 */
	public byte[] connect(ServiceMeta servicemeta);

	/**
	 * Called when the client sends new metadata. The service should decide
	 * whether it wants to connect to this service.
	 *
	 * The client may send a new metadata object during either the "SYN" or "SYN
	 * ACK" phase. More updates may or may not arrive
	 *
	 * @param servicemeta
	 * @return data to send back to the client
	 */
	public byte[] connectWithUpdatedMeta(ServiceMeta servicemeta);

	/**
	 * Called when the connection becomes 'ACK'ed - i.e. we head from the 'SYN
	 * ACK' state into having received proof that the other party is awake.
	 *
	 * Make sure to consider the scenario that the client reconnects after a
	 * disconnection, so the onConnected can be called again on the same service
	 * instance.
	 */
	public ServiceStream onConnected(PacketStream stream);
}
