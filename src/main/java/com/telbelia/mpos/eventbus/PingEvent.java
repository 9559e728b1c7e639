/*
 * Empty bus event type with no data; only its type carries meaning.
 */
package com.telbelia.mpos.eventbus;

import com.telbelia.sdk.mpos.bus.BusEvent;

public class PingEvent implements BusEvent {
}
