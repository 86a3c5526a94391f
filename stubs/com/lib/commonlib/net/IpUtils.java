/*
 * Stand-in replacement for the common library's address helper (com.lib.commonlib.net.IpUtils).
 */
package com.lib.commonlib.net;

import java.util.regex.Pattern;

public class IpUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** True for a dotted-quad IPv4 address such as 127.0.0.1. */
    public static boolean checkIsIpv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
