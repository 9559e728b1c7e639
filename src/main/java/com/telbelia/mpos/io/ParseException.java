package com.telbelia.mpos.io;

/**
 * A value read from an imported file that cannot be turned into the field it stands for. The
 * message names the value and is shown to the user with the row number.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
