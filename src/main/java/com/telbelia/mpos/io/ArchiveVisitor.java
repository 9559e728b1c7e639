package com.telbelia.mpos.io;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Callbacks for walking zip entries. accept decides which entries reach onEntry.
 */
public interface ArchiveVisitor {

    /**
     * Whether to visit the given entry or not.
     */
    boolean accept(String entryName);

    /**
     * Visit the given entry.
     */
    void onEntry(ZipEntry entry, byte[] data) throws IOException;

    /**
     * List of entries that will be visited.
     */
    void onEntryNames(String[] entryNames);
}
