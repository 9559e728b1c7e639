package com.telbelia.mpos.payment.card;

import android.app.Activity;
import android.graphics.Point;

/**
 * Screen size of an activity's display in pixels, used to size the signature area.
 */
class BaseResponseHandler {

    static int getWidth(Activity activity) {
        return getSize(activity).x;
    }

    static int getHeight(Activity activity) {
        return getSize(activity).y;
    }

    private static Point getSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
