/*
 * Collects the search criteria for an events query as mutable, unvalidated fields. Only the five
 * lists and the sale-state flag have getters here. The amount, time, branch, currency, interval
 * and sale-type values can be set but are not read back anywhere in this class.
 */
package com.telbelia.cloud.merchantportal;

import java.util.ArrayList;

public class Filtering
{
    /**
     * Defaults to false when never set.
     */
    private boolean saleStateOkOnly;
    private String branchId;
    private String currency;
    /**
     * The boxed numbers and the strings stay null until their setter runs, so an unset criterion
     * is null rather than zero.
     */
    private Float amountMax;
    private Float amountMin;
    private Float from;
    private Float to;
    private String interval;
    private Float intervalShift;
    private String saleType;

    /**
     * Terminal ids and tags are held as lists of Sorting, not strings, so callers must build
     * Sorting entries to fill them.
     */
    private ArrayList< Sorting > terminalIds;
    private ArrayList< PaymentType > paymentTypes;
    private ArrayList< TransactionType > transactionTypes;
    private ArrayList< TransactionState > transactionStates;
    private ArrayList< Sorting > tags;

    /**
     * Each list getter returns the stored list itself, or null if its setter never ran; no empty
     * default exists.
     */
    public ArrayList< PaymentType > getPaymentTypes()
    {
        return paymentTypes;
    }

    public ArrayList< Sorting > getTags()
    {
        return tags;
    }

    public ArrayList< Sorting > getTerminalIds()
    {
        return terminalIds;
    }

    public ArrayList< TransactionState > getTransactionStates()
    {
        return transactionStates;
    }

    public ArrayList< TransactionType > getTransactionTypes()
    {
        return transactionTypes;
    }

    public boolean isSaleStateOkOnly()
    {
        return saleStateOkOnly;
    }

    /**
     * No setter checks ranges, so an amountMin above amountMax, or a from after to, is stored as
     * given.
     */
    public void setAmountMax( Float amountMax )
    {
        this.amountMax = amountMax;
    }

    public void setAmountMin( Float amountMin )
    {
        this.amountMin = amountMin;
    }

    public void setBranchId( String branchId )
    {
        this.branchId = branchId;
    }

    public void setCurrency( String currency )
    {
        this.currency = currency;
    }

    public void setFrom( Float from )
    {
        this.from = from;
    }

    public void setInterval( String interval )
    {
        this.interval = interval;
    }

    public void setIntervalShift( Float intervalShift )
    {
        this.intervalShift = intervalShift;
    }

    /**
     * The list is kept by reference, so later edits by the caller show through here.
     */
    public void setPaymentTypes( ArrayList< PaymentType > paymentTypes )
    {
        this.paymentTypes = paymentTypes;
    }

    public void setSaleStateOkOnly( boolean saleStateOkOnly )
    {
        this.saleStateOkOnly = saleStateOkOnly;
    }

    public void setSaleType( String saleType )
    {
        this.saleType = saleType;
    }

    public void setTags( ArrayList< Sorting > tags )
    {
        this.tags = tags;
    }

    public void setTerminalIds( ArrayList< Sorting > terminalIds )
    {
        this.terminalIds = terminalIds;
    }

    public void setTo( Float to )
    {
        this.to = to;
    }

    public void setTransactionStates( ArrayList< TransactionState > transactionStates )
    {
        this.transactionStates = transactionStates;
    }

    public void setTransactionTypes( ArrayList< TransactionType > transactionTypes )
    {
        this.transactionTypes = transactionTypes;
    }
}
