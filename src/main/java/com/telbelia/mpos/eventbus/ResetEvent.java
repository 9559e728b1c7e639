/*
 * Empty bus event type with no fields; subscribers can only react to its type.
 */
package com.telbelia.mpos.eventbus;

import com.telbelia.sdk.mpos.bus.BusEvent;

public class ResetEvent implements BusEvent {
}
