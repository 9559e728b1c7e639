package com.telbelia.mpos.io;

import com.telbelia.mpos.task.EntryStreamProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileImporter<T> {

    /**
     * The name arrays list the archive's article and image entries. Any parse failure is reported
     * as ParseException.
     */
    T parse(EntryStreamProvider streamProvider, FileImporter<T> fileImporter, String[] allArticleEntries, String[] allImageEntries) throws ParseException;

    /**
     * Extract a file from given archive.
     *
     * @param is        archive stream
     * @param entryName name of the file inside the archive
     *
     * @return file instance that can be used to access extracted bytes
     */
    File extractFile(InputStream is, String entryName) throws IOException;

    /**
     * @return <code>true</code> if no files have been extracted from the archive
     */
    boolean isEmpty();

    /**
     * Clear extracted files.
     */
    void clear();
}
