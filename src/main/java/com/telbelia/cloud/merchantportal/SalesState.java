/*
 * The two states a sale can be recorded with, passed to the builder's setSalesState step.
 */
package com.telbelia.cloud.merchantportal;

public enum SalesState {
    OK, CANCEL
}
