/*
 * Subtype of ErrorReport with no fields of its own, told apart from the others only by its class.
 */
package com.calvotro.core.api.performance;

public class CrashReport extends ErrorReport {}
