/*
 * Drives an FTDI USB serial adapter through the D2xx library. The constructor opens the first
 * listed device at 115200 baud with 8 data bits, and readAvailable polls for received bytes and
 * hands them to the listener. enqueueWrite and flushWrites send outgoing bytes and keep any the
 * device did not take. Read failures call markRecovering, which raises the static
 * reconnectRequested flag; isRecovering reports that flag and clears it.
 */
package com.pritavel.mpt5lib;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;

public class FtdiConnection {
    MPT5.DataListener protocol;
    FT_Device ftdiDevice;
    D2xxManager ftdiManager;
    ArrayList<Byte> writeQueue;
    /**
     * Static, so only one thread across all instances runs openByIndex at a time.
     */
    static Object lock = new Object();
    byte[] readBuffer;
    static boolean reconnectRequested = false;
    /**
     * The stage 1 override raises the flag and the stage 2 override returns it and lowers it; the
     * stage 3 and 4 overrides do nothing and return false.
     */
    static LockedOperation recoveryStrategy = new LockedOperation() {
        @Override
        boolean runStage4() {
            return false;
        }

        @Override
        boolean runStage3() {
            return false;
        }

        @Override
        boolean runStage2() {
            // Returns the pending request and clears it
            boolean resetflag;
            resetflag = reconnectRequested;
            if (reconnectRequested)
                reconnectRequested = false;
            return resetflag;
        }

        @Override
        void runStage1() {
            reconnectRequested = true;
        }
    };

    public static void markRecovering() {
        recoveryStrategy.executeStage(1);
    }

    /**
     * Because stage 2 clears the flag, a raised flag is reported to one caller only, and later
     * calls return false until markRecovering runs again.
     */
    public static boolean  isRecovering() {
        return recoveryStrategy.executeStage(2);
    }


    public FtdiConnection(Context ctx, MPT5.DataListener listener) throws Exception {
        this.writeQueue = new ArrayList();
        this.readBuffer = new byte[1024];
        this.protocol = listener;
        try {
            this.openDevice(ctx);
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    private void openDevice(Context Ctx) throws Exception {
        D2xxManager.DriverParameters driverParams = new D2xxManager.DriverParameters();
        try {
            this.ftdiManager = D2xxManager.getInstance(Ctx);
            // Zero or fewer attached devices means there is nothing to open, and the call fails
            // with a plain Exception, as any D2xxException also does.
            int devCount = this.ftdiManager.createDeviceInfoList(Ctx);
            if (devCount <= 0) {
                throw new Exception();
            }
            D2xxManager.FtDeviceInfoListNode[] DevList = new D2xxManager.FtDeviceInfoListNode[devCount];
            this.ftdiManager.getDeviceInfoList(devCount, DevList);
            synchronized (lock) {
                // Always opens index 0, the first device in the list just built.
                this.ftdiDevice = this.ftdiManager.openByIndex(Ctx, 0, driverParams);
            }
            if (!this.ftdiDevice.isOpen()) {
                throw new Exception();
            } else {
                this.ftdiDevice.setBitMode((byte) 0, (byte) 0);
                this.ftdiDevice.setBaudRate(115200);
                this.ftdiDevice.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
                this.ftdiManager = null;
            }
        } catch (D2xxManager.D2xxException e) {
            throw new Exception();
        }
    }

    public void flushWrites() {
        if (this.ftdiDevice == null) {
            return;
        }
        try {
            if (this.ftdiDevice.isOpen()) {
                synchronized (this.writeQueue) {
                    if (this.writeQueue.size() > 0) {
                        byte[] queue = new byte[this.writeQueue.size()];
                        for (int i = 0; i < this.writeQueue.size(); i++) {
                            queue[i] = this.writeQueue.get(i);
                        }
                        // write reports how many bytes the device took: with 10 queued and 6
                        // written, bytes 6 to 9 stay queued. A negative count makes subList throw,
                        // and the outer catch leaves the queue unchanged.
                        int reallyWritten = this.ftdiDevice.write(queue, queue.length);
                        // Keep the bytes the device did not accept for the next flush
                        ArrayList<Byte> needWrite = new ArrayList();
                        if (reallyWritten < this.writeQueue.size()) {
                            needWrite.addAll(this.writeQueue.subList(reallyWritten, this.writeQueue.size()));
                        }
                        this.writeQueue.clear();
                        this.writeQueue.addAll(needWrite);
                    }
                }
            }
        }catch(Exception e){}
    }

    public void enqueueWrite(byte[] buffer) {
        synchronized (this.writeQueue) {
            for (int i = 0; i < buffer.length; i++) {
                this.writeQueue.add(Byte.valueOf(buffer[i]));
            }
        }
    }

    public int readAvailable() {
        int bytesAvailable = 0;
        int bytesRead = 0;
        try {
            // A null or failing device lands in the catch, which raises the recovery flag, and
            // bytesAvailable stays 0, so nothing is read.
            if (this.ftdiDevice.isOpen()) {
                bytesAvailable = this.ftdiDevice.getQueueStatus();
            }
        } catch (Exception e) {
            markRecovering();
        }
        if (bytesAvailable > 0) {
            // Reads are capped at the 1024-byte buffer: with 1500 bytes waiting, 1024 are read now
            // and the rest on a later call.
            if (bytesAvailable > this.readBuffer.length) {
                bytesAvailable = this.readBuffer.length;
            }
            if (this.ftdiDevice.isOpen()) {
                try {
                    bytesRead = this.ftdiDevice.read(this.readBuffer, bytesAvailable);
                    this.protocol.onData(this.readBuffer, bytesRead);
                } catch (Exception e) {
                    markRecovering();
                }
            }
        }
        return bytesRead;
    }

    public void close() {
        if (this.ftdiDevice != null) {
            try {
                if (this.ftdiDevice.isOpen()) {
                    this.ftdiDevice.close();
                }
            } catch (Exception e) {
            }
        }
        this.ftdiManager = null;
    }
}
