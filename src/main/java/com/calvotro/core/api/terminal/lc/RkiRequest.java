/*
 * Request data carried as a CoreBaseRequest: a terminal UUID, a nonce, a time, the pedEncPubKey
 * exponent and modulus, a signature, a region, three certificate strings and a format version. The
 * fields are public and are set either by the full constructor or directly after the no-arg one.
 */
package com.calvotro.core.api.terminal.lc;

import com.calvotro.core.CoreBaseRequest;

import java.util.UUID;

public class RkiRequest extends CoreBaseRequest {
    public RkiRequest(UUID terminalId, String nonce, long timestamp,  int pedEncPubKeyExponent, byte[] pedEncPubKeyModulus, byte[] signature, String region, String pedCertificate, String pedProvisioningCA, String pedIntermediateCA, Integer rkiFormatVersion) {
        this.terminalId = terminalId;
        this.nonce = nonce;
        // The timestamp argument is stored under the name unixTime.
        this.unixTime = timestamp;
        this.pedEncPubKeyExponent = pedEncPubKeyExponent;
        this.pedEncPubKeyModulus = pedEncPubKeyModulus;
        this.signature = signature;
        this.region = region;
        this.pedCertificate = pedCertificate;
        this.pedProvisioningCA = pedProvisioningCA;
        this.pedIntermediateCA = pedIntermediateCA;
        this.rkiFormatVersion = rkiFormatVersion;
    }
    /**
     * Leaves object fields null and the numeric fields at 0.
     */
    public RkiRequest() {
    }
    public UUID terminalId;
    public String nonce;
    public long unixTime;
    public int pedEncPubKeyExponent;
    public byte[] pedEncPubKeyModulus;
    public byte[] signature;
    public String region;
    public String pedCertificate;
    public String pedProvisioningCA;
    public String pedIntermediateCA;
    /**
     * Boxed, so it can be left null when no version is given.
     */
    public Integer rkiFormatVersion;


}
