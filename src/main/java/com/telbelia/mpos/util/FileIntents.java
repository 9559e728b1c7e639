package com.telbelia.mpos.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telbelia.mpos.ui.activity.FileExplorer;

import java.util.List;

public class FileIntents {

    /**
     * Get an intent for opening the app in google play
     */
    public static Intent getGooglePlayIntent(Context context) {
        String packageName = context.getPackageName();
        // The market: scheme opens the store app, and the web URL below is the fallback when no
        // store app is installed. An IllegalStateException is thrown when neither resolves.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (canHandleIntent(context, intent)) {
            return intent;
        }

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        if (canHandleIntent(context, intent)) {
            return intent;
        }

        throw new IllegalStateException("Intent for Google Play cannot be created because no activity that can handle " +
                "GPlay intent or url to GPlay is available");
    }

    /**
     * Creates an intent for choosing a document.
     *
     * @param context          {@link Context} for intent construction
     * @param chooserTitle     the title of a chooser app dialog.
     * @param mimeType         Mime type is a filter. Documents of a specified mime type only will be provided.
     * @param extraLocations   A seed location for the file explorer.
     * @param chooserIsDefault adds the file explorer intent as an initial option in the intent chooser, or returns
     *                         the file explorer intent directly when no activity can handle GET_CONTENT.
     * @return Intent for choosing a document.
     */
    public static Intent createFileChooserIntent(Context context, CharSequence chooserTitle, String mimeType,
                                                 String extraLocations, boolean chooserIsDefault) {
        Intent intent;
        try {
            // Probes without the fallback first, so a missing GET_CONTENT handler is known before
            // the chooser is built.
            intent = createGetContentIntent(context, mimeType, extraLocations, false);
        } catch (IllegalStateException exc) {
            // No activity in the system that could handle GET_CONTENT intent.
            if (chooserIsDefault) {
                // With no GET_CONTENT handler, the file explorer intent is returned directly,
                // without a chooser.
                return createGetContentIntent(context, mimeType, extraLocations, true);
            } else {
                throw exc;
            }
        }

        Intent result = Intent.createChooser(intent, chooserTitle);

        if (chooserIsDefault) {
            // Puts the in-app file explorer at the front of the chooser, next to the system
            // pickers.
            result.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                    createFileExplorerIntent(context, mimeType, true, extraLocations, "")
            });
        }
        return result;
    }

    public static Intent createFileExplorerIntent(Context context, String mimeType, Boolean isImport, String extraLocations,
                                                  String defaultCreateFileName) {
        Intent intent = new Intent(context, FileExplorer.class);
        if (mimeType != null) {
            // Android intent-filter MIME matching is case-sensitive, so types are lowercased.
            intent.setType(mimeType.toLowerCase());
        }
        // These extra keys must match the ones the receiving activity reads.
        intent.putExtra("is_import", isImport);
        intent.putExtra("start_dir", extraLocations);
        intent.putExtra("defaultCreateFileName", defaultCreateFileName);

        return intent;
    }

    private static Intent createGetContentIntent(Context context, String mimeType, String extraLocations,
                                                 boolean allowFileExplorerForImport) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (mimeType != null) {
            intent.setType(mimeType.toLowerCase());
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE); // Only return URIs that can be opened with ContentResolver

        // When allowFileExplorerForImport is set, this method never throws.
        if (canHandleIntent(context, intent)) {
            return intent;
        } else if (allowFileExplorerForImport) {
            return createFileExplorerIntent(context, mimeType, true, extraLocations, "");
        }

        throw new IllegalStateException("No activity to handle " + intent);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        // An empty list means no activity resolves the intent.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        return infos.size() > 0;
    }
}
