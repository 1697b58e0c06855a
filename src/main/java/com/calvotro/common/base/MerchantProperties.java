/*
 * Holds a merchant's configuration as public, mutable fields with no behavior: address and contact
 * details, locale and currency, tipping, tax, order, inventory, cash and closeout options, and
 * payment gateway settings grouped in the nested MerchantGateway class. Primitive boolean and int
 * fields read as false and 0 when never set, while the boxed Boolean, Integer and Double fields
 * stay null, so readers of the boxed ones must handle a third, unset state.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Levelup;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.api.CustomDiscount;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({ "FieldCanBeLocal", "unused" })
public class MerchantProperties {
    public String id;
    // Deprecated single-line address; the split address1 to address3 lines sit beside it, and
    // nothing here keeps the two forms in step.
    @Deprecated
    public String address;
    public String address1;
    public String address2;
    public String address3;
    public String city;
    public boolean isVat;
    public String state;
    public String country;
    public String zip;
    public String website;
    public String name;
    public String phoneNumber;
    public String timeZone;
    public Locale locale;
    public String supportEmail;
    public String supportPhone;
    public List<TipSuggestion> tipSuggestions;
    public Integer tipRateDefault;
    public Integer orderTitleMax;

    public Double longitude;
    public Double latitude;
    public Currency defaultCurrency;
    public Integer taxRate;
    // Keyed by currency, each value an amount held as a long; the map is null until assigned, and
    // a currency missing from it has no threshold entry.
    public Map<Currency, Long> signatureThreshold;
    public Integer summaryHour;
    public boolean resetOnReportingTime;
    public boolean notesOnOrders;
    public List<OrderType> orderTypes;
    public Boolean tipsEnabled;
    public List<CustomDiscount> customDiscounts;
    public MerchantGateway merchantGateway;
    public List<MerchantTender> tenders;
    public OrderTitle orderTitle;
    public String logoUrl;
    public String receiptLogoUrl;
    public boolean onPaperTipSignatures;
    public String hardwareProfile;
    public Boolean hasDefaultEmployee;
    public Boolean groupLineItems;
    public Boolean logInClockInPrompt; // whether employee is asked to clock in at login
    public Boolean allowClockOutWithOpenOrders;
    public Boolean autoPrint;
    public Boolean paidAppsFree;
    public Boolean isBillable;
    public Boolean cashManagementEnabled;
    public Boolean sendCloseoutEmail;
    public Boolean allowLocations;
    // Primitive, so an unset PIN length reads as 0 rather than null.
    public int pinLength;
    public String appBillingSystem;
    public Boolean cashBackEnabled;
    public Boolean alternateInventoryNames;
    public boolean autoLogout;
    public Boolean manualCloseout;
    public boolean deleteOrders;
    public boolean stayInCategory;
    public Levelup levelUp;
	public Boolean showCloseoutOrders;
	public String marketingPreferenceText;
	public boolean marketingEnabled;
	public Boolean cardNotPresentEnabled;
    public Boolean removeTaxEnabled;
    public String cashBackOptions;
    public Boolean updateStock;
    public Boolean trackStock;
    public String merchantPlanId;
    public String[] modules;
	public String vatTaxName;
	public String ddaAccountNumber;
	public String abaAccountNumber;
	public String accountType;

    public String receiptProperties;

    // Gateway and processor settings for the merchant, also plain public fields; keyInfo and
    // gatewayInfo are free-form string pairs with no fixed keys defined here.
    public static class MerchantGateway {
        public String paymentGatewayApi;
        public String paymentProcessorName;
        public String binWhitelist;
        public String accountName;
        public String authServerPrimary;
        public String authServerSecondary;
        public boolean authServerEnabled;
        public String resellerName;
        public String mid;
        public String keyPrefix;
        public Map<String, String> keyInfo;
        public Map<String, String> gatewayInfo;
        public Boolean supportsNakedCredit;
        public Boolean supportsTipping;
        public Boolean supportsPreauthOverage;
        public Boolean supportsTipAdjust;
        public Boolean supportsMultiPayToken;
        public String closingTime;
        /**
         * Held as a String, not a Boolean, so callers must parse or compare its text themselves.
         */
        public String newBatchCloseEnabled;
    }
}
