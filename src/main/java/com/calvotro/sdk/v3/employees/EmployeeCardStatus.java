package com.calvotro.sdk.v3.employees;

/**
 * Whether an employee card can still be used to log in.
 */
public enum EmployeeCardStatus {
  ACTIVE,
  DISABLED
}
