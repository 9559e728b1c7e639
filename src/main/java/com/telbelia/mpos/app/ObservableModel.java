/*
 * Base class for parcelable models that push the result of snapshot() to their listeners in
 * registration order. A listener gets a snapshot once when it is first added, and again on every
 * notifyListeners call; adding the same listener twice is ignored.
 */
package com.telbelia.mpos.app;

import android.os.Parcelable;

import java.util.HashSet;
import java.util.LinkedHashSet;

public abstract class ObservableModel<Self extends ObservableModel> implements Parcelable {

    private final HashSet<ModelListener<Self>> listeners = new LinkedHashSet<>();

    public void addListener(ModelListener<Self> listener) {
        if (listeners.add(listener)) {
            listener.onChanged(snapshot());
        }
    }

    protected void notifyListeners() {
        Self snapshot = snapshot();
        // All listeners share one snapshot. Listeners must not add or remove listeners from
        // onChanged during this loop, because changing the set while iterating throws
        // ConcurrentModificationException.
        for (ModelListener<Self> listener : listeners) {
            listener.onChanged(snapshot);
        }
    }

    public void removeListener(ModelListener<Self> listener) {
        listeners.remove(listener);
    }

    public abstract Self snapshot();
}
