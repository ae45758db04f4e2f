/*
 * Holds one desktop's reply as fixed fields; address() joins host and port as host:port, while
 * toString() shows the name with the host but no port.
 */
package com.ralvovan.wingdeck.classic;

/** A WingDeck desktop that answered a discovery probe. */
final class DiscoveredDesktop {
    final String id;
    final String name;
    final String host;
    final int port;

    DiscoveredDesktop(String id, String name, String host, int port) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    String address() {
        return host + ":" + port;
    }

    public String toString() {
        return name + " (" + host + ")";
    }
}
