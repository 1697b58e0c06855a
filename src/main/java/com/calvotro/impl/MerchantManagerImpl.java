/*
 * Client-side proxy for the merchant service, reached over a bound Android service connection. The
 * static get creates one process-wide instance on the application context, binds by intent action
 * and hands the instance to a one-shot ready listener once connected. After that, queries go
 * straight to the remote interface. Events from the service arrive on a callback stub and are
 * reposted through a Handler, either to the registered listeners or to the cached MerchantImpl for
 * that id. MerchantImpl objects come from a weak cache keyed by id and call back into the
 * package-private methods at the end, which forward each request with the merchant's id. Any
 * method that uses mService needs a completed connection, and destroy unregisters the callback and
 * unbinds.
 */
package com.calvotro.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.service.IMerchantManagerCallback;

import java.util.Map;
import java.util.WeakHashMap;

public final class MerchantManagerImpl extends MerchantManager implements ServiceConnection {

    private static final String TAG = "CloverSDK-" + MerchantManagerImpl.class.getSimpleName();

    public static final String ACTION_MERCHANT_SERVICE = "com.calvotro.intent.action.MERCHANT_SERVICE";

    /**
     * Used as a set in which each listener maps to itself, so adding the same listener twice keeps
     * one entry; every read and write locks the map itself.
     */
    private final Map<OnActiveMerchantChangedListener, OnActiveMerchantChangedListener> mOnActiveMerchantChangedListeners =
            new WeakHashMap<OnActiveMerchantChangedListener, OnActiveMerchantChangedListener>();

    /**
     * Created in the first connect or disconnect callback. ServiceConnection callbacks run on the
     * main thread, so this Handler posts listener notifications to the main Looper.
     */
    private Handler mHandler;

    private IMerchantManager mService;
    private final Context mContext;

    /**
     * One-shot: it is cleared after firing on either connect or disconnect, so a later reconnect
     * notifies nobody unless get sets a listener again.
     */
    private OnMerchantManagerReadyListener mMerchantManagerReadyListener;

    /**
     * Maps merchant id to its single MerchantImpl, guarded by locking the map; WeakHashMap holds
     * the id keys weakly, so an entry can vanish once its key string is no longer reachable and a
     * fresh object is then built.
     */
    private final Map<String, MerchantImpl> sMerchants = new WeakHashMap<String, MerchantImpl>();

    /**
     * Keeps the application context of the first caller; destroy leaves it set, so a later get
     * rebinds the same object.
     */
    private static MerchantManagerImpl sInstance = null;

    private MerchantManagerImpl(Context context) {
        mContext = context;
    }

    @Override
    public void addOnActiveMerchantChangedListener(OnActiveMerchantChangedListener onActiveMerchantChangedListener) {
        synchronized (mOnActiveMerchantChangedListeners) {
            mOnActiveMerchantChangedListeners.put(onActiveMerchantChangedListener, onActiveMerchantChangedListener);
        }
    }

    @Override
    public void removeOnActiveMerchantChangedListener(OnActiveMerchantChangedListener onActiveMerchantChangedListener) {
        synchronized (mOnActiveMerchantChangedListeners) {
            mOnActiveMerchantChangedListeners.remove(onActiveMerchantChangedListener);
        }
    }

    @Override
    public void destroy() {
        ALog.d(this, "destroy");
        // Does nothing unless connected. The callback is unregistered before the reference is
        // dropped, and a remote failure there is only printed, so unbinding still happens.
        if (mService != null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;
            mContext.unbindService(this);
        }
    }

    /**
     * Binder calls from the remote service arrive on binder threads, so each method posts its work
     * to mHandler. The listener set is iterated under its lock, but the notifications themselves
     * run later, outside that lock.
     */
    private IMerchantManagerCallback mCallback = new IMerchantManagerCallback.Stub() {
        @Override
        public void onActiveChanged(String activeMerchantId, String activeMerchantName) throws RemoteException {
            ALog.d(this, "onActiveChanged for %s", activeMerchantName);
            // Looks up or creates the cached merchant; an empty id gives null, and listeners
            // receive that null.
            final Merchant m = getMerchant(activeMerchantId);

            synchronized (mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener l : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onActiveMerchantChanged(m);
                        }
                    });
                }
            }
        }

        @Override
        public void onMerchantAdded(String merchantId, String merchantName) throws RemoteException {
            ALog.d(this, "onMerchantAdded for %s", merchantName);
            final Merchant newMerchant = getMerchant(merchantId);
            synchronized (mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener l : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onMerchantAdded(newMerchant);
                        }
                    });
                }
            }
        }

        @Override
        public void onMerchantRemoved(final String merchantId, final String merchantName) throws RemoteException {
            // No merchant object is looked up here; listeners get the raw id and name, so a
            // removal does not create a cache entry.
            ALog.d(this, "onMerchantRemoved for %s", merchantName);
            synchronized (mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener l : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onMerchantRemoved(merchantId, merchantName);
                        }
                    });
                }
            }
        }

        @Override
        public void onMerchantEmployeesChanged(String merchantId, Bundle employeesData) throws RemoteException {
            ALog.d(this, "onMerchantEmployeesChanged for %s", merchantId);
            // Employee and property events go only to the cached object for that id, not to the
            // listener set. getMerchantImpl creates the object when missing, so the null checks
            // cover an empty id or a handler not yet created.
            final MerchantImpl merchant = getMerchantImpl(merchantId);
            if (merchant != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        merchant.notifyEmployeeChanged();
                    }
                });
            }
        }

        @Override
        public void onMerchantPropertiesChanged(String merchantId, final Bundle properties) throws RemoteException {
            ALog.d(this, "onMerchantPropertiesChanged for %s", merchantId);
            final MerchantImpl merchant = getMerchantImpl(merchantId);
            if (merchant != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        merchant.notifyPropertiesChanged(properties);
                    }
                });
            }
        }

        @Override
        public void onMerchantLocalPropertiesChanged(String merchantId, final Bundle localProperties) throws RemoteException {
            ALog.d(this, "onMerchantLocalPropertiesChanged for %s", merchantId);
            final MerchantImpl merchant = getMerchantImpl(merchantId);
            if (merchant != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        merchant.notifyLocalPropertiesChanged(localProperties);
                    }
                });
            }
        }
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder is logged and ignored: mService stays unset and the ready listener stays
        // pending.
        if (service == null) {
            ALog.e(this, "onServiceConnected() called with null service");
            return;
        }

        ALog.d(this, "onServiceConnected");

        mService = IMerchantManager.Stub.asInterface(service);
        try {
            // A failed registration is only printed, so the connection still completes and the
            // ready listener fires even though events may never arrive.
            mService.registerCallback(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Listener exceptions are caught so a failing listener cannot disturb the connection
        // callback; clearing the field afterwards makes the notification one-shot.
        if (mMerchantManagerReadyListener != null) {
            try {
                mMerchantManagerReadyListener.onMerchantManagerReady(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMerchantManagerReadyListener = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ALog.d(this, "onServiceDisconnected");
        // With mService null, isBound reports false. A still-pending ready listener is told with
        // null instead of an instance.
        mService = null;

        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (mMerchantManagerReadyListener != null) {
            // todo: What to pass here?
            try {
                mMerchantManagerReadyListener.onMerchantManagerReady(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMerchantManagerReadyListener = null;
        }
    }

    @Override
    public boolean isBound() {
        return mService != null;
    }

    /**
     * Gets the current instance of {@link MerchantManager}. If it is not available it will
     * attempt to get an instance from the merchant service. The {@link OnMerchantManagerReadyListener}
     * will be notified when bound to the service and ready for use.
     *
     * @param context the context
     * @param listener an instance of {@link OnMerchantManagerReadyListener} to be notified when bound and ready.
     * @return a boolean indicating result of bind request
     */
    public static boolean get(Context context, OnMerchantManagerReadyListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Only the first call builds the instance; later calls just replace the ready listener and
        // bind again with the same connection object.
        if (sInstance == null) {
            sInstance = new MerchantManagerImpl(context.getApplicationContext());
        }

        sInstance.mMerchantManagerReadyListener = listener;
        // bindService returns false when no matching service in the named package can be bound; no
        // connection callback follows then, so the listener never fires.
        boolean isServiceAvailable =
                sInstance.mContext.bindService(new Intent(ACTION_MERCHANT_SERVICE).setPackage("com.calvotro.engine"), sInstance, Context.BIND_AUTO_CREATE);
        return isServiceAvailable;
    }

    @Override
    public Merchant getActive() {
        String activeMerchantId;
        try {
            // A remote failure becomes an unchecked RuntimeException. The id goes through the
            // cache, so a null or empty active id yields null.
            activeMerchantId = mService.getActiveMerchantId();
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return getMerchant(activeMerchantId);
    }

    @Override
    public Merchant[] getMerchants() {
        Merchant[] merchants = null;
        String[] merchantIds;
        try {
            merchantIds = mService.getMerchantIds();
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // A null id array yields null rather than an empty array; each id is resolved through the
        // cache, so an empty id leaves a null slot.
        if (merchantIds != null) {
            merchants = new Merchant[merchantIds.length];
            for (int i=0; i<merchantIds.length; i++) {
                merchants[i] = getMerchant(merchantIds[i]);
            }
        }
        return merchants;
    }

    @Override
    public boolean addMerchant(Bundle pairingCode) {
        return addMerchant(pairingCode, null);
    }

    @Override
    public boolean addMerchant(Bundle pairingData, final AddMerchantCallback callback) {
        // Missing pairing data is replaced with an empty Bundle so the callback can still be
        // attached to it.
        if (pairingData == null) pairingData = new Bundle();
        if (callback != null) {
            // A null Handler means results run on whatever thread delivers them, not the main
            // thread, so the callback must not assume the UI thread.
            ResultReceiver rr = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // 0 reports progress with the merchant name and a flag defaulting to false; 1
                    // reports success with the cached merchant, or null if no id came back. Any
                    // other code is a failure, so code 2 with an empty bundle gives onFailure(-1,
                    // null).
                    switch (resultCode) {
                        case 0: {
                            callback.onUpdate(resultData.getString("merchantName"), resultData.getBoolean("callCsEnabled", false));
                            break;
                        }
                        case 1: {
                            callback.onSuccess(getMerchantImpl(resultData.getString("merchantId", null)));
                            break;
                        }
                        default: {
                            callback.onFailure(resultData.getInt("errorCode", -1), resultData.getString("message", null));
                            break;
                        }
                    }
                }
            };
            // round-trip through a Parcel so only a plain ResultReceiver proxy is handed to the service
            Parcel p = null;
            try {
                // setDataPosition(0) rewinds so the receiver just written is read back from the
                // start; the finally block recycles the parcel even if reading fails.
                p = Parcel.obtain();
                rr.writeToParcel(p, 0);
                p.setDataPosition(0);
                rr = ResultReceiver.CREATOR.createFromParcel(p);
            }
            finally {
                if(p != null) p.recycle();
            }
            // The service finds the receiver inside the pairing bundle under the key "callback".
            pairingData.putParcelable("callback", rr);
        }

        try {
            return mService.addMerchant(pairingData);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Merchant getMerchant(String merchantId) {
        return getMerchantImpl(merchantId);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Returns null for a null or empty id without touching the cache. The lookup and insert happen
     * under one lock, so concurrent calls for "abc" get the same object while its entry lives.
     */
    private MerchantImpl getMerchantImpl(String merchantId) {
        MerchantImpl merchant = null;
        if (!TextUtils.isEmpty(merchantId)) {
            synchronized (sMerchants) {
                ALog.d(this, "sMerchant count = %s", sMerchants.size());
                merchant = sMerchants.get(merchantId);
                if (merchant == null) {
                    merchant = new MerchantImpl(mContext, this, merchantId);
                    sMerchants.put(merchantId, merchant);
                }
            }
        }
        return merchant;
    }

    /**
     * Package-private forwards used by MerchantImpl: each sends m.getId(), so m must not be null,
     * and remote failures are printed and rethrown unchecked.
     */
    Bundle request(Merchant m, Bundle request) {
        try {
            return mService.request(m.getId(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle getActiveEmployee(Merchant m) {
        try {
            // A null employee id asks the service for the merchant's active employee rather than a
            // specific one.
            return mService.getEmployee(m.getId(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle getEmployee(Merchant m, String employeeId) {
        try {
            return mService.getEmployee(m.getId(), employeeId);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle findEmployeeIdByPin(Merchant m, String pin) {
        try {
            return mService.findEmployeeIdByPin(m.getId(), pin);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle setActiveEmployee(Merchant m, String employeeId) {
        try {
            return mService.setActiveEmployee(m.getId(), employeeId);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean get(Merchant m, String url, IEndpointCallback callback) {
        try {
            return mService.get(m.getId(), url, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean post(Merchant m, String url, String payload, IEndpointCallback callback) {
        try {
            return mService.post(m.getId(), url, payload, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean setActive(Merchant m) {
        try {
            return mService.setActiveMerchantId(m.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * This and the next three property forwards rethrow remote failures unchecked without printing
     * the stack trace first.
     */
    Bundle getProperties(Merchant m) {
        try {
            return mService.getProperties(m.getId());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    Bundle getLocalProperties(Merchant m) {
        try {
            return mService.getLocalProperties(m.getId());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    void setProperties(Merchant m, Bundle props) {
        try {
            mService.setProperties(m.getId(), props);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    void setLocalProperties(Merchant m, Bundle props) {
        try {
            mService.setLocalProperties(m.getId(), props);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
