package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.io.BytesDataOutput;

public class Signatures {
    private Signatures() {
    }

    public static byte[] sign(String hostname, CryptoPublicKey hostKey, CryptoSigningKey signingKey) {
        BytesDataOutput output = new BytesDataOutput();
        // The signed bytes depend on this order, hostname first and key second.
        output.writeString(hostname);
        output.writeRawBytes(hostKey.encode());
        return signingKey.sign(output.toByteArray());
    }
}
