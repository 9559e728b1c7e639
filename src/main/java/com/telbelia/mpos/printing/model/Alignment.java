/*
 * Horizontal placement of a print element; ordinals are stored in parcels.
 */
package com.telbelia.mpos.printing.model;

public enum Alignment {
    LEFT,
    RIGHT,
    CENTER
}
