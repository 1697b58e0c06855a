package com.calvotro.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.sdk.Employee;

/**
 * An employee read from the employee bundle the merchant service hands out (keys of MerchantProperty:
 * employeeId, employeeName, employeeNickname, employeeRole, employeePinSet, ...).
 */
public class EmployeeImpl implements Employee {

  private final Bundle data;

  public EmployeeImpl(Bundle data) {
    this.data = data;
  }

  @Override
  public String getId() {
    return data.getString(MerchantProperty.EMPLOYEE_ID);
  }

  @Override
  public String getName() {
    return data.getString(MerchantProperty.EMPLOYEE_NAME);
  }

  @Override
  public String getDisplayName() {
    String nickname = data.getString(MerchantProperty.EMPLOYEE_NICKNAME);
    return TextUtils.isEmpty(nickname) ? getName() : nickname;
  }

  /** An employee stored without a role is a plain employee. */
  @Override
  public Role getRole() {
    String role = data.getString(MerchantProperty.EMPLOYEE_ROLE);
    return role == null ? Role.EMPLOYEE : Role.valueOf(role);
  }

  @Override
  public boolean isPinSet() {
    return data.getBoolean(MerchantProperty.EMPLOYEE_PIN_SET, false);
  }
}
