/*
 * Result of a closeout: a success flag, the per-brand clearing elements, the batch timestamp, the
 * receipt-number range and the trace number. Equality and hashing cover all six fields, each
 * reference field compared null-safely, so two responses are equal only when every field matches.
 */
package com.calvotro.core.api.eod;

import java.util.List;

public class CloseoutResponse {
    public boolean successfully;
    public List<ClearingElement> clearingElements;
    public String batchTimestamp;
    public String receiptNumberFrom;
    public String receiptNumberTo;
    public String traceNbr;

    public CloseoutResponse() {

    }

    public CloseoutResponse(boolean successfully, List<ClearingElement> clearingElements, String batchTimestamp, String receiptNumberFrom, String receiptNumberTo, String traceNbr) {
        this.successfully = successfully;
        // The list is stored as given, not copied, so later changes by the caller show up in this
        // response and in its equals and hashCode.
        this.clearingElements = clearingElements;
        this.batchTimestamp = batchTimestamp;
        this.receiptNumberFrom = receiptNumberFrom;
        this.receiptNumberTo = receiptNumberTo;
        this.traceNbr = traceNbr;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloseoutResponse that = (CloseoutResponse) o;

        if (successfully != that.successfully) return false;
        // List.equals compares elements in order, so the same elements in a different order make
        // two responses unequal.
        if (clearingElements != null ? !clearingElements.equals(that.clearingElements) : that.clearingElements != null)
            return false;
        if (batchTimestamp != null ? !batchTimestamp.equals(that.batchTimestamp) : that.batchTimestamp != null)
            return false;
        if (receiptNumberFrom != null ? !receiptNumberFrom.equals(that.receiptNumberFrom) : that.receiptNumberFrom != null)
            return false;
        if (receiptNumberTo != null ? !receiptNumberTo.equals(that.receiptNumberTo) : that.receiptNumberTo != null)
            return false;
        return traceNbr != null ? traceNbr.equals(that.traceNbr) : that.traceNbr == null;
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for the flag, then for each field multiplies by 31 and adds its hash,
        // with 0 for null, so the field order affects the result.
        int result = (successfully ? 1 : 0);
        result = 31 * result + (clearingElements != null ? clearingElements.hashCode() : 0);
        result = 31 * result + (batchTimestamp != null ? batchTimestamp.hashCode() : 0);
        result = 31 * result + (receiptNumberFrom != null ? receiptNumberFrom.hashCode() : 0);
        result = 31 * result + (receiptNumberTo != null ? receiptNumberTo.hashCode() : 0);
        result = 31 * result + (traceNbr != null ? traceNbr.hashCode() : 0);
        return result;
    }
}
