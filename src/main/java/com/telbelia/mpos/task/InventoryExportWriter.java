/*
 * Turns a goods item into a CSV row for the export and adds its image file to the archive once per
 * file name. The row is handed over before the image is checked. So an item with a missing image
 * still has its row written, while the IOException reports the missing image.
 */
package com.telbelia.mpos.task;

import android.content.Context;

import com.telbelia.mpos.io.ArchiveHandler;
import com.telbelia.mpos.io.ArchiveVisitor;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;

import securetrading.mpos.trust.R;

/**
 * Handler for export of articles.
 */
public class InventoryExportWriter implements ArchiveHandler<GoodsItem> {

    private final Context context;

    public InventoryExportWriter(Context context) {
        this.context = context;
    }

    @Override
    public void processWith(GoodsItem item, ArchiveVisitor archive) throws IOException {
        String[] row = item.toCsvRow();
        archive.onEntryNames(row);
        if (item.getImagePath() != null) {
            File photo = new File(item.getImagePath());
            String photoFilename = photo.getName();
            // accept is true when an entry with this name was already written, so two items that
            // share an image file name produce one entry.
            if (!archive.accept(photoFilename)) {
                if (photo.exists()) {
                    byte[] photoData = StreamUtils.readAllBytes(new BufferedInputStream(new FileInputStream(photo)));
                    archive.onEntry(new ZipEntry(photoFilename), photoData);
                } else {
                    throw new IOException(context.getString(R.string.export_image_not_exist, item.getText()));
                }
            }
        }
    }

    @Override
    public void process(File file) {
        // No action needed here
    }
}
