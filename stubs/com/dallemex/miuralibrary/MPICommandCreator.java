// Stand-in for the card reader vendor library (not served by a registry): builds an MPI frame: NAD, PCB, LEN, CLA INS P1 P2 [Lc data] [Le], LRC (XOR of all bytes before it).
package com.dallemex.miuralibrary;

import com.dallemex.miuralibrary.enums.InterfaceType;

import java.io.ByteArrayOutputStream;

public class MPICommandCreator {

    public enum CommandType {
        Spool_print((byte) 0xD0, (byte) 0x11);

        final byte cla;
        final byte ins;

        CommandType(byte cla, byte ins) {
            this.cla = cla;
            this.ins = ins;
        }
    }

    // p2 null sends 0; data null sends no Lc; le null sends no Le.
    public static byte[] createCommand(InterfaceType interfaceType, CommandType type, byte p1, Byte p2, byte[] data, Integer le) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(type.cla);
        apdu.write(type.ins);
        apdu.write(p1);
        apdu.write(p2 == null ? 0 : p2);
        if (data != null) {
            apdu.write(data.length);
            apdu.write(data, 0, data.length);
        }
        if (le != null) {
            apdu.write(le);
        }
        byte[] body = apdu.toByteArray();
        byte[] frame = new byte[body.length + 4];
        frame[0] = interfaceType.getInterfaceByteCode();
        frame[1] = 0x00;
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        byte lrc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        frame[frame.length - 1] = lrc;
        return frame;
    }
}
