package com.telbelia.cloud.merchantportal;

/**
 * Main builder object for creating {@link Event}s
 */
@SuppressWarnings("WeakerAccess, unused")
public class EventBuilder {

    /**
     * Field initialisers run in textual order. paymentsBuilder must be assigned before saleBuilder
     * receives it, or the sale builder would get null.
     */
    private PaymentsBuilderImpl paymentsBuilder = new PaymentsBuilderImpl(this);
    private final SaleBuilderImpl saleBuilder = new SaleBuilderImpl(paymentsBuilder);

    private EventBuilder() {
    }

    /**
     * Use this method to start the builder with the required general event information
     *
     * @return a Sale Builder that is used to specify the general event information
     */
    public static SaleBuilderInterfaces.SaleBuilder create() {
        return new EventBuilder().saleBuilder;
    }

    /**
     * Builds the sale first, then the payments, from the two inner builders and joins them into
     * one Event.
     */
    public Event build() {
        return new Event(saleBuilder.build(), paymentsBuilder.build());
    }
}
