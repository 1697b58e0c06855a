package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

import java.util.Map;

/**
 * Asks the server to send a merchant email notification; params fill the notification's fields.
 */
public class EmailNotificationRequest extends CoreBaseRequest {
  public Map<String, Object> params;
}
