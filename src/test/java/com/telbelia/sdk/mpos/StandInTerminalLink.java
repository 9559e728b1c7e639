package com.telbelia.sdk.mpos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.standin.StandInTerminal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The tests' side of the Bluetooth link to the stand-in terminal: the socket the SDK's terminal
 * service opened (a socket shadow), and the stand-in terminal serving its far end.
 */
public final class StandInTerminalLink {

    private StandInTerminalLink() {
    }

    /** The socket the service opened to the terminal; pause runs between looks, 500 at most. */
    public static BluetoothSocket awaitSocket(XPayGenericTransactionService service, Runnable pause) throws Exception {
        Field field = XPayGenericTransactionService.class.getDeclaredField("connector");
        field.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            Object connector = field.get(service);
            if (connector != null) {
                Method getSocket = connector.getClass().getSuperclass().getDeclaredMethod("getSocket");
                getSocket.setAccessible(true);
                return (BluetoothSocket) getSocket.invoke(connector);
            }
            pause.run();
        }
        throw new AssertionError("The service opened no socket");
    }

    /** A stand-in terminal serving the far end of the socket on a daemon thread. */
    public static StandInTerminal serve(final BluetoothSocket socket) {
        final StandInTerminal terminal = new StandInTerminal();
        Thread thread = new Thread(() -> {
            try {
                terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return terminal;
    }
}
