package com.telbelia.cloud.merchantportal;

public final class R {

    private R() {
    }

    public static final class integer {
        public static final int sdk_version_code = 2131427360;

        private integer() {
        }
    }

    public static final class string {
        public static final int sdk_version_name = 2131886779;

        private string() {
        }
    }
}
