/*
 * Request carrying the terminal ID and trace number for a closeout; the no-argument constructor
 * leaves both null for filling field by field.
 */
package com.calvotro.core.api.eod;

import com.calvotro.core.CoreBaseRequest;

public class CloseoutRequest extends CoreBaseRequest {
    public String terminalId;
    public String traceNbr;

    public CloseoutRequest() {}

    public CloseoutRequest(String terminalId, String traceNbr) {
        this.terminalId = terminalId;
        this.traceNbr = traceNbr;
    }
}
