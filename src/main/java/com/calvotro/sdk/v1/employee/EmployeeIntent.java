package com.calvotro.sdk.v1.employee;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind action of the engine's employee service (v1), and the account extra it reads.
 */
public class EmployeeIntent extends Intents {

  public static final String ACTION_EMPLOYEE_SERVICE = "com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE";

  private EmployeeIntent() {
  }
}
