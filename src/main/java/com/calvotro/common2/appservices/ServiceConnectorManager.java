/*
 * Keeps a name-keyed cache of service connectors for one context and account, creating, connecting
 * and disconnecting them on demand. getConnector reuses a cached connector, or else asks the
 * resolveConnector hook and then the factory for a new one, connects it and caches it. All map
 * access is synchronized on the map itself, so concurrent callers share one connector per name.
 */
package com.calvotro.common2.appservices;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ServiceConnectorFactory;
import com.calvotro.sdk.v1.ServiceConnector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceConnectorManager {
    Context mContext;
    Account mAccount;
    ServiceConnector.OnServiceConnectedListener mConnectListener;

    final Map<String,ServiceConnector> connectors = new HashMap<>();

    public ServiceConnectorManager(Context context, Account account, ServiceConnector.OnServiceConnectedListener connectListener) {
        this.mContext = context;
        this.mAccount = account;
        this.mConnectListener = connectListener;
    }

    @SuppressWarnings("unchecked")
    public <S extends ServiceConnector> S get(String name) {
        synchronized (connectors) {
            return (S) connectors.get(name);
        }
    }

    @SuppressWarnings("unchecked")
    protected <S extends ServiceConnector> S resolveConnector(Account account, String name) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public <S extends ServiceConnector> S getConnector(String name) {
        synchronized (connectors) {
            S connector = (S)connectors.get(name);
            if (connector != null) {
                // A cached connector is asked to connect again on every request.
                connector.connect();
            } else {
                connector = resolveConnector(mAccount, name);
                if (connector == null)
                {
                    connector = (S)createConnector(mContext, mAccount, name, mConnectListener);
                }
                // Only non-null connectors are cached, so a failed creation is retried on the next
                // request.
                if (connector != null) {
                    connector.connect();
                    connectors.put(name, connector);
                }
            }
            return connector;
        }
    }

    protected ServiceConnector createConnector(Context context, Account account, String name, ServiceConnector.OnServiceConnectedListener connectListener) {
        return ServiceConnectorFactory.getConnector(mContext, mAccount, name, mConnectListener);
    }

    public boolean connect() {
        ALog.v(this, "%s +connect", this);
        // Every connector is requested, even after one has failed
        boolean ok = getConnector("employee") != null;
        getConnector("inventory");
        ok = getConnector("clover") != null && ok;
        ok = getConnector("printer") != null && ok;
        ok = getConnector("order") != null && ok;
        ALog.v(this, "%s -connect rc: %s", this, ok);
        return ok;
    }

    public void disconnect() {
        ALog.v(this, "%s +disconnect", this);
        synchronized (connectors) {
            // Disconnects every cached connector and then empties the cache, so the next
            // getConnector creates fresh ones.
            for(ServiceConnector connector: connectors.values()) {
                connector.disconnect();
            }
            connectors.clear();
        }
        ALog.v(this, "%s -disconnect", this);

    }

    /**
     * Removes the first entry holding this exact instance (identity, not equals) without
     * disconnecting it; an unknown connector leaves the map unchanged.
     */
    public void removeConnector(ServiceConnector connector) {
        synchronized (connectors) {
            final Iterator<Map.Entry<String, ServiceConnector>> itr = connectors.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ServiceConnector> entry = itr.next();
                if (entry.getValue() == connector) {
                    ALog.v(this, "%s service disconnected name: %s", this, entry.getKey());
                    itr.remove();
                    break;
                }
            }
        }
    }
}
