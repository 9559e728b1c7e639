/*
 * Keeps the set of selected goods items, with membership decided by GoodsItem's equals and
 * hashCode, so selecting an item twice keeps one entry. It can be iterated and travels through a
 * Parcel as a count followed by each item.
 */
package com.telbelia.mpos.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.inventory.GoodsItem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SelectionSet implements Parcelable, Iterable<GoodsItem> {
    private final Set<GoodsItem> selectedItems = new HashSet<>();

    SelectionSet() {
    }

    /**
     * Adding an item that is already selected, or removing one that is not, changes nothing.
     */
    public void setSelected(GoodsItem item, boolean select) {
        if (select) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
    }

    public boolean isEmpty() {
        return selectedItems.isEmpty();
    }

    public boolean isSelected(GoodsItem item) {
        return selectedItems.contains(item);
    }

    public void clear() {
        selectedItems.clear();
    }

    Collection<GoodsItem> getSelectedItems() {
        // A read-only view backed by the set, so it reflects later selection changes.
        return Collections.unmodifiableSet(selectedItems);
    }

    public int size() {
        return selectedItems.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //region Parcelable implementation

    public static final Parcelable.Creator<SelectionSet> CREATOR = new Parcelable.Creator<SelectionSet>() {
        public SelectionSet createFromParcel(Parcel in) {
            return new SelectionSet(in);
        }

        public SelectionSet[] newArray(int size) {
            return new SelectionSet[size];
        }
    };

    /**
     * Reads the count first and then that many items, mirroring writeToParcel.
     */
    private SelectionSet(Parcel in) {
        this();
        int itemCount = in.readInt();
        for (int i = 0; i < itemCount; i++) {
            GoodsItem item = in.readParcelable(GoodsItem.class.getClassLoader());
            selectedItems.add(item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedItems.size());
        // HashSet iteration order is unspecified, so items are written in no fixed order, but
        // always in the count written above.
        for (GoodsItem selectedItem : this) {
            dest.writeParcelable(selectedItem, flags);
        }
    }

    @Override
    public Iterator<GoodsItem> iterator() {
        return selectedItems.iterator();
    }

    //endregion
}
