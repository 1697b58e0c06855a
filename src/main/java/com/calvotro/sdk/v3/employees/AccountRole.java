package com.calvotro.sdk.v3.employees;

/**
 * The system roles of employees, from the most to the least privileged.
 */
public enum AccountRole {
  ADMIN,
  MANAGER,
  EMPLOYEE
}
