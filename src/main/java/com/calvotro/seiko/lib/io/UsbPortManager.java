/*
 * Finds a USB printer, obtains permission, opens and claims a bulk interface, then runs two loops
 * on a static thread pool. This object's run reads incoming bytes and hands them to the printer,
 * and a BackgroundWriteRunnable drains a queue of async writes. Synchronous write and the async
 * writer both go through writeToPort, which holds mWriteLock for a whole payload, so two payloads
 * never interleave and close cannot release the connection mid-transfer. connect must succeed
 * before write, writeAsync or isDataSentFinished do anything useful. close clears isRunning, which
 * ends both loops within one poll period.
 */
package com.calvotro.seiko.lib.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.seiko.lib.printer.Printer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

// PortManager implementation that deals with USB connections
public class UsbPortManager extends PortManager implements Runnable {

    /**
     * Largest slice passed to one bulkTransfer; a 2500-byte payload goes out as slices of 1024,
     * 1024 and 452 bytes.
     */
    private static final int WRITE_BUFFER_SIZE = 1024;
    private static final int WRITE_FAIL_TIMEOUT = 50; // wait 50ms after a write error
    private static final int WRITE_TIMEOUT = 5000; // for UsbDeviceConnection.bulkTransfer

    /**
     * With a value of 1, the first failed slice ends the write with -1 after a single 50 ms pause.
     */
    private static final int WRITE_RETRY_COUNT = 1; // for each chunk
    /**
     * Timeout in ms for each bulk read; the writer also uses it as its queue poll interval, so its
     * loop rechecks isRunning at least every half second.
     */
    private static final int READ_TIMEOUT = 500;
    
    /**
     * Static and shared by all instances; each successful setupDevice occupies two of its eight
     * threads for as long as the loops run.
     */
    private static final Executor exec = Executors.newFixedThreadPool(8, new NamingThreadFactory(UsbPortManager.class.getName()));

    /**
     * Stop flag read by run and by the writer loop; setupDevice sets it true just before starting
     * them, and close sets it false.
     */
    private boolean isRunning = false;
    private final Context context;
    /**
     * Runs on the dedicated thread started in the constructor and is passed to UsbPairing and
     * UsbFinder.
     */
    private final Handler handler;

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbPairing mUsbPairing;

    /**
     * Set by setupDevice to bulk endpoints; close leaves them set, so isConnected turns false only
     * because close nulls mConnection and mInterface.
     */
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
    private BackgroundWriteRunnable mBackgroundWriteRunnable;

    /**
     * Held around every bulk write and around connection teardown in close.
     */
    protected final Object mWriteLock = new Object();


    public UsbPortManager(Context context) {
        this.context = context;
        final HandlerThread ht = new HandlerThread(this.getClass().getName());
        // The thread must be started before getLooper, which gives no looper for a thread that was
        // never started.
        ht.start();
        this.handler = new Handler(ht.getLooper());
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbPairing = new UsbPairing(context, this, handler);
    }

    /**
     * Returns true only when the port is set up and both loops are running. A pending permission
     * request restarts the whole search once; a second request in a row ends with false.
     */
    @Override
    public boolean connect() {
        // Without a printer there is nothing to match attached devices against.
        if (getPrinter() == null) {
            postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_FAILED_DEVICE_NOT_SPECIFIED);
            return false;
        }

        // A missing permission makes the first pass block in the pairing request and then report
        // STATUS_DEVICE_PERMISSION_REQUEST; the second pass searches again and rechecks, so a
        // request granted during the first pass connects here.
        DeviceStatus deviceStatus = connectInternal();
        if (deviceStatus == DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST) {
            deviceStatus = connectInternal();
        }

        if(deviceStatus == DeviceStatus.STATUS_DEVICE_CONNECTED) {
            return true;
        }

        return false;
    }

    /**
     * Runs one search: waits up to 20 s for the finder to report a matching device, then checks
     * permission and sets the device up; each outcome is posted and also returned, and connect
     * compares that returned status.
     */
    private DeviceStatus connectInternal() {

        postStatusChange(DeviceStatus.STATUS_DEVICE_START_SEARCHING);

        // put the results somewhere shared
        final AtomicReference<UsbDevice> deviceReference = new AtomicReference<UsbDevice>();
        UsbFinder finder = new UsbFinder(context, getPrinter(), handler) {
            @Override
            protected void onDeviceFound(UsbDevice device) {
                deviceReference.set(device);
                // The waiter tests for null inside the same monitor, so this notify cannot be
                // lost: the waiter either sees the value before waiting or is woken here.
                synchronized (deviceReference) {
                    deviceReference.notifyAll(); // wake up anyone waiting for the device
                }
            }
        };
        finder.find();

        synchronized (deviceReference) {
            // wait 20 sec for device to be found
            if (deviceReference.get() == null) {
                try {
                    // A single timed wait; an early or interrupted wake-up with no device falls
                    // through to the null check below and is reported as not found.
                    deviceReference.wait(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (deviceReference.get() == null) {
            // timed out
            finder.stop();
            return postStatusChange(DeviceStatus.STATUS_DEVICE_NOT_FOUND);
        } else {
            postStatusChange(DeviceStatus.STATUS_DEVICE_FOUND);
        }

        // checkPermission returns the state from before any request, so a permission granted just
        // now only counts on connect's second pass.
        if (checkPermission(deviceReference.get())) {
            if (setupDevice(deviceReference.get())) {
                return postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTED);
            }
            else {
                // Tears down any connection setupDevice left open before failure is reported.
                close();
                return postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_FAILED);
            }
        } else {
            return postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST);
        }
    }

    @SuppressWarnings("unused")
    public UsbDevice findDevice() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        if (deviceList == null)
            return null;

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (getPrinter().isMatch(device))
                return device;
        }
        return null;
    }

    /**
     * Tries interfaces in index order, keeping the last bulk IN and bulk OUT endpoints seen and
     * opening the device each time. Only when both endpoints and the connection exist does it
     * claim the interface. The first successful claim starts the read loop and a new writer and
     * returns true; otherwise the result is false after all interfaces.
     */
    private boolean setupDevice(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            mUsbDevice = usbDevice;
            mInterface = mUsbDevice.getInterface(i);

            for (int j = 0; j < mInterface.getEndpointCount(); j++) {
                UsbEndpoint usbEndpoint = mInterface.getEndpoint(j);

                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mEndpointIn = usbEndpoint;
                    } else {
                        mEndpointOut = usbEndpoint;
                    }
                }
            }

            mConnection = mUsbManager.openDevice(mUsbDevice);

            ALog.d(this, "USB Device: %s", mUsbDevice);
            ALog.d(this, "USB Interface: %s", mInterface);
            ALog.d(this, "USB Endpoint IN: %s", mEndpointIn);
            ALog.d(this, "USB Endpoint OUT: %s", mEndpointOut);
            ALog.d(this, "USB Connection: %s", mConnection);

            if (mEndpointIn == null || mEndpointOut == null || mConnection == null) {
                continue;
            }
            // true asks Android to detach a kernel driver that holds the interface.
            if (mConnection.claimInterface(mInterface, true)) {
                // Must be true before the loops start, or both exit on their first check.
                isRunning = true;
                exec.execute(this);
                // Replacing the field makes a writer left from an earlier connection exit, since
                // its loop requires mBackgroundWriteRunnable == this.
                mBackgroundWriteRunnable = new BackgroundWriteRunnable();
                exec.execute(mBackgroundWriteRunnable);
                return true;
            }
        }

        return false;
    }

    private boolean checkPermission(UsbDevice device) {
        // When permission is missing this starts pairing, posts the request status and blocks in
        // requestPermissionAndWait, yet still returns the value read here.
        boolean hasPermission = mUsbManager.hasPermission(device);

        if (!hasPermission) {
            if (mUsbPairing != null) {
                mUsbPairing.onStart();
                // block on this method
                postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST);
                mUsbPairing.requestPermissionAndWait(device);
            }
        }

        return hasPermission;
    }

    @Override
    public void close() {
        postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_CLOSE);
        if (mUsbPairing != null) {
            mUsbPairing.onStop();
        }

        // Ends the read loop after its current read and sleep, and the writer after its current
        // poll or write.
        isRunning = false;

        // Waits for any writeToPort in progress to finish before the connection is released.
        synchronized (mWriteLock) {
            if (mConnection != null) {
                if (mInterface != null)
                    mConnection.releaseInterface(mInterface);
                mConnection.close();
                mInterface = null;
                mConnection = null;
            }
        }
    }

    public void setUsbPairing(UsbPairing usbPairing) {
        mUsbPairing = usbPairing;
    }

    @Override
    public int write(byte[] data) {
        // Null or empty data and a closed port both give -1 without touching the connection.
        if (!isConnected() || data == null || data.length == 0) {
            return -1;
        }

        return writeToPort(data);
    }

    @Override
    public void writeAsync(byte[] data) {
        if (!isConnected() || data == null || data.length == 0) {
            return;
        }

        ALog.d(this, "Add to queue async");
        // Blocks the caller while 100 payloads are already queued.
        mBackgroundWriteRunnable.addToQueue(data);
    }

    /**
     * Copies data into a reused buffer one WRITE_BUFFER_SIZE slice at a time and returns the sum
     * of the lengths bulkTransfer reported, or -1 once a slice fails WRITE_RETRY_COUNT times in a
     * row; offset advances by the slice size, not by the reported length.
     */
    private int writeToPort(byte[] data) {
        int bufferSize = data.length;
        byte[] bytes = new byte[WRITE_BUFFER_SIZE];
        int dataLength = WRITE_BUFFER_SIZE;

        synchronized (mWriteLock) {
            // The connection may have been closed between the caller's isConnected check and
            // taking the lock.
            if (mConnection == null) {
                return -1;
            }
            int offset = 0;
            int totalTransferred = 0;
            int retryCount = 0;
            while (bufferSize > offset && retryCount < WRITE_RETRY_COUNT) {
                // Only the final slice is shorter; dataLength keeps the full size until then.
                if (bufferSize - offset < WRITE_BUFFER_SIZE) {
                    dataLength = bufferSize - offset;
                }

                System.arraycopy(data, offset, bytes, 0, dataLength);
                int length = mConnection.bulkTransfer(mEndpointOut, bytes, dataLength, WRITE_TIMEOUT);
                if (length < 0) {
                    retryCount++;
                    try {
                        Thread.sleep(WRITE_FAIL_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Retries the same slice, because offset has not moved.
                    continue;
                } else {
                    totalTransferred += length;
                    // Resetting on success makes the limit count consecutive failures only.
                    retryCount = 0;
                }
                offset += dataLength;
            }
            ALog.d(this, "[write] data transferred: %s of %s bytes", offset, bufferSize);
            return retryCount < WRITE_RETRY_COUNT ? totalTransferred : -1;
        }
    }

    @Override
    public int read(byte[] bytes) {
        if (!isConnected())
            return -1;

        if (bytes != null) {
            // Blocks up to READ_TIMEOUT and returns bulkTransfer's byte count, or a negative value
            // on failure or timeout.
            return mConnection.bulkTransfer(mEndpointIn, bytes, bytes.length, READ_TIMEOUT);
        }
        return -1;
    }

    @Override
    public boolean isConnected() {
        return mConnection != null && mInterface != null
                && mEndpointIn != null && mEndpointOut != null;
    }

    @Override
    public boolean isDataSentFinished() {
        // True when the writer is idle with an empty queue, or once the loops have been stopped.
        return mBackgroundWriteRunnable.isDoneSending() || !isRunning;
    }

    @Override
    public void run() {
        byte[] bytes = new byte[256];
        while (isRunning) {
            int length = read(bytes);

            if (length > 0) {
                // A fresh, exactly sized array, because the 256-byte buffer is reused on the next
                // poll.
                byte[] readBytes = new byte[length];
                System.arraycopy(bytes, 0, readBytes, 0, length);
                getPrinter().read(readBytes);
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Serial / Sequential write to port
     */
    private class BackgroundWriteRunnable implements Runnable {
        /**
         * Fair bounded queue of up to 100 payloads; put blocks producers when it is full.
         */
        private final ArrayBlockingQueue<byte[]> commandQueue = new ArrayBlockingQueue<byte[]>(100, true);
        /**
         * Set around the write so a payload already taken off the queue but still being sent keeps
         * isDoneSending false.
         */
        private boolean isSending;

        private void addToQueue(byte[] bytes) {

            try {
                commandQueue.put(bytes);
                ALog.d(this, "Queue size: %s", commandQueue.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public boolean isDoneSending() {
            return !isSending && commandQueue.isEmpty();
        }

        @Override
        public void run() {
            // Exits when the port stops or when setupDevice has installed a newer writer.
            while (isRunning && mBackgroundWriteRunnable == this) {
                byte[] bytes = null;
                try {
                    // A timed poll rather than take, so the loop conditions are rechecked every
                    // READ_TIMEOUT ms while idle.
                    bytes = commandQueue.poll(READ_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (bytes != null) {
                    isSending = true;
                    // The result is ignored, so a failed async write shows only in the log.
                    writeToPort(bytes);
                    isSending = false;
                }
            }
        }
    }
}
