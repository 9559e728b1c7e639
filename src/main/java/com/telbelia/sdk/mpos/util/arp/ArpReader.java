/*
 * Reads a byte stream, splits it into framed messages and hands each complete frame to the
 * listener. readMessages keeps reading until the stream ends, close() is called or the shared
 * running flag is cleared. Bytes collect in a buffer, and ArpUtils.messageLength derives each
 * frame's total length from its header. close() sets the closed flag and closes the input, which
 * ends the loop.
 */
package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.task.MessageListener;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArpReader implements Closeable {

    private final String sourceName;
    private final String label;
    private final String logTag;
    private final InputStream input;
    private final AtomicBoolean running;
    private final MessageListener listener;

    /**
     * Set by close() and checked before each read. readMessages resets it to false when it starts.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Creates new Reader
     */
    public ArpReader(String sourceName, String label, InputStream input, AtomicBoolean running, MessageListener listener) {
        this.sourceName = sourceName;
        this.label = label;
        this.logTag = Log2.padTag(sourceName + "_ArpReader");

        this.input = input;
        this.running = running;
        this.listener = listener;
    }

    public void readMessages() {
        ByteArrayOutputStream os = new ByteArrayOutputStream(2048);

        byte[] buff = new byte[2048];

        int numRead = -1;

        // Null until the buffer holds enough header bytes (at least 4) for ArpUtils.messageLength
        // to give a length.
        Integer msgLength = null;
        try {
            closed.set(false);
            while (!closed.get() && running.get()) {
                if ((numRead = input.read(buff)) == -1) {
                    break;
                }
                Log2.verbose(logTag, "Got " + numRead + " bytes from " + sourceName);

                if (numRead > 0) {
                    os.write(buff, 0, numRead);

                    // calculate the message length
                    if (msgLength == null) {
                        // Example: a header 02 xx 0A 00 gives payload 10 plus 6 framing bytes, so
                        // 16 bytes are expected.
                        msgLength = ArpUtils.messageLength(os.toByteArray());
                        if (msgLength != null) {
                            Log2.verbose(logTag, "Calculated new length of expected message: " + msgLength + "");
                        }
                    }
                    int outSize = os.size();

                    // iterate to support more messages in buffer at once
                    while (msgLength != null && outSize >= msgLength) {

                        Log2.verbose(logTag,
                            "Output size is: " + outSize + " bytes which is more or equal to expected length: " + msgLength + "");

                        byte[] msg = os.toByteArray();
                        os.reset();

                        // if more then one frame arrived, keep the rest (after ETX = 3) for the next message
                        if (msg.length > msgLength && msg[msgLength - 1] == 3) {

                            // Example: with 20 bytes buffered, msgLength 16 and ETX at index 15,
                            // tail is 4. Those 4 bytes go back into os and msg is cut to 16. If
                            // that byte is not ETX, the whole buffer is delivered as one message.
                            int tail = msg.length - msgLength;
                            Log2.verbose(logTag, "We need to split read data - we expected shorter message by " + tail + " bytes");
                            os.write(msg, msgLength, tail);
                            msg = Arrays.copyOf(msg, msgLength);
                        }

                        Log2.verbose(logTag, "Notifying listener about new message read by " + logTag);
                        listener.onMessage(msg);

                        // Recomputed from the leftover bytes only; it is null when fewer than 4
                        // remain, which ends the inner loop until more data is read.
                        msgLength = ArpUtils.messageLength(os.toByteArray());
                        outSize = os.size();

                        if (msgLength != null) {
                            Log2.verbose(logTag, "Calculated new length of expected message: " + msgLength + "");
                        }
                    }
                }
            }

            Log2.verbose(logTag, "Reading from " + sourceName + " finishing. The running flag is " + running.get() +
                    ", closed flag is " + closed.get() + ", last read() returned " + numRead);

        } catch (IOException e) {
            // An exception while still open and running is a real read failure. Otherwise it
            // follows close() or a cleared running flag and is only logged as a warning.
            if (!closed.get() && running.get()) {
                Log2.error(logTag, "An Exception occurred during reading from socket", e);
            } else {
                Log2.warn(logTag, "ArpReader is finishing with an exception but isConnected flag is set to false. " + e.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The flag is set before the input is closed so that a read failing because of the close
        // is logged as a warning.
        closed.set(true);
        CommonUtils.closeQuietly(input);
    }
}
