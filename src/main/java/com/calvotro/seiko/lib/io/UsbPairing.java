/*
 * Turns USB permission replies, and attach and detach broadcasts for a UsbPortManager's printer,
 * into DeviceStatus values sent to that manager's listener. onStart registers this receiver for a
 * permission action unique to the instance plus attach and detach, and onStop unregisters it.
 * requestPermission asks UsbManager, and the reply arrives in onReceive. requestPermissionAndWait
 * blocks its thread until onReceive sets mIsPermissionGranted, so onStart must already have run.
 * It also must not be called on the handler thread that delivers broadcasts, or the reply can
 * never arrive.
 */
package com.calvotro.seiko.lib.io;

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
    private final Handler handler;
    private boolean mIsPermissionGranted;
    private boolean mIsReceiverRegistered = false;
    private Context mContext;
    private String mActionUsbPermission;
    private UsbManager mUsbManager;
    private UsbPortManager mPortManager;

    public UsbPairing(Context context,
                      UsbPortManager portManager,
                      Handler handler) {
        mContext = context;
        this.handler = handler;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPortManager = portManager;
        // The action combines the package name with the current time in milliseconds, so instances
        // created in different milliseconds listen for different actions. A permission reply is
        // handled only by the instance whose action it carries.
        mActionUsbPermission = UsbPairing.class.getPackage().getName() + ".USB_PERMISSION." + System.currentTimeMillis();
    }

    public void requestPermission(UsbDevice usbDevice) {
        // The PendingIntent broadcasts mActionUsbPermission, which onReceive matches in order to
        // read the grant result.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mActionUsbPermission), 0);
        mUsbManager.requestPermission(usbDevice
                , mPermissionIntent);

    }

    public void requestPermissionAndWait(UsbDevice usbDevice) {
        synchronized (this) {
            // The flag is reset under the same lock onReceive uses, so an earlier grant cannot end
            // this wait immediately.
            mIsPermissionGranted = false;
        }
        requestPermission(usbDevice);
        // The flag is checked once per second. An interrupt is only printed and the loop
        // continues, so interrupting the thread does not end the wait.
        while (!mIsPermissionGranted) {
            try {
                ALog.d(this, "waiting for permissions...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * broadcast receiver for request USB permission
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ALog.d(this, "onReceive: %s", action);
        synchronized (this) {
            if (mActionUsbPermission.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean hasPermission = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (hasPermission) {
                    // Each denial posts STATUS_DEVICE_PERMISSION_DENIED and asks again at once, so
                    // the request repeats until it is granted or the matching printer is detached.
                    postStatusChange(DeviceStatus.STATUS_DEVICE_PERMISSION_GRANTED);
                } else {
                    postStatusChange(DeviceStatus
                            .STATUS_DEVICE_PERMISSION_DENIED);
                    requestPermission(usbDevice);
                }
                mIsPermissionGranted = hasPermission;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // An attach is reported only while the port is not connected and the device
                // matches the port manager's printer. getPrinter must therefore be non-null here.
                if (!mPortManager.isConnected() && mPortManager.getPrinter().isMatch(usbDevice)) {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_ATTACHED);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                ALog.d(this, "detachedDevice: %s", usbDevice);
                if (usbDevice != null && mPortManager.getPrinter().isMatch(usbDevice)) {
                    postStatusChange(DeviceStatus.STATUS_DEVICE_DETACHED);
                    // Setting the flag on detach releases requestPermissionAndWait even though no
                    // permission was granted. Callers need the posted DETACHED status to tell the
                    // two cases apart.
                    mIsPermissionGranted = true;
                }
            }
        }
    }

    public void onStart() {
        ALog.d(this, "Start device receiver");
        // mIsReceiverRegistered stops a repeated onStart from registering twice. Passing handler
        // makes onReceive run on that handler's thread.
        if (null != mContext && !mIsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(mActionUsbPermission);
            // intent filter for set device attached and detached
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(this, intentFilter, null, handler);
            mIsReceiverRegistered = true;
        }
    }

    public void onStop() {
        ALog.d(this, "Stop device receiver");
        if (null != mContext && mIsReceiverRegistered) {
            mContext.unregisterReceiver(this);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * post status change to PortManager
     */
    protected void postStatusChange(DeviceStatus status) {
        // Without a port manager or without a listener on it, the status is dropped. Unlike
        // PortManager.postStatusChange, this version returns nothing.
        if (null == this.mPortManager) {
            return;
        }
        if (null != this.mPortManager.getOnDeviceStatusChange()) {
            this.mPortManager.getOnDeviceStatusChange().onDeviceStatusChange(status);
        }
    }
}
