package com.drabenor.checkout;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.OrderApiServer;

/**
 * Runs the stand-in order API server of stubs/ on the port that the build points the app at, and
 * waits for the app's background work.
 */
public class TestSupport {

    private static OrderApiServer server;

    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = new OrderApiServer(port());
        }
    }

    /** The port of blurb.host, where the build points the app. */
    public static int port() {
        String host = System.getProperty("blurb.host");
        return Integer.parseInt(host.substring(host.indexOf(':') + 1));
    }

    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Runs the main looper until done holds, for ten seconds at most.
     */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A file: URI of a new image file that holds the text. */
    public static String image(String text) throws IOException {
        File file = File.createTempFile("image", ".jpg");
        Files.write(file.toPath(), text.getBytes());
        return Uri.fromFile(file).toString();
    }
}
