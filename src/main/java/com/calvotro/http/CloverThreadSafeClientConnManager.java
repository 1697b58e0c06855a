/*
 * Thread-safe Apache connection manager that swaps in CloverClientConnectionOperator for the
 * default operator.
 */
package com.calvotro.http;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class CloverThreadSafeClientConnManager extends ThreadSafeClientConnManager {
    public CloverThreadSafeClientConnManager(HttpParams params, SchemeRegistry schreg) {
        super(params, schreg);
    }

    @Override
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
        // Called by the superclass while it sets up, once per manager.
        return new CloverClientConnectionOperator(sr);
    }

}
