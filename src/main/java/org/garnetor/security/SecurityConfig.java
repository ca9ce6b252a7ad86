package org.garnetor.security;

import java.util.Properties;

/**
 * One configuration of the security module: its properties, the class loader
 * the implementation classes are loaded from and the identity of the configuration.
 */
public class SecurityConfig {
    private Properties props = new Properties();
    private ClassLoader implLoader;
    private String id = Integer.toHexString(System.identityHashCode(this));

    public SecurityConfig() {
    }

    public SecurityConfig(Properties properties) {
        props = properties;
    }

    public synchronized void init(Properties properties, ClassLoader implLoader) {
        props = properties == null ? new Properties() : properties;
        this.implLoader = implLoader;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defval) {
        return props.getProperty(key, defval);
    }

    /**
     * Returns a copy of the properties; changing it does not change this configuration.
     */
    public Properties getProperties() {
        Properties ret = new Properties();
        ret.putAll(props);
        return ret;
    }

    /**
     * Returns the class loader of the implementation classes, the loader of this
     * class when none was given.
     */
    public ClassLoader getImplClassLoader() {
        return implLoader != null ? implLoader : SecurityConfig.class.getClassLoader();
    }

    public String getId() {
        return id;
    }
}
