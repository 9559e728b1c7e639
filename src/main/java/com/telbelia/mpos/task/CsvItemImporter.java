/*
 * Extracts archive entries into a destination folder, turns CSV rows into goods items via
 * ArticleBuilder, and renumbers the article groups when clear is called. Because isEmpty always
 * returns true, ImportTask reads the first CSV line as a header and passes it to parse for every
 * row.
 */
package com.telbelia.mpos.task;

import android.content.Context;

import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.io.FileDestination;
import com.telbelia.mpos.io.FileImporter;
import com.telbelia.mpos.io.ParseException;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.StreamUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a line from the CSV file and creates an article.
 */
public class CsvItemImporter implements FileImporter {
    private static final String logTag = Log2.shortTagOf(CsvItemImporter.class);

    private final FileDestination destination;
    private final Context context;
    private final InventoryGroupProvider groupProvider;

    public CsvItemImporter(Context context, FileDestination destination, InventoryGroupProvider groupProvider) {
        this.context = context;
        this.destination = destination;
        this.groupProvider = groupProvider;
    }

    @Override
    public File extractFile(InputStream entryStream, String entryName) throws IOException {
        FileOutputStream destFileStream = null;
        try {
            File destFile = new File(destination.getDirectory(), entryName);
            File baseDir = new File(destination.getDirectory(), ".");
            // Rejects entry names that resolve outside the destination folder, such as "../x",
            // before any file is written.
            if (!isInside(baseDir, destFile)) {
                throw new IOException("Entry '" + entryName + "' is outside of the target directory");
            }
            destFileStream = new FileOutputStream(destFile);
            StreamUtils.copyStream(entryStream, destFileStream);
            return destFile;
        } finally {
            // Closes the output file on success and on failure; the entry stream is left open.
            StreamUtils.closeQuietly(destFileStream);
        }
    }

    private static boolean isInside(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // Appending the separator stops a sibling folder from matching: base "/data/dest" becomes
        // "/data/dest/", so "/data/dest2/a.png" no longer passes.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." segments and symbolic links before the prefix comparison.
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public Object parse(EntryStreamProvider streamProvider, FileImporter itemSource, String[] header, String[] row) throws ParseException {
        return parseRow(streamProvider, itemSource, header, row);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    public GoodsItem parseRow(EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemSource,
            String[] header, String[] row) throws ParseException {
        // Without a header there is nothing to map the cells onto, so null is returned instead of
        // an item.
        return (header != null && header.length != 0) ?
               ArticleBuilder.parse(context, streamProvider, itemSource, header, row) : null;
    }

    @Override
    public void clear() {
        // Groups are renumbered one after another in their current order, starting from 2; three
        // groups get orders 2, 3 and 4, and each is saved through the provider.
        int nextOrder = 2;
        for (ArticleGroupItem group : groupProvider.getAllOrdered()) {
            group.setOrder(nextOrder);
            groupProvider.update(group);
            nextOrder++;
        }
    }
}
