/*
 * Stored payment record that extends Payment with the employee, refunded amount, state, offline
 * flag, refunded tax amounts and a nested Card holding gateway and verification results. Its card
 * and paymentExtraData fields hide the inherited fields of the same names, so which field is read
 * depends on the static type of the reference.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.AVSResult;
import com.calvotro.core.CardType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.taxrates.TaxableAmountRate;

import java.util.List;
import java.util.Map;

public class PaymentRecord extends Payment {

    public static class Card {
        public String applicationLabel;
        public String applicationIdentifier;
        public Map<String, String> verificationResponses = null;
        public String cardholderName;
        public String maskedPan;
        public GatewayResult gatewayResult;
        public String statusCode;
        public AVSResult avsResult;
        public String token;
        public String cvmResult;

        public boolean isAuth;

        public String authCode;
        public String referenceId;
        public CardType type;
        public String entryType;
        public TxType txType;
        public String transactionNo;

        public VaultedCard vaultedCard;

        public Double availableOfflineSpendingAmount;

        public Map<String, String> extra = null;
    }

    public String employeeId;

    /**
     * Starts at 0, so a record without refunds reads as nothing refunded.
     */
    public long amountRefunded = 0;

    public State state;

    public boolean offline;

    public Card card;

    public List<TaxableAmountRate> taxableAmountRefunds;

    public Map<String, String> paymentExtraData;
}
