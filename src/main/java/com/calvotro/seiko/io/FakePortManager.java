/*
 * Simulates a printer port without touching any device. connect() starts a background loop on a
 * shared single-thread executor. write() and writeAsync() both just queue the bytes. The loop
 * drains the queue through writeToPort(), which spends 100 ms on each chunk of up to 1024 bytes.
 * read() always returns 0 and isConnected() always returns true. connect() must run before write,
 * writeAsync or isDataSentFinished, because those calls use the runnable that connect() creates.
 */
package com.calvotro.seiko.io;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FakePortManager extends PortManager {
    /**
     * The executor is static with one thread, so runnables from every instance run one at a time.
     * A runnable queued by a later connect() starts only after the earlier loop has exited.
     */
    private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(FakePortManager.class.getName()));

    private static final int READ_TIMEOUT = 500;
    private static final int WRITE_TIMEOUT = 5000;
    private static final int WRITE_FAIL_TIMEOUT = 50;
    private static final int WRITE_BUFFER_SIZE = 1024;
    private static final int WRITE_RETRY_COUNT = 5;
    /**
     * The background loop reads this flag, and close() clears it to end the loop.
     */
    boolean isRunning = true;

    private BackgroundWriteRunnable mBackgroundWriteRunnable;
    protected final Object mWriteLock = new Object();
    /**
     * Holds at most 100 commands and serves waiting threads in arrival order. Commands left here
     * after close() are not sent.
     */
    private ArrayBlockingQueue<byte[]> commandQueue;

    public FakePortManager() {
        commandQueue = new ArrayBlockingQueue<byte[]>(100, true);
    }

    @Override
    public boolean connect() {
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
    public int write(byte[] data) {

        ALog.d(this, "Add to queue2: %s", data.length);
        // This does not wait for the bytes to be processed and always returns 0, whatever the
        // length.
        mBackgroundWriteRunnable.addToQueue(data);

        return 0;
    }

    @Override
    public void writeAsync(byte[] data) {

        ALog.d(this, "Add to queue: %s", data.length);
        mBackgroundWriteRunnable.addToQueue(data);

    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isDataSentFinished() {
        // The result is true only when no command is being processed and the queue is empty.
        return mBackgroundWriteRunnable.isDoneSending();
    }

    private class BackgroundWriteRunnable implements Runnable {
        private boolean isSending;

        private BackgroundWriteRunnable() {
        }

        private void addToQueue(byte[] data) {
            synchronized (commandQueue) {
                // offer() does not wait. When 100 commands are already queued it returns false and
                // this command is not added.
                commandQueue.offer(data);
                System.out.println("Queue size: " + commandQueue.size());
            }
        }

        public boolean isDoneSending() {
            return !isSending && commandQueue.isEmpty();
        }

        @Override
        public void run() {
            // poll() returns null at once when the queue is empty, so the loop keeps checking
            // isRunning without pausing.
            while (isRunning) {
                byte[] command = commandQueue.poll();
                if (command != null) {
                    // isSending covers the gap between poll() taking the command out and the write
                    // finishing. Without it, isDoneSending() would report true while the last
                    // command was still in progress.
                    isSending = true;
                    writeToPort(command);
                    isSending = false;
                }
            }
        }
    }

    /**
     * Walks the data in 1024-byte chunks and sleeps 100 ms per chunk, counting each chunk as fully
     * sent. For example, 2500 bytes go as 1024, 1024 and 452, take about 300 ms, and return 2500.
     */
    private int writeToPort(byte[] data) {
        int sendingLength = data.length;
        int bufferTransferredLength = 0;
        byte[] sendingBuffer = new byte[WRITE_BUFFER_SIZE];
        int totalTransferredLength = 0;
        int confirmedTransferredLength = 0;

        int count = 0;
        ALog.d(this, "[write] Bytes to send: %s", sendingLength);
        // mWriteLock makes concurrent calls take turns, so chunks from two commands never
        // interleave.
        synchronized (mWriteLock) {
            while (sendingLength > totalTransferredLength && count < WRITE_RETRY_COUNT) {
                bufferTransferredLength = Math.min(WRITE_BUFFER_SIZE, sendingLength - totalTransferredLength);
                System.arraycopy(data, totalTransferredLength, sendingBuffer, 0, bufferTransferredLength);
                int result = bufferTransferredLength;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ALog.d(this, "[write] data length transferred: %s", result);
                if (result < 0) {
                    count++;
                    try {
                        Thread.sleep(WRITE_FAIL_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    count = 0;
                    totalTransferredLength += bufferTransferredLength;
                    confirmedTransferredLength += result;
                }
            }
        }

        ALog.d(this, "[write] Total bytes sent: %s", confirmedTransferredLength);
        return confirmedTransferredLength;
    }
}
