package com.drabenor.checkout;

/**
 * Configuration values for the API used by the checkout app.
 * 
 */
public class Configuration {
    public static final boolean ENABLE_LOG = false;

    static final String BLURB_SCHEME = "https";
    static final String BLURB_HOST = "api.checkout.example";
    static final String BLURB_PHOTOS_URL = "http://images.checkout.example/api/v2/photos/";
}
