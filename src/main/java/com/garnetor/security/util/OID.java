package com.garnetor.security.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps object identifiers of algorithms to their Java names and back.
 */
public final class OID {
    private static Map names = new HashMap();
    private static Map oids = new HashMap();

    static {
        add("1.2.840.113549.1.1.1", "RSA");
        add("1.2.840.10040.4.1", "DSA");
        add("1.2.840.10045.2.1", "EC");
        add("1.2.840.113549.1.1.4", "MD5withRSA");
        add("1.2.840.113549.1.1.5", "SHA1withRSA");
        add("1.2.840.10045.4.3.2", "SHA256withECDSA");
        add("1.2.840.113549.1.3.1", "DH");
        add("1.2.840.113549.2.5", "MD5");
        add("1.3.14.3.2.26", "SHA1");
        add("1.3.14.3.2.10", "DESMAC");
        add("1.3.14.3.2.7", "DES");
        add("1.2.840.113549.3.7", "DESede");
        add("2.16.840.1.101.3.4.1.2", "AES");
        add("1.3.6.1.5.5.8.1.1", "HmacMD5");
        add("1.2.840.113549.2.7", "HmacSHA1");
    }

    private static void add(String oid, String name) {
        names.put(oid, name);
        oids.put(name.toUpperCase(), oid);
    }

    /**
     * Returns the name of the algorithm of the given OID, null for an unknown one.
     */
    public static String getAlgName(String oid) {
        return (String) names.get(oid);
    }

    /**
     * Returns the OID of the algorithm of the given name, null for an unknown one.
     */
    public static String getAlgOid(String name) {
        return name == null ? null : (String) oids.get(name.toUpperCase());
    }
}
