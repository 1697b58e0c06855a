/*
 * An IOException that carries a retry delay in seconds; its message joins the reason, the body in
 * parentheses and that delay, readable again through getRetryAfter.
 */
package com.calvotro.content;

import java.io.IOException;
import java.util.Locale;

public class ServiceUnavailableException extends IOException {

    private final long retryAfterSeconds;

    public ServiceUnavailableException(String reason, String body, long retryAfterSeconds) {
        super(String.format(Locale.US, "%s (%s), retry after: %d",
                reason, body, retryAfterSeconds));
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public long getRetryAfter() {
        return retryAfterSeconds;
    }
}
