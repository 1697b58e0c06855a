/*
 * Keeps a swipe-setup notification in step with the payment device and the station swiping
 * preference, and queues an email notice when swiping is turned on. A connector is opened in
 * onCreate and closed in onDestroy; onHandleIntent uses it to ask whether the gateway supports
 * swiping. Work stops unless the device is a station and the gateway supports swiping. Past that
 * check, a swiping-changed intent may queue an email task, and every handled intent then decides
 * again whether the notification is shown or cancelled.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.engine.Task;
import com.calvotro.common.engine.TaskQueue;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.payments.StationSwiping;
import com.calvotro.core.api.EmailNotificationRequest;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform;

import java.util.HashMap;

public class StationSwipingService extends IntentService {
  /**
   * Lives from onCreate to onDestroy and is null after destroy.
   */
  private CloverConnector cloverConnector;

  public StationSwipingService() {
    super(StationSwipingService.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    cloverConnector = new CloverConnector(this, CloverAccount.getAccount(this), null);
    cloverConnector.connect();
  }

  @Override
  public void onDestroy() {
    if (cloverConnector != null) {
      cloverConnector.disconnect();
      cloverConnector = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!Platform.isCloverStation()) {
      return;
    }

    boolean isGatewaySupportsSwiping = false;
    try {
      // Any failure reading the gateway flag leaves it false, so the method returns without
      // touching the notification.
      isGatewaySupportsSwiping = cloverConnector.getClover().isGatewaySupportsSwiping();
    } catch (Exception e) {
      ALog.e(this, e, "couldn't get clover object");
    }
    if (!isGatewaySupportsSwiping) {
      return;
    }

    Context context = this;
    final PaymentDevice device = PaymentDevice.getDefault(context);

    if ("com.calvotro.intent.action.STATION_SWIPING_CHANGED".equals(intent.getAction())) {
      String stationSwipingEnabled = intent.getStringExtra("value");
      String employeeId = intent.getStringExtra("employee_id");
      // Boolean.valueOf accepts "true" in any letter case. Any other value, or a missing or empty
      // employee id, skips the email but still updates the notification.
      if (stationSwipingEnabled != null && Boolean.TRUE.equals(Boolean.valueOf(stationSwipingEnabled))
          && !TextUtils.isEmpty(employeeId)) {
        sendEmailRequest(employeeId);
      }
    }
    updateNotification(context, device);
  }

  private void sendEmailRequest(String employeeId) {
    EmailNotificationRequest emailNotificationRequest = new EmailNotificationRequest();
    emailNotificationRequest.params = new HashMap<String, Object>();
    emailNotificationRequest.params.put("employeeId", employeeId);
    emailNotificationRequest.params.put("enabled", true);

    // The task is only queued when an active merchant exists, because its id is part of the
    // request path; otherwise the failure is just logged.
    EngineMerchantImpl merchant = MerchantFactory.getActive(this);
    if (merchant != null) {
      Uri uri = new Uri.Builder().appendPath("v3").appendPath("merchants").appendPath(merchant.getId()).appendPath("email_notifications").appendPath("swipe_enabled").build();
      final Task task = new Task.Builder()
          .uri(uri.toString())
          .method(Task.Method.POST)
          .coreBaseRequest(emailNotificationRequest)
          .employeeId(employeeId)
          .objectType(14)
          .build();
      // Queued rather than sent here, so the POST is made later by the task queue.
      TaskQueue.getInstance().insert(this, task);
    } else {
      ALog.e(this, "error getting merchant");
    }
  }

  private void updateNotification(Context context, PaymentDevice device) {
    // Shown when an EMV-capable device is present but the swiping preference is off; turning
    // swiping on, or a device without EMV, cancels it.
    if (device.isEmvCapable() && !StationSwiping.isStationSwipingPreferenceEnabled(context)) {
      showNotification(context);
    } else {
      hideNotification(context);
    }
  }

  private void showNotification(Context context) {
    Intent pulldownIntent = new Intent();
    pulldownIntent.setAction("com.calvotro.intent.action.SETUP_SWIPING");
    // The same pending intent opens the swiping setup screen from both the notification body and
    // its action button.
    PendingIntent settingIntent = PendingIntent.getActivity(context, 1, pulldownIntent, 1 << 28);
    Notification notification = new Notification.Builder(context)
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setContentTitle(context.getString(R.string.notification_emv_device_connected))
        .setContentText(context.getString(R.string.notification_emv_device_connected_description))
        .setContentIntent(settingIntent)
        .setOngoing(false)
        .addAction(R.drawable.ic_menu_preferences, context.getString(R.string.enable_swipe), settingIntent)
        .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.notification_emv_device_connected_description)))
        .setPriority(Notification.PRIORITY_HIGH)
        .build();

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Tag "swipe" and id 123 must match the pair in hideNotification, or cancel will not remove
    // this notification.
    notificationManager.notify("swipe", 123, notification);
  }

  private void hideNotification(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel("swipe", 123);
  }
}
