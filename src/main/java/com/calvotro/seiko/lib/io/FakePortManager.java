/*
 * A PortManager that moves no bytes anywhere. write and writeAsync put arrays on a queue, a
 * background loop takes them off, and writeToPort only waits 100 ms per 1024-byte chunk while
 * counting it as sent. read always reports 0 bytes and isConnected is always true. connect must
 * run before write, writeAsync or isDataSentFinished, because connect creates the
 * BackgroundWriteRunnable those calls use.
 */
package com.calvotro.seiko.lib.io;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FakePortManager extends PortManager {
    private static final int WRITE_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 500;
    private static final int WRITE_BUFFER_SIZE = 1024;
    private static final int WRITE_RETRY_COUNT = 5;
    private static final int WRITE_FAIL_TIMEOUT = 50;
    /**
     * This executor is static and has a single thread, so runnables from every instance and every
     * connect run one at a time in submission order.
     */
    private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(FakePortManager.class.getName()));
    /**
     * close clears this flag, which ends the run loop of the current BackgroundWriteRunnable.
     */
    boolean isRunning = true;
    protected final Object mWriteLock = new Object();
    private BackgroundWriteRunnable mBackgroundWriteRunnable;
    /**
     * The queue holds at most 100 pending arrays and uses fair ordering.
     */
    private ArrayBlockingQueue<byte[]> commandQueue = new ArrayBlockingQueue<>(100, true);

    public FakePortManager() {
    }

    @Override
    public boolean connect() {
        // The flag is set back to true so that a connect after close starts a new draining loop.
        isRunning = true;
        mBackgroundWriteRunnable = new BackgroundWriteRunnable();
        exec.execute(mBackgroundWriteRunnable);

        return true;
    }

    @Override
    public void close() {
        isRunning = false;
    }

    @Override
    public int read(byte[] data) {
        return 0;
    }

    @Override
    public int write(byte[] data) {
        // data must be non-null, since its length is read here. The call returns 0 as soon as the
        // array is queued, before it has been processed.
        ALog.d(this, "Add to queue2: %s", data.length);
        mBackgroundWriteRunnable.addToQueue(data);
        return 0;
    }

    @Override
    public void writeAsync(byte[] data) {
        ALog.d(this, "Add to queue: %s", data.length);
        mBackgroundWriteRunnable.addToQueue(data);
    }

    @Override
    public boolean isDataSentFinished() {
        return mBackgroundWriteRunnable.isDoneSending();
    }

    /**
     * Splits data into chunks of at most WRITE_BUFFER_SIZE bytes and sleeps 100 ms per chunk,
     * returning the running total. For example, 2500 bytes become chunks of 1024, 1024 and 452
     * bytes, take about 300 ms, and return 2500. An empty array skips the loop and returns 0.
     */
    private int writeToPort(byte[] data) {
        int length = data.length;
        byte[] writeBuffer = new byte[WRITE_BUFFER_SIZE];
        int result = 0;
        ALog.d(this, "[write] Bytes to send: %s", length);
        int total = 0;
        // Holding mWriteLock for the whole transfer stops two calls from interleaving their
        // chunks.
        synchronized (mWriteLock) {
            int retry = 0;
            while (length > total && retry < WRITE_RETRY_COUNT) {
                int currentSize = Math.min(WRITE_BUFFER_SIZE, length - total);
                System.arraycopy(data, total, writeBuffer, 0, currentSize);
                result = currentSize;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ALog.d(this, "[write] data length transferred: %s", result);
                if (result < 0) {
                    retry++;
                    try {
                        Thread.sleep(WRITE_FAIL_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    total += result;
                    // After each chunk, result holds the running total, so the final log line and
                    // the return value both report all bytes counted.
                    result = total;
                    retry = 0;
                }
            }
        }
        ALog.d(this, "[write] Total bytes sent: %s", result);
        return result;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    private class BackgroundWriteRunnable implements Runnable {

        private boolean isSending;

        public BackgroundWriteRunnable() {
        }

        private void addToQueue(byte[] data) {
            synchronized (commandQueue) {
                // offer does not block. If 100 arrays are already waiting, it returns false and
                // this array is not queued.
                commandQueue.offer(data);
                System.out.println("Queue size: " + commandQueue.size());
            }
        }

        public boolean isDoneSending() {
            // isSending covers an array that has already been taken off the queue but is still in
            // writeToPort, so an empty queue alone does not count as done.
            return !isSending && commandQueue.isEmpty();
        }

        @Override
        public void run() {
            while (isRunning) {
                // poll returns null at once on an empty queue, so this loop keeps checking without
                // waiting until close clears isRunning.
                byte[] bytes = commandQueue.poll();
                if (bytes != null) {
                    isSending = true;
                    writeToPort(bytes);
                    isSending = false;
                }
            }
        }
    }
}
