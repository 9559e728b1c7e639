/*
 * Represents one selectable account with a numeric id, an AccountType and a virtual id, and checks
 * account numbers with the AccountNumberValidator rule for its type. defaultAccounts supplies the
 * five built-in accounts ordered by id. Sorting uses only the id, while equals and hashCode
 * compare all three fields. Instances travel through Parcel with the type written as its enum
 * ordinal, or -1 for null.
 */
package com.telbelia.mpos.gcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.cloud.model2.CloudParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class describing user account information
 */
public class AccountItem implements CloudParcelable, Comparable {

    private int accountId;
    private AccountType accountType;
    private String virtualId;

    /**
     * Placeholder with id 0 and type NONE, for which isValidNumber always returns false.
     */
    public static final AccountItem EMPTY = new AccountItem(0, AccountType.NONE, "");

    public AccountItem(int accountId, AccountType accountType, String virtualId) {
        this.accountId = accountId;
        this.accountType = accountType;
        this.virtualId = virtualId;
    }

    /**
     * Builds a new list on each call; the sort by id leaves the order 1 to 5 as added.
     */
    public static List<AccountItem> defaultAccounts() {
        List<AccountItem> defaultAccounts = new ArrayList<>();
        defaultAccounts.add(new AccountItem(1, AccountType.ZIV_POJ, "GCPZP"));
        defaultAccounts.add(new AccountItem(2, AccountType.NEZIV_POJ, "GCPNP"));
        defaultAccounts.add(new AccountItem(3, AccountType.POJ_G, "GCPG"));
        defaultAccounts.add(new AccountItem(4, AccountType.TR_FOND, "GCPTF"));
        defaultAccounts.add(new AccountItem(5, AccountType.UC_FOND, "GCPUF"));
        Collections.sort(defaultAccounts);
        return defaultAccounts;
    }

    public int getId() {
        return accountId;
    }

    public int compareById(AccountItem other) {
        return Integer.compare(getId(), other.getId());
    }

    /**
     * Picks the check by type: ZIV_POJ and NEZIV_POJ use isValidCp, POJ_G uses isValidGli, TR_FOND
     * and UC_FOND use isValidRc. NONE or a null type gives false. vs must not be null, since each
     * validator calls vs.length() first.
     */
    public boolean isValidNumber(String vs) {
        if (accountType == AccountType.NONE) {
            return false;
        } else if (accountType == AccountType.ZIV_POJ || accountType == AccountType.NEZIV_POJ) {
            return AccountNumberValidator.isValidCp(vs);
        } else if (accountType == AccountType.POJ_G) {
            return AccountNumberValidator.isValidGli(vs);
        } else if (accountType == AccountType.TR_FOND || accountType == AccountType.UC_FOND) {
            return AccountNumberValidator.isValidRc(vs);
        } else {
            return false;
        }
    }

    public String getTypeLabel() {
        return accountType.name;
    }

    public String getVirtualId() {
        return virtualId;
    }

    /**
     * Raw Comparable: the argument is cast, so comparing with a non-AccountItem throws
     * ClassCastException; ordering is by id alone, so two items with the same id compare as equal
     * even when equals is false.
     */
    @Override
    public int compareTo(Object other) {
        return compareById((AccountItem) other);
    }

    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; -1 restores a null type and any
     * other value is taken as an ordinal, so reordering AccountType constants changes what earlier
     * parcels decode to.
     */
    protected AccountItem(Parcel in) {
        accountId = in.readInt();
        int tmpAccountType = in.readInt();
        accountType = tmpAccountType == -1 ? null : AccountType.values()[tmpAccountType];
        virtualId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        AccountItem that = (AccountItem) o;

        if (accountId != that.accountId) { return false; }
        if (accountType != that.accountType) { return false; }
        return virtualId != null ? virtualId.equals(that.virtualId) : that.virtualId == null;

    }

    /**
     * Matches the same two types that isValidNumber routes to isValidRc.
     */
    public boolean isFund() {
        return accountType == AccountType.TR_FOND || accountType == AccountType.UC_FOND;
    }

    /**
     * Uses the same three fields as equals, keeping the two consistent.
     */
    @Override public int hashCode() {
        int result = accountId;
        result = 31 * result + (accountType != null ? accountType.hashCode() : 0);
        result = 31 * result + (virtualId != null ? virtualId.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeInt(accountType == null ? -1 : accountType.ordinal());
        dest.writeString(virtualId);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AccountItem> CREATOR = new Parcelable.Creator<AccountItem>() {
        @Override
        public AccountItem createFromParcel(Parcel in) {
            return new AccountItem(in);
        }

        @Override
        public AccountItem[] newArray(int size) {
            return new AccountItem[size];
        }
    };

    @Override public String toString() {
        return "AccountItem{" +
                "id=" + accountId +
                ", accountType=" + accountType +
                ", virtualId='" + virtualId + '\'' +
                '}';
    }

    /**
     * Each constant carries the display label returned by getTypeLabel; its ordinal is what gets
     * parceled.
     */
    public enum AccountType {
        NONE("Vyberte účet  ›"),
        ZIV_POJ("Životní pojištění"),
        NEZIV_POJ("Neživotní pojištění"),
        POJ_G("Pojištění G"),
        TR_FOND("Transformovaný fond"),
        UC_FOND("Účastnický fond");

        private final String name;

        AccountType(String name) {
            this.name = name;
        }

    }
}
