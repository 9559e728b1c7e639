/*
 * Gathers the data for one cloud configuration upload, carries it across components as a
 * Parcelable, and converts it into the merchant-portal Configuration. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order and types, and CREATOR links the
 * Parcel constructor to Android's unmarshalling. toConfiguration maps each goods and VAT item
 * through its own converter and groups the shop and receipt strings into a MerchantConfiguration.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.ConfigurationVatRate;
import com.telbelia.cloud.merchantportal.InventoryItem;
import com.telbelia.cloud.merchantportal.MerchantConfiguration;
import com.telbelia.cloud.merchantportal.ReceiptConfiguration;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The local goods, VAT rates and shop data to upload as a named configuration. It travels to
 * CloudSynchronizationService as an Intent extra, and toConfiguration turns it into the cloud
 * Configuration.
 */
public class SyncRequest implements Parcelable {

    /**
     * Android finds this static field by name when rebuilding the object from a Parcel.
     */
    public static final Creator<SyncRequest> CREATOR = new Creator<SyncRequest>() {
        @Override
        public SyncRequest createFromParcel(Parcel in) {
            return new SyncRequest(in);
        }

        @Override
        public SyncRequest[] newArray(int size) {
            return new SyncRequest[size];
        }
    };

    private final String name;
    private final Date date;
    private final String version;
    private final boolean vatPayer;
    private final boolean eetEnabled;
    private final List<GoodsItem> goodsItems;
    private final List<VatItem> vatItems;
    private final String footer;
    private final String header;
    private final String logoId;
    private final String city;
    private final String companyName;
    private final String ico;
    private final String street;
    private final String vatId;
    private final String zip;
    private final String branchId;
    private final String branchName;
    private final String country;

    /**
     * The lists are stored as given; toConfiguration and toString iterate or size both of them, so
     * they must be non-null by then.
     */
    public SyncRequest(String name, Date date, String version, boolean vatPayer, boolean eetEnabled, List<GoodsItem> goodsItems,
                       List<VatItem> vatItems, String footer, String header, String logoId, String city, String companyName,
                       String ico, String street, String vatId, String zip, String branchId, String branchName, String country) {
        this.name = name;
        this.date = date;
        this.version = version;
        this.vatPayer = vatPayer;
        this.eetEnabled = eetEnabled;
        this.goodsItems = goodsItems;
        this.vatItems = vatItems;
        this.footer = footer;
        this.header = header;
        this.logoId = logoId;
        this.city = city;
        this.companyName = companyName;
        this.ico = ico;
        this.street = street;
        this.vatId = vatId;
        this.zip = zip;
        this.branchId = branchId;
        this.branchName = branchName;
        this.country = country;
    }

    /**
     * The read order must match writeToParcel.
     */
    protected SyncRequest(Parcel in) {
        name = in.readString();
        long time = in.readLong();
        // writeToParcel stores a null date as -1, so any negative value is read back as null.
        date = time < 0 ? null : new Date(time);
        version = in.readString();
        // Booleans travel as ints, and any nonzero value reads as true.
        vatPayer = in.readInt() != 0;
        eetEnabled = in.readInt() != 0;
        // Rebuilds each element with the item class's CREATOR, matching writeTypedList on the
        // writing side.
        goodsItems = in.createTypedArrayList(GoodsItem.CREATOR);
        vatItems = in.createTypedArrayList(VatItem.CREATOR);
        footer = in.readString();
        header = in.readString();
        logoId = in.readString();
        city = in.readString();
        companyName = in.readString();
        ico = in.readString();
        street = in.readString();
        vatId = in.readString();
        zip = in.readString();
        branchId = in.readString();
        branchName = in.readString();
        country = in.readString();
    }

    public Configuration toConfiguration(Context context) {
        List<InventoryItem> inventory = new ArrayList<>();
        for (GoodsItem goodsItem : goodsItems) {
            inventory.add(goodsItem.toInventoryItem());
        }
        List<ConfigurationVatRate> vats = new ArrayList<>();
        for (VatItem vatItem : vatItems) {
            vats.add(vatItem.toConfigurationVatRate());
        }
        // Every argument here is a String, so the compiler cannot catch two swapped arguments;
        // keep the order aligned with MerchantConfiguration's parameters.
        MerchantConfiguration merchantConfiguration = new MerchantConfiguration(city, companyName, ico, street, vatId, zip, country,
                branchName, new ReceiptConfiguration(footer, header, logoId));
        // The date becomes epoch milliseconds, or null when absent.
        return new Configuration(name, date == null ? null : date.getTime(), branchId, version, vatPayer, eetEnabled, inventory,
                merchantConfiguration, vats);
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The -1 sentinel stands for a null date, since writeLong cannot carry null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(version);
        dest.writeInt(vatPayer ? 1 : 0);
        dest.writeInt(eetEnabled ? 1 : 0);
        // writeTypedList writes the size and then each element through its own writeToParcel.
        dest.writeTypedList(goodsItems);
        dest.writeTypedList(vatItems);
        dest.writeString(footer);
        dest.writeString(header);
        dest.writeString(logoId);
        dest.writeString(city);
        dest.writeString(companyName);
        dest.writeString(ico);
        dest.writeString(street);
        dest.writeString(vatId);
        dest.writeString(zip);
        dest.writeString(branchId);
        dest.writeString(branchName);
        dest.writeString(country);
    }

    @Override
    public String toString() {
        // Prints only the item counts, not the goods, VAT rates or shop details.
        return "SyncRequest{" + "name='" + name + '\'' + ", branchId='" + branchId + '\'' + ", goods=" + goodsItems.size() +
                ", vats=" + vatItems.size() + '}';
    }
}
