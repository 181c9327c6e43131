package com.solteren.grande.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped because it is up even with no network. Being up says nothing
                // of reaching a server.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read, so none is counted as up
        }
        return false;
    }
}
