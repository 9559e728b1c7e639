package com.dallemex.miuralibrary.enums;

/**
 * Used to define what interface to send commands to
 * 1 is to send MPI
 * 2 is to send RPI
 */
public enum InterfaceType {
    /**
     * MiuraManager picks this from its device type: PED uses MPI and POS uses RPI.
     */
    MPI((byte)0x01),
    RPI((byte)0x02);

    byte interfaceByteCode;

    InterfaceType(byte interfaceByteCode) {
        this.interfaceByteCode = interfaceByteCode;
    }

    public byte getInterfaceByteCode() {
        return interfaceByteCode;
    }
}
