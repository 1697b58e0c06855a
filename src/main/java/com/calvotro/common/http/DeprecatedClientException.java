package com.calvotro.common.http;

import com.calvotro.common.AppException;

/**
 * The server no longer supports this client version; the app has to be updated (Callback opens
 * the market page for that).
 */
public class DeprecatedClientException extends AppException {
}
