/*
 * Reads go through two cached bundles that load lazily from the manager on first use. Writes send
 * a one-key change bundle to the manager and then replace the cache with a merged copy. When the
 * service reports changes, the notify methods either drop or merge the cache and then call both
 * listener lists; only the second list receives the changed bundle. Typed getters coerce values by
 * their runtime type and fall back to defaults, and nested values are parsed from JSON on every
 * read. Employee, activation, request and endpoint calls all pass through the manager.
 */
package com.calvotro.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.core.countries.CountryCode;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Levelup;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantGateway;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.v1.merchant.Module;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A merchant read from two bundles: its properties (from the server, keys of MerchantProperty) and its local
 * properties (this device's: token, account, connection state, order numbers, ...). Nested values (gateway,
 * tenders, order types, ...) are JSON text in the bundles.
 * <p>
 * Made by MerchantManagerImpl for an app, it reaches the engine's merchant service through the manager and
 * keeps the bundles it read until the service reports a change. The engine's own merchant (EngineMerchantImpl,
 * made with the id alone) overrides the calls that go to the service.
 */
public class MerchantImpl implements Merchant {

  /**
   * Account type used by getAccount when the local properties hold only an account name and no
   * stored Account.
   */
  private static final String ACCOUNT_TYPE = "com.calvotro.account";

  /**
   * Never null, since the constructors always set it; isActive compares it against the active
   * merchant's id.
   */
  protected final String merchantId;
  /**
   * Null means not loaded yet, and the next read fetches it from the manager. It is replaced by
   * merged copies rather than changed in place, so a bundle already returned to a caller keeps its
   * values.
   */
  protected Bundle properties;
  protected Bundle localProperties;

  /**
   * Used only by login to start the PIN activity.
   */
  private final Context mContext;
  /**
   * Route for every service call and for the first load of both bundles. Both it and the context
   * are null when the id-only constructor is used.
   */
  private final MerchantManagerImpl mManager;

  /**
   * A copy-on-write list lets a listener add or remove itself from inside a callback. Each notify
   * loop iterates over a snapshot, so a listener added mid-loop is not called until the next
   * change.
   */
  private final List<OnMerchantChangedListener> mListeners = new CopyOnWriteArrayList<OnMerchantChangedListener>();
  private final List<OnMerchantChangedListener2> mListeners2 = new CopyOnWriteArrayList<OnMerchantChangedListener2>();

  public MerchantImpl(String id) {
    // Leaves the context and the manager null, so any call that reaches them needs an overriding
    // subclass.
    this(null, null, id);
  }

  public MerchantImpl(Context context, MerchantManagerImpl manager, String id) {
    mContext = context;
    mManager = manager;
    merchantId = id;
  }

  public MerchantManager getMerchantManager() {
    return mManager;
  }

  @Override
  public String getId() {
    return merchantId;
  }

  // PROPERTY BUNDLES

  public Bundle getProperties() {
    // Reads the field once into a local, so a reset on another thread between the check and the
    // return cannot make this return null.
    Bundle p = properties;
    if (p == null) {
      p = mManager.getProperties(this);
      // When the manager has nothing, an empty bundle is cached. Getters then return null or their
      // defaults, and the manager is not asked again until a reset.
      if (p == null) {
        p = new Bundle();
      }
      properties = p;
    }
    return p;
  }

  public void setProperties(Bundle changed) {
    // The manager gets the change first. If the cache was never loaded, merged keeps it null and
    // the next read fetches the whole bundle.
    mManager.setProperties(this, changed);
    properties = merged(properties, changed);
  }

  public Bundle getLocalProperties() {
    Bundle p = localProperties;
    if (p == null) {
      p = mManager.getLocalProperties(this);
      if (p == null) {
        p = new Bundle();
      }
      localProperties = p;
    }
    return p;
  }

  public void setLocalProperties(Bundle changed) {
    mManager.setLocalProperties(this, changed);
    localProperties = merged(localProperties, changed);
  }

  /** Drops the properties read so far; the next read loads them all again. */
  public void resetProperties() {
    properties = null;
  }

  public void resetLocalProperties() {
    localProperties = null;
  }

  /** A copy of the cached bundle with the changes applied, so bundles already handed out stay as they were. */
  private static Bundle merged(Bundle cached, Bundle changed) {
    // Staying null keeps the cache unloaded instead of creating a bundle that holds only the
    // changed keys, which later reads would treat as complete.
    if (cached == null) {
      return null;
    }
    // The copy is updated, not the cached bundle. For example, cached {name:A, city:X} with change
    // {city:Y} gives {name:A, city:Y}, while a bundle handed out earlier still shows city X. Keys
    // set to null in the change overwrite the old values.
    Bundle b = new Bundle(cached);
    b.putAll(changed);
    return b;
  }

  // CHANGE LISTENERS

  @Override
  public void addOnMerchantChangedListener(OnMerchantChangedListener merchantListener) {
    // The contains check uses equals, so a listener registered twice is still called only once per
    // change.
    if (!mListeners.contains(merchantListener)) {
      mListeners.add(merchantListener);
    }
  }

  @Override
  public void removeOnMerchantChangedListener(OnMerchantChangedListener merchantListener) {
    mListeners.remove(merchantListener);
  }

  @Override
  public void addOnMerchantChangedListener2(OnMerchantChangedListener2 merchantListener) {
    if (!mListeners2.contains(merchantListener)) {
      mListeners2.add(merchantListener);
    }
  }

  @Override
  public void removeOnMerchantChangedListener2(OnMerchantChangedListener2 merchantListener) {
    mListeners2.remove(merchantListener);
  }

  public int getNumMerchantChangedListeners() {
    return mListeners.size();
  }

  public int getNumMerchantChangedListeners2() {
    return mListeners2.size();
  }

  /**
   * Only the listeners are told; neither cached bundle changes, because the active employee is
   * fetched from the manager on each call.
   */
  public void notifyEmployeeChanged() {
    for (OnMerchantChangedListener l : mListeners) {
      l.onActiveEmployeeChanged();
    }
    for (OnMerchantChangedListener2 l : mListeners2) {
      l.onActiveEmployeeChanged();
    }
  }

  public void notifyPropertiesChanged(Bundle changed) {
    // The single-argument form always reloads.
    notifyPropertiesChanged(changed, true);
  }

  /**
   * Tells the listeners which properties changed. With reload the properties read so far are dropped (the
   * next read loads them all again); without it the changed values are applied to them.
   */
  public void notifyPropertiesChanged(Bundle changed, boolean reload) {
    if (reload) {
      resetProperties();
    } else {
      // If the properties were never loaded they stay null here.
      properties = merged(properties, changed);
    }
    // The listeners run after the cache is updated, so a listener that reads a property inside its
    // callback sees the new value or triggers a fresh load.
    for (OnMerchantChangedListener l : mListeners) {
      l.onMerchantPropertiesChanged();
    }
    for (OnMerchantChangedListener2 l : mListeners2) {
      l.onMerchantPropertiesChanged(changed);
    }
  }

  /** The changed values are applied to the local properties read so far, then the listeners are told. */
  public void notifyLocalPropertiesChanged(Bundle changed) {
    // Unlike notifyPropertiesChanged, the local bundle is never dropped here; when it is unloaded
    // it stays null and the next read fetches it.
    localProperties = merged(localProperties, changed);
    for (OnMerchantChangedListener l : mListeners) {
      l.onMerchantLocalPropertiesChanged();
    }
    for (OnMerchantChangedListener2 l : mListeners2) {
      l.onMerchantLocalPropertiesChanged(changed);
    }
  }

  // TYPED ACCESS

  private static long number(Bundle b, String key, long defaultValue) {
    Object o = b.get(key);
    // Any stored Number is accepted and truncated by longValue; for example, an Integer 7 gives 7
    // and a Double 3.9 gives 3. A missing key or another type, such as the String "5", gives the
    // default.
    return o instanceof Number ? ((Number) o).longValue() : defaultValue;
  }

  private static boolean flag(Bundle b, String key, boolean defaultValue) {
    Object o = b.get(key);
    // Only a stored Boolean counts; the String "true" yields the default.
    return o instanceof Boolean ? (Boolean) o : defaultValue;
  }

  private static Double decimal(Bundle b, String key) {
    Object o = b.get(key);
    // Returns null rather than 0.0, so callers can tell missing coordinates from a real zero.
    return o instanceof Number ? ((Number) o).doubleValue() : null;
  }

  private String string(String key) {
    return getProperties().getString(key);
  }

  private boolean flag(String key) {
    return flag(getProperties(), key, false);
  }

  private void setString(String key, String value) {
    // A one-key change bundle means only this key is sent to the manager and merged into the
    // cache.
    Bundle b = new Bundle();
    b.putString(key, value);
    setProperties(b);
  }

  private void setFlag(String key, boolean value) {
    Bundle b = new Bundle();
    b.putBoolean(key, value);
    setProperties(b);
  }

  /** A property held as JSON text, read as the given type; null when absent or not readable. */
  private <T> T json(String key, TypeReference<T> type) {
    String text = string(key);
    // An empty string is treated the same as a missing value.
    if (TextUtils.isEmpty(text)) {
      return null;
    }
    try {
      // The text is parsed again on every call, so each caller gets a new object, and changing it
      // does not write anything back.
      return Json.mapper.readValue(text, type);
    } catch (IOException e) {
      // A malformed value behaves like a missing one, so the typed getters fall back to their
      // empty or null defaults.
      ALog.w(this, e, "merchant property %s is not readable: %s", key, text);
      return null;
    }
  }

  private void setJson(String key, Object value) {
    try {
      // A null value stores null, which makes json() return null afterwards.
      setString(key, value == null ? null : Json.mapper.writeValueAsString(value));
    } catch (IOException e) {
      // The setters declare no checked exceptions, so a serialization failure is rethrown
      // unchecked.
      throw new IllegalArgumentException("cannot write merchant property " + key, e);
    }
  }

  @Override
  public long getLongLocalProperty(String key, long defaultValue) {
    // Works whether the value was stored as an int or a long.
    return number(getLocalProperties(), key, defaultValue);
  }

  @Override
  public void setLongLocalProperty(String key, long value) {
    Bundle b = new Bundle();
    b.putLong(key, value);
    setLocalProperties(b);
  }

  @Override
  public int getIntegerLocalProperty(String key, int defaultValue) {
    // The cast keeps only the low 32 bits of a stored long; for example, 4294967301 (2^32 + 5)
    // reads as 5.
    return (int) number(getLocalProperties(), key, defaultValue);
  }

  @Override
  public void setIntegerLocalProperty(String key, int value) {
    Bundle b = new Bundle();
    b.putInt(key, value);
    setLocalProperties(b);
  }

  @Override
  public boolean getBooleanLocalProperty(String key, boolean defaultValue) {
    return flag(getLocalProperties(), key, defaultValue);
  }

  @Override
  public void setBooleanLocalProperty(String key, boolean value) {
    Bundle b = new Bundle();
    b.putBoolean(key, value);
    setLocalProperties(b);
  }

  @Override
  public String getStringLocalProperty(String key, String defaultValue) {
    // Bundle.getString with a default also returns the default when the key is mapped to an
    // explicit null.
    return getLocalProperties().getString(key, defaultValue);
  }

  @Override
  public void setStringLocalProperty(String key, String value) {
    Bundle b = new Bundle();
    b.putString(key, value);
    setLocalProperties(b);
  }

  @Override
  public Bundle getBundleLocalProperty(String key) {
    return getLocalProperties().getBundle(key);
  }

  @Override
  public void setBundleLocalProperty(String key, Bundle value) {
    Bundle b = new Bundle();
    b.putBundle(key, value);
    setLocalProperties(b);
  }

  // PROFILE

  @Override
  public String getName() {
    return string(MerchantProperty.NAME);
  }

  @Override
  public String getWebsite() {
    return string(MerchantProperty.WEBSITE);
  }

  @Override
  public void setWebsite(String address) {
    setString(MerchantProperty.WEBSITE, address);
  }

  @Override
  public String getSupportEmail() {
    return string(MerchantProperty.SUPPORT_EMAIL);
  }

  @Override
  public String getSupportPhone() {
    return string(MerchantProperty.SUPPORT_PHONE);
  }

  @Override
  public String getAddress1() {
    return string(MerchantProperty.ADDRESS1);
  }

  @Override
  public void setAddress1(String address) {
    setString(MerchantProperty.ADDRESS1, address);
  }

  @Override
  public String getAddress2() {
    return string(MerchantProperty.ADDRESS2);
  }

  @Override
  public void setAddress2(String address) {
    setString(MerchantProperty.ADDRESS2, address);
  }

  @Override
  public String getAddress3() {
    return string(MerchantProperty.ADDRESS3);
  }

  @Override
  public void setAddress3(String address) {
    setString(MerchantProperty.ADDRESS3, address);
  }

  @Override
  public String getCity() {
    return string(MerchantProperty.CITY);
  }

  @Override
  public void setCity(String city) {
    setString(MerchantProperty.CITY, city);
  }

  @Override
  public String getState() {
    return string(MerchantProperty.STATE);
  }

  @Override
  public void setState(String state) {
    setString(MerchantProperty.STATE, state);
  }

  @Override
  public String getZip() {
    return string(MerchantProperty.ZIP);
  }

  @Override
  public void setZip(String zip) {
    setString(MerchantProperty.ZIP, zip);
  }

  @Override
  public String getCountry() {
    return string(MerchantProperty.COUNTRY);
  }

  @Override
  public void setCountry(String country) {
    setString(MerchantProperty.COUNTRY, country);
  }

  @Override
  public String getPhoneNumber() {
    return string(MerchantProperty.PHONE_NUMBER);
  }

  @Override
  public void setPhoneNumber(String number) {
    setString(MerchantProperty.PHONE_NUMBER, number);
  }

  /** The address lines, then "city, state zip", one a line; empty parts are left out. */
  @Override
  public String getDefaultAddress() {
    List<String> lines = new ArrayList<String>();
    for (String line : new String[] { getAddress1(), getAddress2(), getAddress3() }) {
      if (!TextUtils.isEmpty(line)) {
        lines.add(line);
      }
    }
    StringBuilder last = new StringBuilder();
    if (!TextUtils.isEmpty(getCity())) {
      last.append(getCity());
    }
    if (!TextUtils.isEmpty(getState())) {
      // The comma is added only when a city precedes the state, and the space only when something
      // precedes the zip. For example, Springfield, IL and 62701 give "Springfield, IL 62701", and
      // with no city the line is "IL 62701".
      last.append(last.length() > 0 ? ", " : "").append(getState());
    }
    if (!TextUtils.isEmpty(getZip())) {
      last.append(last.length() > 0 ? " " : "").append(getZip());
    }
    if (last.length() > 0) {
      lines.add(last.toString());
    }
    // With no address parts at all the result is an empty string.
    return TextUtils.join("\n", lines);
  }

  /** The merchant keeps one address, so the address in use is the default one. */
  @Override
  public String getActiveAddress() {
    return getDefaultAddress();
  }

  @Override
  public String getActivePhoneNumber() {
    return getPhoneNumber();
  }

  @Override
  public String getLogoUrl() {
    return string(MerchantProperty.LOGO_URL);
  }

  @Override
  public String getReceiptLogoUrl() {
    return string(MerchantProperty.RECEIPT_LOGO_URL);
  }

  @Override
  public String getTimeZone() {
    return string(MerchantProperty.TIMEZONE);
  }

  @Override
  public Double getLatitude() {
    return decimal(getProperties(), MerchantProperty.LATITUDE);
  }

  @Override
  public Double getLongitude() {
    return decimal(getProperties(), MerchantProperty.LONGITUDE);
  }

  @Override
  public String getAccountType() {
    return string(MerchantProperty.ACCOUNT_TYPE);
  }

  @Override
  public String getAbaAccountNumber() {
    return string(MerchantProperty.ABA_ACCOUNT_NUMBER);
  }

  @Override
  public String getDdaAccountNumber() {
    return string(MerchantProperty.DDA_ACCOUNT_NUMBER);
  }

  @Override
  public String getAppBillingSystem() {
    return string(MerchantProperty.APP_BILLING_SYSTEM);
  }

  @Override
  public boolean getPaidAppsFree() {
    return flag(MerchantProperty.PAID_APPS_FREE);
  }

  @Override
  public void setPaidAppsFree(boolean paidAppsFree) {
    setFlag(MerchantProperty.PAID_APPS_FREE, paidAppsFree);
  }

  public void setMerchantPlanId(String merchantPlanId) {
    setString(MerchantProperty.MERCHANT_PLAN_ID, merchantPlanId);
  }

  /** The merchant's locale ("en_US" as stored); the device's when the merchant has none. */
  @Override
  public Locale getLocale() {
    String locale = string(MerchantProperty.LOCALE);
    if (TextUtils.isEmpty(locale)) {
      return Locale.getDefault();
    }
    // The limit of 3 keeps any underscores after the second one inside the variant. For example,
    // "es_AR" gives language es and country AR, and "en" gives language en with an empty country.
    String[] parts = locale.split("_", 3);
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  /** The merchant's default currency; null when the merchant has none. */
  @Override
  public Currency getCurrency() {
    String code = string(MerchantProperty.DEFAULT_CURRENCY);
    return TextUtils.isEmpty(code) ? null : Currency.valueOf(code);
  }

  /** The default currency, or else the currency of the merchant's locale. */
  @Override
  public java.util.Currency getJavaCurrency() {
    Currency currency = getCurrency();
    // java.util.Currency.getInstance needs an ISO 4217 code or a locale that has a country. A
    // locale with no country, such as plain "en", makes getInstance throw.
    return currency != null ? java.util.Currency.getInstance(currency.name()) : java.util.Currency.getInstance(getLocale());
  }

  /** The country property holds the ISO code ("AR"). */
  @Override
  public boolean isCountry(CountryCode countryCode) {
    // equalsIgnoreCase returns false for a null country, so a merchant without a country matches
    // no code.
    return countryCode != null && countryCode.getCode().equalsIgnoreCase(getCountry());
  }

  @Override
  public boolean isVat() {
    return flag(MerchantProperty.IS_VAT);
  }

  @Override
  public String getVatTaxName() {
    return string(MerchantProperty.VAT_TAX_NAME);
  }

  @Override
  public List<Module> getModules() {
    // The result follows the declaration order of Module.values(), not the stored order. Stored
    // names that match no constant are ignored, and duplicates appear only once.
    List<String> names = json(MerchantProperty.MODULES, new TypeReference<List<String>>() {});
    List<Module> modules = new ArrayList<Module>();
    if (names != null) {
      for (Module m : Module.values()) {
        if (names.contains(m.name())) {
          modules.add(m);
        }
      }
    }
    return modules;
  }

  @Override
  public int getPinLength(int defaultLength) {
    // Any stored value that is not a positive number, including 0 or a missing key, gives
    // defaultLength; a stored 6 gives 6.
    long length = number(getProperties(), MerchantProperty.PIN_LENGTH, 0);
    return length > 0 ? (int) length : defaultLength;
  }

  @Override
  public String getDeviceId() {
    return getLocalProperties().getString(MerchantProperty.DEVICE_ID);
  }

  @Override
  public String getToken() {
    return getLocalProperties().getString(MerchantProperty.TOKEN);
  }

  @Override
  public Account getAccount() {
    Bundle local = getLocalProperties();
    // getParcelable returns null when the key is absent, which leads to the name-only fallback
    // below.
    Account account = local.getParcelable(MerchantProperty.ACCOUNT);
    // With neither a stored Account nor a name, the result is null, and login and sync pass that
    // null on.
    if (account == null && local.getString(MerchantProperty.ACCOUNT_NAME) != null) {
      account = new Account(local.getString(MerchantProperty.ACCOUNT_NAME), ACCOUNT_TYPE);
    }
    return account;
  }

  @Override
  public String getLocationId() {
    return getLocalProperties().getString(MerchantProperty.LOCATION_ID);
  }

  @Override
  public void setLocationId(String locationId) {
    setStringLocalProperty(MerchantProperty.LOCATION_ID, locationId);
  }

  @Override
  public String getLocationName() {
    return getLocalProperties().getString(MerchantProperty.LOCATION_NAME);
  }

  @Override
  public void setLocationName(String locationName) {
    setStringLocalProperty(MerchantProperty.LOCATION_NAME, locationName);
  }

  @Override
  public String getCardSwiper() {
    return getLocalProperties().getString(MerchantProperty.CARD_SWIPER);
  }

  @Override
  public void setCardSwiper(String cardSwiper) {
    setStringLocalProperty(MerchantProperty.CARD_SWIPER, cardSwiper);
  }

  /** The profile names the merchant's hardware kit. */
  @Override
  public boolean isHardwareProfileOnlyHaveStarPrinters() {
    // The match is exact and case-sensitive; any other profile, or none, gives false.
    return "ONLY_STAR_PRINTERS".equals(string(MerchantProperty.HARDWARE_PROFILE));
  }

  @Override
  public boolean isHardwareProfileOnlyHaveMagtekBullets() {
    return "ONLY_MAGTEK_BULLETS".equals(string(MerchantProperty.HARDWARE_PROFILE));
  }

  // STATE

  @Override
  public ConnectionState getConnectionStatus() {
    Bundle local = getLocalProperties();
    // CONNECTION_STATUS is preferred over CONNECTION_STATE; when neither is set, the state is
    // UNKNOWN.
    String status = local.getString(MerchantProperty.CONNECTION_STATUS);
    if (status == null) {
      status = local.getString(MerchantProperty.CONNECTION_STATE, ConnectionState.UNKNOWN.name());
    }
    return ConnectionState.valueOf(status);
  }

  @Override
  public boolean isSyncing() {
    return getBooleanLocalProperty(MerchantProperty.IS_SYNCING, false);
  }

  @Override
  public boolean isTesting() {
    return getBooleanLocalProperty(MerchantProperty.IS_TESTING, false);
  }

  @Override
  public void setTestMode(boolean isTestMode) {
    setBooleanLocalProperty(MerchantProperty.IS_TESTING, isTestMode);
  }

  @Override
  public boolean isSelfServiceEnabled() {
    // Self service counts as enabled only when a non-empty code is stored, so enabling it with
    // null or an empty string leaves it disabled.
    return !TextUtils.isEmpty(getStringLocalProperty(MerchantProperty.SELF_SERVICE_CODE, null));
  }

  @Override
  public void enableSelfService(String password) {
    setStringLocalProperty(MerchantProperty.SELF_SERVICE_CODE, password);
  }

  /** Only the code self service was enabled with turns it off. */
  @Override
  public boolean disableSelfService(String password) {
    // TextUtils.equals treats two nulls as equal and a single null as unequal, so a null password
    // never matches a stored code.
    if (!isSelfServiceEnabled() || !TextUtils.equals(password, getStringLocalProperty(MerchantProperty.SELF_SERVICE_CODE, null))) {
      return false;
    }
    // Storing null makes getStringLocalProperty return its null default, so isSelfServiceEnabled
    // becomes false.
    setStringLocalProperty(MerchantProperty.SELF_SERVICE_CODE, null);
    return true;
  }

  // SETTINGS

  @Override
  public boolean isAutoLogout() {
    return flag(MerchantProperty.AUTO_LOGOUT);
  }

  @Override
  public void setAutoLogout(boolean autoLogout) {
    setFlag(MerchantProperty.AUTO_LOGOUT, autoLogout);
  }

  @Override
  public boolean isAutoPrint() {
    return flag(MerchantProperty.AUTO_PRINT);
  }

  @Override
  public void setAutoPrint(boolean print) {
    setFlag(MerchantProperty.AUTO_PRINT, print);
  }

  @Override
  public boolean getResetOnReportingTime() {
    return flag(MerchantProperty.RESET_ON_REPORTING_TIME);
  }

  @Override
  public void setResetOnReportingTime(boolean resetOnReportingTime) {
    setFlag(MerchantProperty.RESET_ON_REPORTING_TIME, resetOnReportingTime);
  }

  @Override
  public boolean isCardNotPresentEnabled() {
    return flag(MerchantProperty.CARD_NOT_PRESENT_ENABLED);
  }

  @Override
  public void setCardNotPresentEnabled(boolean enabled) {
    setFlag(MerchantProperty.CARD_NOT_PRESENT_ENABLED, enabled);
  }

  public void setCashBackEnabled(boolean enabled) {
    setFlag(MerchantProperty.CASH_BACK_ENABLED, enabled);
  }

  public void setCashBackOptions(String options) {
    setString(MerchantProperty.CASH_BACK_OPTIONS, options);
  }

  @Override
  public boolean getHasDefaultEmployee(boolean defaultValue) {
    // Unlike the other flags, a missing value yields the caller's default instead of false.
    return flag(getProperties(), MerchantProperty.HAS_DEFAULT_EMPLOYEE, defaultValue);
  }

  @Override
  public boolean isRemoveTaxEnabled() {
    return flag(MerchantProperty.REMOVE_TAX_ENABLED);
  }

  @Override
  public void setRemoveTaxEnabled(boolean enabled) {
    setFlag(MerchantProperty.REMOVE_TAX_ENABLED, enabled);
  }

  @Override
  public boolean isSendCloseoutEmail() {
    return flag(MerchantProperty.SEND_CLOSEOUT_EMAIL);
  }

  @Override
  public void setSendCloseoutEmail(boolean send) {
    setFlag(MerchantProperty.SEND_CLOSEOUT_EMAIL, send);
  }

  @Override
  public boolean isDeleteOrders() {
    return flag(MerchantProperty.DELETE_ORDERS);
  }

  @Override
  public void setDeleteOrders(boolean enabled) {
    setFlag(MerchantProperty.DELETE_ORDERS, enabled);
  }

  @Override
  public boolean isCashManagementEnabled() {
    return flag(MerchantProperty.CASH_MANAGEMENT_ENABLED);
  }

  @Override
  public void setCashManagementEnabled(boolean enabled) {
    setFlag(MerchantProperty.CASH_MANAGEMENT_ENABLED, enabled);
  }

  @Override
  public boolean getTrackStock() {
    return flag(MerchantProperty.TRACK_STOCK);
  }

  @Override
  public void setTrackStock(boolean trackStock) {
    setFlag(MerchantProperty.TRACK_STOCK, trackStock);
  }

  @Override
  public boolean getUpdateStock() {
    return flag(MerchantProperty.UPDATE_STOCK);
  }

  @Override
  public void setUpdateStock(boolean updateStock) {
    setFlag(MerchantProperty.UPDATE_STOCK, updateStock);
  }

  @Override
  public boolean isAllowsAlternateInventoryNames() {
    return flag(MerchantProperty.ALTERNATE_INVENTORY_NAMES);
  }

  @Override
  public void setAllowsAlternateInventoryNames(boolean alternateInventoryNames) {
    setFlag(MerchantProperty.ALTERNATE_INVENTORY_NAMES, alternateInventoryNames);
  }

  @Override
  public boolean isAllowsLocations() {
    return flag(MerchantProperty.ALLOW_LOCATIONS);
  }

  @Override
  public boolean isAllowClockOutWithOpenOrders() {
    return flag(MerchantProperty.ALLOW_CLOCK_OUT_WITH_OPEN_ORDERS);
  }

  @Override
  public void setAllowClockOutWithOpenOrders(boolean allowClockOutWithOpenOrders) {
    setFlag(MerchantProperty.ALLOW_CLOCK_OUT_WITH_OPEN_ORDERS, allowClockOutWithOpenOrders);
  }

  @Override
  public boolean isNotesOnOrder() {
    return flag(MerchantProperty.NOTES_ON_ORDERS);
  }

  @Override
  public void setNotesOnOrder(boolean notesOnOrder) {
    setFlag(MerchantProperty.NOTES_ON_ORDERS, notesOnOrder);
  }

  @Override
  public boolean isStayInCategory() {
    return flag(MerchantProperty.STAY_IN_CATEGORY);
  }

  @Override
  public void setStayInCategory(boolean stayInCategory) {
    setFlag(MerchantProperty.STAY_IN_CATEGORY, stayInCategory);
  }

  @Override
  public String getMarketingPrefText() {
    return string(MerchantProperty.MARKETING_PREFERENCE_TEXT);
  }

  @Override
  public void setMarketingPrefText(String s) {
    setString(MerchantProperty.MARKETING_PREFERENCE_TEXT, s);
  }

  @Override
  public boolean isMarketingEnabled() {
    return flag(MerchantProperty.MARKETING_ENABLED);
  }

  @Override
  public void setMarketingEnabled(boolean e) {
    setFlag(MerchantProperty.MARKETING_ENABLED, e);
  }

  @Override
  public boolean isGroupLineItems() {
    return flag(MerchantProperty.GROUP_LINE_ITEMS);
  }

  @Override
  public void setGroupLineItems(boolean groupLineItems) {
    setFlag(MerchantProperty.GROUP_LINE_ITEMS, groupLineItems);
  }

  @Override
  public boolean isNoSignatureProgramEligible() {
    return flag(MerchantProperty.NO_SIGNATURE_PROGRAM_ELIGIBLE);
  }

  @Override
  public void setNoSignatureProgramEligible(boolean noSignatureProgramEligible) {
    setFlag(MerchantProperty.NO_SIGNATURE_PROGRAM_ELIGIBLE, noSignatureProgramEligible);
  }

  @Override
  public boolean isPromptForClockInAfterLogIn() {
    return flag(MerchantProperty.PROMPT_FOR_CLOCK_IN_AFTER_LOG_IN);
  }

  @Override
  public void setPromptForClockInAfterLogIn(boolean prompt) {
    setFlag(MerchantProperty.PROMPT_FOR_CLOCK_IN_AFTER_LOG_IN, prompt);
  }

  // TIPS AND SIGNATURES

  @Override
  public boolean isTipsEnabled() {
    return flag(MerchantProperty.TIPS_ENABLED);
  }

  @Override
  public void setTipsEnabled(boolean enabled) {
    setFlag(MerchantProperty.TIPS_ENABLED, enabled);
  }

  @Override
  public boolean isOnPaperTipSignatures() {
    return flag(MerchantProperty.ON_PAPER_TIP_SIGNATURES);
  }

  @Override
  public void setOnPaperTipSignatures(boolean onPaperTipSignatures) {
    setFlag(MerchantProperty.ON_PAPER_TIP_SIGNATURES, onPaperTipSignatures);
  }

  /** Tips are asked for on the device unless they are written on the paper receipt. */
  @Override
  public boolean isAskForTipsOnDevice() {
    return isTipsEnabled() && !isOnPaperTipSignatures();
  }

  /** On the device, unless signed on paper, for totals above the threshold (all totals without one). */
  @Override
  public boolean isAskForSignaturesOnDevice(long total) {
    if (isOnPaperTipSignatures()) {
      return false;
    }
    // With no currency or no threshold for it, every total asks for a signature. With
    // {"USD":2500}, a total of 2500 does not ask and 2501 does, since the comparison is strictly
    // greater.
    Long threshold = getSignatureThreshold(getCurrency());
    return threshold == null || total > threshold;
  }

  @Override
  public List<TipSuggestion> getTipSuggestions() {
    List<TipSuggestion> suggestions = json(MerchantProperty.TIP_SUGGESTIONS, new TypeReference<List<TipSuggestion>>() {});
    // An absent or unreadable list yields an empty list that cannot be modified.
    return suggestions != null ? suggestions : Collections.<TipSuggestion>emptyList();
  }

  private Map<String, Long> signatureThresholds() {
    Map<String, Long> thresholds = json(MerchantProperty.SIGNATURE_THRESHOLD, new TypeReference<Map<String, Long>>() {});
    // A mutable HashMap is returned so setSignatureThreshold can add to it.
    return thresholds != null ? thresholds : new HashMap<String, Long>();
  }

  /** The property holds one threshold per currency code: {"USD":2500}. */
  @Override
  public Long getSignatureThreshold(Currency currency) {
    return currency == null ? null : signatureThresholds().get(currency.name());
  }

  @Override
  public void setSignatureThreshold(Currency currency, long amount) {
    // Read-modify-write keeps other currencies' thresholds; for example, {"USD":2500} plus EUR
    // 1000 stores {"USD":2500,"EUR":1000}. The currency must be non-null.
    Map<String, Long> thresholds = signatureThresholds();
    thresholds.put(currency.name(), amount);
    setJson(MerchantProperty.SIGNATURE_THRESHOLD, thresholds);
  }

  // GATEWAY, TENDERS, ORDER TYPES, RECEIPTS

  @Override
  public MerchantGateway getMerchantGateway() {
    String json = string(MerchantProperty.MERCHANT_GATEWAY);
    // The gateway is parsed again on each call, so each of the supports checks below parses it
    // separately.
    return TextUtils.isEmpty(json) ? null : MerchantGateway.Create(json);
  }

  @Override
  public boolean hasMerchantGateway() {
    return getMerchantGateway() != null;
  }

  @Override
  public void setMerchantGateway(MerchantGateway merchantGateway) {
    setString(MerchantProperty.MERCHANT_GATEWAY, merchantGateway == null ? null : merchantGateway.toJSONString());
  }

  @Override
  public boolean isGatewaySupportsTipping() {
    MerchantGateway gateway = getMerchantGateway();
    // Boolean.TRUE.equals treats a null flag as false.
    return gateway != null && Boolean.TRUE.equals(gateway.supportsTipping);
  }

  @Override
  public boolean isGatewaySupportsTipAdjust() {
    MerchantGateway gateway = getMerchantGateway();
    return gateway != null && Boolean.TRUE.equals(gateway.supportsTipAdjust);
  }

  @Override
  public boolean supportsNakedCredit() {
    MerchantGateway gateway = getMerchantGateway();
    return gateway != null && Boolean.TRUE.equals(gateway.supportsNakedCredit);
  }

  @Override
  public Levelup getLevelup() {
    return json(MerchantProperty.LEVEL_UP, new TypeReference<Levelup>() {});
  }

  @Override
  public boolean isLevelup() {
    return getLevelup() != null;
  }

  @Override
  public void setLevelup(Levelup levelup) {
    setJson(MerchantProperty.LEVEL_UP, levelup);
  }

  @Override
  public List<MerchantTender> getMerchantTenders() {
    List<MerchantTender> tenders = json(MerchantProperty.MERCHANT_TENDERS, new TypeReference<List<MerchantTender>>() {});
    // A missing list yields a new mutable ArrayList here, whereas getOrderTypes and
    // getTipSuggestions return an immutable empty list.
    return tenders != null ? tenders : new ArrayList<MerchantTender>();
  }

  @Override
  public List<OrderType> getOrderTypes() {
    List<OrderType> types = json(MerchantProperty.ORDER_TYPES, new TypeReference<List<OrderType>>() {});
    return types != null ? types : Collections.<OrderType>emptyList();
  }

  @Override
  public OrderType getOrderType(String id) {
    for (OrderType type : getOrderTypes()) {
      // A type with a null id never matches, and a null argument matches nothing.
      if (type.id != null && type.id.equals(id)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public OrderType getDefaultOrderType() {
    for (OrderType type : getOrderTypes()) {
      // The first default type in stored order wins, as long as it is not marked deleted; a null
      // isDefault or isDeleted counts as false.
      if (Boolean.TRUE.equals(type.isDefault) && !Boolean.TRUE.equals(type.isDeleted)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public OrderTitle getOrderTitleType() {
    // The title type is NONE when the property is absent.
    return OrderTitle.valueOf(getProperties().getString(MerchantProperty.ORDER_TITLE, OrderTitle.NONE.name()));
  }

  @Override
  public void setOrderTitle(OrderTitle orderTitle) {
    // The order title must be non-null, since its name() is stored.
    setString(MerchantProperty.ORDER_TITLE, orderTitle.name());
  }

  /** The highest automatic order number before numbering starts again at 1; no limit when unset. */
  @Override
  public int getOrderTitleMax() {
    long max = number(getProperties(), MerchantProperty.ORDER_TITLE_MAX, 0);
    // For example, a stored 99 gives 99, while 0, a negative value or a missing key gives
    // Integer.MAX_VALUE.
    return max > 0 ? (int) max : Integer.MAX_VALUE;
  }

  @Override
  public void setOrderTitleMax(int max) {
    Bundle b = new Bundle();
    b.putInt(MerchantProperty.ORDER_TITLE_MAX, max);
    setProperties(b);
  }

  @Override
  public ReceiptProperties getReceiptProperties() {
    return new ReceiptProperties(string(MerchantProperty.RECEIPT_PROPERTIES));
  }

  @Override
  public void setReceiptProperties(ReceiptProperties receiptProperties) {
    setString(MerchantProperty.RECEIPT_PROPERTIES, receiptProperties == null ? null : receiptProperties.toString());
  }

  // EMPLOYEES

  @Override
  public Employee getActiveEmployee() {
    // The manager returns an employee bundle or null, and a new wrapper is built for each call.
    return employee(mManager.getActiveEmployee(this));
  }

  @Override
  public Employee getEmployee(String employeeId) {
    return employee(mManager.getEmployee(this, employeeId));
  }

  /** The employee whose PIN this is. */
  @Override
  public Employee findEmployee(String pin) {
    // A PIN that matches no employee gives null.
    return employee(mManager.findEmployeeIdByPin(this, pin));
  }

  @Override
  public void setActiveEmployee(Employee employee) {
    // Only the id is passed to the manager; null clears the active employee.
    mManager.setActiveEmployee(this, employee != null ? employee.getId() : null);
  }

  private static Employee employee(Bundle data) {
    return data != null ? new EmployeeImpl(data) : null;
  }

  /** Shows the PIN screen of the merchant's account. */
  @Override
  public void login() {
    Intent intent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN");
    // The account may be null when none is stored locally.
    intent.putExtra("account", getAccount());
    // NEW_TASK is required because the context may not be an Activity, and Android only lets a
    // non-Activity context start an activity in a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  @Override
  public void logout() {
    // The active employee is cleared before the PIN screen opens, so whoever logs in next becomes
    // the new active employee.
    setActiveEmployee((Employee) null);
    login();
  }

  // SERVICE CALLS

  @Override
  public boolean isActive() {
    Merchant active = mManager.getActive();
    // Ids are compared rather than object identity, so another instance for the same merchant also
    // counts as active.
    return active != null && merchantId.equals(active.getId());
  }

  @Override
  public boolean setActive() {
    return mManager.setActive(this);
  }

  @Override
  public Bundle request(Bundle request) {
    return mManager.request(this, request);
  }

  @Override
  public boolean get(String endpoint, EndpointCallback callback) {
    return mManager.get(this, endpoint, toBinder(callback));
  }

  @Override
  public boolean post(String endpoint, String body, EndpointCallback callback) {
    return mManager.post(this, endpoint, body, toBinder(callback));
  }

  private static IEndpointCallback toBinder(final EndpointCallback callback) {
    // Wraps the plain callback in a binder stub so the service can call back through the manager.
    // When the call comes from another process, it runs on a binder thread rather than the main
    // thread.
    return new IEndpointCallback.Stub() {
      @Override
      public void onSuccess(String result) throws RemoteException {
        callback.onSuccess(result);
      }

      @Override
      public void onFailure(int code, String message, String exceptionClassName) throws RemoteException {
        callback.onFailure(code, message, exceptionClassName);
      }
    };
  }

  @Override
  public void sendBroadcast(Intent intent) {
    mManager.sendBroadcast(intent);
  }

  /** Asks for a sync of everything the merchant's account syncs. */
  @Override
  public void sync() {
    Bundle extras = new Bundle();
    // A manual sync ignores the account's sync settings and backoff, and an expedited one is
    // scheduled ahead of other syncs. The null authority covers every authority the account syncs.
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    ContentResolver.requestSync(getAccount(), null, extras);
  }

  /** Order summaries load and sync through the merchant's request (type 2). */
  @Override
  public Orders getOrders() {
    return new Orders() {
      @Override
      public void loadSummaries() {
        // Instruction 2 loads summaries and 1 syncs them; a sync group travels under the "query"
        // key of the nested data bundle.
        orders(2, null);
      }

      @Override
      public void loadSummaries(String syncGroup) {
        Bundle data = new Bundle();
        data.putString("query", syncGroup);
        orders(2, data);
      }

      @Override
      public void syncSummaries() {
        orders(1, null);
      }
    };
  }

  private void orders(int instruction, Bundle data) {
    Bundle query = new Bundle();
    // The type is always 2, and the instruction and optional data are attached around it; the
    // reply from request is not used.
    query.putInt("type", 2);
    query.putInt("instruction", instruction);
    if (data != null) {
      query.putBundle("data", data);
    }
    request(query);
  }
}
