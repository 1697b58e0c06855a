/*
 * Immutable amount-and-currency value with Jackson constructor binding, value equality and a
 * formatted toString.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.sdk.Currency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable class. Only getters are provided so that the fields cannot be altered.
 */
public final class Money {

    private final long amount;
    private final Currency currency;

    @JsonCreator
    public Money(@JsonProperty("amount") long amount, @JsonProperty("currency") Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public long getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Money money = (Money) o;

        if (amount != money.amount) return false;
        // Compares currencies with != reference identity, so both sides must hold the same
        // Currency instance to be equal.
        if (currency != money.currency) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit amount into an int by XORing its high and low halves, then mixes in the
        // currency hash.
        int result = (int) (amount ^ (amount >>> 32));
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Maps the SDK currency to java.util.Currency through its toString text; getInstance
        // throws if that text is not a known ISO 4217 code, and a null currency throws before
        // that.
        return CurrencyUtils.longToAmountString(java.util.Currency.getInstance(currency.toString()), amount);
    }
}
