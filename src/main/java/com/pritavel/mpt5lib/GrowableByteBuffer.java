/*
 * Byte buffer that grows as bytes are appended; count is the number of bytes written, and buffer
 * can be longer than count.
 */
package com.pritavel.mpt5lib;

public class GrowableByteBuffer {
    int count = 0;
    public byte[] buffer;
    int capacity;
    public UtAndBmpMemories.BmpUtElementIDs_t elementId;

    public GrowableByteBuffer(int capacity_init) {
        this.capacity = capacity_init;
        this.buffer = new byte[this.capacity];
    }

    private void OnOverflow() {
        // The new array is twice count, or 1 when count is 0, so a buffer built with capacity 0
        // grows to 1, then 2, then 4.
        byte[] tmp = new byte[Math.max(this.count * 2, 1)];
        for (int i = 0; i < this.count; i++) {
            tmp[i] = this.buffer[i];
        }
        this.buffer = tmp;
    }

    public void append(byte elem) {
        if (this.count == this.buffer.length) {
            OnOverflow();
        }
        this.buffer[this.count] = elem;
        this.count++;
    }
}
