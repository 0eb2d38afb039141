package com.limelight.nvstream.mdns;

import java.net.InetAddress;

/** A host that announced itself over mDNS. */
public class MdnsComputer {
    private final String name;
    private final InetAddress localAddress;
    private final InetAddress ipv6Address;
    private final int port;

    public MdnsComputer(String name, InetAddress localAddress, InetAddress ipv6Address, int port) {
        this.name = name;
        this.localAddress = localAddress;
        this.ipv6Address = ipv6Address;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public InetAddress getIpv6Address() {
        return ipv6Address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return name + " " + localAddress + " " + ipv6Address + ":" + port;
    }
}
