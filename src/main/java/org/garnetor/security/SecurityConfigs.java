package org.garnetor.security;

/**
 * Holder of the global security configuration: the system properties of the JVM.
 */
public final class SecurityConfigs {
    private static SecurityConfig global = new SecurityConfig(System.getProperties());

    public static SecurityConfig getSecurityConfig() {
        return global;
    }
}
