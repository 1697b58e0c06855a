/*
 * Finds the card reader among the attached USB devices, gets permission to use it, opens it and
 * claims its first interface, then hands the connection, interface and first endpoint to a
 * listener. run does these steps in order on the calling thread, and any step that fails becomes
 * an OpenReaderException passed to onOpenReaderFailure. When permission is missing, isAllowed
 * registers a receiver, asks UsbManager for permission, and blocks on a shared lock until the
 * receiver notifies it or the timeout passes. It then checks permission again.
 */
package com.calvotro.engine.io.cardreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.engine.io.UsbDeviceIdentifier;

import java.util.Map;

class OpenReaderRunner implements Runnable {

    private static final String ACTION_USB_PERMISSION = "com.calvotro.permission.USB_PERMISSION";
    /**
     * Milliseconds that isAllowed waits for a permission reply, which is 30 seconds.
     */
    private static final int PERMISSION_TIMEOUT = 30000;
    
    /**
     * Called from run on the thread that runs it. A success hands over a connection whose
     * interface 0 is already claimed.
     */
    static interface OpenReaderListener {
        void onOpenReaderSuccess(UsbDeviceConnection connection, UsbInterface iface, UsbEndpoint endpoint);
        void onOpenReaderFailure(OpenReaderException t);
    }
    
    static class OpenReaderException extends Exception {
        OpenReaderException(String msg) {
            super(msg);
        }
    }
    
    private final Context context;
    private final OpenReaderListener listener;
    
    OpenReaderRunner(Context context, OpenReaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shared by the receiver and isAllowed. The receiver notifies it when a permission reply
     * arrives, whether permission was granted or denied.
     */
    private final Object lock = new Object();
    private final BroadcastReceiver openReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();  
            }
            // A null intent leaves action null, so this test fails and nothing happens.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(device != null && LogConfig.DEBUG) {
                        ALog.i(this, "user granted permission for device: %s", device);
                    }
                } else {
                    if (LogConfig.DEBUG) ALog.i(this, "user denied permission for device: %s", device);
                }
                // wake the thread waiting in isAllowed()
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    };
    
    @Override
    public void run() {
        UsbDevice device = null;
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Map<String, UsbDevice> deviceList = manager.getDeviceList();
            // Takes the first device that matches the reader identifier, in the map's iteration
            // order, and ignores every other device.
            for (String name : deviceList.keySet()) {
                UsbDevice tmp = deviceList.get(name);
                if (LogConfig.DEBUG) {
                    ALog.i(this, "found device: %s", tmp);
                }
                UsbDeviceIdentifier udi = new UsbDeviceIdentifier(tmp);
                if (!udi.equals(UsbDeviceIdentifier.IDTECH_RSA_TRANSARMOR_SECUREMAG)) {
                    continue;
                }
                device = tmp;
                if (LogConfig.DEBUG) {
                    ALog.i(this, "found card reader device: %s", device);
                }
                break;
            }
            if (device == null) {
                throw new OpenReaderException("card reader device not found");
            }
            if (!isAllowed(manager, device)) {
                throw new OpenReaderException("unable to obtain permission for device: " + device);
            }
            if (LogConfig.DEBUG) {
                ALog.i(this, "granted permission for device: %s", device);
            }
            // openDevice returns null when the device cannot be opened.
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                throw new OpenReaderException("unable to open connection to device: " + device);
            }
            if (device.getInterfaceCount() == 0) {
                throw new OpenReaderException("no interfaces found for device: " + device);
            }
            UsbInterface iface = device.getInterface(0);
            if (iface == null) {
                throw new OpenReaderException("unable to get interface 0 for device: " + device);
            }
            // Forcing the claim detaches any kernel driver bound to the interface so this
            // connection can read from it directly.
            if (!connection.claimInterface(iface, true)) {
                throw new OpenReaderException("unable to claim interface 0 for device: " + device);
            }
            // Only endpoint 0 is used, and it must be an interrupt endpoint; any other type fails
            // the open.
            UsbEndpoint endpoint = iface.getEndpoint(0);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                throw new OpenReaderException("was not correct type, endpoint: " + endpoint);
            }
            listener.onOpenReaderSuccess(connection, iface, endpoint);
        } catch (OpenReaderException t) {
            listener.onOpenReaderFailure(t);
        }
    }

    /**
     * Returns true at once when permission is already held. Otherwise the receiver is registered
     * before the request so it can receive the reply, and it is unregistered in finally even if
     * the request throws. The wait is not a loop, so the result is whatever hasPermission reports
     * after a notify, the timeout or an interrupt; a denial therefore returns false.
     */
    private boolean isAllowed(UsbManager usbManager, UsbDevice device) {
        boolean allowed;
        if (usbManager.hasPermission(device)) {
            allowed = true;
        }
        else {
            try {
                IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
                context.registerReceiver(openReceiver, intentFilter);
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, permissionIntent); // Ask the user to grant access
                try {
                    synchronized (lock) {
                        // Blocks the calling thread for at most PERMISSION_TIMEOUT milliseconds.
                        lock.wait(PERMISSION_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } finally {
                context.unregisterReceiver(openReceiver);
            }
            allowed = usbManager.hasPermission(device);
        }
        return allowed;
    }
}
