/*
 * Fills the receipt fields of a nexo-style receipt from the transaction held by the ReceiptData
 * base class. initOperationModeSpecificData loads the transaction and reads either its own fields
 * or, for a refund receipt, those of the first refund or credit refund. Service and result labels
 * come from the two nested enums, which map names to string resources; they are localized to the
 * cardholder's language through one Resources object that both label methods cache and share. The
 * PAN is masked by the inner NexoTrack2 using a 7-byte mask. Timestamps and the reversal record
 * must be set before the label and date helpers run, because those helpers read them.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.res.Resources;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.core.external.tlv.emv.Type;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.SelectedService;
import com.calvotro.sdk.v3.payments.TransactionInfo;
import com.calvotro.sdk.v3.payments.TransactionResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class NexoReceiptData extends ReceiptData {

    ///////////////////////////////////////////////////////////////////
    //The NexoReceiptData class is responsible to provide access to all the data used to fill out the receipt template

    private Long modifiedTime;
    /**
     * Localized resources for the cardholder locale. The first label lookup that needs them fills
     * this field, and later lookups reuse it.
     */
    private Resources res = null;
    /**
     * TransactionInfo of the refund or credit refund picked in the refund branch. When it is set
     * and isRefund is true, the result and PAN sequence number are read from here instead of from
     * trans.
     */
    private TransactionInfo transactionInfoReversal = null;

    //Constructor
    public NexoReceiptData(ReceiptData.Builder b){
        super(b);
    }

    /**
     * Loads the transaction, then fills the receipt fields. Step order matters:
     * cardholderLanguageLocal is set before the label helpers run, and modifiedTime or createdTime
     * is set before the date and time strings are built. If trans is null, only the language
     * fields are touched.
     */
    @Override
    public void initOperationModeSpecificData() {
        //pull the actual transaction with all the transaction data
        trans = getTrans(trans, order, merchant, tokenRequest);
        // Mask read from the chosen record and applied to the PAN at the end. It stays null if no
        // record supplies one.
        String panMask = null;
        // The language that the cardholder should use.
        cardholderLanguage = trans== null ? null : trans.getTransactionLocale();
        // Transform language string to locale
        cardholderLanguageLocal = TextUtils.isEmpty(cardholderLanguage) ? null : new Locale(cardholderLanguage);

        if (trans != null) {
            // Sale-side receipt: the original transaction itself supplies every field.
            if (!isRefund) {
                //required params
                terminalId = trans.getTerminalIdentification(); //TerminalId
                merchantId = trans.getMerchantIdentifier(); //MerchantId
                merchantNameLocation = trans.getMerchantNameLocation(); //MerchantNameLocation
                receiptExtraData = trans.getReceiptExtraData(); //ReceiptExtraData
                {   //all mandatory params
                    // Runs after the locale is known, so the label comes out in the cardholder's
                    // language when one is set.
                    selectedServiceString = getSelectedServiceString(); //SelectedService
                    transactionResultString = getTransactionResultString(); //TransactionResult
                    // Must come before the next two calls, since both prefer modifiedTime over
                    // createdTime.
                    modifiedTime = trans.getModifiedTime();
                    strTxDate = getNexoDateString(); //TransactionDate
                    strTxTime = getNexoTimeString(); //TransactionTime
                    cardPan = trans.getMaskedTrack2(); //CardPAN
                    panMask = trans.getPanMaskNexo();
                    transactionSequenceCounter = trans.getTransactionSequenceCounter();
                    origTransactionSequenceCounter = trans.getOrigTransactionSequenceCounter();
                    {   //cvm result
                        SelectedService selectedService = trans.getSelectedService();
                        // These three services always print the fixed "no cardholder verification"
                        // text. Any other service asks the transaction for its CVM text.
                        if (selectedService == SelectedService.REFUND ||
                                selectedService == SelectedService.PAYMENT_COMPLETION ||
                                selectedService == SelectedService.VOICE_AUTHORISATION) {
                            cvmResultString = context.getString(R.string.cvm_no_cardholder_verification);
                        } else {
                            cvmResultString = trans.getCvmResultString(context);
                        }
                    }
                }
            } else {
                //check if transaction was refunded
                cvmResultString = context.getString(R.string.cvm_no_cardholder_verification);
                // Cleared first so that getTransactionResultString and
                // getApplicationPanSequenceNumber never read a reversal left over from an earlier
                // call.
                transactionInfoReversal = null;
                // Only the first entry is used, and the refund list wins over the credit refund
                // list. Both are checked for null, emptiness and a TransactionInfo before being
                // read.
                if (trans.getRefunds() != null &&
                        trans.getRefunds().size() > 0 &&
                        trans.getRefunds().get(0).getTransactionInfo() != null) {
                    transactionInfoReversal = trans.getRefunds().get(0).getTransactionInfo();
                    //CreatedTime of the refund
                    createdTime = trans.getRefunds().get(0).getCreatedTime();
                } else if (trans.getCreditRefunds() != null &&
                        trans.getCreditRefunds().size() > 0 &&
                        trans.getCreditRefunds().get(0).getTransactionInfo() != null) {
                    transactionInfoReversal = trans.getCreditRefunds().get(0).getTransactionInfo();
                    //CreatedTime of the credit refund
                    createdTime = trans.getCreditRefunds().get(0).getCreatedTime();
                }

                // When no usable refund exists, these fields keep whatever values they already
                // had.
                if (transactionInfoReversal != null) {
                    //required params
                    terminalId = transactionInfoReversal.getTerminalIdentification(); //TerminalId
                    merchantId = transactionInfoReversal.getMerchantIdentifier(); //MerchantId
                    merchantNameLocation = transactionInfoReversal.getMerchantNameLocation(); //MerchantNameLocation
                    receiptExtraData = transactionInfoReversal.getReceiptExtraData(); //ReceiptExtraData
                    {   //all mandatory params
                        selectedServiceString = getSelectedServiceString(); //SelectedService
                        // Reads transactionInfoReversal, which was set just above, so the result
                        // shown is the refund's result.
                        transactionResultString = getTransactionResultString(); //TransactionResult
                        // This branch never assigns modifiedTime. On a fresh object it is still
                        // null, so the refund's createdTime set above supplies the date.
                        strTxDate = getNexoDateString(); //TransactionDate
                        strTxTime = getNexoTimeString(); //TransactionTime
                        cardPan = transactionInfoReversal.getMaskedTrack2(); //CardPAN
                        panMask = transactionInfoReversal.getPanMask();
                        transactionSequenceCounter = transactionInfoReversal.getTransactionSequenceCounter();
                        origTransactionSequenceCounter = transactionInfoReversal.getOrigTransactionSequenceCounter();
                    }
                }
            }
            // Runs for both branches.
            vatList = getVatSummaries();
            // cardPan is read from the original transaction again whichever branch ran, while
            // panMask keeps the value from that branch.
            cardPan = trans.getMaskedTrack2(); //CardData
            // An empty or null track 2 leaves isApplicationSet false, and cardPan stays unmasked.
            isApplicationSet = (!TextUtils.isEmpty(cardPan)); //CardData
            if (isApplicationSet) { //mask the PAN
                // With a null or malformed mask, NexoTrack2 only swaps 'f' for 'x'. That holds
                // even on the customer copy.
                NexoTrack2 nexoTrack2 = new NexoTrack2(cardPan, panMask);
                cardPan = nexoTrack2.getNexoCardPan(isCustomerCopy); //CardData
            }
            {   //customer and merchants receipt
                balance = trans.getAvailOfflineSpendingAmountString(currency);
            }
        }
    }

    @Override
    public Long getCreatedTime() {
        // Prefers the transaction's own creation time and falls back to the order.
        Long createdTime = null;

        if (trans != null) {
            createdTime = trans.getCreatedTime();
        }

        if (createdTime == null && order != null) {
            // An order without a creation time yields 0 rather than null. The method returns null
            // only when the transaction has none and order is null.
            createdTime = order.isNotNullCreatedTime() ? order.getCreatedTime() : 0;
        }

        return createdTime;
    }

    //in format "HH:mm:ss"
    private String getNexoTimeString() {
        // Prefers modifiedTime and falls back to the createdTime field. If neither can be turned
        // into a Date, the exception is caught, logged, and null is returned instead of a time.
        String sDate;
        Date time = null;
        try {
            if (modifiedTime != null) {
                time = new Date(modifiedTime);
            } else {
                time = new Date(createdTime);
            }
            // Formatting uses Locale.US so that digits do not follow the device locale. For
            // example, 14:05:09 prints as "14:05:09".
            sDate = new SimpleDateFormat("HH:mm:ss", Locale.US).format(time);
        } catch (Exception e) {
            String sExc = e.toString();
            ALog.e(ReceiptData.class, "CREATE TIME IS MISSING " + sExc);
            sDate = null;
        }
        return sDate;
    }

    //in format "dd/MM/yyyy"
    private String getNexoDateString() {
        // Same fallback and failure handling as getNexoTimeString, but the output is a date. For
        // example, the 3rd of March prints as "03/03/yyyy" with the four-digit year.
        String sDate;
        Date time = null;
        try {
            if (modifiedTime != null) {
                time = new Date(modifiedTime);
            } else {
                time = new Date(createdTime);
            }
            sDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(time);
        } catch (Exception e) {
            String sExc = e.toString();
            ALog.e(ReceiptData.class, "CREATE TIME IS MISSING " + sExc);
            sDate = null;
        }
        return sDate;
    }

    /**
     * Resolves the service label. A refund receipt always shows CANCELLATION; otherwise the
     * transaction's selected service is used.
     */
    public String getSelectedServiceString() {
        String ret = null;
        SelectedService selectedService = null;

        if (isRefund) {
            selectedService = SelectedService.CANCELLATION;
        } else if (trans != null) {
            selectedService = trans.getSelectedService();
        }

        if (selectedService != null && !TextUtils.isEmpty(selectedService.name())) {
            // This is the enum's name lookup, so every SelectedService name reaching here must
            // exist in Service, or valueOf throws IllegalArgumentException.
            Service selectedServiceEntry = Service.valueOf(selectedService.name());
            // Entries with id 0 (NONE, CARDHOLDER_DETECTION) have no label, so the method returns
            // null for them.
            if (selectedServiceEntry != null && selectedServiceEntry.getId() > 0) {
                if (cardholderLanguageLocal == null) {
                    ret = context.getString(selectedServiceEntry.getId());
                } else {
                    // Built once and then shared with getTransactionResultString through the res
                    // field.
                    if (res == null) {
                        res = getLocalizedResources(context, cardholderLanguageLocal);
                    }

                    // If localized resources cannot be built, ret stays null. There is no fallback
                    // to the default context strings.
                    if (res != null) {
                        if (res.getString(selectedServiceEntry.getId()) == null) {
                            ret = selectedService.name();
                        } else {
                            ret = res.getString(selectedServiceEntry.getId());
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Mirrors getSelectedServiceString, mapping TransactionResult through Result. The reversal's
     * result is used only when a reversal was found and this is a refund receipt.
     */
    public String getTransactionResultString() {
        String ret = null;
        // define TransactionResult value
        TransactionResult transactionResult = null;
        if (transactionInfoReversal != null && isRefund) {
            transactionResult = transactionInfoReversal.getTransactionResult();
        } else if (trans != null) {
            transactionResult = trans.getTransactionResult();
        }

        if (transactionResult != null && !TextUtils.isEmpty(transactionResult.name())) {
            // As with Service, a TransactionResult name missing from Result makes valueOf throw.
            // NONE has id 0 and gives null.
            Result result = Result.valueOf(transactionResult.name());
            if (result != null && result.getId() > 0) {
                if (cardholderLanguageLocal == null) {
                    ret = context.getString(result.getId());
                } else {
                    if (res == null) {
                        res = getLocalizedResources(context, cardholderLanguageLocal);
                    }
                    if (res != null) {
                        if (res.getString(result.getId()) == null) {
                            ret = result.name();
                        } else {
                            ret = res.getString(result.getId());
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public String getMerchantAddressString(Merchant merchant) {
        if(merchant == null) {
            return null;
        }
        return merchant.getActiveAddress();
    }

    @Override
    public List<Calc.TaxSummary> getSortedTaxSummeryItems() {
        List<Calc.TaxSummary> sortedTaxSummeryItems = new ArrayList<>();
        if ((vatList != null) && (vatList.size() > 0)) {
            List<Calc.TaxSummary> sortedTaxSummeryFlatItems = new ArrayList<>();

            for (Calc.TaxSummary taxItm : vatList) {
                if (ReceiptGeneratorUtils.checkIfTaxRateIsFlatTax(taxItm.taxRate)) {
                    //collected to be added at the end of the list
                    sortedTaxSummeryFlatItems.add(taxItm);
                } else {
                    sortedTaxSummeryItems.add(taxItm);
                }
            }

            //add flat tax entries
            sortedTaxSummeryItems.addAll(sortedTaxSummeryFlatItems);
        }
        return sortedTaxSummeryItems;
    }

    @Override
    public String getApplicationPanSequenceNumber() {
        // Uses the reversal's value on refund receipts with a reversal and the transaction's value
        // otherwise. A null trans throws NullPointerException, which is caught below and yields
        // null.
        try {
            String strApsn = transactionInfoReversal != null && isRefund
                    ? transactionInfoReversal.getApplicationPanSequenceNumber()
                    : trans.getApplicationPanSequenceNumber();

            if (strApsn == null) {
                return null;
            } else if (Pattern.compile("[^0-9]").matcher(strApsn).find()) {
                // check if the value contain only digits
                return null;
            } else {
                // Hex-decodes the digits, then prints each byte as its two nibbles. For example,
                // "12" becomes byte 0x12, which becomes "1" and "2", giving "12".
                return getBcdString(strApsn);
            }
        } catch (Exception e) {
            ALog.e(NexoReceiptData.class, e, "Can't parse ApplicationPanSequenceNumber");
            return null;
        }
    }

    @Override
    public String getTransactionSequenceCounter() {
        // Returns null for an empty counter or one holding any non-digit, such as "00A1".
        // Otherwise the counter is returned unchanged.
        if (TextUtils.isEmpty(transactionSequenceCounter)) {
            return null;
        }

        try {
            if (Pattern.compile("[^0-9]").matcher(transactionSequenceCounter).find()) {
                // check if the value contain only digits
                return null;
            } else {
                return transactionSequenceCounter;
            }
        } catch (Exception e) {
            ALog.e(this, e, "Can't parse TransactionSequenceCounter");
            return null;
        }
    }

    @Override
    public String getOrigTransactionSequenceCounter() {
        // Same check as getTransactionSequenceCounter, applied to the original transaction's
        // counter.
        if (TextUtils.isEmpty(origTransactionSequenceCounter)) {
            return null;
        }

        try {
            if (Pattern.compile("[^0-9]").matcher(origTransactionSequenceCounter).find()) {
                // check if the value contain only digits
                return null;
            } else {
                return origTransactionSequenceCounter;
            }
        } catch (Exception e) {
            ALog.e(this, e, "Can't parse OrigTransactionSequenceCounter");
            return null;
        }
    }

    private String getBcdString(String strAsciiContent) throws Exception {
        byte[] aContent = Type.hexStringToByteArray(strAsciiContent);
        return getBcdString(aContent);
    }

    /**
     * Writes the two nibbles of one byte as decimal numbers, high nibble first.
     * StringBuffer.append takes the byte as an int.
     */
    private String getBcdString(byte nContent) throws Exception {
        StringBuffer result = new StringBuffer();

        //convert high nibble
        byte left = (byte) (nContent & 0xF0);
        // The byte is sign-extended to int before the shift, so the & 0xF below is what restricts
        // the result to 0-15. For example, 0x9A gives left 0x90 (-112), the shift gives
        // 0x0FFFFFF9, the cast gives -7, and the mask gives 9.
        byte temp = (byte) (left >>> 4);
        result.append((byte) (temp & 0xF));

        //convert low nibble
        byte right = (byte) (nContent & 0x0F);
        // right is always 0-15. For example, 0x9A gives 10, which would be printed as "10", but
        // the caller only passes digit nibbles.
        result.append(right);

        return result.toString();
    }

    /**
     * Concatenates the two-character output of every byte in order. An empty array gives "".
     */
    private String getBcdString(byte[] aContent) throws Exception {
        String result = "";

        for (int i = 0; i < aContent.length; i++) {
            result = result + getBcdString(aContent[i]);
        }
        return result;
    }

    /**
     * Ignores the CVM, helper and PIN arguments and returns the caller's flag unchanged.
     */
    @Override
    public boolean isRequiresCustomerSignature(boolean isCvmPending,
                                               SignatureHelperV3 signatureHelper,
                                               boolean isPinAbsent,
                                               boolean isRequiresCustomerSignature) {
        return isRequiresCustomerSignature;
    }

    @Override
    public boolean isRequiresMerchantSignature(boolean isCustomerSignRequired,
                                               boolean isRequiresMerchantSignature) {
        // A merchant signature is required only when the customer must sign and the caller also
        // asks for one.
        return isCustomerSignRequired && isRequiresMerchantSignature;
    }

    /**
     * Splits a track-2 string at its separator and masks the PAN part using a 7-byte hex mask.
     */
    private class NexoTrack2 {
        private String track2 = null;
        private String panMask = null;
        private int index = 0;

        public NexoTrack2(String track2, String panMask) {
            try {
                this.track2 = track2;
                this.panMask = panMask;

                // The first '=' wins even if a 'D' or 'd' appears earlier. The other two
                // separators are tried only when none is found. index stays 0 for a null track2,
                // or becomes -1 when no separator exists.
                if (track2 != null) {
                    // check if separator '=' is part of the string
                    index = track2.indexOf('=');

                    // check if separator 'D' is part of the string
                    if (index == -1) {
                        index = track2.indexOf('D');
                    }

                    // check if separator 'd' is part of the string
                    if (index == -1) {
                        index = track2.indexOf('d');
                    }
                }
            } catch (Exception e) {
                ALog.e(NexoReceiptData.class, e, "BCD ERROR");
            }
        }

        public String getNexoCardPan(boolean isCustomerCopy) {
            // index 0 (no PAN before the separator, or a null track2) and index -1 (no separator)
            // both give null.
            if (track2 != null && index > 0) {
                String originalText = track2.substring(0, index);
                if (TextUtils.isEmpty(originalText)) {
                    return null;
                }

                //replace all 'f' nibbles with 'x'
                originalText = originalText.replace("f", "x");

                //extract mask values
                StringBuffer maskStart = new StringBuffer();
                StringBuffer maskEnd = new StringBuffer();

                boolean shouldHideDigits = false;
                byte[] panMaskBytes;

                // Bytes 0-2 become a 24-bit string of bits for the start of the PAN, and bytes 3-5
                // become one for the end. Byte 6 is read only for its high bit, which forces
                // masking. A mask of any other length leaves both buffers empty, so no masking
                // happens.
                if (!TextUtils.isEmpty(panMask)
                        && (panMaskBytes = Type.hexStringToByteArray(panMask)) != null
                        && panMaskBytes.length == 7) {

                    shouldHideDigits = (panMaskBytes[6] & 0x80) != 0;

                    // First three bytes are used to determine if start digits should be hidden or not
                    // Next three bytes are used to determine if end digits should be hidden or not
                    for (int i = 0; i < panMaskBytes.length; ++i) {
                        if (i < 3) {
                            //We need to hide from the front
                            maskStart.append(String.format(Locale.US, "%8s", Integer.toBinaryString(panMaskBytes[i] & 0xFF)).replace(' ', '0'));
                            continue;
                        }

                        if (i < 6) {
                            //We need to hide from the back
                            maskEnd.append(String.format(Locale.US, "%8s", Integer.toBinaryString(panMaskBytes[i] & 0xFF)).replace(' ', '0'));
                            continue;
                        }

                        //Last byte determines if we should hide digits, covered by shouldHideDigits
                        break;
                    }
                }

                // Masking runs on the customer copy, or when the mask's flag bit is set. It also
                // needs a parsed mask.
                if ((isCustomerCopy || shouldHideDigits) && maskStart.length() > 0 && maskEnd.length() > 0) {
                    StringBuffer newTrack2Start = new StringBuffer();
                    StringBuffer newTrack2End = new StringBuffer();
                    String maskStartStr = maskStart.toString();
                    String maskEndStr = maskEnd.toString();
                    //First we mask the start digits
                    for (int i = 0; (i < originalText.length() && i < maskStartStr.length()); ++i) {
                        if ('0' == maskStartStr.charAt(i)) {
                            newTrack2Start.append('x');
                        } else {
                            newTrack2Start.append(originalText.charAt(i));
                        }
                    }

                    //Then we mask the end digits, walking backwards
                    for (int i = 0; (i < originalText.length() && i < maskEndStr.length()); ++i) {
                        if ('0' == maskEndStr.charAt((maskEndStr.length() - 1) - i)) {
                            newTrack2End.append('x');
                        } else {
                            newTrack2End.append(originalText.charAt(originalText.length() - 1 - i));
                        }
                    }

                    StringBuffer maskedPanSb = new StringBuffer();
                    final String newTrack2StartS = newTrack2Start.toString();
                    final String newTrack2EndS = newTrack2End.reverse().toString();
                    // Both parts reach full length only when the PAN has at most 24 digits. A
                    // longer PAN is returned with only the 'f' replacement.
                    if (originalText.length() == newTrack2StartS.length() && originalText.length() == newTrack2EndS.length()) {

                        //merge both masked parts, a digit stays visible if either part shows it
                        for (int i = 0; i < originalText.length(); ++i) {
                            final char resolvedChar;
                            if ('x' != newTrack2StartS.charAt(i)) {
                                resolvedChar = newTrack2StartS.charAt(i);
                            } else if ('x' != newTrack2EndS.charAt(i)) {
                                resolvedChar = newTrack2EndS.charAt(i);
                            } else {
                                resolvedChar = 'x';
                            }
                            maskedPanSb.append(resolvedChar);
                        }
                        return maskedPanSb.toString();
                    } else {
                        return originalText;
                    }
                } else {
                    //only the 'f' replacement done above is needed
                    return originalText;
                }
            }
            return null;
        }
    }

    /**
     * Maps each service name to a byte code and a receipt label resource. An id of 0 means the
     * service has no label.
     */
    public enum Service {
        NONE((byte) 0x00, 0),
        PAYMENT((byte) 0x01, R.string.nexo_Msg10_payment),
        PAYMENT_WITH_CASHBACK((byte) 0x01, R.string.nexo_Msg13_payment_cashback),
        REFUND((byte) 0x02, R.string.nexo_Msg11_refund),
        CANCELLATION((byte) 0x03, R.string.nexo_Msg12_cancellation),
        PRE_AUTH((byte) 0x04, R.string.nexo_Msg15_pre_authorisation),
        UPDATE_PRE_AUTH((byte) 0x05, R.string.nexo_Msg15_pre_authorisation),
        PAYMENT_COMPLETION((byte) 0x06, R.string.nexo_Msg10_payment),
        CASH_ADVANCE((byte) 0x07, R.string.nexo_Msg14_cash_advance),
        DEFERRED_PAYMENT((byte) 0x08, R.string.nexo_Msg10_payment),
        DEFERRED_PAYMENT_COMPLETION((byte) 0x09, R.string.nexo_Msg10_payment),
        VOICE_AUTHORISATION((byte) 0x10, R.string.nexo_Msg10_payment),
        CARDHOLDER_DETECTION((byte) 0x11, 0),
        TOKEN_REQUEST((byte) 0x50, R.string.transaction_desc_token_request),
        VERIFICATION((byte) 0x51, R.string.transaction_desc_verification);

        byte value;
        int id;

        Service(byte value, int id) {
            this.value = value;
            this.id = id;
        }

        /**
         * Linear search by code. PAYMENT and PAYMENT_WITH_CASHBACK share 0x01, so that code is
         * resolved by cashback: for example, 0x01 with cashback 500 gives PAYMENT_WITH_CASHBACK,
         * and with cashback 0 gives PAYMENT. An unknown code gives null.
         */
        public static Service valueOf(byte nValue, long cashback) {
            for (Service elem : values()) {
                if (elem.getValue() == nValue) {
                    if (elem.getValue() == PAYMENT.getValue()) {
                        return cashback > 0 ? PAYMENT_WITH_CASHBACK : PAYMENT;
                    } else {
                        return elem;
                    }
                }
            }
            return null;
        }

        int getId() {
            return id;
        }

        byte getValue() {
            return value;
        }
    }

    /**
     * Maps each transaction result name to a byte code and a label resource. NONE has no label.
     */
    public enum Result {
        APPROVED((byte) 0x00, R.string.nexo_Msg20_approved),
        DECLINED((byte) 0x01, R.string.nexo_Msg21_decline),
        ABORTED((byte) 0x02, R.string.nexo_Msg22_aborted),
        VOICE_AUTHORISATION((byte) 0x03, R.string.nexo_Msg23_voice_authorisation),
        PAYMENT_PART_ONLY((byte) 0x04, R.string.nexo_Msg24_payment_part_only),
        PARTIALLY_APPROVED((byte) 0x05, R.string.nexo_Msg25_partially_approved),
        NONE((byte) 0x99, 0);

        byte value;
        int id;

        Result(byte value, int id) {
            this.value = value;
            this.id = id;
        }

        /**
         * Returns the first constant whose code matches, or null. It is declared on instances, so
         * it must be called through an existing constant.
         */
        Result valueOf(byte nValue) {
            for (Result elem : values()) {
                if (elem.getValue() == nValue) {
                    return elem;
                }
            }
            return null;
        }

        int getId() {
            return id;
        }

        byte getValue() {
            return value;
        }
    }
}
