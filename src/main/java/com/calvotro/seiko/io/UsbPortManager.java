/*
 * Connects to a USB printer and moves bytes over its bulk endpoints. connect() repeats
 * connectInternal() for as long as the result is PERMISSION_REQUEST. Each pass finds a matching
 * device with UsbFinder, waiting up to 20 s, and may block in UsbPairing for permission. It then
 * claims an interface with bulk IN and OUT endpoints and starts two loops on the shared pool.
 * run() reads replies and passes them to Printer.read(), and BackgroundWriteRunnable drains the
 * writeAsync() queue. write() sends directly, and both write paths go through writeToPort() under
 * mWriteLock. close() stops both loops and releases the connection.
 */
package com.calvotro.seiko.io;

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

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class UsbPortManager extends PortManager implements Runnable {

    /**
     * The pool has eight threads shared by every instance. Each successful setup takes two of
     * them, one for the reader and one for the writer.
     */
    private static final Executor exec = Executors.newFixedThreadPool(8,
            new NamingThreadFactory(UsbPortManager.class.getName()));

    private static final int READ_TIMEOUT = 500;
    private static final int WRITE_TIMEOUT = 5000;
    private static final int WRITE_FAIL_TIMEOUT = 50;
    private static final int WRITE_BUFFER_SIZE = 1024;
    /**
     * With one try, a single failed bulk transfer ends the write and writeToPort() returns -1.
     */
    private static final int WRITE_RETRY_COUNT = 1;
    private final Context context;
    private UsbManager mUsbManager;
    private UsbInterface mInterface;

    private UsbEndpoint mEndpointIn;

    private UsbEndpoint mEndpointOut;
    private UsbDeviceConnection mConnection;
    private UsbDevice mUsbDevice;
    /**
     * Both the reader loop and the writer loop run only while this is true. setupDevice() sets it
     * and close() clears it.
     */
    private boolean isRunning = false;
    private UsbPairing mUsbPairing;
    private BackgroundWriteRunnable mBackgroundWriteRunnable;
    protected final Object mWriteLock = new Object();
    private final Handler handler;

    public UsbPortManager(Context context) {
        this.context = context;
        // A dedicated HandlerThread runs the broadcast receivers and onDeviceFound(). connect()
        // must not run on it, because connectInternal() blocks while waiting for onDeviceFound().
        final HandlerThread thread = new HandlerThread(this.getClass().getName());
        thread.start();
        this.handler = new Handler(thread.getLooper());
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbPairing = new UsbPairing(context, this, handler);
    }

    @Override
    public boolean connect() {
        boolean isConnected = false;

        // Without a printer there is nothing to match devices against, so connect() reports the
        // failure and returns false.
        if (getPrinter() == null) {
            postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_FAILED_DEVICE_NOT_SPECIFIED);
        } else {
            DeviceStatus status = connectInternal();
            // connectInternal() returns PERMISSION_REQUEST only when permission became available
            // while it waited. The next pass then finds the device already permitted.
            while (status == DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST) {
                status = connectInternal();
            }
            if (status == DeviceStatus.STATUS_DEVICE_CONNECTED) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    private DeviceStatus connectInternal() {
        DeviceStatus status;
        postStatusChange(DeviceStatus.STATUS_DEVICE_START_SEARCHING);
        // The AtomicReference both carries the found device from the handler thread and serves as
        // the monitor that this thread waits on.
        final AtomicReference<UsbDevice> deviceReference = new AtomicReference<>();
        UsbFinder finder = new UsbFinder(context, getPrinter(), handler) {
            @Override
            protected void onDeviceFound(UsbDevice d) {
                deviceReference.set(d);
                synchronized (deviceReference) {
                    deviceReference.notifyAll();
                }
            }
        };
        finder.find();

        // It waits only when the device has not been recorded yet. The 20000 ms timeout bounds the
        // wait when no matching printer is ever attached.
        if (deviceReference.get() == null) {
            synchronized (deviceReference) {
                try {
                    deviceReference.wait(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null result after the wait, whether from the timeout or from an early wake-up, is
        // reported as not found.
        if (deviceReference.get() == null) {
            status = postStatusChange(DeviceStatus.STATUS_DEVICE_NOT_FOUND);
        } else {
            postStatusChange(DeviceStatus.STATUS_DEVICE_FOUND);
            // checkPermission() returns the permission state from before any request, so false
            // here means it has just waited for a user decision.
            if (!checkPermission(deviceReference.get())) {
                // Another pass only when permission was granted while waiting.
                status = postStatusChange(mUsbManager.hasPermission(deviceReference.get())
                        ? DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST
                        : DeviceStatus.STATUS_DEVICE_CONNECTION_FAILED);
            } else if (setupDevice(deviceReference.get())) {
                status = postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTED);
            } else {
                // close() releases a connection that setupDevice() may have opened. It also posts
                // CONNECTION_CLOSE before CONNECTION_FAILED.
                close();
                status = postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_FAILED);
            }
        }

        return status;
    }

    /**
     * Scans only the devices already attached and returns the first one the printer accepts, or
     * null. The printer must be set before calling this.
     */
    public UsbDevice findDevice() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList != null) {
            for (final UsbDevice usbDevice : deviceList.values()) {
                if (getPrinter().isMatch(usbDevice)) {
                    return usbDevice;
                }
            }
        }

        return null;
    }

    /**
     * Goes through the interfaces in order, keeping the bulk IN and OUT endpoints it finds and
     * opening the device. It stops at the first interface where both endpoints and a connection
     * exist and the interface can be claimed.
     */
    private boolean setupDevice(UsbDevice usbDevice) {
        boolean isReady = false;

        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            mUsbDevice = usbDevice;
            mInterface = mUsbDevice.getInterface(i);

            int endpointCount = mInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(j);
                // Only bulk endpoints are used. Any direction other than IN is taken as OUT.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mEndpointIn = endpoint;
                    } else {
                        mEndpointOut = endpoint;
                    }
                }
            }

            mConnection = mUsbManager.openDevice(mUsbDevice);

            ALog.d(this, "USB Device: %s", mUsbDevice);
            ALog.d(this, "USB Interface: %s", mInterface);
            ALog.d(this, "USB Endpoint IN: %s", mEndpointIn);
            ALog.d(this, "USB Endpoint OUT: %s", mEndpointOut);
            ALog.d(this, "USB Connection: %s", mConnection);

            if (mEndpointIn != null && mEndpointOut != null && mConnection != null
                    && mConnection.claimInterface(mInterface, true)) {
                isReady = true;
                // isRunning is set before the loops start; otherwise both loops would exit at
                // once.
                isRunning = true;
                exec.execute(this);

                // A new writer replaces the field. An older writer still running sees that it is
                // no longer the current one and exits.
                mBackgroundWriteRunnable = new BackgroundWriteRunnable();
                exec.execute(mBackgroundWriteRunnable);
                break;
            }
        }

        return isReady;
    }

    /**
     * Returns the permission state as it was before any request. When permission is missing, this
     * registers the pairing receiver, posts PERMISSION_REQUEST and blocks until the pairing flag
     * is set. It returns false even if permission was granted in the meantime.
     */
    private boolean checkPermission(UsbDevice usbDevice) {
        boolean granted = mUsbManager.hasPermission(usbDevice);
        if (!granted && mUsbPairing != null) {
            mUsbPairing.onStart();

            postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_REQUEST);
            mUsbPairing.requestPermissionAndWait(usbDevice);
        }
        return granted;
    }

    @Override
    public void close() {
        // The status is posted before anything is released, so listeners hear of the close first.
        postStatusChange(DeviceStatus.STATUS_DEVICE_CONNECTION_CLOSE);

        if (mUsbPairing != null)
            mUsbPairing.onStop();

        // Stops the reader and writer loops after their current iteration; a waiting writer
        // notices within READ_TIMEOUT ms.
        isRunning = false;

        if (mConnection != null) {
            if (mInterface != null)
                mConnection.releaseInterface(mInterface);

            mConnection.close();
            mConnection = null;
            mInterface = null;
        }
    }

    /**
     * Setting this to null turns off permission requests, so checkPermission() then just returns
     * false for a device without permission.
     */
    public void setUsbPairing(UsbPairing mUsbPairing) {
        this.mUsbPairing = mUsbPairing;
    }

    @Override
    public int write(byte[] data) {
        int bytes = -1;
        // Returns -1 without sending when the port is not connected or the data is null or empty.
        if (isConnected() && data != null && data.length != 0) {
            bytes = writeToPort(data);
        }

        return bytes;
    }

    @Override
    public void writeAsync(byte[] data) {
        // Data is dropped without notice when the port is not connected or the data is null or
        // empty. When 100 commands are already queued, put() waits for room.
        if (isConnected() && data != null && data.length != 0) {
            ALog.d(this, "Add to queue async");
            mBackgroundWriteRunnable.addToQueue(data);
        }
    }

    /**
     * Sends the data in chunks of up to 1024 bytes, each through bulkTransfer() with a 5 s
     * timeout. For example, 2500 bytes go as 1024, 1024 and 452, and the result is the sum of the
     * counts the transfers report. The first negative result ends the write with -1.
     */
    private int writeToPort(byte[] data) {
        int sendingLength = data.length;
        byte[] sendingBuffer = new byte[WRITE_BUFFER_SIZE];
        int totalTransferredLength = 0;
        int confirmedTransferredLength = 0;
        int bufferTransferredLength = 0;

        int count = 0;
        synchronized (mWriteLock) {
            // The field is read once here. The loop then keeps one connection object even if
            // close() sets mConnection to null partway through.
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                return -1;
            }
            while (sendingLength > totalTransferredLength && count < WRITE_RETRY_COUNT) {
                bufferTransferredLength = Math.min(WRITE_BUFFER_SIZE, sendingLength - totalTransferredLength);
                System.arraycopy(data, totalTransferredLength, sendingBuffer, 0, bufferTransferredLength);
                int result = connection.bulkTransfer(mEndpointOut, sendingBuffer, bufferTransferredLength,
                        WRITE_TIMEOUT);

                if (result < 0) {
                    count++;
                    try {
                        Thread.sleep(WRITE_FAIL_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    count = 0;
                    // The position moves by the whole chunk, while the confirmed total adds the
                    // count bulkTransfer() reported. The two totals can therefore differ.
                    totalTransferredLength += bufferTransferredLength;
                    confirmedTransferredLength += result;
                }
            }

            ALog.d(this, "[write] data transferred: %s of %s bytes", totalTransferredLength, sendingLength);
            // count reaches the limit only after a failed transfer, and then the partial total is
            // replaced by -1.
            if (count >= WRITE_RETRY_COUNT) {
                confirmedTransferredLength = -1;
            }
        }

        return confirmedTransferredLength;
    }

    @Override
    public int read(byte[] buffer) {
        int bytes = -1;
        // Returns -1 when the port is not connected or the buffer is null. Otherwise it returns
        // what bulkTransfer() reports: a byte count, or a negative value on failure or timeout.
        if (isConnected() && buffer != null)
            bytes = mConnection.bulkTransfer(mEndpointIn, buffer,
                    buffer.length, READ_TIMEOUT);

        return bytes;
    }

    @Override
    public boolean isConnected() {
        // This checks only that the fields are set. It does not check that the device is still
        // attached.
        return (mConnection != null && mInterface != null && mEndpointIn != null && mEndpointOut != null);
    }

    @Override
    public boolean isDataSentFinished() {
        // Also reports true once the loops have stopped, so a caller waiting on this after close()
        // does not wait forever. The writer must already exist, so setupDevice() must have
        // succeeded.
        return mBackgroundWriteRunnable.isDoneSending() || !isRunning;
    }

    @Override
    public void run() {
        // The 256-byte buffer is reused on every read. Each reply is therefore copied to an array
        // of its exact length before the printer gets it.
        byte[] readBuffer = new byte[256];
        while (isRunning) {
            int readLength = read(readBuffer);
            if (readLength > 0) {
                byte[] readbackBuffer = new byte[readLength];
                System.arraycopy(readBuffer, 0, readbackBuffer, 0, readLength);

                getPrinter().read(readbackBuffer);
            }

            try {
                // The 50 ms pause between reads is on top of the 500 ms read timeout.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class BackgroundWriteRunnable implements Runnable {
        /**
         * Each writer has its own queue, capped at 100 commands and served in arrival order.
         * Commands still queued when the writer exits are not sent.
         */
        private final ArrayBlockingQueue<byte[]> commandQueue = new ArrayBlockingQueue<byte[]>(100, true);
        private boolean isSending;

        private BackgroundWriteRunnable() {
        }

        private void addToQueue(byte[] data) {
            try {
                // put() blocks the caller while the queue is full.
                commandQueue.put(data);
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
            // The loop ends on close() or when a newer writer has replaced this one.
            while (isRunning && mBackgroundWriteRunnable == this) {
                byte[] command = null;
                try {
                    // poll() waits up to READ_TIMEOUT ms for a command, so isRunning is checked
                    // again at least that often.
                    command = commandQueue.poll(READ_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (command != null) {
                    // isSending covers the command taken from the queue until writeToPort()
                    // returns. Without it, isDoneSending() would report true during the last
                    // write.
                    isSending = true;
                    int result = writeToPort(command);
                    if (result < 0) {
                    }
                    isSending = false;
                }
            }
        }
    }

    /**
     * Returns the device recorded by setupDevice(). close() does not clear it.
     */
    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }
}
