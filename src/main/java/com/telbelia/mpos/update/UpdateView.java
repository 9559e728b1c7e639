package com.telbelia.mpos.update;

import com.telbelia.mpos.app.ModelObservable;

/**
 * View side of the update screen, observing UpdateState through ModelObservable.
 */
interface UpdateView extends ModelObservable<UpdateState> {
    void showErrorRes(int resId);

    void showTitle(String title);

    void showDescription(String description);

    void hideButtons();

    void showProgress();

    void dismiss();

    void finishView();
}
