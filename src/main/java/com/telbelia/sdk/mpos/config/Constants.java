package com.telbelia.sdk.mpos.config;

public final class Constants {

    public static final class Timeouts {

        /**
         * Boxed Long with value 135, read as seconds by DirectApiSettings.getDefaultTimeoutMillis.
         */
        public static final Long DEFAULT_TIMEOUT_SECONDS = 135L;

    }

}
