package com.telbelia.sdk.mpos.config;

public final class Constants {

    public static final class Timeouts {

        /**
         * Boxed Long with value 135. Its unit is decided by the code that reads it.
         */
        public static final Long LIMIT = 135L;

    }

}
