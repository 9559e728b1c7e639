/*
 * Builds the intent returned to the calling app, or throws ImpossibleToBail instead.
 */
package com.telbelia.mpos.api.url;

import android.content.Intent;

interface Bailable {

    Intent buildReturnIntent(boolean includeResult) throws ImpossibleToBail;

    class ImpossibleToBail extends Exception {
    }
}
