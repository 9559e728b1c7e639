/*
 * Declares an empty class with no fields or methods.
 */
package com.telbelia.mpos.task;

public class TaskMarker {
}
