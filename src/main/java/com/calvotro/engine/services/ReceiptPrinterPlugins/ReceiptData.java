/*
 * Assembles the printable values of a receipt from an order, merchant and transaction, and picks
 * the concrete receipt subtype and its view elements. A Builder collects the inputs; build()
 * resolves the transaction, picks NEXO, default or German data from the transaction format or
 * German payment info, and stores matching view elements in a static field. The constructor copies
 * the builder's inputs and runs the init steps in a fixed order: base data, then line items, then
 * tip and total, then charges and tax, then a mode hook. The line items gathered in the second
 * step feed the later totals, tax, service charge and VAT summaries.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.ServiceCharges;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.BilingualLocaleUtils;
import com.calvotro.common2.LocalizedResources;
import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.core.countries.CountryCode;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.engine.R;
import com.calvotro.engine.order.v3.OrderBinderImpl;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.inventory.ModifierGroup;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.order.PayType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * Fields are public and filled by the constructor's init steps, so values not reached before an
 * exception keep the defaults shown here.
 */
abstract class ReceiptData {

  public String responseCode = null;
  public String responseMessage = null;
  public ReceiptProperties receiptProperties = null;
  public final Order order;
  public final Merchant merchant;

  public AbstractTransaction trans;
  public TokenRequest tokenRequest;
  public String merchantName = null;
  public String merchantId = null;
  public String merchantNameLocation = null;
  public String strMerchantAddress = null;
  public String cardholderLanguage = null;
  public Locale cardholderLanguageLocal = null;
  public Locale locale = null;
  public Long createdTime = null;
  public String strCreatedTimeAndDate = null;
  public String strDateAtTerminal = "";
  public String strTxDate = "";
  public String strTxTime = "";
  public boolean isReprint = false;
  public boolean isBill = false;
  public boolean isRefund = false;
  public boolean isMerchantCopy = false;
  public boolean isCustomerCopy = false;
  public boolean isCredit = false;
  public boolean isNoSignature = false;
  public boolean isForceSignature = false;
  public boolean isTipRequiresSignature = false;
  public long amount = 0;
  public long cashbackAmount = 0;
  public long total = 0;
  /**
   * Sum of total and tip, set at the end of initTipAndTotal.
   */
  public long isTotal = 0;
  public long tip = 0;
  public long tax = 0;
  public long additionalChargesTotal = 0;
  /**
   * When there is an order, comes from the order's subtotal for the collected line items. With no
   * order, it is derived as total minus tax, service charge and additional charges.
   */
  public long subTotal;
  public Currency currency = null;
  /**
   * Not set by any init step here; VAT rows are computed on demand by getVatSummaries.
   */
  public List<Calc.TaxSummary> vatList = null;

  public String balance = null;
  public long serviceChargeAmount = 0;
  public String serviceChargeText = null;
  public boolean showTipLines = false;
  public String paymentId = null;
  /**
   * Every line item of the groups kept for printing, after filtering by payment and bin; the
   * totals, tax and service charge are computed over this list.
   */
  public List<LineItem> totalLineItems = null;
  /**
   * Mixed list of bin entries and per-group string lists, in print order; stays null when there is
   * no order.
   */
  public List<Object> lineItemObjects = null;
  public List<AdditionalChargeAmount> additionalCharges = null;

  public String cardPan = null;
  public String expirationDate = null;
  public boolean isArgentina = false;
  public boolean shouldAlwaysPrintCardDescription = false;
  public String selectedServiceString = null;
  public String transactionResultString = null;
  public String terminalId = null;
  public boolean isApplicationSet = false;
  public String receiptExtraData = null;
  public String getApplicationPanSequenceNumber(){ return null;}
  public String getOrigTransactionSequenceCounter(){return  null;}
  public String transactionSequenceCounter = null;
  public String origTransactionSequenceCounter = null;
  public String getTransactionSequenceCounter(){return null;}
  public List<Calc.TaxSummary> getSortedTaxSummeryItems() {
    return new ArrayList<>();
  }
  public String cvmResultString = null;

  /**
   * Package-private flags: this one has no assignment here; dccPrint is set from isDcc() and
   * passed to amount formatting so amounts print in DCC form.
   */
  boolean shouldEnterClarification = false;

  boolean dccPrint = false;

  /**
   * Collects receipt inputs through chained setters, each returning this. The context defaults to
   * the generator's mContext until context(...) replaces it.
   */
  static class Builder {
    private Order order = null;
    private Merchant merchant = null;
    private AbstractTransaction trans = null;
    private List<String> footerUris;
    private TokenRequest tokenRequest = null;
    private int flags = 0;
    private SignatureHelperV3 signatureHelper = null;
    private String binName = null;
    private String reason = null;
    private String agreementString = null;
    private Context context = null;
    /**
     * Needed only by build(), which hands it to the view-elements object created for the chosen
     * receipt type.
     */
    private final ReceiptGenerator receiptGenerator;

    Builder(ReceiptGenerator receiptGenerator) {
      this.receiptGenerator = receiptGenerator;
      this.context = receiptGenerator.mContext;
    }

    public Builder context(Context context) {
      this.context = context;
      return this;
    }

    public Builder order(Order order) {
      this.order = order;
      return this;
    }

    public Builder merchant(Merchant merchant) {
      this.merchant = merchant;
      return this;
    }

    public Builder abstractTransaction(AbstractTransaction trans) {
      this.trans = trans;
      return this;
    }

    public Builder flags(int flags) {
      this.flags = flags;
      return this;
    }

    public Builder signatureHelperV3(SignatureHelperV3 signatureHelper) {
      this.signatureHelper = signatureHelper;
      return this;
    }

    public Builder binName(String binName) {
      this.binName = binName;
      return this;
    }

    public Builder reason(String reason) {
      this.reason = reason;
      return this;
    }

    public Builder agreementString(String agreementString) {
      this.agreementString = agreementString;
      return this;
    }

    public Builder footerUris(List<String> footerUris) {
      this.footerUris = footerUris;
      return this;
    }

    public Builder tokeRequest(TokenRequest tokenRequest) {
      this.tokenRequest = tokenRequest;
      return this;
    }

    /**
     * An explicit TxFormat wins: NEXO and DEFAULT map straight to their data classes, and any
     * other format value falls through to the German check, then to the default. Each branch also
     * replaces the shared static receiptViewElements, so the most recent build decides what
     * getReceiptDataElement returns for every instance.
     */
    public ReceiptData build() {
      // The resolved transaction is written back to the builder, so the data constructor sees the
      // derived transaction rather than the null passed in.
      trans=getTrans(trans, order, merchant, tokenRequest);
      final com.calvotro.sdk.v3.payments.TxFormat txFormat;
      if (trans != null && trans.getTxFormat() != null) {
        txFormat = trans.getTxFormat();
      } else {
        txFormat = null;
      }
      if (txFormat != null) {
        switch (txFormat) {
          case NEXO: {
            ALog.d("PRINT", "Print NEXO Receipt Data: " + txFormat.toString());
            NexoReceiptData nexoReceiptData = new NexoReceiptData(this);
            receiptViewElements = new NexoReceiptViewElements(receiptGenerator, nexoReceiptData);
            return nexoReceiptData;
          }
          case DEFAULT: {
            ALog.d("PRINT", "Print DEFAULT Receipt Data: " + txFormat.toString());
            DefaultReceiptData defaultReceiptData = new DefaultReceiptData(this);
            receiptViewElements = new DefaultReceiptViewElements(receiptGenerator, defaultReceiptData);
            return defaultReceiptData;
          }
        }
      }
      if (isGermanReceiptType(trans, order)) {
        GermanReceiptData germanData = new GermanReceiptData(this);
        receiptViewElements = new GermanReceiptViewElements(receiptGenerator, germanData);
        return germanData;
      }
      DefaultReceiptData receiptData = new DefaultReceiptData(this);
      receiptViewElements = new DefaultReceiptViewElements(receiptGenerator, receiptData);
      return receiptData;
    }
  }
  public List<String> footerUris;
  /**
   * Bit mask decoded in initData: 0x1 reprint, 0x2 bill, 0x8 refund, 0x10 no signature, 0x20 force
   * signature, 0x40 customer copy, 0x80 merchant copy.
   */
  public final int flags;
  public final String binName;
  public final String reason;
  public final String agreementString;
  public final SignatureHelperV3 signatureHelper;
  public Context context;

  /**
   * Copies the builder's values, then runs the init steps. The order matters: initData sets
   * paymentId, currency, dccPrint and the localized context that initLineItems reads, and
   * initLineItems fills totalLineItems, which the tip, total, charge and tax steps use. Any
   * exception is logged and skips the remaining steps, leaving their fields at their defaults.
   */
  public ReceiptData(Builder builder) {
    this.order = builder.order;
    this.merchant = builder.merchant;
    this.trans = builder.trans;
    this.tokenRequest= builder.tokenRequest;
    this.context = builder.context;
    this.flags = builder.flags;
    this.binName = builder.binName;
    this.reason = builder.reason;
    this.agreementString = builder.agreementString;
    this.footerUris = builder.footerUris;
    this.signatureHelper = builder.signatureHelper;
  try {
    receiptProperties = merchant.getReceiptProperties();
    initData();
    initLineItems();
    initTipAndTotal();
    initChargesAndTax();
    initOperationModeSpecificData();
    } catch (Exception e) {
      ALog.e(ReceiptData.class, e, "Init Receipt Data Failed");
    }

  }

  /**
   * Hook run last by the constructor; empty in this class.
   */
  public void initOperationModeSpecificData() throws Exception {
  }

  /**
   * Returns true when the transaction carries GermanInfo. Otherwise it checks the first payment or
   * pre-auth of the order. Credits are checked only when the order has no payments at all. If
   * payments exist but the first lacks German info, the result is false even if a credit has it. A
   * null order also gives false.
   */
  private static boolean isGermanReceiptType(AbstractTransaction trans, Order order) {
    boolean result = true;
    if (trans == null || trans.getGermanInfo() == null) {
      if (order !=null) {
        List<Payment> paymentsAndPreAuths = OrderUtils.getPaymentsAndPreAuths(order);
        if (paymentsAndPreAuths.size() > 0) {
          Payment p = paymentsAndPreAuths.get(0);
          if (p !=null && p.getGermanInfo() != null) {
            return result;
          }
        } else { //check credits if there are no payments
          List<Credit> creditsOnOrder = order.getCredits();
          if (creditsOnOrder != null && creditsOnOrder.size() > 0) {
            Credit c = creditsOnOrder.get(0);
            if (c != null && c.getGermanInfo() != null) {
              return result;
            }
          } //end of credit check
        }
      }
      result = false;
    }
    return result;
  }

  /**
   * A transaction passed in is returned unchanged, as is null when the merchant is null. A token
   * request takes precedence over the order. Otherwise the first payment or pre-auth of the order
   * is used, then the first credit if there are no payments. If neither exists, null is returned.
   */
  public static AbstractTransaction getTrans(AbstractTransaction trans, Order order, Merchant merchant, TokenRequest tokenRequest) {
    if (trans == null && merchant!=null) {
      if (tokenRequest != null) {
        return new TokenRequestTransaction(merchant, tokenRequest);
      }

      if (order !=null) {
        List<Payment> paymentsAndPreAuths = OrderUtils.getPaymentsAndPreAuths(order);
        if (paymentsAndPreAuths != null && !paymentsAndPreAuths.isEmpty() && paymentsAndPreAuths.get(0) != null) {
          trans = new PaymentTransaction(merchant, paymentsAndPreAuths.get(0));
        } else { //check credits if there are no payments
          if (order.getCredits() != null && !order.getCredits().isEmpty() && order.getCredits().get(0) != null) {
            trans = new CreditTransaction(merchant, order.getCredits().get(0));
          }
        }
      }
    }
    return trans;

  }

  private void initData() throws Exception {
    // The order's currency code takes precedence over the merchant's default currency; with
    // neither an order nor a merchant the currency stays null.
    currency = order != null && order.getCurrency() != null ? Currency.getInstance(order.getCurrency()) : (merchant != null ? merchant.getJavaCurrency() : null);
    merchantName = merchant == null || merchant.getName() == null ? "" : merchant.getName();
    isReprint = (flags & 1) == 1;
    isBill = (flags & 2) == 2;
    isRefund = (flags & 8) == 8;
    isMerchantCopy = (flags & 0x80) == 0x80;
    isCustomerCopy = (flags & 0x40) == 0x40;
    isCredit = trans != null && trans.isCredit();
    isNoSignature = (flags & 0x10) == 0x10;
    isForceSignature = (flags & 0x20) == 0x20;
    // Requires on-paper tip signatures and tips enabled on the merchant, plus a tip-adjustable
    // transaction, and is suppressed entirely by the no-signature flag.
    isTipRequiresSignature =
            !isNoSignature && (merchant != null && merchant.isOnPaperTipSignatures() && merchant.isTipsEnabled() &&
                    (trans != null && trans.isTipAdjustPossible()));

    dccPrint = isDcc();

    isCashadvancePayment = trans != null && trans.getCashAdvanceExtra() != null;
    // use paymentId when retrieving transaction info, only if it is not a credit
    paymentId = !isCredit && trans != null ? trans.getId() : null;
    createdTime = getCreatedTime();
    // Formatted with the context as passed to the builder, since the context is replaced by the
    // localized one only at the end of this method.
    strCreatedTimeAndDate = getCreateTimeAndDateString(createdTime);
    strMerchantAddress = getMerchantAddressString(merchant);
    requiresCustomerSignature = isRequiresCustomerSignature(isBill, signatureHelper, isTipRequiresSignature, isForceSignature);
    isArgentina = isArgentina();
    shouldAlwaysPrintCardDescription = isArgentina();
    // Must stay last: every later context.getString call, including the line item text, uses the
    // cardholder's language when one is resolved.
    context = getLocalizedContext(context, isMerchantCopy);
  }

  boolean requiresCustomerSignature = false;

  boolean isCashadvancePayment = false;


  /**
   * True for EMV contact entry or either contactless entry type checked by isContactless.
   */
  public boolean isEmvOrContactless() {
    if (trans != null) {
      return trans.getCardEntryType() == CardEntryType.EMV_CONTACT || isContactless(trans);
    }
    return false;
  }
  public boolean isContactless(AbstractTransaction trans) {
    if (trans != null && trans.getCardEntryType() != null) {
      com.calvotro.sdk.v3.payments.CardEntryType cardType = trans.getCardEntryType();
      return (cardType == com.calvotro.sdk.v3.payments.CardEntryType.EMV_CONTACTLESS ||
              cardType == com.calvotro.sdk.v3.payments.CardEntryType.MSD_CONTACTLESS);
    }
    return false;
  }

  /**
   * Decides from the German transaction type string alone; null info or a null type gives false.
   */
  public boolean isContactless(GermanInfo gd) {
    return gd != null && gd.getTransactionTypeGermany() != null
            && gd.getTransactionTypeGermany().equals("TRANSACTION_CTLS");
  }


  /**
   * The customer copy wins if both copy flags are set; null when neither is set.
   */
  public String getReceiptType(){
    if (isCustomerCopy) {
      return context.getString(R.string.ger_CardholderReceipt);
    } else if (isMerchantCopy) {
      return context.getString(R.string.ger_MerchantReceipt);
    }
    return null;
  }

  /**
   * Static and shared by all instances; each Builder.build() overwrites it.
   */
  public static ReceiptViewElements receiptViewElements;

  public ReceiptViewElements getReceiptDataElement() {
    return receiptViewElements;
  }


  /**
   * Each kept group becomes a list of strings: quantity, name with optional unit price, price or
   * percent and price, then modifiers and note, discounts, and refund or exchange lines. Bin
   * entries appear only when the receipt properties show bin names and, if a bin name was given,
   * it matches.
   */
  private void initLineItems() throws Exception {
    totalLineItems = new ArrayList<LineItem>();
    if (order != null) {
      lineItemObjects = new ArrayList<Object>();
      // make sure the line items are copied, or we'll be changing the line items in the
      // order after it is set on the activity/fragment as extra
      List<LineItem> lineItems = LineItemUtils.copy(paymentId != null ? filter(order, paymentId) : order.getLineItems());
      for (LineItemEntry lie : LineItemEntry.convertLineItemGroups(LineItemUtils.getGroupedLineItems(
        merchant.isGroupLineItems(), lineItems))) {
        if (lie instanceof LineItemEntry.LineItemBinEntry) {
          if (receiptProperties.isShowBinNames()) {
            LineItemEntry.LineItemBinEntry lineItemBinEntry = (LineItemEntry.LineItemBinEntry)lie;
            if (binName == null || lineItemBinEntry.getBinName().equals(binName)) {
              lineItemObjects.add(lie);
            }
          }
        } else if (lie instanceof LineItemEntry.LineItemGroupEntry) {
          LineItemEntry.LineItemGroupEntry lineItemGroupEntry = (LineItemEntry.LineItemGroupEntry)lie;
          LineItemGroup group = lineItemGroupEntry.getLineItemGroup();
          // A group is kept when no bin is requested, when its item has no bin, or when its bin
          // matches the requested one.
          if (binName == null || TextUtils.isEmpty(group.aLineItem().getBinName())
                  || binName.equals(group.aLineItem().getBinName())) {
            List<String> lineItem = new ArrayList<>();
            lineItem.add(group.qtyString());
            if(group.formattedUnitString(currency) != null){
              lineItem.add(group.nameString()+"\n"+group.formattedUnitString(currency));
            } else {
              lineItem.add(group.nameString());
            }
            // Percent of the item charged on this receipt: from the line item payment when
            // printing one payment, or from the bin split when printing one bin; otherwise 100%.
            LineItemPercent percent = LineItemPercent.ONE_HUNDRED;
            if (paymentId != null) {
              percent = getPercentFromLineItemPayment(order, group.aLineItem(), paymentId);
            } else if (binName != null) {
              percent = getPercentByBin(order, group.aLineItem());
            }
            // With modifiers hidden, the price printed includes modifier amounts; with them shown,
            // the base price is printed and modifiers get their own lines.
            boolean shouldShowModifiers = !receiptProperties.getShowModifiers().equals(ReceiptProperties.Modifiers.NONE);
            if (!percent.isFractional()) {
              lineItem.add(shouldShowModifiers ? group.priceString(currency) : group.priceStringAfterModifiers(currency));
            } else {
              // Scales the group's copied items to the paid percent before the percent-and-price
              // line is built.
              LineItemUtils.setPercent(group, percent);
              String printString = context.getString(R.string.item_percent_and_price, String.valueOf(roundOffPercent(percent)),
                shouldShowModifiers ? group.priceString(currency) : group.priceStringAfterModifiers(currency));
              lineItem.add(printString);
            }
            if (shouldShowModifiers) {
              List<ModifierGroup> groups = ReceiptGeneratorUtils.getModifierGroups(context, merchant, group);
              List<Modification> modifications = group.modifications();
              for (Modification mod : modifications) {
                // In PRICED mode, modifiers without an amount or with a zero amount are skipped.
                if (receiptProperties.getShowModifiers().equals(ReceiptProperties.Modifiers.PRICED)
                  && (!mod.hasAmount() || mod.getAmount() == 0)) {
                  continue;
                }
                if (receiptProperties.isShowModifierGroupOnCustomerReceipt()) {
                  String groupName = ReceiptGeneratorUtils.getModifierGroupName(groups, mod.getModifier().getId());
                  // Modifier price is the modifier amount times the group size, scaled by the paid
                  // percent; for example, amount 50 with 2 items at 100% gives 100.
                  String priceString = CurrencyUtils.longToAmountString(currency, percent.multiply(group.size() * mod.getAmount()), dccPrint);
                  if (!percent.isFractional()) {
                    String printString = context.getString(R.string.modifier_group_and_name_and_price_separated, groupName, mod.getName(), priceString);
                    lineItem.add(printString);
                  } else {
                    String printString = context.getString(R.string.modifier_group_and_name_and_percent_and_price_separated, groupName, mod.getName(), String.valueOf(roundOffPercent(percent)), priceString);
                    lineItem.add(printString);
                  }
                } else {
                  lineItem.add(OrderUtils.displayString(mod, group.size(), currency));
                }
              }
              String note = group.note();
              if (note != null) {
                lineItem.add(note);
              }
            }

            // add discounts
            if (group.hasDiscounts()) {
              List<Discount> discounts = group.getGroupDiscounts();
              for (Discount discount : discounts) {
                lineItem.add(discount.getName() + " " + CurrencyUtils.longToAmountString(currency, discount.getAmount(), dccPrint));
              }
            }

            // if refunded, add a line item for the refunded amount
            if (group.isRefunded()) {
              // Refunded and exchanged lines print the group total negated, so a group total of
              // 500 prints as -500.
              lineItem.add(context.getString(R.string.L_engine_Refunded_)+CurrencyUtils.longToAmountString(currency, group.groupTotal() * -1, dccPrint));
            }

            // if exchanged, add a line item for the exchanged amount.
            if (group.isExchanged()) {
              lineItem.add(context.getString(R.string.L_engine_Exchanged_)+CurrencyUtils.longToAmountString(currency, group.groupTotal() * -1, dccPrint));
            }

            lineItemObjects.add(lineItem);

            // collected line items feed the totals, tax and service charge
            totalLineItems.addAll(group);
          }
        }
      }
    }
  }

  /**
   * Integer division truncates; a longValue of 3,333,333 prints as 33.
   */
  private long roundOffPercent(LineItemPercent percent) {
    return percent.longValue() / 100000L;
  }

  /**
   * The total comes from a specific payment or from the whole order, depending on whether
   * paymentId is set. With no order, it comes from the transaction.
   */
  private void initTipAndTotal() throws Exception {
    if (order != null) {
      // payment for some items or fraction of the order
      if (paymentId != null) {
        Payment payment = OrderUtils.getPaymentById(order, paymentId);
        if (payment == null) {
          // payment not found: fall back to the order's total and tip
          total=OrderUtils.total(order, totalLineItems);
          tip = OrderUtils.tip(order);
        } else {
          // For split-by-item and split-by-guest orders the payment's own amount is the total.
          // Otherwise the total covers the collected line items plus the payment's additional
          // charges. Example: 1000 for the items plus a 50 charge gives 1050, and a tip of 100
          // makes isTotal 1150.
          if(order.getPayType() == PayType.SPLIT_ITEM || order.getPayType() == PayType.SPLIT_GUEST) {
            total = payment.getAmount();
          } else {
            total=OrderUtils.total(order, totalLineItems);
            if (payment.isNotNullAdditionalCharges()) { //add additional charges
              for (AdditionalChargeAmount acAmount : payment.getAdditionalCharges()) {
                if (acAmount.isNotNullAmount()) total += acAmount.getAmount();
              }
            }
          }
          tip = payment.isNotNullTipAmount() ? payment.getTipAmount() : 0;
        }
      } else {
        total=OrderUtils.total(order, totalLineItems);
        tip = OrderUtils.tip(order);
      }
    } else if (trans != null) {
      total = trans.getAmount();
      tip = trans.getTipAmount();
    }
    isTotal = total + tip;
  }

  /**
   * Service charge text and amount come from the order when it has a service charge, else from the
   * transaction. Tax is kept only for non-VAT merchants.
   */
  private void initChargesAndTax() throws Exception {
    if (order != null) {
      ServiceCharge serviceCharge = order.getServiceCharge();
      if (serviceCharge != null) {
        Double percent = ServiceCharges.toDouble(serviceCharge);
        serviceChargeText = serviceCharge.getName() + " ("+percent+"%)";

        // A custom split or a missing transaction recomputes the service charge over the collected
        // line items. Any other pay type takes the amount recorded on the transaction.
        if (order.getPayType() == PayType.SPLIT_CUSTOM || trans == null) {
          serviceChargeAmount = new OrderCalc(order).getServiceCharge(totalLineItems);
        } else {
          serviceChargeAmount = trans.getServiceChargeAmount();
        }
      }
    }

    // if it was not set by the order, it might have been set on trans
    if (serviceChargeText == null && trans != null) {
      serviceChargeAmount = trans.getServiceChargeAmount();
      // Text is set only for a positive amount, so a zero service charge from the transaction
      // leaves serviceChargeText null.
      if (serviceChargeAmount > 0)
        serviceChargeText = context.getString(R.string.service_charge);
    }

    if (merchant != null && !merchant.isVat()) {
      if (order != null) {
        tax = OrderUtils.tax(order, totalLineItems);
      } else if (trans != null) {
        tax = trans.getTaxAmount();
      }
    }

    if (trans != null) {
      additionalCharges = trans.getAdditionalCharges();
    }

    if (additionalCharges != null) {
      for (AdditionalChargeAmount charge : additionalCharges) {
        additionalChargesTotal += charge.getAmount();
      }
    }

    if(order != null) {
      subTotal= OrderUtils.subtotal(order, totalLineItems);
    } else {
      // Without an order the subtotal is backed out of the total; for example total 1000, tax 80,
      // service charge 50 and charges 20 give 850.
      subTotal= total - tax - serviceChargeAmount - additionalChargesTotal;
    }
  }

  /**
   * The order's time wins; a transaction time is used only when the order has none and the
   * transaction is not a card transaction, so a card transaction without an order yields null.
   */
  public Long getCreatedTime() {
    Long createdTimeInner = null;
    if (order != null) {
      createdTimeInner = order.getCreatedTime();
    }
    if (createdTimeInner == null && trans != null && !trans.isCardTransaction()) {
      createdTimeInner = trans.getCreatedTime();
    }
    return createdTimeInner;
  }

  /**
   * An unknown payment gives an empty list. A payment with line item payments selects the items
   * whose payments include that payment's id. A payment without them selects every line item of
   * the order.
   */
  private List<LineItem> filter(Order order, String paymentId) {
    List<LineItem> lineItems = new ArrayList<>();
    Payment payment = OrderUtils.getPaymentOrPreAuthById(order, paymentId);
    if (payment == null) {
      ALog.e(this, "unable to find payment for payment ID: %s", paymentId);
      lineItems = Collections.emptyList();
    } else if (payment != null && payment.getLineItemPayments() != null && !payment.getLineItemPayments().isEmpty()) {
      if (order.isNotNullLineItems()) {
        for (LineItem li : order.getLineItems()) {
          if (li.isNotNullPayments()) {
            List<LineItemPayment> lineItemPayments = li.getPayments();
            for (LineItemPayment lip : lineItemPayments) {
              if (lip.getId().equals(payment.getId())) {
                lineItems.add(li);
                break;
              }
            }
          }
        }
      }
    } else {
      lineItems = order.getLineItems();
    }
    return lineItems;
  }

  /**
   * Only VAT merchants with the TAX_RATES module get rows, otherwise an empty list. The
   * transaction's own summaries are preferred. Computed ones are sorted in descending order, by
   * tax and then by gross, since the comparison is negated.
   */
  List<Calc.TaxSummary> getVatSummaries() {
    if (merchant != null && merchant.isVat() && merchant.getModules() != null &&
            merchant.getModules().contains(com.calvotro.sdk.v1.merchant.Module.TAX_RATES)) {
      List<Calc.TaxSummary> taxSummaries = trans == null ? null : trans.getVatSummaries();
      if (taxSummaries != null) {
        return taxSummaries;
      }

      Order order = getOrder();
      if (order == null) {
        return Collections.emptyList();
      }

      taxSummaries = calculateVatSummaries(order);
      Collections.sort(taxSummaries, (lhs, rhs) -> -new CompareToBuilder()
        .append(lhs.tax, rhs.tax)
        .append(lhs.gross, rhs.gross)
        .toComparison());
      return taxSummaries;
    }
    return Collections.emptyList();
  }

  /**
   * Falls back to fetching the order by the transaction's order id through the order binder; a
   * RemoteException is logged and null returned.
   */
  private Order getOrder() {
    if (order != null) {
      return order;
    }
    if (trans != null && trans.getOrderId() != null) {
      try {
        return OrderBinderImpl.getInstance(context, merchant.getAccount()).getOrder(trans.getOrderId(), new ResultStatus());
      } catch (RemoteException e) {
        ALog.e(this, "error looking up order for VAT summary, orderUuid=%s", trans.getOrderId(), e);
      }
    }
    return null;
  }

  /**
   * A partial payment scales the summaries by its share of the pre-refund total. Example: an
   * amount of 2500 against a total of 10000 gives a ratio of 25. An amount of zero or less, or one
   * at least the total, uses no ratio.
   */
  private List<Calc.TaxSummary> calculateVatSummaries(Order order) {
    OrderCalc calculator = new OrderCalc(order);
    List<LineItem> lineItems = getLineItems(order);

    if (trans != null) {
      long totalWithRefunds = calculator.getTotalBeforeRefunds(lineItems);
      if (0 < trans.getAmount() && trans.getAmount() < totalWithRefunds) {
        Decimal ratio = new Decimal(trans.getAmount()).multiply(Decimal.HUNDRED).divide(totalWithRefunds);
        return calculator.getTaxSummariesBeforeRefunds(lineItems, ratio);
      }
    }
    return calculator.getTaxSummariesBeforeRefunds(lineItems, null);
  }

  /**
   * Prefers the receipt's collected line items. Otherwise it uses the items paid by this
   * transaction, and if none match, every item in the order.
   */
  private List<LineItem> getLineItems(Order order) {
    if (totalLineItems != null && !totalLineItems.isEmpty()) {
      return totalLineItems;
    }
    List<LineItem> lineItems = new ArrayList<>(order.getLineItems().size());
    for (LineItem li : order.getLineItems()) {
      if (isLineItemPaidByThisTrans(li)) {
        lineItems.add(li);
      }
    }
    if (lineItems.isEmpty()) {
      lineItems = order.getLineItems();
    }
    return lineItems;
  }

  private boolean isLineItemPaidByThisTrans(LineItem li) {
    if (trans != null && li.getPayments() != null) {
      for (LineItemPayment lip : li.getPayments()) {
        if (trans.getId().equals(lip.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Defaults to 100% when there is no payment id, the payment is unknown, the payment has no line
   * item payments, or the item has no entry for this payment; otherwise it uses that entry's
   * percentage.
   */
  private LineItemPercent getPercentFromLineItemPayment(Order order, LineItem li, String paymentId) {
    // if there is no payment, just return the default LineItemPercent of 100%
    if (paymentId == null) {
      return LineItemPercent.ONE_HUNDRED;
    }

    Payment payment = OrderUtils.getPaymentOrPreAuthById(order, paymentId);
    if (payment == null) {
      ALog.e(this, "unable to find payment for payment ID: %s", paymentId);
      return LineItemPercent.ONE_HUNDRED;
    } else if (payment.getLineItemPayments() == null || payment.getLineItemPayments().isEmpty()) {
      // without line item payments the whole line item is paid
      return LineItemPercent.ONE_HUNDRED;
    } else if (li.isNotNullPayments()) {
      List<LineItemPayment> lineItemPayments = li.getPayments();
      for (LineItemPayment lip : lineItemPayments) {
        if (lip.getId().equals(paymentId)) {
          return new LineItemPercent(lip.getPercentage());
        }
      }
    }
    return LineItemPercent.ONE_HUNDRED;
  }

  /**
   * An item assigned to a bin is charged in full. An item without a bin gets a percent built from
   * the count of distinct bin names in the order. For example, bins A, A and B give a count of 2.
   */
  private LineItemPercent getPercentByBin(Order order, LineItem li) {
    if (!TextUtils.isEmpty(li.getBinName())) {
      return LineItemPercent.ONE_HUNDRED;
    }
    int binCount = getBinCount(order);
    return new LineItemPercent(binCount);
  }

  private int getBinCount(Order order) {
    Set<String> bins = new HashSet<>();
    for (LineItem li : order.getLineItems()) {
      if (!TextUtils.isEmpty(li.getBinName())) {
        bins.add(li.getBinName());
      }
    }
    return bins.size();
  }

  public String getCreateTimeAndDateString(Long createdTime) {
    return (createdTime == null) ? null : DateTimeUtils.formatPrinterDateTime(context, new Date(createdTime));
  }

  public boolean isArgentina() {
    return merchant != null && merchant.isCountry(CountryCode.ARGENTINA);

  }

  /**
   * Only non-merchant copies with a transaction are localized; the locale field is set as a side
   * effect, and an unresolved language tag keeps the passed context.
   */
  public Context getLocalizedContext(Context context, boolean isMerchantReceipt) {
    boolean isCardHolder = !isMerchantReceipt && trans != null;

    if (isCardHolder) {
      String cardHolderLanguage = trans.getTransactionLocale();
      locale = BilingualLocaleUtils.constructLocaleFromLanguageTag(cardHolderLanguage);

      if (locale != null) {
        return new LocalizedResources(context, locale).getContext();
      }
    }

    return context;
  }

  public String getMerchantAddressString(Merchant merchant) {
    return merchant == null ? null : merchant.getActiveAddress();
  }

  public  boolean isRequiresMerchantSignature(boolean isOffline, boolean isArgentina) {
    return false;
  }

  /**
   * Bills and Alipay or WeChat transactions never need a customer signature, nor does a receipt
   * without a transaction. Otherwise any of on-paper signature, tip signature, forced signature or
   * a selected no-signature program makes it required.
   */
  public boolean isRequiresCustomerSignature(boolean isBill, SignatureHelperV3 signatureHelper, boolean isTipRequiresSignature, boolean isForceSignature) {
    boolean isSignatureOnPaper = (signatureHelper != null && signatureHelper.isRequiresOnPaperSignature());
    return !isBill &&
            (trans != null && !trans.isAlipay() && !trans.isWeChat()) &&
            (isSignatureOnPaper || isTipRequiresSignature || isForceSignature
                    || (signatureHelper != null && signatureHelper.isNoSignatureProgramSelected()));
  }

  /**
   * Whether DCC was applied, taken from the transaction or else from the order's first payment.
   *
   * @return dccApplied?
   */
  private boolean isDcc() {
    boolean dccApplied = false;

    // extra over order
    if (trans != null && trans.getDCCInfo() != null && trans.getDCCInfo().getDccApplied() != null) {
      dccApplied = trans.getDCCInfo().getDccApplied();
    } else if (order != null) {
      List<Payment> payments = OrderUtils.getPaymentsAndPreAuths(order);
      if (payments != null && payments.size() > 0) {
        Payment p = payments.get(0);
        if (p != null && p.getDccInfo() != null && p.getDccInfo().getDccApplied() != null) {
          dccApplied = p.getDccInfo().getDccApplied();
        }
      }
    }

    return dccApplied;
  }

  /**
   * Works on a copy of the configuration, so the passed context's own configuration keeps its
   * locale.
   */
  public Resources getLocalizedResources(Context context, Locale desiredLocale) {
    Configuration conf = context.getResources().getConfiguration();
    conf = new Configuration(conf);
    conf.setLocale(desiredLocale);
    Context localizedContext = context.createConfigurationContext(conf);
    return localizedContext.getResources();
  }

}
