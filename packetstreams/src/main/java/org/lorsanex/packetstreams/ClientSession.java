/*
 * Declares a callback hook for an established Session, plus byte serialization.
 */
package org.lorsanex.packetstreams;

import java.util.function.Consumer;

public interface ClientSession {
	void whenEstablished(Consumer<Session> callback);
	
	byte[] serialize();
}
