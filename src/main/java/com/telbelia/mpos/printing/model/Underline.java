/*
 * Underline modes: none, single line or double line.
 */
package com.telbelia.mpos.printing.model;

public enum Underline {
    NONE,
    SINGLE,
    DOUBLE
}
