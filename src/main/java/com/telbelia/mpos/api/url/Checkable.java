/*
 * Contract for an object that reports whether it is valid and supplies a message.
 */
package com.telbelia.mpos.api.url;

interface Checkable {

    boolean isValid();

    String getMessage();

}
