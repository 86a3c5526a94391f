/*
 * Environment whose settings are read under the prefix "voice.offline."
 */
package com.lanvoro.voice.lib.env;

public class OfflineEnvironment extends Environment {
    public OfflineEnvironment() {
        super("offline");
    }
}
