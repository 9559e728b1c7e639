/*
 * Lets implementations chain further listeners and be told of changes.
 */
package com.telbelia.mpos.ui.fragment;

public interface FragmentListener {

    void addListener(FragmentListener fragmentListener);

    void notifyChanged();
}
