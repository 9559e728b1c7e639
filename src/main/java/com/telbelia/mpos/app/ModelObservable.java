/*
 * Contract for adding and removing ModelListener callbacks on an ObservableModel type.
 */
package com.telbelia.mpos.app;

public interface ModelObservable<MODEL extends ObservableModel> {

    void addListener(ModelListener<MODEL> listener);
    void removeListener(ModelListener<MODEL> listener);
}
