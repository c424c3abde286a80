/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnNetworkService;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NgnNetworkService implements INgnNetworkService {
    /** The first address of an interface that is up and not loopback; the loopback address if there is none. */
    @Override
    public String getLocalIP(boolean ipv6) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if ((a instanceof Inet6Address) == ipv6 && !a.isLinkLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: fall back to loopback
        }
        return ipv6 ? "::1" : "127.0.0.1";
    }
}
