// Stand-in for the Rongta printer vendor's Bluetooth SDK (not served by a registry; its package is
// given as "b" by the caller). Opens an SPP socket to the printer, writes ESC/POS bytes to it and
// reports the link on the Handler given to setHandler with the bundle key "flag": 34 connected,
// 33 connect failed, 32 state change with "state" 16 = lost.
package b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterSdk {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothPrinterSdk instance;

    private Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;

    public static synchronized BluetoothPrinterSdk getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinterSdk();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    // Discovery slows a connect down, so it is stopped first.
    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public synchronized boolean isDisconnected() {
        return out == null;
    }

    public void connect(final BluetoothDevice device) {
        new Thread("BluetoothPrinterSdk") {
            @Override
            public void run() {
                BluetoothSocket s;
                InputStream in;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    in = s.getInputStream();
                    synchronized (BluetoothPrinterSdk.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                } catch (IOException | RuntimeException e) {
                    report(33, 0);
                    return;
                }
                report(34, 0);
                try {
                    while (in.read() >= 0) {
                        // replies of the printer are not used
                    }
                } catch (IOException ignored) {
                }
                boolean lost;
                synchronized (BluetoothPrinterSdk.this) {
                    lost = socket == s;
                    if (lost) {
                        socket = null;
                        out = null;
                    }
                }
                if (lost) {
                    report(32, 16);
                }
            }
        }.start();
    }

    private void report(int flag, int state) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("flag", flag);
        data.putInt("state", state);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    // A few NULs wake a printer that went to sleep.
    public void wakeUp() {
        write(new byte[] { 0, 0, 0 });
    }

    // ESC @
    public void initPrinter() {
        write(new byte[] { 0x1B, 0x40 });
    }

    // ESC 2: default line spacing
    public void setDefaultLineSpacing() {
        write(new byte[] { 0x1B, 0x32 });
    }

    // ESC a n: 0 left, 1 centre, 2 right
    public void setAlignment(byte alignment) {
        write(new byte[] { 0x1B, 0x61, alignment });
    }

    // ESC E n
    public void setEmphasized(byte on) {
        write(new byte[] { 0x1B, 0x45, on });
    }

    // ESC - n
    public void setUnderline(byte mode) {
        write(new byte[] { 0x1B, 0x2D, mode });
    }

    public synchronized void write(byte[] data) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    public void printBytes(byte[] data) {
        write(data);
    }

    // Text in the platform charset; callers that need a code page encode it and use printBytes.
    public void printText(String text) {
        write(text.getBytes());
    }

    // GS v m raster image at most 384 dots wide; pixels darker than half brightness print black.
    public void printBitmap(Bitmap bitmap, int mode) {
        int w = Math.min(bitmap.getWidth(), 384);
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(new byte[] { 0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8) }, 0, 8);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < w) {
                        int c = bitmap.getPixel(x, y);
                        if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                buf.write(b);
            }
        }
        write(buf.toByteArray());
    }
}
