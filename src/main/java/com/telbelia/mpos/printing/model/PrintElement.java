package com.telbelia.mpos.printing.model;

import android.os.Parcelable;

/**
 * Marker interface for elements of a print document.
 * All elements are parcelables.
 */
public interface PrintElement extends Parcelable {
}
