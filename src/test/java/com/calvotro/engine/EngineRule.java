package com.calvotro.engine;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.calvotro.config.CloverConfig;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.platform.PlatformKeyStoreProvider;
import com.calvotro.stubs.platform.PlatformServiceProvider;
import com.calvotro.stubs.platform.PlatformSettingsProvider;
import com.calvotro.stubs.server.MerchantServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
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
 * dropped), lets Robolectric create EngineApplication from the manifest and runs what its onCreate
 * started. The test class needs {@code @LazyApplication(LazyLoad.ON)} so that the stand-ins are
 * there before the application's onCreate.
 * activate(code) adds a merchant by code as another app does, through the account manager; android
 * plays the rest of Android (started services, requested syncs, due alarms, boot).
 */
public class EngineRule extends ExternalResource {

  public final MerchantServer server;
  public PlatformSettingsProvider settings;
  public PlatformServiceProvider platform;
  public PlatformKeyStoreProvider keyStore;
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
    settings = PlatformSettingsProvider.registerBeforeApplication();
    settings.put(CloverSettings.Merchant.TABLE, CloverConfig.SETTINGS_IP, server.host());
    for (Map.Entry<String, String> setting : provisioned.entrySet()) {
      settings.put(CloverSettings.Merchant.TABLE, setting.getKey(), setting.getValue());
    }
    platform = PlatformServiceProvider.registerBeforeApplication();
    // the device identity the platform was provisioned with, which the engine's older HTTP client uses
    keyStore = PlatformKeyStoreProvider.registerBeforeApplication();
    keyStore.put("device_auth", server.deviceIdentity(Build.SERIAL), Build.SERIAL);
    app = (EngineApplication) RuntimeEnvironment.getApplication();
    // on the device the engine is installed as a system app, which the engine's own caller checks
    // (SignatureValidator's strict mode: system and com.calvotro.) let through
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
    Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    android = new AndroidPlayer(app);
    android.play();
  }

  @Override
  protected void after() {
    try {
      server.shutdown();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Adds a merchant by activation code as another app does with AccountManager.addAccount: plays
   * the account manager, which binds the authenticator service the manifest declares for
   * com.calvotro.account and calls its addAccount. Returns the authenticator's result (the
   * account's name and the merchant's, or the error code and message).
   */
  public Bundle activate(String code) {
    Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
        android.bind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName())));
    final AtomicReference<Bundle> result = new AtomicReference<>();
    final Bundle options = new Bundle();
    options.putString(AccountAuthenticator.USER_DATA_ACTIVATION_CODE, code);
    // the account manager's session: the first answer closes it, later ones are dropped
    final IAccountAuthenticatorResponse.Stub session = new IAccountAuthenticatorResponse.Stub() {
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
    };
    // the account manager calls the authenticator on one of the app's binder threads
    new Thread(() -> {
      try {
        authenticator.addAccount(session, AccountAuthenticator.ACCOUNT_TYPE, null, null, options);
      } catch (RemoteException e) {
        throw new IllegalStateException(e);
      }
    }, "Binder:addAccount").start();
    return android.await(result::get);
  }

  /**
   * A new process has none of the app's singletons: drops every static field of an app class that
   * holds an instance of its own class (or a Context) and was set by an earlier test in this
   * Robolectric sandbox, which keeps loaded classes from test to test.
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
      for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
            && (field.getType() == field.getDeclaringClass() || Context.class.isAssignableFrom(field.getType()))) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
  }
}
