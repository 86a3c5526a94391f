package com.lanvoro.voice.lib.env;

import java.io.InputStream;
import java.util.Properties;

/**
 * A server environment: its settings come from voice.properties, shipped with the library, under
 * "voice.NAME.", and a JVM system property of the same name overrides each.
 */
public abstract class Environment {
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = Environment.class.getClassLoader().getResourceAsStream("voice.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final String name;

    protected Environment(String name) {
        this.name = name;
    }

    public String getSetting(String key) {
        String fullKey = "voice." + name + "." + key;
        return System.getProperty(fullKey, SETTINGS.getProperty(fullKey));
    }

    public String getHost() {
        return getSetting("host");
    }

    public int getPort() {
        return Integer.parseInt(getSetting("port"));
    }
}
