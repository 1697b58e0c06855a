/*
 * Keeps one USB card reader open while the service is started and runs card reads in a loop on a
 * single worker thread. An intent with the CARDREADER_START action sets the running flag and opens
 * the reader, and any other intent clears the flag and closes it. OpenReaderRunner finds and opens
 * the device on the executor. On success the connection is stored under the lock, a sticky open
 * broadcast goes out, and a ReadCardRunner is queued. Each read outcome broadcasts a result and
 * queues the next read, except that aborted and I/O failures close and reopen the reader instead.
 * USB attach and detach events for the matching device reopen or close the reader.
 */
package com.calvotro.engine.io.cardreader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardRead;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.io.UsbDeviceIdentifier;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardReaderService extends Service implements OpenReaderRunner.OpenReaderListener,
        ReadCardRunner.ReadCardListener {
    
    /**
     * Limit on aborted or I/O read failures. openReader refuses once readFailCount exceeds it, so
     * after the eleventh such failure in a row no further open is tried, because only a successful
     * or empty read resets the count.
     */
    private static final int READ_FAIL_COUNT_MAX = 10;

    /**
     * Lifecycle of the reader. OPENING stops a second open from being queued while an
     * OpenReaderRunner is still pending.
     */
    private enum ReaderState {
        CLOSED,
        OPENED,
        OPENING,
    }

    /**
     * Handed over by OpenReaderRunner. These three are written and cleared only under lock, and
     * all of them are null while the reader is closed.
     */
    private UsbDeviceConnection connection = null;
    private UsbEndpoint endpoint = null;
    private UsbInterface iface = null;

    /**
     * One worker thread, so the open and the reads run one at a time in the order they were
     * submitted; the open callbacks also run on this thread.
     */
    private final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(CardReaderService.class.getName()));
    private final Object lock = new Object();
    
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            ALog.d(this, "received event for action: %s, device: %s", action, device);
            // Events for any other USB device are dropped. For the reader, an attach tries to open
            // it and any other action closes it; the filter only adds detach besides attach.
            if (!new UsbDeviceIdentifier(device).equals(UsbDeviceIdentifier.IDTECH_RSA_TRANSARMOR_SECUREMAG)) {
                ALog.d(this, "ignoring event for device: %s", device);
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                openReader();
            } else {
                closeReader();
            }
        }
    };
    
    private ReadCardRunner readCard = null;
    /**
     * Collects the UUID of each successfully read card; created in onCreate.
     */
    private CardRead cardRead = null;
    /**
     * Set by a start intent and cleared by a stop intent. It gates opening and every per-read
     * broadcast, so a read that finishes after a stop is not announced. It is atomic because the
     * worker thread reads it too.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    private ReaderState readerState = ReaderState.CLOSED;
    /**
     * Counts aborted or I/O read failures in a row; a successful or empty read sets it back to
     * zero.
     */
    private int readFailCount = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // connection is still null here, so this only posts the sticky close broadcast, which
        // gives listeners a closed state to start from.
        closeReader();
        cardRead = new CardRead(this);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbAttachReceiver, filter);
        
    }
    
    @Override
    public void onDestroy() {
        // The receiver is unregistered before closing so an attach event cannot queue a new open
        // during teardown.
        unregisterReceiver(usbAttachReceiver);
        closeReader();
        super.onDestroy();
    }

    private void closeReader() {
        // Set before taking the lock and even when nothing is open, so a later openReader is
        // allowed again.
        readerState = ReaderState.CLOSED;
        synchronized (lock) {
            if (connection == null) {
                // closed already: say so all the same, as a stop's sender (LoadKeyService) waits for it
                broadcastCloseReader();
                return;
            }
            // The interface was claimed on this connection, so it is released before the
            // connection is closed.
            if (iface != null) {
                connection.releaseInterface(iface);
            }
            connection.close();
            connection = null;
            endpoint = null;
            iface = null;
        }
        broadcastCloseReader();
    }
    
    private void broadcastCloseReader() {
        Intent broadcast = new Intent("com.calvotro.intent.READER_CLOSE");
        // Sticky, so a receiver registered after the close still receives the latest reader state.
        sendStickyBroadcast(broadcast);
    }

    private void setConnection(UsbDeviceConnection connection, UsbInterface iface, UsbEndpoint endpoint) {
        synchronized (lock) {
            this.connection = connection;
            this.endpoint = endpoint;
            this.iface = iface;
        }
    }

    /**
     * Queues an open only when running, not already opening or open, and within the failure limit.
     * The state moves to OPENING before queuing, so a burst of attach or start events queues at
     * most one open.
     */
    private void openReader() {
        if (!running.get()) {
            if (LogConfig.DEBUG) {
                ALog.i(this, "not running - not opening");
            }
            return;
        }
        if (readerState == ReaderState.OPENING || readerState == ReaderState.OPENED) {
            if (LogConfig.DEBUG) {
                ALog.i(this, "reader opening or already open, not re-opening");
            }
            return;
        }
        if (readFailCount > READ_FAIL_COUNT_MAX) {
            if (LogConfig.DEBUG) {
                ALog.w(this, "max read fails reached, not re-opening");
            }
            return;
        }
        readerState = ReaderState.OPENING;
        if (LogConfig.DEBUG) {
            ALog.i(this, "initiating open reader ...");
        }
        OpenReaderRunner openReader = new OpenReaderRunner(this, this);
        exec.execute(openReader);
    }
    
    /**
     * Builds a read over the stored connection and endpoint and queues it behind any task already
     * on the worker thread. Nothing is queued unless the state is OPENED, which is what ends the
     * read loop after a close.
     */
    private void readCard() {
        synchronized (lock) {
            if (readerState != ReaderState.OPENED) {
                if (LogConfig.DEBUG) {
                    ALog.i(this, "reader not open, will not start read");
                }
                return;
            }
            ALog.v(this, "initiating card read ...");
            readCard = new ReadCardRunner(connection, endpoint, this);
            exec.execute(readCard);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ALog.i(this, "received start id: %s, intent: %s", startId, intent);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calvotro.intent.action.CARDREADER_START".equals(action)) {
                running.set(true);
                openReader();
            } else {
                running.set(false);
                closeReader();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onOpenReaderSuccess(UsbDeviceConnection connection, UsbInterface iface, UsbEndpoint endpoint) {
        // The state becomes OPENED before the first read is queued, because readCard refuses to
        // start a read unless the state is OPENED.
        readerState = ReaderState.OPENED;
        if (LogConfig.DEBUG) ALog.i(this, "successfully opened reader");
        setConnection(connection, iface, endpoint);
        broadcastOpenReaderSuccess();
        readCard();
    }
    
    private void broadcastOpenReaderSuccess() {
        Intent broadcast = new Intent("com.calvotro.intent.READER_OPEN_SUCCESS");
        sendStickyBroadcast(broadcast);
    }

    @Override
    public void onOpenReaderFailure(OpenReaderRunner.OpenReaderException t) {
        ALog.w(this, t, "failed to open reader");
        // The failure broadcast goes out first. closeReader then moves the state from OPENING to
        // CLOSED and posts the close broadcast, so a later attach or start can try again.
        broadcastOpenReaderFailure();
        closeReader();
    }

    private void broadcastOpenReaderFailure() {
        Intent broadcast = new Intent("com.calvotro.intent.READER_OPEN_FAILURE");
        sendStickyBroadcast(broadcast);
    }


    @Override
    public void onReadCardSuccess(ReadCardResult result) {
        ALog.i(this, "successfully read card: %s", result);
        // Resets the failure count, records the card, and immediately queues the next read.
        readFailCount = 0;
        cardRead.add(result.uuid);
        broadcastReadCardSuccess(result);
        readCard();
    }
    
    private void broadcastReadCardSuccess(ReadCardResult result) {
        if (running.get()) {
            Intent broadcast = new Intent("com.calvotro.intent.READ_CARD_SUCCESS");
            broadcast.putExtra("cardReadResult", result);
            sendBroadcast(broadcast);
        }
    }

    private void broadcastReadCardInsecure(ReadCardResult result) {
        if (running.get()) {
            Intent broadcast = new Intent("com.calvotro.intent.READ_CARD_INSECURE");
            broadcast.putExtra("cardReadResult", result);
            sendBroadcast(broadcast);
        }
    }
    
    @Override
    public void onReadCardFailure(ReadCardRunner.ReadCardException t) {
        if (LogConfig.DEBUG) ALog.w(this, t, "failed to read card");
        // failure codes: 1 expired, 2 aborted, 3 read error, 4 invalid key id, 5 unknown,
        // 6 invalid track data, 7 invalid prefix
        int failure = 5;
        // Aborted reads and I/O causes count toward the limit and reopen the reader. For example,
        // a third such failure in a row leaves readFailCount at 3, closes the reader, then reopens
        // it because 3 does not exceed 10. Every other failure keeps the connection and just
        // queues another read.
        if (t instanceof ReadCardRunner.ReadAbortedException) {
            readFailCount++;
            failure = 2;
            broadcastReadCardFailure(failure);
            closeReader();
            openReader();
        } else if (t instanceof ReadCardRunner.DuplicateSwipeException) {
            // A duplicate swipe is only logged: no failure broadcast, no change to the count, and
            // reading continues.
            ALog.i(this, "%s", t.getMessage());
            readCard();
        } else if (t.getCause() != null && t.getCause() instanceof IOException) {
            readFailCount++;
            failure = 3;
            broadcastReadCardFailure(failure);
            closeReader();
            openReader();
        } else if (t.getCause() != null && t.getCause() instanceof ReadCardResult.ExpiredException) {
            failure = 1;
            broadcastReadCardFailure(failure);
            readCard();
        } else if (t.getCause() != null && t.getCause() instanceof ReadCardResult.InvalidKeyIdException) {
            failure = 4;
            broadcastReadCardFailure(failure);
            readCard();
        } else if (t.getCause() != null && t.getCause() instanceof ReadCardResult.InvalidTrackDataException) {
            failure = 6;
            broadcastReadCardFailure(failure);
            readCard();
        } else if (t.getCause() != null && t.getCause() instanceof ReadCardResult.InvalidPrefixException) {
            failure = 7;
            broadcastReadCardFailure(failure);
            readCard();
        } else {
            // Any failure not matched above keeps code 5.
            broadcastReadCardFailure(failure);
            readCard();
        }
    }
    
    private void broadcastReadCardFailure(int reason) {
        // Failure broadcasts, like the other per-read ones, are plain rather than sticky and are
        // sent only while running.
        if (running.get()) {
            Intent broadcast = new Intent("com.calvotro.intent.READ_CARD_FAILURE");
            broadcast.putExtra("failure", reason);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public void onReadCardEmpty() {
        ALog.v(this, "read empty response from card");
        // An empty response counts as a healthy read, so the failure count resets and another read
        // is queued.
        readFailCount = 0;
        broadcastReadCardEmpty();
        readCard();
    }

    @Override
    public void onReadCardInsecure(ReadCardResult result) {
        // Only broadcasts; it neither queues another read nor touches the failure count.
        broadcastReadCardInsecure(result);
    }

    private void broadcastReadCardEmpty() {
        if (running.get()) {
            Intent broadcast = new Intent("com.calvotro.intent.READ_CARD_EMPTY");
            sendBroadcast(broadcast);
        }
    }
}
