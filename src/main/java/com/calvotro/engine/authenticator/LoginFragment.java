/*
 * Runs a multi-step sign-in: the user enters an email and password or picks a Google account on
 * the device, then chained network calls authenticate the account, list its merchants, fetch a
 * merchant token and list that merchant's locations. A list dialog appears only when a step
 * returns more than one choice. Each callback stores its result in fields that later steps read,
 * so the steps must run in this order. mLoginStarted blocks a second login while one runs, and
 * loginStop clears it, hides the progress dialog and cancels mTask. The last step builds the
 * merchant in the background and hands it to LoginActivity.
 */
package com.calvotro.engine.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.MerchantLocation;
import com.calvotro.common.http.AsyncTaskAdapter;
import com.calvotro.common.http.Callback;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.AccountAuth;
import com.calvotro.common.message.AccountMerchants;
import com.calvotro.common.message.MerchantAuthToken;
import com.calvotro.common.message.MerchantLocationsResponse;
import com.calvotro.common.util.Utils;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.api.ForgotPassword;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.io.http.CloverOkHttpClient;

import java.util.List;

/**
 * Login screen fragment; the host must be a LoginActivity, because hideKeyboard and processLogin
 * cast getActivity() to that type.
 */
public class LoginFragment extends Fragment {

    TextView gLogin;
    TextView forgotPassword;
    TextView createAccountLink;
    Button loginButton;

    EditText emailEdit;
    EditText passwordEdit;
    AccountManager accountManager;
    /**
     * Google accounts on the device, reread in every onResume; the Google click handler treats
     * null as having no Google accounts.
     */
    Account[] gAccounts;
    /**
     * True from loginStart until loginStop; both login click handlers ignore taps while it is set,
     * so only one login chain runs at a time.
     */
    private boolean mLoginStarted;
    private String mEmail;
    private String mPassword;
    /**
     * Set only on the Google path, where mPassword is null; the password path clears it, so the
     * auth request carries one credential and leaves the other null.
     */
    private String mGoogleToken;
    private String mAccountId;
    /**
     * Returned by account auth; used as the auth token for the merchants call and copied into the
     * merchant auth request.
     */
    private String mAccountToken;
    private String mMerchantId;
    private String mMerchantName;
    /**
     * Returned by merchant auth; it authorizes the locations call and is passed to MerchantFactory
     * when the merchant is built.
     */
    private String mMerchantToken;
    private String mLocationId;
    private String mLocationName;
    private ProgressDialog mDialog;
    /**
     * The step currently running. Each step overwrites it just before execute, so loginStop
     * cancels only the latest step.
     */
    private AsyncTask<?, ?, ?> mTask;

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments of its own.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return;
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog before teardown so that it is not left attached to a
        // window that is going away.
        hideDialog();
        hideKeyboard();
        super.onDestroy();
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the guard each time the view is built, so a recreated fragment never starts in
        // the blocked state.
        mLoginStarted=false;

        emailEdit = (EditText) getView().findViewById(R.id.emailEdit);
        passwordEdit = (EditText) getView().findViewById(R.id.passwordEdit);
        accountManager = AccountManager.get(getActivity());


        // Prefills the email field when the launching intent carries a non-empty "param_username"
        // extra.
        String username = getActivity().getIntent().getStringExtra("param_username");
        if (!TextUtils.isEmpty(username)) {
            emailEdit.setText(username);
        }

        loginButton = (Button) getView().findViewById(R.id.loginButton);
        loginButton.setOnClickListener(view -> {
            // Taps are ignored while a login is running. loginStart sets the guard before the
            // network call, so a fast double tap cannot start two auth requests.
            if (!mLoginStarted) {
                loginStart();

                // The fields must be read before accountAuth, which builds its request from
                // mEmail, mPassword and mGoogleToken rather than from the views.
                mEmail = emailEdit.getText().toString();
                mPassword = passwordEdit.getText().toString();
                // Clears a token left by an earlier Google attempt, so the password path sends
                // only the password.
                mGoogleToken = null;

                hideKeyboard();

                accountAuth();// Network call to auth
            }
        });

        gLogin = (TextView) getView().findViewById(R.id.gLogin);

        gLogin.setText(Html.fromHtml(getString(R.string.loginGoogle)), TextView.BufferType.SPANNABLE);

        gLogin.setOnClickListener(view -> {
            if (!mLoginStarted) {
                loginStart();
                // gAccounts comes from onResume. A null array shows the no-Google dialog, one
                // account skips the picker, and any other count opens the account list.
                if (gAccounts != null) {
                    hideKeyboard();
                    if (gAccounts.length == 1) {
                        accountSelected(gAccounts[0]);
                    } else {
                        showSelectAccountDialog();
                    }
                } else {
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.noGoogleTitle), getResources().getString(R.string.noGoogleMessage));
                }
            }
        });

        forgotPassword = (TextView) getView().findViewById(R.id.forgotPasswordButton);
        forgotPassword.setText(Html.fromHtml(getString(R.string.forgotPasswordText)), TextView.BufferType.SPANNABLE);

        // Passes the current contents of the email field so the reset dialog opens prefilled.
        forgotPassword.setOnClickListener(view -> forgotClicked(emailEdit.getText().toString()));

        createAccountLink = (TextView) getView().findViewById(R.id.createAccount);
        CloverConfig config = CloverConfig.instance(getActivity());
        // The dashboard URL serves both as the format argument for the HTML link text and as the
        // target of the click intent.
        String dashBoardUrl = config.get(C.uri.dashboard).toString();
        createAccountLink.setText(Html.fromHtml(getString(R.string.createAccount, dashBoardUrl)));
        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
        createAccountLink.setMovementMethod(LinkMovementMethod.getInstance());
        createAccountLink.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(dashBoardUrl))));

        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reread on every resume because accounts can be added or removed while the fragment is
        // paused. The Google link is shown only when at least one account exists.
        gAccounts = accountManager.getAccountsByType("com.google");
        if (gAccounts != null && gAccounts.length > 0)
            gLogin.setVisibility(View.VISIBLE);
        else
            gLogin.setVisibility(View.GONE);
    }

    /*
     * call this before starting to interact with the Accounts Manager service. Avoids multiple logins.
     */
    private void loginStart() {
        mLoginStarted = true;
        ALog.d(this, "login start");
    }

    /*
     * Call this to reset variables used for login.  Dismisses a login dialog in progress.
     */
    private void loginStop(boolean completed) {
        // The completed flag changes only the log message. Every call clears the guard, hides the
        // progress dialog and cancels the running step.
        mLoginStarted = false;
        if (completed) {
            ALog.d(this, "login done");
        }
        else {
            ALog.d(this, "login cancelled");
        }
        hideDialog();
        if (mTask != null) {
            // cancel(true) may interrupt a step already running, and clearing mTask means a later
            // loginStop does not cancel the same task again.
            mTask.cancel(true);
            mTask = null;
        }
    }

    private void showDialog() {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle("");
        mDialog.setMessage(getString(R.string.L_engine_Logging_in___));
        // Both the Cancel button and a back-press cancel lead to loginStop(false), which also
        // cancels the step currently in mTask.
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.L_engine_Cancel), (di, i) -> loginStop(false));
        mDialog.setOnCancelListener(di -> loginStop(false));
        mDialog.show();
    }

    private void hideDialog() {
        if (mDialog != null) {
            // dismiss can throw when the dialog's window is already gone, so the error is only
            // logged. The reference is cleared either way so the next showDialog starts clean.
            try {
                mDialog.dismiss();
            }
            catch (Exception ex) {
                ALog.d(this, ex, "dialog dismiss exception");
            }
            mDialog = null;
        }
    }

    private void hideKeyboard() {
        LoginActivity activity = (LoginActivity)getActivity();
        // The email field is passed to the activity, whose hideKeyboard takes that view as its
        // argument.
        activity.hideKeyboard(emailEdit);
    }

    /**
     * Builds, but does not start, a reset-password request. action() sends a POST with the request
     * body when the adapter's method is POST, and otherwise a GET. The caller executes the
     * returned task.
     */
    public AsyncTaskAdapter<Void> forgotPassword(String authToken, ForgotPassword.Request request, Callback<Void> callback) {
        String url = DeviceService.getDeviceService(getActivity()).buildUrl("/cos/v1/forgot_password");
        AsyncTaskAdapter<Void> task = new AsyncTaskAdapter<Void>(getActivity(), url, request, callback, authToken) {
            @Override
            protected Result<Void> action() {
                if (method == Method.POST) {
                    return new Result<Void>(CloverOkHttpClient.instance(context).post(url, input, callback.getTypeClass(), authToken), null);
                }
                return new Result<Void>(CloverOkHttpClient.instance(context).get(url, callback.getTypeClass(), authToken), null);
            }
        };
        return task;
    }

    private void forgotClicked(String address) {
        final ForgetPasswordDialogFragment dialog = ForgetPasswordDialogFragment.newInstance();
        dialog.setEmailAddress(address, new ForgetPasswordDialogFragment.Listener() {
            @Override
            public void forgetEmailAdded(String address) {
                // The address comes from the dialog's listener, so the user may have edited it
                // after it was prefilled.
                ForgotPassword.Request req = new ForgotPassword.Request();
                req.emailAddress = address;
                Callback callback = new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Utils.showErrorDialog(getActivity(), getResources().getString(R.string.resetTitle),
                                getResources().getString(R.string.resetInfo, req.emailAddress));
                    }
                    @Override
                    public void onFailure(int code, String message) {
                        Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), message);
                    }
                    @Override
                    public void onTransportError(Throwable transportError, Context context) {
                        super.onTransportError(transportError, context);
                        Utils.displayErrorsShowNetworkError(getActivity(), transportError);
                    }
                };
                // This task is not stored in mTask, so it runs outside the login chain, ignores
                // the login guard, and loginStop never cancels it.
                AsyncTaskAdapter<Void> task = forgotPassword("", req, callback);
                task.withCancelDialog("", getResources().getString(R.string.processing)).execute();
            }
        });

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any fragment already shown under the "dialog" tag so two reset dialogs never
        // stack. addToBackStack lets the back button remove it.
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    /*
     * Display a dialog allowing the user to select from a list of Google accounts configured for the device
     * Used when the user selects the Google button and clicks thru to move ahead
     */
    private void showSelectAccountDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.L_engine_Select_a_Google_account));

        // Names are copied in array order, so the clicked index maps straight back to the matching
        // Account in gAccounts.
        String[] names = new String[gAccounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = gAccounts[i].name;
        }

        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                accountSelected(gAccounts[which]);
            }
        });

        // Cancelling the picker must clear the guard that the Google click handler set; without
        // this the login buttons would stay dead.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ALog.d(this, "Select Account Dialog cancelled");
                loginStop(false);
            }
        });

        builder.show();
    }

    /*
     * Called from the Google button click handler for configured google accounts.  After the account is selected
     * a token for that account is acquired from the account manager.
     */
    private void accountSelected(final Account account) {
        // Passing the activity lets the account manager show its own consent screen. With a null
        // handler the callback runs on the main thread, so it can start the next step and touch
        // the views.
        accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", null, getActivity(), new AccountManagerCallback<Bundle>() {
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is read before it is invalidated. The cached copy is dropped, so
                    // the next Google login gets a fresh token instead of a possibly stale one.
                    accountManager.invalidateAuthToken("com.google", authToken);
                    mEmail = account.name;
                    // A null password together with the token marks this as a Google login for
                    // accountAuth and its request.
                    mPassword = null;
                    mGoogleToken = authToken;
                    accountAuth();
                } catch (OperationCanceledException e) {
                    loginStop(false);
                    ALog.e(this, e, "got ex");
                } catch (Exception e) {
                    loginStop(false);
                    ALog.e(this, e, "got ex");
                }
            }

        }, null);
    }

   /**
    * Builds the account auth request with email and either the password or the Google token. The
    * adapter gets a null auth token, since no account token exists yet.
    */
   private AsyncTaskAdapter<AccountAuth> getAccountAuthToken(String email, String password, String googleToken, Callback<AccountAuth>
            callback) {
        String url = DeviceService.getDeviceService(getActivity()).buildUrl("/v2/internal/account/auth");
        AccountAuth.Request request = new AccountAuth.Request();
        request.email = email;
        request.password = password;
        request.googleAuthToken = googleToken;
        Utils.updateBaseRequest(request, null);

        AsyncTaskAdapter<AccountAuth> task = new AsyncTaskAdapter<AccountAuth>(getActivity(), url, request, callback, null) {
            @Override
            protected Result<AccountAuth> action() {
                ALog.d(this, "getAccountAuthToken");

                if (method == Method.POST) {
                    return new Result<AccountAuth>(CloverOkHttpClient.instance(context).post(url, input, callback.getTypeClass(), authToken), null);
                }
                return new Result<AccountAuth>(CloverOkHttpClient.instance(context).get(url, callback.getTypeClass(), authToken), null);
            }
        };
        return task;
    }

    /* Starts an account auth
    */
    private void accountAuth() {
        // The progress dialog is shown here on both paths. On the Google path this happens only
        // after the token arrives.
        showDialog();
        if (mPassword != null || mGoogleToken == null) {
            ALog.d(this, "login for %s", mEmail);
        }
        else {
            ALog.d(this, "google login for %s", mEmail);
        }

        // A non-null response stores the account id and token and moves to the merchant lookup. A
        // null body ends the login without an error dialog. An HTTP failure or a transport error
        // shows a dialog and ends it.
        Callback callback = new Callback<AccountAuth>() {
            @Override
            public void onSuccess(AccountAuth authResponse) {
                if (authResponse != null) {
                    mAccountId = authResponse.accountId;
                    mAccountToken = authResponse.token;
                    getAccountMerchants();
                }
                else {
                    loginStop(false);
                }
            }
            @Override
            public void onFailure(int code, String message) {
                    Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), message);
                    loginStop(false);
            }
            @Override
            public void onTransportError(Throwable transportError, Context context) {
                super.onTransportError(transportError, context);
                Utils.displayErrorsShowNetworkError(getActivity(), transportError);
                loginStop(false);
            }
        };

        AsyncTaskAdapter<AccountAuth> task = getAccountAuthToken(mEmail, mPassword, mGoogleToken, callback);
        // Stored before execute so a Cancel tap during the call reaches this task.
        mTask = task;
        task.execute();
    }

    private AsyncTaskAdapter<AccountMerchants> getAccountMerchants(String accountId, String token, Callback<AccountMerchants>
            callback) {
        // The account id goes into the path and the account token serves as the auth token; the
        // adapter is built without a request body.
        String url = DeviceService.getDeviceService(getActivity()).buildUrl("/v2/account/"+accountId+"/merchants");
        AsyncTaskAdapter<AccountMerchants> task = new AsyncTaskAdapter<AccountMerchants>(getActivity(), url, callback, token) {
            @Override
            protected Result<AccountMerchants> action() {
                ALog.d(this, "getAccountAuthToken");
                if (method == Method.POST) {
                    return new Result<AccountMerchants>(CloverOkHttpClient.instance(context).post(url, input, callback.getTypeClass(), authToken), null);
                }
                return new Result<AccountMerchants>(CloverOkHttpClient.instance(context).get(url, callback.getTypeClass(), authToken), null);
            }
        };
        return task;
    }

    /*
     * Makes a merchants service call, checks the response for list of merchants that are user has access to
     */
    private void getAccountMerchants() {
        ALog.d(this, "get merchants for accountId %s", mAccountId);

        Callback callback = new Callback<AccountMerchants>() {
            @Override
            public void onSuccess(AccountMerchants accountMerchants) {
                // No merchants ends the login silently. Exactly one is chosen without a prompt
                // while the progress dialog stays up. Two or more hide the progress dialog first
                // so the picker is not covered.
                if (accountMerchants != null && accountMerchants.merchants != null && accountMerchants.merchants.size() > 0) {
                    if (accountMerchants.merchants.size() == 1) {
                        merchantSelected(accountMerchants.merchants.get(0));
                    } else {
                        hideDialog();
                        showMerchantList(accountMerchants.merchants);
                    }
                } else {
                    loginStop(false);
                }
            }
            @Override
            public void onFailure(int code, String message) {
                    Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), message);
                    loginStop(false);
            }
            @Override
            public void onTransportError(Throwable transportError, Context context) {
                super.onTransportError(transportError, context);
                Utils.displayErrorsShowNetworkError(getActivity(), transportError);
                loginStop(false);
            }
        };

        AsyncTaskAdapter<AccountMerchants> task = getAccountMerchants(mAccountId, mAccountToken, callback);
        mTask = task;
        task.execute();
    }

    /*
     * Displays a list of merchants for user to select from
     */
    private void showMerchantList(final List<AccountMerchants.MerchantInfo> merchants) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.L_engine_Select_a_Merchant_account));

        String[] names = new String[merchants.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = merchants.get(i).name;
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog was hidden before the list appeared, so it is shown again
                // before the next network step starts.
                showDialog();
                merchantSelected(merchants.get(which));
            }
        });
        // Cancelling the merchant list ends the login; the account token stays in its field but is
        // not reused until a new login overwrites it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ALog.d(this, "Select Merchant Dialog cancelled");
                loginStop(false);
            }
        });
        builder.show();
    }

    private AsyncTaskAdapter<MerchantAuthToken> createMerchantAuth(MerchantAuthToken.Request request, String merchantId, Callback<MerchantAuthToken>
            callback) {
        String url = DeviceService.getDeviceService(getActivity()).buildUrl("/v2/merchant/"+merchantId+"/auth");
        // The account token is used twice: it authorizes the call and travels in the request body.
        // The merchant id comes only from the URL path.
        AsyncTaskAdapter<MerchantAuthToken> task = new AsyncTaskAdapter<MerchantAuthToken>(getActivity(), url, request, callback, request.token) {
            @Override
            protected Result<MerchantAuthToken> action() {
                if (method == Method.POST) {
                    return new Result<MerchantAuthToken>(CloverOkHttpClient.instance(context).post(url, input, callback.getTypeClass(), authToken), null);
                }
                return new Result<MerchantAuthToken>(CloverOkHttpClient.instance(context).get(url, callback.getTypeClass(), authToken), null);
            }
        };
        return task;
    }

    /*
     * Merchant has been selected.  Gets a merchant token and continues with obtaining locations for merchant
     */
    private void merchantSelected(AccountMerchants.MerchantInfo merchantInfo) {
        // The id goes into the merchant auth URL and the name is used only for logging.
        mMerchantId = merchantInfo.id;
        mMerchantName = merchantInfo.name;

        ALog.d(this, "merchant selected, name=%s, id=%s", mMerchantName, mMerchantId);

        final MerchantAuthToken.Request request = new MerchantAuthToken.Request();
        request.accountId = mAccountId;
        request.token = mAccountToken;
        Utils.updateBaseRequest(request, null);

        // On success the merchant token is stored and the location lookup starts; a null body ends
        // the login silently.
        Callback callback = new Callback<MerchantAuthToken>() {
            @Override
            public void onSuccess(MerchantAuthToken merchantAuthToken) {
                if (merchantAuthToken != null) {
                    mMerchantToken = merchantAuthToken.token;
                    getMerchantLocations();
                } else {
                    loginStop(false);
                }
            }
            @Override
            public void onFailure(int code, String message) {
                Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), message);
                loginStop(false);
            }
            @Override
            public void onTransportError(Throwable transportError, Context context) {
                super.onTransportError(transportError, context);
                Utils.displayErrorsShowNetworkError(getActivity(), transportError);
                loginStop(false);
            }
        };

        AsyncTaskAdapter<MerchantAuthToken> task = createMerchantAuth(request, mMerchantId, callback);
        mTask = task;
        task.execute();
    }

    /**
     * The URL names no merchant, so the merchant is identified only by the token passed as
     * authToken.
     */
    public AsyncTaskAdapter<MerchantLocationsResponse> getLoginLocations(String authToken, Callback<MerchantLocationsResponse> callback) {
        String url = DeviceService.getDeviceService(getActivity()).buildUrl("/cos/v1/merchant/locations");
        AsyncTaskAdapter<MerchantLocationsResponse> task = new AsyncTaskAdapter<MerchantLocationsResponse>(getActivity(), url, callback, authToken) {
            @Override
            protected Result<MerchantLocationsResponse> action() {
                if (method == Method.POST) {
                    return new Result<MerchantLocationsResponse>(CloverOkHttpClient.instance(context).post(url, input, callback.getTypeClass(), authToken), null);
                }
                return new Result<MerchantLocationsResponse>(CloverOkHttpClient.instance(context).get(url, callback.getTypeClass(), authToken), null);
            }
        };
        return task;
    }

    /*
     * Use a location service call to get a list of locations associated with the selected merchant
     * Depending on result count of the call displays a list dialog or moves forward with the single one.
     */
    private void getMerchantLocations() {
        ALog.d(this, "get merchant locations for %s", mMerchantName);

        Callback callback = new Callback<MerchantLocationsResponse>() {
            @Override
            public void onSuccess(MerchantLocationsResponse merchantLocationsResponse) {
                // The same selection rule as for merchants: none ends the login, one is used
                // directly, and several hide the progress dialog and open a picker.
                if (merchantLocationsResponse != null && merchantLocationsResponse.locations != null && merchantLocationsResponse.locations.size() > 0) {
                    if (merchantLocationsResponse.locations.size() == 1) {
                        locationSelected(merchantLocationsResponse.locations.get(0));
                    } else {
                        hideDialog();
                        showLocationList(merchantLocationsResponse.locations);
                    }
                } else {
                    loginStop(false);
                }
            }
            @Override
            public void onFailure(int code, String message) {
                Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), message);
                loginStop(false);
            }
            @Override
            public void onTransportError(Throwable transportError, Context context) {
                super.onTransportError(transportError, context);
                Utils.displayErrorsShowNetworkError(getActivity(), transportError);
                loginStop(false);
            }
        };

        // mMerchantToken must already be set by merchantSelected; this call runs only from that
        // step's success callback.
        AsyncTaskAdapter<MerchantLocationsResponse> task = getLoginLocations(mMerchantToken, callback);
        mTask = task;
        task.execute();

    }

    /*
     * Displays a list dialog containing locations for merchant
     */
    private void showLocationList(final List<MerchantLocation> locations) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.L_engine_Select_a_Location));

        // Names keep list order, so the clicked index selects the matching MerchantLocation.
        String[] names = new String[locations.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = locations.get(i).name;
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Shows the progress dialog again, since it was hidden before the location list
                // opened.
                showDialog();
                locationSelected(locations.get(which));
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ALog.d(this, "Select Location Dialog cancelled");
                loginStop(false);
            }
        });
        builder.show();
    }

    /*
     * The selected location for merchant.  There will be no more selections required to continue with login
     */
    private void locationSelected(MerchantLocation location) {
        // The last value the chain needs; processLogin reads it together with the token, account
        // id and email stored by earlier steps.
        mLocationId = location.id;
        mLocationName = location.name;

        ALog.d(this, "selected location, id=%s, name=%s", mLocationId, mLocationName);
        processLogin();
    }

    /*
     * Creates the merchant in the background and hands it to the login activity
     */
    public void processLogin() {
        // The merchant is built off the main thread. The task is typed to EngineMerchantImpl and
        // reads the fields filled in by earlier steps.
        AsyncTask<Void, Void, EngineMerchantImpl> task = new AsyncTask<Void, Void, EngineMerchantImpl>() {
            @Override
            protected EngineMerchantImpl doInBackground(Void... params) {
                return MerchantFactory.createMerchant(getActivity(), mMerchantToken, mLocationId, mLocationName, mAccountId, mEmail);
            }

            @Override
            protected void onPostExecute(EngineMerchantImpl merchant) {
                super.onPostExecute(merchant);
                // The progress dialog is hidden before either outcome, so the error dialog or the
                // activity's next screen is not covered.
                hideDialog();
                // A null merchant counts as a failure: an error dialog is shown and the guard is
                // cleared so the user can try again.
                if (merchant == null) {
                    Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), getString(R.string.L_engine_Failed_to_create_merchant));
                    loginStop(false);
                    return;
                }
                LoginActivity loginActivity = (LoginActivity) getActivity();
                // The merchant goes to the activity before loginStop(true), which then clears the
                // guard and the task reference.
                loginActivity.loginDone(merchant);
                loginStop(true);
            }

            @Override
            public void onCancelled(EngineMerchantImpl merchant) {
                super.onCancelled();
                if (merchant == null) {
                    Utils.showErrorDialog(getActivity(), getString(R.string.L_engine_Error), getString(R.string.L_engine_Failed_to_create_merchant));
                    loginStop(false);
                } else {
                    loginStop(true);
                }
            }

        };
        // Stored so the Cancel button can cancel merchant creation as well.
        mTask = task;
        task.execute();
    }

}
