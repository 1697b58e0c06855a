package com.calvotro.common.http;

import com.calvotro.common.AppException;

/**
 * The server no longer knows this client; the app has to be registered again (Callback opens the
 * app's details for that).
 */
public class ReRegisterException extends AppException {
}
