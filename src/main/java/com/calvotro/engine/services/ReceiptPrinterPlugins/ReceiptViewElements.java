/*
 * Provides the shared base for receipt layouts. Subclasses implement one abstract method per
 * receipt section, and this class supplies common pieces they can reuse. doDcc adds currency
 * conversion lines to a vertical layout that the caller passes in, usually one made by
 * generateReceiptViewContainer, and builds every text view, two-column row and spacer through the
 * inherited receiptGenerator. ReceiptStringBuffer joins text fragments only when every fragment is
 * non-empty, and the account-selection helpers read the cached transaction. The context, merchant
 * and transaction all come from one ReceiptData, so every section describes the same transaction.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.DCCInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

/**
 * Creates views required to show receipt.
 */
abstract class ReceiptViewElements extends ReceiptElement {

    /**
     * Line separator and word separator kept as shared constants for subclasses that assemble
     * receipt text.
     */
    public static final String CRLF = "\n";
    public static final String SPACE = " ";
    protected final ReceiptData receiptData;
    /**
     * Taken from receiptData.trans once, in the constructor, so the helpers below read it without
     * going back through receiptData.
     */
    protected final AbstractTransaction trans;

    ReceiptViewElements(ReceiptGenerator mReceiptGenerator, ReceiptData receiptData) {
        // Context and merchant come from receiptData rather than separate arguments, so the base
        // element and this class cannot disagree about which merchant the receipt is for.
        super(receiptData.context, receiptData.merchant, mReceiptGenerator);
        this.receiptData = receiptData;
        this.trans = receiptData.trans;
    }

    /**
     * Returns the inherited container unchanged; subclasses are expected to add their section
     * views to it or override this.
     */
    @Override
    public View generateView() {
        return container;
    }

    /**
     * Each abstract generator builds the view for one receipt section; the class itself never
     * calls them.
     */
    abstract View generatePropritaryHeaderView();

    abstract View generateHeaderLogoView();

    abstract View generateHeaderView();

    abstract View generateReasonView();

    abstract View generateTransactionDateAndTimeView();

    abstract View generateTokenRequestBasedView();

    abstract View generateUuidAndCashadvanceView();

    abstract View generateTransactionAndCardDataView();

    /**
     * Receives the transactions to be listed in the detailed section.
     */
    abstract View generateDetailedTransactionInfoView(ArrayList<AbstractTransaction> printedTxs);

    abstract View generateTransactionRecordsView(ArrayList<AbstractTransaction> records);

    abstract View generateAdditionalTransactionAndCardDataView();

    abstract View generateTipSignatureView();

    abstract View generateShowCVMView();

    abstract View generateDetailedTransactionInfoSubView();

    abstract View generateAmountServiceAndTipView();

    abstract View generateFooterReceiptInfoView();

    abstract View generateReceiptExtraDataView();

    /**
     * Adds nothing unless the transaction has DCC info, DCC is applied and a foreign currency code
     * is present. Cards whose description contains VISA get the margin before the foreign amount,
     * followed by a dated source disclaimer, a reseller disclaimer and the common disclaimer.
     * Other cards get the source name, the foreign amount and then the margin. Both layouts end
     * with the same small disclaimer under the id receipt_dcc_disclaimer_3.
     */
    @SuppressLint("StringFormatInvalid")
    public void doDcc(AbstractTransaction trans, LinearLayout receiptPrintInfo, Currency currency, String digitalCopyDisclaimer) {
        final DCCInfo dccInfo = trans.getDCCInfo();
        if (dccInfo != null && dccInfo.getDccApplied()) {
            receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));
            // add text lines for dcc transaction currency
            final String foreignCurrencyCode = dccInfo.getForeignCurrencyCode();
            if (foreignCurrencyCode != null) {
                Currency dccCurrency = Currency.getInstance(foreignCurrencyCode);
                // True only when the card description contains the exact uppercase text VISA; a
                // description such as "Visa Debit" would take the non-VISA layout.
                final boolean visaOverride = (!ReceiptGeneratorUtils.getCardDescription(context, trans).contains("VISA")) ? false: true;
                if (dccCurrency != null)
                {
                    TextView dccCurrencyTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_currency), Gravity.START);
                    TextView dccCurrencyValue = null;

                    // Currency.getDisplayName() exists only from API 19 (KitKat). Older devices
                    // show the ISO code, for example "EUR", instead of the name "Euro".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        dccCurrencyValue = receiptGenerator.createTextViewNormal(dccCurrency.getDisplayName(), Gravity.END);
                    } else {
                        dccCurrencyValue = receiptGenerator.createTextViewNormal(dccCurrency.getCurrencyCode(), Gravity.END);
                    }
                    receiptPrintInfo.addView(receiptGenerator.createTwoColumn(dccCurrencyTitle, dccCurrencyValue, receiptGenerator.mPriceMinWidth));
                }
                // get the exchange rate
                final Double exchangeRate = dccInfo.getExchangeRate();
                if (null != exchangeRate) {
                    // add text lines for dcc exchange rate
                    final TextView exchangeRateName = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_exchange_rate), Gravity.START);
                    // Printed with Double.toString, so the rate appears with no rounding or
                    // currency formatting; for example, 1.0 prints as "1.0".
                    final TextView exchangeRateValue = receiptGenerator.createTextViewNormal(exchangeRate.toString(), Gravity.END);
                    // Fixed ids on the key DCC values let these views be found later by id inside
                    // the receipt layout.
                    exchangeRateValue.setId(R.id.receipt_dcc_exchange_rate);
                    receiptPrintInfo.addView(receiptGenerator.createTwoColumn(exchangeRateName, exchangeRateValue, receiptGenerator.mPriceMinWidth));
                }
                if (visaOverride) {
                    final String marginRatePercentage = dccInfo.getMarginRatePercentage();
                    if (marginRatePercentage != null) {
                        final TextView marginRatePercentageName = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_margin), Gravity.START);
                        // The raw margin string is substituted into the margin_percent format
                        // resource, which supplies any percent sign.
                        final TextView marginRatePercentageValue = receiptGenerator.createTextViewNormal(context.getString(R.string.margin_percent, marginRatePercentage), Gravity.END);
                        marginRatePercentageValue.setId(R.id.receipt_dcc_margin_rate_percentage);
                        receiptPrintInfo.addView(receiptGenerator.createTwoColumn(marginRatePercentageName, marginRatePercentageValue, receiptGenerator.mPriceMinWidth));
                    }
                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    TextView amountNameTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_amount), Gravity.START);
                    final long foreignAmount = dccInfo.getForeignAmount();
                    // The foreign amount is formatted with the DCC currency, not the merchant's
                    // currency that the method receives.
                    TextView amountnameValue = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(dccCurrency, foreignAmount, true), Gravity.END);
                    amountnameValue.setId(R.id.receipt_dcc_foreign_amount);
                    receiptPrintInfo.addView(receiptGenerator.createTwoColumn(amountNameTitle, amountnameValue, receiptGenerator.mPriceMinWidth));

                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    String formattedDate = "";
                    final String exchangeRateSourceTimeStamp = dccInfo.getExchangeRateSourceTimeStamp();
                    // Only the first ten characters are parsed, as yyyy-MM-dd, and any time part
                    // after them is ignored. A shorter or unparsable value leaves formattedDate
                    // empty, and the disclaimer is still printed with a blank date.
                    if (exchangeRateSourceTimeStamp != null && exchangeRateSourceTimeStamp.length() >= 10) {
                        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            final Date date = inputDateFormat.parse(exchangeRateSourceTimeStamp.substring(0, 10));
                            formattedDate = Utils.formatDate(date);
                        } catch (Exception e) {
                            // A parse failure is only logged at debug level, so a bad timestamp
                            // never stops the receipt from being built.
                            ALog.d(ReceiptViewElements.class, e, "");
                        }
                    }
                    // The caller's digitalCopyDisclaimer text is inserted into the merchant-name
                    // line.
                    final String merchantName = context.getString(R.string.receipt_dcc_merchant_name_visa, digitalCopyDisclaimer);
                    receiptPrintInfo.addView(receiptGenerator.createTextViewSmall(merchantName, Gravity.START));
                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    final String exchangeRateSourceName = context.getString(R.string.receipt_dcc_disclaimer_visa, dccInfo.getExchangeRateSourceName(), formattedDate);
                    final TextView exchangeRateSourceNameView = receiptGenerator.createTextViewSmall(exchangeRateSourceName, Gravity.START);
                    exchangeRateSourceNameView.setId(R.id.receipt_dcc_visa_disclaimer_1);
                    receiptPrintInfo.addView(exchangeRateSourceNameView);
                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    // The reseller name is read from the gateway of the currently active merchant,
                    // not from the merchant field of this element.
                    final String disclaimer = context.getString(R.string.receipt_dcc_disclaimer_visa_1, dccCurrency.getCurrencyCode(), MerchantFactory.getActive(context).getMerchantGateway().resellerName);
                    final TextView disclaimerView = receiptGenerator.createTextViewSmall(disclaimer, Gravity.START);
                    disclaimerView.setId(R.id.receipt_dcc_visa_disclaimer_2);
                    receiptPrintInfo.addView(disclaimerView);
                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    final TextView disclaimer2View = receiptGenerator.createTextViewSmall(context.getString(R.string.receipt_dcc_disclaimer_2), Gravity.START);
                    disclaimer2View.setId(R.id.receipt_dcc_disclaimer_3);
                    receiptPrintInfo.addView(disclaimer2View);
                } else {
                    // In the non-VISA layout, the source name is printed as plain text only when
                    // present, with no date attached.
                    if (dccInfo.getExchangeRateSourceName() != null) {
                        // add text lines for dcc exchange rate source name
                        final TextView exchangeRateSourceName = receiptGenerator.createTextViewSmall(dccInfo.getExchangeRateSourceName(), Gravity.START);
                        exchangeRateSourceName.setId(R.id.receipt_dcc_exchange_rate_source_name);
                        receiptPrintInfo.addView(exchangeRateSourceName);
                    }

                    TextView amountNameTitle = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_transaction_amount), Gravity.START);

                    final long foreignAmount = dccInfo.getForeignAmount();
                    TextView amountnameValue = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(dccCurrency, foreignAmount, true), Gravity.END);
                    amountnameValue.setId(R.id.receipt_dcc_foreign_amount);

                    receiptPrintInfo.addView(receiptGenerator.createTwoColumn(amountNameTitle, amountnameValue, receiptGenerator.mPriceMinWidth));

                    final String marginRatePercentage = dccInfo.getMarginRatePercentage();
                    if (marginRatePercentage != null) {
                        final TextView marginRatePercentageName = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_dcc_margin), Gravity.START);
                        final TextView marginRatePercentageValue = receiptGenerator.createTextViewNormal(context.getString(R.string.margin_percent, marginRatePercentage), Gravity.END);
                        marginRatePercentageValue.setId(R.id.receipt_dcc_margin_rate_percentage);
                        receiptPrintInfo.addView(receiptGenerator.createTwoColumn(marginRatePercentageName, marginRatePercentageValue, receiptGenerator.mPriceMinWidth));
                    }

                    receiptPrintInfo.addView(receiptGenerator.createVerticalSpace(1));

                    // add text line for dcc disclaimer 2
                    final TextView disclaimer2View = receiptGenerator.createTextViewSmall(context.getString(R.string.receipt_dcc_disclaimer_2), Gravity.START);
                    disclaimer2View.setId(R.id.receipt_dcc_disclaimer_3);
                    receiptPrintInfo.addView(disclaimer2View);
                }
            }
        }
    }

    /**
     * Only INTERAC cards carry an account choice; every other card type returns false here.
     */
    private boolean hasAccountSelection() {
        CardType cardType = trans.getCardType();
        return cardType == CardType.INTERAC;
    }

    /**
     * Returns null for non-INTERAC cards, and for an INTERAC chip or swipe entry whose account is
     * neither checking nor savings. An INTERAC tap always returns the default-account label.
     */
    private String getAccountSelectionName() {
        String sub_item = null;
        if (hasAccountSelection()) {
            if (trans.getCardEntryType() == CardEntryType.EMV_CONTACTLESS) {
                // for interac + nfc, no acccount type required from cardholder
                // so display Default
                sub_item = context.getString(R.string.account_default);
            } else {
                if (trans.getAccountSelection() == AccountType.CHECKING) {
                    sub_item = context.getString(R.string.account_checking);
                } else if (trans.getAccountSelection() == AccountType.SAVINGS) {
                    sub_item = context.getString(R.string.account_savings);
                }
            }
        }
        return sub_item;
    }

    /**
     * Collects receipt text so that a line is added only when all of its parts are present.
     */
    class ReceiptStringBuffer
    {
        private StringBuffer stringBuffer = new StringBuffer();

        /**
         * All or nothing: each fragment is first joined in a scratch buffer, and the main buffer
         * changes only if every fragment is non-empty. For example, append("Tip: ", "") returns
         * false and leaves the buffer as it was, while append("Tip: ", "1.00") adds "Tip: 1.00"
         * and returns true.
         */
        public boolean append(String... strings)
        {
            if(strings == null)
            {
                return false;
            }

            StringBuffer sb = new StringBuffer();
            for(String s : strings)
            {
                if(TextUtils.isEmpty(s))
                {
                    return false;
                }
                else
                {
                    sb.append(s);
                }
            }

            stringBuffer.append(sb);
            return true;
        }

        public void reset()
        {
            stringBuffer.setLength(0);
        }

        /**
         * Reading through this overload also clears the buffer, so a second call returns null.
         */
        public String getString()
        {
            return getString(true);
        }

        public boolean isEmpty()
        {
            return stringBuffer.length() == 0;
        }

        /**
         * Returns null, not an empty string, when nothing was collected. The finally block clears
         * the buffer only after the return value has been built, so the text is returned before
         * the reset when reset is true.
         */
        public String getString(boolean reset)
        {
            try
            {
                if(stringBuffer.length() <= 0)
                {
                    return null;
                }
                else
                {
                    return stringBuffer.toString();
                }
            }
            finally
            {
                if(reset)
                {
                    reset();
                }
            }
        }
    }

    /**
     * Builds a full-width vertical layout whose height wraps its rows; it suits doDcc's
     * receiptPrintInfo argument.
     */
    public LinearLayout generateReceiptViewContainer() {
        LinearLayout receiptPrintInfo = new LinearLayout(context);
        receiptPrintInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        receiptPrintInfo.setOrientation(LinearLayout.VERTICAL);

        return receiptPrintInfo;
    }

    /**
     * Creates a new params object on each call, so views never share one LayoutParams instance.
     */
    public LinearLayout.LayoutParams getReceiptViewContainerLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
