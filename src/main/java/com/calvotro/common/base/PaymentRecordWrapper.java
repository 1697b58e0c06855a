/*
 * Turns a PaymentWrapper into a standalone PaymentRecord, then answers receipt and refund
 * questions from that record. newInstance copies into a fresh record the payment's amounts,
 * tender, customer and employee ids, card details, DCC data and service charge, and packs optional
 * terminal values into the card's extra map. The other methods read or change that one record in
 * place. Formatting helpers build receipt strings, and the calc methods treat a missing tip or tax
 * as zero. addRefund builds up the refunded total and taxable refunds that isFullyRefunded,
 * amountAfterRefunds and remainingTaxableAmounts read, so refunds only show in those results once
 * addRefund has run.
 */
package com.calvotro.common.base;

import android.content.Context;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.CardType;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.terminal.fd40.TransactionData;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.employees.Employee;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one PaymentRecord and exposes derived amounts and display strings from it; every mutator
 * writes straight into that record, so anyone holding the reference from getPaymentRecord sees the
 * changes.
 */
public class PaymentRecordWrapper {

  /**
   * The record that every method reads and writes; the constructor sets it and nothing replaces it
   * afterwards.
   */
  private PaymentRecord mPaymentRecord;

  /**
   * The record is kept as given, not copied, so the caller and this wrapper share it.
   */
  public PaymentRecordWrapper(PaymentRecord paymentRecord) {
    mPaymentRecord = paymentRecord;
  }

  public PaymentRecord getPaymentRecord() {
    return mPaymentRecord;
  }

  /**
   * Delegates using the employee's id, so employee must not be null here.
   */
  public static PaymentRecordWrapper newInstance(PaymentWrapper paymentWrapper, Employee employee) {
    return PaymentRecordWrapper.newInstance(paymentWrapper, employee.getId());
  }

  /**
   * Builds a new record rather than filling an existing one, so each call returns an independent
   * wrapper. Most scalar fields are copied as they are, nulls included. The card, DCC and service
   * charge sections are filled only when the payment has them; otherwise those record fields keep
   * their defaults.
   */
  public static PaymentRecordWrapper newInstance(PaymentWrapper paymentWrapper, String employeeId) {
    PaymentRecordWrapper paymentRecordWrapper = new PaymentRecordWrapper(new PaymentRecord());

    // Values are assigned exactly as the wrapper's getters return them; lists such as lineItems
    // are not copied here.
    paymentRecordWrapper.mPaymentRecord.id = paymentWrapper.getId();
    paymentRecordWrapper.mPaymentRecord.customerId = paymentWrapper.getCustomerId();
    paymentRecordWrapper.mPaymentRecord.employeeId = employeeId;
    paymentRecordWrapper.mPaymentRecord.amount = paymentWrapper.getAmount();
    paymentRecordWrapper.mPaymentRecord.timestamp = paymentWrapper.getTimestamp();
    paymentRecordWrapper.mPaymentRecord.merchantTender = paymentWrapper.getMerchantTender().getMerchantTender();
    paymentRecordWrapper.mPaymentRecord.authorizationCode = paymentWrapper.getAuthorizationCode();
    paymentRecordWrapper.mPaymentRecord.cashTendered = paymentWrapper.getCashTendered();
    paymentRecordWrapper.mPaymentRecord.lineItems = paymentWrapper.getLineItems();
    paymentRecordWrapper.mPaymentRecord.externalPaymentId = paymentWrapper.getExternalId();

    // Tip, cashback, tax and taxable amounts come from the fields of the underlying payment rather
    // than from wrapper getters; calcTipAmount and calcTaxAmount later read a null tip or tax as
    // zero.
    paymentRecordWrapper.mPaymentRecord.tipAmount = paymentWrapper.getPayment().tipAmount;
    paymentRecordWrapper.mPaymentRecord.cashbackAmount = paymentWrapper.getPayment().cashbackAmount;
    paymentRecordWrapper.mPaymentRecord.taxAmount = paymentWrapper.getPayment().taxAmount;
    paymentRecordWrapper.mPaymentRecord.taxableAmounts = paymentWrapper.getPayment().taxableAmounts;

    // Assigned only when present, so a null transactionInfo leaves whatever default the new record
    // holds.
    if (paymentWrapper.getPayment().transactionInfo != null) {
      paymentRecordWrapper.mPaymentRecord.transactionInfo = paymentWrapper.getPayment().transactionInfo;
    }

    // The record's card keeps only the last four digits as maskedPan and gets its type from the
    // first six digits through PaymentCardHelper.
    if (paymentWrapper.getPaymentCard() != null) {
      paymentRecordWrapper.mPaymentRecord.card = new PaymentRecord.Card();
      paymentRecordWrapper.mPaymentRecord.card.maskedPan = paymentWrapper.getPaymentCard().getLast4();
      paymentRecordWrapper.mPaymentRecord.card.type = PaymentCardHelper.getCardType(
          paymentWrapper.getPaymentCard().getFirst6());
      if (paymentWrapper.getPaymentCard().transactionData != null) {
        // Everything in this block depends on cvmResult: the offline spending amount, application
        // identifier and application label are copied only when a CVM result exists, even if those
        // values are set on their own.
        if (paymentWrapper.getPaymentCard().transactionData.cvmResult != null) {
          paymentRecordWrapper.mPaymentRecord.card.cvmResult = paymentWrapper.getPaymentCard().transactionData.cvmResult.name();
          // The extra map is created lazily in each of the three branches, so it stays null when
          // cvmResult, gerTerminalID and mac are all absent.
          if (paymentRecordWrapper.mPaymentRecord.card.extra == null) {
            paymentRecordWrapper.mPaymentRecord.card.extra = new HashMap<>();
          }
          // The CVM result is stored both as the enum name on the card and under the "cvmResult"
          // key in extra, so readers of either see the same value.
          paymentRecordWrapper.mPaymentRecord.card.extra.put("cvmResult",
              paymentRecordWrapper.mPaymentRecord.card.cvmResult);
          paymentRecordWrapper.mPaymentRecord.card.availableOfflineSpendingAmount = paymentWrapper
              .getPaymentCard().transactionData.availableOfflineSpendingAmount;
          // availableOfflineSpendingAmount keeps its own type on the card but goes into extra in
          // its toString form, because the map holds strings.
          if (paymentRecordWrapper.mPaymentRecord.card.availableOfflineSpendingAmount != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("availableOfflineSpendingAmount",
                    paymentRecordWrapper.mPaymentRecord.card.availableOfflineSpendingAmount.toString());

          }
          paymentRecordWrapper.mPaymentRecord.card.applicationIdentifier = paymentWrapper
              .getPaymentCard().transactionData.iccApplicationIdentifierCard;
          if (paymentRecordWrapper.mPaymentRecord.card.applicationIdentifier != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("applicationIdentifier",
                paymentRecordWrapper.mPaymentRecord.card.applicationIdentifier);
          }

          paymentRecordWrapper.mPaymentRecord.card.applicationLabel = paymentWrapper
              .getPaymentCard().transactionData.iccApplicationLabel;
          if (paymentRecordWrapper.mPaymentRecord.card.applicationLabel != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("applicationLabel",
                paymentRecordWrapper.mPaymentRecord.card.applicationLabel);
          }
        }

        // gerTerminalID gates the whole group: the other ger values are copied into extra only
        // when a terminal ID exists, and each is added only when non-null. An absent key therefore
        // means either the value was null or there was no terminal ID.
        if (paymentWrapper.getPaymentCard().transactionData.gerTerminalID != null) {
          if (paymentRecordWrapper.mPaymentRecord.card.extra == null) {
            paymentRecordWrapper.mPaymentRecord.card.extra = new HashMap<>();
          }
          paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTerminalID",
              paymentWrapper.getPaymentCard().transactionData.gerTerminalID);

          if (paymentWrapper.getPaymentCard().transactionData.gerReceiptType != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerReceiptType",
                paymentWrapper.getPaymentCard().transactionData.gerReceiptType);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerCardPan != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerCardPan",
                paymentWrapper.getPaymentCard().transactionData.gerCardPan);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerCardSeqNumber != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerCardSeqNumber",
                paymentWrapper.getPaymentCard().transactionData.gerCardSeqNumber);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerConfigMerchantId != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerConfigMerchantId",
                paymentWrapper.getPaymentCard().transactionData.gerConfigMerchantId);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerConfigProductLabel != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerConfigProductLabel",
                paymentWrapper.getPaymentCard().transactionData.gerConfigProductLabel);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerCustomerPaymentDOL != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerCustomerPaymentDOL",
                paymentWrapper.getPaymentCard().transactionData.gerCustomerPaymentDOL);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerExpirationDate != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerExpirationDate",
                paymentWrapper.getPaymentCard().transactionData.gerExpirationDate);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerHostResponseAidParBMP53 != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerHostResponseAidParBMP53",
                paymentWrapper.getPaymentCard().transactionData.gerHostResponseAidParBMP53);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerHostResponsePrintDataBM60 != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerHostResponsePrintDataBM60",
                paymentWrapper.getPaymentCard().transactionData.gerHostResponsePrintDataBM60);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerMerchantPaymentDOL != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerMerchantPaymentDOL",
                paymentWrapper.getPaymentCard().transactionData.gerMerchantPaymentDOL);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerOldTraceNumber != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerOldTraceNumber",
                paymentWrapper.getPaymentCard().transactionData.gerOldTraceNumber);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerReceiptNumber != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerReceiptNumber",
                paymentWrapper.getPaymentCard().transactionData.gerReceiptNumber);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerTerminalID != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTerminalID",
                paymentWrapper.getPaymentCard().transactionData.gerTerminalID);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerTraceNumber != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTraceNumber",
                paymentWrapper.getPaymentCard().transactionData.gerTraceNumber);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerTransactionType != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTransactionType",
                paymentWrapper.getPaymentCard().transactionData.gerTransactionType);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerTxDate != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTxDate",
                paymentWrapper.getPaymentCard().transactionData.gerTxDate);
          }
          if (paymentWrapper.getPaymentCard().transactionData.gerTxTime != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("gerTxTime",
                paymentWrapper.getPaymentCard().transactionData.gerTxTime);
          }
        }

        // macKsn is recorded only alongside a mac; a macKsn without a mac is dropped.
        if (paymentWrapper.getPaymentCard().transactionData.mac != null) {
          if (paymentRecordWrapper.mPaymentRecord.card.extra == null) {
            paymentRecordWrapper.mPaymentRecord.card.extra = new HashMap<>();
          }
          paymentRecordWrapper.mPaymentRecord.card.extra.put("mac",
              paymentWrapper.getPaymentCard().transactionData.mac);
          if (paymentWrapper.getPaymentCard().transactionData.macKsn != null) {
            paymentRecordWrapper.mPaymentRecord.card.extra.put("macKsn",
                paymentWrapper.getPaymentCard().transactionData.macKsn);
          }
        }
      }
      // isAuth and transactionNo are read from the payment's own card by casting getPayment() to
      // Payment, whether or not transaction data was present.
      paymentRecordWrapper.mPaymentRecord.card.isAuth = ((Payment) paymentWrapper.getPayment()).card.isAuth;
      paymentRecordWrapper.mPaymentRecord.card.transactionNo = ((Payment) paymentWrapper.getPayment()).card.transactionNo;
    }

    // A new DCCInfo is built and its seven fields are copied one by one, so the record holds its
    // own DCC object rather than the wrapper's.
    if (paymentWrapper.getDCCInfo() != null) {
      paymentRecordWrapper.mPaymentRecord.dccInfo = new DCCInfo();
      paymentRecordWrapper.mPaymentRecord.dccInfo.inquiryRateId = paymentWrapper.getDCCInfo().inquiryRateId;
      paymentRecordWrapper.mPaymentRecord.dccInfo.dccApplied = paymentWrapper.getDCCInfo().dccApplied;
      paymentRecordWrapper.mPaymentRecord.dccInfo.foreignCurrencyCode = paymentWrapper.getDCCInfo().foreignCurrencyCode;
      paymentRecordWrapper.mPaymentRecord.dccInfo.foreignAmount = paymentWrapper.getDCCInfo().foreignAmount;
      paymentRecordWrapper.mPaymentRecord.dccInfo.exchangeRate = paymentWrapper.getDCCInfo().exchangeRate;
      paymentRecordWrapper.mPaymentRecord.dccInfo.marginRatePercentage = paymentWrapper.getDCCInfo().marginRatePercentage;
      paymentRecordWrapper.mPaymentRecord.dccInfo.exchangeRateSourceName = paymentWrapper.getDCCInfo().exchangeRateSourceName;

    }
    // The value stored is the payment's serviceChargeAmount field, which
    // calcualteRefundServiceChargeAmount later reads through getServiceChargeAmount.
    if (paymentWrapper.getServiceChangeAmount() != null) {
      paymentRecordWrapper.mPaymentRecord.serviceChargeAmount = paymentWrapper.getPayment().serviceChargeAmount;
    }

    return paymentRecordWrapper;
  }

  public String getId() {
    return mPaymentRecord.id;
  }

  /**
   * Builds a new wrapper around the stored tender on every call, so two calls do not return the
   * same object.
   */
  public MerchantTenderWrapper getMerchantTender() {
    return new MerchantTenderWrapper(mPaymentRecord.merchantTender);
  }

  /**
   * Uses the enum's toString for every type except MC, which is spelled out as MASTERCARD; VISA,
   * for example, stays VISA.
   */
  private String getCardTypeString(CardType cardType) {
    String cardTypeString = cardType.toString();
    if (cardType == CardType.MC) {
      cardTypeString = "MASTERCARD";
    }
    return cardTypeString;
  }

  /**
   * For system credit card tenders it joins type and maskedPan, so MC with 1234 gives "MASTERCARD
   * 1234". A card missing its type or maskedPan falls back to "Credit", and any other tender shows
   * its label.
   */
  public String getTypeAndMaskedString() {
    MerchantTenderWrapper merchantTenderWrapper = getMerchantTender();
    if (merchantTenderWrapper.isSystemCreditCard()) {
      PaymentRecord.Card card = mPaymentRecord.card;
      if (card != null && card.type != null && card.maskedPan != null) {
        return getCardTypeString(card.type) + " " + card.maskedPan;
      } else {
        return "Credit";
      }
    } else {
      return merchantTenderWrapper.getLabel();
    }
  }

  /**
   * Chooses its output the same way as getTypeAndMaskedString, but keeps at most the last four
   * characters of maskedPan.
   */
  public String getTypeAndLastFour() {
    MerchantTenderWrapper merchantTenderWrapper = getMerchantTender();
    if (merchantTenderWrapper.isSystemCreditCard()) {
      PaymentRecord.Card card = mPaymentRecord.card;
      if (card != null && card.type != null && card.maskedPan != null) {
        String base = "";
        base += getCardTypeString(card.type);
        base += " ";
        String maskedPan = card.maskedPan;
        // Only longer values are cut, so "123456789012" becomes "9012", while a value of four or
        // fewer characters is used whole.
        if (maskedPan.length() > 4) {
          maskedPan = maskedPan.substring(maskedPan.length() - 4, maskedPan.length());
        }
        base += maskedPan;
        return base;
      } else {
        return "Credit";
      }
    } else {
      return merchantTenderWrapper.getLabel();
    }
  }

  private ServiceChargeAmount getServiceChargeAmount() {
    return mPaymentRecord.serviceChargeAmount;
  }

  // Scales the service charge by the refunded share of the payment amount
  public ServiceChargeAmount calcualteRefundServiceChargeAmount(long refundAmount, long paymentAmount) {
    // Returns a new ServiceChargeAmount with the same id and a prorated amount, and leaves the
    // record's own service charge unchanged.
    ServiceChargeAmount serviceChargeAmount = getServiceChargeAmount();
    // A missing charge, a zero charge or a zero payment amount yields null; the zero-payment check
    // also keeps the division below from dividing by zero.
    if(serviceChargeAmount == null || serviceChargeAmount.amount.longValue() == 0 || paymentAmount == 0) {
      return null;
    }
    Decimal result = new Decimal(serviceChargeAmount.amount.longValue());
    // The ratio is rounded to two decimals before multiplying, so the result can differ from exact
    // proration. A charge of 300 with 1 refunded out of 3 uses 0.33 and gives 99, while 300
    // refunded out of 1000 against a charge of 500 uses 0.30 and gives 150.
    Decimal percent = new Decimal(refundAmount).divide(new Decimal(paymentAmount), 2, RoundingMode.HALF_UP);
    Decimal final_result = result.multiply(percent);
    // The product is rounded half up to a whole minor unit before being stored as a long.
    final_result = final_result.setScale(0, RoundingMode.HALF_UP);
    ServiceChargeAmount sca = new ServiceChargeAmount();
    sca.id = serviceChargeAmount.id;
    sca.amount = final_result.longValue();

    return sca;
  }

  /**
   * Cash payments with a recorded tendered amount show what the customer handed over, so 2000
   * tendered on a 1750 sale prints 2000; in every other case the amount plus tip is shown.
   */
  public String getAmountForReceipt(Currency currency) {
    if (getMerchantTender().isSystemCash() && mPaymentRecord.cashTendered != null) {
      return CurrencyUtils.longToAmountString(currency, mPaymentRecord.cashTendered);
    } else {
      return this.getAmountWithTipString(currency);
    }
  }

  /**
   * Tendered minus amount, with no tip included: 2000 tendered on 1750 returns 250. A tendered
   * value below the amount gives a negative result, and a missing tendered value returns 0.
   */
  public long cashChange() {
    if (mPaymentRecord.cashTendered != null) {
      return mPaymentRecord.cashTendered - mPaymentRecord.amount;
    } else{
      return 0;
    }
  }

  public String cashChangeString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, cashChange());
  }

  /**
   * Returns an empty string rather than null when there is no card or no transaction type, as do
   * the other card getters below.
   */
  public String getCardTxTypeString() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;
    if (card != null && card.txType != null) {
      retval = card.txType.name();
    }
    return retval;
  }

  public String getAuthCodeString() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;

    // Falls back to the status code when there is no auth code
    if (card != null && card.authCode != null) {
      retval = card.authCode;
    } else if(card != null && card.statusCode != null) {
      retval = card.statusCode;
    }
    return retval;
  }

  public String getReferenceId() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;
    if (card != null && card.referenceId != null) {
      retval = card.referenceId;
    }
    return retval;
  }

  /**
   * Looks up the "avs" key in the card's verification responses; a missing card, map or key yields
   * an empty string.
   */
  public String getAvsResponse() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;

    if (card != null && card.verificationResponses != null) {
      Map<String, String> vResponses = card.verificationResponses;
      if (vResponses.containsKey("avs")) {
        retval = vResponses.get("avs");
      }
    }
    return retval;
  }

  /**
   * Same lookup as getAvsResponse, using the "cvv" key.
   */
  public String getCvvResponse() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;

    if (card != null && card.verificationResponses != null) {
      Map<String, String> vResponses = card.verificationResponses;
      if (vResponses.containsKey("cvv")) {
        retval = vResponses.get("cvv");
      }
    }
    return retval;
  }

  public String getApplicationIdentifier() {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;

    if (card != null && card.applicationIdentifier != null) {
      retval = card.applicationIdentifier;
    }
    return retval;
  }

  /**
   * Maps the stored CVM name to a localized phrase by comparing it with the string form of the
   * CvmResult constants; PIN and ONLINE_PIN share one phrase.
   */
  public String getCvmResult(Context context) {
    String retval = "";
    PaymentRecord.Card card = mPaymentRecord.card;

    if (card != null && card.cvmResult != null) {
      if(card.cvmResult.equals(TransactionData.CvmResult.NO_CVM_REQUIRED.toString())) {
        retval = context.getString(R.string.cvm_no_cardholder_verification);
      } else if (card.cvmResult.equals(TransactionData.CvmResult.ONLINE_PIN.toString()) ||
              card.cvmResult.equals(TransactionData.CvmResult.PIN.toString())) {
        retval = context.getString(R.string.cvm_pin_verified);
      } else if(card.cvmResult.equals(TransactionData.CvmResult.SIGNATURE.toString())) {
        retval = context.getString(R.string.cvm_signature_verified);
      } else if(card.cvmResult.equals(TransactionData.CvmResult.SIGNATURE_AND_PIN.toString())) {
        retval = context.getString(R.string.cvm_pin_and_signature_verified);
      } else{
        // Any other value is returned exactly as stored rather than translated.
        retval = card.cvmResult;

      }
    }
    return retval;
  }

  /**
   * A payment counts as fully refunded once the refunded total reaches the amount, for example
   * 1000 refunded of 1000; a zero-amount payment with no refunds also counts.
   */
  public boolean isFullyRefunded() {
    if (mPaymentRecord.amountRefunded >= mPaymentRecord.amount) {
      return true;
    }
    // Also true when the state is REFUNDED but the refunded total is still zero.
    return (mPaymentRecord.state == Payment.State.REFUNDED && mPaymentRecord.amountRefunded == 0);
  }

  /**
   * A missing tax amount is treated as zero, so callers can add the result without a null check.
   */
  public long calcTaxAmount() {
    if (mPaymentRecord.taxAmount == null) {
      return 0L;
    } else {
      return mPaymentRecord.taxAmount;
    }
  }

  public long getAmount() {
    return mPaymentRecord.amount;
  }

  public Long getTipAmount() {
    return mPaymentRecord.tipAmount;
  }

  public void setState(Payment.State state) {
    mPaymentRecord.state = state;
  }

  public Payment.State getState() {
    return mPaymentRecord.state;
  }

  /**
   * Replaces any earlier tip rather than adding to it.
   */
  public void addTip(long tipAmount) {
    mPaymentRecord.tipAmount = tipAmount;
  }

  /**
   * A null tip counts as zero; amountWithTip and the related totals rely on this.
   */
  public long calcTipAmount() {
    if (mPaymentRecord.tipAmount == null) {
      return 0L;
    } else {
      return mPaymentRecord.tipAmount;
    }
  }

  public String getAmountString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, getAmount());
  }

  /**
   * Formats amount plus tip, so an amount of 1000 with a 150 tip formats 1150.
   */
  public String getAmountWithTipString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, getAmount() + calcTipAmount());
  }

  /**
   * Refund amounts accumulate, so calls of 300 and then 200 leave amountRefunded at 500. Taxable
   * refund entries are appended, not merged by id, so one tax rate may appear several times, and
   * remainingTaxableAmounts subtracts each entry.
   */
  public void addRefund(long refundAmount, List<TaxableAmountRate> refundedTaxableAmounts) {
    mPaymentRecord.amountRefunded += refundAmount;
    if (refundedTaxableAmounts != null) {
      if (mPaymentRecord.taxableAmountRefunds == null) {
        mPaymentRecord.taxableAmountRefunds = new ArrayList<>();
      }

      mPaymentRecord.taxableAmountRefunds.addAll(refundedTaxableAmounts);
    }
  }

  /**
   * Only the refunded total is reset; taxableAmountRefunds keeps its entries, so
   * remainingTaxableAmounts still subtracts them.
   */
  public void clearAmountRefunded() {
    mPaymentRecord.amountRefunded = 0;
  }

  public long amountWithTip() {
    return mPaymentRecord.amount + calcTipAmount();
  }

  /**
   * Leaves out the tip: an amount of 1000 with 300 refunded gives 700.
   */
  public long amountAfterRefunds() {
    return mPaymentRecord.amount - mPaymentRecord.amountRefunded;
  }

  /**
   * Includes the tip: an amount of 1000 with a 200 tip and 300 refunded gives 900.
   */
  public long amountWithTipAfterRefunds() {
    return mPaymentRecord.amount + calcTipAmount() - mPaymentRecord.amountRefunded;
  }

  /**
   * Returns null when the record has no taxable amounts. With no taxable refunds it returns the
   * record's own list, so any change a caller makes to that list reaches the record.
   */
  public List<TaxableAmountRate> remainingTaxableAmounts() {
    if (mPaymentRecord.taxableAmounts == null) {
      return null;
    } else if (mPaymentRecord.taxableAmountRefunds == null) {
      // No refund record, just return entire list
      return mPaymentRecord.taxableAmounts;
    } else {
      // The entries are copies, so the record's own taxable amounts stay as they are. Their tax is
      // computed again from the remaining amount.
      ArrayList<TaxableAmountRate> returnList = new ArrayList<>();
      for (TaxableAmountRate taxRate : mPaymentRecord.taxableAmounts) {
        // Besides the four constructor values, flatTaxAmount, isVat and taxType are copied so that
        // each copy matches its original in everything but the taxable amount it will lose.
        TaxableAmountRate remaining = new TaxableAmountRate(taxRate.id, taxRate.name, taxRate.rate, taxRate.taxableAmount);
        remaining.flatTaxAmount = taxRate.flatTaxAmount;
        remaining.isVat = taxRate.isVat;
        remaining.taxType = taxRate.taxType;
        returnList.add(remaining);
      }

      // Each refund entry is subtracted from every remaining entry with the same id, so repeated
      // refunds add up: a taxable 1000 with refunds of 400 and 700 goes to 600 and then to -100.
      // Refund entries whose id matches nothing have no effect.
      for (TaxableAmountRate taxRateReturn : mPaymentRecord.taxableAmountRefunds) {
        for (TaxableAmountRate taxRate : returnList) {
          if (taxRateReturn.id.equals(taxRate.id)) {
            taxRate.taxableAmount -= taxRateReturn.taxableAmount;
            // Clamps at zero, so the example above ends at 0 rather than -100.
            if (taxRate.taxableAmount < 0) {
              taxRate.taxableAmount = 0L;
            }
          }
        }
      }
      return returnList;
    }
  }

  /**
   * Sets only the record's offline flag; setOffline handles the card's entry type separately.
   */
  public void setOfflineAttribute(boolean isOfflinePayment){
    mPaymentRecord.offline =  isOfflinePayment;
  }

  /**
   * Changes only the card's entry type, to OFFLINE_KEYED or OFFLINE_SWIPED, and does nothing when
   * the record has no card; it does not set the offline flag.
   */
  public void setOffline(boolean isKeyed) {

    if (mPaymentRecord.card != null) {
      if (isKeyed) {
        mPaymentRecord.card.entryType = "OFFLINE_KEYED";
      } else {
        mPaymentRecord.card.entryType = "OFFLINE_SWIPED";
      }
    }
  }

  /**
   * Returns the record's list as stored, not a copy.
   */
  public List<Payment.LineItem> getLineItems() {
    return mPaymentRecord.lineItems;
  }
}
