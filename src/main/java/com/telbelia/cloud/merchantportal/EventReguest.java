package com.telbelia.cloud.merchantportal;

/**
 * Request carrying an event id; it travels as a bare JSON string.
 */
class EventReguest implements AeviRequest, OnlyStringRequest {
    private final String eventId;

    public EventReguest(String eventId) {
        Objects.requireNonNull(eventId, "eventId == null");
        this.eventId = eventId;
    }

    @Override
    public String getValue() {
        return eventId;
    }

    @Override
    public String toString() {
        return "EventReguest{" + "eventId='" + eventId + '\'' + '}';
    }
}
