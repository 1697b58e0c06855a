/*
 * Receives USB permission results and attach and detach broadcasts for one UsbPortManager, and
 * forwards them as DeviceStatus values to that manager's listener. onStart() must register the
 * receiver before requestPermissionAndWait() is used; otherwise the permission result is never
 * delivered. The receiver runs on the given handler's thread. requestPermissionAndWait() blocks
 * until onReceive() sets mIsPermissionGranted, so it has to be called from a different thread.
 */
package com.calvotro.seiko.io;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.calvotro.common.analytics.ALog;

public class UsbPairing extends BroadcastReceiver {
    private boolean mIsReceiverRegistered = false;
    private Context mContext;
    private UsbManager mUsbManager;
    private String mActionUsbPermission;
    private UsbPortManager mPortManager;
    private boolean mIsPermissionGranted;
    private final Handler handler;

    public UsbPairing(Context context, UsbPortManager portManager, Handler handler) {
        mContext = context;
        this.handler = handler;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        mPortManager = portManager;
        // Appending the current time makes the action string differ between instances, so each
        // instance matches only its own permission broadcasts.
        mActionUsbPermission = UsbPairing.class.getPackage()
                .getName() + ".USB_PERMISSION." + System.currentTimeMillis();
    }

    public void requestPermission(UsbDevice device) {
        // The broadcast carries this instance's action, so the result comes back to onReceive()
        // through the filter set up in onStart().
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mActionUsbPermission), 0);
        mUsbManager.requestPermission(device, mPermissionIntent);
    }

    public void requestPermissionAndWait(UsbDevice device) {
        requestPermission(device);
        // Checks once per second. The loop ends only when onReceive() sets the flag, which happens
        // on a grant or on detach of a matching device; an interrupt does not end it.
        while (!mIsPermissionGranted) {
            try {
                ALog.d(this, "waiting for permissions...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ALog.d(this, "onReceive: %s", action);
        synchronized (this) {
            if (mActionUsbPermission.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (isGranted) {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_GRANTED);
                } else {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_DENIED);
                    // On denial the permission is requested again for the same device and the flag
                    // stays false, so a waiting requestPermissionAndWait() keeps waiting.
                    requestPermission(device);
                }

                mIsPermissionGranted = isGranted;

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice depUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // An attach is reported only while the manager has no open connection and the
                // printer accepts the device. The manager's printer must be set at this point.
                if (!mPortManager.isConnected() && mPortManager.getPrinter().isMatch(depUsbDevice)) {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_ATTACHED);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice depUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                ALog.d(this, "detachedDevice: %s", depUsbDevice);
                if (depUsbDevice != null && mPortManager.getPrinter().isMatch(depUsbDevice)) {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_DETACHED);

                    // Setting the flag on detach releases a waiting requestPermissionAndWait().
                    // The caller then checks the actual permission with hasPermission().
                    mIsPermissionGranted = true;
                }
            }
        }
    }

    public void onStart() {
        ALog.d(this, "Start device receiver");
        // The registered flag keeps repeated onStart() calls from registering this receiver twice.
        if (mContext != null && !mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter(mActionUsbPermission);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            mContext.registerReceiver(this, filter, null, handler);

            mIsReceiverRegistered = true;
        }
    }

    public void onStop() {
        ALog.d(this, "Stop device receiver");
        if (mContext != null && mIsReceiverRegistered) {
            // Clearing the flag afterwards lets a later onStart() register the receiver again.
            mContext.unregisterReceiver(this);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * Unlike PortManager.postStatusChange(), this returns nothing and also allows a null port
     * manager.
     */
    protected void postStatusChange(DeviceStatus status) {
        if (mPortManager != null && mPortManager.getOnDeviceStatusChange() != null)
            mPortManager.getOnDeviceStatusChange().onDeviceStatusChange(status);
    }
}
