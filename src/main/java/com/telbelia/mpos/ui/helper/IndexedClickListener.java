/*
 * Click listener holding a fixed position, so one handler body can tell which item was clicked.
 */
package com.telbelia.mpos.ui.helper;

import android.view.View;

public abstract class IndexedClickListener implements View.OnClickListener {

    public final int index;

    public IndexedClickListener(int position) {
        this.index = position;
    }
}
