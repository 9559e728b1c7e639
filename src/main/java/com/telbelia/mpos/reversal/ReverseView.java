/*
 * Callbacks ReverseFragment uses to reach its hosting activity, plus model listener registration.
 */
package com.telbelia.mpos.reversal;

import com.telbelia.mpos.app.ModelObservable;

interface ReverseView extends ModelObservable<ReverseModel> {

    void confirm();

    void cancel();

}
