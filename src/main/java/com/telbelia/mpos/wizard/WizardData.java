/*
 * Stores wizard answers as key-value pairs in an Android Bundle and can be written to and read
 * from a Parcel. Each step can get its own nested WizardData keyed by the step class name. The
 * typed getters return the Bundle defaults of 0, false or null for missing keys.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WizardData implements Parcelable {

    /**
     * Sole state: writeToParcel and CREATOR move exactly this bundle.
     */
    protected final Bundle bundle;

    public static final Parcelable.Creator<WizardData> CREATOR = new Parcelable.Creator<WizardData>() {
        @Override
        public WizardData createFromParcel(Parcel parcel) {
            // Reads the bundle back with this class's loader so Parcelable values inside it,
            // including nested WizardData, can be instantiated.
            return new WizardData(parcel.readBundle(getClass().getClassLoader()));
        }

        @Override
        public WizardData[] newArray(int size) {
            return new WizardData[size];
        }
    };

    public WizardData() {
        this(new Bundle());
    }

    private WizardData(Bundle bundle) {
        this.bundle = bundle;
        // The loader is set on every bundle, whether new or read from a parcel, so getParcelable
        // can unparcel nested WizardData.
        this.bundle.setClassLoader(getClass().getClassLoader());
    }

    /**
     * Returns the nested data for a step, creating and storing an empty one on the first request.
     * The key is the step class's full name, so each step class gets one entry.
     */
    public WizardData getOrCreateNested(Class<? extends WizardStep> step) {
        WizardData data = bundle.getParcelable(step.getName());
        if (data == null) {
            data = new WizardData();
            bundle.putParcelable(step.getName(), data);
        }
        return data;
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }

    public void putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
    }

    void putString(String key, String value) {
        bundle.putString(key, value);
    }

    void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putParcelableArray(String key, Parcelable[] value) {
        bundle.putParcelableArray(key, value);
    }

    public void putStringArray(String key, String[] value) {
        bundle.putStringArray(key, value);
    }

    public boolean isEmpty() {
        return bundle.isEmpty();
    }

    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public String[] getStringArray(String key) {
        return bundle.getStringArray(key);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    public Parcelable[] getParcelableArray(String key) {
        return bundle.getParcelableArray(key);
    }

    public int getInt(String key) {
        return bundle.getInt(key);
    }

    public <T extends Parcelable> T getParcelable(String key) {
        return bundle.getParcelable(key);
    }

    public Serializable getSerializable(String key) {
        return bundle.getSerializable(key);
    }

    @Override
    public String toString() {
        return "WizardData{" + bundle + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the bundle, matching what createFromParcel reads back.
        dest.writeBundle(bundle);
    }
}
