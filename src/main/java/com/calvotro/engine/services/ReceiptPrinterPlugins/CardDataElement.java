/*
 * Abstract receipt element that holds the order and transaction whose card data it prints, plus
 * static helpers that inspect German payment info. getInstance returns GermanCardDataElement when
 * isGermanReceiptType finds German info, and DefaultCardDataElement otherwise. The static checks
 * look at the transaction first. Failing that, they fall back to the order's first payment, or to
 * its first credit when the order has no payments.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;

import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.TxDetails;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

/**
 * Print credit card data
 */


abstract class CardDataElement extends ReceiptElement {

  protected final Order order;
  protected final AbstractTransaction trans;

  CardDataElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator,
      Order order, AbstractTransaction trans) {
    super(context, merchant, receiptGenerator);
    this.order = order;
    this.trans = trans;
  }

  /**
   * Only the German variant receives isMerchant, isRefund, total and tip; the default element is
   * given just isCustomer.
   */
  protected static CardDataElement getInstance(Context context, Merchant merchant,
      ReceiptGenerator receiptGenerator, Order order, AbstractTransaction trans,
      boolean isMerchant, boolean isCustomer, boolean isRefund, long total, long tip) {
    if (isGermanReceiptType(trans, order)) {
      return new GermanCardDataElement(context, merchant, receiptGenerator, order, trans,
          isMerchant, isCustomer, isRefund, total, tip);
    } else {
      return new DefaultCardDataElement(context, merchant, receiptGenerator, order, trans,
          isCustomer);
    }
  }

  /**
   * Only the first entry is examined. When payments exist, credits are never checked, even if the
   * first payment lacks German info. A transaction without German info falls through to the order.
   */
  public static boolean isGermanReceiptType(AbstractTransaction transParam,
      Order order) {
    boolean isGermanRT = false;
    // simply return as soon as we find a configured payment/tx German info
    if (transParam != null && transParam.getGermanInfo() != null) {
      return true;
    } else if (order != null) {
      List<Payment> payments = OrderUtils.getPaymentsAndPreAuths(order);
      if (payments.size() > 0) {
        Payment payment = payments.get(0);
        if (payment != null && payment.getGermanInfo() != null) {
          return true;
        }
      } else {
        List<Credit> credits = order.getCredits();
        if (credits != null && credits.size() > 0) {
          Credit credit = credits.get(0);
          if (credit != null && credit.getGermanInfo() != null) {
            return true;
          }
        }
      }

    }
    // Reached only when no German info was found, so isGermanRT is still false.
    return isGermanRT;
  }

  /**
   * Returns true for EMV or MSD contactless entry, and false for a null transaction or entry type.
   */
  public static boolean isContactless(AbstractTransaction transParam) {
    if (transParam != null && transParam.getCardEntryType() != null) {
      CardEntryType entryType = transParam.getCardEntryType();
      if (entryType == CardEntryType.EMV_CONTACTLESS ||
          entryType == CardEntryType.MSD_CONTACTLESS) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires German info with a non-null SEPA ELV receipt format whose transaction case contains
   * the APPROVED name. If the transaction has a format but is not approved, the order is not
   * consulted. Unlike isGermanReceiptType, this reads order.getPayments() rather than
   * getPaymentsAndPreAuths.
   */
  public static boolean germanElvRequiresCustomerSignature(AbstractTransaction transParam,
      Order order) {
    String elvInstructionFormat = null;

    if (transParam != null && transParam.getGermanInfo() != null &&
        transParam.getGermanInfo().getSepaElvReceiptFormat() != null) {
      String txCaseGerman = transParam.getGermanInfo().getTransactionCaseGermany();
      if (txCaseGerman != null
          && txCaseGerman.indexOf(TxDetails.Result.APPROVED.toString()) >= 0) {
        elvInstructionFormat = transParam.getGermanInfo().getSepaElvReceiptFormat();
      }
    } else if (order != null) {
      List<Payment> payments = order.getPayments();
      if (payments != null && payments.size() > 0) {
        Payment payment = payments.get(0);
        if (payment != null && payment.getGermanInfo() != null &&
            payment.getGermanInfo().getSepaElvReceiptFormat() != null) {
          String txCaseGerman = payment.getGermanInfo().getTransactionCaseGermany();
          if (txCaseGerman != null
              && txCaseGerman.indexOf(TxDetails.Result.APPROVED.toString()) >= 0) {
            elvInstructionFormat = payment.getGermanInfo().getSepaElvReceiptFormat();
          }
        }
      } else {
        List<Credit> credits = order.getCredits();
        if (credits != null && credits.size() > 0) {
          Credit credit = credits.get(0);
          if (credit != null && credit.getGermanInfo() != null &&
              credit.getGermanInfo().getSepaElvReceiptFormat() != null) {
            String txCaseGerman = credit.getGermanInfo().getTransactionCaseGermany();
            if (txCaseGerman != null
                && txCaseGerman.indexOf(TxDetails.Result.APPROVED.toString()) >= 0) {
              elvInstructionFormat = credit.getGermanInfo().getSepaElvReceiptFormat();
            }
          }
        }
      }
    }

    // A null format or one of any length other than two gives false; for example, "31" returns
    // true and "21" returns false.
    if (elvInstructionFormat != null && elvInstructionFormat.length() == 2) {
      // a signature is required when the first digit of the format is 3 or 4
      String merchantSettings = elvInstructionFormat.substring(0, 1);
      return (merchantSettings.equals("3") || merchantSettings.equals("4"));
    }

    return false;
  }

}
