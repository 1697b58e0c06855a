/*
 * Performs one bulk read from a USB card reader endpoint and reports the outcome to a listener. In
 * run, the bytes read are parsed by IDTechReadCardResultBuilder, first reported as an insecure
 * result, then validated and checked against the previous swipe. A read with no data is classed as
 * empty or aborted by how long it took. The last accepted swipe is held in static state, so the
 * duplicate check spans every runner instance, not just one.
 */
package com.calvotro.engine.io.cardreader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.cardreader.Track2;
import com.calvotro.engine.msr.SwipeTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a card from the USB device
 */
public class ReadCardRunner implements Runnable {
    /**
     * Also serves as the expected duration when run decides whether a read that returned no data
     * simply timed out.
     */
    private static final int READ_TIMEOUT = 2000; // in milliseconds
    /**
     * Static, so a swipe accepted by one runner makes the same swipe on a later runner count as a
     * duplicate.
     */
    private static AtomicReference<SwipeTime> lastSwipeTime = new AtomicReference<>();

    private final ReadCardListener listener;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    /**
     * Reused for each read of this runner; only the first ret bytes are copied out, so stale bytes
     * from an earlier read are never parsed.
     */
    private final byte[] buffer = new byte[4096];

    ReadCardRunner(UsbDeviceConnection connection, UsbEndpoint endpoint, ReadCardListener listener) {
        this.listener = listener;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    /**
     * Returns true when the swipe matches the stored one and the stored one is still recent;
     * otherwise stores this swipe. A detected duplicate leaves the stored entry unchanged.
     */
    private boolean isDuplicate(ReadCardResult readCardResult) {
        SwipeTime swipe = new SwipeTime(readCardResult.maskedTrack2);
        SwipeTime last = lastSwipeTime.get();
        if (swipe.equals(last) && last.isRecent()) {
            return true;
        } else {
            lastSwipeTime.set(swipe);
            return false;
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // Android returns the number of bytes transferred, or a negative value on failure or
        // timeout.
        int ret = connection.bulkTransfer(endpoint, buffer, buffer.length, READ_TIMEOUT);

        // Zero and negative results both take the no-data branch below.
        if (ret > 0) {
            byte[] data = new byte[ret];
            ALog.d(this, "read %d bytes", ret);
            System.arraycopy(buffer, 0, data, 0, ret);

            InputStream in = new ByteArrayInputStream(data);
            try {
                IDTechReadCardResultBuilder readCardResultBuilder = new IDTechReadCardResultBuilder(in);

                // notify of an insecure result
                ReadCardResult insecureReadCardResult = new ReadCardResult.Builder()
                        .result(readCardResultBuilder.build())
                        .secure(false)
                        .build();
                // Sent before validate, so the listener gets the insecure result even when
                // validation then fails.
                listener.onReadCardInsecure(insecureReadCardResult);

                // validate and check for duplicate read
                readCardResultBuilder.validate();
                // Built again after validate, so the success path and the duplicate check use the
                // validated result.
                ReadCardResult readCardResult = readCardResultBuilder.build();
                if (isDuplicate(readCardResult)) {
                    // Used only to put the masked first six and last four digits in the failure
                    // message.
                    Track2 track2 = new Track2(readCardResult.maskedTrack2);
                    listener.onReadCardFailure(new DuplicateSwipeException(track2));
                } else {
                    listener.onReadCardSuccess(readCardResult);
                }
            } catch (IOException e) {
                // Parse errors from the stream and result errors from validation both reach the
                // listener as ReadCardException.
                listener.onReadCardFailure(new ReadCardException(e));
            } catch (ReadCardResult.ReadCardResultException e) {
                listener.onReadCardFailure(new ReadCardException(e));
            }
        } else {
            // Elapsed time tells a normal timeout apart from a read that ended early.
            long total = System.currentTimeMillis() - start;
            // With 2000 ms and 0.1 the window is 1800 to 2200 ms, exclusive. A return after 1990
            // ms counts as an empty read; one after 300 ms is reported as aborted.
            if (!withinTolerance(READ_TIMEOUT, 0.1f, total)) {
                listener.onReadCardFailure(new ReadAbortedException(total, READ_TIMEOUT));
            } else {
                listener.onReadCardEmpty();
            }
        }
    }

    /**
     * True only when v2 lies strictly between v1 minus and v1 plus v1 times tolerance. Both bounds
     * are truncated to long.
     */
    private static boolean withinTolerance(long v1, float tolerance, long v2) {
        long hi = (long)(v1 + (v1 * tolerance));
        long lo = (long)(v1 - (v1 * tolerance));
        return v2 > lo && v2 < hi;
    }

    /**
     * For one run, onReadCardInsecure may come before the final success or failure callback.
     */
    interface ReadCardListener {
        void onReadCardSuccess(ReadCardResult readCardResult);
        void onReadCardInsecure(ReadCardResult readCardResult);
        void onReadCardFailure(ReadCardException e);
        void onReadCardEmpty();
    }

    static class ReadCardException extends Exception {
        ReadCardException(String message) {
            super(message);
        }
        ReadCardException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        ReadCardException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * The message masks the track, showing only its first six and last four characters.
     */
    static class DuplicateSwipeException extends ReadCardException {
        DuplicateSwipeException(Track2 track2) {
            super("ignoring (possible) duplicate swipe for track2: " +
                    String.format("%s***%s", track2.getFirst6(), track2.getLast4()));
        }
    }

    /**
     * The message records the measured duration and the expected timeout.
     */
    static class ReadAbortedException extends ReadCardException {
        ReadAbortedException(long total, long timeout) {
            super(String.format("read aborted, duration %dms was out of tolerance (expected %dms)", total, timeout));
        }
    }
}
