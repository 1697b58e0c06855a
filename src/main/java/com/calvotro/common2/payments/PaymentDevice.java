/*
 * Describes each card-payment app that the host can hand a transaction to. Each enum constant
 * carries the app's package, supported platforms, intent actions, provider authorities, label ids
 * and capability flags. getInstalled filters the constants by the current platform and by
 * isInstalled. For most constants isInstalled checks that the package is present and enabled, and
 * several overrides also require a specific action to resolve. getDefault picks one device from a
 * stored merchant setting or a fixed precedence, and setDefault writes that setting. The
 * get…Intent builders fill extras for the chosen constant's actions, and constants cross parcels
 * by name only.
 */
package com.calvotro.common2.payments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotro.common.R;
import com.calvotro.common.paymentprophylactic.PaymentProphylactic;
import com.calvotro.common.util.TxMode;
import com.calvotro.common2.ParcelableCache;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.orders.v3.PendingPayment;
import com.calvotro.sdk.util.Platform;
import com.calvotro.settings.CloverSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum PaymentDevice implements Parcelable {
  /**
   * Arguments follow the constructor's positional order, and the four trailing booleans are
   * customerFacing, handlesTipping, builtIn and emvCapable. Here "true, true, false, true" makes
   * the device customer facing, tip-handling, not built in and EMV capable.
   */
  FD_40_US("com.calvotro.fd40.payments.us",
      setOf(Platform.C100, Platform.C500),
      "com.calvotro.intent.action.START_FD40_PAYMENT",
      null, null, null, null, true, ManualMode.ALLOWED_IN_APP, R.string.fd_40_label,
      R.string.fd_40_charge_pin_pad, R.string.fd_40_refund_pin_pad, "com.calvotro.fd40.payments.signaturefileprovider", null, true, true, false, true) {
    // Adds the boolean "manual" extra, the same key as FD_40_EXTRA_MANUAL, and adds nothing when
    // the payment is not manual.
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        intent.putExtra("manual", true);
      }
    }
  },
  /**
   * Shares its pay action, labels and signature authority with FD_40_US, and differs in package
   * and in ManualMode.NOT_ALLOWED.
   */
  FD_40_EU("com.calvotro.fd40.payments.eu",
      setOf(Platform.C100, Platform.C500),
      "com.calvotro.intent.action.START_FD40_PAYMENT",
      null, null, null, null, true, ManualMode.NOT_ALLOWED, R.string.fd_40_label,
      R.string.fd_40_charge_pin_pad, R.string.fd_40_refund_pin_pad, "com.calvotro.fd40.payments.signaturefileprovider", null, true, true, false, true) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        intent.putExtra("manual", true);
      }
    }
  },
  /**
   * Unlike the FD and remote-protocol USB constants, it fills the read-card, balance-check and tip
   * actions, and it has no signature action. Its trailing flags make it built in, not tip-handling
   * and EMV capable.
   */
  LEAFCUTTER("com.calvotro.leafcutter.payments",
      setOf(Platform.C200, Platform.C201,
          Platform.C300, Platform.C301, Platform.C302, Platform.C302U, Platform.C302E, Platform.C302L,
          Platform.C400, Platform.C400U, Platform.C400E, Platform.C401U, Platform.C401E),
      "com.calvotro.intent.action.START_LEAFCUTTER_PAYMENT",
      "com.calvotro.intent.action.START_LEAFCUTTER_READ_CARD_DATA",
      "com.calvotro.intent.action.START_LEAFCUTTER_BALANCE_CHECK",
      "com.calvotro.intent.action.START_LEAFCUTTER_TIP",
      null, true, ManualMode.ALLOWED_ON_DEVICE, R.string.leafcutter_label,
      R.string.leafcutter_charge_pin_pad, R.string.leafcutter_refund_pin_pad, "com.calvotro.leafcutter.payments.signaturefileprovider", "com.calvotro.leafcutter.payments.paymentprophylactic", true, false, true, true) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        // card entry method flag for manual entry
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    // An enabled package alone is not enough: it must also resolve an activity for the
    // secure-payment action, or the device drops out of getInstalled and the default fallback.
    @Override
    public boolean isInstalled(Context ctx) {
      return super.isInstalled(ctx) &&
          isActionSupported(ctx, packageName, "clover.intent.action.START_SECURE_PAYMENT");
    }
  },
  /**
   * Uses the same actions, platforms and labels as LEAFCUTTER but its own package and authorities.
   * getDefault may switch its handlesTipping to true.
   */
  SECURE_PAYMENTS("com.calvotro.payment.executor.secure",
      setOf(Platform.C200, Platform.C201,
          Platform.C300, Platform.C301, Platform.C302, Platform.C302U, Platform.C302E, Platform.C302L,
          Platform.C400, Platform.C400U, Platform.C400E, Platform.C401U, Platform.C401E),
      "com.calvotro.intent.action.START_LEAFCUTTER_PAYMENT",
      "com.calvotro.intent.action.START_LEAFCUTTER_READ_CARD_DATA",
      "com.calvotro.intent.action.START_LEAFCUTTER_BALANCE_CHECK",
      "com.calvotro.intent.action.START_LEAFCUTTER_TIP",
      null, true, ManualMode.ALLOWED_ON_DEVICE, R.string.leafcutter_label,
      R.string.leafcutter_charge_pin_pad, R.string.leafcutter_refund_pin_pad, "com.calvotro.payment.executor.secure.signaturefileprovider", "com.calvotro.payment.executor.secure.paymentprophylactic", true, false, true, true) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context ctx) {
      return super.isInstalled(ctx) &&
          isActionSupported(ctx, packageName, "clover.intent.action.START_SECURE_PAYMENT");
    }
  },
  /**
   * Shares its package with REMOTE_PROTOCOL_SECONDARY_DISPLAY. Each of the two overrides checks a
   * different action, so one installed package can count as either device, both or neither.
   */
  REMOTE_PROTOCOL_USB("com.calvotro.remote.protocol.usb",
      setOf(Platform.C100,
          Platform.C300, Platform.C301, Platform.C302, Platform.C302U, Platform.C302E, Platform.C302L,
          Platform.C400, Platform.C400U, Platform.C400E, Platform.C401E, Platform.C401U, Platform.C500),
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL",
      null, null, null, null, true, ManualMode.ALLOWED_IN_APP, R.string.usb_pay_display_label,
      R.string.usb_pay_display_charge, R.string.usb_pay_display_refund, "com.calvotro.remote.protocol.usb.signaturefileprovider", null, false, true, false, true) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context ctx) {
      return super.isInstalled(ctx) &&
          isActionSupported(ctx, packageName, "com.calvotro.remote.protocol.usb.action.START_REMOTE_PROTOCOL_PAY");
    }
  },
  /**
   * Only constant with a non-null actionSignature, so it is the only one for which
   * getSignatureIntent names an action.
   */
  REMOTE_PROTOCOL_SECONDARY_DISPLAY("com.calvotro.remote.protocol.usb",
      setOf(
          Platform.C302, Platform.C303U, Platform.C303E, Platform.C303L),
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL_DUAL_DISPLAY",
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL_DUAL_DISPLAY_READ_CARD_DATA",
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL_DUAL_DISPLAY_BALANCE_CHECK",
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL_DUAL_DISPLAY_TIP",
      "com.calvotro.intent.action.START_REMOTE_PROTOCOL_DUAL_DISPLAY_SIGNATURE",
      true, ManualMode.ALLOWED_IN_APP, R.string.usb_pay_display_label, R.string.usb_pay_display_charge, R.string.usb_pay_display_refund, "com.calvotro.remote.protocol.usb.signaturefileprovider", null, false, true, false, true
  ) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      if (isManual) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context ctx) {
      return super.isInstalled(ctx) &&
          isActionSupported(ctx, packageName, "com.calvotro.remote.protocol.dualdisplay.action.START_REMOTE_PROTOCOL_PAY");
    }
  },
  /**
   * Has no pay action and -1 for both button message ids, and its presence comes from a platform
   * check in isInstalled rather than from the package.
   */
  STATION("com.calvotro.payment.builder.pay",
      setOf(Platform.C100),
      null, null, null, null, null, true, ManualMode.ALLOWED_IN_APP, R.string.station_label, -1,
      -1, "com.calvotro.payment.builder.pay.signaturefileprovider", "com.calvotro.payment.builder.pay.paymentprophylactic", false, true, true, false) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      // nothing to do in this case
    }
  },

  /**
   * Shares its package, label and both authorities with STATION. It differs in having a pay
   * action, in its platforms and in being EMV capable.
   */
  SECURE_PAY_SERVICE("com.calvotro.payment.builder.pay",
      setOf(Platform.C500, Platform.C550),
      "com.calvotro.intent.action.PAY",
      null, null, null, null, true, ManualMode.ALLOWED_IN_APP, R.string.station_label, -1,
      -1, "com.calvotro.payment.builder.pay.signaturefileprovider", "com.calvotro.payment.builder.pay.paymentprophylactic", false, true, true, true) {
    protected void setManualExtra(Intent intent, boolean isManual) {
      // nothing to do in this case
    }
  };
  /**
   * Only the constant's name crosses the parcel, paired with writeToParcel. valueOf throws
   * IllegalArgumentException for a name that no constant has.
   */
  public static final Parcelable.Creator<PaymentDevice> CREATOR = new Creator<PaymentDevice>(){
    @Override
    public PaymentDevice createFromParcel(Parcel source) {
      return PaymentDevice.valueOf(source.readString());
    }
    @Override
    public PaymentDevice[] newArray(int size) {
      return new PaymentDevice[size];
    }
  };
  /**
   * Same key that FD_40_US and FD_40_EU put in setManualExtra.
   */
  public static final String FD_40_EXTRA_MANUAL = "manual";

  /**
   * Stored per constant and only returned through getManualMode here.
   */
  public enum ManualMode {
    NOT_ALLOWED,
    ALLOWED_IN_APP,
    ALLOWED_ON_DEVICE,
  }

  protected final String packageName;
  private final Set<Platform> platforms;
  private final String actionPay;
  private final String actionReadCardData;
  private final String actionBalanceCheck;
  private final String actionTip;
  private final String actionSignature;
  private final boolean refundAllowed;
  private final ManualMode manualMode;
  private final int labelId;
  private final int buttonChargeMessageId;
  private final int buttonRefundMessageId;
  private final String signatureProviderAuthority;
  /**
   * Null for the FD and remote-protocol constants, which makes getPaymentProphylactic return null
   * for them.
   */
  public final String paymentProphylacticProviderAuthority;
  private final boolean customerFacing;
  private final boolean builtIn;
  private final boolean emvCapable;
  /**
   * Not final, so getDefault can switch SECURE_PAYMENTS to true. Because enum constants are
   * process-wide singletons, every caller sees that change, and no shown code sets it back.
   */
  private boolean handlesTipping = false;

  PaymentDevice(String packageName, Set<Platform> platforms,
                String actionPay, String actionReadCardData, String actionBalanceCheck, String actionTip,
                String actionSignature, boolean refundAllowed, ManualMode manualMode,
                int labelId, int buttonChargeMessageId, int buttonRefundMessageId, String signatureProviderAuthority,
                String paymentProphylacticProviderAuthority, boolean customerFacing, boolean handlesTipping, boolean builtIn, boolean emvCapable) {
    this.packageName = packageName;
    this.platforms = platforms;
    this.actionPay = actionPay;
    this.actionReadCardData = actionReadCardData;
    this.actionBalanceCheck = actionBalanceCheck;
    this.actionTip = actionTip;
    this.actionSignature = actionSignature;
    this.refundAllowed = refundAllowed;
    this.manualMode = manualMode;
    this.labelId = labelId;
    this.buttonChargeMessageId = buttonChargeMessageId;
    this.buttonRefundMessageId = buttonRefundMessageId;
    this.signatureProviderAuthority = signatureProviderAuthority;
    this.paymentProphylacticProviderAuthority = paymentProphylacticProviderAuthority;
    this.customerFacing = customerFacing;
    this.handlesTipping = handlesTipping;
    this.builtIn = builtIn;
    this.emvCapable = emvCapable;
  }

  /**
   * Each constant decides how a manual entry is marked on the pay intent. getIntent calls this
   * after adding the order and pending-payment extras.
   */
  abstract protected void setManualExtra(Intent intent, boolean isManual);

  /**
   * The platform test runs first, so the package manager is queried only for constants whose
   * platform set holds the current platform. The list keeps declaration order and may be empty.
   */
  public static List<PaymentDevice> getInstalled(Context ctx) {
    List<PaymentDevice> result = new ArrayList<PaymentDevice>();
    Platform platform = Platform.get();
    for (PaymentDevice r : values()) {
      if (r.platforms.contains(platform) && r.isInstalled(ctx)) {
        result.add(r);
      }
    }
    return result;
  }

  public boolean isRefundAllowed() {
    return refundAllowed;
  }

  public ManualMode getManualMode() {
    return manualMode;
  }

  public int getButtonChargeMessageId() {
    return buttonChargeMessageId;
  }

  public int getButtonRefundMessageId() {
    return buttonRefundMessageId;
  }

  public boolean isHandlesTipping() {
    return handlesTipping;
  }

  /**
   * Checks the platform set only, not whether the app is installed.
   */
  public boolean isPlatformSupports() {
    Platform platform = Platform.get();
    return platforms.contains(platform);
  }

  /**
   * Returns the application's enabled flag, so a present but disabled package counts as absent,
   * and an unknown package returns false.
   */
  private static boolean isPackageExists(Context ctx, String packageName) {
    PackageManager packageManager = ctx.getPackageManager();
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      return applicationInfo.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * True when at least one activity inside that package answers the action; queryIntentActivities
   * is called with no flags.
   */
  private static boolean isActionSupported(Context ctx, String packageName, String action) {
    PackageManager packageManager = ctx.getPackageManager();
    Intent intent = new Intent(action);
    intent.setPackage(packageName);
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
    return resolveInfos != null && ! resolveInfos.isEmpty();
  }

  /**
   * STATION and SECURE_PAY_SERVICE are judged by platform checks alone, so their package need not
   * be found. The overriding constants call this through super and then add their action check.
   */
  public boolean isInstalled(Context ctx) {
    if (this == STATION) {
      return Platform.isCloverStation();
    }
    if(this == SECURE_PAY_SERVICE) {
      return Platform.isCloverStation2018();
    }
    return isPackageExists(ctx, packageName);
  }

  /**
   * Uses this constant's actionPay with the order id and pending payment as extras. The employee
   * id is added only when it is neither null nor empty.
   */
  public Intent getIntent(String orderId, PendingPayment pendingPayment, boolean isManual, String employeeId) {
    Intent intent = new Intent(actionPay);
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.PENDING_PAYMENT", pendingPayment);

    setManualExtra(intent, isManual);

    if (!TextUtils.isEmpty(employeeId)) {
      intent.putExtra("clover.intent.extra.EMPLOYEE_ID", employeeId);
    }
    return intent;
  }

  public Intent getReadCardDataIntent(
      String requestMessage,
      PayIntent.TransactionType transactionType,
      boolean forceSwipePinEntry,
      Integer allowedCardEntryModes) {
    Intent intent = new Intent(actionReadCardData);
    if (requestMessage != null) {
      intent.putExtra("cardDataMessage", requestMessage);
    }
    // A null transaction type falls back to DATA; the balance-check builder instead falls back to
    // BALANCE_INQUIRY.
    intent.putExtra("clover.intent.extra.TRANSACTION_TYPE", (transactionType != null ? transactionType : PayIntent.TransactionType.DATA).intentValue);
    intent.putExtra("forceSwipePinEntry", forceSwipePinEntry);
    // When the caller passes null, the card entry methods default to 15. Otherwise the caller's
    // value is passed through unchanged.
    intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", allowedCardEntryModes == null ? Integer.valueOf(15) : allowedCardEntryModes);
    return intent;
  }

  public Intent getBalanceCheckIntent(
      String requestMessage,
      PayIntent.TransactionType transactionType,
      Integer allowedCardEntryModes) {
    Intent intent = new Intent(actionBalanceCheck);
    if (requestMessage != null) {
      intent.putExtra("cardDataMessage", requestMessage);
    }
    intent.putExtra("clover.intent.extra.TRANSACTION_TYPE", (transactionType != null ? transactionType : PayIntent.TransactionType.BALANCE_INQUIRY).intentValue);
    intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", allowedCardEntryModes == null ? Integer.valueOf(15) : allowedCardEntryModes);
    return intent;
  }

  /**
   * Amount, tax, suggestions and confirm mode are added only when present, and suggestions must
   * also be non-empty.
   */
  public Intent getTipIntent(Long amount, Long tippableAmount, Long taxAmount, String tipSuggestions, Boolean tipConfirmMode) {
    Intent intent = new Intent(actionTip);

    if(amount != null) {
      intent.putExtra("clover.intent.extra.AMOUNT", amount);
    }
    // The tippable amount falls back to the total. For example, amount 1000 with tippable null
    // gives a TIPPABLE_AMOUNT of 1000, and 1000 with 800 gives 800.
    intent.putExtra("clover.intent.extra.TIPPABLE_AMOUNT", tippableAmount != null ? tippableAmount : amount);
    if(taxAmount != null) {
      intent.putExtra("clover.intent.extra.TAX_AMOUNT", taxAmount);
    }

    if (!TextUtils.isEmpty(tipSuggestions)) {
      intent.putExtra("clover.intent.extra.TIP_SUGGESTIONS", tipSuggestions);
    }
    if(tipConfirmMode != null) {
      intent.putExtra("clover.intent.extra.TIP_CONFIRM_MODE", tipConfirmMode);
    }

    return intent;
  }

  public Intent getSignatureIntent() {
    return new Intent(actionSignature);
  }

  /**
   * Returns null when the constant has no signature authority, when the provider returns no
   * descriptor, or when opening or reading fails, in which case the stack trace is printed.
   */
  public Signature2 getSignatureForPayment(Context ctx, String paymentId) {
    if (signatureProviderAuthority == null) {
      return null;
    }
    try {
      Uri uri = new Uri.Builder()
          .scheme("content")
          .authority(signatureProviderAuthority)
          .appendPath("signatures")
          .appendPath(paymentId)
          .build();
      ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(uri, "r");
      if (fd != null) {
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
        try {
          return read(in);
        } finally {
          // Closing the AutoCloseInputStream also closes the ParcelFileDescriptor it wraps, so the
          // descriptor is released even when reading throws.
          in.close();
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Signature2 read(InputStream fis) throws IOException {
    // Reads all bytes from the stream, then rebuilds a Signature2 through its CREATOR.
    return ParcelableCache.unmarshall(ParcelableCache.readBytes(fis), Signature2.CREATOR);
  }

  public boolean isCustomerFacing() {
    return customerFacing;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name());
  }

  /**
   * Uses the constant's string resource, so STATION and SECURE_PAY_SERVICE show the same label.
   */
  public CharSequence getLabel(Context ctx) {
    return ctx.getString(labelId);
  }

  /**
   * The icon comes from the package manager for packageName and is null when that package is not
   * found.
   */
  public Drawable getIcon(Context ctx) {
    try {
      return ctx.getPackageManager().getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * After any non-null default is found in GERMAN transaction mode, SECURE_PAYMENTS is marked as
   * handling tips, even when another device was chosen.
   */
  public static PaymentDevice getDefault(Context ctx) {
    PaymentDevice defaultDevice = getDefaultInternal(ctx);
    if (defaultDevice != null && TxMode.GERMAN.equals(TxMode.getTxMode())) {
      SECURE_PAYMENTS.handlesTipping = true;
    }
    return defaultDevice;
  }

  private static PaymentDevice getDefaultInternal(Context ctx) {
    List<PaymentDevice> installed = getInstalled(ctx);
    // A single installed device wins outright, even over a different stored setting.
    if (installed.size() == 1) {
      // there is only one payment device on board:
      return installed.get(0);
    }
    // there are several payment devices installed:
    String def = CloverSettings.Merchant.getString(ctx.getContentResolver(), "com.calvotro.payments.device.default");
    if (def != null) {
      // The stored name only has to pass isInstalled; the platform set is not consulted here.
      PaymentDevice device = PaymentDevice.valueOf(def);
      if (device.isInstalled(ctx)) {
        return device;
      }
    }
    // Fallback precedence when the stored setting is absent or not installed: SECURE_PAY_SERVICE,
    // SECURE_PAYMENTS, LEAFCUTTER, FD_40_US, FD_40_EU, then STATION on a station platform. For
    // example, with LEAFCUTTER and FD_40_US installed and no setting, LEAFCUTTER is returned
    // unless an earlier entry also reports installed. The remote-protocol constants are never
    // picked by this fallback.
    if (SECURE_PAY_SERVICE.isInstalled(ctx)) {
      return SECURE_PAY_SERVICE;
    }
    if (SECURE_PAYMENTS.isInstalled(ctx)) {
      return SECURE_PAYMENTS;
    }
    if (LEAFCUTTER.isInstalled(ctx)) {
      return LEAFCUTTER;
    }
    if (FD_40_US.isInstalled(ctx)) {
      return FD_40_US;
    }
    if (FD_40_EU.isInstalled(ctx)) {
      return FD_40_EU;
    }
    if (Platform.isCloverStation()) {
      return STATION;
    }
    // Reached when no check matched, so callers must handle a null default.
    return null;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public boolean isEmvCapable() {
    return emvCapable;
  }

  /**
   * Stores the constant's name under the same key that getDefaultInternal reads, then broadcasts a
   * device-changed action so listeners can refresh.
   */
  public void setDefault(Context ctx) {
    CloverSettings.Merchant.putString(ctx.getContentResolver(), "com.calvotro.payments.device.default", this.name());
    ctx.sendBroadcast(new Intent("com.calvotro.intent.action.PAYMENT_DEVICE_CHANGED"));
  }

  /**
   * Builds a new PaymentProphylactic on each call from the constant's provider authority, or
   * returns null when the constant has none.
   */
  public PaymentProphylactic getPaymentProphylactic(Context ctx) {
    if (paymentProphylacticProviderAuthority == null) {
      return null;
    }
    return new PaymentProphylactic(ctx, paymentProphylacticProviderAuthority);
  }

  /**
   * Collects the platforms into a HashSet, so duplicates collapse and order is not kept; only
   * contains is used on the result.
   */
  private static <T> Set<T> setOf(T ... values) {
    Set<T> result = new HashSet<T>();
    for (T v : values) {
      result.add(v);
    }
    return result;
  }

}
