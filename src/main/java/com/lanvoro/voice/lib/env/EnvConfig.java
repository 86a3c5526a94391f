package com.lanvoro.voice.lib.env;

/**
 * The environment the voice services connect to; online until set otherwise.
 */
public class EnvConfig {
    private static final EnvConfig INSTANCE = new EnvConfig();

    private volatile Environment environment = new OnlineEnvironment();

    public static EnvConfig getInstance() {
        return INSTANCE;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getHost() {
        return environment.getHost();
    }

    public int getPort() {
        return environment.getPort();
    }

    /** The v1 register endpoint (bridge.RegisterHelper). */
    public String getRegisterUrl() {
        return environment.getSetting("register");
    }
}
