/*
 * Card data captured for a payment: number parts, expiry and CVV, cardholder and address fields,
 * raw and masked track data, entry-mode flags such as manual, fallback and QR code, and links to
 * terminal group, DCC and transaction data. The primitive boolean flags default to false, so a
 * card whose flags were never set reads as not encrypted, not manual and not prepaid.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.terminal.TerminalGroupData;
import com.calvotro.core.api.terminal.fd40.TransactionData;

public class PaymentCard {

    public String fingerprint;

    /*
     * First and last 4 digits of the card number.
     */
    public String first4;
    public String last4;
    public String zip;
    public String countryCode;

    public String pan;

    public String cvv;
    public String exp;

    /*
     * The name of the cardholder.
     */
    public String cardholderName;

    public String streetAddress;

    public String uniqueToken;

    public String deviceSerial;

    public String transactionNo;

    public String promoCode;

    public CardFunction cardFunction;

    public boolean encrypted;

    /**
     * Raw tracks sit beside their masked forms as separate fields, and nothing here derives one
     * set from the other.
     */
    public String track1;
    public String track2;
    public String track3;
    public String maskedTrack1;
    public String maskedTrack2;
    public String maskedTrack3;

    public boolean qrCode;

    public boolean manualEntered;

    public boolean isAuth;

    public boolean isFallback;

    public String firstName;
    public String lastName;

    public boolean async;
    public String dukptSerial;
    public String swipeStatus;
    public boolean isPrepaid;

    public TransactionData transactionData;

    public TerminalGroupData terminalGroupData;

    public DCCInfo dccInfo;

    public boolean hasUnsupportedAid;
}
