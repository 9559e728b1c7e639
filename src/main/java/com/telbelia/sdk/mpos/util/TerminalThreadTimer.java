/*
 * Records wall-clock millisecond marks across one terminal connection cycle and reports their
 * durations in one log line. Callers set the marks as events occur, then dumpTimings judges the
 * durations against fixed thresholds and logs a warning when any check fails. Zero means unmarked,
 * so reset must run between cycles or stale marks feed the next report.
 */
package com.telbelia.sdk.mpos.util;

public class TerminalThreadTimer {

    private long socketTime = 0;
    private long connectStart = 0;
    private long connected = 0;
    private long connectEnd = 0;
    private long cycleEnd = 0;
    private long cycleStart = 0;

    private StringBuilder logBuilder = new StringBuilder();

    private String threadInfo() {
        return "Current Thread ID '" + Thread.currentThread().getId() + "' Thread Name '" + Thread.currentThread().getName() + "'";
    }

    public void markCycleStart() {
        cycleStart = System.currentTimeMillis();
    }

    /**
     * Passing needs socket-to-connect at most 500 ms and connecting at most 6000 ms when connected
     * or 15000 ms when not. With a cycle end, the cycle must last at least 4000 ms and the sleep
     * 4000 to 14000 ms. For example, connecting 300 ms after cycleStart, connected 200 ms later,
     * ended 1000 ms after that, with cycle end 5000 ms later, passes.
     */
    public void dumpTimings(boolean minimiseLogs) {
        boolean isConnected = connected != 0;
        boolean connectStarted = connectStart != 0;
        boolean hasSocketTime = socketTime != 0;
        boolean cycleEnded = cycleEnd != 0;

        boolean success = true;

        // The builder is reused across calls, so it is cleared here rather than in reset.
        logBuilder.setLength(0);
        if (connectStarted) {
            if (connectStart - cycleStart > 5) {
                logBuilder.append(String.format("Waiting for terminal %dms, ", connectStart - cycleStart));
            }
            if (hasSocketTime && connectStart - socketTime > 5) {
                logBuilder.append(String.format("Get socket time %dms, ", connectStart - socketTime));
            }
            if (isConnected) {
                logBuilder.append(String.format("Connecting time %dms -> connected time %dms, ",
                        connected - connectStart, connectEnd - connected));
            } else {
                logBuilder.append(String.format("Connecting time %dms -> unconnected, ", connectEnd - connectStart));
            }
            success = !(hasSocketTime && connectStart - socketTime > 500) &&
                    !(isConnected && connected - connectStart > 6000) &&
                    (isConnected || !(connectEnd - connectStart > 15000));
        } else if (hasSocketTime) {
            // Without a connect start, only the time from the socket mark to connect end is
            // judged, against 500 ms.
            success = !(connectEnd - socketTime > 500);
        }

        if (cycleEnded) {
            logBuilder.append(String.format("Sleep time %dms, ", cycleEnd - connectEnd));
            logBuilder.append(String.format("Complete cycle time %dms", cycleEnd - cycleStart));
            success = success && !(cycleEnd - cycleStart < 4000 || cycleEnd - connectEnd < 4000 || cycleEnd - connectEnd > 14000);
        }

        if (!success) {
            Log2.warn("TerminalThreadLogger", logBuilder.toString());
        } else if (!minimiseLogs) {
            Log2.debug("TerminalThreadLogger", logBuilder.toString());
        }
    }

    public void markSocketTime() {
        this.socketTime = System.currentTimeMillis();
    }

    public void markConnectStart() {
        this.connectStart = System.currentTimeMillis();
    }

    public void markConnected() {
        this.connected = System.currentTimeMillis();
    }

    public void markConnectEnd() {
        this.connectEnd = System.currentTimeMillis();
    }

    public void markCycleEnd() {
        this.cycleEnd = System.currentTimeMillis();
    }

    public void reset() {
        socketTime = 0;
        connectStart = 0;
        connected = 0;
        connectEnd = 0;
        cycleEnd = 0;
        cycleStart = 0;
    }

    public void logStart() {
        Log2.debug("TerminalThreadLogger", "TerminalThread just starts. " + threadInfo());
    }

    public void logFinish() {
        Log2.debug("TerminalThreadLogger", "TerminalThread just finishes. " + threadInfo());
    }
}
