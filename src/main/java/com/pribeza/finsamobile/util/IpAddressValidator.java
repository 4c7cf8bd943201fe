package com.pribeza.finsamobile.util;

import java.util.regex.Pattern;

/**
 * Tells the address families apart when the device's own addresses are listed.
 */
public class IpAddressValidator {

    private static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");

    public static boolean isIPv4Address(String address) {
        return IPV4.matcher(address).matches();
    }
}
