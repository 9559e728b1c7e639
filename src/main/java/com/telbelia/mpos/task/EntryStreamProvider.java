/*
 * Opens a named entry of an archive as an input stream.
 */
package com.telbelia.mpos.task;

import java.io.IOException;
import java.io.InputStream;

public interface EntryStreamProvider {

    InputStream openEntry(String entryName) throws IOException;
}
