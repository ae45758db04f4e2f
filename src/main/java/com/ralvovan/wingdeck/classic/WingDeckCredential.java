package com.ralvovan.wingdeck.classic;

/** One paired WingDeck desktop and the token it issued to this BlackBerry. */
final class WingDeckCredential {
    final String id;
    final String name;
    final String host;
    final int port;
    final String token;

    WingDeckCredential(String id, String name, String host, int port, String token) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.token = token;
    }

    String address() {
        return host + ":" + port;
    }

    public String toString() {
        return name + " (" + address() + ")";
    }
}
