/*
 * Fixed set of units a quantity can be expressed in.
 */
package com.telbelia.cloud.merchantportal;

public enum MeasurementUnit {
    PIECE,
    KG,
    L,
    M,
    PAIR,
    OTHER,
    KM,
    H
}
