/*
 * Stand-in replacement for the common library's device helper (com.lib.commonlib.utils.network.TelephonyUtil):
 * the CPU's type and names as the system reports them.
 */
package com.lib.commonlib.utils.network;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class TelephonyUtil {

    /** The CPU's instruction set, e.g. arm64-v8a. */
    public static String getCpuType() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** The processor's model name from /proc/cpuinfo. */
    public static String getCpuName() {
        String name = cpuInfo("model name");
        return name.isEmpty() ? cpuInfo("Processor") : name;
    }

    /** The chip's name (the "Hardware" line of /proc/cpuinfo, e.g. MT6753). */
    public static String getCpuName2() {
        return cpuInfo("Hardware");
    }

    private static String cpuInfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException ignored) {
        }
        return "";
    }
}
