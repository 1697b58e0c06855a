/*
 * Holds one analytics event: its type, originating package, class, method, message text,
 * parameters, exception text, stack trace, time, app version code and device serial, captured from
 * an Android Context at construction. Instances round-trip through JSON with the shared Json
 * mapper. They are converted, singly or as a list, into AnalyticsRequest.AnalyticInfo records for
 * sending. A missing version code is reported as -1 by the getter but passed on as null in the
 * converted record.
 */
package com.calvotro.common.message;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calvotro.common.analytics.AnalyticType;
import com.calvotro.core.api.performance.requests.AnalyticsRequest;
import com.calvotro.sdk.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnalyticMessage {
  private AnalyticType type = null;
  private String pkg = null;
  private String cls = null;
  private String method = null;
  private String message = null;
  private String exception = null;
  private String trace = null;
  private Long time = null;
  /**
   * Starts as an empty list, but the main constructor replaces it with its argument, so it can
   * become null; the deprecated constructor passes null.
   */
  private List<String> parameters = new ArrayList<String>();
  private Integer versionCode = null;
  private String serial;

  public AnalyticMessage() {
    // empty constructor for Jackson
  }

  public AnalyticMessage(Context context, AnalyticType type, String cls, String method,
                         String message, List<String> parameters,
                         String exception, String trace) {
    this.type = type;
    // A null context leaves pkg and versionCode null instead of throwing; the deprecated
    // constructor depends on this.
    this.pkg = context != null ? context.getPackageName() : null;
    this.cls = cls;
    this.method = method;
    this.message = message;
    this.parameters = parameters;
    this.exception = exception;
    this.trace = trace;
    // Wall-clock milliseconds at the moment the message is built, not when it is sent.
    this.time = System.currentTimeMillis();
    if (context != null) {
      versionCode = getVersionCode(context);
    }
    this.serial = Build.SERIAL;
  }

  /**
   * Any exception during the package lookup yields -1, so a failed lookup stores -1 while a null
   * context leaves versionCode null.
   */
  private static int getVersionCode(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
    } catch (Exception e) {
      return -1;
    }
  }

  @Deprecated
  public AnalyticMessage(AnalyticType type, String pkg, String cls, String method, String message, String exception) {
    // Passes a null context, so pkg and versionCode end up null, and parameters and trace are null
    // too.
    this(null, type, cls, method, message, null, exception, null);
  }

  /**
   * Jackson needs the no-argument constructor; an IOException is rethrown unchecked as
   * IllegalStateException, as in toJSON.
   */
  public static AnalyticMessage fromJson(String json) {
    try {
      return Json.mapper.readValue(json, AnalyticMessage.class);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toJSON() {
    try {
      return Json.mapper.writeValueAsString(this);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public AnalyticType getType() {
    return type;
  }

  public String getPkg() {
    return pkg;
  }

  public String getCls() {
    return cls;
  }

  public String getMethod() {
    return method;
  }

  public String getMessage() {
    return message;
  }

  public List<String> getParameters() {
    return parameters;
  }

  public String getException() {
    return exception;
  }

  public String getTrace() {
    return trace;
  }

  public Long getTime() {
    return time;
  }

  /**
   * Null (no context) and a failed lookup both read as -1 here.
   */
  public int getVersionCode() {
    return versionCode != null ? versionCode : -1;
  }

  public String getSerial() {
    return serial;
  }

  /**
   * The type is sent by enum name, and parameters are copied so later edits to this message's list
   * do not reach the record; a null versionCode stays null.
   */
  public AnalyticsRequest.AnalyticInfo toAnalyticInfo() {
    AnalyticsRequest.AnalyticInfo info = new AnalyticsRequest.AnalyticInfo();
    info.type = type != null ? type.name() : null;
    info.packageName = pkg;
    info.className = cls;
    info.methodName = method;
    info.exceptionMessage = exception;
    info.fullStackTrace = trace;
    info.message = message;
    info.messageParameters = parameters != null ? new ArrayList<>(parameters) : null;
    info.eventTime = time;
    info.appVersionCode = versionCode != null ? versionCode.longValue() : null;
    info.serialNumber = serial;

    return info;
  }

  /**
   * The input list must be non-null; order is kept, and an empty list gives an empty result.
   */
  public static List<AnalyticsRequest.AnalyticInfo> toAnalyticInfos(List<AnalyticMessage> list) {
    List<AnalyticsRequest.AnalyticInfo> remoteList = new ArrayList<>();
    for (AnalyticMessage analyticMessage : list) {
      remoteList.add(analyticMessage.toAnalyticInfo());
    }
    return remoteList;
  }
}
