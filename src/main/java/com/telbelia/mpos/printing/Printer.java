/*
 * Parcelable printer description whose manufacturer selects the adapter that drives it.
 */
package com.telbelia.mpos.printing;

import android.os.Parcelable;

public interface Printer extends Parcelable {

    String getAddress();

    boolean isBluetooth();

    boolean requiresPermission();

    String getName();

    Manufacturer getManufacturer();

}
