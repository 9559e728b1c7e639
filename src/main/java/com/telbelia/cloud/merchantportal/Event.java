/*
 * Immutable pairing of one Sale with its list of Payments, created by EventBuilder.build through
 * the package-private constructor and compared on both parts.
 */
package com.telbelia.cloud.merchantportal;

import java.util.List;

/**
 * Event made of a sale and its payments
 */
@SuppressWarnings("WeakerAccess, unused")
public class Event {

    private final Sale sale;
    private final List<Payment> payments;

    /**
     * The payments list is held by reference, not copied, so changes to it after construction show
     * up in equals, hashCode and toString.
     */
    Event(Sale sale, List<Payment> payments) {
        Objects.requireNonNull(sale, "sale == null");
        Objects.requireNonNull(payments, "payments == null");
        this.sale = sale;
        this.payments = payments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return Objects.equals(sale, event.sale) &&
                Objects.equals(payments, event.payments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sale, payments);
    }

    @Override
    public String toString() {
        return "Event{" +
                "sale=" + sale +
                ", payments=" + payments +
                '}';
    }
}
