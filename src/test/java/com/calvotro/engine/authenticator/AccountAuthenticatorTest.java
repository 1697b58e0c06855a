package com.calvotro.engine.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.engine.AndroidPlayer;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/** The merchant's tokens and the per-app tokens, as the account manager and AppAuthProvider hand them out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountAuthenticatorTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  public static final int POS_UID = 10_123;

  /**
   * AccountManager.getAuthToken as Android runs it for an authenticator with customTokens: the
   * account manager binds the authenticator the app declares and asks it, telling it the caller's
   * package and uid. Robolectric answers only from tokens stored in advance.
   */
  @Implements(AccountManager.class)
  public static class AuthenticatingAccountManager extends ShadowAccountManager {
    private static final Map<Context, IBinder> bound = new WeakHashMap<>();

    /** The declared authenticator service's binder, bound (on the main thread) once per application. */
    private static synchronized IBinder authenticator(Context app) {
      if (!bound.containsKey(app)) {
        bound.put(app, new AndroidPlayer((android.app.Application) app)
            .bind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName())));
      }
      return bound.get(app);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
        boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
      Context app = RuntimeEnvironment.getApplication();
      int uid = Binder.getCallingUid();
      String[] packages = app.getPackageManager().getPackagesForUid(uid);
      Bundle asked = options == null ? new Bundle() : new Bundle(options);
      asked.putInt(AccountManager.KEY_CALLER_UID, uid);
      asked.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, packages != null ? packages[0] : app.getPackageName());
      EngineRule.AccountManagerSession session = new EngineRule.AccountManagerSession();
      // the account manager (the system) calls the authenticator
      shadowOf((android.app.Application) app).grantPermissions(Process.myPid(), Process.SYSTEM_UID,
          "android.permission.ACCOUNT_MANAGER");
      ShadowBinder.setCallingUid(Process.SYSTEM_UID);
      try {
        android.accounts.IAccountAuthenticator.Stub.asInterface(authenticator(app))
            .getAuthToken(session, account, authTokenType, asked);
      } catch (RemoteException e) {
        throw new IllegalStateException(e);
      } finally {
        ShadowBinder.setCallingUid(uid);
      }
      final Bundle result = session.result.get();
      return new AccountManagerFuture<Bundle>() {
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public Bundle getResult() { return result; }
        @Override public Bundle getResult(long timeout, TimeUnit unit) { return result; }
      };
    }
  }

  /**
   * Binder's calling identity as Android keeps it: clearCallingIdentity makes the process itself the
   * caller until restoreCallingIdentity (Robolectric keeps the caller a test set), and the caller is
   * the thread's: a test calls in on the main thread, the app's other threads are the process itself.
   */
  @Implements(Binder.class)
  public static class CallingIdentity extends ShadowBinder {
    @Implementation
    protected static int getCallingUid() {
      return Looper.getMainLooper().isCurrentThread() ? ShadowBinder.getCallingUid() : Process.myUid();
    }

    @Implementation
    protected static long clearCallingIdentity() {
      long token = ((long) getCallingUid() << 32) | (getCallingPid() & 0xffffffffL);
      setCallingUid(Process.myUid());
      setCallingPid(Process.myPid());
      return token;
    }

    @Implementation
    protected static void restoreCallingIdentity(long token) {
      setCallingUid((int) (token >> 32));
      setCallingPid((int) token);
    }
  }

  /**
   * An app of the merchant, as the server lists it and the apps sync keeps it on the device: the
   * point of sale (com.example.pos, which may read the merchant) and the engine itself.
   */
  public static void addApps(EngineRule engine) {
    engine.server.put("/v2/merchant/M1/android_apps",
        "{\"id\":\"APP1\",\"uuid\":\"APP1\",\"packageName\":\"com.example.pos\",\"permissionMerchantRead\":true}");
    engine.server.put("/v2/merchant/M1/android_apps",
        "{\"id\":\"APP0\",\"uuid\":\"APP0\",\"packageName\":\"com.calvotro.engine\"}");
    for (String[] app : new String[][] {{"APP1", "com.example.pos"}, {"APP0", "com.calvotro.engine"}}) {
      ContentValues values = new ContentValues();
      values.put("uuid", app[0]);
      values.put("name", app[1]);
      values.put("package", app[1]);
      values.put("date", 0);
      values.put("version_code", 1);
      values.put("version_name", "1");
      values.put("apk_url", "");
      values.put("hash", "");
      engine.app.getContentResolver().insert(AppInfoContract.AppInfo.CONTENT_URI, values);
    }
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(POS_UID, "com.example.pos");
  }

  private static Bundle token(Account account, String type, Bundle options) throws Exception {
    return AccountManager.get(RuntimeEnvironment.getApplication()).getAuthToken(account, type, options, false, null, null)
        .getResult();
  }

  private long asked(String path) {
    return engine.server.received().stream().filter(r -> r.path.startsWith(path)).count();
  }

  @Test
  public void appTokens() throws Exception {
    MerchantServicesTest.activateShop(engine);
    addApps(engine);
    Account account = AccountManager.get(engine.app).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE)[0];

    // the merchant's token
    assertEquals(AccountManager.get(engine.app).getUserData(account, "merchant_token"),
        token(account, AccountAuthenticator.ACCOUNT_TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));

    // the app's token, fetched from the server, kept in the account, validated at most every 24 h
    ShadowBinder.setCallingUid(POS_UID);
    Bundle first = token(account, AccountAuthenticator.ACCOUNT_APP_TOKEN_TYPE, new Bundle());
    assertEquals("M1", first.getString("merchant_id"));
    assertEquals("APP1", first.getString("app_id"));
    String posToken = first.getString(AccountManager.KEY_AUTHTOKEN);
    assertTrue(AccountManager.get(engine.app).getUserData(account, "app_tokens_json").contains(posToken));
    assertEquals(1, asked("/v2/merchant/M1/apps/tokens/APP1"));
    assertEquals(posToken, token(account, AccountAuthenticator.ACCOUNT_APP_TOKEN_TYPE, new Bundle())
        .getString(AccountManager.KEY_AUTHTOKEN));
    assertEquals(1, asked("/v2/app/valid_token"));
    token(account, AccountAuthenticator.ACCOUNT_APP_TOKEN_TYPE, new Bundle());
    assertEquals(1, asked("/v2/app/valid_token"));

    // a token the server no longer takes is replaced when validation is forced
    engine.server.revokeAppTokens();
    Bundle force = new Bundle();
    force.putBoolean("force_validate", true);
    String newToken = token(account, AccountAuthenticator.ACCOUNT_APP_TOKEN_TYPE, force).getString(AccountManager.KEY_AUTHTOKEN);
    assertNotEquals(posToken, newToken);
    assertEquals(2, asked("/v2/merchant/M1/apps/tokens/APP1"));

    // AppAuthProvider answers the calling app, whichever package it names
    Bundle claim = new Bundle();
    claim.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, "com.calvotro.engine");
    Bundle auth = engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.appauth"), "auth", null, claim);
    assertEquals(auth.toString(), newToken, auth.getString(AccountManager.KEY_AUTHTOKEN));
    assertEquals("APP1", auth.getString("app_id"));

    // an app the merchant does not have gets no token
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(POS_UID + 1, "com.example.other");
    ShadowBinder.setCallingUid(POS_UID + 1);
    Bundle none = token(account, AccountAuthenticator.ACCOUNT_APP_TOKEN_TYPE, new Bundle());
    assertEquals(-3, none.getInt(AccountManager.KEY_ERROR_CODE));
    ShadowBinder.reset();
  }
}
