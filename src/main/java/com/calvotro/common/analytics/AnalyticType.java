package com.calvotro.common.analytics;

/**
 * Kind of an analytics record queued by ALog (warnings and errors are both queued as ERROR).
 */
public enum AnalyticType {
  ERROR
}
