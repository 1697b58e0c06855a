package com.calvotro.engine;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the parts of Android that Robolectric does not: it runs the services the app starts, the
 * syncs it requests (through the sync service the manifest declares for the authority, as the sync
 * manager binds it), the alarms that are due, and delivers boot. What it did is kept in
 * servicesRun (each start's action, or its service's simple name), syncsRun ("authority account
 * result"), alarmsFired, and unhandled (the starts that no declared service answers).
 */
public final class AndroidPlayer {

  private static final long WAIT_MS = 60_000;
  private static final long WORKER_WAIT_MS = 3_000;

  private final Application app;
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private final Map<String, Integer> syncsDone = new HashMap<>();
  public final List<String> servicesRun = new ArrayList<>();
  public final List<String> syncsRun = new ArrayList<>();
  public final List<String> alarmsFired = new ArrayList<>();
  public final List<Intent> unhandled = new ArrayList<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  private final Map<String, CountDownLatch> workersDone = new HashMap<>();

  public AndroidPlayer(Application app) {
    this.app = app;
  }

  /** Runs started services, requested syncs and due alarms until none is left. */
  public void play() {
    idle();
    for (int round = 0; round < 50; round++) {
      boolean acted = runStartedServices();
      acted |= runRequestedSyncs();
      acted |= fireDueAlarms();
      if (!acted) {
        return;
      }
    }
    throw new IllegalStateException("the app keeps starting work: " + servicesRun + " " + syncsRun);
  }

  /** Sends BOOT_COMPLETED to the receivers that ask for it, then plays what they start. */
  public void boot() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    play();
  }

  /**
   * Runs each started service as Android does: created once, onStartCommand on the main thread
   * (a service stopped with stopService is destroyed), then waits (at most WORKER_WAIT_MS after the last start) until the services' worker threads
   * have handled what they were given; a service that stopped itself after its last start is
   * destroyed.
   */
  public boolean runStartedServices() {
    boolean acted = false;
    List<CountDownLatch> marks = new ArrayList<>();
    long end = System.currentTimeMillis() + WORKER_WAIT_MS;
    do {
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        acted = true;
        end = System.currentTimeMillis() + WORKER_WAIT_MS;
        servicesRun.add(intent.getAction() != null ? intent.getAction()
            : intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf('.') + 1));
        ServiceInfo info = resolve(intent);
        if (info == null) {
          unhandled.add(intent);
          continue;
        }
        ServiceController<? extends Service> controller = running.get(info.name);
        if (controller == null) {
          controller = Robolectric.buildService(serviceClass(info), intent).create();
          running.put(info.name, controller);
        }
        lastStartIds.put(info.name, servicesRun.size());
        controller.withIntent(intent).startCommand(0, servicesRun.size());
        workersDone.put(info.name, postToWorkers(controller.get()));
        marks.add(workersDone.get(info.name));
      }
      while ((intent = shadowOf(app).getNextStoppedService()) != null) {
        ServiceInfo info = resolve(intent);
        if (info != null && running.containsKey(info.name)) {
          running.remove(info.name).destroy();
          acted = true;
        }
      }
      idle();
    } while (!handled(marks) && System.currentTimeMillis() < end && sleep());
    for (String name : new ArrayList<>(running.keySet())) {
      Service service = running.get(name).get();
      if (shadowOf(service).isStoppedBySelf() && Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(name))
          && workersDone.get(name).getCount() == 0) {
        running.remove(name).destroy();
      }
    }
    return acted;
  }

  /** The process has died: its services are gone with it (the next start creates them anew). */
  public void processDied() {
    running.clear();
  }

  /** Binds a declared service as another app would and returns its binder. */
  public IBinder bind(Intent intent) {
    ServiceInfo info = resolve(intent);
    if (info == null) {
      throw new IllegalArgumentException("no service declared for " + intent);
    }
    ServiceController<? extends Service> controller = running.get(info.name);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass(info), intent).create();
      running.put(info.name, controller);
    }
    return controller.get().onBind(intent);
  }

  /**
   * Answers the app's own binds of intent (its action and package; the binder is the one intent's extras get)
   * with the declared service's binder, as Android does.
   */
  public void answerBinds(Intent intent) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, resolve(intent).name), bind(intent));
  }

  /** Runs each sync requested since the last call through the sync service declared for its authority. */
  public boolean runRequestedSyncs() {
    boolean acted = false;
    for (Map.Entry<String, ServiceInfo> adapter : syncAdapters().entrySet()) {
      String[] typeAndAuthority = adapter.getKey().split(" ", 2);
      for (Account account : AccountManager.get(app).getAccountsByType(typeAndAuthority[0])) {
        String key = typeAndAuthority[1] + " " + account.name;
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, typeAndAuthority[1]);
        int done = syncsDone.containsKey(key) ? syncsDone.get(key) : 0;
        if (status == null || status.syncRequests <= done) {
          continue;
        }
        syncsDone.put(key, status.syncRequests);
        acted = true;
        syncsRun.add(typeAndAuthority[1] + " " + sync(adapter.getValue(), typeAndAuthority[1], account,
            status.syncExtras == null ? new Bundle() : status.syncExtras));
      }
    }
    return acted;
  }

  /** Runs one sync of the authority for the account now, through the sync service declared for it. */
  public String sync(String authority, Account account) {
    ServiceInfo info = syncAdapters().get(account.type + " " + authority);
    if (info == null) {
      throw new IllegalArgumentException("no sync service declared for " + authority);
    }
    return sync(info, authority, account, new Bundle());
  }

  /** Fires the alarms due by now (elapsed or wall clock, by their type), as the alarm manager does. */
  public boolean fireDueAlarms() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    boolean acted = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
      long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
      if (alarm.triggerAtTime <= now) {
        alarmsFired.add(alarm.operation != null ? String.valueOf(shadowOf(alarm.operation).getSavedIntent()) : alarm.getTag());
        alarms.fireAlarm(alarm);
        acted = true;
      }
    }
    idle();
    return acted;
  }

  /** The intents broadcast so far, copied at once: the app's threads may broadcast meanwhile. */
  public List<Intent> broadcasts() {
    return new ArrayList<>(shadowOf(app).getBroadcastIntents());
  }

  /** Waits (running the main looper meanwhile) until condition holds, as the app's threads work. */
  public <T> T await(Callable<T> condition) {
    long end = System.currentTimeMillis() + WAIT_MS;
    try {
      T value;
      while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
        if (System.currentTimeMillis() > end) {
          throw new IllegalStateException("waited in vain for " + condition);
        }
        idle();
        Thread.sleep(10);
      }
      return value;
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
    }
  }

  private String sync(ServiceInfo info, String authority, Account account, Bundle extras) {
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(bind(new Intent("android.content.SyncAdapter")
        .setClassName(app, info.name)));
    final CountDownLatch finished = new CountDownLatch(1);
    final SyncResult[] result = new SyncResult[1];
    ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager runs in the system
    try {
      adapter.startSync(new ISyncContext.Stub() {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult syncResult) {
          result[0] = syncResult;
          finished.countDown();
        }
      }, authority, account, extras);
    } catch (android.os.RemoteException e) {
      throw new IllegalStateException(e);
    } finally {
      ShadowBinder.setCallingUid(Process.myUid());
    }
    await(() -> finished.await(0, TimeUnit.MILLISECONDS));
    return result[0] == null ? "finished" : result[0].toDebugString().isEmpty() ? "ok" : result[0].toDebugString();
  }

  /** The authorities the manifest declares a sync service for. */
  public List<String> syncAuthorities() {
    List<String> authorities = new ArrayList<>();
    for (String typeAndAuthority : syncAdapters().keySet()) {
      authorities.add(typeAndAuthority.split(" ", 2)[1]);
    }
    return authorities;
  }

  /** The sync services the manifest declares, by "accountType authority" of their sync-adapter xml. */
  private Map<String, ServiceInfo> syncAdapters() {
    Map<String, ServiceInfo> adapters = new LinkedHashMap<>();
    PackageManager pm = app.getPackageManager();
    for (ResolveInfo ri : pm.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()),
        PackageManager.GET_META_DATA)) {
      try (XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter")) {
        while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
          if (xml.getEventType() == XmlResourceParser.START_TAG && "sync-adapter".equals(xml.getName())) {
            String ns = "http://schemas.android.com/apk/res/android";
            adapters.put(xml.getAttributeValue(ns, "accountType") + " " + xml.getAttributeValue(ns, "contentAuthority"),
                ri.serviceInfo);
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("sync adapter xml of " + ri.serviceInfo.name, e);
      }
    }
    return adapters;
  }

  private ServiceInfo resolve(Intent intent) {
    ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
    return ri == null ? null : ri.serviceInfo;
  }

  @SuppressWarnings("unchecked")
  private Class<? extends Service> serviceClass(ServiceInfo info) {
    try {
      return (Class<? extends Service>) Class.forName(info.name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Posts a mark behind what the service's worker threads (an IntentService's) were given. */
  private CountDownLatch postToWorkers(Service service) {
    List<Looper> loopers = new ArrayList<>();
    for (Class<?> c = service.getClass(); c != Service.class; c = c.getSuperclass()) {
      for (java.lang.reflect.Field field : c.getDeclaredFields()) {
        if (field.getType() == Looper.class && ReflectionHelpers.getField(service, field.getName()) != null) {
          loopers.add(ReflectionHelpers.<Looper>getField(service, field.getName()));
        }
      }
    }
    CountDownLatch handled = new CountDownLatch(loopers.size());
    for (Looper looper : loopers) {
      new Handler(looper).post(handled::countDown);
    }
    return handled;
  }

  private boolean handled(List<CountDownLatch> marks) {
    for (CountDownLatch mark : marks) {
      if (mark.getCount() > 0) {
        return false;
      }
    }
    return shadowOf(app).peekNextStartedService() == null;
  }

  private static boolean sleep() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
