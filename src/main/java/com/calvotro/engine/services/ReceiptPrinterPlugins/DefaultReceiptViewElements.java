/*
 * Builds the Android view tree for a printed receipt (payment, refund or bill) by stacking one
 * LinearLayout section per area: reason, logos, header, employee, date, card data, amounts and
 * taxes, tender lines, signature and tip lines, card details, VAT table, footer, order id and
 * privacy links. generateView calls the section methods in a fixed order. That order matters
 * because the sections share state. generateTransactionRecordsView fills the transaction list that
 * generateDetailedTransactionInfoView reads, and generateAdditionalTransactionAndCardDataView
 * stores a response code and message in receiptData for the footer to print.
 * generateTokenRequestBasedView is a separate, shorter layout for card verification and token
 * requests that reuses some of the same sections.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.barcode.BarcodeEncoder;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.logosync.BusinessLogoSync;
import com.calvotro.common2.logosync.LogoSync;
import com.calvotro.common2.logosync.ReceiptLogoSync;
import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.CvmHelper;
import com.calvotro.common2.printer.BitmapUtils;
import com.calvotro.core.CardType;
import com.calvotro.core.SettingName;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.core.countries.CountryCode;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.order.PayType;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.TokenRequestType;
import com.google.zxing.BarcodeFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default set of receipt sections. Every section method except generateView builds and returns its
 * own container, so a caller can add, skip or reorder sections; generateView instead appends to
 * the inherited container field. The merchant, context, trans, receiptData and receiptGenerator
 * fields used throughout are inherited, not set here.
 */
class DefaultReceiptViewElements extends ReceiptViewElements {

    /**
     * @param rg             enclosing ReceiptGenerator (for cross-element usability)
     * @param receiptGenData - ReceiptData containing the relevant order and preference information
     *                       necessary to generate a receipt
     */
    DefaultReceiptViewElements(ReceiptGenerator rg, ReceiptData receiptGenData) {
        // Everything is delegated to the superclass, which holds the generator and receipt data
        // that every section method reads.
        super(rg, receiptGenData);
    }

    @Override
    public View generateView() {
        // Starts empty. generateTransactionRecordsView adds each transaction it prints, and
        // generateDetailedTransactionInfoView then walks the same list, so the records call must
        // stay before the details call or the details section comes out empty.
        ArrayList<AbstractTransaction> trans = new ArrayList<>();

        //---------------------------------- add Views----------------------//
        container.addView(generateReasonView());
        // The reason view was already added first, so a decline or void reason appears above the
        // logos; generateFooterReceiptInfoView adds it again at the bottom.
        container.addView(generateHeaderLogoView());
        container.addView(generateHeaderView());
        container.addView(generatePropritaryHeaderView());
        container.addView(generateTransactionDateAndTimeView());
        // This must run before generateFooterView. It clears receiptData.responseCode and
        // responseMessage and then sets them from the last transaction it visits, and the footer's
        // receipt-info part prints that pair.
        container.addView(generateAdditionalTransactionAndCardDataView());
        container.addView(generateAmountServiceAndTipView());
        container.addView(generateTransactionRecordsView(trans));
        container.addView(generateTipSignatureView());
        container.addView(generateDetailedTransactionInfoView(trans));
        container.addView(generateVatTableView());
        container.addView(generateFooterView());
        // Add UID
        container.addView(generateUuidAndCashadvanceView());
        // Add privacy policy links to the footer of the receipt
        container.addView(generatePrivacyPolicyLinks());

        // The sections are appended in the order of the calls above; nothing is measured here
        // except inside generateFooterView.
        return container;
    }

    @Override
    public View generateTokenRequestBasedView() {
        // A standalone container is used instead of the inherited one, so this layout never mixes
        // with a receipt built by generateView.
        LinearLayout container = generateReceiptViewContainer();
        View baseReceipt;
        // Verification requests get a success or failure title and a total row; every other token
        // request type gets the generic token request title and no total.
        boolean isCardVerification = TokenRequestType.VERIFICATION.equals(receiptData.tokenRequest.getType());
        String baseTitle;

        if (isCardVerification) {
            // Example: a verification whose result is not SUCCESS is titled with the reason
            // string, e.g. reason_title formatted with receiptData.reason, and that same title is
            // repeated at the bottom.
            if (Result.SUCCESS.equals(receiptData.tokenRequest.getResult())) {
                baseTitle = context.getString(R.string.card_verification_title);
            } else {
                baseTitle = context.getString(R.string.reason_title, receiptData.reason);
            }
        } else {
            baseTitle = context.getString(R.string.token_request_title);
        }

        TextView title = receiptGenerator.createTextViewTitle(baseTitle, Gravity.CENTER);
        container.addView(title, getReceiptViewContainerLayoutParams());

        baseReceipt = new ReceiptHeaderElement(context, merchant, receiptGenerator).generateView();
        container.addView(baseReceipt);

        // Wraps the token request as an AbstractTransaction so that the shared helpers (employee
        // name, amount, tender and transaction type text) can read it like a payment.
        AbstractTransaction simpleTransactionWrapper = new TokenRequestTransaction(merchant, receiptData.tokenRequest);
        String employeeName = simpleTransactionWrapper.getEmployeeName();

        // The leading and trailing newlines give the cashier line a blank line of space above and
        // below on the printed slip.
        String tenderTypeString = "\n" + context.getString(R.string.cashier_name, employeeName) + "\n";
        TextView dateTimeView = receiptGenerator.createTextViewNormal(tenderTypeString, Gravity.START);
        container.addView(dateTimeView, getReceiptViewContainerLayoutParams());

        if (isCardVerification) {
            // The amount is formatted in the merchant's Java currency, not receiptData.currency,
            // because there is no DCC or order context for a token request.
            String totalAmountString = CurrencyUtils.longToAmountString(merchant.getJavaCurrency(), simpleTransactionWrapper.getAmount());

            TextView totalName = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.total), Gravity.START);
            TextView totalPrice = receiptGenerator.createTextViewBold("\n" + totalAmountString + "\n", Gravity.END);

            LinearLayout row = receiptGenerator.createTwoColumn(totalName, totalPrice, receiptGenerator.mPriceMinWidth);
            container.addView(row);
        }

        // A null refund argument asks the helper for the plain tender and transaction type text,
        // as for a non-refund payment.
        String tenderAndTransactionTypeString = ReceiptGeneratorUtils.getTenderAndTransactionType(context, simpleTransactionWrapper, null);
        TextView tenderAndAcquirerView = receiptGenerator.createTextViewNormal(tenderAndTransactionTypeString, Gravity.START);
        container.addView(tenderAndAcquirerView);

        // This sub view reads the inherited trans field, not simpleTransactionWrapper, so the card
        // details shown come from whatever transaction the base class holds.
        View baseDetailedInfo = generateDetailedTransactionInfoSubView();
        container.addView(baseDetailedInfo);

        // Calling this section also resets and refills receiptData.responseCode and
        // responseMessage as a side effect.
        View baseCardData = generateAdditionalTransactionAndCardDataView();
        container.addView(baseCardData);

        // The title is printed again after a newline so that the top and the bottom of the slip
        // both name the request type.
        TextView bottomTitle = receiptGenerator.createTextViewTitle("\n" + baseTitle, Gravity.CENTER);
        container.addView(bottomTitle, getReceiptViewContainerLayoutParams());
        return container;
    }

    @Override
    public View generateHeaderView() {
        // The shared header element is built fresh on each call; the token request layout above
        // uses the same class.
        View baseReceipt = new ReceiptHeaderElement(context, merchant, receiptGenerator).generateView();
        return baseReceipt;
    }

    @Override
    public View generatePropritaryHeaderView() {
        // Each block below is optional; with no headline, title, type, note or server name, this
        // returns an empty container.
        LinearLayout container = generateReceiptViewContainer();

        if (!TextUtils.isEmpty(receiptData.receiptProperties.getStoreHeadline())) {
            container.addView(receiptGenerator.createVerticalSpace(1));
            TextView tv = receiptGenerator.createTextViewNormal(receiptData.receiptProperties.getStoreHeadline(), Gravity.START);
            tv.setId(R.id.receipt_store_headline);
            container.addView(tv, getReceiptViewContainerLayoutParams());
        }

        // The order title is checked through isNotNullTitle; a null order skips the title, order
        // type and note blocks.
        if (receiptData.order != null && receiptData.order.isNotNullTitle()) {
            container.addView(receiptGenerator.createVerticalSpace(1));
            container.addView(
                    receiptGenerator.createTextViewLarge(context.getString(R.string.receipt_order_title_label, receiptData.order.getTitle()), Gravity.CENTER),
                    getReceiptViewContainerLayoutParams()
            );
        }

        if (receiptData.order != null && receiptData.order.isNotNullOrderType()) {
            container.addView(
                    receiptGenerator.createTextViewLarge(receiptData.order.getOrderType().getLabel(), Gravity.CENTER),
                    getReceiptViewContainerLayoutParams()
            );
        }

        // The note prints only when the receipt setting allows it, the order exists and the note
        // is non-empty; a spacer follows it to separate it from the server name.
        if (receiptData.receiptProperties.isIncludeOrderNoteOnCustomerReceipt() && receiptData.order != null && !TextUtils.isEmpty(receiptData.order.getNote())) {
            container.addView(
                    receiptGenerator.createTextViewNormal(receiptData.order.getNote(), Gravity.CENTER),
                    getReceiptViewContainerLayoutParams()
            );
            container.addView(receiptGenerator.createVerticalSpace(1));
        }

        // If the returned emp is null, then we show the emp object off of the Transaction.
        if (receiptData.receiptProperties.isIncludeServerName()) {
            String employeeName = null;
            // The employee referenced by the order is looked up again in the merchant's employee
            // list; an id the merchant no longer knows returns null and falls through to the
            // transaction.
            if (receiptData.order != null && receiptData.order.isNotNullEmployee()) {
                Employee employee = merchant.getEmployee(receiptData.order.getEmployee().getId());
                if (employee != null) {
                    employeeName = employee.getDisplayName();
                }
            }
            // The fallback uses the inherited transaction's employee name; if both sources are
            // empty, no cashier line is printed at all.
            if (TextUtils.isEmpty(employeeName) && this.trans != null) {
                employeeName = trans.getEmployeeName();
            }
            if (!TextUtils.isEmpty(employeeName)) {
                TextView dateTimeView = receiptGenerator.createTextViewNormal(context.getString(R.string.cashier_name, employeeName), Gravity.START);
                container.addView(dateTimeView, getReceiptViewContainerLayoutParams());
            }
        }

        return container;
    }

    @Override
    public View generateTransactionDateAndTimeView() {
        LinearLayout container = generateReceiptViewContainer();
        // The date and time string is already formatted in receiptData; this section only prints
        // it left aligned.
        if (!TextUtils.isEmpty(receiptData.strCreatedTimeAndDate)) {
            container.addView(receiptGenerator.createTextViewNormal(receiptData.strCreatedTimeAndDate, Gravity.START), getReceiptViewContainerLayoutParams());
        }
        return container;
    }

    @Override
    public View generateAdditionalTransactionAndCardDataView() {
        LinearLayout container = generateReceiptViewContainer();

        // just ensure response code/message have values when returned
        // instead of keeping them across calls
        receiptData.responseCode = null;
        receiptData.responseMessage = null;
        /* Need the details for show card details and show details */
        if (!receiptData.isBill) {
            // Bills skip the transaction lines. Otherwise the list holds either the single
            // inherited transaction or, when none is set, one PaymentTransaction for each of the
            // order's payments and pre-auths.
            ArrayList<AbstractTransaction> trans = new ArrayList<AbstractTransaction>();
            if (this.trans != null) {
                trans.add(this.trans);
            } else if (receiptData.order != null && (receiptData.order.isNotNullPayments() || receiptData.order.isNotNullPreAuths())) {
                List<Payment> payments = OrderUtils.getPaymentsAndPreAuths(receiptData.order);
                for (Payment payment : payments) {
                    trans.add(new PaymentTransaction(merchant, payment));
                }
            }

            // Lines are collected first so that the leading spacer is added only when at least one
            // line exists; a transaction with no ids or numbers adds nothing.
            List<TextView> transactionDataView = new ArrayList<>();

            for (AbstractTransaction tran : trans) {
                // The MID comes from each transaction in the loop.
                String mid = tran.getMid();
                if (!Utils.nullOrEmpty(mid)) {
                    transactionDataView.add(receiptGenerator.createTextViewNormal(context.getString(R.string.arg_mid, mid), Gravity.START));
                }
                // The TID comes from receiptData.trans, not from the loop's tran, so every
                // iteration prints the same TID, or none when receiptData.trans is null.
                String tid = receiptData.trans != null ? receiptData.trans.getTid() : null;
                if (!Utils.nullOrEmpty(tid)) {
                    transactionDataView.add(receiptGenerator.createTextViewNormal(context.getString(R.string.arg_tid, tid), Gravity.START));
                }
                String fiscalInvoiceNumber = tran.getFiscalInvoiceNumber();
                if (!Utils.nullOrEmpty(fiscalInvoiceNumber)) {
                    transactionDataView.add(receiptGenerator.createTextViewNormal(context.getString(R.string.arg_fiscal_invoice_number) + " " + fiscalInvoiceNumber, Gravity.START));
                }
                Integer installments = tran.getInstallmentsNumber();
                if (installments != null) {
                    // Html.fromHtml lets the formatted string resource carry markup; the
                    // installment count is converted to text before it is inserted.
                    transactionDataView.add(receiptGenerator.createTextViewNormal(Html.fromHtml(context.getString(R.string.arg_installments_number, installments.toString())), Gravity.START));
                }

                IdentityDocument identityDocument = tran.getIdentityDocument();
                if ( identityDocument != null){
                    // Printed as the document type, a colon and the number, e.g. type X with
                    // number 123 prints "X: 123".
                    transactionDataView.add(receiptGenerator.createTextViewNormal( identityDocument.getType() +  ": " + identityDocument.getNumber(), Gravity.START));
                }

                /* Generation of String for installment purchase plan.*/
                String installmentPlan = tran.getInstallmentPlan();
                if (!Utils.nullOrEmpty(installmentPlan)) {
                    transactionDataView.add(receiptGenerator.createTextViewNormal(Html.fromHtml(context.getString(R.string.arg_installments_plan, installmentPlan)), Gravity.START));
                }

                /* Generation of Receipt and Batch Numbers */
                String receiptNumber = tran.getReceiptNumber();
                String batchNumber = tran.getBatchNumber();

                // On refund receipts the numbers of the first refund whose transaction info has
                // both a receipt and a batch number replace the payment's own pair; refunds
                // missing either value are passed over.
                if (receiptData.isRefund) {
                    List<Refund> refunds = tran.getRefunds();
                    for (Refund r : refunds) {
                        if (r.hasTransactionInfo()) {
                            if (!Utils.nullOrEmpty(r.getTransactionInfo().getReceiptNumber()) && !Utils.nullOrEmpty(r.getTransactionInfo().getBatchNumber())) {
                                receiptNumber = r.getTransactionInfo().getReceiptNumber();
                                batchNumber = r.getTransactionInfo().getBatchNumber();
                                break;
                            }
                        }
                    }
                }

                // Both values are required. A receipt number without a batch number, or the
                // reverse, prints nothing.
                if (!Utils.nullOrEmpty(receiptNumber) && !Utils.nullOrEmpty(batchNumber)) {
                    transactionDataView.add(receiptGenerator.createTextViewNormal(Html.fromHtml(context.getString(R.string.arg_receipt_and_batch_number, batchNumber, receiptNumber)), Gravity.START));
                }

                // save the last response code and message off for showing below
                receiptData.responseCode = tran.getResponseCode();
                // These are overwritten on every pass, so with several payments only the last
                // transaction's code and message remain for the footer.
                receiptData.responseMessage = tran.getResponseMessage();
                String transactionNumberString = tran.getTransactionNo();
                if (!TextUtils.isEmpty(transactionNumberString)) {
                    TextView transNumber = receiptGenerator.createTextViewNormal(Html.fromHtml(context.getString(R.string.transaction_no, transactionNumberString)), Gravity.START);
                    // The view id lets code that inspects the finished view find this line.
                    transNumber.setId(R.id.receipt_transaction_no);

                    transactionDataView.add(transNumber);
                }
                String invoiceNumberString = tran.getExternalReferenceId();
                // The external reference id is printed under the invoice number label.
                if (!TextUtils.isEmpty(invoiceNumberString)) {
                    TextView invoiceNumber = receiptGenerator.createTextViewNormal(Html.fromHtml(context.getString(com.calvotro.engine.R.string.invoice_number_receipt_label, invoiceNumberString)), Gravity.START);
                    invoiceNumber.setId(R.id.receipt_externalReference_id);

                    transactionDataView.add(invoiceNumber);

                }

            } //for

            // The spacer and all collected lines are added together after the loop, so they sit
            // above any line items added below.
            if (!transactionDataView.isEmpty()) {
                container.addView(receiptGenerator.createVerticalSpace(1));
                for (TextView transView : transactionDataView) {
                    container.addView(transView);
                }
            }
        }

        // Show line items.
        if (receiptData.lineItemObjects != null && (receiptData.isBill || receiptData.isRefund || receiptData.receiptProperties.isIncludeLineItemsOnPaymentReceipts())) {
            ReceiptStringBuffer linebuffer = new ReceiptStringBuffer();

            for (Object itemEntry : receiptData.lineItemObjects) {
                // Entries are either bin headings or lists of strings; any other object type in
                // the list is skipped.
                if (itemEntry instanceof LineItemEntry.LineItemBinEntry) {
                    // Create a bold label so the user knows what box they are receiving the items in.
                    LineItemEntry.LineItemBinEntry lineitemEntry = (LineItemEntry.LineItemBinEntry) itemEntry;
                    TextView binNameText = receiptGenerator.createTextViewBold(lineitemEntry.getBinName(), Gravity.START);
                    container.addView(binNameText);
                } else if (itemEntry instanceof List) {
                    List<String> items = (List<String>) itemEntry;

                    // A list entry needs at least three strings: index 0 goes in the left column
                    // sized by mCountMinWidth, index 1 in the middle, and index 2 right aligned in
                    // the price column.
                    TextView leftString = receiptGenerator.createTextViewNormal(items.get(0), Gravity.START);
                    TextView rightdString = receiptGenerator.createTextViewNormal(items.get(1), Gravity.START);
                    TextView gridString = receiptGenerator.createTextViewNormal(items.get(2), Gravity.END);

                    // Create the three column entry.
                    receiptGenerator.addThreeColumnItemReceipt(container, leftString, receiptGenerator.mCountMinWidth, rightdString, gridString, receiptGenerator.mPriceMinWidth);

                    // If more than 3 entries, add the item modifier string.
                    int size = items.size();
                    // Extra strings from index 3 on are modifiers. They are concatenated with no
                    // separator and end in one newline. Example: five strings give items 3 and 4
                    // joined, then "\n", printed right aligned under the item.
                    if (size > 3) {
                        linebuffer = new ReceiptStringBuffer();
                        // Iterate through the string modifiers and add them to the StringBuffer.
                        for (int i = 3; i < size; i++) {
                            linebuffer.append(items.get(i));

                            // Only add the newline after the last one.
                            if (i == (size - 1)) {
                                linebuffer.append("\n");
                            }
                        }

                        TextView modifierStr = receiptGenerator.createTextViewNormal(linebuffer.getString(), Gravity.END);
                        container.addView(modifierStr);
                    }
                }
            }
        }
        return container;
    }

    @Override
    public View generateTransactionAndCardDataView() {
        // Returns an empty container, so this section adds nothing to the receipt.
        return generateReceiptViewContainer();
    }

    @Override
    public View generateReceiptExtraDataView() {
        // Returns an empty container, so this section adds nothing to the receipt.
        return generateReceiptViewContainer();
    }

    @Override
    public View generateAmountServiceAndTipView() {
        // Lays out, in order: subtotal, discounts, tax (with an optional breakdown), service
        // charge, additional charges, rounding adjustment, total and tip.
        LinearLayout container = generateReceiptViewContainer();
        // VAT merchants never get a subtotal row; other merchants see it only when the subtotal
        // differs from the total.
        if (!merchant.isVat()) {
            if (receiptData.subTotal != receiptData.total) {
                TextView tv = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.subtotal), Gravity.START);
                TextView priceTv = receiptGenerator.createTextViewBold("\n" + CurrencyUtils.longToAmountString(receiptData.currency, receiptData.subTotal, receiptData.dccPrint), Gravity.END);

                LinearLayout row = receiptGenerator.createTwoColumn(tv, priceTv, receiptGenerator.mPriceMinWidth);
                container.addView(row);
            }
        }

        // The running discount sum feeds the rounding adjustment formula below.
        long discountTotal = 0;
        if (receiptData.order != null) {
            // Discount adjustments are derived from the order against receiptData.subTotal; each
            // one prints its own name and amount row.
            List<Discount> discounts = OrderUtils.getDiscountAdjustments(receiptData.order, receiptData.subTotal);
            if (discounts != null && discounts.size() > 0) {
                for (Discount discount : discounts) {
                    TextView tv = receiptGenerator.createTextViewBold(discount.getName(), Gravity.START);
                    TextView priceTv = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(receiptData.currency, discount.getAmount(), receiptData.dccPrint), Gravity.END);
                    discountTotal += discount.getAmount();
                    LinearLayout row = receiptGenerator.createTwoColumn(tv, priceTv, receiptGenerator.mPriceMinWidth);
                    container.addView(row);
                }
            }
        }

        if (receiptData.tax != 0) {
            // A breakdown needs an order with a flat fee set up, and amounts that agree. A bill
            // always qualifies; a payment qualifies only when its tax equals the order's tax, so a
            // partial payment gets just the single tax row.
            boolean shouldPrintVatTable = receiptData.order != null && OrderUtils.checkIfFlatFeeSetUp(receiptData.order);
            boolean validTaxBreakdown = receiptData.isBill || (trans != null && receiptData.order != null && trans.getTaxAmount() == OrderUtils.tax(receiptData.order));
            if (shouldPrintVatTable && validTaxBreakdown) {
                TextView printSeparator = receiptGenerator.createTextViewMedium(context.getString(R.string.receipt_line_items_separator), Gravity.CENTER, true);
                container.addView(printSeparator, getReceiptViewContainerLayoutParams());
                String taxesAndFees = context.getString(R.string.taxes_and_fees);
                TextView taxFeeView = receiptGenerator.createTextViewNormal(taxesAndFees, Gravity.START);
                container.addView(taxFeeView);
                OrderCalc orderCalc = new OrderCalc(receiptData.order);
                // Tax summaries are computed from the order over receiptData.totalLineItems.
                List<Calc.TaxSummary> taxes = orderCalc.getTaxSummaries(receiptData.totalLineItems);
                List<Calc.TaxSummary> taxListWithoutFlat = new ArrayList<>();
                List<Calc.TaxSummary> taxListFlat = new ArrayList<>();
                // Taxes are split into percentage taxes and flat taxes so that all percentage rows
                // print before the flat ones. Example: [flat A, 8% B] prints B and then A.
                for (Calc.TaxSummary tax : taxes) {
                    if (ReceiptGeneratorUtils.checkIfTaxRateIsFlatTax(tax.taxRate)) {
                        taxListFlat.add(tax);
                    } else {
                        taxListWithoutFlat.add(tax);
                    }
                }
                taxListWithoutFlat.addAll(taxListFlat);
                for (Calc.TaxSummary tax : taxListWithoutFlat) {
                    String taxName = tax.taxRate.getName();
                    // Flat taxes get an empty percentage column. A rate of 8.5 prints as "8.50 %",
                    // and 1234.5 as "1,234.50 %".
                    String taxPercentage = ReceiptGeneratorUtils.checkIfTaxRateIsFlatTax(tax.taxRate) ? "" : new DecimalFormat("#,##0.00 '%'").format(tax.taxRate.getRate());
                    String taxAmount = CurrencyUtils.longToAmountString(receiptData.currency, tax.tax.getCents(), receiptData.dccPrint);
                    this.receiptGenerator.addThreeColumnBatch(container, taxName, taxPercentage, taxAmount, false);
                }
            }
            // The tax label is "tax removed" when the order says so; otherwise it is "total taxes
            // and fees" whenever a flat fee is set up, even if the breakdown itself was skipped;
            // otherwise it is plain "tax".
            String taxText = context.getString(receiptData.order != null && receiptData.order.getTaxRemoved() == Boolean.TRUE ? R.string.tax_removed : shouldPrintVatTable ? R.string.total_taxes_and_fees : R.string.tax);
            TextView tv = receiptGenerator.createTextViewBold(taxText, Gravity.START);
            tv.setId(R.id.receipt_tax);

            TextView priceTv = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(receiptData.currency, receiptData.tax, receiptData.dccPrint),
                    Gravity.END);

            LinearLayout row = receiptGenerator.createTwoColumn(tv, priceTv, receiptGenerator.mPriceMinWidth);

            container.addView(row);
            // A second separator closes the breakdown, so the total tax row sits between the two
            // separators.
            if (shouldPrintVatTable && validTaxBreakdown) {
                TextView printSeparator = receiptGenerator.createTextViewMedium(context.getString(R.string.receipt_line_items_separator), Gravity.CENTER, true);
                container.addView(printSeparator, getReceiptViewContainerLayoutParams());
            }
        }

        if (receiptData.serviceChargeText != null) {
            TextView tv = receiptGenerator.createTextViewBold(receiptData.serviceChargeText, Gravity.START);
            TextView priceTv = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(receiptData.currency, receiptData.serviceChargeAmount, receiptData.dccPrint),
                    Gravity.END);

            LinearLayout row = receiptGenerator.createTwoColumn(tv, priceTv, receiptGenerator.mPriceMinWidth);
            container.addView(row);
        }

        // The additional charges element may return null, in which case no view is added.
        AdditionalChargesElement additionalChargesElement = new AdditionalChargesElement(context, merchant, receiptGenerator, receiptData.additionalCharges, receiptData.order);
        View additionalChargesView = additionalChargesElement.generateView();
        if (additionalChargesView != null) {
            container.addView(additionalChargesView);
        }

        // Whatever the listed rows don't account for is shown as a rounding adjustment. Example:
        // total 1005, tax 100, subtotal 900, no discounts, service or extra charges gives 5.
        long adjustment = receiptData.total - receiptData.tax - receiptData.subTotal - discountTotal - receiptData.serviceChargeAmount - receiptData.additionalChargesTotal;
        // A zero adjustment prints nothing, and so does a non-positive subtotal plus discounts,
        // e.g. an order reduced to zero.
        if (adjustment != 0 && receiptData.subTotal + discountTotal > 0) {
            TextView tv = receiptGenerator.createTextViewBold(context.getString(R.string.rounding_adjustment), Gravity.START);
            long roundingAmount = receiptData.total - receiptData.tax - receiptData.subTotal - discountTotal - receiptData.serviceChargeAmount - receiptData.additionalChargesTotal;

            TextView priceTv = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(receiptData.currency, roundingAmount, receiptData.dccPrint),
                    Gravity.END);

            LinearLayout row = receiptGenerator.createTwoColumn(tv, priceTv, receiptGenerator.mPriceMinWidth);
            container.addView(row);
        }

        TextView totalName;
        TextView totalPrice;
        // Argentine receipts use the plain "purchase" label, in normal weight, instead of the bold
        // total.
        if (receiptData.isArgentina) {
            totalName = receiptGenerator.createTextViewNormal("\n" + context.getString(R.string.purchase), Gravity.START);
            totalPrice = receiptGenerator.createTextViewNormal("\n" + CurrencyUtils.longToAmountString(receiptData.currency, receiptData.total, receiptData.dccPrint), Gravity.END);
        } else {
            totalName = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.total), Gravity.START);
            totalPrice = receiptGenerator.createTextViewBold("\n" + CurrencyUtils.longToAmountString(receiptData.currency, receiptData.total, receiptData.dccPrint), Gravity.END);
        }

        // The id is set in both styles so the total can be found in the view tree.
        totalPrice.setId(R.id.receipt_order_total);

        LinearLayout row = receiptGenerator.createTwoColumn(totalName, totalPrice, receiptGenerator.mPriceMinWidth);
        container.addView(row);

        /*
         * Do not add a tip to a bill.
         */
        if (!receiptData.isBill && receiptData.tip > 0) {
            // Bills never show a tip, and a zero tip prints no row.
            TextView tipName;
            TextView tipPrice;
            if (receiptData.isArgentina) {
                tipName = receiptGenerator.createTextViewNormal(context.getString(R.string.tip), Gravity.START);
                tipPrice = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency, receiptData.tip, receiptData.dccPrint), Gravity.END);
            } else {
                tipName = receiptGenerator.createTextViewBold(context.getString(R.string.tip), Gravity.START);
                tipPrice = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(receiptData.currency, receiptData.tip, receiptData.dccPrint), Gravity.END);
            }

            row = receiptGenerator.createTwoColumn(tipName, tipPrice, receiptGenerator.mPriceMinWidth);
            container.addView(row);
        }
        return container;
    }

    @Override
    public View generateTransactionRecordsView(ArrayList<AbstractTransaction> trans) {
        // The transactions are added to the caller's list as a side effect, and
        // generateDetailedTransactionInfoView relies on that list later.
        LinearLayout container = generateReceiptViewContainer();

        if (!receiptData.isBill) {
            // Either the inherited transaction or every payment and pre-auth on the order is used,
            // the same rule as in the card data section.
            if (this.trans != null) {
                trans.add(this.trans);
            } else {
                List<Payment> payments = OrderUtils.getPaymentsAndPreAuths(receiptData.order);
                for (Payment payment : payments) {
                    trans.add(new PaymentTransaction(merchant, payment));
                }
            }

            container.addView(receiptGenerator.createVerticalSpace(1));

            if (!receiptData.isRefund) {
                for (AbstractTransaction tran : trans) {
                    // On custom split orders a split payment caption is added above any
                    // transaction whose amount differs from the receipt total.
                    if (receiptData.order != null && receiptData.order.getPayType() == PayType.SPLIT_CUSTOM && tran != null) {
                        if (receiptData.total != tran.getAmount()) {
                            TextView splitPayment = receiptGenerator.createTextViewNormal(context.getString(R.string.split_payment), Gravity.START);
                            splitPayment.setAllCaps(true);
                            container.addView(splitPayment);
                        }
                    }

                    // The icon and tender group becomes the left column; the amount including tip
                    // is right aligned in the price column.
                    LinearLayout group = receiptGenerator.createIconAndPaymentTypeContainer(tran);
                    TextView tenderAndAcquirerView;
                    String tenderAndTransactionTypeString = ReceiptGeneratorUtils.getTenderAndTransactionType(context, tran, null);
                    // Argentine receipts print the tender line in italics; the id is set in both
                    // styles.
                    if (receiptData.isArgentina) {
                        tenderAndAcquirerView = receiptGenerator.createTextViewItalic(tenderAndTransactionTypeString, Gravity.START);
                    } else {
                        tenderAndAcquirerView = receiptGenerator.createTextViewNormal(tenderAndTransactionTypeString, Gravity.START);
                    }

                    tenderAndAcquirerView.setId(R.id.receipt_tender_and_tx_type);
                    group.addView(tenderAndAcquirerView);

                    TextView amountView = receiptGenerator.createTextViewNormal(
                            CurrencyUtils.longToAmountString(receiptData.currency, tran.getAmountWithTip(), receiptData.dccPrint),
                            Gravity.END);

                    //put in a table so that amount is always right aligned
                    if (amountView != null) {
                        LinearLayout row = receiptGenerator.createTwoColumn(group, amountView, receiptGenerator.mPriceMinWidth);
                        container.addView(row);
                    } else {
                        container.addView(group);
                    }

                    // A card description prints when the always-print flag is set, or for card
                    // transactions that are not system debit cards and not isAlipay or isWeChat
                    // payments.
                    if (tran.isCardTransaction()
                            && (receiptData.shouldAlwaysPrintCardDescription
                            || (!TenderConstants.isSystemDebitCard(tran.getTender().getLabelKey())
                            && !tran.isAlipay() && !tran.isWeChat())
                    )
                            ) {
                        String cardString = ReceiptGeneratorUtils.getCardDescription(context, tran);
                        TextView description = receiptGenerator.createTextViewNormal(cardString, Gravity.START);
                        container.addView(description);
                    }

                    // Cash tendered, change, cashback, end balance and the Argentine total apply
                    // only to non-credit transactions; each prints only when its value is set and
                    // positive.
                    if (!tran.isCredit()) {
                        // show cash tendered and change for debit or cash
                        if (tran.getCashTendered() > 0) {
                            TextView cashTenderedText = receiptGenerator.createTextViewNormal(context.getString(R.string.cash_tendered), Gravity.START);
                            TextView cashTenderedPriceView = receiptGenerator.createTextViewNormal(
                                    CurrencyUtils.longToAmountString(receiptData.currency, tran.getCashTendered(), receiptData.dccPrint),
                                    Gravity.END);
                            LinearLayout cashTenderedRow = receiptGenerator.createTwoColumn(cashTenderedText, cashTenderedPriceView, receiptGenerator.mPriceMinWidth);
                            container.addView(cashTenderedRow);
                        }

                        if (tran.getCashChange() > 0) {
                            TextView cashChangeText = receiptGenerator.createTextViewNormal(context.getString(R.string.change), Gravity.START);
                            TextView cashChnagePriceView = receiptGenerator.createTextViewNormal(
                                    CurrencyUtils.longToAmountString(receiptData.currency, tran.getCashChange(), receiptData.dccPrint),
                                    Gravity.END);
                            LinearLayout cashChangeRow = receiptGenerator.createTwoColumn(cashChangeText, cashChnagePriceView, receiptGenerator.mPriceMinWidth);
                            container.addView(cashChangeRow);
                        }

                        // A null cashback amount is checked before comparing, since the value is
                        // boxed.
                        if (tran.getCashbackAmount() != null && tran.getCashbackAmount() > 0) {
                            TextView cashbackText = receiptData.isArgentina ? receiptGenerator.createTextViewItalic(context.getString(R.string.cashback), Gravity.START) : receiptGenerator.createTextViewNormal(context.getString(R.string.cashback), Gravity.START);
                            TextView cashbackPriceView = receiptGenerator.createTextViewNormal(
                                    CurrencyUtils.longToAmountString(receiptData.currency, tran.getCashbackAmount(), receiptData.dccPrint),
                                    Gravity.END);
                            LinearLayout cashbackRow = receiptGenerator.createTwoColumn(cashbackText, cashbackPriceView, receiptGenerator.mPriceMinWidth);
                            container.addView(cashbackRow);
                        }

                        // A spacer goes before the end balance element so the balance block stands
                        // apart from the amount rows.
                        if (tran.getEndBalance() != null) {
                            container.addView(receiptGenerator.createVerticalSpace(1));
                            EndBalanceElement endBalanceElement = new EndBalanceElement(context, merchant, receiptGenerator, receiptData.currency, tran);
                            container.addView(endBalanceElement.generateView());
                        }

                        // Argentine receipts add a per-transaction total that includes tip and
                        // cashback, under the same receipt_order_total id as the order total.
                        if (receiptData.isArgentina) {
                            TextView totalText = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.total), Gravity.START);
                            TextView totalPriceView = receiptGenerator.createTextViewBold("\n" + CurrencyUtils.longToAmountString(receiptData.currency, tran.getAmountWithTipAndCashback(), receiptData.dccPrint), Gravity.END);
                            totalPriceView.setId(R.id.receipt_order_total);
                            LinearLayout totalRow = receiptGenerator.createTwoColumn(totalText, totalPriceView, receiptGenerator.mPriceMinWidth);
                            container.addView(totalRow);
                        }
                    }
                }
            } else {
                // On refund receipts each refund of each transaction gets its own block: tender,
                // amount, card description, end balance, who refunded it and the refund id.
                for (AbstractTransaction tran : trans) {
                    List<Refund> refunds = tran.getRefunds();

                    for (Refund refund : refunds) {
                        // Tender name
                        LinearLayout group = receiptGenerator.createIconAndPaymentTypeContainer(tran);
                        TextView refundDescription;
                        // An override tender label replaces the computed text; the tender-and-type
                        // id is set only on the computed text.
                        if (refund.getOverrideMerchantTender() != null) {
                            refundDescription = receiptGenerator.createTextViewNormal(refund.getOverrideMerchantTender().getLabel(), Gravity.START);
                        } else {
                            refundDescription = receiptGenerator.createTextViewNormal(
                                    ReceiptGeneratorUtils.getTenderAndTransactionType(context, tran, refund), Gravity.START
                            );
                            refundDescription.setId(R.id.receipt_tender_and_tx_type);
                        }

                        group.addView(refundDescription);
                        TextView refundPriceView = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency, refund.getAmount(), receiptData.dccPrint),
                                Gravity.END);

                        LinearLayout refundRow = receiptGenerator.createTwoColumn(group, refundPriceView, receiptGenerator.mPriceMinWidth);
                        container.addView(refundRow);

                        if (tran.isCardTransaction()
                                && (receiptData.shouldAlwaysPrintCardDescription
                                || (!TenderConstants.isSystemDebitCard(tran.getTender().getLabelKey())
                                && !tran.isAlipay() && !tran.isWeChat())
                        )
                                ) {
                            String cardString = ReceiptGeneratorUtils.getCardDescription(context, tran);
                            TextView description = receiptGenerator.createTextViewNormal(cardString, Gravity.START);
                            container.addView(description);
                        }

                        if (tran.getEndBalance() != null) {
                            container.addView(receiptGenerator.createVerticalSpace(1));
                            EndBalanceElement endBalanceElement = new EndBalanceElement(context, merchant, receiptGenerator, receiptData.currency, tran);
                            container.addView(endBalanceElement.generateView());
                        }

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // The refunded-by and refund id elements are built per refund and sit
                        // between spacers.
                        RefundedByElement refundedByElement = new RefundedByElement(context, merchant, receiptGenerator, refund);
                        container.addView(refundedByElement.generateView());

                        RefundIdElement refundIdElement = new RefundIdElement(context, merchant, receiptGenerator, refund);
                        container.addView(refundIdElement.generateView());

                        container.addView(receiptGenerator.createVerticalSpace(1));
                    } //for
                } //for
            } //else
        }

        return container;
    }


    @Override
    public View generateTipSignatureView() {
        LinearLayout container = generateReceiptViewContainer();

        // Nothing here is printed unless the transaction needs a customer signature.
        if (receiptData.requiresCustomerSignature) {

            // The underscore lines give blank tip and total fields for the customer to fill in by
            // hand.
            if (receiptData.showTipLines) {
                TextView tipName = receiptGenerator.createTextViewNormal("\n" + context.getString(R.string.tip), Gravity.START);
                TextView tipLine = receiptGenerator.createTextViewNormal("\n" + "__________", Gravity.END);

                LinearLayout row = receiptGenerator.createTwoColumn(tipName, tipLine, receiptGenerator.mPriceMinWidth);
                container.addView(row);

                TextView totalName = receiptGenerator.createTextViewNormal("\n" + context.getString(R.string.total), Gravity.START);
                TextView totalLine = receiptGenerator.createTextViewNormal("\n" + "__________", Gravity.END);

                row = receiptGenerator.createTwoColumn(totalName, totalLine, receiptGenerator.mPriceMinWidth);
                container.addView(row);
            }

            if (receiptData.isMerchantCopy) {
                // When the signature helper reports that the no-signature program is selected, the
                // signature block is built but never added.
                boolean isNoSignatureSelected = false;
                if (receiptData.signatureHelper != null) {
                    isNoSignatureSelected = receiptData.signatureHelper.isNoSignatureProgramSelected();
                }

                LinearLayout signatureLayout = new LinearLayout(context);
                signatureLayout.setPadding(10, 0, 10, 0);
                signatureLayout.setOrientation(LinearLayout.VERTICAL);

                // A fixed 1024-pixel width, centered, is used so the signature line spans the
                // printable area.
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(1024, LinearLayout.LayoutParams.WRAP_CONTENT);
                lineLayoutParams.gravity = Gravity.CENTER;

                TextView signTextLine = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_signature_line), Gravity.CENTER);
                signatureLayout.addView(signTextLine, lineLayoutParams);

                String cardholderNameInfo = context.getString(R.string.receipt_signature);
                // Cardholder names come from the inherited transaction.
                PaymentCardHelper.Names names = ReceiptGeneratorUtils.getPrintableCardHolderNames(context, trans);

                // check if we are allowed to print personal data
                Map<String, Object> tags = new HashMap<>();
                // The card type is passed as a tag so the provider can decide per card type
                // whether personal data may be printed.
                if (receiptData.trans != null && receiptData.trans.getCardType() != null) {
                    tags.put("cardType", CardType.valueOf(receiptData.trans.getCardType().name()));
                }

                boolean allowPersonalDataOnReceipt = receiptGenerator.mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(tags);
                // Without permission or a known name, the generic signature caption stays and
                // shouldEnterClarification is set to true; this method never sets it back to
                // false.
                if (allowPersonalDataOnReceipt && !ReceiptGeneratorUtils.isEmpty(names)) {
                    cardholderNameInfo = context.getString(
                            R.string.cardholder_name,
                            names.first,
                            names.last
                    );
                } else {
                    // If we don't know it, the customer should write it in on the signature line.
                    receiptData.shouldEnterClarification = true;
                }

                TextView cardholderNameTV = receiptGenerator.createTextViewNormal(cardholderNameInfo, Gravity.CENTER);
                cardholderNameTV.setId(R.id.receipt_signature_cardholder_name);

                signatureLayout.addView(cardholderNameTV, lineLayoutParams);

                if (!isNoSignatureSelected) {
                    container.addView(signatureLayout);
                }

                // check if we have to ask for a Clarification (when we don't know who is signing the receipt)
                if (receiptGenerator.mReceiptGenerationProvider.isRequiredNationalDocumentIDEnabled()) {
                    // For manual entry on the PIN pad, the scratch notice is placed first. The
                    // signature block is removed and re-added after it with 600 pixels of top
                    // padding, which leaves room to attach the card imprint.
                    if (CardEntryType.PINPAD_MANUAL_ENTRY.equals(trans.getCardEntryType()) && !isNoSignatureSelected) {
                        TextView tv = receiptGenerator.createTextViewBold(context.getString(R.string.scratch_embossed_card), Gravity.CENTER);
                        tv.setPadding(10, 10, 10, 0);
                        // Removing and re-adding the view is what moves it after the notice;
                        // adding it again without removing it first would throw, because it
                        // already has a parent.
                        container.removeView(signatureLayout);
                        container.addView(tv);
                        container.addView(signatureLayout);
                        signatureLayout.setPadding(10, 600, 10, 0);
                    }

                    // When the name can't be printed, a clarification line and caption are added
                    // for the signer to write their name.
                    if (receiptData.shouldEnterClarification) {
                        LinearLayout clarificationLayout = new LinearLayout(context);
                        clarificationLayout.setPadding(10, 0, 10, 0);
                        clarificationLayout.setOrientation(LinearLayout.VERTICAL);

                        lineLayoutParams = new LinearLayout.LayoutParams(1024, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lineLayoutParams.gravity = Gravity.CENTER;

                        TextView clarificationLineTextView = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_clarification_line), Gravity.CENTER);
                        clarificationLayout.addView(clarificationLineTextView, lineLayoutParams);

                        TextView clarificationTextView = receiptGenerator.createTextViewNormal(context.getString(com.calvotro.engine.R.string.receipt_clarification), Gravity.CENTER);
                        // The id goes on the line view, not on the caption view.
                        clarificationLineTextView.setId(R.id.receipt_clarification_line);

                        clarificationLayout.addView(clarificationTextView, lineLayoutParams);

                        container.addView(clarificationLayout);
                    }

                    // The national document id line is added whenever the provider requires it,
                    // whether or not a signature was requested.
                    LinearLayout NDILayout = new LinearLayout(context);
                    NDILayout.setPadding(10, 0, 10, 0);
                    NDILayout.setOrientation(LinearLayout.VERTICAL);

                    lineLayoutParams = new LinearLayout.LayoutParams(1024, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lineLayoutParams.gravity = Gravity.START;

                    TextView NDITextView = receiptGenerator.createTextViewNormal(context.getString(com.calvotro.engine.R.string.receipt_NDI_line), Gravity.START);
                    NDITextView.setId(R.id.receipt_NDI_line);

                    NDILayout.addView(NDITextView, lineLayoutParams);

                    container.addView(NDILayout);
                }

                // A custom agreement string is used unless the receipt is Argentine; otherwise the
                // default merchant agreement is printed.
                if (!TextUtils.isEmpty(receiptData.agreementString) && !receiptData.isArgentina) {
                    container.addView(receiptGenerator.createTextViewNormal("\n" + receiptData.agreementString + "\n", Gravity.CENTER));
                } else {
                    container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.merchant_agreement_default), Gravity.CENTER));
                }
            } else if (receiptData.isCustomerCopy) {
                // Customer copies get the same custom agreement rule but fall back to the customer
                // agreement text.
                if (!TextUtils.isEmpty(receiptData.agreementString) && !receiptData.isArgentina) {
                    container.addView(receiptGenerator.createTextViewNormal("\n" + receiptData.agreementString + "\n", Gravity.CENTER));
                } else {
                    container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.customer_agreement_default), Gravity.CENTER));
                }
            }

            // Suggested tips print on non-customer copies with tip lines, and only when at least
            // one suggestion is enabled.
            if (!receiptData.isCustomerCopy && receiptData.showTipLines) {

                int numTipSuggestions = 0;

                for (TipSuggestion tipSuggestion : merchant.getTipSuggestions()) {
                    if (tipSuggestion.isEnabled) {
                        numTipSuggestions = numTipSuggestions + 1;
                    }
                }

                if (numTipSuggestions > 0) {

                    // The rate column is 15% of the receipt width, truncated. Example: a 384-pixel
                    // receipt gives (int)57.6 = 57.
                    int maxWidth = (int) (0.15 * (double) receiptGenerator.mReceiptWidth);

                    container.addView(receiptGenerator.createVerticalSpace(1));

                    TextView tipName = receiptGenerator.createTextViewNormal(context.getString(R.string.tip), Gravity.START);
                    TextView tipAmountName = receiptGenerator.createTextViewNormal(context.getString(R.string.amount), Gravity.END);
                    TextView tipTotalName = receiptGenerator.createTextViewNormal(context.getString(R.string.total), Gravity.END);

                    // Header row with the tip, amount and total captions.
                    receiptGenerator.addThreeColumnTipReceipt(container, tipName, maxWidth, tipAmountName, tipTotalName);

                    boolean tipSuggestionsPreTaxSetting = receiptGenerator.mReceiptGenerationProvider.getTipSuggestionsPreTaxSetting();
                    // The transaction amount is the basis when a transaction exists; otherwise the
                    // receipt total is.
                    long tipsBasisAmount = trans != null ? trans.getAmount() : receiptData.total;

                    for (TipSuggestion tipSuggestion : merchant.getTipSuggestions()) {

                        if (tipSuggestion.isEnabled) {

                            // the tip is computed on the pre-tax amount when configured so
                            long tipBaseAmount = tipsBasisAmount;
                            // With the pre-tax setting, the tip is computed on the basis minus
                            // tax, but the total column still adds the tip to the full basis.
                            // Example: basis 5000, tax 400 gives a tip computed on 4600 and a
                            // total of 5000 plus that tip.
                            if (tipSuggestionsPreTaxSetting) {
                                long taxAmount = trans != null ? trans.getTaxAmount() : receiptData.tax;
                                tipBaseAmount -= taxAmount;
                            }

                            // Price and Decimal do the multiplication; the result is taken back as
                            // cents for formatting.
                            long tipAmount = new Price(tipBaseAmount).multiply(new Decimal(tipSuggestion.percentage.longValue(), 2)).getCents();

                            TextView tipRateName = receiptGenerator.createTextViewNormal(tipSuggestion.percentage.toString() + "%", Gravity.START);
                            TextView tipAmountValue = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency, tipAmount, receiptData.dccPrint), Gravity.END);
                            TextView tipTotalValue = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency, tipsBasisAmount + tipAmount, receiptData.dccPrint), Gravity.END);

                            View tipLine = receiptGenerator.addThreeColumnTipReceipt(container, tipRateName, maxWidth, tipAmountValue, tipTotalValue);

                            // Each row is tagged with the suggestion id so code inspecting the
                            // view can locate it.
                            tipLine.setTag("tip_line_" + tipSuggestion.id);
                        }
                    }
                }
            }
        }
        return container;
    }

    @Override
    public View generateDetailedTransactionInfoView(ArrayList<AbstractTransaction> trans) {
        // This runs over the list filled by generateTransactionRecordsView; an empty list leaves
        // the container empty.
        LinearLayout container = generateReceiptViewContainer();

        // show details
        if (trans.size() > 0) {

            StringBuilder builder = new StringBuilder();

            // The station name comes from a local merchant property; when it is missing or empty,
            // no station line is printed.
            String stationName = merchant.getStringLocalProperty("localDevicePropertyName", null);

            if (stationName != null && !stationName.isEmpty()) {

                if (!TextUtils.isEmpty(builder.toString())) {
                    builder.append(" | ");
                }
                builder.append(context.getString(R.string.L_engine_Station__));
                builder.append(stationName);
            }

            if (!TextUtils.isEmpty(builder.toString())) {
                container.addView(receiptGenerator.createTextViewNormal(builder.toString(), Gravity.START));
            }

            for (AbstractTransaction tran : trans) {

                // DCC info is added for every transaction, card or not; doDcc itself returns
                // without output when DCC was not applied.
                doDcc(tran, container, receiptData.currency, receiptData.merchantName);

                if (tran.isCardTransaction()) {

                    // isAlipay and isWeChat transactions get an extra element built from the card
                    // transaction extras map.
                    if (tran.isAlipay()) {
                        AlipayExtraElement alipayExtraElement = new AlipayExtraElement(context, merchant, receiptGenerator, new AlipayExtra(tran.getCardTransactionExtras()));
                        container.addView(alipayExtraElement.generateView());
                    }

                    if (tran.isWeChat()) {
                        WeChatExtraElement weChatExtraElement = new WeChatExtraElement(context, merchant, receiptGenerator, new WeChatExtra(tran.getCardTransactionExtras()));
                        container.addView(weChatExtraElement.generateView());
                    }

                    // The sub view and the CVM view read the inherited trans field rather than
                    // tran, so their content does not change from one loop pass to the next.
                    View detailedTransInfoSubView = generateDetailedTransactionInfoSubView();
                    container.addView(detailedTransInfoSubView);
                }

                View showCVMView = generateShowCVMView();
                container.addView(showCVMView);
            }
        }
        return container;
    }


    @Override
    public View generateDetailedTransactionInfoSubView() {
        // Card detail lines, in order: account selection, date, amount and method, card type and
        // masked number, name, CVV/AVS, reference/auth, MID, AID, network, routing indicator and
        // offline spending limit.
        LinearLayout container = generateReceiptViewContainer();

        container.addView(receiptGenerator.createVerticalSpace(1));


        // Only INTERAC cards have an account selection; for all others the helper returns null and
        // no line prints.
        String accountSelectionName = getAccountSelectionName();
        if (!Utils.nullOrEmpty(accountSelectionName)) {
            TextView accountSelection = receiptGenerator.createTextViewNormal(context.getString(R.string.account_selection, accountSelectionName), Gravity.START);
            accountSelection.setId(R.id.account_selection);
            container.addView(accountSelection);
        }

        if (trans.getCreatedTime() != null) {
            String date = DateTimeUtils.formatPrinterDateTime(context, new Date(trans.getCreatedTime()));
            container.addView(receiptGenerator.createTextViewNormal(date, Gravity.START));
        }

        // The unknown entry-type label stays when the transaction has no entry type.
        String method = context.getString(R.string.entry_type_unknown);
        CardEntryType entryType = trans.getCardEntryType();
        if (entryType != null) {
            method = OrderUtils.getMethodString(context, entryType);
        }

        // Amount including tip and cashback, then a separator, the method label and the method,
        // e.g. "<amount> | <method label> <method>".
        String methodText = CurrencyUtils.longToAmountString(receiptData.currency, trans.getAmountWithTipAndCashback()) + " | " + context.getString(R.string.receipt_method) + " " + method;
        container.addView(receiptGenerator.createTextViewNormal(methodText, Gravity.START));

        // Card type and masked number are left out for isAlipay and isWeChat transactions.
        boolean shouldShowCardDetails = !trans.isAlipay() && !trans.isWeChat();
        if (shouldShowCardDetails) {
            container.addView(receiptGenerator.createTextViewNormal(trans.getCardTypeAndMpan(context), Gravity.START));
        }

        // check if we are allowed to print personal data
        Map<String, Object> tags = new HashMap<>();
        // The tag is built from receiptData.trans, while the name itself comes from the inherited
        // trans.
        if (receiptData.trans != null && receiptData.trans.getCardType() != null) {
            tags.put("cardType", CardType.valueOf(receiptData.trans.getCardType().name()));
        }

        boolean allowPersonalDataOnReceipt = receiptGenerator.mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(tags);
        // The name prints only when personal data is allowed, the cardholder name is non-empty and
        // the printable first and last names are not both empty.
        if (allowPersonalDataOnReceipt && !TextUtils.isEmpty(trans.getCardholderName(context))) {
            PaymentCardHelper.Names names = ReceiptGeneratorUtils.getPrintableCardHolderNames(context, trans);
            if (!ReceiptGeneratorUtils.isEmpty(names)) {
                String cardName = context.getString(
                        R.string.cardholder_name,
                        names.first,
                        names.last
                );
                TextView cardNameText = receiptGenerator.createTextViewNormal(cardName, Gravity.START);
                cardNameText.setId(R.id.receipt_card_details_cardholder_name);

                container.addView(cardNameText);
            }
        }

        // Missing avs or cvv keys become empty strings so the checks below only have to test for
        // emptiness.
        Map<String, String> extras = trans.getCardTransactionExtras();
        if (extras != null) {
            String avsResult = extras.get("avs");
            if (avsResult == null) {
                avsResult = "";
            }

            String cvv2Result = extras.get("cvv");
            if (cvv2Result == null) {
                cvv2Result = "";
            }

            // Only keyed entries show these results. A CVV alone prints the CVV text, an AVS alone
            // the AVS text, and both print "CVV | AVS".
            if (CardEntryType.KEYED == entryType && (!avsResult.isEmpty() || !cvv2Result.isEmpty())) {
                String resultString = (!cvv2Result.isEmpty() ? context.getString(R.string.CVV_string, cvv2Result) : "");
                resultString += (!cvv2Result.isEmpty() && !avsResult.isEmpty() ? " | " : "");
                resultString += (!avsResult.isEmpty() ? context.getString(R.string.AVS_string, avsResult) : "");

                TextView tv = receiptGenerator.createTextViewNormal(resultString, Gravity.START);
                container.addView(tv);
            }

        }

        String transactionId = trans.getReferenceId();
        String authCodeString = trans.getAuthCode();

        String transactionIdDisplay = "";
        if (!TextUtils.isEmpty(transactionId)) {
            transactionIdDisplay = context.getString(R.string.ref_number, transactionId);
        }
        if (!TextUtils.isEmpty(authCodeString)) {
            if (!TextUtils.isEmpty(transactionIdDisplay)) {

                // On SMALL width receipts the auth number goes on its own line; any other width
                // joins the two with " | ".
                switch (receiptGenerator.getWidthClass()) {
                    case SMALL:
                        transactionIdDisplay += "\n";
                        break;

                    default:
                        transactionIdDisplay += " | ";
                        break;
                }
            }
            // An approved transaction labels the code as an auth number; otherwise the same code
            // is labeled as a response.
            if (trans.isApproved()) {
                transactionIdDisplay += context.getString(R.string.auth_number, authCodeString);
            } else {
                transactionIdDisplay += context.getString(R.string.resp_number, authCodeString);
            }
        }

        if (!TextUtils.isEmpty(transactionIdDisplay)) {
            container.addView(receiptGenerator.createTextViewNormal(transactionIdDisplay, Gravity.START));
        }

        // The masked MID prints only when a gateway is set, the mask helper returns a value and
        // the merchant is not in Argentina.
        if (merchant.getMerchantGateway() != null) {
            String mid = ReceiptGeneratorUtils.getMaskedMid(merchant);
            if (mid != null && !merchant.isCountry(CountryCode.ARGENTINA)) {
                container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.MID_string, mid), Gravity.START));
            }
        }

        String aid = trans.getAid();
        if (!TextUtils.isEmpty(aid)) {
            // The raw AID is turned into its receipt text by ApplicationIdentifier before
            // printing.
            String aidString = ApplicationIdentifier.getReceiptString(aid);
            container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.AID_string, aidString), Gravity.START));
        }

        // if extras are not null
        if (extras != null) {

            String authorizingNetworkName = extras.get("authorizingNetworkName");
            if (!TextUtils.isEmpty(authorizingNetworkName)) {
                TextView atwhntwknm = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_athntwknm_label, authorizingNetworkName), Gravity.START);
                atwhntwknm.setId(R.id.receipt_auth_network_name);
                container.addView(atwhntwknm);
            }

            String routingIndicator = extras.get("routingIndicator");
            if (!TextUtils.isEmpty(routingIndicator)) {

                StringBuilder extraData = new StringBuilder();

                // Only the C, D and S indicators map to a credit, debit or signature debit label;
                // any other value leaves the builder empty, so nothing prints.
                if ("C".equals(routingIndicator)) {
                    extraData.append(context.getString(R.string.receipt_rtind_label))
                            .append(context.getString(R.string.receipt_rtind_credit));
                } else if ("D".equals(routingIndicator)) {
                    extraData.append(context.getString(R.string.receipt_rtind_label))
                            .append(context.getString(R.string.receipt_rtind_debit));
                } else if ("S".equals(routingIndicator)) {
                    extraData.append(context.getString(R.string.receipt_rtind_label))
                            .append(context.getString(R.string.receipt_rtind_signature_debit));
                }

                if (extraData.length() > 0) {
                    container.addView(receiptGenerator.createTextViewNormal(extraData.toString(), Gravity.START));
                }
            }

        }

        // Offline Spending Limit amount
        String offlineSpendAmount = trans.getAvailOfflineSpendingAmountString(receiptData.currency);
        // The identifier used for the payment rule comes from receiptData.trans, not from the
        // inherited trans.
        ApplicationIdentifier aidApplicationIdentifier = ApplicationIdentifier.fromString(receiptData.trans.getAid());
        // The offline spending amount prints only when it is non-empty and the payment rules
        // enable it for this application identifier.
        if (!TextUtils.isEmpty(offlineSpendAmount) && receiptGenerator.getPaymentRules().isShowAvailableOfflineSpendingAmountEnabled(aidApplicationIdentifier)) {
            TextView tv = receiptGenerator.createTextViewNormal(context.getString(R.string.avail_offline_spend_amount, offlineSpendAmount), Gravity.START);
            tv.setId(R.id.receipt_available_offline_spending_amount);
            container.addView(tv);
        }

        return container;
    }

    @Override
    public View generateShowCVMView() {
        // include cvm result string if CVM was used
        LinearLayout container = generateReceiptViewContainer();
        // The result string is read before any early return; it may be replaced below for failed
        // transactions.
        String msResultString = trans.getCvmResultString(context);
        CvmResult cvmResult = trans.getCvmResult();

        // Unless the provider wants "no CVM required" shown, a null result or NO_CVM_REQUIRED ends
        // the section with an empty container.
        if (!receiptGenerator.mReceiptGenerationProvider.isShowNoCvmRequired()) {
            if (CvmResult.NO_CVM_REQUIRED.equals(cvmResult) || cvmResult == null) {
                return container;
            }
        }

        boolean allowFailedTxCVMDisplay = receiptGenerator.mReceiptGenerationProvider.isShowCVMOnFailedTransactionsEnabled();
        // With failed-transaction display on, any transaction with a reason whose CVM was not PIN
        // is printed as "no cardholder verification".
        if (allowFailedTxCVMDisplay && receiptData.reason != null && !CvmHelper.isPin(trans.getCvmResult())) {
            msResultString = context.getString(R.string.cvm_no_cardholder_verification);
        }
        // The line prints when the text is non-empty and there is no reason or the reason is the
        // referral decline text. With the failed-transaction flag on, it prints regardless, even
        // if the text is empty.
        if ((!TextUtils.isEmpty(msResultString) &&
                (receiptData.reason == null
                        || receiptData.reason.equals(context.getString(R.string.decline_reason_referral))))
                || allowFailedTxCVMDisplay
                ) {
            TextView tv = receiptGenerator.createTextViewNormal(msResultString, Gravity.START);
            tv.setId(R.id.receipt_CVM_line);
            container.addView(tv);
        }
        return container;
    }

    /**
     * A four-column table of rate, net, tax and gross per VAT summary, preceded by an optional tax
     * name heading.
     */
    public View generateVatTableView() {
        LinearLayout container = generateReceiptViewContainer();

        FeatureFlagsConnector flags = FeatureFlagsConnector.getInstance(context);
        // The table is skipped entirely when this merchant feature flag is on.
        if (flags.isFeatureFlagEnabled(SettingName.DISABLE_PRINT_TAXES_PAYMENT_RECEIPT.name())) {
            // Should not show the vat table if the flag is turned ON
            return container;
        }

        // Print order vat table
        List<Calc.TaxSummary> vatSumTaxList = receiptData.getVatSummaries();

        // An empty summary list prints nothing, not even the heading.
        if (vatSumTaxList.isEmpty()) {
            // There is nothing to print.
            return container;
        }

        if (!Strings.isNullOrEmpty(merchant.getVatTaxName())) {
            // Print the Tax name
            container.addView(receiptGenerator.createTextViewBold("\n" + merchant.getVatTaxName(), Gravity.START));
        }

        // The header row's rate column is a literal percent sign; the other three captions come
        // from string resources.
        TextView vatTaxRateName = receiptGenerator.createTextViewNormal("%", Gravity.START);
        TextView vatTaxNetAmountName = receiptGenerator.createTextViewNormal(context.getString(R.string.L_engine_Net), Gravity.START);
        TextView vatTaxAmountName = receiptGenerator.createTextViewNormal(context.getString(R.string.tax), Gravity.START);
        TextView vatTaxGrossAmountName = receiptGenerator.createTextViewNormal(context.getString(R.string.L_engine_Gross), Gravity.START);

        receiptGenerator.addFourColumn(container, vatTaxRateName, vatTaxNetAmountName, vatTaxAmountName, vatTaxGrossAmountName);

        // Rates show up to five decimals, with no trailing zeros and no grouping. Example: 20
        // prints "20", 7.5 prints "7.5", and 5.123456 prints "5.12346".
        DecimalFormat vatRateFormat = new DecimalFormat();
        vatRateFormat.setMaximumFractionDigits(5);
        vatRateFormat.setMinimumFractionDigits(0);
        vatRateFormat.setGroupingUsed(false);

        // Amounts always show exactly two decimals with no grouping. Example: 12.5 prints "12.50",
        // and 1234.5 prints "1234.50".
        DecimalFormat vatAmountFormat = new DecimalFormat();
        vatAmountFormat.setMaximumFractionDigits(2);
        vatAmountFormat.setMinimumFractionDigits(2);
        vatAmountFormat.setGroupingUsed(false);

        for (Calc.TaxSummary vatTax : vatSumTaxList) {
            // Vat Rate
            TextView vatTaxRateNameValue = receiptGenerator.createTextViewNormal(getTaxString(vatRateFormat, vatTax.taxRate), Gravity.START);
            // Vat Net amount
            TextView vatTaxNetAmountNameValue = receiptGenerator.createTextViewNormal(vatAmountFormat.format(vatTax.net), Gravity.START);
            // Vat Tax amount
            TextView vatTaxAmountNameValue = receiptGenerator.createTextViewNormal(vatAmountFormat.format(vatTax.tax), Gravity.START);
            // Gross Amount
            TextView vatTaxGrossAmountNameValue = receiptGenerator.createTextViewNormal(vatAmountFormat.format(vatTax.gross), Gravity.START);

            receiptGenerator.addFourColumn(container, vatTaxRateNameValue, vatTaxNetAmountNameValue, vatTaxAmountNameValue, vatTaxGrossAmountNameValue);
        }

        return container;
    }

    /**
     * A zero rate with a non-zero flat amount prints the flat amount in the merchant currency.
     * Every other rate, including zero without a flat amount, goes through the rate format.
     */
    private String getTaxString(DecimalFormat vatRateFormat, Calc.TaxRate taxRate) {
        if (Decimal.ZERO.equals(taxRate.getRate()) && taxRate.getFlatTaxAmount() != null && !Decimal.ZERO.equals(taxRate.getFlatTaxAmount())) {
            return CurrencyUtils.longToAmountString(merchant.getJavaCurrency(), taxRate.getFlatTaxAmount().getCents());
        } else {
            return vatRateFormat.format(taxRate.getRate());
        }
    }

    @Override
    public View generateUuidAndCashadvanceView() {
        LinearLayout container = generateReceiptViewContainer();

        // The order id is printed after a blank line whenever an order exists.
        if (receiptData.order != null) {
            container.addView(receiptGenerator.createTextViewNormal("\n" + context.getString(R.string.order_id, receiptData.order.getId()), Gravity.START));
        }

        if (receiptData.isCashadvancePayment) {
            // The cash advance element receives whether this is the merchant copy, so it can vary
            // its content by copy.
            CashAdvanceExtraElement element = new CashAdvanceExtraElement(context, merchant, receiptGenerator, trans.getCashAdvanceExtra(), receiptData.isMerchantCopy);
            container.addView(element.generateView());
        }

        return container;
    }

    /**
     * Adds the custom footer, registration data, receipt URL, barcode, app smart receipts,
     * customer info, receipt info and greeting. The whole container is then laid out at the
     * receipt width.
     */
    public View generateFooterView() {
        LinearLayout container = generateReceiptViewContainer();

        /*
         * If we have a custom message, print it.
         */
        String customFooter = receiptData.receiptProperties.getCustomFooter();
        if (!TextUtils.isEmpty(customFooter)) {
            if (receiptData.order != null) {
                // When an order exists, the custom footer goes through Footer.substitute against
                // it; without an order the text prints as written.
                Footer footer = new Footer(receiptData.order);
                customFooter = footer.substitute(customFooter);
            }

            container.addView(receiptGenerator.createVerticalSpace(1));

            // Add the custom footer.
            container.addView(receiptGenerator.createTextViewNormal(customFooter, Gravity.START));
        }

        // The registration generator writes its lines straight into this container rather than
        // returning a view.
        ReceiptRegistrationGenerator reg = new ReceiptRegistrationGenerator(context, merchant, container, receiptGenerator, receiptData);
        reg.generate();

        if (receiptData.receiptProperties.isIncludeReceiptURL()) {
            // The URL is built from the order, the inherited transaction and whether this is a
            // refund.
            String receiptURL = receiptGenerator.getReceiptURL(receiptData.order, trans, receiptData.isRefund);
            container.addView(receiptGenerator.createTextViewNormal(receiptURL, Gravity.CENTER));
        }


        if (receiptData.receiptProperties.isIncludeBarcodeOnCustomerReceipt()) {
            container.addView(receiptGenerator.createVerticalSpace(1));

            // Add the barcode.
            BarcodeElement barcode = new BarcodeElement(context, merchant, receiptGenerator, receiptData.order, trans, receiptGenerator.mReceiptWidth, receiptGenerator.barcodeWidthPercent);
            container.addView(barcode.generateView());
            // adds the payment id below the barcode
            PaymentIdElement pe = new PaymentIdElement(context, merchant, receiptGenerator, receiptData.order, trans);
            container.addView(pe.generateView());
        }

        // Get all the installed Apps with their "smart_receipt" text and url.
        // We will then later print their "smart_receipt" and generate QRCode for the url.
        Cursor c = context.getContentResolver().query(AppsContract.Apps.CONTENT_URI,
                null,
                "installed=1 AND (smart_receipt_text IS NOT NULL OR smart_receipt_url IS NOT NULL)",
                null,
                null);

        // The query returns installed apps that have smart receipt text or a URL; the cursor is
        // closed in finally even if a column lookup throws.
        if (c != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // which skips the whole app block.
                int appSmartReceiptTextColumn = c.getColumnIndexOrThrow("smart_receipt_text");
                int appSmartReceiptUrlColumn = c.getColumnIndexOrThrow("smart_receipt_url");
                int appNameColumn = c.getColumnIndexOrThrow("name");

                // Rows are re-checked for empty strings because the query only excludes NULLs, not
                // empty text.
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    String smartReceiptText = c.getString(appSmartReceiptTextColumn);
                    String smartReceiptUrl = c.getString(appSmartReceiptUrlColumn);
                    // print up smart receipt only when either text or url exists in app
                    if (!TextUtils.isEmpty(smartReceiptText) || !TextUtils.isEmpty(smartReceiptUrl)) {
                        // print up installed app name
                        TextView appNamefTV = receiptGenerator.createTextViewBold(c.getString(appNameColumn), Gravity.START);
                        // App names are printed larger, upper-cased and padded 40 pixels from the
                        // content above.
                        appNamefTV.setTextSize(20);
                        appNamefTV.setPadding(0, 40, 0, 0);
                        appNamefTV.setAllCaps(true);
                        container.addView(appNamefTV);

                        // print up divider below app name
                        ImageView divider = new ImageView(context);
                        divider.setImageDrawable(context.getResources().getDrawable(R.drawable.divider));
                        divider.setPadding(0, 5, 0, 0);
                        container.addView(divider);

                        // print up installed app smart receipt text
                        TextView appMessagefTV = receiptGenerator.createTextViewNormal(smartReceiptText, Gravity.START);
                        appMessagefTV.setPadding(0, 25, 0, 0);

                        // Horizontal row: the QR code sits on the left when there is a URL, and
                        // the app's message sits to its right.
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                        // The QR URL appends the merchant id, the order id when there is an order,
                        // the payment id when it is non-empty, and a fixed c=p parameter. Example:
                        // no order and no payment id gives url?m=<merchant>&c=p.
                        if (!TextUtils.isEmpty(smartReceiptUrl)) {
                            // if order exists, append orderId and type to qrcode url
                            String appUrl = (receiptData.order != null) ?
                                    (c.getString(appSmartReceiptUrlColumn) + "?m=" + merchant.getId() + "&o=" + receiptData.order.getId() +
                                            ((receiptData.paymentId == null || receiptData.paymentId.isEmpty()) ? "" : "&p=" + receiptData.paymentId) + "&c=p") :
                                    (c.getString(appSmartReceiptUrlColumn) + "?m=" + merchant.getId() +
                                            ((receiptData.paymentId == null || receiptData.paymentId.isEmpty()) ? "" : "&p=" + receiptData.paymentId) + "&c=p");

                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder(context);
                            // The QR bitmap and its ImageView are both fixed at 225 by 225 pixels.
                            Bitmap bitmap = barcodeEncoder.encode(appUrl, BarcodeFormat.QR_CODE, 225, 225);

                            ImageView barcodeIV = new ImageView(context);
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(225, 225);
                            barcodeIV.setLayoutParams(layoutParameters);
                            barcodeIV.setImageBitmap(bitmap);
                            linearLayout.addView(barcodeIV);
                        }
                        linearLayout.addView(appMessagefTV);
                        container.addView(linearLayout);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // The card type tag lets the provider's personal data check depend on the card.
        Map<String, Object> tags = new HashMap<>();
        if (receiptData.trans != null && receiptData.trans.getCardType() != null) {
            tags.put("cardType", CardType.valueOf(receiptData.trans.getCardType().name()));
        }

        // check if we are allowed to print personal data
        if (receiptData.order != null && receiptData.order.isNotEmptyCustomers() && receiptData.receiptProperties.isIncludeCustomerInfoOnCustomerReceipt() && receiptGenerator.mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(tags)) {
            // Customer info prints only for orders with customers, when the receipt setting
            // includes it and personal data is allowed.
            TextView orderClientCustomerInfoHeader = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.receipt_customer_info), Gravity.START);
            container.addView(orderClientCustomerInfoHeader, getReceiptViewContainerLayoutParams());

            String customerInfoContent = ReceiptGeneratorUtils.getCustomerInfoString(context, OrderUtils.getCustomer(receiptData.order));
            TextView orderClientCustomerInfoContent = receiptGenerator.createTextViewNormal(customerInfoContent, Gravity.START);
            orderClientCustomerInfoContent.setId(R.id.receipt_payment_customer_info);
            container.addView(orderClientCustomerInfoContent, getReceiptViewContainerLayoutParams());
        }

        // The receipt-info section prints the response code and message saved earlier by the card
        // data section.
        container.addView(generateFooterReceiptInfoView());

        String greetingMessage = receiptGenerator.mReceiptGenerationProvider.getGreetingMessage();
        // The greeting prints only on customer copies and only when the provider returns text.
        if (receiptData.isCustomerCopy && !TextUtils.isEmpty(greetingMessage)) {
            TextView greetingMsg = receiptGenerator.createTextViewNormal(greetingMessage, Gravity.CENTER);
            greetingMsg.setId(R.id.receipt_greeting_message);
            container.addView(greetingMsg, getReceiptViewContainerLayoutParams());
        }

        // Measuring at the receipt width lays out the footer so its children have sizes before
        // printing.
        ReceiptGenerator.layoutAndMeasureView(container, receiptGenerator.mReceiptWidth);

        return container;
    }

    /**
     * Copy label, test mode banner, promotional message, response code and message, reprint banner
     * and the reason, in that order.
     */
    @Override
    public View generateFooterReceiptInfoView() {
        // Setup for the Footer
        LinearLayout container = generateReceiptViewContainer();
        /*
            These are items that should be shown ONLY for merchant copies.
         */
        if (receiptData.isMerchantCopy && (receiptData.requiresCustomerSignature || receiptData.isCashadvancePayment)) {
            // The merchant copy caption appears only on merchant copies that carry a signature or
            // a cash advance.
            TextView tv = receiptGenerator.createTextViewNormal(context.getString(R.string.printerQueueTypeMerchant), Gravity.CENTER);
            tv.setId(R.id.receipt_merchant_copy);
            container.addView(tv);
        }

        container.addView(receiptGenerator.createVerticalSpace(1));

        // The test banner prints only when the order's test mode is explicitly TRUE; null counts
        // as off.
        if (receiptData.order != null && Boolean.TRUE.equals(receiptData.order.getTestMode())) {
            container.addView(receiptGenerator.createTextViewLarge(context.getString(com.calvotro.engine.R.string.L_engine__n____TEST_TRANSACTION_____n), Gravity.CENTER), getReceiptViewContainerLayoutParams());
        }

        /*
         * Promotional message of the transaction, if any
         */
        if (receiptData.trans != null
                && receiptData.trans.getPromotionalMessage() != null
                && !TextUtils.isEmpty(receiptData.trans.getPromotionalMessage().getMessage())
                ) {

            PromotionalMessage message = receiptData.trans.getPromotionalMessage();

            String messageStr = message.getMessage();

            // A message marked for customers prints on the customer copy, one marked for merchants
            // on the merchant copy. A receipt that is neither copy prints it with no view id.
            boolean showOnCustomerReceipt = message.getShowOnCustomerReceipt() && receiptData.isCustomerCopy;

            boolean showOnMerchantReceipt = message.getShowOnMerchantReceipt() && receiptData.isMerchantCopy;


            if (showOnCustomerReceipt) {
                TextView ipgMsg = receiptGenerator.createTextViewBold(messageStr, Gravity.CENTER);
                ipgMsg.setId(R.id.receipt_promotional_customer_message);

                container.addView(ipgMsg, getReceiptViewContainerLayoutParams());
            } else if (showOnMerchantReceipt) {
                TextView ipgMsg = receiptGenerator.createTextViewBold(messageStr, Gravity.CENTER);
                ipgMsg.setId(R.id.receipt_promotional_merchant_message);

                container.addView(ipgMsg, getReceiptViewContainerLayoutParams());
            } else if (!receiptData.isCustomerCopy && !receiptData.isMerchantCopy) {
                TextView ipgMsg = receiptGenerator.createTextViewBold(messageStr, Gravity.CENTER);

                container.addView(ipgMsg, getReceiptViewContainerLayoutParams());
            }
        }

        // Both the code and the message must be non-empty; these were left by the last transaction
        // in the card data section.
        if (!TextUtils.isEmpty(receiptData.responseCode) && !TextUtils.isEmpty(receiptData.responseMessage)) {
            String errorField = context.getString(R.string.arg_ipg_error_code_and_message, receiptData.responseCode, receiptData.responseMessage);
            container.addView(receiptGenerator.createTextViewNormal(errorField, Gravity.CENTER), getReceiptViewContainerLayoutParams());
        }

        // The reprint banner never appears on bills.
        if (receiptData.isReprint && !receiptData.isBill) {
            container.addView(receiptGenerator.createTextViewLarge(context.getString(R.string.L_engine_____REPRINT____), Gravity.CENTER), getReceiptViewContainerLayoutParams());
        }

        // Add Reason to the Bottom if it is not null
        View reasonViewBottom = generateReasonView();
        // Adding the reason again here puts it at the bottom of the receipt as well as the top.
        container.addView(reasonViewBottom);
        return container;
    }

    @Override
    public View generateReasonView() {
        LinearLayout container = generateReceiptViewContainer();
        // An empty reason yields an empty container, so this is safe to add unconditionally.
        if (!TextUtils.isEmpty(receiptData.reason)) {
            TextView reasonField = receiptGenerator.createTextViewLarge(context.getString(R.string.reason_title, receiptData.reason), Gravity.CENTER);
            reasonField.setId(R.id.receipt_reason_bottom);

            container.addView(reasonField, getReceiptViewContainerLayoutParams());
        }
        return container;
    }


    @Override
    public View generateHeaderLogoView() {
        // Up to three images: the merchant or business logo, the card brand image and a fixed
        // processor logo drawable for merchant copies.
        LinearLayout container = generateReceiptViewContainer();
        if (receiptData.receiptProperties.isShowLogoOnReceipt()) {
            LinearLayout imageLayoutContainer = new LinearLayout(context);
            imageLayoutContainer.setLayoutParams(getReceiptViewContainerLayoutParams());
            imageLayoutContainer.setGravity(Gravity.CENTER);
            imageLayoutContainer.setOrientation(LinearLayout.VERTICAL);

            ImageView businessLogoView = new ImageView(context);
            // The logo box is a square half the receipt width on each side, e.g. 192 by 192 pixels
            // on a 384-pixel receipt, and the image is scaled to fit inside.
            LinearLayout.LayoutParams businessLogoLayoutParams = new LinearLayout.LayoutParams(receiptGenerator.mReceiptWidth / 2, receiptGenerator.mReceiptWidth / 2);
            businessLogoView.setLayoutParams(businessLogoLayoutParams);
            businessLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The synced logo is shown on customer copies, or on any copy when the provider does
            // not print the merchant receipt logo.
            if (!receiptGenerator.mReceiptGenerationProvider.isPrintedMerchantReceiptLogoEnabled() || receiptData.isCustomerCopy) {
                // The business logo or the receipt logo source is chosen by a receipt property,
                // and the container id records which one was used.
                LogoSync logoSync = receiptData.receiptProperties.isUseBusinessLogo() ? new BusinessLogoSync(context) : new ReceiptLogoSync(context);

                imageLayoutContainer.setId(receiptData.receiptProperties.isUseBusinessLogo() ? R.id.receipt_logo_business : R.id.receipt_logo_receipt);

                try {
                    Bitmap businessLogoBitmap = logoSync.getLogo(merchant, receiptGenerator.mReceiptWidth, receiptGenerator.mReceiptWidth);
                    if (businessLogoBitmap != null) {
                        // The logo is converted to black and white before display, since receipts
                        // print in one color.
                        Bitmap blackWhiteLogoBitmap = BitmapUtils.convertToBW(businessLogoBitmap);

                        businessLogoView.setImageBitmap(blackWhiteLogoBitmap);
                        imageLayoutContainer.addView(businessLogoView);
                        container.addView(imageLayoutContainer);
                        container.addView(receiptGenerator.createVerticalSpace(1));

                    }
                } catch (Exception e) {
                    // Any failure while loading the logo is logged and the receipt continues
                    // without it.
                    ALog.w(this, e, "failed getting receipt logo");
                }
            }
        }

        // The card brand image follows the same copy rule as the logo.
        if (!receiptGenerator.mReceiptGenerationProvider.isPrintedMerchantReceiptLogoEnabled() || receiptData.isCustomerCopy) {
            ImageView cardBrandView = new ImageView(context);
            cardBrandView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            try {
                LinearLayout cardImgContainer = new LinearLayout(context);
                cardImgContainer.setLayoutParams(getReceiptViewContainerLayoutParams());
                cardImgContainer.setGravity(Gravity.CENTER);
                cardImgContainer.setOrientation(LinearLayout.VERTICAL);


                if (trans != null) {
                    Drawable cardBrandDrawable = receiptGenerator.loadBrandImage(trans.getCardType(), trans.getCardTypeLabel());
                    if (cardBrandDrawable != null) {
                        cardBrandView.setImageDrawable(cardBrandDrawable);
                        cardImgContainer.addView(cardBrandView);
                    }
                }

                // The brand container and spacer are added even when there is no transaction or no
                // brand drawable, leaving an empty gap.
                container.addView(cardImgContainer);
                container.addView(receiptGenerator.createVerticalSpace(1));

            } catch (Exception e) {
                ALog.w(this, e, "failed getting brand logo");
            }
        }


        // Merchant copies get the fixed drawable logo when the provider prints the merchant
        // receipt logo, in the same half-width box as the business logo.
        if (receiptData.isMerchantCopy && receiptGenerator.mReceiptGenerationProvider.isPrintedMerchantReceiptLogoEnabled()) {
            LinearLayout firstDataLogoContainer = new LinearLayout(context);
            firstDataLogoContainer.setLayoutParams(getReceiptViewContainerLayoutParams());
            firstDataLogoContainer.setGravity(Gravity.CENTER);
            firstDataLogoContainer.setOrientation(LinearLayout.VERTICAL);

            ImageView firstDataLogoView = new ImageView(context);
            LinearLayout.LayoutParams firstDataLogoLayoutParams = new LinearLayout.LayoutParams(receiptGenerator.mReceiptWidth / 2, receiptGenerator.mReceiptWidth / 2);
            firstDataLogoView.setLayoutParams(firstDataLogoLayoutParams);
            firstDataLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            firstDataLogoView.setImageDrawable(context.getResources().getDrawable(R.drawable.first_data_logo));
            firstDataLogoContainer.setId(R.id.receipt_logo_first_data);
            firstDataLogoContainer.addView(firstDataLogoView);
            container.addView(firstDataLogoContainer);
            container.addView(receiptGenerator.createVerticalSpace(1));
        }
        return container;
    }

    /**
     * Display any links to privacy policies.
     *
     * @return the created view.
     */
    public View generatePrivacyPolicyLinks() {
        LinearLayout container = generateReceiptViewContainer();
        // Links appear only when the provider enables them; otherwise an empty container is
        // returned.
        if (receiptGenerator.mReceiptGenerationProvider.isShowPrivacyPolicyLinks()) {
            PrivacyPolicyLinksElement element = new PrivacyPolicyLinksElement(context, merchant, receiptGenerator);
            container.addView(element.generateView());
        }
        return container;
    }

    /**
     * Adds DCC rows to the given container when currency conversion was applied; without DCC info
     * or with DCC not applied, it adds nothing.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void doDcc(AbstractTransaction tran, LinearLayout container, Currency currencyCode, String merchantName) {
        DCCInfo dccInfo = tran.getDCCInfo();
        if (dccInfo != null) {
            if (dccInfo.getDccApplied()) {
                //spacer between previous order total rows and DCC info
                container.addView(receiptGenerator.createVerticalSpace(1));

                // Without a foreign currency code, no DCC rows are added at all, not even the
                // amount.
                String currency = dccInfo.getForeignCurrencyCode();
                if (currency != null) {
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // an ISO 4217 currency.
                    Currency c = Currency.getInstance(currency);
                    // The branch choice depends on whether the card description text contains the
                    // upper-case substring VISA.
                    boolean isVisaCard = ReceiptGeneratorUtils.getCardDescription(context, tran).contains("VISA");

                    if (c != null) {
                        TextView txTypeName = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_currency), Gravity.START);

                        TextView txCurrency;
                        // From KITKAT on, the currency's display name is printed; older versions
                        // print the three-letter code.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            txCurrency = receiptGenerator.createTextViewNormal(c.getDisplayName(), Gravity.END);
                        } else {
                            txCurrency = receiptGenerator.createTextViewNormal(c.getCurrencyCode(), Gravity.END);
                        }
                        LinearLayout row = receiptGenerator.createTwoColumn(txTypeName, txCurrency, receiptGenerator.mPriceMinWidth);
                        container.addView(row);

                    }

                    Double exchangeRate = dccInfo.getExchangeRate();
                    if (exchangeRate != null) {
                        TextView exchRateTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_exchange_rate), Gravity.START);

                        // The exchange rate prints as Double.toString output, with no rounding or
                        // locale formatting.
                        TextView exchRate = receiptGenerator.createTextViewNormal(exchangeRate.toString(), Gravity.END);
                        exchRate.setId(R.id.receipt_dcc_exchange_rate);
                        LinearLayout row = receiptGenerator.createTwoColumn(exchRateTitle, exchRate, receiptGenerator.mPriceMinWidth);
                        container.addView(row);

                    }

                    // VISA cards get their own set of disclaimers
                    if (isVisaCard) {
                        // if there is a margin, show it
                        String marginRatePercentageString = dccInfo.getMarginRatePercentage();
                        // In the isVisaCard branch the margin prints before the amount when
                        // present.
                        if (marginRatePercentageString != null) {
                            TextView marginTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_margin), Gravity.START);

                            TextView marginRatePercentage = receiptGenerator.createTextViewNormal(context.getString(R.string.margin_percent, marginRatePercentageString), Gravity.END);
                            marginRatePercentage.setId(R.id.receipt_dcc_margin_rate_percentage);

                            LinearLayout row = receiptGenerator.createTwoColumn(marginTitle, marginRatePercentage, receiptGenerator.mPriceMinWidth);
                            container.addView(row);

                        }
                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // add transaction amount
                        long foreignAmount = dccInfo.getForeignAmount();
                        TextView txAmtTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_amount), Gravity.START);

                        // The foreign amount is formatted in the foreign currency, with the final
                        // true argument passed through to the formatter.
                        TextView txFxAmount = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(c, foreignAmount, true), Gravity.END);
                        txFxAmount.setId(R.id.receipt_dcc_foreign_amount);

                        LinearLayout row = receiptGenerator.createTwoColumn(txAmtTitle, txFxAmount, receiptGenerator.mPriceMinWidth);
                        container.addView(row);

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // add the date of the exchange rate to the disclaimers
                        String timestamp = dccInfo.getExchangeRateSourceTimeStamp();
                        String shortDate = "";
                        // Only the first ten characters are parsed, with the yyyy-MM-dd pattern. A
                        // shorter timestamp or a parse failure leaves the date empty in the
                        // disclaimer.
                        if (timestamp != null && timestamp.length() >= 10) {
                            SimpleDateFormat rateDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date rateDate = rateDateFormat.parse(timestamp.substring(0, 10));
                                shortDate = Utils.formatDate(rateDate);
                            } catch (Exception e) {
                                ALog.d(ReceiptViewElements.class, e, "");
                            }
                        }

                        // VISA dcc disclaimers
                        String mname = context.getString(R.string.receipt_dcc_merchant_name_visa, merchantName);
                        // Merchant name disclaimer in small type, followed by a spacer.
                        TextView merchantNametxt = receiptGenerator.createTextViewSmall(mname, Gravity.START);
                        container.addView(merchantNametxt);

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        String disClaimer;
                        // exchange rate source name and date
                        disClaimer = context.getString(R.string.receipt_dcc_disclaimer_visa, dccInfo.getExchangeRateSourceName(), shortDate);
                        // The disclaimer is filled with the exchange rate source name and the
                        // short date.
                        TextView disclaimer1 = receiptGenerator.createTextViewSmall(disClaimer, Gravity.START);
                        disclaimer1.setId(R.id.receipt_dcc_visa_disclaimer_1);
                        container.addView(disclaimer1);

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // transaction currency and reseller name
                        disClaimer = context.getString(R.string.receipt_dcc_disclaimer_visa_1, c.getCurrencyCode(), MerchantFactory.getActive(context).getMerchantGateway().resellerName);
                        // The reseller name is read from the active merchant's gateway through
                        // MerchantFactory, not from the merchant field.
                        TextView disclaimer2 = receiptGenerator.createTextViewSmall(disClaimer, Gravity.START);
                        disclaimer2.setId(R.id.receipt_dcc_visa_disclaimer_2);
                        container.addView(disclaimer2);

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // the last static disclaimer
                        disClaimer = context.getString(R.string.receipt_dcc_disclaimer_2);
                        // The last static disclaimer also closes the other branch, under the same
                        // view id.
                        TextView disLink = receiptGenerator.createTextViewSmall(disClaimer, Gravity.START);
                        disLink.setId(R.id.receipt_dcc_disclaimer_3);
                        container.addView(disLink);

                    } else {

                        // source
                        if (dccInfo.getExchangeRateSourceName() != null) {
                            // Other cards print the source name first, when present, then the
                            // amount and the margin.
                            TextView dccSource = receiptGenerator.createTextViewSmall(dccInfo.getExchangeRateSourceName(), Gravity.START);
                            dccSource.setId(R.id.receipt_dcc_exchange_rate_source_name);
                            container.addView(dccSource);
                        }

                        // transaction amount
                        long foreignAmount = dccInfo.getForeignAmount();
                        TextView txAmtTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_amount), Gravity.START);

                        TextView foreignAmt = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(c, foreignAmount, true), Gravity.END);
                        foreignAmt.setId(R.id.receipt_dcc_foreign_amount);

                        LinearLayout row = receiptGenerator.createTwoColumn(txAmtTitle, foreignAmt, receiptGenerator.mPriceMinWidth);
                        container.addView(row);

                        String marginRatePercentageString = dccInfo.getMarginRatePercentage();
                        if (marginRatePercentageString != null) {
                            TextView marginTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_margin), Gravity.START);

                            TextView marginRatePercentage = receiptGenerator.createTextViewNormal(context.getString(R.string.margin_percent, marginRatePercentageString), Gravity.END);
                            marginRatePercentage.setId(R.id.receipt_dcc_margin_rate_percentage);

                            row = receiptGenerator.createTwoColumn(marginTitle, marginRatePercentage, receiptGenerator.mPriceMinWidth);
                            container.addView(row);
                        }

                        container.addView(receiptGenerator.createVerticalSpace(1));

                        // Other Card Brand(s) static disclaimer
                        String mttb = context.getString(R.string.receipt_dcc_disclaimer_2);
                        // Static disclaimer ending the other branch.
                        TextView mttTV = receiptGenerator.createTextViewSmall(mttb, Gravity.START);
                        mttTV.setId(R.id.receipt_dcc_disclaimer_3);
                        container.addView(mttTV);
                    }
                }
            }
        }
    }

    /**
     * Only INTERAC card types are treated as having an account selection.
     */
    private boolean hasAccountSelection() {
        com.calvotro.sdk.v3.payments.CardType cardType = trans.getCardType();
        return cardType == com.calvotro.sdk.v3.payments.CardType.INTERAC;
    }

    /**
     * Returns null for other cards. Contactless INTERAC shows the default account; checking and
     * savings map to their labels; any other account type returns null, so no line prints.
     */
    private String getAccountSelectionName() {
        if (!hasAccountSelection()) {
            return null;
        }
        String accountSelectionText = null;
        if (trans.getCardEntryType() == CardEntryType.EMV_CONTACTLESS) {
            // Contactless transactions use the default account.
            accountSelectionText = context.getString(R.string.account_default);
        } else if (trans.getAccountSelection() == AccountType.CHECKING) {
            accountSelectionText = context.getString(R.string.account_checking);
        } else if (trans.getAccountSelection() == AccountType.SAVINGS) {
            accountSelectionText = context.getString(R.string.account_savings);
        }

        return accountSelectionText;
    }
}
