/*
 * Describes one what's-new page: the image, title, text and text gravity used to build its
 * fragment, plus an action run against the hosting activity. NO_ACTION is the shared do-nothing
 * action for pages that only inform.
 */
package com.telbelia.mpos.appnew;

import android.app.Activity;

import androidx.fragment.app.Fragment;

final class WhatsNewPage {

    static final PageAction NO_ACTION = new PageAction() {
        @Override
        public void perform(Activity activity) {
            // Do nothing...
        }
    };

    private final int imageRes;
    private final int titleRes;
    private final int textRes;
    private final int gravity;

    private final PageAction action;

    WhatsNewPage(int imageRes, int titleRes, int textRes, PageAction action, int gravity) {
        this.imageRes = imageRes;
        this.titleRes = titleRes;
        this.textRes = textRes;
        this.action = action;
        this.gravity = gravity;
    }

    /**
     * Builds a new fragment on every call; the pager adapter calls this whenever it needs the
     * page.
     */
    Fragment createFragment() {
        return WhatsNewObjectFragment.newInstance(imageRes, titleRes, textRes, gravity);
    }

    /**
     * Delegates to the page action; a null action would throw here.
     */
    void perform(Activity activity) {
        action.perform(activity);
    }

    interface PageAction {

        void perform(Activity activity);
    }

}
