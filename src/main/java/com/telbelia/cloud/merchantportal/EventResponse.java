/*
 * Holds one payment event as a mutable bean. Each field starts null or false, is filled through
 * its setter and is read back through its getter, and nothing checks or links the values. equals,
 * hashCode and toString each walk all twenty fields, so they stay in step only while every new
 * field is added to all three. The class is passed around as an AeviResponse.
 */
package com.telbelia.cloud.merchantportal;

public class EventResponse implements AeviResponse
{
    /**
     * Net amount kept as text, apart from the Amount object in AmountObject; no code here relates
     * the two or parses either one.
     */
    private String nettoAmount = null;

    //transaction type
    private String transactionType = null;

    //transaction state.
    private String transactionState = null;

    /**
     * Stored and printed exactly as given; nothing in this class changes or shortens it.
     */
    private String cardNumber = null;

    //which system is issuing card used in this payment
    private String issuer = null;

    //through which terminal this payment was paid (ID)
    private String terminalId = null;

    //through which terminal this payment was paid (Human readable)
    private String terminalAlias = null;

    //which transaction corresponds to this event
    private String transactionId = null;

    private String branchName = null;

    /**
     * Coordinates are kept as strings, so equals compares them as text: "48.1" and "48.10" count
     * as different values here.
     */
    private String latitude = null;
    private String longitude = null;
    /**
     * The three receipt flags are primitives and default to false when no setter has run, unlike
     * the object fields, which default to null.
     */
    private boolean customerReceipt;
    private boolean merchantReceipt;
    private boolean saleReceipt;

    /**
     * Hashed first in hashCode but otherwise treated like every other field; nothing here makes it
     * a key or requires it to be set.
     */
    private String uid;

    /**
     * Reached through getAmount and setAmount rather than a getter named after the field; its
     * equality and hash come from Amount itself.
     */
    private Amount AmountObject;

    private String paymentType;

    /**
     * A boxed Long, so an unset date stays null and is kept apart from any number by the null
     * checks in equals and hashCode.
     */
    private Long transactionDate;

    private Long receiptNumber;

    private String referenceNumber;


    /**
     * Two events are equal only when they are the same concrete class and every one of the twenty
     * fields matches; two nulls count as a match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals an
        // EventResponse, even with identical fields.
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        EventResponse that = (EventResponse) obj;
        // The primitive flags are compared first with plain !=, since they cannot be null.
        if (customerReceipt != that.customerReceipt)
        {
            return false;
        }
        if (merchantReceipt != that.merchantReceipt)
        {
            return false;
        }
        if (saleReceipt != that.saleReceipt)
        {
            return false;
        }
        // Each object field follows the same pattern: call equals when this side is non-null,
        // otherwise require the other side to be null as well.
        if (uid != null ? !uid.equals(that.uid) : that.uid != null)
        {
            return false;
        }
        if (AmountObject != null ? !AmountObject.equals(that.AmountObject) : that.AmountObject != null)
        {
            return false;
        }
        if (nettoAmount != null ? !nettoAmount.equals(that.nettoAmount) : that.nettoAmount != null)
        {
            return false;
        }
        if (paymentType != null ? !paymentType.equals(that.paymentType) : that.paymentType != null)
        {
            return false;
        }
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
        {
            return false;
        }
        if (transactionState != null ? !transactionState.equals(that.transactionState) : that.transactionState != null)
        {
            return false;
        }
        if (transactionDate != null ? !transactionDate.equals(that.transactionDate) : that.transactionDate != null)
        {
            return false;
        }
        if (receiptNumber != null ? !receiptNumber.equals(that.receiptNumber) : that.receiptNumber != null)
        {
            return false;
        }
        if (cardNumber != null ? !cardNumber.equals(that.cardNumber) : that.cardNumber != null)
        {
            return false;
        }
        if (issuer != null ? !issuer.equals(that.issuer) : that.issuer != null)
        {
            return false;
        }
        if (terminalId != null ? !terminalId.equals(that.terminalId) : that.terminalId != null)
        {
            return false;
        }
        if (terminalAlias != null ? !terminalAlias.equals(that.terminalAlias) : that.terminalAlias != null)
        {
            return false;
        }
        if (transactionId != null ? !transactionId.equals(that.transactionId) : that.transactionId != null)
        {
            return false;
        }
        if (branchName != null ? !branchName.equals(that.branchName) : that.branchName != null)
        {
            return false;
        }
        if (referenceNumber != null ? !referenceNumber.equals(that.referenceNumber) : that.referenceNumber != null)
        {
            return false;
        }
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
        {
            return false;
        }
        // The last comparison is returned directly instead of going through another if.
        return longitude != null ? longitude.equals(that.longitude) : that.longitude == null;
    }

    /**
     * Returns the AmountObject field, which stays null until setAmount is called.
     */
    public Amount getAmount()
    {
        return AmountObject;
    }

    public String getBranchName()
    {
        return branchName;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    /**
     * The boolean getters use the get prefix, not is.
     */
    public boolean getCustomerReceipt()
    {
        return customerReceipt;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public boolean getMerchantReceipt()
    {
        return merchantReceipt;
    }

    public String getNettoAmount()
    {
        return nettoAmount;
    }

    public String getPaymentType()
    {
        return paymentType;
    }

    public Long getReceiptNumber()
    {
        return receiptNumber;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public boolean getSaleReceipt()
    {
        return saleReceipt;
    }

    public String getTerminalAlias()
    {
        return terminalAlias;
    }

    public String getTerminalId()
    {
        return terminalId;
    }

    public Long getTransactionDate()
    {
        return transactionDate;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getTransactionState()
    {
        return transactionState;
    }

    public String getTransactionType()
    {
        return transactionType;
    }

    public String getUid()
    {
        return uid;
    }

    /**
     * Folds the same twenty fields as equals into one int, so equal events always hash alike. The
     * running result is multiplied by 31 before each part is added; null fields add 0 and flags
     * add 1 or 0. With every field null and every flag false the result is 0. Setting only
     * saleReceipt gives 1, and setting only merchantReceipt gives 31 because one more
     * multiplication follows it.
     */
    @Override
    public int hashCode()
    {
        int result = uid != null ? uid.hashCode() : 0;
        result = (31 * result) + (AmountObject != null ? AmountObject.hashCode() : 0);
        result = (31 * result) + (nettoAmount != null ? nettoAmount.hashCode() : 0);
        result = (31 * result) + (paymentType != null ? paymentType.hashCode() : 0);
        result = (31 * result) + (transactionType != null ? transactionType.hashCode() : 0);
        result = (31 * result) + (transactionState != null ? transactionState.hashCode() : 0);
        result = (31 * result) + (transactionDate != null ? transactionDate.hashCode() : 0);
        result = (31 * result) + (receiptNumber != null ? receiptNumber.hashCode() : 0);
        result = (31 * result) + (cardNumber != null ? cardNumber.hashCode() : 0);
        result = (31 * result) + (issuer != null ? issuer.hashCode() : 0);
        result = (31 * result) + (terminalId != null ? terminalId.hashCode() : 0);
        result = (31 * result) + (terminalAlias != null ? terminalAlias.hashCode() : 0);
        result = (31 * result) + (transactionId != null ? transactionId.hashCode() : 0);
        result = (31 * result) + (branchName != null ? branchName.hashCode() : 0);
        result = (31 * result) + (referenceNumber != null ? referenceNumber.hashCode() : 0);
        result = (31 * result) + (latitude != null ? latitude.hashCode() : 0);
        result = (31 * result) + (longitude != null ? longitude.hashCode() : 0);
        result = (31 * result) + (customerReceipt ? 1 : 0);
        result = (31 * result) + (merchantReceipt ? 1 : 0);
        result = (31 * result) + (saleReceipt ? 1 : 0);
        return result;
    }

    /**
     * Stores the given Amount reference as is, without copying it.
     */
    public void setAmount(Amount amount)
    {
        AmountObject = amount;
    }

    public void setBranchName(String branchName)
    {
        this.branchName = branchName;
    }

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public void setCustomerReceipt(boolean customerReceipt)
    {
        this.customerReceipt = customerReceipt;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }

    public void setMerchantReceipt(boolean merchantReceipt)
    {
        this.merchantReceipt = merchantReceipt;
    }

    public void setNettoAmount(String nettoAmount)
    {
        this.nettoAmount = nettoAmount;
    }

    public void setPaymentType(String paymentType)
    {
        this.paymentType = paymentType;
    }

    public void setReceiptNumber(Long receiptNumber)
    {
        this.receiptNumber = receiptNumber;
    }

    public void setReferenceNumber(String referenceNumber)
    {
        this.referenceNumber = referenceNumber;
    }

    public void setSaleReceipt(boolean saleReceipt)
    {
        this.saleReceipt = saleReceipt;
    }

    public void setTerminalAlias(String terminalAlias)
    {
        this.terminalAlias = terminalAlias;
    }

    public void setTerminalId(String terminalId)
    {
        this.terminalId = terminalId;
    }

    public void setTransactionDate(Long transactionDate)
    {
        this.transactionDate = transactionDate;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public void setTransactionState(String transactionState)
    {
        this.transactionState = transactionState;
    }

    public void setTransactionType(String transactionType)
    {
        this.transactionType = transactionType;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    /**
     * Builds one line listing all twenty fields. String fields are wrapped in single quotes, so a
     * null prints as 'null'. The Long and boolean values print bare, and AmountObject prints
     * through its own toString.
     */
    @Override
    public String toString()
    {
        return "EventResponse{" + "uid='" + uid + '\'' + ", AmountObject=" + AmountObject + ", nettoAmount='" +
               nettoAmount + '\'' + ", paymentType='" + paymentType + '\'' + ", transactionType='" + transactionType +
               '\'' + ", transactionState='" + transactionState + '\'' + ", transactionDate=" + transactionDate +
               ", receiptNumber=" + receiptNumber + ", cardNumber='" + cardNumber + '\'' + ", issuer='" + issuer + '\'' +
               ", terminalId='" + terminalId + '\'' + ", terminalAlias='" + terminalAlias + '\'' + ", transactionId='" +
               transactionId + '\'' + ", branchName='" + branchName + '\'' + ", referenceNumber='" + referenceNumber +
               '\'' + ", latitude='" + latitude + '\'' + ", longitude='" + longitude + '\'' + ", customerReceipt=" +
               customerReceipt + ", merchantReceipt=" + merchantReceipt + ", saleReceipt=" + saleReceipt + '}';
    }
}
