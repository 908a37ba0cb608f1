package com.obroren.htcviveclient.Model;

public class ByteUtils {

    /**
     * Four bytes, big-endian, as DataOutputStream.writeInt writes them.
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24)
                | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
    }
}
