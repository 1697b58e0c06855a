/*
 * Wraps FingerprintManager for employee sign-in. It works only on Clover devices running M or
 * later that report the fingerprint feature and fingerprint hardware. The constructor leaves the
 * manager null otherwise, which isSupported reports; authenticate requires a supported instance,
 * so callers check hasEnrolledFingerprints first. On a match, the fingerprint's biometric id is
 * mapped to an employee id and then to an Employee through the connector on a background task. The
 * ResultCallback then receives onSuccess, onFailed for messages after which the session keeps
 * running, or onError when the session ends without an employee.
 */
package com.calvotro.engine.employee;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.engine.R;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

@TargetApi(Build.VERSION_CODES.M)
public final class EmployeeFingerprintAuthenticator {
    /**
     * onFailed carries a message to show while the session is still running; onError means the
     * session ended with an error, or the fingerprint matched no employee.
     */
    public interface ResultCallback {
        void onSuccess(Employee employee);
        void onFailed(String errorString);
        void onError();
    }

    /**
     * These fields stay null on unsupported devices.
     */
    private FingerprintManager fingerprintManager;
    private Context context;
    private EmployeeConnector employeeConnector;

    public boolean isSupported() {
        return fingerprintManager != null;
    }

    private static boolean isFingerprintCompatible(Context context) {
        // All three conditions must hold; the SDK check comes first, so the fingerprint feature is
        // never queried below M.
        return Platform2.isClover()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public EmployeeFingerprintAuthenticator(Context context, EmployeeConnector employeeConnector) {
        if (!isFingerprintCompatible(context)) {
            return;
        }

        FingerprintManager fm =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing service or missing hardware leaves the instance unsupported and logs a
        // warning.
        if (fm != null && fm.isHardwareDetected()) {
            this.context = context;
            this.fingerprintManager = fm;
            // Fingerprint IDs are resolved to employees through this connector,
            // so they only match employees of the account it is bound to.
            this.employeeConnector = employeeConnector;
        } else {
            ALog.w(this, "Fingerprint hardware unexpectedly missing");
        }
    }

    public boolean hasEnrolledFingerprints() {
        // Returns false on unsupported devices without touching the null manager.
        return isSupported() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void authenticate(final ResultCallback callback, final CancellationSignal cancellationSignal) {
        FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                ALog.d(this, errString.toString());
                callback.onError();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                ALog.d(this, helpString.toString());
                // Help text, such as advice on finger placement, is passed on as a failure message
                // to show.
                callback.onFailed(helpString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                ALog.d(this, "onAuthenticationSucceeded");
                // The connector lookups run on the thread pool, off the main thread; any exception
                // during lookup gives a null employee.
                new ConnectorSafeAsyncTask<Void, Void, Employee>(context) {
                    @Override
                    protected Employee doInBackground(Void... params) {
                        try {
                            String employeeId = employeeConnector.getEmployeeId(result.getFingerprint().getBiometricId());
                            return employeeConnector.getEmployee(employeeId);
                        } catch (Exception e) {
                            ALog.w(this, "Failed to find employee for fingerprint");
                        }
                        return null;
                    }

                    @Override
                    protected void onSafePostExecute(Employee employee) {
                        if (employee != null) {
                            callback.onSuccess(employee);
                        } else {
                            ALog.w(this, "Fingerprint authenticated but no employee found");
                            // A recognized fingerprint with no matching employee is treated as an
                            // error, not as a retryable failure.
                            callback.onError();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onAuthenticationFailed() {
                ALog.d(this, "onAuthenticationFailed");
                // A fingerprint that was read but not recognized shows a fixed not-recognized
                // message.
                callback.onFailed(context.getString(R.string.fingerprint_not_recognized));
            }
        };
        // No crypto object, no flags and no handler are passed, so callbacks arrive on the main
        // looper; cancelling the signal ends the session.
        fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
    }
}
