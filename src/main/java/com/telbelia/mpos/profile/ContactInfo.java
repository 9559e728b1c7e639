/*
 * Holds one set of contact details and carries it between Android components as a Parcelable.
 * Names, titles, labels and info text can be literal strings or "@string/" references, which the
 * getters taking a Context resolve against the app's string resources. Phone numbers, email and
 * URL are returned as stored. Writing to and reading from a parcel use one fixed ten-string order.
 */
package com.telbelia.mpos.profile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;

public class ContactInfo implements Parcelable {

    /**
     * Immutable; each field is set once by a constructor.
     */
    private final String title, phone1, phone1Text, phone2, email, url, phone2Text, name, info;
    private final String urlText;

    private ContactInfo(Parcel in) {
        // Indices must follow the order writeToParcel writes, title first and info last, and the
        // array size must equal the ten strings written.
        String[] data = new String[10];
        in.readStringArray(data);
        title = data[0];
        phone1Text = data[1];
        phone1 = data[2];
        phone2Text = data[3];
        phone2 = data[4];
        email = data[5];
        urlText = data[6];
        url = data[7];
        name = data[8];
        info = data[9];
    }

    /**
     * Takes name first, unlike the parcel order, which puts name ninth.
     */
    ContactInfo(String name, String title, String phone1Text, String phone1, String phone2Text, String phone2, String email, String urlText, String url, String info) {
        this.name = name;
        this.title = title;
        this.phone1Text = phone1Text;
        this.phone1 = phone1;
        this.phone2Text = phone2Text;
        this.phone2 = phone2;
        this.email = email;
        this.urlText = urlText;
        this.url = url;
        this.info = info;
    }

    private String resolveText(String value, Context context) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.startsWith("@string/")) {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(value.replace("@string/", ""), "string", packageName);
            if (id != 0) {
                value = context.getString(id);
            }
        }
        return value;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getName(Context context) {
        return resolveText(name, context);
    }

    public String getPhone2() {
        return phone2;
    }

    public String getTitle(Context context) {
        return resolveText(title, context);
    }

    public String getEmail() {
        return email;
    }

    public String getPhone1Text(Context context) {
        return resolveText(phone1Text, context);
    }

    public String getUrl() {
        return url;
    }

    public String getPhone2Text(Context context) {
        return resolveText(phone2Text, context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the indices read in the parcel constructor; changing one side
        // alone shifts every field.
        dest.writeStringArray(new String[]{title, phone1Text, phone1, phone2Text, phone2, email, urlText, url, name, info});
    }

    public String getInfo(Context context) {
        return resolveText(info, context);
    }

    public String getUrlText(Context context) {
        return resolveText(urlText, context);
    }

    @Override
    public String toString() {
        return "Contact{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", phone1Text='" + phone1Text + '\'' +
                ", phone1='" + phone1 + '\'' +
                ", phone2Text='" + phone2Text + '\'' +
                ", phone2='" + phone2 + '\'' +
                ", email='" + email + '\'' +
                ", urlText='" + urlText + '\'' +
                ", url='" + url + '\'' +
                ", info='" + info + '\'' +
                '}';
    }

    /**
     * Required by Parcelable so the system can rebuild instances through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<ContactInfo> CREATOR
            = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
