package com.calvotro.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.RemoteException;

import com.calvotro.config.CloverConfig;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.push.PushService;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.platform.PlatformKeyStoreProvider;
import com.calvotro.stubs.platform.PlatformServiceProvider;
import com.calvotro.stubs.platform.PlatformSettingsProvider;
import com.calvotro.stubs.server.MerchantServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start of every job test. It starts the merchant's server stand-in on this machine,
 * registers the platform's providers (its settings, with clover_local_ip pointing at that server,
 * and its service provider), starts the process afresh (the app's singletons of an earlier test
 * dropped), lets Robolectric create EngineApplication from the manifest (a system app of the
 * device's image), runs what its onCreate started and waits until the device has registered with
 * the server. The test class needs {@code @LazyApplication(LazyLoad.ON)} so that the stand-ins are
 * there before the application's onCreate. activate(code) adds a merchant by code as another app
 * does, through the account manager; android plays the rest of Android (started services,
 * requested syncs, due alarms, boot).
 */
public class EngineRule extends ExternalResource {

  public final MerchantServer server;
  public PlatformSettingsProvider settings;
  public PlatformServiceProvider platform;
  public PlatformKeyStoreProvider keystore;
  public EngineApplication app;
  public AndroidPlayer android;
  private final Map<String, String> provisioned = new LinkedHashMap<>();

  public EngineRule() {
    try {
      server = new MerchantServer();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A platform setting the device holds before the engine starts (e.g. the merchant_id it was provisioned for). */
  public EngineRule provisioned(String name, String value) {
    provisioned.put(name, value);
    return this;
  }

  @Override
  protected void before() throws Throwable {
    if (RuntimeEnvironment.application != null) {
      throw new IllegalStateException("the application exists already: annotate the test class with @LazyApplication(LazyLoad.ON)");
    }
    server.start();
    dropSingletons();
    // Robolectric reads its sticky broadcasts unguarded while the app's threads send new ones: it reads a copy
    ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents",
        new LinkedHashMap<String, Intent>() {
          @Override
          public synchronized Intent put(String action, Intent intent) {
            return super.put(action, intent);
          }

          @Override
          public synchronized Collection<Intent> values() {
            return new ArrayList<>(super.values());
          }
        });
    settings = PlatformSettingsProvider.registerBeforeApplication();
    settings.put(CloverSettings.Merchant.TABLE, CloverConfig.SETTINGS_IP, server.host());
    for (Map.Entry<String, String> setting : provisioned.entrySet()) {
      settings.put(CloverSettings.Merchant.TABLE, setting.getKey(), setting.getValue());
    }
    platform = PlatformServiceProvider.registerBeforeApplication();
    keystore = PlatformKeyStoreProvider.registerBeforeApplication();
    app = (EngineApplication) RuntimeEnvironment.getApplication();
    platform.attachInfo(app, null);
    // on the device the engine is installed as a system app, which the engine's own caller checks
    // (SignatureValidator's strict mode: system and com.calvotro.) let through
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
    Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    android = new AndroidPlayer(app);
    android.play();
    android.await(() -> DeviceService.getDeviceService(app).getDeviceId());
  }

  @Override
  protected void after() {
    if (android != null) {
      endPush();
    }
    try {
      server.shutdown();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Starts the process again on the data the app keeps (accounts, preferences, databases, files):
   * drops the app's singletons, creates a new EngineApplication on the same base context, runs its
   * onCreate and what that starts.
   */
  public void restart() throws Exception {
    android.play();
    endPush();
    android.processDied();
    dropSingletons();
    EngineApplication next = new EngineApplication();
    ReflectionHelpers.callInstanceMethod(next, "attach", ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
    next.onCreate();
    app = next;
    android.play();
  }

  /**
   * The push connections (PushService's runners, on threads Robolectric keeps, and RxPushService)
   * end with the process: stopped as the app stops them.
   */
  private void endPush() {
    PushService.stopAll(app);
    android.runStartedServices();
    endCrashQueue();
  }

  /**
   * The crash send queue's worker loops on a static executor that the next process would share
   * here (its queue then never ran): it ends with the process too.
   */
  private static void endCrashQueue() {
    String name = "com.calvotro.engine.crash.CrashSendQueue";
    Object queue = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(EngineRule.class.getClassLoader(), name), "INSTANCE");
    if (queue == null) {
      return;
    }
    ReflectionHelpers.setField(queue, "running", false);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().startsWith(name)) {
          thread.interrupt();
          break;
        }
      }
    }
  }

  /**
   * Adds a merchant by activation code as another app does with AccountManager.addAccount: plays
   * the account manager, which binds the authenticator service the manifest declares for
   * com.calvotro.account and calls its addAccount. Returns the authenticator's result (the
   * account's name and the merchant's, or the error code and message).
   */
  public Bundle activate(String code) {
    IAccountAuthenticator authenticator = authenticator();
    final Bundle options = new Bundle();
    options.putString(AccountAuthenticator.USER_DATA_ACTIVATION_CODE, code);
    final AccountManagerSession session = new AccountManagerSession();
    // the account manager calls the authenticator on one of the app's binder threads
    new Thread(() -> {
      try {
        authenticator.addAccount(session, AccountAuthenticator.ACCOUNT_TYPE, null, null, options);
      } catch (RemoteException e) {
        throw new IllegalStateException(e);
      }
    }, "Binder:addAccount").start();
    return android.await(session.result::get);
  }

  /**
   * A device provisioned for a merchant, as the jobs that sync its data start: the merchant
   * (JSON of its properties, with its id) and its owner (JSON of the employee) on the server, the
   * device activated by code, its identity (which the older HTTP client signs with) in the
   * platform's key store and its id in the platform's settings. Returns the merchant's account.
   */
  public Account activated(String merchant, String owner) throws Exception {
    String id = new JSONObject(merchant).getString("id");
    server.addMerchant(merchant);
    server.put("/v3/merchants/" + id + "/employees", owner);
    server.addActivationCode("code-" + id, id);
    activate("code-" + id);
    android.play();
    provisionDevice();
    return CloverAccount.getAccount(app);
  }

  /** The device's identity (which the older HTTP client signs with) in the platform's key store and its id in its settings. */
  public void provisionDevice() throws Exception {
    String device = DeviceService.getDeviceService(app).getDeviceId();
    keystore.provision("device_auth", server.deviceCertificate(device), device.toCharArray());
    settings.put(CloverSettings.Merchant.TABLE, "device_id", device);
  }

  /** The authenticator the account manager binds for com.calvotro.account (the service the manifest declares). */
  public IAccountAuthenticator authenticator() {
    Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    return IAccountAuthenticator.Stub.asInterface(
        android.bind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName())));
  }

  /** The account manager's session with the authenticator: the first answer closes it, later ones are dropped. */
  public static final class AccountManagerSession extends IAccountAuthenticatorResponse.Stub {
    public final AtomicReference<Bundle> result = new AtomicReference<>();

    @Override
    public void onResult(Bundle value) {
      result.compareAndSet(null, value);
    }

    @Override
    public void onRequestContinued() {
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
      Bundle error = new Bundle();
      error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
      error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
      result.compareAndSet(null, error);
    }
  }

  /**
   * A new process has none of the app's singletons. Robolectric keeps loaded classes from test to
   * test, so this drops what an earlier test left in the app's static fields: each instance of the
   * field's own class and each Context, database helper or sync adapter (they hold the old
   * process's context), and it empties the static maps of database helpers and of the instances of
   * the class or of its nested classes (such as the authenticator's app tokens by account).
   */
  private static void dropSingletons() throws Exception {
    ClassLoader loader = EngineRule.class.getClassLoader();
    Method isLoaded = loader.getClass().getMethod("isClassLoaded", String.class);
    Path classes = Paths.get(loader.getResource("com/calvotro/engine/EngineApplication.class").toURI())
        .getParent().getParent().getParent().getParent();
    List<String> names;
    try (Stream<Path> files = Files.walk(classes)) {
      names = files.map(f -> classes.relativize(f).toString()).filter(n -> n.endsWith(".class"))
          .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
    }
    names.add("com.evernote.android.job.JobManager");
    for (String name : names) {
      if (!(Boolean) isLoaded.invoke(loader, name)) {
        continue;
      }
      Field[] fields;
      try {
        fields = Class.forName(name, false, loader).getDeclaredFields();
      } catch (NoClassDefFoundError e) {
        // a library's class for a service not here (android-job's GCM proxy, loaded once a job is cancelled)
        continue;
      }
      for (Field field : fields) {
        Class<?> type = field.getType();
        if (!Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        field.setAccessible(true);
        if (Map.class.isAssignableFrom(type)) {
          Map<?, ?> map = (Map<?, ?>) field.get(null);
          Class<?> held = map == null || map.isEmpty() ? null : map.values().iterator().next().getClass();
          // (a map from nested instances to nested instances is a table the class's static block fills)
          if (held != null && (held == field.getDeclaringClass() || holdsContext(held)
              || held.getEnclosingClass() == field.getDeclaringClass() && map.keySet().iterator().next().getClass() != held)) {
            try {
              map.clear();
            } catch (UnsupportedOperationException constant) {
              // a class's unmodifiable table, made once and the same in every process
            }
          }
        } else if (!Modifier.isFinal(field.getModifiers()) && (type == field.getDeclaringClass() || holdsContext(type))) {
          field.set(null, null);
        }
      }
    }
  }

  private static boolean holdsContext(Class<?> type) {
    return Context.class.isAssignableFrom(type) || SQLiteOpenHelper.class.isAssignableFrom(type)
        || AbstractThreadedSyncAdapter.class.isAssignableFrom(type);
  }
}
