/*
 * Growable int buffer whose callers write into values directly and then advance length, the count
 * of used slots.
 */
package com.telbelia.sdk.mpos.util.arp;

import java.util.Arrays;

class IntArrayWriter {
    public int[] values;

    public int length;

    private int initialSize = 100;

    public IntArrayWriter(int[] values, int size) {
        this.values = values;
        this.length = size;
    }

    public void trim() {
        if (length == values.length)
            return;

        this.values = Arrays.copyOf(values, length);
    }

    /**
     * Grows to max(length + blockSize, values.length + minAddiction), so at least minAddiction
     * more slots always fit. Example: at length 98 of 100, the call (10, 50) grows the array to
     * 148.
     */
    public void ensureCapacity(int minAddiction, int blockSize) {
        if (length + minAddiction <= values.length) {
            return;
        }

        int size = Math.max(length + blockSize, values.length + minAddiction);
        values = Arrays.copyOf(values, size);
    }
}
