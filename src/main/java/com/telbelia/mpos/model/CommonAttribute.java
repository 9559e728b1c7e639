/*
 * Name and value pair that the cloud model parcels; the setters cap the name at 50 and the value
 * at 1024 characters, and null passes both checks. writeToParcel and the Parcel constructor keep
 * the order name, then value.
 */
package com.telbelia.mpos.model;

import android.os.Parcel;

import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.sdk.mpos.util.Log2;

public class CommonAttribute implements CloudParcelable {

    private static final String TAG = Log2.shortTagOf(CommonAttribute.class);

    private String name;
    private String value;

    public CommonAttribute() {
    }

    public CommonAttribute(String name, String value) {
        setName(name);
        setValue(value);
    }

    /**
     * Reads the fields directly, so the setters' length checks are not applied to parcelled data.
     */
    private CommonAttribute(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A 51-character name throws, with its length and the whole name in the message; exactly
        // 50 characters is accepted.
        if (name != null && name.length() > 50) {
            throw new IllegalArgumentException("Name too long. Must be max 50, was " + name.length() + ". Name='" + name + '\'');
        }
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Same rule as for the name, with a limit of 1024; the rejected value is echoed in full in
        // the message.
        if (value != null && value.length() > 1024) {
            throw new IllegalArgumentException("Value too long. Must be max 1024, was " + value.length() + ". Value='" + value + '\'');
        }
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override public String toString() {
        return "CommonAttribute{" +
                "name='" + name + '\'' + " \u2192 " +
                "value='" + value + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final CloudParcelable.Creator<CommonAttribute> CREATOR = new CloudParcelable.Creator<CommonAttribute>() {
        @Override
        public CommonAttribute createFromParcel(Parcel in) {
            return new CommonAttribute(in);
        }

        @Override
        public CommonAttribute[] newArray(int size) {
            return new CommonAttribute[size];
        }
    };
}
