package com.calvotro.taskqueue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection as the queues last saw it, kept in shared preferences so a
 * connectivity broadcast can tell a change from a repeat.
 */
class ConnectionState {

    enum State {
        UNKNOWN, CONNECTED, DISCONNECTED
    }

    private static final String PREFS = "taskqueue_connection_state";
    private static final String KEY_STATE = "state";

    private final Context context;
    private final SharedPreferences prefs;

    ConnectionState(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Saves the current connection, so the next broadcast compares against it.
     */
    void init() {
        set(isConnected());
    }

    State get() {
        return State.valueOf(prefs.getString(KEY_STATE, State.UNKNOWN.name()));
    }

    void set(boolean connected) {
        prefs.edit().putString(KEY_STATE, (connected ? State.CONNECTED : State.DISCONNECTED).name()).apply();
    }

    boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
