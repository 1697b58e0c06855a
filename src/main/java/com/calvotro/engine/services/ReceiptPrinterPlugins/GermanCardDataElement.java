/*
 * Builds the German card section of a printed receipt as an Android view, appending rows to the
 * inherited container through the receiptGenerator factory methods. generateView first picks a
 * currency and a German info record, from the transaction or from its first refund or credit
 * refund. It then adds rows in a fixed order, and most rows appear only when their value is
 * non-null. Two inner helpers turn the transaction timestamp into day/month and hour:minute text,
 * and split card track-2 text into a PAN and an expiry. The merchant and customer copy flags
 * decide masking, which SEPA ELV format character applies and which data lines are printed.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Adds copy flags and amounts to CardDataElement, which supplies context, merchant,
 * receiptGenerator, order, trans and the container that generateView fills and returns.
 */
class GermanCardDataElement extends CardDataElement {
    /**
     * Selects the first SEPA ELV format character and the merchant DOL block, and, in the else
     * branch of the heading check, the merchant heading.
     */
    private final boolean isMerchantCopy;
    /**
     * Checked before the merchant flag for the heading, so if both are true the cardholder heading
     * wins. It also masks the PAN, hides the expiry and adds the customer DOL block and the
     * offline spending amount.
     */
    private final boolean isCustomerCopy;
    /**
     * When true, the German info comes from the transaction's refund records instead of from the
     * transaction itself.
     */
    private final boolean isRefund;
    /**
     * Only its sign matters for layout: above zero picks the with-tip label and title style, while
     * its value is already folded into isTotal.
     */
    private final long tip;
    /**
     * Holds total plus tip, the only figure printed on the amount line; for example a total of
     * 1000 and a tip of 150 print as 1150 formatted in the chosen currency.
     */
    private final long isTotal;

    GermanCardDataElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, Order order,
            AbstractTransaction trans, boolean isMerchant, boolean isCustomer, boolean isRefund, long total, long tip) {
        super(context, merchant, receiptGenerator, order, trans);
        this.isMerchantCopy = isMerchant;
        this.isCustomerCopy = isCustomer;
        this.isRefund = isRefund;
        this.tip = tip;
        // Total amount including tip
        this.isTotal = total + tip;
    }

    /**
     * Each addView call below appends one printed line or block, so the order of these steps is
     * the order on paper; moving a block moves it on the receipt.
     */
    @Override
    public View generateView() {
        Currency currency;
        // The order's currency takes precedence; the merchant's currency is used only when there
        // is no order or it has no currency.
        if (this.order != null && this.order.getCurrency() != null) {
            currency = Currency.getInstance(this.order.getCurrency());
        } else {
            // Also covers the case of an order with a null currency code, not just a missing
            // order.
            currency = this.merchant.getJavaCurrency();
        }

        // Add some margin at the top of the display first.
        this.container.addView(receiptGenerator.createVerticalSpace(1));

        // Add Cardholder Receipt or Merchant Receipt as appropriate
        String receiptType = null;
        // When neither flag is set no heading is added, but the vertical space after it still is.
        if (this.isCustomerCopy) {
            receiptType = this.context.getString(R.string.ger_CardholderReceipt);
        } else if (this.isMerchantCopy) {
            receiptType = this.context.getString(R.string.ger_MerchantReceipt);
        }
        if (receiptType != null) {
            TextView tvReceiptType = receiptGenerator.createTextViewLarge(receiptType, Gravity.CENTER);
            this.container.addView(tvReceiptType);
        }
        this.container.addView(receiptGenerator.createVerticalSpace(1));

        // The presence test uses getCardholderName, while the printed text uses the first and last
        // parts from ReceiptGeneratorUtils, filled into the cardholder_name format string.
        if (!TextUtils.isEmpty(trans.getCardholderName(context))) {
            PaymentCardHelper.Names names = ReceiptGeneratorUtils.getPrintableCardHolderNames(this.context, this.trans);
            TextView tvCardholderName = receiptGenerator.createTextViewNormal(
                    this.context.getString(R.string.cardholder_name, names.first, names.last), Gravity.LEFT);
            this.container.addView(tvCardholderName);
        }

        // Stays null when no source has German info; then every German block below is skipped and
        // only the amount, the CVV/AVS line and the offline spending amount can appear.
        GermanInfo germanInfo = null;
        if (this.isRefund) {
            List<Refund> refundList = trans.getRefunds();
            // Only the first refund is read. Credit refunds are consulted only when the refund
            // list is null or empty, so a non-empty list whose first entry is null leaves
            // germanInfo null.
            if (refundList != null && refundList.size() > 0) {
                Refund refund = refundList.get(0);
                if (refund != null) {
                    germanInfo = refund.getGermanInfo();
                }
            } else {
                List<CreditRefund> creditRefundList = trans.getCreditRefunds();
                if (creditRefundList != null && creditRefundList.size() > 0) {
                    CreditRefund creditRefund = creditRefundList.get(0);
                    if (creditRefund != null) {
                        germanInfo = creditRefund.getGermanInfo();
                    }
                }
            }
        } else {
            germanInfo = this.trans.getGermanInfo();
        }
        // Remains null unless the format string has exactly two characters; a null value
        // suppresses the CDGM text, the mandate, pre-notification and note lines, and the bank
        // code split of the PAN.
        String formatElvReceipt = null;

        if (germanInfo != null) {

            // Sepa Elv Receipt Format has two digits: the first applies to the merchant copy,
            // the second to the customer copy
            if (null != germanInfo.getSepaElvReceiptFormat() && germanInfo.getSepaElvReceiptFormat().length() == 2) {
                // A copy not flagged as merchant, customer or unflagged, takes the second
                // character; for a format of "13" the merchant copy gets "1" and any other copy
                // gets "3".
                if (this.isMerchantCopy) {
                    formatElvReceipt = germanInfo.getSepaElvReceiptFormat().substring(0, 1); // first byte extract
                } else {
                    formatElvReceipt = germanInfo.getSepaElvReceiptFormat().substring(1, 2); // 2nd byte extract
                }
            }


            // Add bold receipt type text
            String gerReceiptType = germanInfo.getReceiptType();
            if (null != gerReceiptType) {
                TextView tvGerReceiptType = receiptGenerator.createTextViewBold(gerReceiptType, Gravity.CENTER);
                this.container.addView(tvGerReceiptType);
                this.container.addView(receiptGenerator.createVerticalSpace(1));
            }

            //Add Config Product Label
            String gerConfigProductLabel = germanInfo.getConfigProductLabel();
            if (null != gerConfigProductLabel) {
                TextView tvGerConfigProductLable = receiptGenerator.createTextViewNormal(gerConfigProductLabel, Gravity.CENTER);
                this.container.addView(tvGerConfigProductLable);
            }
            // Add Contactless if Enabled
            if (isContactless(germanInfo)) {
                TextView tvContactless = receiptGenerator.createTextViewNormal(this.context.getString(R.string.contactless), Gravity.CENTER);
                this.container.addView(tvContactless);
            }
            // Add Sepa Elv Label data, if Sepa Elv data available
            String sepaElvExtAppLabel = germanInfo.getSepaElvExtAppLabel();
            if (null != sepaElvExtAppLabel) {
                TextView tvSepaLabelData = receiptGenerator.createTextViewNormal(sepaElvExtAppLabel, Gravity.CENTER);
                this.container.addView(tvSepaLabelData);
            }
        }


        //Add Amount (Including tip if any)
        TextView tvTotal, tvTotalAmount;
        // Both branches print isTotal; only the label and the text style differ between a tipped
        // and an untipped payment.
        if (this.tip > 0) {
            // Amount (with tip)
            tvTotal = receiptGenerator.createTextViewTitle(this.context.getString(R.string.ger_amount_with_tip), Gravity.LEFT);
            tvTotalAmount = receiptGenerator.createTextViewTitle(CurrencyUtils.longToAmountString(currency, this.isTotal), Gravity.RIGHT);
        } else {
            // Amount
            tvTotal = receiptGenerator.createTextViewLarge(this.context.getString(R.string.ger_amount), Gravity.LEFT);
            tvTotalAmount = receiptGenerator.createTextViewLarge(CurrencyUtils.longToAmountString(currency, this.isTotal), Gravity.RIGHT);
        }
        // Every two-column row in this method passes the same mPriceMinWidth, so the value column
        // lines up across rows.
        this.container.addView(receiptGenerator.createTwoColumn(tvTotal, tvTotalAmount, receiptGenerator.mPriceMinWidth));

        if (null != germanInfo) {
            // Needs both a SEPA format character and the exact case string "TRANSACTION_PAYMENT -
            // APPROVED"; any other case, or no format, skips the text.
            if (null != formatElvReceipt && "TRANSACTION_PAYMENT - APPROVED".equals(germanInfo.getTransactionCaseGermany())) {
                //Add CDGM SEPA text
                TextView tvCDGM = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_sepa_cdgm), Gravity.LEFT);
                this.container.addView(tvCDGM);
            }


            // Formats the transaction's creation time, not the printing time, in the calendar's
            // default time zone; the date carries no year.
            GerCalendar gerCalendar = new GerCalendar(this.trans.getCreatedTime());
            String gerTxDate = gerCalendar.formatGermanDate();
            String gerTxTime = gerCalendar.formatGermanTime();
            if (gerTxDate != null && gerTxTime != null) {
                // Add Date and Time only if both valid values
                TextView tvGerTxDate = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_Date) + " " + gerTxDate, Gravity.LEFT);
                TextView tvGerTxTime = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_Time) + " " + gerTxTime, Gravity.RIGHT);

                this.container.addView(receiptGenerator.createTwoColumn(tvGerTxDate, tvGerTxTime, receiptGenerator.mPriceMinWidth));
            }

            //Add TerminaId, if available
            String terminalId = germanInfo.getTerminalID();
            if (null != terminalId) {
                TextView tvTerminaId = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_terminalID), Gravity.LEFT);
                TextView tvTerminaIdVal = receiptGenerator.createTextViewNormal(terminalId, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvTerminaId, tvTerminaIdVal, receiptGenerator.mPriceMinWidth));
            }

            //Add Host Response Trace Number, if available
            String gerTraceNbr = germanInfo.getTraceNumber();
            if (null != gerTraceNbr) {
                TextView tvGerTrace = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_transactionCounter), Gravity.LEFT);
                TextView tvGerTraceNbr = receiptGenerator.createTextViewNormal(gerTraceNbr, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerTrace, tvGerTraceNbr, receiptGenerator.mPriceMinWidth));
            }

            //Add Old Host Response Trace Number, if available
            String gerOldTraceNbr = germanInfo.getOldTraceNumber();
            if (null != gerOldTraceNbr) {
                TextView tvGerOldTrace = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_oldTransactionCounter), Gravity.LEFT);
                TextView tvGerOldTraceNbr = receiptGenerator.createTextViewNormal(gerOldTraceNbr, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerOldTrace, tvGerOldTraceNbr, receiptGenerator.mPriceMinWidth));
            }

            //Add Receipt Number, if available
            String gerReceiptNbr = germanInfo.getReceiptNumber();
            if (gerReceiptNbr != null) {
                TextView tvReceipt = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_receiptNumber), Gravity.LEFT);
                TextView tvGerReceiptNbr = receiptGenerator.createTextViewNormal(gerReceiptNbr, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvReceipt, tvGerReceiptNbr, receiptGenerator.mPriceMinWidth));
            }

            // A null track-2 value makes both getGerCardPan and getGerExpDate return null, so the
            // PAN and expiry rows are skipped.
            GerTrack2 gerTrack2 = new GerTrack2(germanInfo.getCardTrack2());


            // Card PAN (all but the last four digits masked for card holder)
            String gerCardPan = gerTrack2.getGerCardPan(this.isCustomerCopy);
            if (null != gerCardPan) {
                // For a 19-character PAN, characters at index 3 to 7 become the five-character
                // bank code and 8 to 17 the ten-character account, and the character at index 18
                // is not printed. The customer copy passes the masked PAN, so these fields show
                // mostly x.
                if (null != formatElvReceipt && gerCardPan.length() >= 19) {
                    String shortBankCode = gerCardPan.substring(3, 8);
                    TextView tvGerShortBankCode = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_ShortBankCode), Gravity.LEFT);
                    TextView tvGerShortBankCodeNbr = receiptGenerator.createTextViewNormal(shortBankCode, Gravity.RIGHT);
                    this.container.addView(receiptGenerator.createTwoColumn(tvGerShortBankCode, tvGerShortBankCodeNbr, receiptGenerator.mPriceMinWidth));
                    String bankAccount = gerCardPan.substring(8, 18);
                    TextView tvGerBankAccount = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_BankAccount), Gravity.LEFT);
                    TextView tvGerBankAccountNbr = receiptGenerator.createTextViewNormal(bankAccount, Gravity.RIGHT);
                    this.container.addView(receiptGenerator.createTwoColumn(tvGerBankAccount, tvGerBankAccountNbr, receiptGenerator.mPriceMinWidth));
                } else {
                    // Used when there is no SEPA format character or the PAN is shorter than 19
                    // characters.
                    TextView tvGerCardPan = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_PAN), Gravity.LEFT);
                    TextView tvGerCardPanNbr = receiptGenerator.createTextViewNormal(gerCardPan, Gravity.RIGHT);
                    this.container.addView(receiptGenerator.createTwoColumn(tvGerCardPan, tvGerCardPanNbr, receiptGenerator.mPriceMinWidth));
                }

            }

            // Card Sequence Number
            String gerCardSeqNbr = germanInfo.getCardSequenceNumber();
            if (null != gerCardSeqNbr) {
                TextView tvGerCardSeq = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_Card_sequence_nbr), Gravity.LEFT);
                TextView tvGerCardSeqNbr = receiptGenerator.createTextViewNormal(gerCardSeqNbr, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerCardSeq, tvGerCardSeqNbr, receiptGenerator.mPriceMinWidth));
            }

            // Card Expiration Date, merchant copy only
            String gerExpirationDate = gerTrack2.getGerExpDate(this.isCustomerCopy);
            if (null != gerExpirationDate) {
                TextView tvGerExpirationDate = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_exp_date), Gravity.LEFT);
                TextView tvGerExpDate = receiptGenerator.createTextViewNormal(gerExpirationDate, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerExpirationDate, tvGerExpDate, receiptGenerator.mPriceMinWidth));
            }

            // Transaction Application Identifier print only for VISA
            String cardDescription = ReceiptGeneratorUtils.getCardDescription(this.context, this.trans);
            // The match is case-sensitive, so a description holding "Visa" in other casing prints
            // no AID; a 16-character AID prints only its first 14 characters.
            if (null != cardDescription && cardDescription.contains("VISA")) {
                String emvAid = germanInfo.getTransactionAID();
                if (null != emvAid) {
                    TextView tvEmvAidView = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_emv_aid), Gravity.LEFT);
                    if (emvAid.length() > 14) // print at most the first 14 characters
                        emvAid = emvAid.substring(0, 14);
                    TextView tvEMVAID = receiptGenerator.createTextViewNormal(emvAid, Gravity.RIGHT);
                    this.container.addView(receiptGenerator.createTwoColumn(tvEmvAidView, tvEMVAID, receiptGenerator.mPriceMinWidth));
                }
            }

            // MerchantIdentification
            String gerConfigMerchantId = germanInfo.getConfigMerchantId();
            if (null != gerConfigMerchantId) {
                TextView tvGerConfMerchantId = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_MerchantId), Gravity.LEFT);
                TextView tvGerConfigMerchantId = receiptGenerator.createTextViewNormal(gerConfigMerchantId, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerConfMerchantId, tvGerConfigMerchantId, receiptGenerator.mPriceMinWidth));
            }


            String authCode = this.trans.getAuthCode();
            // Read from the transaction, not from the German info, but printed only inside this
            // German block; null or empty codes are skipped.
            if (!Utils.nullOrEmpty(authCode)) {
                TextView tvAuthCode = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_auth_code), Gravity.LEFT);
                TextView tvAuthCodeVal = receiptGenerator.createTextViewNormal(authCode, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvAuthCode, tvAuthCodeVal, receiptGenerator.mPriceMinWidth));
            }


            // Date at terminal (this is to be printed as dd/mm/yyyy)
            String strDateAtTerminal = getDateAtTerminal();
            TextView dateAtTerminal = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_date_at_terminal), Gravity.LEFT);
            TextView dateAtTerminalVal = receiptGenerator.createTextViewNormal(strDateAtTerminal, Gravity.RIGHT);

            this.container.addView(receiptGenerator.createTwoColumn(dateAtTerminal, dateAtTerminalVal, receiptGenerator.mPriceMinWidth));

            // AID Parameter (BMP53)
            String gerHostAidParBMP53 = germanInfo.getHostResponseAidParBMP53();
            if (null != gerHostAidParBMP53) {
                TextView tvGerAidPar = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_aid_par), Gravity.LEFT);
                TextView tvGerHostAidParBMP53 = receiptGenerator.createTextViewNormal(gerHostAidParBMP53, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvGerAidPar, tvGerHostAidParBMP53, receiptGenerator.mPriceMinWidth));
            }

            // Need to Print corresponding Dol Values (Additional Data) on Customer copy
            String gerCustomerDol = germanInfo.getCustomerTransactionDOLValues();
            // The DOL text goes under its label, wrapped into 25-character lines by
            // getFormattedAdditionalData.
            if (this.isCustomerCopy && null != gerCustomerDol) {
                // Uses the platform's line.separator property both after the label and between
                // wrapped chunks.
                String lineSep = System.getProperty("line.separator");
                String additionalData = this.context.getString(R.string.ger_DOL_Customer) + lineSep + getFormattedAdditionalData(gerCustomerDol, lineSep);
                TextView tvGerCustomerDol = receiptGenerator.createTextViewNormal(additionalData, Gravity.LEFT);
                this.container.addView(tvGerCustomerDol);
            }
            // Need to Print corresponding Dol Values (Additional Data) on Merchant copy
            String gerMerchantDol = germanInfo.getMerchantTransactionDOLValues();
            if (this.isMerchantCopy && null != gerMerchantDol) {
                String lineSep = System.getProperty("line.separator");
                String additionalData = this.context.getString(R.string.ger_DOL_Merchant) + lineSep + getFormattedAdditionalData(gerMerchantDol, lineSep);
                TextView tvGerMerchantDol = receiptGenerator.createTextViewNormal(additionalData, Gravity.LEFT);
                this.container.addView(tvGerMerchantDol);
            }

            // Sepa Elv Data
            String sepaCreditorId = germanInfo.getSepaElvCreditorId();
            if (null != sepaCreditorId) {
                TextView tvSepaCreditorIdLabel = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_sepa_creditor_id), Gravity.LEFT);
                TextView tvSepaCreditorId = receiptGenerator.createTextViewNormal(sepaCreditorId, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvSepaCreditorIdLabel, tvSepaCreditorId, receiptGenerator.mPriceMinWidth));
            }
            String sepaMandateId = germanInfo.getSepaElvMandateId();
            if (null != sepaMandateId) {
                TextView tvSepaMandateIdLabel = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_sepa_mandate_id), Gravity.LEFT);
                TextView tvSepaMandateId = receiptGenerator.createTextViewNormal(sepaMandateId, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvSepaMandateIdLabel, tvSepaMandateId, receiptGenerator.mPriceMinWidth));
            }
            String sepaIban = germanInfo.getSepaElvIban();
            if (null != sepaIban) {
                TextView tvSepaIbanLabel = receiptGenerator.createTextViewNormal(this.context.getString(R.string.ger_sepa_iban), Gravity.LEFT);
                TextView tvSepaIban = receiptGenerator.createTextViewNormal(sepaIban, Gravity.RIGHT);
                this.container.addView(receiptGenerator.createTwoColumn(tvSepaIbanLabel, tvSepaIban, receiptGenerator.mPriceMinWidth));
            }

            // Host Response Data for Print either on Customer or Merchant copy
            String gerHostPrintDataBM60 = germanInfo.getHostResponsePrintDataBM60();
            // The first line of this host text is printed large and the remainder normal;
            // "AB\nCD\nEF" prints "AB" large and "CD\nEF" normal.
            if (null != gerHostPrintDataBM60) {
                this.container.addView(receiptGenerator.createVerticalSpace(1));

                // First line is printed large, the rest normal
                String string1 = null;
                String string2 = null;
                int pos = gerHostPrintDataBM60.indexOf('\n');
                // A leading newline is skipped when searching, so "\nAB\nCD" gives pos 3, a large
                // "\nAB" and a normal "CD".
                if (pos == 0) {
                    pos = gerHostPrintDataBM60.indexOf('\n', 1);
                }
                if (pos < 0) {
                    string1 = gerHostPrintDataBM60;
                } else {
                    string1 = gerHostPrintDataBM60.substring(0, pos);
                    // The increment steps past the newline; with a trailing newline, as in "AB\n",
                    // pos reaches the length and no second line is printed.
                    if (++pos < gerHostPrintDataBM60.length())
                        string2 = gerHostPrintDataBM60.substring(pos);
                }
                if (null != string1) {
                    TextView tvString1 = receiptGenerator.createTextViewLarge(string1, Gravity.CENTER);
                    this.container.addView(tvString1);
                }
                if (null != string2) {
                    TextView tvString2 = receiptGenerator.createTextViewNormal(string2, Gravity.CENTER);
                    this.container.addView(tvString2);
                }
            }

            // Sepa Elv mandate
            String sepaElvMandate = germanInfo.getSepaElvMandate();
            // Mandate text appears only for format characters "2" and "3".
            if (null != sepaElvMandate && null != formatElvReceipt && (formatElvReceipt.equals("2") || formatElvReceipt.equals("3"))) {
                TextView tvSepaElvMandate = receiptGenerator.createTextViewSmall(sepaElvMandate, Gravity.CENTER); // small font text
                this.container.addView(tvSepaElvMandate);
            }

            // Sepa Elv pre-notification
            String sepaElvPreNotification = germanInfo.getSepaElvPreNotification();
            // Pre-notification appears for format characters "2" through "5" and is padded with a
            // blank line above and below.
            if (null != sepaElvPreNotification && null != formatElvReceipt &&
                    (formatElvReceipt.equals("2") || formatElvReceipt.equals("3") || formatElvReceipt.equals("4") || formatElvReceipt.equals("5"))) {
                TextView tvSepaElvPreNotification = receiptGenerator.createTextViewNormal("\n" + sepaElvPreNotification + "\n", Gravity.CENTER);
                this.container.addView(tvSepaElvPreNotification);
            }

            // Sepa Elv note text
            if (null != formatElvReceipt && formatElvReceipt.equals("1")) {
                String transactionCase = germanInfo.getTransactionCaseGermany();
                if (null != transactionCase &&
                        ("TRANSACTION_PAYMENT - APPROVED".equals(transactionCase))) {
                    TextView tvSepaElvNoteText = receiptGenerator.createTextViewTitle(this.context.getString(R.string.ger_sepa_note_text), Gravity.CENTER);//larger bold text
                    this.container.addView(tvSepaElvNoteText);
                }
            }
        }

        // Read outside the German block, so the CVV/AVS line works even when no German info was
        // found.
        Map<String, String> extra = this.trans.getCardTransactionExtras();
        CardEntryType entryType = this.trans.getCardEntryType();
        if (extra != null) {
            String avs = extra.get("avs");
            if (null == avs) {
                avs = "";
            }
            String cvv = extra.get("cvv");
            if (null == cvv) {
                cvv = "";
            }

            // Printed only for keyed entry with at least one value; both present give "CVV: 1 |
            // AVS: Y", and one alone prints without the separator.
            if (CardEntryType.KEYED == entryType && (!avs.isEmpty() || !cvv.isEmpty())) {
                TextView tvCCVAVS =
                        receiptGenerator.createTextViewNormal(((!cvv.isEmpty()) ? "CVV: " + cvv : "") + ((!cvv.isEmpty() && !avs.isEmpty()) ? " | " : "") + ((!avs.isEmpty()) ? "AVS: " + avs : ""), Gravity.LEFT);
                this.container.addView(tvCCVAVS);
            }
        }


        // Customer receipt add "Available offline spending amount"
        if (isCustomerCopy && this.trans.getCardTransactionExtras() != null) {
            String aosa = this.trans.getCardTransactionExtras().get("availableOfflineSpendingAmount");
            Long aosal = null;
            if (null != aosa) {
                // Only a value containing a dot is converted: every dot is removed and the digits
                // parsed, so "12.50" becomes 1250 before formatting, and a value with no dot
                // prints nothing.
                if (aosa.contains(".")) {
                    String aosar = aosa.replace(".", "");
                    aosal = new Long(aosar);
                }
            }
            if (null != aosal) {
                String aosaStr = CurrencyUtils.longToAmountString(currency, aosal);
                if (!TextUtils.isEmpty(aosaStr)) {
                    TextView tvAID = receiptGenerator.createTextViewNormal(this.context.getString(R.string.avail_offline_spend_amount, aosaStr), Gravity.LEFT);
                    this.container.addView(tvAID);
                }
            }
        }


        return this.container;
    }

    /**
     * Returns false for a null info or a null type as well as for any type other than
     * TRANSACTION_CTLS.
     */
    private boolean isContactless(GermanInfo germanInfo) {
        boolean contactless = false;

        if (null != germanInfo && null != germanInfo.getTransactionTypeGermany() &&
                germanInfo.getTransactionTypeGermany().equals("TRANSACTION_CTLS")) {
            contactless = true;
        }
        return contactless;
    }

    /**
     * Cuts the text into 25-character pieces joined by lineSep with no trailing separator; 60
     * characters give 25, 25 and 10 on three lines, exactly 50 give two full lines, and an empty
     * string gives "".
     */
    private String getFormattedAdditionalData(String dolData, String lineSep) {
        String additionalData = "";
        int iLineLen = 25;

        for (int i = 0; i < dolData.length(); i += iLineLen) {
            if (i + iLineLen < dolData.length()) additionalData += (dolData.substring(i, i + iLineLen) + lineSep);
            else
                additionalData += (dolData.substring(i, dolData.length()));
        }

        return additionalData;
    }

    /**
     * Uses the device clock at printing time, not the transaction time, and zero-pads the day and
     * month; day 5 of month index 2 gives "05/03/" followed by the four-digit year.
     */
    private String getDateAtTerminal() {
        // Date at terminal (this is to be printed as dd/mm/yyyy)
        GregorianCalendar calendar = new GregorianCalendar();

        String day = (calendar.get(Calendar.DAY_OF_MONTH) <= 9) ? "0" : "";
        day += calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH counts from zero, so indexes 0 to 8 are months 1 to 9 and need a leading
        // zero after adding one.
        String month = (calendar.get(Calendar.MONTH) < 9) ? "0" : "";
        month += calendar.get(Calendar.MONTH) + 1;

        String strDateAtTerminal = day + "/" + month + "/" + calendar.get(Calendar.YEAR);
        return strDateAtTerminal;
    }

    /**
     * Holds one calendar set to the transaction time and formats it into short German date and
     * time strings.
     */
    private class GerCalendar {

        private Calendar calendar = GregorianCalendar.getInstance();

        /**
         * The time value is in milliseconds since the epoch, as setTimeInMillis expects.
         */
        public GerCalendar(long txTime) {

            calendar.setTimeInMillis(txTime);
        }

        /**
         * Gives 24-hour "HH:mm" with zero padding; hour 9 and minute 5 give "09:05".
         */
        String formatGermanTime() {
            String s = null;
            if (null != calendar) {
                String hour = (calendar.get(Calendar.HOUR_OF_DAY) <= 9) ? "0" : "";
                hour += calendar.get(Calendar.HOUR_OF_DAY);

                String min = (calendar.get(Calendar.MINUTE) <= 9) ? "0" : "";
                min += calendar.get(Calendar.MINUTE);

                s = hour + ":" + min;
            }
            return s;
        }

        /**
         * Gives "dd/MM" without a year; day 7 with month index 10 gives "07/11".
         */
        String formatGermanDate() {
            String s = null;

            if (null != calendar) {
                String day = (calendar.get(Calendar.DAY_OF_MONTH) <= 9) ? "0" : "";
                day += calendar.get(Calendar.DAY_OF_MONTH);

                String month = (calendar.get(Calendar.MONTH) < 9) ? "0" : "";
                month += calendar.get(Calendar.MONTH) + 1;

                s = day + "/" + month;
            }
            return s;
        }
    }


    /**
     * Splits track-2 text at its first '=' into the PAN before it and the remainder after it,
     * which is printed as the expiry.
     */
    private class GerTrack2 {
        private String cardTrack2 = null;
        /**
         * Position of the first '=', or -1 when there is none; stays 0 with a null track, which
         * getGerCardPan rejects through its null check.
         */
        private int index = 0;
        private int tracklen = 0;

        public GerTrack2(String track2) {
            this.cardTrack2 = track2;
            if (null != this.cardTrack2) {
                this.tracklen = this.cardTrack2.length();
                this.index = this.cardTrack2.indexOf('=');
            }

        }

        /**
         * Needs an '=' after at least one character; otherwise, or with a null track, it returns
         * null and no PAN row is printed.
         */
        public String getGerCardPan(boolean isCustomerCopy) {
            String s = null;

            if (null != this.cardTrack2 && this.index > 0) {
                String pan = this.cardTrack2.substring(0, this.index);
                if (isCustomerCopy) {
                    int len = pan.length();
                    StringBuffer masked = new StringBuffer();
                    // Takes as many x characters as the PAN length minus four, then the real last
                    // four; a 16-character PAN prints as 12 x and its last four digits.
                    masked.append("xxxxxxxxxxxxxxxxxxx", 0, len - 4);
                    masked.append(pan.substring(len - 4, len));
                    s = masked.toString();
                } else { // if digits after the sixth are masked, mask the first six as well
                    // On a non-customer copy, a PAN already masked from index 6 also gets its
                    // first six hidden, so "123456xxxxxx9999" prints as "xxxxxxxxxxxx9999".
                    if (pan.charAt(6) == 'x') {
                        s = "xxxxxx" + pan.substring(6);
                    } else {
                        s = pan;
                    }
                }
            }
            return s;
        }

        /**
         * Returns everything after the first '=' on non-customer copies; a customer copy, a
         * missing '=' or a null track returns null.
         */
        public String getGerExpDate(boolean isCustomerCopy) {
            String s = null;
            if (!isCustomerCopy) { // Only for Merchant copy of the receipt
                if (null != this.cardTrack2 && this.index >= 0) {
                    // When '=' is the last character there is nothing after it, so null is
                    // returned instead of an empty string.
                    if (this.index + 1 != this.tracklen)
                        s = this.cardTrack2.substring(this.index + 1, this.tracklen);
                }
            }
            return s;
        }
    }
}
