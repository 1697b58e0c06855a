/*
 * Answers content-provider call requests for payment card data by reading the synced payload
 * through the base provider's get call and filtering it. Each recognised method name in call reads
 * its inputs from the extras Bundle, then either calls a private lookup helper or filters inline.
 * It returns a Bundle that is empty when the inputs are invalid or nothing matches. Every helper
 * turns the raw byte payload into a PaymentCardResponse through one parser that keeps the last
 * parsed result, so repeated lookups on the same byte array skip reparsing. Unrecognised method
 * names go to the base provider unchanged.
 */
package com.calvotro.engine.paymentcardconfig;

import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.simplesync.SimpleSyncProvider;
import com.calvotro.sdk.v3.regionalization.EMVSource;
import com.calvotro.sdk.v3.regionalization.PaymentCardAid;
import com.calvotro.sdk.v3.regionalization.PaymentCardConfig;
import com.calvotro.sdk.v3.regionalization.PaymentCardPlan;
import com.calvotro.sdk.v3.regionalization.PaymentCardRange;
import com.calvotro.sdk.v3.regionalization.PaymentCardResponse;

import java.util.ArrayList;
import java.util.List;

public class PaymentCardConfigProvider extends SimpleSyncProvider {
    public static final String AUTHORITY = "com.calvotro.paymentcardconfig";

    /**
     * Last byte array that was parsed, paired with dataPaymentCardResponse below. The two are only
     * updated together, after a successful parse.
     */
    private byte[] data = null;
    /**
     * Parsed form of data. It is returned as-is when the same array instance comes back from the
     * base provider.
     */
    private PaymentCardResponse dataPaymentCardResponse;

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A non-empty card symbol takes precedence; the bin is only read when no symbol is given.
        if ("get_card_config".equals(method)) {
            Bundle result = new Bundle();
            String symbol = extras.getString("extra_card_symbol", "");
            PaymentCardConfig paymentCardConfigResult = null;
            if (!TextUtils.isEmpty(symbol)) {
                paymentCardConfigResult = getPaymentCardConfigBySymbol(arg, extras, symbol);
            } else {
                String bin = extras.getString("extra_bin", "");
                // Fewer than six digits is rejected with an empty result, so the caller sees no
                // extra_card_data key.
                if (bin.length() < 6) {
                    ALog.e(this, "invalid bin argument %s", bin);
                    return result;
                }
                // Right-pads to eight digits so the bin compares against eight-digit range bounds,
                // for example "411111" becomes "41111100". A bin longer than eight characters is
                // kept whole.
                while (bin.length() < 8) {
                    bin += "0";
                }
                // If the padded bin is not numeric, or is above 2147483647, parsing fails and the
                // lookup still runs with 0.
                Integer binInteger = 0;
                try {
                    binInteger = Integer.valueOf(bin);
                } catch (NumberFormatException e) {
                    ALog.e(this, e, "error converting to integer bin %s", bin);
                }
                paymentCardConfigResult = getPaymentCardConfigByBin(arg, extras, binInteger);
            }
            // No match leaves the Bundle empty rather than holding a null parcelable.
            if (paymentCardConfigResult != null) {
                result.putParcelable("extra_card_data", paymentCardConfigResult);
            }
            return result;
        } else if ("get_card_plans".equals(method)) {
            Bundle result = new Bundle();
            String cardSymbol = extras.getString("extra_card_symbol", "");
            if (TextUtils.isEmpty(cardSymbol)) {
                ALog.e(this, "invalid cardSymbol argument");
                return result;
            }
            // The payload is read once here and filtered inline. The configs and ranges lists must
            // also be present, even though only the plans are used.
            Bundle response = super.call("get", arg, extras);
            if (response == null || !response.containsKey("data")) {
                return result;
            }
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardConfigs() == null ||
                paymentCardResponse.getPaymentCardRanges() == null ||
                paymentCardResponse.getPaymentCardPlans() == null) {
                return result;
            }
            List<PaymentCardPlan> plans = new ArrayList<PaymentCardPlan>();
            for (PaymentCardPlan pcp : paymentCardResponse.getPaymentCardPlans()) {
                if (pcp.getCardSymbol().equals(cardSymbol)) {
                    plans.add(pcp);
                }
            }
            // Only the plans list is set on the new response, so a caller reading configs or
            // ranges from extra_card_plans gets whatever a fresh PaymentCardResponse holds.
            PaymentCardResponse res = new PaymentCardResponse();
            res.setPaymentCardPlans(plans);
            result.putParcelable("extra_card_plans", res);
            return result;
        } else if ("get_all_card_config".equals(method)) {
            Bundle result = new Bundle();
            Bundle response = super.call("get", arg, extras);
            if (response == null || !response.containsKey("data")) {
                return result;
            }
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardConfigs() == null ||
                paymentCardResponse.getPaymentCardRanges() == null) {
                return result;
            }

            // An empty entitlement returns the whole parsed response, which is the same object
            // kept in dataPaymentCardResponse.
            String entitlement = extras.getString("extra_entitlement", "");
            if (TextUtils.isEmpty(entitlement)) {
                result.putParcelable("extra_all_card_config", paymentCardResponse);
            } else {
                // filter
                List<PaymentCardConfig> pcl = new ArrayList<PaymentCardConfig>();
                for (PaymentCardConfig pc : paymentCardResponse.getPaymentCardConfigs()) {
                    // When a filter is given, configs with no entitlement never match, and the
                    // returned response carries only the filtered configs.
                    if(!TextUtils.isEmpty(pc.getEntitlement()) && pc.getEntitlement().equals(entitlement)) {
                        pcl.add(pc);
                    }
                }
                PaymentCardResponse res = new PaymentCardResponse();
                res.setPaymentCardConfigs(pcl);
                result.putParcelable("extra_all_card_config", res);
            }
            return result;
        } else if ("get_card_ranges".equals(method)) {
            Bundle result = new Bundle();
            // Same bin rules as get_card_config: at least six digits, padded to eight, and 0 if
            // parsing fails.
            String bin = extras.getString("extra_bin", "");
            if (bin.length() < 6) {
                ALog.e(this, "invalid bin argument %s", bin);
                return result;
            }
            while (bin.length() < 8) {
                bin += "0";
            }
            Integer binInteger = 0;
            try {
                binInteger = Integer.valueOf(bin);
            } catch (NumberFormatException e) {
                ALog.e(this, e, "error converting to integer bin %s", bin);
            }
            // The first range whose inclusive bounds contain the bin is returned under
            // extra_card_ranges.
            PaymentCardRange paymentCardRangeResult = getPaymentCardRangeByBin(arg, extras, binInteger);
            if (paymentCardRangeResult != null) {
                result.putParcelable("extra_card_ranges", paymentCardRangeResult);
            }
            return result;
        } else if ("get_card_aid".equals(method)) {
            Bundle result = new Bundle();
            List<PaymentCardAid> paymentCardAids = null;

            String cardAid = extras.getString("extra_card_aid", "");
            String txAid = extras.getString("extra_tx_aid", "");
            String emvSourceName = extras.getString("extra_emv_source", "");
            String cardSymbol = extras.getString("extra_card_symbol", "");

            // The source must be an exact EMVSource constant name. Enum.valueOf throws
            // IllegalArgumentException for an empty or unknown name, which ends the call with an
            // empty result.
            EMVSource emvSource;
            try {
                emvSource = EMVSource.valueOf(emvSourceName);
            } catch (IllegalArgumentException e) {
                ALog.e(this, "invalid emvSource argument");
                return result;
            }

            // At least one lookup key is required.
            if (TextUtils.isEmpty(cardSymbol) && TextUtils.isEmpty(cardAid) && TextUtils.isEmpty(txAid)) {
                ALog.e(this, "invalid cardSymbol, cardLabel and aid arguments");
                return result;
            }

            // Lookup precedence is card symbol, then both AIDs together, then the transaction AID
            // alone. A card AID given on its own selects no branch and leaves the list null, so
            // the result stays empty.
            if (!TextUtils.isEmpty(cardSymbol)) {
                paymentCardAids = getCardAidsByCardSymbol(arg, extras, emvSource, cardSymbol);
            } else if (!TextUtils.isEmpty(cardAid) && !TextUtils.isEmpty(txAid)) {
                // The transaction AID is matched against each entry's aid, and the card AID value
                // against its application label.
                paymentCardAids = getCardAidsByIdAndLabel(arg, extras, emvSource, txAid, cardAid);
            } else if (!TextUtils.isEmpty(txAid)) {
                paymentCardAids = getCardAidsById(arg, extras, emvSource, txAid);
            }

            if (paymentCardAids != null) {
                // The cast holds because every helper builds its list as an ArrayList. An empty
                // list is still put, which tells the caller the data was read but nothing matched.
                result.putParcelableArrayList("extra_card_aids", (ArrayList<PaymentCardAid>)paymentCardAids);
            }
            return result;
        } else {
            return super.call(method, arg, extras);
        }
    }

    /**
     * Returns null when the payload cannot be parsed. This includes a null array, since new String
     * on null throws and is caught here. The bytes are decoded with the platform default charset.
     */
    private PaymentCardResponse getPaymentCardResponse(byte[] data) {
        PaymentCardResponse res = null;
        try {
            // optimize to be called multiple times using the same data
            if (this.data != null && this.data == data && dataPaymentCardResponse != null) {
                return dataPaymentCardResponse;
            }
            // The response is assigned before data, so a failed parse leaves both fields holding
            // the previous pair.
            dataPaymentCardResponse =  new PaymentCardResponse(new String(data));
            this.data = data;
            res = dataPaymentCardResponse;
        } catch(Exception e) {
            ALog.e(this, e , "error parse PaymentCardResponse");
        }
        return res;
    }

    /**
     * Returns the first config whose symbol equals the given one, or null. It also requires the
     * ranges list to be present.
     */
    private PaymentCardConfig getPaymentCardConfigBySymbol(String arg, Bundle extras, String symbol) {
        Bundle response = super.call("get", arg, extras);
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardConfigs() == null ||
                paymentCardResponse.getPaymentCardRanges() == null) {
                return null;
            }
            for (PaymentCardConfig pc : paymentCardResponse.getPaymentCardConfigs()) {
                if (pc.getSymbol().equals(symbol)) {
                    return pc;
                }
            }
        }
        return null;
    }

    /**
     * Works in two stages: find the first range containing the bin, then the first config whose
     * symbol equals that range's card symbol. For example, bin 41111100 with a range low
     * "40000000" and high "49999999" passes both bound checks, and that range's symbol then
     * selects the config.
     */
    private PaymentCardConfig getPaymentCardConfigByBin(String arg, Bundle extras, Integer bin) {
        Bundle response = super.call("get", arg, extras);
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardConfigs() == null ||
                paymentCardResponse.getPaymentCardRanges() == null) {
                return null;
            }
            PaymentCardRange pcr = null;
            for (PaymentCardRange pcRange : paymentCardResponse.getPaymentCardRanges()) {
                try {
                    Integer low = Integer.valueOf(pcRange.getLow());
                    Integer high = Integer.valueOf(pcRange.getHigh());
                    // Both bounds are inclusive, so a bin equal to low or high matches.
                    if (bin < low) continue;
                    if (bin > high) continue;
                    pcr = pcRange;
                    break;
                } catch(NumberFormatException e) {
                    ALog.e(this, e, "error converting low/high values %s %s",pcRange.getLow(), pcRange.getHigh());
                }
            }
            // A matched range whose symbol has no config still yields null.
            if (pcr != null) {
                for (PaymentCardConfig pc : paymentCardResponse.getPaymentCardConfigs()) {
                    if (pcr.getCardSymbol().equals(pc.getSymbol())) {
                        return pc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies the same inclusive bound test as getPaymentCardConfigByBin, but returns the range
     * itself, or null when none matches.
     */
    private PaymentCardRange getPaymentCardRangeByBin(String arg, Bundle extras, Integer bin) {
        Bundle response = super.call("get", arg, extras);
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardConfigs() == null ||
                paymentCardResponse.getPaymentCardRanges() == null) {
                return null;
            }
            for (PaymentCardRange pcRange : paymentCardResponse.getPaymentCardRanges()) {
                try {
                    Integer low = Integer.valueOf(pcRange.getLow());
                    Integer high = Integer.valueOf(pcRange.getHigh());
                    if (bin < low) continue;
                    if (bin > high) continue;
                    return pcRange;
                } catch(NumberFormatException e) {
                    ALog.e(this, e, "error converting low/high values %s %s",pcRange.getLow(), pcRange.getHigh());
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no payload or no AID list, and an empty list when the data has no
     * entry for this source and AID.
     */
    private List<PaymentCardAid> getCardAidsById(String arg, Bundle extras, EMVSource emvSource, String aid) {
        Bundle response = super.call("get", arg, extras);
        List<PaymentCardAid> paymentCardAids = new ArrayList<PaymentCardAid>();
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardAids() == null) {
                return null;
            }
            for (PaymentCardAid pcAid : paymentCardResponse.getPaymentCardAids()) {
                // An entry must match both the EMV source and the AID exactly.
                if (pcAid.getEmvSource().equals(emvSource) && pcAid.getAid().equals(aid)) {
                    paymentCardAids.add(pcAid);
                }
            }
            return paymentCardAids;
        }
        return null;
    }

    /**
     * Same null and empty rules as getCardAidsById, with the extra condition that the entry's
     * application label equals label.
     */
    private List<PaymentCardAid> getCardAidsByIdAndLabel(String arg, Bundle extras, EMVSource emvSource, String aid, String label) {
        Bundle response = super.call("get", arg, extras);
        List<PaymentCardAid> paymentCardAids = new ArrayList<PaymentCardAid>();
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardAids() == null) {
                return null;
            }
            for (PaymentCardAid pcAid : paymentCardResponse.getPaymentCardAids()) {
                String appLabel = pcAid.getAppLabel();
                if (pcAid.getEmvSource().equals(emvSource) &&
                        pcAid.getAid().equals(aid) &&
                        appLabel != null &&
                        appLabel.equals(label)) {
                    paymentCardAids.add(pcAid);
                }
            }
            return paymentCardAids;
        }
        return null;
    }

    /**
     * Keeps the entries for the given EMV source whose card symbol equals cardSymbol. It returns
     * null when there is no payload or no AID list.
     */
    private List<PaymentCardAid> getCardAidsByCardSymbol(String arg, Bundle extras, EMVSource emvSource, String cardSymbol) {
        Bundle response = super.call("get", arg, extras);
        List<PaymentCardAid> paymentCardAids = new ArrayList<PaymentCardAid>();
        if(response != null && response.containsKey("data")) {
            PaymentCardResponse paymentCardResponse = getPaymentCardResponse(response.getByteArray("data"));
            if (paymentCardResponse == null ||
                paymentCardResponse.getPaymentCardAids() == null) {
                return null;
            }
            for (PaymentCardAid pcAid : paymentCardResponse.getPaymentCardAids()) {
                if (pcAid.getEmvSource().equals(emvSource) && pcAid.getCardSymbol().equals(cardSymbol)) {
                    paymentCardAids.add(pcAid);
                }
            }
            return paymentCardAids;
        }
        return null;
    }

}
