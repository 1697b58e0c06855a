/*
 * Parses one swipe record from the reader's byte stream into public fields and turns those fields
 * into a ReadCardResult. The constructor reads the whole record in a fixed order: a header, three
 * track lengths, the clear masked tracks, fixed-size encrypted blocks and hashes for tracks 1 and
 * 2, an 11-byte key id, a length-prefixed prefix, then trailing check bytes. build copies the
 * parsed fields into the parent builder as strings. validate checks the tracks, status, key id,
 * prefix, expiry and LRC, and throws a result exception that carries a built result.
 */
package com.calvotro.engine.io.cardreader;

import android.util.Base64;

import com.calvotro.common.base.LittleEndianDataInputStream;
import com.calvotro.common.cardreader.LrcCalculator;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.cardreader.Track1;
import com.calvotro.common.cardreader.Track2;
import com.calvotro.common.cardreader.TrackStatus;
import com.calvotro.common.util.Hex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class IDTechReadCardResultBuilder extends ReadCardResult.Builder {

    private static final String TAG = "IDTechReadCardResultBuilder";
    
    public byte stx;
    public byte sizeL;
    public byte sizeH;
    public byte encodeType;
    public byte trackStatus;
    public int track1len;
    public int track2len;
    public int track3len;

    public byte[] track1;
    public byte[] track2;
    public byte[] track3;

    public byte[] track1enc;
    public byte[] track2enc;

    public byte[] track1hash;
    public byte[] track2hash;
    
    /**
     * Read as exactly 11 bytes in every record, whatever the track lengths are.
     */
    public byte[] keyId = new byte[11];

    public int prefixSize;
    public byte[] prefix;

    public byte lrc;
   
    public int checkSum;
    public int ext;
    
    /**
     * Random for each parsed record, so each swipe gets its own result UUID.
     */
    public UUID uuid = UUID.randomUUID();

    public IDTechReadCardResultBuilder(InputStream in) throws IOException, ReadCardResult.ReadCardResultException {
        read(new LittleEndianDataInputStream(in));
    }

    /**
     * Each length is one signed byte, so only a positive value allocates and reads a field; zero
     * or negative skips it. The 256-byte encrypted block and the 32-byte hash for tracks 1 and 2
     * are present only when that track's clear length is positive. For example, lengths 20, 30 and
     * 0 read 20 + 30 clear bytes, then two 256-byte blocks and two 32-byte hashes. The key id
     * follows in every record.
     */
    protected void read(LittleEndianDataInputStream in) throws IOException, ReadCardResult.ReadCardResultException {

        stx = in.readByte();
        sizeL = in.readByte();
        sizeH = in.readByte();
        encodeType = in.readByte();
        trackStatus = in.readByte();

        track1len = in.readByte();
        track2len = in.readByte();
        track3len = in.readByte();

        if (track1len > 0) {
            track1 = new byte[track1len];
            readFully(in, track1);
        }

        if (track2len > 0) {
            track2 = new byte[track2len];
            readFully(in, track2);
        }

        if (track3len > 0) {
            track3 = new byte[track3len];
            readFully(in, track3);
        }

        if (track1len > 0) {
            track1enc = new byte[256];
            readFully(in, track1enc);
        }

        if (track2len > 0) {
            track2enc = new byte[256];
            readFully(in, track2enc);
        }

        if (track1len > 0) {
            track1hash =  new byte[32];
            readFully(in, track1hash);
        }

        if (track2len > 0) {
            track2hash =  new byte[32];
            readFully(in, track2hash);
        }

        readFully(in, keyId);

        prefixSize = in.readByte();

        if (prefixSize > 0) {
            prefix = new byte[prefixSize];
            readFully(in, prefix);
        }

        lrc = in.readByte();
        checkSum = in.readByte();
        ext = in.readByte();

    }

    /**
     * Loops because one read may return fewer bytes than requested. A negative count means the
     * stream ended before the buffer filled, and this is reported as EOFException rather than
     * leaving a short field.
     */
    private static void readFully(LittleEndianDataInputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    @Override
    public ReadCardResult build() {
        uuid(uuid);
        lrc(lrc);
        track1(getEncryptedTrack1());
        track2(getEncryptedTrack2());
        track3(getEncryptedTrack3());
        maskedTrack1(getMaskedTrack1());
        maskedTrack2(getMaskedTrack2());
        maskedTrack3(getMaskedTrack3());
        serial(getDeviceSerial());
        dukpt(getDUKPTSerial());
        token(getUniqueToken());
        status(getSwipeStatus());
        fingerprint(getFingerprint());
        return super.build();
    }

    /**
     * Feeds LrcCalculator every field after stx, sizeL and sizeH, in the same order and with the
     * same presence rules as read, and stops before the lrc byte. The result can then be compared
     * with the lrc byte that was read.
     */
    private byte calcLrc() {
        LrcCalculator calc = new LrcCalculator();
        calc.add(encodeType);
        calc.add(trackStatus);

        calc.add(track1len);
        calc.add(track2len);
        calc.add(track3len);

        if (track1len > 0) calc.add(track1, track1len);
        if (track2len > 0) calc.add(track2, track2len);
        if (track3len > 0) calc.add(track3, track3len);
        if (track1len > 0) calc.add(track1enc, 256);
        if (track2len > 0) calc.add(track2enc, 256);
        if (track1len > 0) calc.add(track1hash, 32);
        if (track2len > 0) calc.add(track2hash, 32);

        calc.add(keyId, 11);

        calc.add(prefixSize);
        if (prefixSize > 0) calc.add(prefix, prefixSize);

        return calc.lrc;
    }

    /**
     * Empty when the track is absent, including when validate dropped it as non-printable;
     * otherwise the 256-byte encrypted block as Base64 with no line breaks.
     */
    private String getEncryptedTrack1() {
        if (track1 == null) {
            return "";
        }
        return Base64.encodeToString(track1enc, Base64.NO_WRAP);
    }

    private String getEncryptedTrack2() {
        if (track2 == null) {
            return "";
        }
        return Base64.encodeToString(track2enc, Base64.NO_WRAP);
    }

    private String getEncryptedTrack3() {
        if (track3 == null) {
            return "";
        }
        return null;
    }

    private String getMaskedTrack1() {
        if (track1 == null) {
            return "";
        }
        // The clear track bytes become text with the platform default charset.
        return new String(track1);
    }

    private String getMaskedTrack2() {
        if (track2 == null) {
            return "";
        }
        return new String(track2);
    }
    
    private String getMaskedTrack3() {
        if (track3 == null) {
            return "";
        }
        return new String(track3);
    }

    private String getDeviceSerial() {
        return null; 
    }

    private String getDUKPTSerial() {
        return new String(keyId);
    }

    /**
     * Lowercase hex of the track 2 hash, or empty when track 2 is absent or was dropped by
     * validate.
     */
    private String getUniqueToken() {
        if (track2 == null) {
            return "";
        }
        return new Hex(track2hash).toString(null, Hex.Case.LOWER);
    }

    private String getSwipeStatus() {
        // trackStatus is a signed byte widened to int, so a status with the high bit set gives
        // eight hex digits: 0x83 becomes ffffff83.
        return Integer.toHexString(trackStatus);
    }
    
    private String getFingerprint() {
        return null; 
    }

    /**
     * Drops non-printable tracks first, so later checks and every thrown result see only printable
     * ones. The checks then run in order and stop at the first failure: at least one track
     * remains, the status marks track 1 or 2 valid, the key id is neither null nor all zero bytes,
     * the prefix length is positive, track 2 and then track 1 are unexpired, and the LRC matches.
     */
    public void validate() throws ReadCardResult.ReadCardResultException {

        if (!ReadCardResult.isAsciiPrintable(track1)) {
            track1 = null;
        }
        if (!ReadCardResult.isAsciiPrintable(track2)) {
            track2 = null;
        }

        if (track1 == null && track2 == null) {
            throw new ReadCardResult.InvalidTrackDataException(build());
        }

        TrackStatus ts = new TrackStatus(trackStatus);
        if (!ts.isTrack1Valid() && !ts.isTrack2Valid()) {
            throw new ReadCardResult.InvalidTrackDataException(build());
        }
        
        if (keyId == null) {
            throw new ReadCardResult.InvalidKeyIdException(build());
        }
        if (Arrays.equals(keyId, new byte[11])) {
            throw new ReadCardResult.InvalidKeyIdException(build());
        }
        
        if (prefixSize <= 0) {
            throw new ReadCardResult.InvalidPrefixException(build());
        }
        
        Track2 t2 = new Track2(track2);
        if (t2.isExpired()) {
            throw new ReadCardResult.ExpiredException(build(), t2);
        }
        Track1 t1 = new Track1(track1);
        if (t1.isExpired()) {
            throw new ReadCardResult.ExpiredException(build(), t1);
        }
        
        // Checked last, so a record that fails an earlier check reports that reason even if its
        // LRC is also wrong.
        if (lrc != calcLrc()) {
            throw new ReadCardResult.LrcException(build());
        }
    }
}
