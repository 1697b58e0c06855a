/*
 * Message-less PushException subtype, distinguishable from other push failures only by its type.
 */
package com.calvotro.engine.push;

public class PushEmptyResponseException extends PushException {
}
