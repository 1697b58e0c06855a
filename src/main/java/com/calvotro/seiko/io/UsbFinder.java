/*
 * Finds the first USB device that the given Printer accepts through isMatch() and reports it once
 * through the subclass's onDeviceFound(). find() first registers a receiver for attach broadcasts
 * and then scans the devices already present. Whichever path sees a match first unregisters the
 * receiver and posts onDeviceFound() to the handler. If nothing matches, the receiver stays
 * registered until a matching device is attached.
 */
package com.calvotro.seiko.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.calvotro.common.analytics.ALog;
import com.calvotro.seiko.printer.Printer;

import java.util.HashMap;

public abstract class UsbFinder {

    private final Context context;
    private final UsbManager manager;
    /**
     * This is null while no receiver is registered. The two synchronized methods below are the
     * only places that change it.
     */
    private BroadcastReceiver attachedReceiver = null;
    private final Printer printer;
    private final Handler handler;

    public UsbFinder(Context context, Printer<?, ?> printer, Handler handler) {
        this.context = context;
        this.printer = printer;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.handler = handler;
    }

    private synchronized void registerReceiver() {
        if (attachedReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            attachedReceiver = new AttachedReceiver();
            // Passing the handler means onReceive() runs on the handler's thread rather than the
            // main thread.
            context.registerReceiver(attachedReceiver, intentFilter, null, handler);
        }
    }

    private synchronized void unregisterReceiver() {
        if (attachedReceiver != null) {
            try {
                // unregisterReceiver() throws IllegalArgumentException for a receiver the context
                // no longer holds. That case is caught so the field is still cleared.
                context.unregisterReceiver(attachedReceiver);
            } catch (IllegalArgumentException ignored) {
                // swallow
            }
            attachedReceiver = null;
        }
    }

    private class AttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Attached devices that the printer does not accept are ignored, and the receiver
                // stays registered.
                if (printer.isMatch(device)) {
                    unregisterReceiver();
                    ALog.i(this, "device found via receiver: %s", device);
                    // Posting keeps this path the same as find(): in both, onDeviceFound() runs on
                    // the handler thread.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            onDeviceFound(device);
                        }
                    });
                }
            }
        }
    }

    protected abstract void onDeviceFound(UsbDevice device);

    public void find() {
        // The receiver is registered before the scan, so a printer plugged in during the scan is
        // still caught by the broadcast.
        registerReceiver();

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        UsbDevice thePrinter = null;
        if (deviceList != null)
            for (UsbDevice device : deviceList.values()) {
                if (printer.isMatch(device)) {
                    thePrinter = device;
                    break;
                }
            }

        // When no current device matches, the receiver stays registered and the result comes later
        // through AttachedReceiver.
        if (thePrinter != null) {
            unregisterReceiver();
            final UsbDevice device = thePrinter;
            ALog.i(UsbFinder.this, "device found directly: %s", device);
            handler.post(new Runnable() {
                @Override public void run() {
                    onDeviceFound(device);
                }
            });
        }
    }
}
