/*
 * Extends Credit with a record-style card summary, employee id and client data, and builds display
 * text from them. newInstance copies a Credit's id, merchant tender, amount, timestamp and
 * currency conversion data into a new record, putting the source card's last four digits into the
 * nested Card's maskedPan. typeAndLastFour wraps the merchant tender and either joins the card
 * type with the last four characters of maskedPan or falls back to the tender label.
 * CreditResponse and RefundResponse wrap a record for replies.
 */
package com.calvotro.core.api;

import com.calvotro.core.CardType;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.TxType;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.Map;

public class CreditRecord extends Credit {

  public static class Card {
    public TxType txType;
    public CardType type;
    public String last4;
    public String entryType;
    public String referenceId;
    public String statusCode;
    public String authCode;
    public String extra;
    public String maskedPan;
    public Map<String, String> extraData = null;
  }

  /**
   * Hides Credit.card: code typed as CreditRecord sees this Card, while code typed as Credit sees
   * the PaymentCard.
   */
  public Card          card;

  public String        employeeId;

  public Map<String, String> clientData;

  public CreditRecord () {}

  /**
   * Unlike Credit's constructors, these two keep amount as given and do not normalize any taxable
   * amounts.
   */
  public CreditRecord(String id,
                      MerchantTender mTender,
                      long amount,
                      Long taxAmount,
                      Long timestamp,
                      String externalReferenceId) {
    this.id       = id;
    this.merchantTender = mTender;
    this.amount   = amount;
    this.timestamp   = timestamp;
    this.taxAmount = taxAmount;
    this.externalReferenceId = externalReferenceId;
  }

  public CreditRecord(String id,
                      MerchantTender mTender,
                      long amount,
                      Long taxAmount,
                      Long timestamp) {
    this.id       = id;
    this.merchantTender = mTender;
    this.amount   = amount;
    this.timestamp   = timestamp;
    this.taxAmount = taxAmount;
  }


  public static CreditRecord newInstance(Credit credit) {
    CreditRecord creditRecord  = new CreditRecord();
    creditRecord.id         = credit.id;
    creditRecord.merchantTender    = credit.merchantTender;
    creditRecord.amount     = credit.amount;
    creditRecord.timestamp  = credit.timestamp;
    creditRecord.dccInfo       = credit.dccInfo;
    // credit is typed as Credit, so credit.card here is the PaymentCard, while creditRecord.card
    // is the nested Card.
    if(credit.card != null) {
      creditRecord.card = new Card();
      if (credit.card.last4 != null) {
        creditRecord.card.maskedPan = credit.card.last4;
      }
    }
    return creditRecord;
  }

  public MerchantTenderWrapper getMerchantTenderWrapper() {
    return new MerchantTenderWrapper(this.merchantTender);
  }

  public static class CreditResponse {
    public CreditRecord creditRecord;

    public static CreditResponse createInstance(CreditRecord creditRecord) {
      CreditResponse response = new CreditResponse();
      response.creditRecord = creditRecord;
      return response;
    }
  }

  public static class RefundResponse {
    public CreditRecord creditRecord;
    public String creditRefundId;
  }

  public String typeAndLastFour() {
    MerchantTenderWrapper merchantTenderWrapper = getMerchantTenderWrapper();
    // Card type and last four digits are shown only for system credit card tenders; all other
    // tenders use the label.
    if (merchantTenderWrapper.isSystemCreditCard()) {
      if (card != null && card.type != null && card.maskedPan != null) {
        // Keeps only the trailing four characters, e.g. type VISA with maskedPan XXXX1234 gives
        // "VISA 1234", and a maskedPan of 12 is used whole.
        return "" + card.type + " " + (card.maskedPan.length() > 4 ? card.maskedPan.substring(card.maskedPan.length() - 4, card.maskedPan.length()) : card.maskedPan);
      } else {
        // Reached when card data is incomplete, so a missing type or maskedPan still yields
        // readable text.
        return merchantTenderWrapper.getLabel();
      }
    }
    return merchantTenderWrapper.getLabel();
  }
}
