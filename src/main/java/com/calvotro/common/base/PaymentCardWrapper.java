/*
 * Builds payment card objects from several sources, namely swiped or typed track data, encrypted
 * card reader results, manual entry and EMV transaction data, filling the inherited PaymentCard
 * fields and offering masked views of them. The track, manual and swipe factories either parse
 * data themselves or ask PaymentCardHelper for names, expiry, last four and first six digits, then
 * funnel into the long constructor, which strips sentinel characters from every track. The EMV
 * path sets fields directly and derives its token by hashing track 2. getFullMaskedPan and
 * getMaskedExp reparse the masked track 2 through createFromTrackData.
 */
package com.calvotro.common.base;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.util.Hex;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.terminal.fd40.TransactionData;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A wrapper for PaymentCard used to translate between card reader representation to the presentation representation
 * of a card.
 */
public class PaymentCardWrapper extends PaymentCard {
    public PaymentCardWrapper() {}

    /**
     * Central constructor for the track, manual and swipe factories; raw and masked tracks pass
     * through cleanTrack, other values are stored as given, async and isFallback start false, and
     * EMV-only fields such as isAuth or qrCode are left untouched.
     */
    public PaymentCardWrapper(
            String track1
            , String track2
            , String track3
            , boolean encrypted
            , String maskedTrack1
            , String maskedTrack2
            , String maskedTrack3
            , String uniqueToken

            // Payment card attributes:
            , String pan
            , String firstName
            , String lastName
            , String countryCode
            , String exp
            , String streetAddress
            , String zip
            , String cvv
            , String last4
            , String first6

            // More from SwipeResultInterface:
            , String dukptSerial
            , String swipeStatus
            , String fingerprint
            , String deviceSerial

            // Extra fields:
            , boolean isManualEntered
            , String track1Name) {
        this.track1 = cleanTrack(track1);
        this.track2 = cleanTrack(track2);
        this.track3 = cleanTrack(track3);
        this.encrypted = encrypted;
        this.maskedTrack1 = cleanTrack(maskedTrack1);
        this.maskedTrack2 = cleanTrack(maskedTrack2);
        this.maskedTrack3 = cleanTrack(maskedTrack3);
        this.uniqueToken = uniqueToken;

        this.pan = pan;
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryCode = countryCode;
        this.exp = exp;
        this.streetAddress = streetAddress;
        this.zip = zip;
        this.cvv = cvv;
        this.last4 = last4;
        // The first6 argument lands in the inherited first4 field, which getFirst6 returns; both
        // names refer to this one value.
        this.first4 = first6;

        this.dukptSerial = dukptSerial;
        this.swipeStatus = swipeStatus;
        this.fingerprint = fingerprint;
        this.deviceSerial = deviceSerial;

        this.manualEntered = isManualEntered;

        this.async = false;
        this.isFallback = false;

        this.cardholderName = track1Name;
    }
	
    /**
     * Field-by-field copy of another card, including the EMV fields; tracks are taken as stored
     * without cleanTrack, and object fields such as transactionData are shared references.
     */
    public PaymentCardWrapper(PaymentCard card){
        this.track1 = card.track1;
        this.track2 = card.track2;
        this.track3 = card.track3;
        this.encrypted = card.encrypted;
        this.maskedTrack1 = card.maskedTrack1;
        this.maskedTrack2 = card.maskedTrack2;
        this.maskedTrack3 = card.maskedTrack3;
        this.uniqueToken = card.uniqueToken;
        this.pan = card.pan;
        this.firstName = card.firstName;
        this.lastName = card.lastName;
        this.countryCode = card.countryCode;
        this.exp = card.exp;
        this.streetAddress = card.streetAddress;
        this.zip = card.zip;
        this.cvv = card.cvv;
        this.last4 = card.last4;
        this.first4 = card.first4;

        this.dukptSerial = card.dukptSerial;
        this.swipeStatus = card.swipeStatus;
        this.fingerprint = card.fingerprint;
        this.deviceSerial = card.deviceSerial;

        this.manualEntered = card.manualEntered;

        this.async = card.async;
        this.isFallback = card.isFallback;

        //For emv cards
        this.isAuth = card.isAuth;
        this.isPrepaid = card.isPrepaid;
        this.cardFunction = card.cardFunction;
        this.transactionData = card.transactionData;
        this.terminalGroupData = card.terminalGroupData;
        this.qrCode = card.qrCode;
        this.transactionNo = card.transactionNo;

        this.cardholderName = card.cardholderName;
    }

    public PaymentCardWrapper(TransactionData transactionData) {
        // transactionData is set first, before this card is passed to the helper lookups below
        this.transactionData = transactionData;
        this.track1 = null;
        // Track 2 holds the encrypted EMV tag 57 value and the masked track 2 the masked tag 57
        // value, which is why encrypted is set true.
        this.track2 = transactionData.transArmorEncryptedEmvTag57;
        this.track3 = null;
        this.encrypted = true;
        this.maskedTrack1 = null;
        this.maskedTrack2 = transactionData.iccMaskedEmv57;
        this.maskedTrack3 = null;
        // Must follow the track2 assignment, since the token is a hash of track2 and an earlier
        // call would see null and return an empty string.
        this.uniqueToken = generateUniqueToken();
        this.pan = null;
        // The helper lookups receive this partly built card, so they see transactionData and the
        // track fields set above; cardholderName is not set on this path.
        this.firstName = PaymentCardHelper.getFirstName(this);
        this.lastName = PaymentCardHelper.getLastName(this);
        this.countryCode = null;
        this.exp = PaymentCardHelper.getExpiration(this);
        this.streetAddress = null;
        this.zip = null;
        this.cvv = null;
        this.last4 = PaymentCardHelper.getLast4(this);
        this.first4 = PaymentCardHelper.getFirst6(this);

        this.dukptSerial = transactionData.transArmorKeyId;
        this.swipeStatus = null;
        this.fingerprint = null;
        this.deviceSerial = null;
        this.manualEntered = false;
        this.async = false;
        this.isFallback = false;
    }

    /**
     * Hashes the UTF-8 bytes of track2 with SHA-256 and renders the 32-byte digest as 64 lowercase
     * hex characters; a null track2 yields an empty string. Both checked exceptions are rethrown
     * unchecked, and Java platforms are required to support SHA-256 and UTF-8.
     */
    private String generateUniqueToken() {
        if (track2 == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digestResult = digest.digest(track2.getBytes("UTF-8"));
            return new Hex(digestResult).toString(null, Hex.Case.LOWER);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setAsyc(boolean async) {
        this.async = async;
    }

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }

    public String getTrack1() {
        return track1;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public String getMaskedTrack1() {
        return maskedTrack1;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public String getMaskedTrack3() {
        return maskedTrack3;
    }

    public String getUniqueToken() {
        return uniqueToken;
    }

    public String getPan() {
        return pan;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getExp() {
        return exp;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getZip() {
        return zip;
    }

    public String getCvv() {
        return cvv;
    }

    public String getLast4() {
        return last4;
    }

    /**
     * Returns the first4 field, which the constructors fill with the first six digits.
     */
    public String getFirst6() {
        return first4;
    }

    public String getDukptSerial() {
        return dukptSerial;
    }

    public String getSwipeStatus() {
        return swipeStatus;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Treats missing names as empty and trims, so a null first name with last name DOE gives DOE
     * without a leading space, and two nulls give an empty string.
     */
    public String getFullName() {
        String firstName = getFirstName();
        String lastName = getLastName();

        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        return String.format(Locale.US, "%s %s", firstName, lastName).trim();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public boolean isManualEntered() {
        return manualEntered;
    }

    /**
     * The result is twelve X characters plus four more; with no masked track 2 the stored last4
     * supplies the tail, otherwise the last four characters of the pan parsed from that track.
     */
    public String getFullMaskedPan() {
        String mask = "XXXXXXXXXXXX"; // Only display the last 4
        String last4Mask = "XXXX";

        if (maskedTrack2 == null || "".equals(maskedTrack2)) {
            last4Mask = this.getLast4();
        } else {
            try {
                // createFromTrackData returns null or throws on track text it cannot parse, and
                // either way the catch keeps the XXXX placeholder; e.g. masked track
                // 411111******1111=2512 yields pan 411111******1111 and result XXXXXXXXXXXX1111.
                String maskedPan = createFromTrackData("", maskedTrack2, "").getPan();
                last4Mask = maskedPan.substring(maskedPan.length() - 4, maskedPan.length());
            } catch (Exception e) {
                // We got a malformed masked track.
                // Not a lot we can do at this point.
            }
        }

        return mask + last4Mask;
    }

    /**
     * Reparses the masked track 2 and returns its expiry in the month-first order
     * createFromTrackData produces, or XXXX when the track is absent or cannot be parsed,
     * including a null parse result.
     */
    public String getMaskedExp() {
        String maskedExp = "XXXX";
        if (maskedTrack2 == null || "".equals(maskedTrack2)) {
            return maskedExp;
        } else {
            try {
                maskedExp = createFromTrackData("", maskedTrack2, "").getExp();
            } catch (Exception e) {
                maskedExp = "XXXX";
            }
            return maskedExp;
        }
    }

    public static PaymentCardWrapper createFromTrackData(String track1, String track2, String track3) {
        // Track text shorter than 15 characters or lacking its field separator, = for track 2 and
        // ^ for track 1, is treated as empty before parsing.
        if (track2 == null || !track2.contains("=") || track2.length() < 15) {
            track2 = "";
        }
        if (track1 == null || !track1.contains("^") || track1.length() < 15) {
            track1 = "";
        }

        // Starts each track at its start sentinel, % for track 1 and ; for track 2, so characters
        // before it are dropped; a track without the sentinel is kept whole.
        int track1Start = track1.indexOf((int) '%');
        String track1actual = track1Start < 0 ? track1 : track1.substring(track1Start);
        int track2Start = track2.indexOf((int) ';');
        String track2actual = track2Start < 0 ? track2 : track2.substring(track2Start);

        String pan = "";
        String expiration = "";
        // Track 2 wins when both are present; the first four characters after = are swapped in
        // pairs, turning the standard year-month 2512 into month-year 1225.
        if (!"".equals(track2actual)) {
            String[] track2Bits = track2actual.split("=");
            pan = stripLeading(track2Bits[0], ";");
            expiration = track2Bits[1].substring(2, 4) + track2Bits[1].substring(0, 2);
        } else if (!"".equals(track1actual)) {
            // Track 1 fields split on ^; the first keeps the account number after % and a
            // one-character format code that substring(1) removes, and the third starts with the
            // expiry, e.g. %B4111111111111111^DOE/JOHN^2512 gives pan 4111111111111111 and expiry
            // 1225.
            String[] track1Bits = track1actual.split("\\^");
            pan = stripLeading(track1Bits[0], "%").substring(1);
            expiration = track1Bits[2].substring(2, 4) + track1Bits[2].substring(0, 2);
        } else {
            // Neither track passed validation, so no card is built and callers get null.
            return null;
        }

        String firstName = PaymentCardHelper.getFirstNameFromTrack(track1actual);
        String lastName = PaymentCardHelper.getLastNameFromTrack(track1actual);
        String cardholderName = PaymentCardHelper.getNameFromTrack(track1actual);

        String last4 = PaymentCardHelper.getLast4FromTrack(track1actual, track2actual);
        String first4 = PaymentCardHelper.getFirst6FromTrack(track1actual, track2actual);

        // The returned card is unencrypted, has no masked tracks or token, and its tracks pass
        // through cleanTrack again in the constructor.
        return new PaymentCardWrapper(track1actual, track2actual, track3,
                false, null, null, null, null
                , pan
                , firstName
                , lastName
                , null
                , expiration
                , null
                , null // zip
                , null // cvv
                , last4
                , first4
                , null
                , null
                , null
                , null
                , false
                , cardholderName
        );
    }

    // manually entered card
    public static PaymentCardWrapper createFromManual(String pan, String dukptSerial, String last4, String first4, String cvv, String zip, String expiration) {
        // Removes slashes so 12/25 becomes 1225; a null expiration stays null.
        expiration = expiration != null ? expiration.replace("/", "") : expiration;
        // Manual cards carry no track data, are flagged encrypted and manually entered, and get
        // the fixed name MANUALLY ENTERED; dukptSerial is stored as given.
        return new PaymentCardWrapper(null, null, null, true, null, null, null, null, pan, "MANUALLY", "ENTERED",
                null, expiration, null, zip, cvv, last4, first4, dukptSerial,
                null, null, null, true, null);
    }

    // from the card reader
    public static PaymentCardWrapper createFromEncryptedSwipeResult(SwipeResultInterface swipeResult) {
        // Stores the reader's encrypted tracks, while name, expiry, last four and first six are
        // derived by PaymentCardHelper from the masked tracks alone; pan stays null.
        return new PaymentCardWrapper(swipeResult.getEncryptedTrack1(),
                swipeResult.getEncryptedTrack2(),
                swipeResult.getEncryptedTrack3(),
                true,
                swipeResult.getMaskedTrack1(), swipeResult.getMaskedTrack2(), swipeResult.getMaskedTrack3(),
                swipeResult.getUniqueToken(),
                null, // pan
                PaymentCardHelper.getFirstNameFromTrack(swipeResult.getMaskedTrack1()),
                PaymentCardHelper.getLastNameFromTrack(swipeResult.getMaskedTrack1()),
                null, //countryCode
                PaymentCardHelper.getExpirationFromTrack(swipeResult.getMaskedTrack1(), swipeResult.getMaskedTrack2()), // exp
                null, //streetAddress
                null, //zip
                null, //cvv
                PaymentCardHelper.getLast4FromTrack(swipeResult.getMaskedTrack1(), swipeResult.getMaskedTrack2()), // last4
                PaymentCardHelper.getFirst6FromTrack(swipeResult.getMaskedTrack1(), swipeResult.getMaskedTrack2()), // first6
                swipeResult.getDUKPTSerial(),
                swipeResult.getSwipeStatus(),
                swipeResult.getFingerprint(),
                swipeResult.getDeviceSerial(),
                false,
                PaymentCardHelper.getNameFromTrack(swipeResult.getMaskedTrack1())
        );
    }

    /**
     * Same mapping as the SwipeResultInterface overload, reading the public fields of a
     * ReadCardResult, with its token used as the unique token.
     */
    public static PaymentCardWrapper createFromEncryptedSwipeResult(ReadCardResult readCardResult) {
        return new PaymentCardWrapper(readCardResult.track1,
                readCardResult.track2,
                readCardResult.track3,
                true,
                readCardResult.maskedTrack1, readCardResult.maskedTrack2, readCardResult.maskedTrack3,
                readCardResult.token,
                null, // pan
                PaymentCardHelper.getFirstNameFromTrack(readCardResult.maskedTrack1),
                PaymentCardHelper.getLastNameFromTrack(readCardResult.maskedTrack1),
                null, //countryCode
                PaymentCardHelper.getExpirationFromTrack(readCardResult.maskedTrack1, readCardResult.maskedTrack2), // exp
                null, //streetAddress
                null, //zip
                null, //cvv
                PaymentCardHelper.getLast4FromTrack(readCardResult.maskedTrack1, readCardResult.maskedTrack2), // last4
                PaymentCardHelper.getFirst6FromTrack(readCardResult.maskedTrack1, readCardResult.maskedTrack2), // first6
                readCardResult.dukpt,
                readCardResult.status,
                readCardResult.fingerprint,
                readCardResult.serial,
                false,
                PaymentCardHelper.getNameFromTrack(readCardResult.maskedTrack1)
        );
    }

    public static PaymentCardWrapper createFromEncryptedSwipeResultQRMode(ReadCardResult readCardResult) {
        PaymentCardWrapper paymentCard = createFromEncryptedSwipeResult(readCardResult);
        // Built by the regular swipe mapping, then flagged as a QR code read.
        paymentCard.qrCode = true;
        return  paymentCard;
    }

    public static PaymentCardWrapper createFromTransactionData(TransactionData transactionData) {
        return new PaymentCardWrapper(transactionData);
    }

    /**
     * When the trimmed string starts with the given character, returns the text between its first
     * and second occurrence, e.g. ;4111 gives 4111; the character is used as a regex, which is
     * literal for ; and %.
     */
    private static String stripLeading(String string, String removeChar) {
        return string.trim().startsWith(removeChar) ? string.split(removeChar)[1] : string;
    }

    /**
     * Deletes every %B, ? and ; anywhere in the text, not only at the ends; null passes through
     * unchanged.
     */
    private static String cleanTrack(String track) {
        return track != null ? track.replace("%B", "").replace("?", "").replace(";", "") : track;
    }

    /**
     * Reads two hex digits per byte, high nibble first, e.g. 4A gives 0x4A; the input needs even
     * length, since an odd one makes charAt run past the end.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String toAsciiString(String hex) {
        byte[] bytes = hexStringToByteArray(hex);
        // Decodes with the platform default charset.
        String s = new String(bytes);
        return s;
    }

}
