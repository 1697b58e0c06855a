package com.calvotro.core.api.printers.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.printers.Printer;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the printers the server does not know (by mac) and updates the others.
 */
public class CreateOrUpdatePrintersRequest extends CoreBaseRequest {
  public List<Printer> printers;

  public static CreateOrUpdatePrintersRequest createInstance(Printer... printers) {
    CreateOrUpdatePrintersRequest request = new CreateOrUpdatePrintersRequest();
    request.printers = Arrays.asList(printers);
    return request;
  }
}
