package com.drabenor.checkout;

/**
 * Defines the Permission types (Mirrors what should be in the Manifest)
 */
public final class Manifest {

    /**
     * Defines permission strings
     */
    public static final class permission {

        /**
         * Must equal the manifest's declared permission name exactly, since permissions are
         * matched by string.
         */
        public static final String START_ACTIVITY = "com.drabenor.shadow.permission.START_ACTIVITY";

        public static final String SEND_IMAGES = "com.drabenor.shadow.permission.SEND_IMAGES";

    }

}
