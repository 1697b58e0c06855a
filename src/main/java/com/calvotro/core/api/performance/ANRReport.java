/*
 * Subtype of ErrorReport that adds nothing, so only its class sets these reports apart.
 */
package com.calvotro.core.api.performance;

public class ANRReport extends ErrorReport {}
