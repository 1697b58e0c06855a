/*
 * Request that carries one ErrorReport on top of whatever CoreBaseRequest supplies.
 */
package com.calvotro.core.api.performance.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.performance.ErrorReport;

public class ErrorSubmitRequest extends CoreBaseRequest {


  public ErrorReport report;
}
