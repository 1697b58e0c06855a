package com.calvotro.sdk.v1.employee;

/**
 * An employee's role, highest first.
 */
public enum AccountRole {
  ADMIN, MANAGER, EMPLOYEE
}
