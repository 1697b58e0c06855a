/*
 * PushException that keeps the expected and actual response strings and formats both into its
 * message using Locale.US.
 */
package com.calvotro.engine.push;

import java.util.Locale;

public class PushResponseException extends PushException {
    public final String expected;
    public final String actual;

    public PushResponseException(String expected, String actual) {
        super(String.format(Locale.US, "Expected response: %s, got response: %s", expected, actual));
        this.expected = expected;
        this.actual = actual;
    }
}
