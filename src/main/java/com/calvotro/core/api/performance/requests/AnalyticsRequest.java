package com.calvotro.core.api.performance.requests;

import com.calvotro.core.CoreBaseRequest;

import java.util.List;

/**
 * A batch of analytics events (logged errors and messages) sent to the server.
 */
public class AnalyticsRequest extends CoreBaseRequest {
  public List<AnalyticInfo> analytics;

  public static class AnalyticInfo {
    public String type;
    public String packageName;
    public String className;
    public String methodName;
    public String exceptionMessage;
    public String fullStackTrace;
    public String message;
    public List<String> messageParameters;
    public Long eventTime;
    public Long appVersionCode;
    public String serialNumber;
  }
}
