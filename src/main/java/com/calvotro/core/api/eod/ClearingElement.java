/*
 * Value holder for one brand's clearing value and count, compared by value: equal brand, value and
 * count give equal objects and equal hashes, and a null brand matches only another null brand.
 */
package com.calvotro.core.api.eod;

public class ClearingElement {
    public String brand;
    public long value;
    public long count;

    public ClearingElement() {

    }

    public ClearingElement(String brand, long value, long count) {
        this.brand = brand;
        this.value = value;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClearingElement that = (ClearingElement) o;

        if (value != that.value) return false;
        if (count != that.count) return false;
        return brand != null ? brand.equals(that.brand) : that.brand == null;
    }

    @Override
    public int hashCode() {
        int result = brand != null ? brand.hashCode() : 0;
        // Folds the long into an int by XORing its two 32-bit halves; for example 4294967297 has
        // halves 1 and 1 and gives 0.
        result = 31 * result + (int) (value ^ (value >>> 32));
        result = 31 * result + (int) (count ^ (count >>> 32));
        return result;
    }
}
