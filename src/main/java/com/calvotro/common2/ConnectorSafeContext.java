package com.calvotro.common2;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Allows subclasses to provide their own method of determining if they are still valid to be holding the CloverConnector or if they should disconnect it.
 * @param<T> a holder for disconnecting the owning context from the connector
 */
public abstract class ConnectorSafeContext<T> {
    
    private final WeakReference<T> mWeakOwner;
    
    /**
     * @param owner a holder for disconnecting the owning context from the connector
     */
    public ConnectorSafeContext(T owner) {
        // Held weakly so that a pending task does not keep the owner alive; getOwner() returns
        // null after collection.
        mWeakOwner = new WeakReference<T>(owner);
    }
    
    /**
     * @return whether or not the owner or other holders of the outer object are valid to use the connector
     */
    public abstract boolean isSafe();
    
    /**
     * @return a reference to the intended owner of the connector
     */
    public final T getOwner() {
        // Callers must handle null once the owner has been garbage-collected.
        return mWeakOwner.get();
    }
    
    /**
     * Subclasses should always provide a valid Context that can be used to retrieve connectors.
     */
    public abstract Context getContext();
    
    /**
     * If implemented, run this when isSafe() returns false. A good non-question to ask in isSafe() before disconnecting is if there is a valid Context to use to do so.
     */
    public void disconnect() {
        
    }
    
}
