package com.telbelia.mpos.helpers;

import android.os.Parcel;

import com.telbelia.mpos.model.CommonAttribute;

import java.util.Map;

public class ParcelableMapHelper {

    /**
     * Writes the size of the map followed by its entries.
     *
     * @param map    Map to write to the parcel
     * @param parcel Parcel to write the map into
     */
    public static void writeMap(Map<String, String> map, Parcel parcel) {
        // A null map is written as size 0 with no entries.
        final int size = map == null ? 0 : map.size();
        parcel.writeInt(size);
        if (size > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                parcel.writeParcelable(new CommonAttribute(entry.getKey(), entry.getValue()), 0);
            }
        }
    }

    /**
     * Does not read the size itself: the caller must readInt the count written by writeMap and
     * pass it here. A repeated key overwrites the earlier value.
     */
    public static void readMap(Map<String, String> map, Parcel parcel, int size) {
        for (int i = 0; i < size; ++i) {
            CommonAttribute commonAttribute = parcel.readParcelable(CommonAttribute.class.getClassLoader());
            map.put(commonAttribute.getName(), commonAttribute.getValue());
        }
    }
}
