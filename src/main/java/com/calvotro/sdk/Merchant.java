package com.calvotro.sdk;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.core.countries.CountryCode;

import java.util.List;

/**
 * Provides access to the merchant's data.
 */
public interface Merchant {
    /**
     * This is the com.calvotro.sdk Currency type, not java.util.Currency. getJavaCurrency below
     * returns the JDK type.
     */
    Currency getCurrency();

    java.util.Currency getJavaCurrency();

    java.util.Locale getLocale();

    java.lang.String getName();

    java.lang.String getWebsite();

    java.lang.String getSupportEmail();

    java.lang.String getSupportPhone();

    java.lang.String getAddress1();

    java.lang.String getAddress2();

    java.lang.String getAddress3();

    java.lang.String getCity();

    java.lang.String getState();

    java.lang.String getZip();

    java.lang.String getCountry();

    java.lang.String getPhoneNumber();

    java.lang.String getLogoUrl();

    String getReceiptLogoUrl();

    String getActiveAddress();

    String getActivePhoneNumber();

    String getDefaultAddress();

    String getTimeZone();

    String getToken();

    String getAccountType();

    /**
     * The return is a boxed Double, so it can be null. Unboxing without a check would throw a
     * NullPointerException; the same applies to getLongitude.
     */
    Double getLatitude();

    Double getLongitude();

    String getCardSwiper();

    void setCardSwiper(String cardSwiper);

    long getLongLocalProperty(String key, long defaultValue);

    void setLongLocalProperty(String key, long value);

    int getIntegerLocalProperty(String key, int defaultValue);

    /**
     * The only value passed with the key is named defaultValue. It is the value being set, not a
     * fallback; the same holds for the boolean and String setters.
     */
    void setIntegerLocalProperty(String key, int defaultValue);

    boolean getBooleanLocalProperty(String key, boolean defaultValue);

    void setBooleanLocalProperty(String key, boolean defaultValue);

    String getStringLocalProperty(String key, String defaultValue);

    void setStringLocalProperty(String key, String defaultValue);

    /**
     * Unlike the typed getters, this one takes no fallback value, so callers must handle a missing
     * entry themselves.
     */
    Bundle getBundleLocalProperty(String key);

    void setBundleLocalProperty(String key, Bundle value);

    interface OnMerchantChangedListener {
        void onMerchantPropertiesChanged();

        void onMerchantLocalPropertiesChanged();

        void onActiveEmployeeChanged();

    }

    void addOnMerchantChangedListener(Merchant.OnMerchantChangedListener merchantListener);

    void removeOnMerchantChangedListener(Merchant.OnMerchantChangedListener merchantListener);

    /**
     * Unlike OnMerchantChangedListener, these callbacks carry a Bundle of the changed properties.
     * Listeners of the first kind get no details and must read the values again.
     */
    interface OnMerchantChangedListener2 {
        /**
         *
         * @param changedProps the merchant properties that changed
         */
        void onMerchantPropertiesChanged(Bundle changedProps);

        /**
         *
         * @param changedLocalProps the local merchant properties that changed
         */
        void onMerchantLocalPropertiesChanged(Bundle changedLocalProps);

        void onActiveEmployeeChanged();

    }

    /**
     * The two listener kinds are registered and removed through separate method pairs. Adding
     * through one pair and removing through the other does not compile.
     */
    void addOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 merchantListener);

    void removeOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 merchantListener);

    Bundle request(Bundle baseMerchantProperties);

    /**
     * The response arrives through the callback. The boolean return is separate from that
     * response.
     */
    boolean get(String endpoint, EndpointCallback callback);

    boolean post(String endpoint, String body, EndpointCallback callback);

    void sendBroadcast(Intent intent);

    void login();

    void logout();

    boolean isAutoLogout();

    boolean isAutoPrint();

    boolean getResetOnReportingTime();

    void setResetOnReportingTime(boolean resetOnReportingTime);

    void sync();
    
    boolean isActive();
    
    boolean setActive();

    Levelup getLevelup();

    boolean isLevelup();

    ConnectionState getConnectionStatus();

    void setTestMode(boolean isTestMode);

    OrderType getDefaultOrderType();

    /**
     * The boolean argument, despite its name, is the flag read back by isAutoLogout.
     */
    void setAutoLogout(boolean address);

    void setAutoPrint(boolean print);

    void setAddress1(String address);

    void setAddress2(String address);

    void setAddress3(String address);

    void setCity(String city);

    void setState(String state);

    void setZip(String zip);
    
    void setCountry(String country);
    
    void setWebsite(String address);

    void setPhoneNumber(String number);

    Orders getOrders();

    boolean isTesting();

    public List<com.calvotro.sdk.v1.merchant.Module> getModules();
    
    /**
     * The caller supplies the length to use as a default.
     */
    public int getPinLength(int defaultLength);
    
    public List<OrderType> getOrderTypes();
    
    public boolean isCardNotPresentEnabled();
    
    public void setCardNotPresentEnabled(boolean enabled);
    
    List<MerchantTender> getMerchantTenders();
    
    public boolean isCountry(CountryCode countryCode);
    
    public OrderTitle getOrderTitleType();

    public void setOrderTitle(OrderTitle orderTitle);

    public void  setOrderTitleMax(int max);

    public int getOrderTitleMax();

    
    /**
     * 
     * @return The employee who is currently logged in
     */
    Employee getActiveEmployee();

    /**
     * 
     * @param employee The employee to log in
     */
    void setActiveEmployee(Employee employee);

    /**
     * 
     * @param employeeId Employee ID to match
     * @return the Employee found
     */
    Employee findEmployee(String employeeId);

    Employee getEmployee(String employeeId);

    boolean getHasDefaultEmployee(boolean defaultValue);
    
    public boolean getPaidAppsFree();

    public void setPaidAppsFree(boolean paidAppsFree);

    public boolean isRemoveTaxEnabled();
    
    public void setRemoveTaxEnabled(boolean enabled);
    
    public OrderType getOrderType(String id);
    
    public String getId();
    
    void setReceiptProperties(ReceiptProperties receiptProperties);

    ReceiptProperties getReceiptProperties();
    
    public MerchantGateway getMerchantGateway();
    
    public boolean hasMerchantGateway();

    void setMerchantGateway(MerchantGateway merchantGateway);
    
    /**
     * 
     * @return list of Tip Suggestions
     */
    List<TipSuggestion> getTipSuggestions();

    void setLevelup(Levelup levelup);

    void setSendCloseoutEmail(boolean send);

    boolean isSendCloseoutEmail();
    
    public boolean isSelfServiceEnabled();
    
    public void enableSelfService(String password);
    
    public boolean disableSelfService(String password);
    
    Account getAccount();
    
    public boolean isDeleteOrders();
    
    public void setDeleteOrders(boolean enabled);

    public boolean isSyncing();

    public boolean isOnPaperTipSignatures();

    public boolean isTipsEnabled();

    public boolean isAskForTipsOnDevice();

    public void setTipsEnabled(boolean enabled);

    public boolean isHardwareProfileOnlyHaveStarPrinters();

    /**
     * Returns the amount above which signatures are requested for the given currency.
     *
     * @param currency the currency of the threshold
     * @return the signature threshold amount
     */
    Long getSignatureThreshold(Currency currency);

    /**
     * Sets a new signature threshold value for the specified currency
     * @param currency
     * @param amount
     */
    void setSignatureThreshold(Currency currency, long amount);
    
    public String getVatTaxName();
    
    /**
     * 
     * @return true if Cash Management is enabled.
     */
    boolean isCashManagementEnabled();
    
    public void setCashManagementEnabled(boolean enabled);

    /**
     * Gets the ABA account number of the merchant
     * @return ACCOUNT NUMBER.
     */
    public String getAbaAccountNumber();

    /**
     * Gets the DDA account number of the merchant
     * @return ACCOUNT NUMBER.
     */
    public String getDdaAccountNumber();

    /**
     * Gets the app billing system
     * @return BILLING SYSTEM.
     */
    public String getAppBillingSystem();
    
    /**
     * 
     * @return true if stock should be tracked.
     */
    public boolean getTrackStock();

    public void setTrackStock(boolean trackStock);
    
    /**
     * 
     * @return true if stock should be updated on orders
     */
    public boolean getUpdateStock();

    public void setUpdateStock(boolean updateStock);

    /**
     * @return true if an alternate name is allowed for an inventory item
     */
    public boolean isAllowsAlternateInventoryNames();

    public void setAllowsAlternateInventoryNames(boolean alternateInventoryNames);

    public boolean isAllowsLocations();

    public boolean isAllowClockOutWithOpenOrders();
    public void setAllowClockOutWithOpenOrders(boolean allowClockOutWithOpenOrders);

    public boolean isGatewaySupportsTipping();
    public boolean isGatewaySupportsTipAdjust();

    public boolean isNotesOnOrder();
    public void setNotesOnOrder(boolean notesOnOrder);

    public boolean isStayInCategory();
    public void setStayInCategory(boolean stayInCategory);

    public String getMarketingPrefText();
    public void setMarketingPrefText(String s);
    public boolean isMarketingEnabled();
    public void setMarketingEnabled(boolean e);

    public String getDeviceId();

    public boolean isHardwareProfileOnlyHaveMagtekBullets();
    public boolean isGroupLineItems();

    public void setGroupLineItems(boolean groupLineItems);

    boolean isNoSignatureProgramEligible();
    void setNoSignatureProgramEligible(boolean noSignatureProgramEligible);

    /**
     * The answer depends on the total passed in, so it has to be asked for each amount rather than
     * once per merchant.
     */
    boolean isAskForSignaturesOnDevice(long total);
    void setOnPaperTipSignatures(boolean onPaperTipSignatures);


    String getLocationId();
    String getLocationName();
    void setLocationId(String locationId);
    void setLocationName(String locationName);

    public boolean isVat();

    /**
     * Returns true if NAKED_CREDIT payments are supported
     *
     * @return if NAKED_CREDIT payments are supported
     */
    boolean supportsNakedCredit();

    /**
     * Decides whether to ask for employee clock in after logging in.
     */
    boolean isPromptForClockInAfterLogIn();
    void setPromptForClockInAfterLogIn(boolean prompt);

    /**
     * There are four states. Code that switches on this should handle UNKNOWN and LIMITED rather
     * than treat everything that is not CONNECTED as DISCONNECTED.
     */
    enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN,
        LIMITED
    }
}
