/*
 * Carries a note's text for a payment; createRequest returns a new request with that text set.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Note added to a payment (/v2/merchant/{mid}/payments/{paymentId}/note).
 */
public class AddNoteRequest extends CoreBaseRequest {
  public String note;

  static public AddNoteRequest createRequest(String note) {
    AddNoteRequest request = new AddNoteRequest();
    request.note = note;
    return request;
  }
}
