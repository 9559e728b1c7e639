/*
 * Maps each manufacturer to its cached print adapter, keyed by the enum ordinal in a sparse
 * integer array.
 */
package com.telbelia.mpos.printing;

import android.util.SparseArray;

class AdapterCache extends SparseArray<PrintAdapter> {

    public AdapterCache(int capacity) {
        super(capacity);
    }

    public PrintAdapter get(Manufacturer m) {
        return get(m.ordinal());
    }

    public void put(Manufacturer m, PrintAdapter adapter) {
        super.put(m.ordinal(), adapter);
    }
}
