/*
 * Processes a zip file, or a store identified by T, through an ArchiveVisitor.
 */
package com.telbelia.mpos.io;

import java.io.File;
import java.io.IOException;

public interface ArchiveHandler<T> {

    void process(File zipFile) throws IOException;

    void processWith(T storeId, ArchiveVisitor visitor) throws IOException;
}
