/*
 * Holds one profile name as a parcelable list item and provides a locale-aware comparator for
 * sorting such items. The name is the only state: it is written to and read from a parcel as a
 * single string, and toString returns it unchanged.
 */
package com.telbelia.mpos.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;

public class ContactEntry implements Parcelable {

    private final String name;

    /**
     * Reads exactly the one string that writeToParcel writes, so both sides must stay in step.
     */
    protected ContactEntry(Parcel in) {
        this(in.readString());
    }

    public ContactEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<ContactEntry> CREATOR = new Creator<ContactEntry>() {
        @Override
        public ContactEntry createFromParcel(Parcel source) {
            return new ContactEntry(source);
        }

        @Override
        public ContactEntry[] newArray(int size) {
            return new ContactEntry[size];
        }
    };

    /**
     * Raw Comparator so it can be passed to Arrays.sort on a ContactEntry array; compare casts
     * both arguments, so any other element type throws ClassCastException.
     */
    public static class EntryComparator implements Comparator {

        private final Collator collator;

        public EntryComparator(Collator collator) {
            this.collator = collator;
        }

        public int compareEntries(ContactEntry lhs, ContactEntry rhs) {
            return collator.compare(lhs.getName(), rhs.getName());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((ContactEntry) lhs, (ContactEntry) rhs);
        }

    }

}
