package com.calvotro.seiko.lib.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.calvotro.common.analytics.ALog;
import com.calvotro.seiko.lib.printer.Printer;

import java.util.HashMap;

/**
 * Looks for Usb devices and waits for them to be plugged in.
 * Call find() when you want to find a device.  It will register a receiver to wait for the user to plug a device in.
 * Calls onDeviceFound(UsbDevice) when a device is found or plugged in.
 */
public abstract class UsbFinder {
    private final Printer printer;
    private final UsbManager manager;
    private final Context context;
    private final Handler handler;

    private BroadcastReceiver attachedReceiver = null;

    /**
     * The handler is used both to receive attach broadcasts and to post onDeviceFound, so
     * callbacks run on its thread.
     */
    public UsbFinder(Context context, Printer<?, ?> printer, Handler handler) {
        this.context = context;
        this.printer = printer;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.handler = handler;
    }

    private class AttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Unregisters before posting, so a later attach of another matching device does
                // not report again.
                if (printer.isMatch(device)) {
                    unregisterReceiver();
                    ALog.i(this, "device found via receiver: %s", device);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceFound(device);
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronized, and a no-op when already registered, so find() can be called repeatedly
     * without stacking receivers.
     */
    private synchronized void registerReceiver() {
        if (attachedReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachedReceiver = new AttachedReceiver();
        context.registerReceiver(attachedReceiver, filter, null, handler);
    }

    /**
     * Stops waiting for a device to be plugged in. Call when the owner goes away.
     */
    public void stop() {
        unregisterReceiver();
    }

    private synchronized void unregisterReceiver() {
        if (attachedReceiver == null) {
            return;
        }
        try {
            // IllegalArgumentException means the receiver was not registered. The field is cleared
            // either way.
            context.unregisterReceiver(attachedReceiver);
        } catch (IllegalArgumentException e) {
        }
        attachedReceiver = null;
    }

    /**
     * Looks for a matching device; does not block.
     * Note: If a device is already connected, it is posted to onDeviceFound right away.
     */
    public void find() {
        // Registers before scanning the device list, so a device plugged in between the scan and
        // the registration is still caught.
        registerReceiver();
        HashMap<String, UsbDevice> deviceList = this.manager.getDeviceList();
        UsbDevice device = null;
        if (deviceList != null) {
            for (UsbDevice d : deviceList.values()) {
                if (this.printer.isMatch(d)) {
                    device = d;
                    break;
                }
            }
        }
        if (device != null) {
            // Found, so unregister receiver.
            unregisterReceiver();
            ALog.i(this, "device found directly: %s", device);
            final UsbDevice fDevice = device;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(fDevice);
                }
            });
        }
    }

    /**
     * Runs on the handler's thread.
     */
    protected abstract void onDeviceFound(UsbDevice device);
}
