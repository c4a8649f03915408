package com.drabenor.checkout;

import java.io.IOException;

import stubs.OrderApiServer;

/**
 * Runs the stand-in order API server of stubs/ on the port that the build points the app at.
 */
public class StubServer {

    private static OrderApiServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            String host = System.getProperty("blurb.host");
            server = new OrderApiServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        }
    }

    public static synchronized void stop() {
        server.stop();
        server = null;
    }
}
