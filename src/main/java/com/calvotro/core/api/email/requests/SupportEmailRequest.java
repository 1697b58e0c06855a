/*
 * Request body wrapping an Email so it is sent with the shared CoreBaseRequest fields; newInstance
 * sets only the email.
 */
package com.calvotro.core.api.email.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.email.Email;

public class SupportEmailRequest extends CoreBaseRequest {
  public Email email;

  public static SupportEmailRequest newInstance(Email email) {
    SupportEmailRequest request = new SupportEmailRequest();
    request.email = email;
    return request;
  }
}
