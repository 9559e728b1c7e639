/*
 * Callback interface that receives an ObservableModel whenever that model reports a change.
 */
package com.telbelia.mpos.app;

public interface ModelListener<MODEL extends ObservableModel> {

    void onChanged(MODEL model);
}
