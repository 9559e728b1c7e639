/*
 * An immutable BusEvent that carries one SDK status and is delivered on the main thread.
 */
package com.telbelia.sdk.mpos.bus.event.status;

import com.telbelia.sdk.mpos.XPaySdkStatus;
import com.telbelia.sdk.mpos.bus.BusEvent;

public class SdkStatusEvent implements BusEvent {

    public final XPaySdkStatus status;

    public SdkStatusEvent(final XPaySdkStatus status) {
        this.status = status;
    }
}
