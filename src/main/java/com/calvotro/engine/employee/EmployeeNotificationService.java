/*
 * Keeps a foreground notification that names the active employee and offers a log-out button, and
 * refreshes it whenever the account's employee data changes. onCreate resolves the account,
 * registers a content observer on the employees URI and creates the connector. Each change waits
 * out a 500 ms quiet period, then calls startService on this same service, which runs
 * onStartCommand again. onStartCommand logs out in the background when it receives the logout
 * action, then queries the active employee off the main thread and passes the built notification
 * to startForeground. Where the nav-bar-lock feature is supported, the service stops itself
 * instead, and onDestroy undoes the observer and connector setup.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.config.Platform2Internal;
import com.calvotro.engine.R;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

import java.util.Locale;

public class EmployeeNotificationService extends Service {

    /**
     * Every startForeground call uses this same ID, so each refresh replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set on the notification's logout PendingIntent; onStartCommand compares the incoming action
     * against it to decide whether to log out.
     */
    static final String ACTION_LOGOUT = EmployeeNotificationService.class.getName() + ".LOGOUT";

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from uiHandler so that removeCallbacksAndMessages(null) in the debounce removes
     * only pending restarts, because that call only touches messages targeted at this handler.
     */
    private static final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Selection "active=?" with the argument "1" picks rows flagged active; Locale.US keeps the
     * formatted string the same on every device locale.
     */
    private static final String ACTIVE_EMPLOYEE_SELECTION = String.format(Locale.US, "%s=?", "active");
    private static final String[] ACTIVE_EMPLOYEE_SELECTION_ARGS = new String[] { "1" };
    private static final String[] ACTIVE_EMPLOYEE_PROJECTION = new String [] { "id", "name", "nickname" };

    private Account cloverAccount = null;
    private ContentObserver employeeObserver = null;
    private EmployeeConnector employeeConnector = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the Clover account to use and listen for any changes to the active employee
        cloverAccount = CloverAccount.getAccount(this);
        // Callbacks are delivered on the main looper through uiHandler.
        employeeObserver = new ContentObserver(uiHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateNotification();
            }
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateNotification();
            }
            private void updateNotification() {
                // Debounce employee changes before restarting the service to refresh the notification
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startService(new Intent(EmployeeNotificationService.this, EmployeeNotificationService.class));
                    }
                }, 500);
            }
        };
        // notifyForDescendants is true, so changes under child URIs of the employees URI also
        // trigger a refresh.
        getContentResolver().registerContentObserver(MerchantsContract.Employees.contentUriWithAccount(cloverAccount), true, employeeObserver);


        // We need an Employee Connector so that we can logout from here...
        employeeConnector = new EmployeeConnector(this, cloverAccount, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY here means the system does not recreate a service that
        // stopped itself.
        if (Platform2Internal.supportsFeature(this, Platform2Internal.Feature.NAV_BAR_LOCK)) {
          stopSelf();
          return START_NOT_STICKY;
        }

        // The intent is null when the system restarts a sticky service; the empty action then
        // matches no branch and only the notification is rebuilt.
        String action = (intent != null)? intent.getAction() : "";

        if (ACTION_LOGOUT.equals(action)) {
            // The logout call runs off the main thread; a failure is only logged, and the
            // notification below is rebuilt either way.
            new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        employeeConnector.logout();
                        return true;
                    } catch (Exception e) {
                        ALog.e(this, e, "logout failed");
                        return false;
                    }
                }
            }.execute();
        }


        // Attempt to show an ongoing notification with basic information about the active employee and
        // a quick way to log out
        new AsyncTask<Void,Void,Notification>(){
            @Override
            protected Notification doInBackground(Void... params) {
                // Show the notification
                Notification.Builder builder = new Notification.Builder(EmployeeNotificationService.this)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_stat_logo_white)
                        .setWhen(0);

                // The provider query runs inside doInBackground, so the main thread never waits on
                // it.
                String mName = getActiveEmployeeName();
                // A null or empty name, for example when no row is active, gives the not-logged-in
                // title with no logout action.
                if (!TextUtils.isEmpty(mName)){
                    builder.setContentTitle(getString(R.string.logged_in_as, mName));

                    // The logout button points back to this service with an action
                    PendingIntent lockIntent = PendingIntent.getService(
                            EmployeeNotificationService.this,
                            0,
                            new Intent(EmployeeNotificationService.this, EmployeeNotificationService.class).setAction(ACTION_LOGOUT),
                            0);

                    builder.addAction(R.drawable.ic_lock_message_sms, getString(R.string.log_out), lockIntent);
                } else {
                    builder.setContentTitle(getString(R.string.not_logged_in));
                }
                return builder.build();
            }

            @Override
            protected void onPostExecute(Notification notification){
                // Runs on the main thread; the first call puts the service in the foreground and
                // later calls update the notification with the same ID.
                startForeground(NOTIFICATION_ID, notification);
            }
        }.execute();

        // Sticky, so if the system kills the service it recreates it and delivers a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (employeeObserver != null) {
            getContentResolver().unregisterContentObserver(employeeObserver);
            employeeObserver = null;
        }
        // Disconnect runs on a background thread, and the field is cleared afterwards on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (employeeConnector != null) {
                    employeeConnector.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                employeeConnector = null;
            }
        }.execute();

        // Passing true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Returns the nickname of the first active employee row, or that row's name when the nickname
     * is empty; returns null when the cursor is null or has no rows.
     */
    private String getActiveEmployeeName() {
        String mName = null;
        Uri employeeUri = MerchantsContract.Employees.contentUriWithAccount(cloverAccount);
        Cursor employeeCursor = null;
        try {
            employeeCursor = getContentResolver().query(employeeUri, ACTIVE_EMPLOYEE_PROJECTION, ACTIVE_EMPLOYEE_SELECTION, ACTIVE_EMPLOYEE_SELECTION_ARGS, null);

            // Only the first matching row is read, in the provider's default order because the
            // query passes no sort order.
            if (null != employeeCursor && employeeCursor.moveToFirst()) {
                int nickNameColIndex = employeeCursor.getColumnIndex("nickname");
                mName = employeeCursor.getString(nickNameColIndex);

                // If nick name is not found, set the mName to the employee's name
                if (TextUtils.isEmpty(mName)) {
                    mName = employeeCursor.getString(employeeCursor.getColumnIndex("name"));
                }
            }
        }
        finally {
            // Closing in finally releases the cursor even if reading a column throws.
            if(employeeCursor != null)employeeCursor.close();
        }
        return mName;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
