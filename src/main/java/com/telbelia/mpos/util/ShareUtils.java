/*
 * Opens the system share chooser for an ACTION_SEND intent assembled by a fluent builder, and
 * reports whether any activity could take it.
 */
package com.telbelia.mpos.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    /**
     * Returns false without starting anything when no activity matches the intent, and also when
     * starting the chooser throws ActivityNotFoundException.
     */
    public static boolean startShareChooser(Activity activity, CharSequence chooserText, Intent shareIntent) {
        if (FileIntents.canHandleIntent(activity, shareIntent)) {
            try {
                activity.startActivity(Intent.createChooser(shareIntent, chooserText));
                return true;
            } catch (ActivityNotFoundException e) {
                // fall through and return false
            }
        }
        return false;
    }

    public static boolean share(Activity activity, CharSequence chooserText, ShareIntentBuilder shareIntentBuilder) {
        // Passes the builder's Intent object itself, so setters called afterwards on the same
        // builder alter it.
        return startShareChooser(activity, chooserText, shareIntentBuilder.intent);
    }

    public static class ShareIntentBuilder {

        private final Intent intent;

        public ShareIntentBuilder() {
            // The MIME type stays text/plain even when setStream attaches a file URI, since no
            // setter changes it.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }

        public ShareIntentBuilder setStream(Uri uri) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            return this;
        }

        public ShareIntentBuilder setSubject(CharSequence subject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        public ShareIntentBuilder setEmailAddresses(String... addresses) {
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            return this;
        }

        public ShareIntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }
    }
}
