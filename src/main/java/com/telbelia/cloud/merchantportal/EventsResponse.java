/*
 * Carries one page of transactions together with a total record count. The two values are kept and
 * compared independently, and nothing ties the count to the size of the list. equals and hashCode
 * combine both values null-safely.
 */
package com.telbelia.cloud.merchantportal;

import java.util.ArrayList;

public class EventsResponse implements AeviResponse
{
    private Long totalRecords;
    /**
     * Starts as an empty list rather than null. getTransactions hands out this same list, so
     * adding to it changes this response's equality and hash.
     */
    ArrayList<Transaction> page = new ArrayList< Transaction >();

    @Override
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        final EventsResponse that = (EventsResponse) obj;
        if ( totalRecords != null ? !totalRecords.equals( that.totalRecords ) : that.totalRecords != null )
        {
            return false;
        }
        // ArrayList equality compares elements in order, so the same transactions in a different
        // order make two responses unequal.
        return page != null ? page.equals( that.page ) : that.page == null;
    }

    public Long getTotalRecords()
    {
        return totalRecords;
    }

    public ArrayList< Transaction > getTransactions()
    {
        return page;
    }

    @Override
    public int hashCode()
    {
        int result = totalRecords != null ? totalRecords.hashCode() : 0;
        result = 31 * result + ( page != null ? page.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "EventsResponse{totalRecords=" + totalRecords + ", page=" + page + '}';
    }
}
