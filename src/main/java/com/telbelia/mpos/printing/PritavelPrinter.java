/*
 * Turns transaction receipts into byte rows for a Bluetooth receipt printer driven through the
 * pritavel library, and sends them while tracking the connection state reported by a
 * TaxiStateMonitor. print queues an AsyncTask on a single-thread executor. onPreExecute assigns a
 * job number and reports IN_PROGRESS or PRINTER_IS_BUSY. The background step waits up to ten
 * seconds for the NORMAL state, converts an optional logo with toMonochrome and bitmapToRows and
 * the text with textToRows, sends both, and maps the library result to a PrintJobState that
 * onPostExecute reports to listeners. onPrinterStateChanged stores printerState, posts bus events
 * and wakes a waiting job through the shared lock object; the monitor is only started by
 * setPrinter, which init also reaches.
 */
package com.telbelia.mpos.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.pritavel.mpt5lib.PrintUserTask;
import com.pritavel.mpt5lib.UtAndBmpMemories;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Adapter printing through the pritavel library. Connection state comes from TaxiStateMonitor.
 */
class PritavelPrinter implements com.telbelia.mpos.printing.taxi.TaxiStateMonitor.StateListener, PrintAdapter {

    private static final String LOG_TAG = Log2.shortTagOf(PritavelPrinter.class);

    /**
     * One background thread serves all jobs, so receipts are sent one after another in submission
     * order, and a job still waiting for the connection holds back the jobs behind it.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Maps ordinals of the library's ErrorIDs_t results to job states; print looks results up with
     * FAILED as the default, so any result other than these three reports FAILED.
     */
    private static final SparseArray<PrintJobState> statusMap;

    /**
     * Font and alignment ids are sent as single bytes taken from the library enum ordinals, so
     * they follow the enum order of the linked library.
     */
    private static final byte ARIAL_FONT_ID = (byte) UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_26.ordinal();
    private static final byte LEFT_ALIGN_ID = (byte) UtAndBmpMemories.ControlCharIDs_t.LEFT.ordinal();

    /**
     * Encoding for receipt text, set once in the static block; it is null when neither
     * Windows-1250 name resolves, which makes textToRows fall back to accent-stripped US-ASCII.
     */
    private static Charset charset;

    static {
        statusMap = new SparseArray<>();
        statusMap.put(PrintUserTask.ErrorIDs_t.OK.ordinal(), PrintJobState.PRINTED);
        statusMap.put(PrintUserTask.ErrorIDs_t.PRINTER_BUSSY.ordinal(), PrintJobState.PRINTER_IS_BUSY);
        statusMap.put(PrintUserTask.ErrorIDs_t.CONNECTION_ERROR.ordinal(), PrintJobState.DISCONNECTED);

        Charset validCharset = null;
        // Tries the standard name first and then the Cp1250 alias; the finally block assigns
        // whichever resolved, or null when both failed.
        try {
            validCharset = Charset.forName("Windows-1250");
        } catch (RuntimeException e) {
            Log2.error(LOG_TAG, e.getMessage());
            try {
                validCharset = Charset.forName("Cp1250");
            } catch (RuntimeException e2) {
                Log2.error(LOG_TAG, e2.getMessage());
            }
        } finally {
            charset = validCharset;
        }
    }

    private final Context context;
    private final com.telbelia.mpos.printing.taxi.TaxiStateMonitor printerDriver;

    /**
     * Last printer passed to setPrinter; setPrinter compares against it to avoid restarting the
     * monitor for an equal printer, and disconnect clears it.
     */
    private Printer settings;

    /**
     * Monitor object that print waits on while not connected; onPrinterStateChanged notifies it
     * when the state becomes NORMAL.
     */
    private final Object lock = new Object();
    private final List<PrintJobListener> listeners = new ArrayList<>();
    /**
     * Job number counter, incremented before use in onPreExecute, so the first job gets 1.
     */
    private int jobCount;
    /**
     * Last state received from the monitor; NORMAL is the only state treated as connected.
     */
    private PrinterStatus.State printerState = PrinterStatus.State.NOT_CONNECTED;

    /**
     * Scales the bitmap so its estimated payload stays within 32768 bytes, keeping the aspect
     * ratio, then turns each pixel into opaque black or white by luminance; the scaled size is
     * worked out from the larger side.
     */
    private static Bitmap toMonochrome(Bitmap bitmap) {
        int dimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int scaledDimension = dimension;
        double ratio = bitmap.getWidth() / (double) bitmap.getHeight();

        //ensure the image is not greater than 32kb
        int rowWidth = dimension * 48;
        // The estimate is the larger side squared plus 48 per unit of that side; a 300x300 logo
        // gives 90000 + 14400 = 104400, above the limit.
        double imageSizeInBytes = Math.pow(dimension, 2) + rowWidth;
        if (imageSizeInBytes > 32768) {
            // largest dimension that fits: root of a*x^2 + b*x + c = 0
            double a = -(ratio / 8.);
            double b = -6 / ratio;
            double c = 32 * 128;
            double quadDelta = b * b - 4 * a * c;
            double x = (-b - Math.sqrt(quadDelta)) / (2 * a);
            // x is turned back into the larger side: multiplied by the ratio when the width is
            // larger, divided by it when the height is.
            scaledDimension = (int) (ratio >= 1 ? x * ratio : x / ratio);
        }

        int width;
        int height;

        // When the width is the larger side it takes scaledDimension and the height follows from
        // the ratio. Otherwise the height takes it and the width is scaled by the ratio, so a
        // 100x200 input (ratio 0.5) gets a width half its height.
        if (bitmap.getWidth() == dimension) {
            width = scaledDimension;
            //noinspection SuspiciousNameCombination
            height = (int) (scaledDimension * (1. / ratio));
        } else {
            //noinspection SuspiciousNameCombination
            width = height = scaledDimension;
            width = (int) (width * ratio);
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        // Fresh bitmap of the scaled size and config, filled pixel by pixel from the scaled copy
        // below.
        Bitmap sourceBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Get the pixel color
                int pixel = bitmap.getPixel(x, y);

                // Get the RGB values
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);

                // Luminance uses the 0.2989/0.587/0.114 weights. Pixels brighter than 128 become
                // 0x00 and the rest 0xFF, so the image is inverted: a dark source pixel ends up
                // white.
                int Y = (int) (0.2989 * red + 0.587 * green + 0.114 * blue);
                int newPixel = Y > 128 ? 0x00 : 0xFF;
                // Copying the byte into the next two positions and adding full alpha yields
                // 0xFF000000 or 0xFFFFFFFF; bitmapToRows masks the low byte of these values into
                // bits.
                newPixel |= newPixel << 8;
                newPixel |= newPixel << 8;
                newPixel |= 0xFF << 24;

                sourceBitmap.setPixel(x, y, newPixel);
            }
        }
        return sourceBitmap;
    }

    public PritavelPrinter(Context context) {
        this.context = context;
        this.printerDriver = new com.telbelia.mpos.printing.taxi.TaxiStateMonitor(context, this);
    }

    /**
     * Calls every listener with the job number and state, on the thread that calls it; a listener
     * returning true is removed through the iterator, which permits removal during the loop.
     */
    private void dispatchStatus(PrintJobState status, PrinterTaskId taskId) {
        for (Iterator<PrintJobListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
            PrintJobListener callback = iterator.next();
            Log2.debug(LOG_TAG, String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s",
                    taskId.getTaskId(), status, callback));
            if (callback.onJobStateChanged(taskId.getTaskId(), status)) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds one BITMAP_LINE element per pixel row of the monochrome logo. Each has a 6-byte
     * header (alignment id, 2-byte position high byte first, a zero byte, 2-byte bit count high
     * byte first) followed by the packed row bits, leftmost pixel in the most significant bit.
     */
    private com.pritavel.mpt5lib.GrowableByteBuffer[] bitmapToRows(ReceiptLogo logo, UtAndBmpMemories.ControlCharIDs_t position) {
        Bitmap bitmap = toMonochrome(logo.getBitmap());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Log2.verbose(LOG_TAG, "Going to print bitmap of size " + width + "x" + height);

        com.pritavel.mpt5lib.GrowableByteBuffer[] rowBuffers = new com.pritavel.mpt5lib.GrowableByteBuffer[height];
        byte[] row;

        // Bytes per row round up: a 158-pixel row needs 19 full bytes plus one for the last 6
        // pixels, so 20.
        int lineLength = width / 8;
        if (width % 8 != 0) {
            ++lineLength;
        }

        for (int linePosition = 0; linePosition < height; linePosition++) {

            row = new byte[lineLength];
            for (int pixelPosition = 0; pixelPosition < width; pixelPosition++) {
                // Operator precedence makes this (0x80 >> (x % 8)) & pixel. The bit survives only
                // for pixels whose low byte is 0xFF, the white ones that toMonochrome made from
                // dark source pixels.
                row[pixelPosition / 8] |= (byte) (0x80 >> pixelPosition % 8 & bitmap.getPixel(pixelPosition, linePosition));
            }

            int verticalPositionBasedOnAlignment;
            // The position value depends only on the requested alignment, not on the row width: 0
            // for LEFT, 350 for RIGHT, and 192 for CENTER and any other value.
            switch (position) {
                case LEFT:
                    verticalPositionBasedOnAlignment = 0;
                    break;
                case RIGHT:
                    verticalPositionBasedOnAlignment = 0x15E;    //350
                    break;
                case CENTER:
                default:
                    verticalPositionBasedOnAlignment = 0xC0; //192
                    break;
            }

            rowBuffers[linePosition] = new com.pritavel.mpt5lib.GrowableByteBuffer(1);
            rowBuffers[linePosition].elementId = UtAndBmpMemories.BmpUtElementIDs_t.BITMAP_LINE;

            // type of line alignment
            rowBuffers[linePosition].append((byte) position.ordinal());

            // position of the line
            rowBuffers[linePosition].append((byte) (verticalPositionBasedOnAlignment >> 8));
            rowBuffers[linePosition].append((byte) verticalPositionBasedOnAlignment);
            rowBuffers[linePosition].append((byte) 0);

            // data lenght
            rowBuffers[linePosition].append((byte) ((lineLength * 8) >> 8));
            rowBuffers[linePosition].append((byte) (lineLength * 8));

            //data
            for (byte b : row) {
                rowBuffers[linePosition].append(b);
            }

            // Trims the backing array to exactly the 6 header bytes plus the row data, for example
            // 26 bytes for a 20-byte row.
            rowBuffers[linePosition].buffer = Arrays.copyOf(rowBuffers[linePosition].buffer, lineLength + 6);
        }
        return rowBuffers;
    }

    /**
     * Builds one TEXT_ROW element per receipt line: six setup bytes (font, command bits, line
     * spacing 10, left alignment, two zero borders), then the encoded text and a terminating zero.
     */
    private com.pritavel.mpt5lib.GrowableByteBuffer[] textToRows(TransactionReceipt receipt) {
        String[] lines = receipt.getLines(this.context);
        int length = lines.length;
        com.pritavel.mpt5lib.GrowableByteBuffer[] rows = new com.pritavel.mpt5lib.GrowableByteBuffer[length];

        com.pritavel.mpt5lib.GrowableByteBuffer data;
        for (int i = 0; i < length; i++) {
            String line = lines[i];

            data = new com.pritavel.mpt5lib.GrowableByteBuffer(1);
            rows[i] = data;

            //configuring printer
            data.elementId = UtAndBmpMemories.BmpUtElementIDs_t.TEXT_ROW;
            data.append(ARIAL_FONT_ID);           //font
            data.append((byte) 1);                //commands bits
            data.append((byte) 10);               //space between lines
            data.append(LEFT_ALIGN_ID);           //alignment
            data.append((byte) 0);                //left line border
            data.append((byte) 0);                //right line border

            //adding the text
            if (line.length() > 0) {
                try {
                    byte[] rowBytes;
                    // Without a resolved Windows-1250 charset, accents are stripped and the line
                    // is encoded as US-ASCII, a charset every Java platform supports, so the
                    // checked exception is not expected here.
                    if (charset == null) {
                        rowBytes = StringUtils.stripAccents(line).getBytes("US-ASCII");
                    } else {
                        rowBytes = line.getBytes(charset);
                    }

                    for (byte rowByte : rowBytes) {
                        data.append(rowByte);
                    }
                } catch (UnsupportedEncodingException e) {
                    Log2.error(LOG_TAG, e.getMessage());
                }
            } else {
                // an empty line is sent as a single blank space
                data.append((byte) ' ');
            }

            //terminating zero
            data.append((byte) 0);

            // Every row is fixed at 75 + 24 = 99 bytes: Arrays.copyOf pads a shorter buffer with
            // zeros and cuts a longer one at that length.
            data.buffer = Arrays.copyOf(data.buffer, 75 + 24);
        }
        return rows;
    }

    /**
     * Synchronized on the instance; only NORMAL counts as connected, so BUSY counts as not
     * connected.
     */
    private synchronized boolean isConnected() {
        return printerState == PrinterStatus.State.NORMAL;
    }

    /**
     * Posts only while the configured manufacturer is PRITAVEL, so this adapter stays silent when
     * another printer type is selected; it sends a connected or disconnected event first, then the
     * raw state.
     */
    private void updatePrinterStatus() {
        Manufacturer printerType = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerType == Manufacturer.PRITAVEL) {
            EventBusHelper.post(printerState == PrinterStatus.State.NORMAL ?
                    new PrinterConnectedEvent() : new PrinterDisconnectedEvent());
            EventBusHelper.post(new PrinterStatus(printerState));
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void init(Manufacturer manufacturer) {
        // Rebuilds the printer from the name and address that an earlier setPrinter saved, and
        // routes it through setPrinter, which starts the monitor if it differs from the current
        // printer.
        AppPreferences instance = AppPreferences.getInstance();
        String name = instance.getPrinterName();
        String address = instance.getPrinterAddress();

        setPrinter(new BluetoothPrinter(manufacturer, name, address));
    }


    /**
     * Acts only on a real change: it stores the state, posts bus events, and on NORMAL wakes a job
     * waiting on lock. A single notify is enough because the single-thread executor lets at most
     * one job wait.
     */
    @Override
    public void onPrinterStateChanged(PrinterStatus.State state) {
        if (printerState != state) {
            printerState = state;
            updatePrinterStatus();

            if (printerState == PrinterStatus.State.NORMAL) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    @Override
    public void addCallback(PrintJobListener callback) {
        listeners.add(callback);
    }

    @Override
    public void setPrinter(Printer printer) {
        // Guava's Objects.equal accepts nulls, so a non-null printer is always taken while
        // settings is null (after construction or disconnect); an equal printer leaves preferences
        // and the monitor untouched.
        if (!com.google.common.base.Objects.equal(printer, settings)) {
            settings = printer;
            AppPreferences instance = AppPreferences.getInstance();
            instance.setPrinterName(printer.getName());
            instance.setPrinterAddress(printer.getAddress());

            printerDriver.start();
        }
    }

    @Override
    public void print(BaseActivity activity, final TransactionReceipt receipt, final PrinterTaskId taskId) {
        new AsyncTask<Void, Void, Void>() {

            // Default result, kept if doInBackground throws before assigning a state.
            PrintJobState resultState = PrintJobState.FAILED;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // waitStarted holds the deadline, ten seconds from now, so timeToWait starts
                    // at about 10000 ms.
                    long waitMillis = 10000;
                    long waitStarted = System.currentTimeMillis() + waitMillis;
                    long currentTimeMillis = System.currentTimeMillis();

                    long timeToWait = waitStarted - currentTimeMillis;

                    // Loops until connected or past the deadline. Each pass recomputes the
                    // remaining time, so an early wake-up (a spurious wake-up or an interrupt)
                    // only waits for the rest.
                    while (!isConnected() && timeToWait > 0) {
                        Log2.verbose(LOG_TAG, "Printer is not connected. Waiting for connection up to " + timeToWait + " ms");
                        synchronized (lock) {
                            try {
                                // Rechecked under the lock: onPrinterStateChanged needs the same
                                // lock to notify, so a switch to NORMAL after this check cannot be
                                // lost before wait starts.
                                if (!isConnected()) {
                                    lock.wait(timeToWait);
                                }
                            } catch (InterruptedException e) {
                                Log2.error(LOG_TAG, "Printing log interrupted", e);
                            }
                        }

                        if (!isConnected()) {
                            currentTimeMillis = System.currentTimeMillis();
                            timeToWait = waitStarted - currentTimeMillis;
                        } else {
                            break;
                        }
                    }

                    PrintJobState result;
                    if (isConnected()) {
                        Log2.verbose(LOG_TAG, "Printer is connected. Going to print the receipt");

                        com.pritavel.mpt5lib.GrowableByteBuffer[] rows;
                        // The logo goes out as its own sendMemoryBlocks call before the text; its
                        // result is only logged, and the job's state comes from the text call
                        // alone.
                        if (receipt.getLogo() != null) {
                            long start = System.currentTimeMillis();
                            rows = bitmapToRows(receipt.getLogo(), UtAndBmpMemories.ControlCharIDs_t.CENTER);
                            currentTimeMillis = System.currentTimeMillis();
                            Log2.verbose(LOG_TAG, "Generation printing payload took " + (currentTimeMillis - start) + " ms");

                            start = System.currentTimeMillis();
                            PrintUserTask.ErrorIDs_t ret = com.pritavel.mpt5lib.NationalSpecific.ResponseListener.sendMemoryBlocks(rows);
                            currentTimeMillis = System.currentTimeMillis();
                            Log2.verbose(LOG_TAG, "Printing bitmap took " + (currentTimeMillis - start) + " ms and ended with " + ret + " state");
                        }

                        long start = System.currentTimeMillis();
                        rows = textToRows(receipt);
                        PrintUserTask.ErrorIDs_t ret = com.pritavel.mpt5lib.NationalSpecific.ResponseListener.sendMemoryBlocks(rows);
                        currentTimeMillis = System.currentTimeMillis();
                        Log2.verbose(LOG_TAG, "Printing payload took " + (currentTimeMillis - start) + " ms and ended with " + ret + " state");

                        result = statusMap.get(ret.ordinal(), PrintJobState.FAILED);
                    } else {
                        // Timed out without a connection: BUSY is reported as busy, and every
                        // other state as disconnected.
                        if (printerState == PrinterStatus.State.BUSY) {
                            result = PrintJobState.PRINTER_IS_BUSY;
                        } else {
                            result = PrintJobState.DISCONNECTED;
                        }
                        Log2.verbose(LOG_TAG, "Printer is not connected. Bailing out with '" + result + "' state");
                    }
                    resultState = result;

                } catch (Exception e) {
                    Log2.error(LOG_TAG, "An error occurred during printing receipt " + String.valueOf(receipt), e);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The job number is set before the background work starts, so the first
                // IN_PROGRESS or PRINTER_IS_BUSY event already carries it.
                taskId.setTaskId(++jobCount);
                dispatchStatus(printerState == PrinterStatus.State.BUSY ? PrintJobState.PRINTER_IS_BUSY : PrintJobState.IN_PROGRESS, taskId);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Reports the final state once doInBackground has returned; AsyncTask runs this on
                // the main thread.
                dispatchStatus(resultState, taskId);
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void removeCallback(PrintJobListener callback) {
        listeners.remove(callback);
    }

    @Override
    public Printer getPrinter() {
        return settings;
    }

    /**
     * Re-posts the current status events and reports ready whatever the state; waiting for the
     * connection happens inside print.
     */
    @Override
    public boolean isReady() {
        updatePrinterStatus();
        return true;
    }

    /**
     * Stops the monitor and forgets the printer, so a later setPrinter with the same printer
     * passes the equality check and starts the monitor again.
     */
    @Override
    public void disconnect() {
        this.printerDriver.stop();
        this.settings = null;
    }

}
