/*
 * Parcelable dialog builders; build() returns the configured dialog fragment.
 */
package com.telbelia.mpos.ui.dialog;

import android.os.Parcelable;

public interface DialogBuilder extends Parcelable {

    androidx.appcompat.app.AppCompatDialogFragment build();
}
