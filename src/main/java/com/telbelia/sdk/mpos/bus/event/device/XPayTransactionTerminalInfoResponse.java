/*
 * Holds what a terminal reports about itself and decides how much of it to expose. Success rests
 * on the terminal id: setTerminalId records whether CommonUtils.isLatin1 accepts the id, and
 * isSuccess checks the stored id again. As a result, a response with no id set is never
 * successful. Several getters hide their values when isSuccess is false, and the pending-update
 * getters also need a complete set of update data. The Wi-Fi getters throw unless both Wi-Fi
 * values were set, and the TransactionResponse setters are accepted but ignored.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.XPayUpdateCategory;
import com.telbelia.sdk.mpos.util.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Specific response for terminal information X-Pay transaction request
 *
 */
public class XPayTransactionTerminalInfoResponse implements TransactionResponse {

    /**
     * False until setTerminalId runs, which keeps isSuccess false for a response whose id was
     * never set.
     */
    private boolean terminalIdValid;
    private String terminalId;
    private String paymentAppVersion;

    @Deprecated
    private boolean pendingUpdateNotification;

    private Date pendingUpdateDeadline;

    /**
     * Defaults to UNKNOWN rather than null. setPendingUpdateCategory can still store null, which
     * is why isPendingUpdateNotification checks for null.
     */
    private XPayUpdateCategory pendingUpdateCategory = XPayUpdateCategory.UNKNOWN;
    /**
     * Defaults to UNKNOWN, and getCurrency returns it without the success check.
     */
    private XPayCurrency currency = XPayCurrency.UNKNOWN;

    private String owner;
    private String wifiMacAddress;
    /**
     * Null until setAvailableWifiNetworks is called; together with wifiMacAddress it decides the
     * result of hasWifiInfo.
     */
    private List<String> availableWifiNetworks;
    private boolean wifiUpdateEnabled;
    private String[] receiptHeader;
    private String serialNumber;
    private String terminalOsVersion;
    private Integer batteryCapacity;
    private Boolean chargingIndicator;
    private String terminalModel;
    private Boolean printerAvailable;
    private String alias;

    private Integer confDeferredMaxAmount;
    private Integer confDeferredMaxCount;
    private Integer actualDeferredAmount;
    private Integer actualDeferredCount;

    public Integer getConfDeferredMaxAmount() {
        return confDeferredMaxAmount;
    }

    /**
     * Ignored: this response takes its success from the terminal id, not from a response code.
     */
    @Override
    public void setResponseCode(int responseCode) {
    }

    public void setCurrency(XPayCurrency currency) {
        this.currency = currency;
    }

    /**
     * Ignored, like the other empty transaction setters below, because this class keeps no field
     * for type, STAN, date, amount or authorization code.
     */
    @Override
    public void setTransactionType(XPayTransactionType transactionType) {
    }

    public void setPendingUpdateCategory(XPayUpdateCategory pendingUpdateCategory) {
        this.pendingUpdateCategory = pendingUpdateCategory;
    }

    public void setPrinterAvailable(Boolean printerAvailable) {
        this.printerAvailable = printerAvailable;
    }

    public void setConfDeferredMaxAmount(Integer confDeferredMaxAmount) {
        this.confDeferredMaxAmount = confDeferredMaxAmount;
    }

    @Override
    public void setStan(String stan) {
    }

    @Override
    public void setTransactionDate(Date transactionDate) {
    }

    public void setPendingUpdateNotification(boolean pendingUpdateNotification) {
        this.pendingUpdateNotification = pendingUpdateNotification;
    }

    public void setAvailableWifiNetworks(String[] availableWifiNetworks) {
        // Arrays.asList wraps the given array in a fixed-size list backed by it, so later changes
        // to the array show in the list. A null array throws NullPointerException.
        this.availableWifiNetworks = Arrays.asList(availableWifiNetworks);
    }

    public Integer getConfDeferredMaxCount() {
        return confDeferredMaxCount;
    }

    @Override
    public void setAmount(int amount) {
    }

    public void setChargingIndicator(Boolean chargingIndicator) {
        this.chargingIndicator = chargingIndicator;
    }

    public void setPendingUpdateDeadline(Date pendingUpdateDeadline) {
        this.pendingUpdateDeadline = pendingUpdateDeadline;
    }

    public void setConfDeferredMaxCount(Integer confDeferredMaxCount) {
        this.confDeferredMaxCount = confDeferredMaxCount;
    }

    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
        // The validity flag is worked out here from the id just stored; a later call replaces both
        // the id and the flag.
        this.terminalIdValid = CommonUtils.isLatin1(terminalId);
    }

    public void setReceiptHeader(String[] receiptHeader) {
        this.receiptHeader = receiptHeader;
    }

    public void setWifiUpdateEnabled(boolean wifiUpdateEnabled) {
        this.wifiUpdateEnabled = wifiUpdateEnabled;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
    }

    public Integer getActualDeferredAmount() {
        return actualDeferredAmount;
    }

    public void setActualDeferredAmount(Integer actualDeferredAmount) {
        this.actualDeferredAmount = actualDeferredAmount;
    }

    public Integer getActualDeferredCount() {
        return actualDeferredCount;
    }

    public void setActualDeferredCount(Integer actualDeferredCount) {
        this.actualDeferredCount = actualDeferredCount;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setBatteryCapacity(Integer batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    /**
     * Call this method to check if your request was successful.
     */
    public boolean isSuccess() {
        // Both parts must hold: the flag set by setTerminalId and a fresh isLatin1 check on the
        // stored id. Because the flag is tested first, a response whose id was never set returns
        // false without calling isLatin1.
        return terminalIdValid  && CommonUtils.isLatin1(terminalId);
    }

    public void setPaymentAppVersion(String paymentAppVersion) {
        this.paymentAppVersion = paymentAppVersion;
    }

    public String getTerminalId() {
        // Returns null whenever isSuccess is false, even when an id was stored.
        return isSuccess() ? terminalId : null;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getPrinterAvailable() {
        return printerAvailable;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setTerminalOsVersion(String terminalOsVersion) {
        this.terminalOsVersion = terminalOsVersion;
    }

    public Boolean getChargingIndicator() {
        return chargingIndicator;
    }

    public String getPaymentAppVersion() {
        // Falls back to the string "0" when the response is not successful or no version was set.
        return isSuccess() && paymentAppVersion != null ? paymentAppVersion : "0";
    }

    @Deprecated
    public boolean isPendingUpdateNotification() {
        // True only when the response is successful, the flag is set, a deadline exists and the
        // category is neither null nor UNKNOWN. For example, a set flag with a deadline but
        // category UNKNOWN still gives false.
        return isSuccess() && pendingUpdateNotification && pendingUpdateDeadline != null &&
                pendingUpdateCategory != null && pendingUpdateCategory != XPayUpdateCategory.UNKNOWN;
    }

    @Deprecated
    public XPayUpdateCategory getPendingUpdateCategory() {
        // Returns UNKNOWN unless isPendingUpdateNotification holds, so a stored category stays
        // hidden while any other piece is missing.
        return isPendingUpdateNotification() ? pendingUpdateCategory : XPayUpdateCategory.UNKNOWN;
    }

    @Deprecated
    public Date getPendingUpdateDeadline() {
        // Returns null unless isPendingUpdateNotification holds, even when a deadline was stored.
        return isPendingUpdateNotification() ? pendingUpdateDeadline : null;
    }

    public String getOwner() {
        return owner;
    }

    public boolean hasWifiInfo() {
        // Requires both the MAC address and the network list to be set. Checking this first avoids
        // the IllegalStateException thrown by the two getters below.
        return wifiMacAddress != null && availableWifiNetworks != null;
    }

    public String getWifiMacAddress() {
        if (wifiMacAddress == null) {
            throw new IllegalStateException("No TerminalWifiMacAddress available. Call #hasWifiInfo() first to check that and to avoid this exception");
        }
        return wifiMacAddress;
    }

    public List<String> getAvailableWifiNetworks() {
        if (availableWifiNetworks == null) {
            throw new IllegalStateException("No SSIDs available. Call #hasWifiInfo() first to check that and to avoid this exception");
        }
        // Returns an unmodifiable view, so callers cannot change the list through it. Changes to
        // the array passed to setAvailableWifiNetworks still show through.
        return Collections.unmodifiableList(availableWifiNetworks);
    }

    public XPayCurrency getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // Built from the getters, so gated values appear in their hidden form: an unsuccessful
        // response prints terminalId as null and paymentAppVersion as "0".
        String s = "XPayTransactionTerminalInfoResponse{" +
                "success=" + isSuccess() +
                ", terminalId='" + getTerminalId() + '\'' +
                ", terminalOsVersion='" + getTerminalOsVersion() + '\'' +
                ", paymentAppVersion='" + getPaymentAppVersion() + '\'' +
                ", owner='" + getOwner() + '\'' +
                ", pendingUpdateNotification=" + isPendingUpdateNotification() +
                ", pendingUpdateCategory='" + getPendingUpdateCategory() + '\'' +
                ", pendingUpdateDeadline=" + getPendingUpdateDeadline() + "'" +
                ", currency='" + getCurrency() + '\'' +
                ", receiptHeader=" + Arrays.toString(getReceiptHeader()) +
                ", serialNumber='" + getSerialNumber() + '\'' +
                ", isWifiUpdateEnabled=" + isWifiUpdateEnabled() +
                ", printerAvailable=" + getPrinterAvailable() +
                ", batteryCapacity=" + getBatteryCapacity() +
                ", chargingIndicator=" + getChargingIndicator() +
                ", terminalModel=" + getTerminalModel() +
                ", alias=" + getAlias() +
                ", confDeferredMaxAmount=" + getConfDeferredMaxAmount() +
                ", confDeferredMaxCount=" + getConfDeferredMaxCount() +
                ", actualDeferredAmount=" + getActualDeferredAmount() +
                ", actualDeferredCount=" + getActualDeferredCount() +
                ", hasWifiInfo=" + hasWifiInfo()
                ;

        // Wi-Fi values are appended only when hasWifiInfo is true, because otherwise their getters
        // would throw IllegalStateException.
        if (hasWifiInfo()) {
            s += ", wifiMacAddress='" + getWifiMacAddress() + '\'' +
                ", availableWifiNetworks=" + getAvailableWifiNetworks();
        }
        return s + '}';
    }

    public String[] getReceiptHeader() {
        // Returns the stored array itself, not gated by isSuccess.
        return receiptHeader;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isWifiUpdateEnabled() {
        // False whenever the response is not successful, whatever value was set.
        return isSuccess() && wifiUpdateEnabled;
    }

    public String getTerminalOsVersion() {
        // Returns null unless the response is successful.
        return isSuccess() && terminalOsVersion != null? terminalOsVersion : null;
    }
}
