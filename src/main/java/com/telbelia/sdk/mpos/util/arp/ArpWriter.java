package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArpWriter implements Closeable {

  private final String sourceName;
  private final String label;
  private final String logTag;
  private final OutputStream output;
  private final AtomicBoolean running;

  private final ExecutorService executor;

  /**
   * Creates new Socket Writer
   */
  public ArpWriter(String sourceName, String label, OutputStream output, AtomicBoolean running) {
    this.sourceName = sourceName;
    this.label = label;
    this.logTag = Log2.padTag(label + "_ArpWriter");
    this.output = output;
    this.running = running;

    this.executor = Executors.newFixedThreadPool(1);
  }

  /**
   * Executes WriteTask and waits at most 8 seconds for it to finish.
   *
   * @return True in case of successful write
   */
  private boolean runWithTimeout(WriteTask writeTask) throws InterruptedException, ExecutionException, TimeoutException {
    Future<Boolean> future = executor.submit(writeTask);
    try {
      return future.get(8, TimeUnit.SECONDS);
    } finally {
      // stop the task if it is still running
      future.cancel(true);
    }
  }

  /**
   * Send ARP message to the terminal. Make sure the message bytes contains correct STX and ETX symbols.
   *
   * @return true if message has been sent successfully. False in case of any error
   */
  public boolean send(byte[] bytes) throws Exception {
    if (running.get()) {
      try {
        return runWithTimeout(new WriteTask(bytes));
      } catch (Exception e) {
        Log2.error(logTag, "An exception was thrown during writing message to the terminal. Lets try it again. " + e.getMessage());
        return runWithTimeout(new WriteTask(bytes));
      }
    } else {
      Log2.warn(logTag, "Cannot send message. TerminalMessenger is not running.");
      return false;
    }
  }

  @Override
  public void close() throws IOException {
    CommonUtils.closeQuietly(output);
    CommonUtils.shutdownPool(2, executor);
  }

  /**
   * Task writing a message to the output stream.
   * It is run with a timeout so that a blocked write does not hang the caller.
   */
  private class WriteTask implements Callable<Boolean> {

    private final byte[] data;

    WriteTask(byte[] data) {
      this.data = data;
    }

    public Boolean writeMessage() throws Exception {
      try {
        String msg = ArpUtils.toHex(data);
        Log2.debug(logTag, sourceName + " ==> " + label + " :: going to write message to terminal with timeout 8s. Message "
            + msg);

        output.write(data);
        output.flush();

        Log2.debug(logTag,
                    sourceName + " ==> " + label + " :: message has been written to terminal. Message " + msg);
        return true;
      } catch (IOException e) {
        Log2.error(logTag, "Exception during write", e);
        return false;
      }
    }

    @Override
    public Boolean call() throws Exception {
      return writeMessage();
    }
  }
}
