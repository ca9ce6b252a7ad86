/*
 * Checks that Config answers a lookup from the Properties given to init first and from system
 * properties second, and that the default is returned only when neither has the key. It also
 * checks that getProperties merges both with local values winning, without writing local keys into
 * System, and that getImplClassLoader returns the loader given to init.
 */
package org.garnetor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class ConfigTest {

    @Test
    void localConfigFirstThenGlobal() {
        // An empty anonymous subclass gives a distinct loader, so assertSame proves this exact
        // instance is returned.
        ClassLoader loader = new ClassLoader() { };
        Properties local = new Properties();
        local.setProperty("config.test.local", "local");
        local.setProperty("config.test.both", "local");
        // The same key is set both locally and globally to show that the local value wins.
        System.setProperty("config.test.both", "global");
        System.setProperty("config.test.global", "global");
        try {
            Config.init(local, loader);
            assertEquals("local", Config.getProperty("config.test.both"));
            assertEquals("global", Config.getProperty("config.test.global"));
            assertNull(Config.getProperty("config.test.none"));
            assertEquals("global", Config.getProperty("config.test.global", "default"));
            assertEquals("default", Config.getProperty("config.test.none", "default"));

            Properties merged = Config.getProperties();
            assertEquals("local", merged.getProperty("config.test.both"));
            assertEquals("local", merged.getProperty("config.test.local"));
            assertEquals("global", System.getProperty("config.test.both"));
            assertNull(System.getProperty("config.test.local"));

            assertSame(loader, Config.getImplClassLoader());
        } finally {
            // Cleanup runs even when an assertion fails, so later tests see neither these system
            // properties nor the local configuration.
            System.clearProperty("config.test.both");
            System.clearProperty("config.test.global");
            Config.init(new Properties(), null);
        }
    }
}
