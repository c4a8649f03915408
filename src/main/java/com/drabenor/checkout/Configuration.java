package com.drabenor.checkout;

/**
 * Configuration values for the API used by the checkout app.
 * 
 */
public class Configuration {
    public static final boolean ENABLE_LOG = false;

    // The system properties blurb.scheme, blurb.host and blurb.photos.url point the app at
    // another server, such as the stub server on this machine.
    static final String BLURB_SCHEME = System.getProperty("blurb.scheme", "https");
    /**
     * These are read once, when the class is first loaded. A property set after that has no
     * effect.
     */
    static final String BLURB_HOST = System.getProperty("blurb.host", "api.checkout.example");
    static final String BLURB_PHOTOS_URL = System.getProperty("blurb.photos.url",
            "http://images.checkout.example/api/v2/photos/");
}
