/*
 * Single-method contract for putting a synchronisation type and its payload into Intent extras.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Intent;

interface IntentWriter {
    void writeExtras(Intent intent, Object object);
}
