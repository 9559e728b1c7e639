/*
 * Copies the content behind a Uri into a target file and returns that file.
 */
package com.telbelia.mpos.io;

import android.content.Context;
import android.net.Uri;

import com.telbelia.mpos.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UriFileCopier {

    private final Context context;
    private Uri uri;
    private File target;

    public UriFileCopier(Context context, Uri uri, File target) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.target = target;
    }

    public File copy() throws IOException {
        // Any IOException from opening or writing passes to the caller.
        InputStream is = FileUtils.openInputStream(context, uri);
        FileUtils.writeStreamToFile(is, target);
        return target;
    }
}
