/*
 * Loads a merchant's key into an attached USB pin entry device, one intent at a time on the
 * IntentService worker thread. Each intent names a merchant and may set a force flag. The handler
 * first stops the card reader and waits for its close callback. It then takes the first USB device
 * that KeyLoaderFactory can serve, gets USB permission (prompting and waiting if needed), claims
 * interface 0 and reads the device's key ID. It loads the merchant's key unless that ID already
 * matches the gateway's key ID and force is off. On every path, the finally block releases the USB
 * connection and starts a fresh card reader.
 */
package com.calvotro.engine.io.loadkey;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.UsbDeviceIdentifier;
import com.calvotro.sdk.MerchantGateway;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IntentService for loading a new key into the paired pin entry device.
 */
public class LoadKeyService extends IntentService {

    private static final String KEY_LOADED_KEY_ID = "loadedKeyId";
    

    
    public LoadKeyService() {
        // IntentService uses this name for its worker thread.
        super(LoadKeyService.class.getName());

        
    }

    /**
     * Created in onCreate and used by closeReader and onDestroy, so it is non-null for the whole
     * time intents are handled.
     */
    private CardReader cardReader = null;

    @Override
    public void onCreate() {
        super.onCreate();
        cardReader = new CardReader(this);
        // Registering here, before any intent is handled, lets onReaderClose wake a closeReader
        // call that is waiting.
        cardReader.register(openReaderReceiver);
    }

    @Override
    public void onDestroy() {
        cardReader.unregister(openReaderReceiver);
        super.onDestroy();
    }


    // usb constants
    private static final String ACTION_USB_PERMISSION = "com.calvotro.permission.USB_PERMISSION";
    /**
     * Bounds the wait in isAllowed: 30000 ms is 30 seconds for the user to answer the permission
     * popup.
     */
    private static final int PERMISSION_TIMEOUT = 30000; // in milliseconds

    /**
     * isAllowed waits on this monitor and usbReceiver notifies it.
     */
    private final Object lock = new Object(); // to wait for the permission popup ...
    /**
     * Reacts only to the permission action. It logs whether the user granted or denied permission
     * and wakes the waiting handler in both cases, so isAllowed re-checks hasPermission at once
     * instead of sitting out the full timeout.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action =  intent != null ? intent.getAction() : null;
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        ALog.d(this, "user granted permission for device: %s", usbDevice);
                    }
                } else {
                    ALog.d(this, "user denied permission for device: %s", usbDevice);
                }

                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    };



    /**
     * Guards closed and pairs closeReader's wait with onReaderClose's notifyAll.
     */
    private final Object openReaderLock = new Object();
    /**
     * Set by onReaderClose and cleared by closeReader before each stop, so a close from an earlier
     * request can't count as this one.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);
    final CardReader.OpenReaderReceiver openReaderReceiver = new CardReader.OpenReaderReceiver() {
        @Override
        protected void onOpenReaderSuccess() {}

        @Override
        protected void onOpenReaderFailure() {}

        @Override
        protected void onReaderClose() {
            ALog.d(this, "reader closed");
            synchronized (openReaderLock) {
                // closeReader holds openReaderLock from stop until wait releases it, so this block
                // can't run in that gap and the notification can't be lost.
                closed.set(true);
                openReaderLock.notifyAll();
            }
        }
    };

    /**
     * Returns true only if the close callback set the flag within 10 * 1000 = 10000 ms. On a
     * timeout or an interrupt, it returns whatever the flag holds, normally false.
     */
    private boolean closeReader() {
        ALog.d(this, "attempting to close reader ...");
        try {
            synchronized (openReaderLock) {
                closed.set(false);
                cardReader.stop();
                openReaderLock.wait(10 * 1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return closed.get();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These are declared outside the try so the finally block can release whatever was
        // acquired before an early return.
        UsbInterface iFace = null;
        UsbDeviceConnection usbConnection = null;
        boolean permitted = false;
        boolean interfaceClaimed = false;
        try {
            if (intent == null) {
                ALog.d(this, "received null intent");
                return;
            }


            String merchantId = intent.getStringExtra("merchantId");
            // Every early return below still passes through finally, so the card reader is
            // restarted even when nothing was loaded.
            if (merchantId == null) {
                ALog.d(this, "received null merchant ID");
                return;
            }

            boolean force = intent.getBooleanExtra("force", false);
            ALog.d(this, "force? %s", force);

            EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, merchantId);
            if (merchant == null) {
                ALog.e(this, "invalid merchantId %s", merchantId);
                return;
            }

            // A forced load key may have a new real key and this is our way to check for it.
            if (force) {
                // Refreshes the merchant's properties before the gateway key info is read below,
                // so a newly issued key ID is the one compared.
                merchant.syncProperties();
            }

            // to load a key we need to bypass the card reader service and actually control the device.
            // this requires taking the device away from the card reader service, and handing it back on release.

            // stop the card reader service, if we fail to obtain a USB device we need to
            // start it again later.
            if (!closeReader()) {
                ALog.e(this, "failed to stop card reader service");
                return;
            }

            ALog.d(this, "successfully stopped card reader service");

            KeyLoaderFactory keyLoaderFactory = new KeyLoaderFactory(this);
            UsbDevice usbDevice = null;
            KeyLoader keyLoader = null;
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            // The first device, in the map's iteration order, for which the factory returns a
            // loader is used. Any later devices are never examined.
            for (String key : deviceMap.keySet()) {
                UsbDevice device = deviceMap.get(key);
                ALog.d(this, "found USB device %s: %s", key, device.toString());
                UsbDeviceIdentifier usbDeviceIdentifier = new UsbDeviceIdentifier(device);
                keyLoader = keyLoaderFactory.getKeyLoader(usbDeviceIdentifier);
                if (keyLoader != null) {
                    usbDevice = device; // found a key loader for this device; proceed ...
                    break;
                }
            }
            ALog.d(this, "got key loader: %s", keyLoader);

            if (keyLoader == null) {
                ALog.e(this, "unable to obtain key loader for any of USB devices: %s",
                    deviceMap);
                return;
            }

            ALog.d(this, "requesting permission ...");
            // This call may block for up to PERMISSION_TIMEOUT while the user answers the popup.
            permitted = isAllowed(usbManager, usbDevice);
            if (!permitted) {
                ALog.w(this, "unable to obtain permission for device: %s", usbDevice);
                return;
            }

            // get a connection
            usbConnection = usbManager.openDevice(usbDevice);
            if (usbConnection == null) {
                ALog.e(this, "unable to obtain USB connection for device: %s", usbDevice);
                return;
            }

            // Only interface 0 is used; the loaders talk to the device through this connection
            // once the interface is claimed.
            iFace = usbDevice.getInterface(0);
            if (iFace == null) {
                ALog.e(this, "unable to get interface 0");
                return;
            }

            // Passing true asks the platform to detach any kernel driver, which the exclusive
            // control described above needs.
            interfaceClaimed = usbConnection.claimInterface(iFace, true);
            if (!interfaceClaimed) {
                ALog.e(this, "unable to claim USB interface");
                return;
            }

            // get the implementation specific keyId
            String loadedKeyId = keyLoader.getKeyId(usbConnection);
            ALog.d(this, "loaded from device key ID: %s", loadedKeyId);
            if (loadedKeyId == null || loadedKeyId.isEmpty()) {
                ALog.e(this, "unable to obtain loaded key ID");
                return;
            }


            MerchantGateway mg = merchant.getMerchantGateway();
            if (mg == null) {
                ALog.e(this, "merchant gateway was null");
                return;
            }

            // The key info must hold non-empty "id", "key" and "signature" entries, and keyPrefix
            // must be non-empty. Only "id" is compared here; the merchant itself is handed to
            // loadKey.
            Map<String, String> keyInfo = mg.keyInfo;
            ALog.d(this, "merchant gateway key info: %s", keyInfo);
            if (keyInfo == null) {
                ALog.e(this, "merchant gateway key info was null");
                return;
            }

            String merchantKeyId = keyInfo.get("id");
            ALog.d(this, "merchant key ID: %s", merchantKeyId);
            if (merchantKeyId == null || merchantKeyId.isEmpty()) {
                ALog.e(this, "merchant key id was null / empty");
                return;
            }

            String merchantKeyME = keyInfo.get("key");
            ALog.d(this, "merchant m+e: %s", merchantKeyME);
            if (merchantKeyME == null || merchantKeyME.isEmpty()) {
                ALog.e(this, "merchant key was null / empty");
                return;
            }

            String merchantKeySignature = keyInfo.get("signature");
            ALog.d(this, "merchant signature: %s", merchantKeySignature);
            if (merchantKeySignature == null || merchantKeySignature.isEmpty()) {
                ALog.e(this, "merchant key signature was null / empty");
                return;
            }

            
            String merchantKeyPrefix = mg.keyPrefix;

            ALog.d(this, "merchant key prefix: %s", merchantKeyPrefix);
            if (merchantKeyPrefix == null || merchantKeyPrefix.isEmpty()) {

                ALog.e(this, "merchant key prefix was null / empty");
                return;
            }


            // could a key already be loaded up?
    
            
            if (!force && loadedKeyId.equals(merchantKeyId)) {
                // For example, if the device reports "K1" and the gateway id is "K1", the key is
                // skipped when force is false and reloaded when force is true.
                ALog.d(this, "not forcing, and loaded and merchant key IDs equal, not loading key");
                return;
            }


            // The outcome is reported only through logging; the method returns nothing either way.
            boolean keyLoaded = keyLoader.loadKey(usbConnection, merchant);
            
            
            if (!keyLoaded) {
                ALog.e(this, "load key failed");
                return;
            }

            ALog.d(this, "load key successful, key ID: %s", merchantKeyId);
            

        } finally {
            // cleanup, return the usb device to the card reader service
            if (usbConnection != null) {
                // The interface is released before the connection is closed. If the connection was
                // never opened, there is nothing to release and only the reader restart below
                // runs.
                if (iFace != null) {
                    usbConnection.releaseInterface(iFace);
                }
                usbConnection.close();
            }


            // always start the card reader service again
            new CardReader(this).start();
         
        }
    }

    /**
     * Returns at once if permission is already held. Otherwise it registers usbReceiver, sends the
     * permission request, waits on lock until the broadcast or the timeout, and then asks
     * hasPermission again. That way the result reflects the real grant state however the wait
     * ended.
     */
    private boolean isAllowed(UsbManager manager, UsbDevice device) {
        if (manager.hasPermission(device)) {
            return true;
        }

        try {
            // register bcast receive to get usb permission propagation back from device
            IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(usbReceiver, usbFilter);
            // send the device off to get a permission popup ...
            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(device, pIntent);
            try {
                synchronized (lock) {
                    lock.wait(PERMISSION_TIMEOUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            // Unregistering in finally keeps the receiver from staying registered if
            // requestPermission or the wait throws.
            unregisterReceiver(usbReceiver);
        }
        return manager.hasPermission(device);
    }

 
}
