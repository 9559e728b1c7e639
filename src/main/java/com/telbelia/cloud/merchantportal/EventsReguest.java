/*
 * Bundles the filtering, pagination and sorting settings for one events query. The constructor
 * takes them in that order, which differs from the field order, and each can be replaced later
 * through its setter.
 */
package com.telbelia.cloud.merchantportal;

public class EventsReguest implements AeviRequest
{
    Filtering filtering;
    Sorting sorting;
    Pagination pagination;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public EventsReguest(
            final Filtering filtering,
            final Pagination pagination,
            final Sorting sorting )
    {
        this.filtering = filtering;
        this.pagination = pagination;
        this.sorting = sorting;
    }

    public Filtering getFiltering()
    {
        return filtering;
    }

    public Pagination getPagination()
    {
        return pagination;
    }

    public Sorting getSorting()
    {
        return sorting;
    }

    public void setFiltering( Filtering filtering )
    {
        this.filtering = filtering;
    }

    public void setPagination( final Pagination pagination )
    {
        this.pagination = pagination;
    }

    public void setSorting( Sorting sorting )
    {
        this.sorting = sorting;
    }
}
