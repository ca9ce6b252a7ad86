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
