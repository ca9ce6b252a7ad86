/*
 * Resolves security settings by consulting a local SecurityConfig first and then the global config
 * from SecurityConfigs. Every method is static, so all callers share the one local instance; init
 * passes it the properties and the class loader.
 */
package org.garnetor.security;

import com.garnetor.debug.Category;

import java.util.Properties;

public final class Config {
    private static Category log = Category.getCategory(Config.class.getName());
    private static SecurityConfig config = new SecurityConfig();

    public static String getProperty(String key) {
        String ret = config.getProperty(key);

        if (ret == null) 
            ret = SecurityConfigs.getSecurityConfig().getProperty(key);
        return ret;
    }

    /**
     * Lookup order is local value, then global value, then the local lookup again with defval as
     * the fallback.
     */
    public static String getProperty(String key, String defval) {
        String ret = config.getProperty(key);

        if (ret == null)
            ret = SecurityConfigs.getSecurityConfig().getProperty(key);
        if (ret == null) 
            ret = config.getProperty(key, defval);
        return ret;
    }

    public static Properties getProperties() {
        Properties globProps = SecurityConfigs.getSecurityConfig().getProperties();
        Properties localProps = config.getProperties();
        // Local entries overwrite global ones that have the same key, so local settings win in the
        // merged result.
        globProps.putAll(localProps);
	return globProps;
    }

    public static ClassLoader getImplClassLoader() {
        return config.getImplClassLoader();
    }
    
    public static String getId() {
	return config.getId();
    }

    public synchronized static void init(java.util.Properties properties, ClassLoader implLoader) {
      config.init(properties, implLoader);
    }
}
