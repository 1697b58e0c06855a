/*
 * Shared string keys for payment auth responses and failure reasons, plus MAX_THRESHOLD_AMOUNT,
 * whose value 9999999999 exceeds the int range and so needs its long suffix.
 */
package com.calvotro.core.api.payments;

public class Constants {
    public static final String ACQUIRE_PARAMS_PROTECTED_CARD_DATA = "ACQUIRE_PARAMS_PROTECTED_CARD_DATA";

    /**
     * The key string differs from the constant's name, so lookups must go through the constant.
     */
    public static final String AUTH_RESPONSE_COMPLETION_REQUIRED = "isCompletionRequired";
    public static final String AUTH_RESPONSE = "authResponse";
    public static final String AUTH_RESPONSE_ACTION_TYPE = "authResponseActionType";
    public static final String AUTH_RESPONSE_ENTITY_TYPE = "authResponseEntityType";



    public static final String FAILURE_REASON = "failureReason";
    public static final String FAILED_GO_ONLINE = "FAILED_GO_ONLINE";
    public static final String OFFLINE_DECLINED = "OFFLINE_DECLINED";




    /**
     * The maximum threshold amount.
     */
    public static final long MAX_THRESHOLD_AMOUNT = 9999999999l;
}
