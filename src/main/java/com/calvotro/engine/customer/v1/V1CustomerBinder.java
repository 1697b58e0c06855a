/*
 * Serves customer records for one account to other apps through the ICustomerService Binder
 * interface, delegating storage work to Customers. Every data method first asks serviceHelper for
 * a permission, which reports a denial through resultStatus, and then returns null or nothing.
 * Permitted calls clear the Binder caller identity around the Customers call and restore it
 * afterwards. While the field-level permissions flag is on, reads are passed through
 * CustomerPermissions to strip data, and writes need a field-specific permission instead of
 * CUSTOMERS_W. Each flag check first runs a blocking feature-flag fetch.
 */
package com.calvotro.engine.customer.v1;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.ServiceHelper;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.CustomerPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.customer.Customers;
import com.calvotro.engine.merchant.MerchantBinder;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.customer.Address;
import com.calvotro.sdk.v1.customer.Card;
import com.calvotro.sdk.v1.customer.Customer;
import com.calvotro.sdk.v1.customer.EmailAddress;
import com.calvotro.sdk.v1.customer.ICustomerService;
import com.calvotro.sdk.v1.customer.PhoneNumber;
import com.calvotro.sdk.v3.merchant.FeatureFlagName;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;

import java.util.List;

/**
 * One instance is bound to a single account. The Customers and ServiceHelper it creates are used
 * for that account only.
 */
public class V1CustomerBinder extends ICustomerService.Stub implements MerchantBinder {

  private final Context context;
  private final Account account;
  private final Customers customers;
  private final ServiceHelper serviceHelper;
  /**
   * Taken from the connector's shared getInstance accessor rather than constructed, so flag state
   * lives outside this binder.
   */
  private final FeatureFlagsConnector featureFlagsConnector;

  /**
   * Builds its own Customers and ServiceHelper from the same context and account, so permission
   * checks and data access always refer to the same account.
   */
  public V1CustomerBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    this.customers = new Customers(context, account);
    this.serviceHelper = new ServiceHelper(context, account);
    this.featureFlagsConnector = FeatureFlagsConnector.getInstance(context);
  }

  /**
   * Performs no cleanup. No listener or handle is opened by the constructor.
   */
  @Override
  public void destroy() {
  }

  @Override
  public List<Customer> getCustomers(String query, ResultStatus resultStatus) throws RemoteException {
    // A denied check has already written into resultStatus, so the remote caller reads the status
    // to tell a denial apart from an empty result.
    if (!serviceHelper.hasPermission(Permission.CUSTOMERS_R, resultStatus)) { return null; }
    // Clears the caller identity so that Customers runs under this process's identity, not the
    // remote app's. The token must be handed back to restoreCallingIdentity before the binder
    // thread does anything on the caller's behalf.
    long p = Binder.clearCallingIdentity();
    final List<Customer> customers = this.customers.getCustomers(query, resultStatus);
    Binder.restoreCallingIdentity(p);
    // Filtering happens after the identity is restored, so any lookup by AppPermissions sees the
    // original caller.
    if (isGdprCustomerChangesEnabled()) {
      AppPermissions appPermissions = AppPermissions.instance(context);
      final List<Customer> filteredCustomers =
          new CustomerPermissions(appPermissions).purgeCustomers(customers);
      // Purging is expected to keep the list length and only strip fields. If 5 customers go in
      // and 4 come out, an error "5 4" is logged, but the shorter list is still returned.
      if (customers.size() != filteredCustomers.size()) {
        ALog.e(this, "failed to purge some customer(s) %d %d", customers.size(), filteredCustomers.size());
      }
      return filteredCustomers;
    }
    return customers;
  }

  @Override
  public Customer getCustomer(String customerId, ResultStatus resultStatus) throws RemoteException {
    if (!serviceHelper.hasPermission(Permission.CUSTOMERS_R, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final Customer customer = customers.getCustomer(customerId, resultStatus);
    Binder.restoreCallingIdentity(p);
    // Same gate as the list read. When the flag is off, the customer goes back unfiltered.
    if (isGdprCustomerChangesEnabled()) {
      AppPermissions appPermissions = AppPermissions.instance(context);
      final Customer filteredCustomer =
          new CustomerPermissions(appPermissions).purgeCustomer(customer);
      return filteredCustomer;
    }
    return customer;
  }

  @Override
  public Customer createCustomer(String firstName, String lastName, boolean supportMarketingAllowed, ResultStatus resultStatus) throws RemoteException {
    if (!serviceHelper.hasPermission(Permission.CUSTOMERS_W, resultStatus)) { return null; }
    // The marketing permission is checked only when the flag is on and marketing is being turned
    // on. With the flag on and supportMarketingAllowed false, CUSTOMERS_W alone is enough. The
    // flag is evaluated first, so its blocking fetch runs on every create that passes the first
    // check.
    if (isGdprCustomerChangesEnabled() && supportMarketingAllowed && !serviceHelper.hasPermission(Permission.CUSTOMERS_MARKETING_W, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final Customer customer = customers.createCustomer(firstName, lastName, supportMarketingAllowed, resultStatus);
    Binder.restoreCallingIdentity(p);
    return customer;
  }

  @Override
  public void setName(String customerId, String firstName, String lastName, ResultStatus resultStatus) throws RemoteException {
    // The name always needs CUSTOMERS_W, whatever the flag's state.
    if (!serviceHelper.hasPermission(Permission.CUSTOMERS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.setName(customerId, firstName, lastName, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void setMarketingAllowed(String customerId, boolean supportMarketingAllowed, ResultStatus resultStatus) throws RemoteException {
    // With the flag off, this falls back to CUSTOMERS_W. A caller without the marketing permission
    // can then still change consent.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_MARKETING_W, resultStatus)) {
      return;
    }
    long p = Binder.clearCallingIdentity();
    customers.setMarketingAllowed(customerId, supportMarketingAllowed, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public PhoneNumber addPhoneNumber(String customerId, String phoneNumber, ResultStatus resultStatus) throws RemoteException {
    // Adding, changing and removing phone numbers all share CUSTOMERS_PHONE_W, which applies only
    // while the flag is on.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_PHONE_W, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final PhoneNumber phoneNumber1 = customers.addPhoneNumber(customerId, phoneNumber, resultStatus);
    Binder.restoreCallingIdentity(p);
    return phoneNumber1;
  }

  @Override
  public void setPhoneNumber(String customerId, String phoneNumberId, String phoneNumber, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_PHONE_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.setPhoneNumber(customerId, phoneNumberId, phoneNumber, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void deletePhoneNumber(String customerId, String phoneNumberId, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_PHONE_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.deletePhoneNumber(customerId, phoneNumberId, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public EmailAddress addEmailAddress(String customerId, String emailAddress, ResultStatus resultStatus) throws RemoteException {
    // The email add, set and delete methods share CUSTOMERS_EMAIL_W under the flag.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_EMAIL_W, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final EmailAddress emailAddress1 = customers.addEmailAddress(customerId, emailAddress, resultStatus);
    Binder.restoreCallingIdentity(p);
    return emailAddress1;
  }

  @Override
  public void setEmailAddress(String customerId, String emailAddressId, String emailAddress, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_EMAIL_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.setEmailAddress(customerId, emailAddressId, emailAddress, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void deleteEmailAddress(String customerId, String emailAddressId, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_EMAIL_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.deleteEmailAddress(customerId, emailAddressId, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public Address addAddress(String customerId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus resultStatus) throws RemoteException {
    // All address changes share CUSTOMERS_ADDRESS_W. The three address lines, city, state and
    // postal code are passed through unchanged.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_ADDRESS_W, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final Address address = customers.addAddress(customerId, address1, address2, address3, city, state, postalCode, resultStatus);
    Binder.restoreCallingIdentity(p);
    return address;
  }

  @Override
  public void setAddress(String customerId, String addressId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_ADDRESS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.setAddress(customerId, addressId, address1, address2, address3, city, state, postalCode, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void deleteAddress(String customerId, String addressId, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_ADDRESS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.deleteAddress(customerId, addressId, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void deleteCustomer(String customerId, ResultStatus resultStatus) throws RemoteException {
    // Passing CUSTOMERS_W makes both branches of the helper check the same permission, so the
    // flag's state does not affect deletion.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.deleteCustomer(customerId, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public Card addCard(String customerId, Card card, ResultStatus resultStatus) throws RemoteException {
    // The card add, set and delete methods share CUSTOMERS_CARDS_W under the flag. The incoming
    // Card is handed to Customers, and Customers' result is returned.
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_CARDS_W, resultStatus)) { return null; }
    long p = Binder.clearCallingIdentity();
    final Card card1 = customers.addCard(customerId, card, resultStatus);
    Binder.restoreCallingIdentity(p);
    return card1;
  }

  @Override
  public void setCard(String customerId, String cardId, Card card, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_CARDS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.setCard(customerId, cardId, card, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  @Override
  public void deleteCard(String customerId, String cardId, ResultStatus resultStatus) throws RemoteException {
    if (!isWritePermissionAndUpdateResultStatus(Permission.CUSTOMERS_CARDS_W, resultStatus)) { return; }
    long p = Binder.clearCallingIdentity();
    customers.deleteCard(customerId, cardId, resultStatus);
    Binder.restoreCallingIdentity(p);
  }

  /**
   * Blocks the calling binder thread until the fetch finishes or fails. Any exception is logged as
   * a warning and swallowed, so callers go on with whatever flag values the connector already
   * holds.
   */
  private void ensureFeatureFlags() {
    try {
      this.featureFlagsConnector.blockingFetchFeatureFlags();
    } catch (Exception ex) {
      ALog.w(V1CustomerBinder.this, ex, "Failed fetching feature flags");
    }
  }

  /**
   * The flag is looked up by the enum constant's name string, so renaming the constant changes
   * which flag is read.
   */
  private boolean isFeatureEnabled(Enum<?> featureName) {
    ensureFeatureFlags();
    return this.featureFlagsConnector.isFeatureFlagEnabled(featureName.name());
  }

  /**
   * Reached from every read and from most writes, so each of those calls pays for one blocking
   * fetch.
   */
  private boolean isGdprCustomerChangesEnabled() {
    return isFeatureEnabled(FeatureFlagName.FIELD_LEVEL_CUSTOMERS_PERMISSIONS_ENABLED);
  }

  /**
   * Makes exactly one hasPermission call, so at most one denial is written into resultStatus. For
   * example, with CUSTOMERS_EMAIL_W and the flag off, only CUSTOMERS_W is checked.
   */
  private boolean isWritePermissionAndUpdateResultStatus(Permission marketingWPermission,
                                                         ResultStatus resultStatus) {
    // The specific write permission applies only when the feature flag is on
    Permission permission =
        isGdprCustomerChangesEnabled() ? marketingWPermission : Permission.CUSTOMERS_W;
    return serviceHelper.hasPermission(permission, resultStatus);
  }
}
