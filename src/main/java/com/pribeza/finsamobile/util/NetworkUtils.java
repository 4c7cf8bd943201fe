/*
 * Two static helpers. One turns bytes into uppercase hex text; the other returns the device's
 * first non-loopback address in the requested family, IPv4 or IPv6.
 */
package com.pribeza.finsamobile.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 maps a signed byte to 0–255. Values under 16 get a leading zero so
            // each byte gives two characters: -1 gives "FF" and 10 gives "0A".
            int value = bytes[i] & 255;
            if (value < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(value).toUpperCase());
        }
        return builder.toString();
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are checked in the order the system lists them, and the
            // first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        String upperCase = hostAddress.toUpperCase();
                        boolean isIPv4 = IpAddressValidator.isIPv4Address(upperCase);
                        if (useIPv4) {
                            if (isIPv4) {
                                return upperCase;
                            }
                        } else if (!isIPv4) {
                            // strip the zone index ("%wlan0") from IPv6 addresses
                            int indexOf = upperCase.indexOf(37);
                            if (indexOf < 0) {
                                return upperCase;
                            }
                            return upperCase.substring(0, indexOf);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Returned when no address matches or any exception is thrown.
        return "";
    }
}
