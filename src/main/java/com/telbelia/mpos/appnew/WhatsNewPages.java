/*
 * Decides which what's-new pages to show for the version the app was upgraded from. -1, meaning no
 * previous version, yields two introductory pages. Listed version codes each add one page, and any
 * other code yields an empty list, which hasPagesFor reports as nothing to show.
 */
package com.telbelia.mpos.appnew;

import android.app.Activity;

import com.telbelia.mpos.helpers.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

import static android.view.Gravity.CENTER_HORIZONTAL;
import static android.view.Gravity.CENTER_VERTICAL;
import static android.view.Gravity.LEFT;

class WhatsNewPages {

    /**
     * Returns a new mutable list on every call, so each caller gets its own.
     */
    static List<WhatsNewPage> listPages(String applicationId, int oldAppVersion) {
        List<WhatsNewPage> pages = new ArrayList<>();
        // -1 is also the value WhatsNewActivity uses when the version extra is missing.
        if (oldAppVersion == -1) {
            pages.add(new WhatsNewPage(R.drawable.img_vega3000, R.string.whats_new_vega_title, R.string.whats_new_vega_description,
                    WhatsNewPage.NO_ACTION, CENTER_HORIZONTAL | CENTER_VERTICAL));
            pages.add(new WhatsNewPage(R.drawable.img_taxametr,  R.string.whats_new_pritavel_title, R.string.whats_new_pritavel_description,
                                       WhatsNewPage.NO_ACTION, CENTER_HORIZONTAL | CENTER_VERTICAL));

        } else {
            // Codes with no case, such as 3600, fall through to the empty list.
            switch (oldAppVersion) {
                // Upgrading from 3500 or 3510 shows the analytics page, whose action turns Google
                // Analytics on in the app preferences when the what's-new screen is created.
                case 3500:
                case 3510:
                    pages.add(new WhatsNewPage(R.drawable.google_analytics_logo, R.string.whats_new_analytics_title, R.string.whats_new_analytics_description,
                            new WhatsNewPage.PageAction() {

                                @Override
                                public void perform(Activity activity) {
                                    AppPreferences.getInstance().setGoogleAnalyticsEnabled(true);
                                }
                            }, CENTER_HORIZONTAL | CENTER_VERTICAL));
                    break;
                // The four listed codes from 3800 to 3830 get the printer page with left-aligned
                // text; an unlisted code such as 3840 matches nothing and gets no pages.
                case 3800:
                case 3810:
                case 3820:
                case 3830:
                    pages.add(new WhatsNewPage(R.drawable.mpop_printer, R.string.whats_new_3900_title, R.string.whats_new_3900_description,
                                               WhatsNewPage.NO_ACTION, LEFT));
                    break;
            }
        }
        return pages;
    }
}
