/*
 * Receives push broadcasts, wraps each in an AppNotification and dispatches on its appEvent string
 * to a handler. A handler may start a service, schedule a job, sync a provider or send another
 * broadcast. Broadcasts marked with the fromEngine extra are dropped at once. Those marked with
 * the intercept extra go to onReceiveIntercept instead of the main dispatcher. In onReceive,
 * device-level events are checked first and run without an active merchant; every later event is
 * dropped when MerchantFactory.getActive returns null. Handlers that parse the JSON payload catch
 * and log their own errors, and the Intent-level onReceive catches whatever else escapes.
 */
package com.calvotro.engine.push;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.LoadKey;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.csf.Csf;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.RebootActivity;
import com.calvotro.engine.io.ScheduledTaskService;
import com.calvotro.engine.order.BlacklistService;
import com.calvotro.engine.order.FireOrderService;
import com.calvotro.engine.services.CloverRomServicesManager;
import com.calvotro.engine.services.SendRecoveryLogsService;
import com.calvotro.engine.setplatformlogging.SetPlatformLoggingEventJob;
import com.calvotro.engine.sync.ActivityAwareSync;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v1.app.AppNotification;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineNotificationReceiver extends BroadcastReceiver {

  /**
   * Values of AppNotification.appEvent matched by the two dispatchers; only EVENT_SYNC is visible
   * outside this class.
   */
  public static final String EVENT_SYNC = "sync";
  private static final String EVENT_CONTENT = "content";
  private static final String EVENT_APPS = "apps";
  private static final String EVENT_ROM_UPGRADE = "rom_upgrade";
  private static final String EVENT_DROP_TASK_QUEUE_ITEM = "drop_task_queue_item";
  private static final String EVENT_MASTER_CLEAR = "master_clear";
  private static final String EVENT_LOADKEY = "reloadkey";
  private static final String EVENT_KEEPALIVE = "keepalive";
  private static final String EVENT_ITEM_SYNC = "item_sync";
  private static final String EVENT_FIRE_ORDER = "fire_order";
  private static final String EVENT_SEND_DEBUG = "send_debug";
  private static final String EVENT_REFRESH_MERCHANT_PROPS = "refresh_merchant_props";
  private static final String EVENT_FAILED_TRANSACTION = "failed_transaction";
  private static final String EVENT_REBOOT = "reboot";
  private static final String EVENT_CHECK_INTEGRITY = "check_integrity";
  private static final String EVENT_SB_UPDATE = "sb_update";
  private static final String EVENT_SB_DEBUG = "sb_debug";
  private static final String EVENT_SEND_RECOVERY_LOGS = "send_recovery_logs";
  private static final String EVENT_SET_PLATFORM_LOGGING = "set_platform_logging";
  private static final String EVENT_SET_SYNC_TOKEN = "set_sync_token";
  private static final String EVENT_FAULT = "fault";

  /**
   * Boolean extra name; when true on an incoming broadcast, the notification is routed to
   * onReceiveIntercept.
   */
  public static final String EXTRA_INTERCEPT = "com.calvotro.intent.action.PUSH_INTERCEPT";

  /**
   * Package that the system update check broadcast is restricted to when
   * CloverRomServicesManager.isNewCsf is true.
   */
  public final static String CLOVER_SERVICES_FRAMEWORK_PACKAGE_NAME = "com.calvotro.android.csf";

  /**
   * Keys of the sync payload: an array of authority names plus optional per-authority maps of
   * views and sync tokens.
   */
  private final static String AUTHORITY_VIEW_MAP = "authorityViewMap";
  private final static String AUTHORITIES = "authorities";
  private static final String AUTHORITY_SYNC_TOKEN_MAP = "authoritySyncTokenMap";

  /**
   * Set on the broadcast that refreshMerchantProperties sends, so a copy delivered back to this
   * receiver is dropped by the check at the top of onReceive.
   */
  private static final String FROM_ENGINE_EXTRA = "fromEngine";

  /**
   * The check runs in IntegrityCheckService, which calls content providers on its worker thread
   * rather than in the receiver; the raw payload travels in EXTRA_EVENT_DATA.
   */
  private void integrityCheck(Context context, String eventData) {
    Intent intent = new Intent(context, IntegrityCheckService.class)
        .putExtra(IntegrityCheckService.EXTRA_EVENT_DATA, eventData);
    context.startService(intent);
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Don't take stuff originating from the engine
    if(intent.getBooleanExtra(FROM_ENGINE_EXTRA, false)) {
      return;
    }

    try {
      // The intercept extra defaults to false, so ordinary broadcasts take the main dispatcher.
      if (!intent.getBooleanExtra(EXTRA_INTERCEPT, false)) {
        onReceive(context, new AppNotification(intent));
      } else {
        onReceiveIntercept(context, new AppNotification(intent));
      }
    } catch (Exception e) {
      // Any exception from the dispatchers is logged as a warning here instead of propagating out
      // of broadcast delivery.
      ALog.w(this, e, "Unhandled exception");
    }
  }

  /**
   * The order of checks matters: the events handled before the merchant lookup work on a device
   * with no active merchant, while the events after it are silently ignored in that case, unknown
   * ones included.
   */
  public void onReceive(Context context, AppNotification appNotification) {
    String appEvent = appNotification.appEvent;
    String data = appNotification.payload;

    if (EVENT_ROM_UPGRADE.equals(appEvent)) {
      romUpgrade(context, data);
      return;
    }

    if (EVENT_MASTER_CLEAR.equals(appEvent)) {
      masterClear(context, data);
      return;
    }

    // Only the event name reaches the executor package; the payload is not copied into the
    // forwarded intent.
    if (EVENT_SB_UPDATE.equals(appEvent) || EVENT_SB_DEBUG.equals(appEvent)) {
      // notify the payment-executor APK if there's an SBUpdate to be processed
      Intent executorIntent = new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION");
      executorIntent.putExtra("appEvent", appEvent);
      executorIntent.setPackage("com.calvotro.payment.executor.secure");
      context.sendBroadcast(executorIntent);
      return;
    }

    if (EVENT_SEND_DEBUG.equals(appEvent)) {
      sendDebug(context);
      return;
    }

    if (EVENT_REBOOT.equals(appEvent)) {
      reboot(context);
      return;
    }

    if (EVENT_SEND_RECOVERY_LOGS.equals(appEvent)) {
      context.startService(new Intent(context, SendRecoveryLogsService.class));
      return;
    }

    if (EVENT_SET_PLATFORM_LOGGING.equals(appEvent)) {
      SetPlatformLoggingEventJob.scheduleNow(data);
      return;
    }

    // A null merchant ends handling here with no log, so even unknown events go unreported.
    EngineMerchantImpl merchant = MerchantFactory.getActive(context);
    if(merchant == null) return;

    if (EVENT_APPS.equals(appEvent)) {
      // The apps provider is synced first, then the new-apps provider, with "push" passed as the
      // second argument.
      merchant.sync("com.calvotro.apps", true);
      merchant.syncNewAppsProvider(true, "push");
    } else if (EVENT_CONTENT.equals(appEvent)) {
      new ContentPushHandler(context).handleContentPush(data, merchant.getAccount());
    } else if (EVENT_SYNC.equals(appEvent)) {
      sync(context, merchant, data);
    } else if (EVENT_ITEM_SYNC.equals(appEvent)) {
      itemSync(merchant);
    } else if (EVENT_REFRESH_MERCHANT_PROPS.equals(appEvent)) {
      refreshMerchantProperties(context, merchant);
    } else if (EVENT_LOADKEY.equals(appEvent)) {
      loadKey(context, merchant);
    } else if (EVENT_KEEPALIVE.equals(appEvent)) {
      // nothing to do for keepalive
    } else if (EVENT_FIRE_ORDER.equals(appEvent)) {
      fireOrder(context, merchant, data);
    } else if (EVENT_DROP_TASK_QUEUE_ITEM.equals(appEvent)) {
      dropTaskQueueItem(context, data);
    } else if (EVENT_CHECK_INTEGRITY.equals(appEvent)) {
      integrityCheck(context, data);
    } else if (EVENT_SET_SYNC_TOKEN.equals(appEvent)) {
      PushSetSyncTokenService.handle(context, data);
    } else if (EVENT_FAULT.equals(appEvent)) {
      PushFaultService.handle(context, data);
    } else {
      // Reached only with an active merchant and an event matching none of the names above.
      ALog.w(this, "Unhandled push event: %s", appEvent);
    }
  }

  /**
   * Only failed_transaction has a handler. The merchant check comes first, so without an active
   * merchant even that event is ignored.
   */
  public void onReceiveIntercept(Context context, AppNotification appNotification) {
    String appEvent = appNotification.appEvent;
    String data = appNotification.payload;

    EngineMerchantImpl merchant = MerchantFactory.getActive(context);
    if(merchant == null) return;

    if (EVENT_FAILED_TRANSACTION.equals(appEvent)) {
      ALog.d(this, "intercepted failed transaction %s", data);
      String paymentId = null;
      try {
        JSONObject o = new JSONObject(data);
        // The payload must be a JSON object with a string "paymentId", for example
        // {"paymentId":"P1"} gives paymentId "P1".
        paymentId = o.getString("paymentId");
      } catch (Exception e) {
        ALog.w(this, "bad payload in FAILED_TRANSACTION push message: %s", data);
      }
      BlacklistService.removeBlacklistedPayment(context, paymentId);
    }
    else {
      ALog.d(this, "no intercept handler for event %s", appEvent);
    }
  }

  /**
   * Reloads keys for the active merchant's id, passing true as the third argument.
   */
  private static void loadKey(Context context, EngineMerchantImpl merchant) {
    LoadKey.start(context, merchant.getId(), true);
  }

  /**
   * With the new CSF the reboot is delegated with no permission check here. Otherwise the REBOOT
   * permission must be held by the caller or this app; without it the method returns, logging only
   * in debug builds.
   */
  private static void reboot(Context context) {
    if(CloverRomServicesManager.isNewCsf(context)) {
      CloverRomServicesManager.reboot(context);
    } else {
      if (context.checkCallingOrSelfPermission(Manifest.permission.REBOOT) !=
              PackageManager.PERMISSION_GRANTED) {
        if (LogConfig.DEBUG) {
          ALog.w(EngineNotificationReceiver.class, "unable to reboot because of insufficient permission");
        }
        return;
      }

      Intent rebootIntent = new Intent(context, RebootActivity.class);
      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's non-Activity
      // context.
      rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(rebootIntent);
    }
  }

  private static void sendDebug(Context context) {
    final Csf csf = Csf.instance(context);
    csf.sendDebug();
  }

	/**
	 * The broadcast is sent whether or not merchant is null. It names no package and carries only
	 * the event name and the fromEngine flag.
	 */
	private static void refreshMerchantProperties(Context context, EngineMerchantImpl merchant) {
		if (merchant != null) {
			// Sync merchants provider
			merchant.sync("com.calvotro.merchants", true);
			// Sync entitlements provider
			merchant.sync("com.calvotro.entitlements", true);
		}
		// Forward merchant properties push message to all clients of interest
		Intent intent = new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION");
		intent.putExtra("appEvent", EVENT_REFRESH_MERCHANT_PROPS);
		intent.putExtra(FROM_ENGINE_EXTRA, true);
		context.sendBroadcast(intent);
	}

	private static void fireOrder(Context context, Merchant merchant, String jsonData) {
		try {
			JSONObject dataObject = new JSONObject(jsonData);
			// A payload such as {"orderId":"42"} gives orderCookie "42". Invalid JSON or a missing
			// key throws, is logged below, and starts no service.
			String orderCookie = dataObject.getString("orderId");

			Intent fireOrderIntent = FireOrderService.createFireOrderIntent(orderCookie);
			context.startService(fireOrderIntent);
		} catch (Exception e) {
			ALog.e(EngineNotificationReceiver.class, e, "fireOrder");
		}
	}

	/**
	 * Example:
	 * {"authorities":["com.calvotro.merchant.devices","a"],"authorityViewMap":{"a":["v"]},"authoritySyncTokenMap":{"a":7}}
	 * leads to sync("com.calvotro.merchant.devices.v2", null, null), then sync("a", "[\"v\"]", 7).
	 * Both maps are optional, but "authorities" is required; without it nothing syncs. An error
	 * partway stops the remaining authorities, while syncs already requested stay requested.
	 */
	private static void sync(Context context, EngineMerchantImpl merchant, String jsonData) {
		if (merchant == null) return;
		try {
			JSONObject dataObject = new JSONObject(jsonData);

			final JSONArray authorities = dataObject.getJSONArray(AUTHORITIES);
			final JSONObject viewMap;
			final JSONObject syncTokens;
			if (dataObject.has(AUTHORITY_VIEW_MAP)) {
				viewMap = dataObject.getJSONObject(AUTHORITY_VIEW_MAP);
			} else {
				viewMap = null;
			}
			if (dataObject.has(AUTHORITY_SYNC_TOKEN_MAP)) {
				syncTokens = dataObject.getJSONObject(AUTHORITY_SYNC_TOKEN_MAP);
			} else {
				syncTokens = null;
			}

			for (int i = 0; i < authorities.length(); i++) {
				String authority = authorities.getString(i);
				JSONArray authorityViews = null;
				if (viewMap != null) {
					if (viewMap.has(authority)) {
						authorityViews = viewMap.getJSONArray(authority);
					}
				}

                // A boxed Long, so an authority with no token passes null rather than 0.
                Long authoritySyncToken = null;
                if (syncTokens != null) {
                    if (syncTokens.has(authority)) {
                        authoritySyncToken = syncTokens.getLong(authority);
                    }
                }

				// Views are passed on as the JSON array's text, or null when the authority has no
				// entry.
				String viewsString = (authorityViews != null) ?
						authorityViews.toString() : null;

				// Translate the legacy devices provider name into the v2 provider.
				if ("com.calvotro.merchant.devices".equals(authority)) {
					authority = "com.calvotro.merchant.devices.v2";
				}

                ActivityAwareSync.instance(context).sync(authority, viewsString, authoritySyncToken);
			}
		} catch (Exception e) {
			ALog.e(EngineNotificationReceiver.class, e, "sync");
		}
	}

	private static void itemSync(EngineMerchantImpl merchant) {
		if (merchant == null) return;
		merchant.sync("com.calvotro.inventory", true);
	}

	/**
	 * Does nothing unless Platform2.isClover() is true. With the new CSF, only the
	 * SYSTEM_UPDATE_CHECK broadcast is sent, limited to the CSF package with reason "push".
	 * Otherwise the OTA update-check broadcast is sent with no package, and the first service
	 * answering the IOtaService action is also started.
	 */
	private static void romUpgrade(Context context, String eventData) {
		try {
			if (Platform2.isClover()) {
				ALog.d(EngineNotificationReceiver.class, "romUpgrade: %s, %s", Build.MODEL, eventData);
				Intent intent = null;
				if(CloverRomServicesManager.isNewCsf(context)) {
					intent = new Intent(ACTION_SYSTEM_UPDATE_CHECK);
					intent.setPackage(CLOVER_SERVICES_FRAMEWORK_PACKAGE_NAME);
					intent.putExtra("reason", "push");
				} else {
					intent = new Intent("com.calvotro.intent.action.OTA_SERVICE_UPDATE_CHECK");
					Intent serviceIntent = new Intent("com.calvotro.otaservice.IOtaService");
					List<ResolveInfo> otaService = context.getPackageManager().queryIntentServices(serviceIntent, 0);
					if (otaService != null && otaService.size() > 0) {
						// The explicit component is needed because startService rejects implicit
						// intents from Android 5.0 on.
						serviceIntent.setComponent(
								new ComponentName(
										otaService.get(0).serviceInfo.packageName,
										otaService.get(0).serviceInfo.name)
						);
						context.startService(serviceIntent);
					}
				}

				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			ALog.e(EngineNotificationReceiver.class, e, "romUpgrade failed");
		}
	}

  /**
   * Used in romUpgrade above; a static final field can be referenced before its declaration.
   */
  private static final String ACTION_SYSTEM_UPDATE_CHECK = "com.calvotro.intent.action.SYSTEM_UPDATE_CHECK";

  /**
   * Guards run in order: platform check, non-null payload, then the payload's "secureId" must
   * equal the Android ID reported by Csf. optString's null fallback makes a missing key fail that
   * match, and any failed guard logs and returns. After the guards, the new-CSF path delegates.
   * The other path needs the MASTER_CLEAR permission and then sends the system broadcast.
   */
  private static void masterClear(Context context, String eventData) {
    try {
      if(!Platform2.isClover()) {
        ALog.w(EngineNotificationReceiver.class, "master clear failed, not a clover device, event data: %s",
            eventData);
        return;
      }

      if (eventData == null) {
        ALog.e(EngineNotificationReceiver.class, "master clear failed, event data is null");
        return;
      }

      final String androidId = Csf.instance(context).getAndroidId();
      final JSONObject event = new JSONObject(eventData);
      final String secureId = event.optString("secureId", null);

      if (androidId == null || !androidId.equals(secureId)) {
        ALog.e(EngineNotificationReceiver.class,
            "master clear failed, secure ID: %s, event data: %s", androidId, eventData);
        return;
      }

      if(CloverRomServicesManager.isNewCsf(context)) {
        CloverRomServicesManager.masterClear(context);
        ALog.i(EngineNotificationReceiver.class,
            "master clear started, secure ID: %s, event data: %s", androidId, eventData);
        return;
      }

      if (context.checkCallingOrSelfPermission(Manifest.permission.MASTER_CLEAR) !=
          PackageManager.PERMISSION_GRANTED) {
        ALog.e(EngineNotificationReceiver.class,
            "master clear failed, insufficient permission, secure ID %s, event data: %s", androidId,
            eventData);
        return;
      }

      context.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
      ALog.i(EngineNotificationReceiver.class,
          "master clear started, secure ID: %s, event data: %s", androidId,
          eventData);
    } catch (Exception e) {
      ALog.e(EngineNotificationReceiver.class, e, "masterClear failed");
    }
  }

  /**
   * The payload is passed unparsed to ScheduledTaskService.getDropTaskItent, which builds the
   * service intent.
   */
  private static void dropTaskQueueItem(Context context, String eventData) {
    try {
      context.startService(ScheduledTaskService.getDropTaskItent(context, eventData));
    } catch (Exception e) {
      ALog.e(EngineNotificationReceiver.class, e, "dropTaskQueueItem");
    }
  }
}
