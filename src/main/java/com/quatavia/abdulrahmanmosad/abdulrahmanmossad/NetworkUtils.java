/*
 * Checks only the device's own network interfaces, so a true result does not show that any remote
 * host can be reached.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Returns true if a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        // A SocketException while listing interfaces is treated as no network.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, which means no interfaces were found, also gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
