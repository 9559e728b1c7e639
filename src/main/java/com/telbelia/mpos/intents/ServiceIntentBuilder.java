package com.telbelia.mpos.intents;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the explicit intent that binds the built-in printer service of the terminal.
 */
public class ServiceIntentBuilder {

    public static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private final Context context;

    public ServiceIntentBuilder(Context context) {
        this.context = context;
    }

    public Intent build() {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        return intent;
    }
}
