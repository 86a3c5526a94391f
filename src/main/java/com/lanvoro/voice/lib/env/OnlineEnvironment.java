/*
 * Environment whose settings are read under the prefix "voice.online."
 */
package com.lanvoro.voice.lib.env;

public class OnlineEnvironment extends Environment {
    public OnlineEnvironment() {
        super("online");
    }
}
