package com.calvotro.common.message;

import java.util.List;

/**
 * A page of the merchant's employees (/v3/merchants/{mid}/employees?expand=roles&expand=employeeCards).
 */
public class EmployeesResponse {
  public List<Employee> employees;
}
