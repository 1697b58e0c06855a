/*
 * Wraps content-provider reads and writes for service calls bound to one merchant account,
 * reporting outcomes as HTTP-style codes in a ResultStatus. The query, insert, update and delete
 * helpers touch only the local provider under this process's binder identity. On success they map
 * to 200 or 203 through setResultStatusOK, depending on the merchant's connection state.
 * createObject, updateObject and deleteObject validate their input and change the local row first.
 * Only when that succeeds do they queue POST tasks through TaskQueueHelper and report 202. Callers
 * supply adapters that convert between their objects, ContentValues, cursors and request bodies.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 *  ServiceHelper implements common operations in service implementations.
 *
 */
public class ServiceHelper {
    private final Context context;
    /**
     * The merchant is looked up from this account on every getMerchant call, and every queued
     * server task is tied to it.
     */
    private final Account account;

    public ServiceHelper(Context context, Account account) {
        this.context      = context;
        this.account = account;
    }

    /**
     * Looks the merchant up fresh on each call and throws IllegalStateException instead of
     * returning null, so code past this call never holds a null merchant.
     */
    private Merchant getMerchant() {
        Merchant merchant = MerchantFactory.getByAccount(context, account);
        if (merchant == null) {
            throw new IllegalStateException("Merchant not defined");
        }
        return merchant;
    }

    /**
     * Returns true when AppPermissions accepts the permission; a SecurityException becomes false,
     * with 403 and the exception message written to resultStatus.
     */
    public boolean hasPermission(Permission permission, ResultStatus resultStatus) {
        if (permission == null) {
            throw new IllegalArgumentException("Permission must not be null");
        }
        try {
            AppPermissions.instance(context).checkAllowed(permission);
            return true;
        } catch (SecurityException e) {
            ALog.i(this, e, "Calling process doesn't have appropriate permission");
            resultStatus.setStatus(403, "App doesn't have required permission: " + e.getMessage());
            return false;
        }
    }

    public <T> T getResult(Uri resourceUri, String[] projection, String selection, String[] selectionArgs, ResultStatus resultStatus, CursorObjectAdapter<T> adapter) {

        // A throwaway status lets callers pass null; the status is still computed but is then
        // discarded.
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        // Clearing the calling identity makes the provider see this process rather than the binder
        // caller; the finally block closes the cursor and then restores the identity.
        final long token = Binder.clearCallingIdentity();
        Cursor cursor = null;
        T result = null;
        boolean failed = false;

        try {
            //check for the object locally first
            try {
                cursor = context.getContentResolver().query(resourceUri, projection, selection, selectionArgs, null);

                if (cursor != null) {
                    // Only the first row is converted; with no rows the result stays null and 404
                    // is recorded.
                    if (cursor.moveToFirst()) {
                        result = adapter.getObjectFromCursor(cursor);
                    } else {
                        //If the object does not exist return not found.
                        resultStatus.setStatus(404, "Object not found in local DB");
                    }

                    // A second row makes the lookup ambiguous: status 500 is set and the first
                    // row's object is returned early, skipping the OK step, while the finally
                    // block still closes the cursor and restores the identity.
                    if (cursor.moveToNext()) {
                        //If more than one object got returned, report an error since this is a validation error
                        resultStatus.setStatus(500, "More than one result found");
                        return result;
                    }
                } else {
                    ALog.e(this, "Error retrieving from local DB");
                    resultStatus.setStatus(500, "Error retrieving from local DB");
                    failed = true;
                }
            } catch (final Exception e) {
                // Provider and adapter exceptions are caught here rather than propagated; status
                // 500 carries the message, and the result is whatever was converted before the
                // throw.
                e.printStackTrace();
                resultStatus.setStatus(500, "Error retrieving result: " + e.getMessage());
                failed = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            Binder.restoreCallingIdentity(token);
        }

        // On success, the status is 200 when the merchant is connected and 203 when it is disconnected. Like
        // every setResultStatusOK call, this throws if the account has no merchant.
        if (!failed) {
            setResultStatusOK(resultStatus);
        }

        return result;
    }

    /**
     * Inserts the adapter's ContentValues under this process's identity and returns the new row
     * Uri, or null with status 203 when the insert returns null or throws.
     */
    public <T> Uri createResult(Uri resourceUri, String id, T object, ContentValuesAdapter<T> adapter, ResultStatus resultStatus) {
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        final long token = Binder.clearCallingIdentity();
        Uri result = null;

        try {
            final Uri resultValue = context.getContentResolver().insert(resourceUri, adapter.getContentValuesFromObject(id, object));

            if (resultValue != null) {
                result = resultValue;
                setResultStatusOK(resultStatus);
            } else {
                // code 203 means that the insert failed in local DB
                resultStatus.setStatus(203, "");
            }

        } catch (final Exception e) {
            e.printStackTrace();
            // code 203 means that the insert failed in local DB
            resultStatus.setStatus(203, "");
        }
        Binder.restoreCallingIdentity(token);

        return result;
    }

    public <T> int updateResult(Uri resourceUri, String id, T object, String selection, String[] selectionArgs, ContentValuesAdapter<T> adapter, ResultStatus resultStatus) {
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        final long token = Binder.clearCallingIdentity();
        int result = 0;

        try {
            //Update the object locally
            final int resultValue = context.getContentResolver().update(resourceUri, adapter.getContentValuesFromObject(id, object), selection, selectionArgs);
            // update returns a row count, so zero matched rows still counts as success here and
            // goes through setResultStatusOK.
            if (resultValue >= 0) {
                result = resultValue;
                setResultStatusOK(resultStatus);
            } else {
                //This indicates an error in local DB
                resultStatus.setStatus(203, "");
            }

        } catch (final Exception e) {
            e.printStackTrace();
            //This indicates an error in local DB
            resultStatus.setStatus(203, "");
        }
        Binder.restoreCallingIdentity(token);

        return result;
    }

    public <T> int deleteResult(Uri resourceUri, String selection, String[] selectionArgs, ResultStatus resultStatus) {
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        final long token = Binder.clearCallingIdentity();
        int result = 0;

        try {
            //Delete the object locally
            final int resultValue = context.getContentResolver().delete(resourceUri, selection, selectionArgs);
            // As in updateResult, a count of zero deleted rows is treated as success.
            if (resultValue >= 0) {
                result = resultValue;
                setResultStatusOK(resultStatus);
            } else {
                //This indicates an error in local DB
                resultStatus.setStatus(203, "");
            }

        } catch (final Exception e) {
            e.printStackTrace();
            //This indicates an error in local DB
            resultStatus.setStatus(203, "");
        }
        Binder.restoreCallingIdentity(token);

        return result;
    }

    public <T> List<T> getResultList(Uri resourceUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, ResultStatus resultStatus, final CursorObjectAdapter<T> adapter) {

        // -1 is the sentinel for no item limit.
        return getResultList(resourceUri, projection, selection, selectionArgs, sortOrder, -1, resultStatus, adapter);
    }

    public <T> List<T> getResultList(Uri resourceUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int maxItems, ResultStatus resultStatus, final CursorObjectAdapter<T> adapter) {

        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        final List<T> resultList = new ArrayList<T>();
        final long token = Binder.clearCallingIdentity();
        boolean failed = false;
        Cursor cursor = null;

        try {
            //check for the object locally first
            try {
                cursor = context.getContentResolver().query(resourceUri, projection, selection, selectionArgs, sortOrder);

                if (cursor != null) {
                    // The count check avoids walking an empty cursor; no rows yields an empty list
                    // with an OK status, not 404.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final T result = adapter.getObjectFromCursor(cursor);

                            // Each row is converted before the limit test. Example: with maxItems
                            // 2 and three rows, two objects are added, the third finds size 2,
                            // status 421 is set and null is returned instead of a partial list.
                            if (maxItems == -1 || resultList.size() < maxItems) {
                                resultList.add(result);
                            } else {
                                //Max exceeded return error code and null result array.
                                resultStatus.setStatus(421, "Response can not exceed " + maxItems + " items");
                                return null;
                            }

                            cursor.moveToNext();
                        }
                    }
                } else {
                    resultStatus.setStatus(500, "Error retrieving from local DB");
                    failed = true;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                resultStatus.setStatus(500, "Error getting results: " + e.getMessage());
                failed = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            Binder.restoreCallingIdentity(token);
        }

        if (!failed) {
            setResultStatusOK(resultStatus);
        }

        return resultList;
    }

    public <T> String createObject(T object, String objectClassName, ContentValuesAdapter<T> contentValuesAdapter, ObjectRequestAdapter<T> objectRequestAdapter, String urlPath, Uri uri, int priority, ResultStatus resultStatus) throws RemoteException {
        // resultStatus gets no default here, so callers must pass a non-null status.
        if (object == null) {
            resultStatus.setStatus(400, objectClassName + " must not be null");
            return null;
        }

        try {
            // Objects implementing Validator can reject themselves; any exception from validate
            // becomes 400 with its message, before anything is written.
            if (object instanceof Validator) {
                ((Validator)object).validate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultStatus.setStatus(400, "Invalid " + objectClassName + ": " + e.getMessage());
            return null;
        }

        // The id is generated before the insert, so the same id goes into the local row, the
        // create request and the queued task.
        String id = Ids.nextBase32Id();

        // Fetched before the local insert, so an account without a merchant throws
        // IllegalStateException and nothing is written.
        Merchant merchant = getMerchant();

        //Store the object in the local DB
        ContentValues values = contentValuesAdapter.getContentValuesFromObject(id, object);

        //Insert the item locally. If OK, we can return a result.
        Uri inserted = context.getContentResolver().insert(uri, values);

        if (inserted != null) {
            //Create the base request for the object
            CoreBaseRequest createRequest = objectRequestAdapter.getCreateRequestFromObject(id, object);
            // task queue it up...
            String url = String.format(Locale.US, urlPath, merchant.getId());

            // urlPath needs one placeholder, filled with the merchant id. The task is queued with
            // the object id and the caller's priority, and 202 signals that server processing is
            // pending.
            TaskQueueHelper.queue(context, account, url, createRequest, priority, id, TaskQueueHelper.Method.POST, false);
            resultStatus.setStatusCode(202); // async operation / non-guaranteed processing
        } else {
            // The caller sees null when the insert fails, and nothing is queued.
            id = null;
            resultStatus.setStatus(500, "Failed to insert into local DB");
        }

        return id;
    }

    public <T> boolean updateObject(String id, T object, String className, ContentValuesAdapter<T> contentValuesAdapter, ObjectRequestAdapter<T> objectRequestAdapter, String urlPath, Uri uri, String selection, String[] selectionArgs, int priority, ResultStatus resultStatus) throws RemoteException {
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        // A null object or a null or empty id is rejected with 400 before the provider is touched.
        if (object == null || TextUtils.isEmpty(id)) {
            resultStatus.setStatus(400, "Invalid " + className);
            return false;
        }

        try {
            if (object instanceof Validator) {
                ((Validator)object).validate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultStatus.setStatus(400, "Invalid " + className + ": " + e.getMessage());
            return false;
        }

        //Update the item locally. If OK, we can return a result. If 0 rows are affected return an error.
        ContentValues values = contentValuesAdapter.getContentValuesFromObject(id, object);

        // The local update runs first; the merchant is looked up and server work queued only when
        // at least one row changed.
        int rowUpdateCount = context.getContentResolver().update(uri, values, selection, selectionArgs);

        if (rowUpdateCount > 0) {
            Merchant merchant = getMerchant();
            //Queue the update at the server level
            String url = String.format(Locale.US, urlPath, merchant.getId(), id);

            // The adapter may split one change into several requests; each is queued separately to
            // the same url, which formats the merchant id and then the object id into urlPath.
            CoreBaseRequest[] updateRequests = objectRequestAdapter.getUpdateRequestsFromObject(id, object);

            for (CoreBaseRequest request : updateRequests) {
                TaskQueueHelper.queue(context, account, url, request, priority, id, TaskQueueHelper.Method.POST, false);
            }
            resultStatus.setStatusCode(202); // async operation / non-guaranteed processing
        } else {
            resultStatus.setStatus(404, "Failed to update " + className + " in local DB");
            return false;
        }

        return true;
    }

    public boolean deleteObject(String id, String className, String urlPath, Uri uri, String selection, String[] selectionArgs, int priority, ResultStatus resultStatus) throws RemoteException {
        if (TextUtils.isEmpty(id)) {
            resultStatus.setStatus(400, "Invalid ID for " + className);
            return false;
        }

        // The local delete comes before the server request; zero deleted rows returns false with
        // 404 and queues nothing.
        int updateCount = context.getContentResolver().delete(uri, selection, selectionArgs);
        if (updateCount > 0) {
            Merchant merchant = getMerchant();

            //queue the object deletion at the server level
            String url = String.format(Locale.US, urlPath, merchant.getId(), id);
            // The deletion is sent as a POST with an empty CoreBaseRequest to the url, formatted
            // with the merchant id and then the object id.
            TaskQueueHelper.queue(context, account, url, new CoreBaseRequest(), priority, id, TaskQueueHelper.Method.POST, false);
            resultStatus.setStatusCode(202); // async operation / non-guaranteed processing
        } else {
            resultStatus.setStatus(404, "Failed to delete " + className + " from local DB");
            return false;
        }

        return true;
    }

    /**
     * Maps the merchant's connection state onto the status code: DISCONNECTED gives 203 and any
     * other state gives 200. A null status is ignored, and the IllegalStateException from
     * getMerchant propagates out of every caller.
     */
    private void setResultStatusOK(ResultStatus resultStatus) {
        if (resultStatus != null) {
            Merchant merchant = getMerchant();
            if (merchant != null) {
                if (merchant.getConnectionStatus() == Merchant.ConnectionState.DISCONNECTED) {
                    resultStatus.setStatusCode(203); // non-guaranteed processing, sync operation failed (offline)
                } else {
                    resultStatus.setStatusCode(200); // guaranteed processing success, sync operation succeeded
                }
            }
        }
    }

    /**
     * Inserts the given values directly.
     *
     * @return The Uri of the inserted row, or {@code null} if there was an error.
     */
    public <T> Uri createResult(Uri resourceUri, ContentValues values, ResultStatus resultStatus) {
        if (resultStatus == null) {
            resultStatus = new ResultStatus();
        }

        final long token = Binder.clearCallingIdentity();
        Uri result = null;

        try {
            final Uri resultValue = context.getContentResolver().insert(resourceUri, values);

            if (resultValue != null) {
                result = resultValue;
                setResultStatusOK(resultStatus);
            } else {
                // code 203 means that the insert failed in local DB
                resultStatus.setStatus(203, "");
            }

        } catch (final Exception e) {
            e.printStackTrace();
            // code 203 means that the insert failed in local DB
            resultStatus.setStatus(203, "");
        } finally {
            // Restored in finally, so the caller's identity comes back on every path through the
            // insert.
            Binder.restoreCallingIdentity(token);
        }

        return result;
    }

    /**
     * Builds the row to write for an object and its id; the createResult overload that takes an
     * adapter, updateResult, createObject and updateObject use it.
     */
    public interface ContentValuesAdapter<T> {
        public ContentValues getContentValuesFromObject(String id, T object);
    }

    public interface CursorObjectAdapter<T> {
        /**
         * May throw; getResult and getResultList catch any exception and report 500.
         */
        public T getObjectFromCursor(Cursor cursor) throws Exception;
    }

    /**
     * Produces server request bodies: one for a create, and an array for an update whose entries
     * updateObject queues one by one.
     */
    public interface ObjectRequestAdapter<T> {
        public CoreBaseRequest getCreateRequestFromObject(String id, T object);
        public CoreBaseRequest[] getUpdateRequestsFromObject(String id, T object);
    }

}
