/*
 * Builds spool-print commands and sends them to the device. Each print method first registers the
 * listener and a per-request ResponseHandler with the ResponseDispatcher singleton. It then builds
 * the frame with MPICommandCreator for the chosen interface and sends it through the CommandSender
 * singleton. Registration is done before the send, and the sent bytes are returned so the caller
 * can inspect exactly what went out.
 */
package com.dallemex.miuralibrary;

import com.dallemex.miuralibrary.enums.InterfaceType;

import java.io.UnsupportedEncodingException;

public class PrinterSpool {

	public static void setListener(MiuraListener l) {
       ResponseDispatcher.getInstance().setListener(l);
   }

    public static byte[] spoolPrint(InterfaceType interfaceType, MiuraListener l, ResponseHandler handler) throws UnsupportedEncodingException {
        CommandSender knmc = CommandSender.getInstance();

        ResponseDispatcher.getInstance().register(l, handler);

        byte[] spoolPrintData = MPICommandCreator.createCommand(interfaceType, MPICommandCreator.CommandType.Spool_print, (byte)0x02, null, null, null);

        knmc.send(spoolPrintData);

        return spoolPrintData;
    }

    public static byte[] spoolPrintText(InterfaceType interfaceType, String text, MiuraListener l, ResponseHandler handler) throws UnsupportedEncodingException {
        CommandSender knmc = CommandSender.getInstance();

        ResponseDispatcher.getInstance().register(l, handler);

        byte[] textBytes = null;
        if(text != null) {
            // Null text is passed on as a null payload instead of failing; UTF-8 is a charset
            // every JVM must support, so the declared exception is not expected here.
            textBytes = text.getBytes("UTF-8");
        }

        // Unlike spoolPrint, this passes two zero parameter bytes and carries the text bytes as
        // the payload.
        byte[] spoolPrintData = MPICommandCreator.createCommand(interfaceType, MPICommandCreator.CommandType.Spool_print, (byte) 0x00, (byte) 0x00, textBytes, null);

        knmc.send(spoolPrintData);

        return spoolPrintData;
    }
}
