package com.garnetor.security.util;

/**
 * Base64 decoding (RFC 2045 alphabet).
 */
public final class Base64 {

    /**
     * Decodes Base64 encoded bytes.
     */
    public static byte[] decode(byte[] encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
