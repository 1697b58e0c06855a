/*
 * Plain response holder of string fields: tmk values, iksn, ipek and kcv triples for pin, sred and
 * meta, a nonce, certificate strings, a data signature, key codes and a format version. It is
 * filled either by the long constructor or field by field after the no-arg one.
 */
package com.calvotro.core.api.terminal.lc.responses;

public class RkiResponse {
    public String tmkRSA;
    public String tmkSignature;
    public String tmkSignatureSignature;


    public String pinIksn;
    public String pinIpek;
    public String pinKcv;

    public String sredIksn;
    public String sredIpek;
    public String sredKcv;

    public String metaIksn;
    public String metaIpek;
    public String metaKcv;

    public String nonce;

    public String fdKdhCa;
    public String ipgCsKdhCert;
    public String dataSignature;

    public String sredKeyCode;
    public String debitKeyCode;

    /**
     * Boxed, so it may be null when no version is set.
     */
    public Integer rkiFormatVersion;


    public RkiResponse() {
    }

    /**
     * Sets every field except tmkSignatureSignature, sredKeyCode and debitKeyCode, which stay
     * null; the fdKdhCert argument is stored in the field fdKdhCa.
     */
    public RkiResponse(String tmkRSA, String tmkSignature, String pinIksn, String pinIpek, String pinKcv, String sredIksn, String sredIpek, String sredKcv, String metaIksn, String metaIpek, String metaKcv, String nonce, String fdKdhCert, String ipgCsKdhCert, String dataSignature, Integer rkiFormatVersion) {
        this.tmkRSA = tmkRSA;
        this.tmkSignature = tmkSignature;
        this.pinIksn = pinIksn;
        this.pinIpek = pinIpek;
        this.pinKcv = pinKcv;
        this.sredIksn = sredIksn;
        this.sredIpek = sredIpek;
        this.sredKcv = sredKcv;
        this.metaIksn = metaIksn;
        this.metaIpek = metaIpek;
        this.metaKcv = metaKcv;
        this.nonce = nonce;
        this.fdKdhCa = fdKdhCert;
        this.ipgCsKdhCert = ipgCsKdhCert;
        this.dataSignature = dataSignature;
        this.rkiFormatVersion = rkiFormatVersion;
    }
}
