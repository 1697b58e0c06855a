package com.calvotro.common2;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.analytics.ALog;

/**
 * A subclass of AsyncTask that provides additional safety from leaked Activities and Fragments when using the CloverConnector.
 * If the intended owner of the connector is alive after the AsyncTask finishes, the {@link #onSafePostExecute(Object)} will be called,
 * after which the connector can safely be used without leaking.
 * If the intended owner of the connector is finishing or destroyed, disconnect() is called on the safe context, which disconnects
 * the owning activity's connectors where applicable.
 * <br/><br/>
 * A safe AsyncTask could be created like this.
 * <pre><code>
 * ConnectorSafeAsyncTask&lt;Void, Void, Void&gt; task = new ConnectorSafeAsyncTask&lt;Void, Void, Void&gt;(activity) {
 *
 *      // <i>This method will be run in a background thread.</i>
 *      protected Void doInBackground(Void... params) {
 *          // <i>Do your work here.</i>
 *      }
 *
 *      // <i>After doInBackground(), onSafePostExecute() will only be called if it is safe to do so. If not, the subclass will clean itself up.</i>
 *      protected void onSafePostExecute(Void result) {
 *          // <i>Do your cleanup or whatever else should be done on the UI thread here, or launch a new task.</i>
 *      }
 * };
 * task.execute();
 * </code></pre>
 *
 *
 * @see ALog
 */
public abstract class ConnectorSafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private ConnectorSafeContext<?> mSafeContext;

    /**
     * Constructs a new SafeAsyncTask that will use the provided Fragment to determine if it is safe to continue using the connector the task is managing.
     *
     * @param fragment - The Fragment that owns the connector being used for this task.
     */
    public ConnectorSafeAsyncTask(Fragment fragment) {
        this(ConnectorSafeContexts.of(fragment));
    }

    /**
     * Constructs a new SafeAsyncTask that will use the provided Context to determine if it is safe to continue using the connector the task is managing.
     *
     * @param context - The Context that owns the connector being used for this task.
     */
    public ConnectorSafeAsyncTask(Context context) {
        this(ConnectorSafeContexts.of(context));
    }

    /**
     * Constructor for subclasses to provide their own safety determination.
     */
    public ConnectorSafeAsyncTask(ConnectorSafeContext<?> safeContext) {
        // Rejected here so that onPostExecute can use mSafeContext without a null check.
        if (safeContext == null) {
            throw new NullPointerException();
        }
        mSafeContext = safeContext;
    }

    /**
     * This method will only be called if it is determined to be safe. Otherwise, it will not be called at all and {@link ConnectorSafeContext#disconnect()} will be called on the safe context.
     * 
     * @param result - The result of {@link #doInBackground(Object[])} that can be used before disconnecting from the connector.
     */
    protected void onSafePostExecute(Result result) {
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Safety is judged when the task finishes on the UI thread, not when it starts, because
        // the owner may have finished or been collected during doInBackground.
        if (mSafeContext.isSafe()) {
            ALog.i(this, "%s safely finished execution", getName());
            onSafePostExecute(result);
        } else {
            // getOwnerName() returns null when the owner has already been garbage-collected.
            ALog.i(this, "%s finished execution but %s is not safe", getName(), getOwnerName());
            // onSafePostExecute is skipped entirely on this path, and the result is dropped.
            mSafeContext.disconnect();
        }
    }

    private String getName() {
        return this.getClass().getName();
    }

    private String getOwnerName() {
        Object o = getTaskOwner();
        if (o != null) {
            return o.getClass().getSimpleName();
        }
        return null;
    }

    @SuppressWarnings("javadoc")
    public Context getContext() {
        // May be null, for example once a fragment owner is detached or the owner has been
        // collected.
        return mSafeContext.getContext();
    }

    /**
     * @return the Fragment that owned the connector passed into the constructor.
     * @deprecated Use {@link #getTaskOwner()} instead, as this method may not return the Fragment passed into the constructor after {@link Fragment#onDestroy()}.
     */
    @Deprecated
    public Fragment getFragment() {
        // Null when the owner was not a Fragment, or when it has been collected, since it is held
        // only weakly.
        Object owner = mSafeContext.getOwner();
        if (owner instanceof Fragment) {
            return (Fragment) owner;
        }
        return null;
    }
    
    /**
     * @return the object that owned the connector passed into this task. May be null after the owner's onDestroy() method is called.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTaskOwner() {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T) mSafeContext.getOwner();
    }
}
