package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.util.TenderUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.v3.CustomerUtils;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.engine.R;
import com.calvotro.engine.inventory.v1.V1InventoryBinder;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v1.inventory.Modifier;
import com.calvotro.sdk.v1.inventory.ModifierGroup;
import com.calvotro.sdk.v3.customers.Address;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.customers.EmailAddress;
import com.calvotro.sdk.v3.customers.PhoneNumber;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.pay.CardFunction;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.Refund;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Utility methods for building common receipt texts.
 */
public final class ReceiptGeneratorUtils {
  /**
   * Key in the card transaction extras whose value names the EBT card function.
   */
  private static final String EXTRA_EBT_CARD_FUNCTION = "func";

  /**
   * Creates a customer info string for a given customer.  Piggybacks on CustomerUtils in the sdk to generate
   * the address strings.
   *
   * @param context the local context
   * @param customer the customer to use
   * @return a string containing the customer info
   */
  public static String getCustomerInfoString(Context context, Customer customer) {
    // A null customer gives null. A customer with no name, address, phone or email gives an empty
    // string.
    if (customer != null) {
      List<String> customerInfo = new ArrayList<String>();
      // A name line is written if either part is present. The space goes in only when both parts
      // are, so "Ann" + "Lee" prints "Ann Lee" and a last name alone prints with no leading space.
      if (!TextUtils.isEmpty(customer.getFirstName()) || !TextUtils.isEmpty(customer.getLastName())) {
        customerInfo.add(context.getString(R.string.L_engine_name) + "\n" +
            (!TextUtils.isEmpty(customer.getFirstName()) ? customer.getFirstName() : "") +
            (!TextUtils.isEmpty(customer.getLastName()) ? (!TextUtils.isEmpty(customer.getFirstName()) ? " " : "") + customer.getLastName() : ""));
      }

      List<Address> addresses = customer.getAddresses();
      if (addresses != null && !addresses.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.L_engine__address)).append("\n");

        List<String> addressStringList = new ArrayList<String>();
        for (Address customerAddress : addresses) {
          addressStringList.add(CustomerUtils.addressToString(customerAddress, ", ", " ", ", ", "\n"));
        }
        // Each address is a multi-line block, so addresses are split from each other by a blank
        // line.
        sb.append(TextUtils.join("\n\n", addressStringList));
        customerInfo.add(sb.toString());
      }

      List<PhoneNumber> phoneNumbers = customer.getPhoneNumbers();
      if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.L_engine_phone));
        for (PhoneNumber phoneNumber : phoneNumbers) {
          sb.append("\n");
          sb.append(phoneNumber.getPhoneNumber());
        }
        customerInfo.add(sb.toString());
      }

      List<EmailAddress> emailAddresses = customer.getEmailAddresses();
      if (emailAddresses != null && !emailAddresses.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.L_engine_email));
        for (EmailAddress emailAddress : customer.getEmailAddresses()) {
          sb.append("\n");
          sb.append(emailAddress.getEmailAddress());
        }
        customerInfo.add(sb.toString());
      }

      // Sections are split by a blank line, in the fixed order name, address, phone, email.
      return TextUtils.join("\n\n", customerInfo);
    }
    return null;
  }
  

  /**
   * Returns the name of the modifier group that contains the given modifier.
   *
   * @param modifierGroups the list of modifier groups
   * @param modifierId the modifier id to find
   * @return the modifier group name, or null if none is found
   */
  public static String getModifierGroupName(List<ModifierGroup> modifierGroups, String modifierId) {
    // The first group holding the modifier wins. A JSONException stops the whole search and
    // returns null, even if a later group would match.
    for (ModifierGroup mg : modifierGroups) {
      try {
        if (mg.getModifiers() != null) {
          for (Modifier m : mg.getModifiers()) {
            if (m.getId().equals(modifierId)) {
              return mg.getName();
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * The alternate name is used only when the merchant allows it and it is non-empty. Otherwise the
   * plain name is used.
   */
  public static String kitchenNameString(Modification modification, boolean allowsAlternateNames) {
    return allowsAlternateNames && modification.isNotNullAlternateName() &&
        !TextUtils.isEmpty(modification.getAlternateName()) ? modification.getAlternateName() :
        modification.getName(); // else return original
  }

  public static String kitchenNameString(LineItem item, boolean allowsAlternateNames) {
    return allowsAlternateNames && item.isNotNullAlternateName() && !TextUtils.isEmpty(item.getAlternateName()) ?
        item.getAlternateName() : item.getName();
  }

  public static int extraWhitespace(Merchant merchant) {
    // get whitespace setting
    ReceiptProperties props = merchant.getReceiptProperties();
    if (props == null) {
      // Default leading whitespace when the merchant has no receipt properties.
      return 8;
    }

    return props.leadingWhiteSpaceKitchenPrinter();
  }

  /**
   * Function that will return the kitchen printer modifiers String for a given item
   * It considers if we have option to put modifiers on one line, if we should show the modifiers
   * group, and if we have any alternative language.
   *
   * @param context the local context
   * @param merchant the given merchant
   * @param item the line item to calculate
   */

  public static String getModifiersStringForLineItem(Context context, Merchant merchant, LineItemGroup item) {
    // Absent properties are treated as all options off, as extraWhitespace also allows for.
    ReceiptProperties props = merchant.getReceiptProperties();

    // Fetched once per line item and reused for every modification below.
    List<ModifierGroup> itemModifierGroups = getModifierGroups(context, merchant, item);

    StringBuilder sb = new StringBuilder();

    String separator = props != null && props.isPutModifiersOnOneLineOnOrderReceipt() ?
        context.getString(R.string.modifiers_in_line_list_separator) :
        "\n";

    String groupSeparator = props != null && props.isPutModifiersOnOneLineOnOrderReceipt() ?
        context.getString(R.string.modifier_groups_in_line_list_separator) :
        "\n";

    // If we have better visibility, print the modifiers grouped by its group together
    if (props != null && props.isGroupModifiersOnOrderReceipt()) {

      // Create a LinkedHashMap to keep the modifier and its group
      Map<String, ArrayList<String>> modifiersMap = new LinkedHashMap<String, ArrayList<String>>();
      // Modifiers with no known group all collect under the null key, which LinkedHashMap allows.
      // They print without a group label. Groups keep the order their first modifier appears in.
      String modifierName;

      // Separate modifiers in groups
      for (Modification modification : item.modifications()) {

        // Get the modifier group label for this modification
        String groupName = getModifierGroupName(itemModifierGroups, modification.getModifier().getId());

        // Check if we have an alternate modifier name if we have any other alternate translation
        modifierName = kitchenNameString(modification, merchant.isAllowsAlternateInventoryNames());

        if (!modifiersMap.containsKey(groupName)) {
          // Add the new group to the modifiersMap
          modifiersMap.put(groupName, new ArrayList<String>(Arrays.asList(modifierName)));
        } else {
          // Add the modifier to the existing group
          modifiersMap.get(groupName).add(modifierName);
        }
      }

      // Create a string for the modifiers ordered by groups
      boolean isFirst = true;

      // Loop to iterate over all the modifier groups
      for (String groupName : modifiersMap.keySet()) {
        List<String> modifierNameList = modifiersMap.get(groupName); // local list for modifiers

        // Create the formatted modifier names list with modifier name and number
        List<String> modifierNameNumberList = new ArrayList<String>();
        // Repeated names collapse into one entry with a count, keeping first-seen order. For
        // example Cheese, Onion, Cheese becomes Cheese counted twice and then Onion.
        Map<String, Integer> modifierNumberMap = new LinkedHashMap<String, Integer>();
        for (String existingModifier : modifiersMap.get(groupName)) {
          modifierNumberMap.put(existingModifier,
              !modifierNumberMap.containsKey(existingModifier) ?
                  1 : modifierNumberMap.get(existingModifier) + 1);
        }

        // Process the map to produce the final list of strings
        for (String modifierNameKey : modifierNumberMap.keySet()) {
          Integer modifierNumber = modifierNumberMap.get(modifierNameKey);
          String toAdd = modifierNameKey;
          // A count of 1 prints the bare name. Only repeats go through the modifier_number format.
          if (modifierNumber > 1) {
            toAdd = context.getString(R.string.modifier_number, modifierNumber.toString(), toAdd);
          }
          modifierNameNumberList.add(toAdd);
        }

        // The group separator goes only between groups, never before the first one.
        if (!isFirst) {                                         // If we are in the second or later
          sb.append(groupSeparator);                            // group, add the appropriate separator
        }

        // If we should show modifier group, append it before the modifiers
        if (props.isOrderReceiptShowModifierGroup() && groupName != null) {

          // If we should put modifiers on one line, append the group before the first modifier
          int groupIterations = 1;
          // On one line, only the first modifier carries the group label. When each modifier gets
          // its own line, every modifier is labelled.
          if (!props.isPutModifiersOnOneLineOnOrderReceipt()) {
            groupIterations = modifierNameNumberList.size();
          }

          for (int i = 0; i < groupIterations; i++) {
            modifierNameNumberList.set(i,
                context.getString(R.string.modifier_group_and_name_separated, groupName, modifierNameNumberList.get(i)));
          }
        }
        sb.append(TextUtils.join(separator, modifierNameNumberList));
        isFirst = false;
      }
    }
    // Else, print the modifier in "modifier off line item" (nested) format with or without group
    else {
      // Nested format: one entry per modification in order, with no duplicate counting.
      for (int i = 0; i < item.modifications().size(); i++) {
        String groupName;
        Modification modification = item.modifications().get(i);

        // Get the modifier group label for this modification
        groupName = getModifierGroupName(itemModifierGroups, modification.getModifier().getId());

        // If we should show modifier group, append it before the modifier
        sb.append(props != null && props.isOrderReceiptShowModifierGroup() && groupName != null ?
            context.getString(R.string.modifier_line, groupName, kitchenNameString(modification, merchant.isAllowsAlternateInventoryNames())) :
            kitchenNameString(modification, merchant.isAllowsAlternateInventoryNames()));

        // The separator goes between entries, not after the last one.
        if (i < item.modifications().size() - 1) {
          sb.append(separator);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns the modifier groups of the given item, looked up through the V1 inventory binder
   * of the merchant's account.
   *
   * @param context the local context
   * @param merchant the given merchant
   * @param item the line item to calculate
   */
  public static List<ModifierGroup> getModifierGroups(Context context, Merchant merchant, LineItemGroup item) {
    ArrayList<ModifierGroup> itemModifierGroups = new ArrayList<ModifierGroup>();
    // The inventory lookup happens only when the item has modifications. With none, or if the
    // remote call fails, the result is an empty list.
    if (item.modifications().size() > 0) {
      // Get the modifier groups for this item
      V1InventoryBinder binder = new V1InventoryBinder(context, merchant.getAccount());
      try {
        return binder.getModifierGroupsForItem(item.aLineItem().getItem().getId(), null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    return itemModifierGroups;
  }

  /**
   * Adds the card type and tx type for the tender type
   * If it is an ebt transaction with a known card function, the function (FOOD or CASH) is included.
   * For a cash advance only the transaction description is used.
   */
  public static String getTenderAndTransactionType(
      Context context, AbstractTransaction oTransaction, Refund refund) {

    String tenderType = TenderUtils.getTenderLabel(context, oTransaction.getTender());
    String transactionType = getTransactionDescription(context, oTransaction, refund);
    String tenderAndTxType = context.getString(R.string.tender_tx_type, tenderType, transactionType);

    if (oTransaction.isCardTransaction()) {
      // For a cash advance the tender label is dropped and only the transaction description is
      // kept.
      if (oTransaction.getCardTransactionType() == CardTransactionType.CASH_ADVANCE) {
        tenderAndTxType = transactionType;

      }
    }
    // The EBT check comes after the cash-advance case and overrides its result whenever a card
    // function name is found.
    if (oTransaction.getCardType() == CardType.EBT) {
      String ebtAccountName = getEbtAccountName(context, oTransaction);
      if (!Utils.nullOrEmpty(ebtAccountName)) {
        tenderAndTxType = context.getString(R.string.tender_func_tx_type, tenderType, ebtAccountName, transactionType);
      }
    }

    // The result is always upper-cased, whichever branch produced it.
    return tenderAndTxType.toUpperCase();
  }

  public static String getCardDescription(Context context, AbstractTransaction trans) {
    // Non-card tenders have no card description.
    if (!trans.isCardTransaction()) {
      return null;
    }

    String cardTypeLabel = trans.getCardTypeLabel();
    // The transaction's own card type label is preferred. The label derived from the card type is
    // used only when that label is null.
    return (cardTypeLabel == null ? context.getString(R.string.card_description, OrderUtils.getCardTypeString(context,trans.getCardType()),trans.getLast4()) :
        context.getString(R.string.card_description, cardTypeLabel, trans.getLast4())).toUpperCase();
  }

  public static String getTransactionDescription(
      Context context, AbstractTransaction oTransaction, Refund refund) {

    String transactionType = "";
    // A refund argument takes precedence over the transaction's own type. A voided refund wraps
    // the refund label in the voided format.
    if (refund != null) {
      if (refund.isNotNullVoided() && refund.getVoided()) {
        transactionType = context.getString(R.string.state_voided, context.getString(R.string.transaction_desc_refund));
      } else {
        transactionType = context.getString(R.string.transaction_desc_refund);
      }
    }
    else if (oTransaction.isCredit()) {
      transactionType = context.getString(R.string.transaction_desc_refund);
    } else if (oTransaction.isCardTransaction()) {
      CardTransactionType oCardTransactionType = oTransaction.getCardTransactionType();
      switch (oCardTransactionType) {
        case REFUND:
        case NAKEDREFUND:
        case RETURN:
          transactionType = context.getString(R.string.transaction_desc_refund);
          break;
        case VOID:
        case VOIDRETURN:
          transactionType = context.getString(R.string.transaction_desc_void);
          break;
        case VERIFICATION:
          transactionType = context.getString(R.string.transaction_desc_verification);
          break;
        case TOKEN_REQUEST:
          transactionType = context.getString(R.string.transaction_desc_token_request);
          break;
        case PREAUTH:
        case PREAUTHCAPTURE:
          transactionType = context.getString(R.string.transaction_desc_auth);
          break;
        case CASH_ADVANCE:
          transactionType = context.getString(R.string.transaction_desc_cash_advance);
          break;
        // Card transaction types not listed here are described as a sale.
        default:
          transactionType = context.getString(R.string.transaction_desc_sale);
          break;
      }
    } else {
      transactionType = context.getString(R.string.transaction_desc_sale);
    }
    return transactionType;
  }

  public static String getMaskedMid(Merchant merchant) {
    String maskedMid = null;

    if (merchant.getMerchantGateway() != null) {
      String mid = merchant.getMerchantGateway().mid;
      maskedMid = mid;

      // Everything but the last 4 characters is replaced by '*'. For example "123456789" becomes
      // "*****6789". A mid of 4 or fewer characters is returned unmasked. No gateway gives null.
      int numberOfCharactersToMask = 4;
      if (mid != null && mid.length() > 0) {
        int length = mid.length();
        if (length > numberOfCharactersToMask) {
          int numberOfAsterisks = length - numberOfCharactersToMask;

          // A freshly allocated CharBuffer holds only '\0' characters, so replacing them yields
          // exactly numberOfAsterisks asterisks.
          CharSequence preAsterisks = CharBuffer.allocate(numberOfAsterisks).toString();
          maskedMid = preAsterisks.toString().replace("\0", "*");

          maskedMid += mid.substring(numberOfAsterisks);
        }
      }
    }

    return maskedMid;
  }

  public static String getEbtAccountName(Context context, AbstractTransaction oTransaction) {
    String ebtAccountName = null;
    Map<String, String> cardTransactionExtras = oTransaction.getCardTransactionExtras();
    if (cardTransactionExtras != null && !cardTransactionExtras.isEmpty()) {
      String cardFunction = cardTransactionExtras.get(EXTRA_EBT_CARD_FUNCTION);
      if (!Utils.nullOrEmpty(cardFunction)) {
        // Card function EBT is shown as the cash account and SNAP as the food account. Matching
        // ignores case. Any other value gives null, and then the tender line keeps its non-EBT
        // form.
        final String ebtCash = CardFunction.EBT.name();
        final String ebtFood = CardFunction.SNAP.name();
    
        if (ebtCash.equalsIgnoreCase(cardFunction)) {
          ebtAccountName = context.getString(R.string.ebt_cash);
      } else if (ebtFood.equalsIgnoreCase(cardFunction)) {
          ebtAccountName = context.getString(R.string.ebt_food);
      }
    
      }
    }
  
    return ebtAccountName;
  }

  public static boolean checkIfTaxRateIsFlatTax(Calc.TaxRate taxRate) {
    // Flat only when the flat amount is positive and the percentage rate is zero. A rate plus a
    // flat amount is not treated as flat.
    if (taxRate.getFlatTaxAmount() != null && taxRate.getFlatTaxAmount().getCents() > 0 && Decimal.ZERO.equals(taxRate.getRate())) {
      return true;
    } else {
      return false;
    }
  }

  private static String getPrintableName(String name) {
    final char[] orig = name.toCharArray();
    for (int i = 0; i < orig.length; i++) {
      // Anything outside printable ASCII (0x20 to 0x7E) becomes '*'.
      if (orig[i] < 0x20 || orig[i] >= 0x7f) {
        orig[i] = '*';
      }
    }
    final String replacementName = new String(orig);
    return replacementName;
  }

  private static boolean isNamePrintable(String name) {
    final char[] orig = name.toCharArray();
    for (int i = 0; i < orig.length; i++) {
      // Printable means every character is in 0x20 to 0x7E. An empty name counts as printable.
      if (orig[i] < 0x20 || orig[i] >= 0x7f) {
        return false;
      }
    }
    return true;
  }

  public static boolean isEmpty(PaymentCardHelper.Names n) {
    return TextUtils.isEmpty(n.first) && TextUtils.isEmpty(n.last);
  }

  public static PaymentCardHelper.Names getPrintableCardHolderNames(Context context, AbstractTransaction oTransaction) {
    PaymentCardHelper.Names names = PaymentCardHelper.parseNames(oTransaction.getCardholderName(context));
    // Null name parts become empty strings, so callers can use them without null checks.
    names.first = names.first != null ? names.first : "";
    names.last = names.last != null ? names.last : "";

    // For China UnionPay cards, a name part with any non-ASCII or control character is blanked
    // whole rather than partly printed.
    if (CardType.CHINA_UNION_PAY == oTransaction.getCardType()) {
      names.first = isNamePrintable(names.first) ? names.first : "";
      names.last = isNamePrintable(names.last) ? names.last : "";
    }
    return names;
  }
}
