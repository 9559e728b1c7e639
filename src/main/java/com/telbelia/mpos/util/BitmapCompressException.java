/*
 * IOException subtype that carries only a message string.
 */
package com.telbelia.mpos.util;

import java.io.IOException;

public class BitmapCompressException extends IOException {

    public BitmapCompressException(String message) {
        super(message);
    }
}
