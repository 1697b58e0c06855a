/*
 * Serializable pair of a config string and its signature, compared and hashed on both fields, with
 * null counting as equal to null.
 */
package com.calvotro.core.api.terminal.emv;

import java.io.Serializable;

public class SignedCapkConfig implements Serializable {
    /**
     * The no-arg constructor leaves both fields null.
     */
    public SignedCapkConfig() {
    }

    public SignedCapkConfig(String config, String signature) {
        this.config = config;
        this.signature = signature;
    }

    public String config;
    public String signature;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignedCapkConfig that = (SignedCapkConfig) o;

        if (config != null ? !config.equals(that.config) : that.config != null) return false;
        if (signature != null ? !signature.equals(that.signature) : that.signature != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * configHash + signatureHash, with a null field counting
        // as 0, which keeps it consistent with equals.
        int result = config != null ? config.hashCode() : 0;
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }
}
