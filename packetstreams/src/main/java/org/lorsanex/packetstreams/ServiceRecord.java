/*
 * Holds a public key, a service UUID and an opaque byte payload, all assigned once in the
 * constructor and read directly.
 */
package org.lorsanex.packetstreams;

import java.util.UUID;

import org.lorsanex.packetstreams.crypto.CryptoPublicKey;

public class ServiceRecord {

    public final CryptoPublicKey key;
    public final UUID service;
    /**
     * Stored by reference exactly as the constructor received it.
     */
    public final byte[] serviceInfo;

    public ServiceRecord(CryptoPublicKey key, UUID service, byte[] serviceInfo) {
        this.key = key;
        this.service = service;
        this.serviceInfo = serviceInfo;
    }
}
