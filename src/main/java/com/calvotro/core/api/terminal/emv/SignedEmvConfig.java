/*
 * Serializable EMV config string with its signature, marked by a ConfigType of CONTACT,
 * CONTACTLESS or PROTOCOL and by a boxed isContactless flag. equals and hashCode use
 * isContactless, config and signature; configType is not compared.
 */
package com.calvotro.core.api.terminal.emv;

import java.io.Serializable;

public class SignedEmvConfig implements Serializable {

    public enum ConfigType {CONTACT, CONTACTLESS, PROTOCOL};

    public SignedEmvConfig() {
    }

    /**
     * Derives configType from the flag, with true giving CONTACTLESS and false giving CONTACT, so
     * the two fields agree.
     */
    public SignedEmvConfig(boolean isContactless, String config, String signature) {
        this.isContactless = isContactless;
        this.config = config;
        this.signature = signature;
        this.configType = isContactless ? ConfigType.CONTACTLESS : ConfigType.CONTACT;
    }

    public SignedEmvConfig(ConfigType configType, String config, String signature) {
        // isContactless is fixed at false whatever configType is passed, so here only configType
        // tells the kind.
        this.isContactless = false;
        this.config = config;
        this.signature = signature;
        this.configType = configType;
    }


    /**
     * The field is boxed, so the no-arg constructor leaves it null; equals and hashCode treat null
     * as a value distinct from false.
     */
    public Boolean isContactless;
    public String config;
    public String signature;
    public ConfigType configType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignedEmvConfig that = (SignedEmvConfig) o;

        if (config != null ? !config.equals(that.config) : that.config != null) return false;
        if (isContactless != null ? !isContactless.equals(that.isContactless) : that.isContactless != null)
            return false;
        if (signature != null ? !signature.equals(that.signature) : that.signature != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = isContactless != null ? isContactless.hashCode() : 0;
        result = 31 * result + (config != null ? config.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }


}
