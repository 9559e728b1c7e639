/*
 * Empty marker event type that other code can post on the bus.
 */
package com.telbelia.mpos.eventbus;

import com.telbelia.sdk.mpos.bus.BusEvent;

public class BaseBusEvent implements BusEvent {
}
