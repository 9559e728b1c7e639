/*
 * Base for the cloud-to-local converters; it only holds the Context that subclasses use for
 * resources, storage and services.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

abstract class Converter<InputType, OutputType> {

    protected final Context context;

    Converter(Context context) {
        this.context = context;
    }
}
