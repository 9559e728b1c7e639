/*
 * Text styles combining inversion and emphasis for printed text.
 */
package com.telbelia.mpos.printing.model;

public enum FontStyle {
    NORMAL, INVERTED, EMPHASIZED, INVERTED_EMPHASIZED
}
