/*
 * Strips customer data that the calling app may not read, using AppPermissions checks for the
 * caller. For sdk v3 orders and customers it clears fields in place. For v1 customers it returns
 * either the same object or a rebuilt copy carrying only the permitted fields.
 * hasAllSubPermissions is the shortcut both paths take first: when every read sub-permission is
 * granted, nothing is changed or copied.
 */
package com.calvotro.engine.app;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.customer.AddressImpl;
import com.calvotro.engine.customer.CardImpl;
import com.calvotro.engine.customer.CustomerImpl;
import com.calvotro.engine.customer.EmailAddressImpl;
import com.calvotro.engine.customer.PhoneNumberImpl;
import com.calvotro.sdk.v1.customer.Address;
import com.calvotro.sdk.v1.customer.Card;
import com.calvotro.sdk.v1.customer.EmailAddress;
import com.calvotro.sdk.v1.customer.PhoneNumber;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.customers.CustomerMetadata;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomerPermissions {
  private final AppPermissions appPermissions;

  public CustomerPermissions(AppPermissions appPermissions) {
    this.appPermissions = appPermissions;
  }

  /**
   * True only if all eight read sub-permissions are granted. The && chain stops at the first
   * denied one.
   */
  public boolean hasAllSubPermissions() {
    return appPermissions.isAllowed(Permission.CUSTOMERS_ADDRESS_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_EMAIL_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_PHONE_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_CARDS_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_BIRTHDATE_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_BUSINESSNAME_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_MARKETING_R) &&
        appPermissions.isAllowed(Permission.CUSTOMERS_NOTE_R);
  }

  /**
   * Each order is changed in place; nothing is returned.
   */
  public void purgeCustomersFromOrders(List<Order> orders) {
    for (Order order : orders) {
      purgeCustomersFromOrder(order);
    }
  }

  public void purgeCustomersFromOrder(Order order) {
    // Orders with a null customer list are left as they are.
    if (order.getCustomers() == null) {
      return;
    }
    // Without CUSTOMERS_R the whole customer list is cleared. With it, each customer keeps only
    // the fields its sub-permissions allow.
    if (!appPermissions.isAllowed(Permission.CUSTOMERS_R)) {
      order.clearCustomers();
    } else {
      for (Customer customer : order.getCustomers()) {
        purgeCustomer(customer);
      }
    }
  }

  public void purgeCustomer(Customer customer) {
    // CUSTOMERS_R itself is not checked here. When any sub-permission is missing, each field group
    // is checked on its own, so for example a caller denied only CUSTOMERS_PHONE_R loses just the
    // phone numbers.
    if (!hasAllSubPermissions()) {
      if (!appPermissions.isAllowed(Permission.CUSTOMERS_ADDRESS_R)) {
        customer.clearAddresses();
      }
      if (!appPermissions.isAllowed(Permission.CUSTOMERS_EMAIL_R)) {
        customer.clearEmailAddresses();
      }
      if (!appPermissions.isAllowed(Permission.CUSTOMERS_PHONE_R)) {
        customer.clearPhoneNumbers();
      }
      if (!appPermissions.isAllowed(Permission.CUSTOMERS_MARKETING_R)) {
        customer.clearMarketingAllowed();
      }
      if (!appPermissions.isAllowed(Permission.CUSTOMERS_CARDS_R)) {
        customer.clearCards();
      }
      // Business name, note and birth date live in the metadata. When it is null these three are
      // left untouched.
      CustomerMetadata metadata = customer.getMetadata();
      if (metadata != null) {
        if (!appPermissions.isAllowed(Permission.CUSTOMERS_BUSINESSNAME_R)) {
          metadata.clearBusinessName();
        }
        if (!appPermissions.isAllowed(Permission.CUSTOMERS_NOTE_R)) {
          metadata.clearNote();
        }
        if (!appPermissions.isAllowed(Permission.CUSTOMERS_BIRTHDATE_R)) {
          // The birth date is three separate fields, and all three are cleared under the one
          // BIRTHDATE_R check.
          metadata.clearDobDay();
          metadata.clearDobMonth();
          metadata.clearDobYear();
        }
      }
    }
  }

  /**
   * Builds a new list and leaves the input list unchanged. A customer whose rebuild fails returns
   * null and is left out, so three inputs with one failure give two outputs.
   */
  public List<com.calvotro.sdk.v1.customer.Customer> purgeCustomers(List<com.calvotro.sdk.v1.customer.Customer> customers) {
    List<com.calvotro.sdk.v1.customer.Customer> purgedCustomers = new ArrayList<>();
    for (com.calvotro.sdk.v1.customer.Customer customer : customers) {
      if (purgeCustomer(customer) != null) {
        purgedCustomers.add(purgeCustomer(customer));
      }
    }
    return purgedCustomers;
  }

  public com.calvotro.sdk.v1.customer.Customer purgeCustomer(com.calvotro.sdk.v1.customer.Customer customer) {
    // With every sub-permission granted, the same object is returned, not a copy.
    if (hasAllSubPermissions()) {
      // we're good to return as-is
      return customer;
    }
    // rebuild the customer with only the permitted fields
    CustomerImpl customerImpl;
    try {
      // The id and the first and last names are always carried over, whatever sub-permissions are
      // granted.
      customerImpl = new CustomerImpl(customer.getId(),
          customer.getFirstName(),
          customer.getLastName(), false);
      if (appPermissions.isAllowed(Permission.CUSTOMERS_MARKETING_R)) {
        customerImpl.setMarketingAllowed(customer.getMarketingAllowed());
      }
      // Only the marketing flag, addresses, emails, phone numbers and cards can be copied into the
      // rebuilt customer. Each item is rebuilt through its Impl class and added as JSON.
      if (appPermissions.isAllowed(Permission.CUSTOMERS_ADDRESS_R)) {
        for (Address address : customer.getAddresses()) {
          AddressImpl addressImpl = new AddressImpl(address.getId(),
              address.getAddress1(),
              address.getAddress2(),
              address.getAddress3(),
              address.getCity(),
              address.getState(),
              address.getZip());
          customerImpl.addAddress(addressImpl.asJson());
        }
      }
      if (appPermissions.isAllowed(Permission.CUSTOMERS_EMAIL_R)) {
        for (EmailAddress email : customer.getEmailAddresses()) {
          EmailAddressImpl emailAddressImpl = new EmailAddressImpl(email.getId(), email.getEmailAddress());
          customerImpl.addEmailAddress(emailAddressImpl.asJson());
        }
      }
      if (appPermissions.isAllowed(Permission.CUSTOMERS_PHONE_R)) {
        for (PhoneNumber phoneNumber : customer.getPhoneNumbers()) {
          PhoneNumberImpl phoneNumberImpl = new PhoneNumberImpl(phoneNumber.getId(), phoneNumber.getPhoneNumber());
          customerImpl.addPhoneNumber(phoneNumberImpl.asJson());
        }
      }
      if (appPermissions.isAllowed(Permission.CUSTOMERS_CARDS_R)) {
        for (Card card : customer.getCards()) {
          // When CUSTOMERS_CARDS_R is granted, the copied card keeps its first six and last four
          // digits, expiry, type, holder name and token.
          CardImpl cardImpl = new CardImpl(card.getId(),
              card.getFirst6(),
              card.getLast4(),
              card.getExpirationDate(),
              card.getCardType(),
              card.getFirstName(),
              card.getLastName(),
              card.getToken());
          customerImpl.addCard(cardImpl.asJson());
        }
      }

      return customerImpl.asCustomer();
    } catch (JSONException e) {
      // A JSONException from building the copy is logged with the customer id, and null is
      // returned.
      ALog.e(this, "Failed to purge customer %s", customer.getId());
      return null;
    }
  }
}
