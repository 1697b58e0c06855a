/*
 * Shows a progress dialog in which pressing Cancel or otherwise cancelling the dialog calls
 * cancel(true) on the given task. With a null task, both actions do nothing.
 */
package com.calvotro.common.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvotro.common.R;
import com.calvotro.common.http.AsyncTaskAdapter;

public class ProgressWithCancelDialog {
    public static <T> ProgressDialog createAndShow(final Context c, String title, String msg, final AsyncTaskAdapter<T> taskToCancel) {
        ProgressDialog progressDialog = new ProgressDialog(c);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, c.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (taskToCancel != null) {
                    taskToCancel.cancel(true);
                }
            }
        });
        // Covers cancellation that does not come through the negative button, such as the back
        // key.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (taskToCancel != null) {
                    taskToCancel.cancel(true);
                }
            }
        });
        // Shown before returning, so the caller gets a dialog that is already on screen.
        progressDialog.show();
        return progressDialog;
    }
}
