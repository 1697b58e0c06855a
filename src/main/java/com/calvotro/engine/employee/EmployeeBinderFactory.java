/*
 * Picks the V1 or V3 employee binder from the action of the bind request and builds it for the
 * given context and account.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.employee.v1.V1EmployeeBinder;
import com.calvotro.engine.employee.v3.V3EmployeeBinder;

/**
 * Class to provide the correct binder implementation depending on which action is being performed.
 */
public class EmployeeBinderFactory {

  public static EmployeeBinder getBinder(
      Context context, Account account, String action) {

    EmployeeBinder binder = null;

    if ("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE".equals(action)) {

      binder = new V1EmployeeBinder(context, account);
    } else if ("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3".equals(action)) {

      binder = new V3EmployeeBinder(context, account);
    }

    // Any other action, or a null one, returns null.
    return binder;
  }
}
